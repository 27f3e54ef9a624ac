/**
 * A base entry with its size, kind and locked flag.
 */
public class BlockItem extends BaseEntry {
    int width;
    int height;
    int kind;
    boolean locked = false;

    BlockItem(int index, int width, int height, int kind, boolean locked) {
        super(index);
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.locked = locked;
    }
}
