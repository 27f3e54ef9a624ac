import javax.microedition.lcdui.Image;

/**
 * A named image with a kind byte.
 */
public final class TileImage {
    public String label;
    public byte kind;
    public Image image;
}
