/**
 * An NPC move entry: the target pixel, the mover, whether the event waits for the arrival,
 * whether the camera follows, a duration and whether the mover flies straight there.
 */
public class SkillEffect extends BaseEntry {
    int duration;
    int targetX;
    int targetY;
    ChannelState mover = null;
    boolean waitForArrival = false;
    boolean follow = false;
    boolean fly;

    /**
     * Arguments are assigned in a different order from the parameter list; callers must pass
     * the mover before the two flags, then the duration and fly.
     */
    SkillEffect(int id, int targetX, int targetY, ChannelState mover, boolean waitForArrival, boolean follow, int duration, boolean fly) {
        super(id);
        this.targetX = targetX;
        this.targetY = targetY;
        this.waitForArrival = waitForArrival;
        this.follow = follow;
        this.mover = mover;
        this.duration = duration;
        this.fly = fly;
    }
}
