public class Grid {
	/**
	 * One entry of a map's encounter table; skillIds is not allocated here.
	 */
	int width, monsterId, skillIds[], attackId;
}
