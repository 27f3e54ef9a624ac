/**
 * Plain holder of byte x and y coordinates and a short value.
 */
public final class MapCell {
	public byte x,
	y;
	public short value;
}
