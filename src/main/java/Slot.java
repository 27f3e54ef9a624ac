/**
 * One grid cell with a position, cost, level, count, state flags and its unit sprite.
 */
public class Slot {
    int col = 0;
    int row = 0;
    int cost;
    int level;
    int count = 0;
    boolean filled = false;
    boolean locked = false;
    BattleUnit sprite;

    public Slot() {

    }
}
