/**
 * The coordinates are bytes, so they stay within -128 to 127.
 */
public final class Cell2 {
	public byte x,
	y;
	public short value;
}
