/**
 * 反击阶段排队的一次伤害。
 */
public class PendingHit {
    /**
     * Damage this queued hit will deal.
     */
    int amount;
    /**
     * Whether the hit is critical.
     */
    boolean critical;
}
