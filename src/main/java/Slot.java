/**
 * One sprite of a skill effect: its position, animation action and frame, start delay, state
 * flags and the unit it is drawn on.
 */
public class Slot {
    int action = 0;
    int frame = 0;
    int x;
    int y;
    int delay = 0;
    boolean finished = false;
    boolean ownSide = false;
    BattleUnit unit;

    public Slot() {

    }
}
