/**
 * Returns index 0 for any mapping, including null.
 */
public class zone {

    static int chooseIndex(int[][] noid) {
        int index = 0;
        return index;
    }
}
