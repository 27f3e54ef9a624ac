public class LevelData {
	int width,
	x, y, count;
	/**
	 * tileIndices and grid start null, and only frames is allocated, with length 4.
	 */
	int tileIndices[] = null;
	int tileFlags[], tileTypes[], frames[] = new int[4];
	int grid[][] = null;
	String title;
}
