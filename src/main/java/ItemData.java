/**
 * Per-item record; targetIds and effect stay null until set.
 */
public class ItemData {
    int level;
    String name;
    int[] targetIds = null;
    String description = "";
    int power;
    int range;
    boolean equipped;
    boolean locked;
    int slot;
    int count = 0;
    int cooldown = 0;
    int duration = 0;
    int value;
    StatusEffect effect = null;
    int rank = 0;
}
