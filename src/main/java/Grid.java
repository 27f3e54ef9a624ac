public class Grid {
	/**
	 * Dimensions only; cells is not allocated here.
	 */
	int width, height, cells[], size;
}
