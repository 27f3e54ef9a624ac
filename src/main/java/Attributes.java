/**
 * One tile entry of a map file, kept in short and byte fields to save memory.
 */
public final class Attributes {
    public short tileId;
    public short typeId;
    public short srcX;
    public short srcY;
    public short width;
    public short height;
    public byte flipMode;
    public byte blendMode;
}
