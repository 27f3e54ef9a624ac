/**
 * Byte codes for item kinds from NONE = 0 to SPIKE = 14. Values 8 and 9 are unassigned, so the
 * codes are not a contiguous range.
 */
public interface ItemType {
    public static final byte NONE = 0;
    public static final byte SOLID = 1;
    public static final byte WATER = 2;
    public static final byte FIRE = 3;
    public static final byte GRASS = 4;
    public static final byte ICE = 5;
    public static final byte STONE = 6;
    public static final byte WOOD = 7;
    public static final byte LAVA = 10;
    public static final byte GOLD = 11;
    public static final byte CRYSTAL = 12;
    public static final byte BOMB = 13;
    public static final byte SPIKE = 14;
}
