public class LevelData {
	int id,
	type, imageId, useWid;
	/**
	 * baseStats and drops start null, and only points is allocated, with length 4.
	 */
	int baseStats[] = null;
	int activeRange[], tileTypes[], points[] = new int[4];
	int drops[][] = null;
	String name;
}
