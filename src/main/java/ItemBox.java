/**
 * 地图上的宝箱：打开后获得物品，并在 openedBoxes 中记下 "*boxID&"。
 */
public class ItemBox {
    /**
     * Map position of the box, set once by the constructor.
     */
    int x;
    int y;
    Weapon item; // 可为 null
    int boxID;

    /**
     * Keeps the caller's position, item and boxID as given, without checks.
     */
    public ItemBox(GameScreen game, int x, int y, int type, Weapon item, int level, int boxID) {
        this.x = x;
        this.y = y;
        this.item = item;
        this.boxID = boxID;
    }
}
