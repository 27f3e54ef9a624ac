/**
 * Per-item record; att and effect stay null until set.
 */
public class ItemData {
    int id;
    String name;
    int[] att = null;
    String intro = "";
    int useCount;
    int price;
    boolean isShow;
    boolean isStone;
    int imgId;
    int red = 0;
    int green = 0;
    int blue = 0;
    int forgeCount;
    StatusEffect effect = null;
    int level = 0;
}
