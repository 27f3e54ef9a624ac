/**
 * A camera move (FocusMoveEvent): the pixel to centre on, the speed and whether the event waits
 * for it.
 */
public class BlockItem extends BaseEntry {
    int targetX;
    int targetY;
    int speed;
    boolean waitForArrival = false;

    BlockItem(int index, int targetX, int targetY, int speed, boolean waitForArrival) {
        super(index);
        this.targetX = targetX;
        this.targetY = targetY;
        this.speed = speed;
        this.waitForArrival = waitForArrival;
    }
}
