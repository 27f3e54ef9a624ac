/**
 * 地图上的宝箱：打开后获得物品，并在 emptyText 中记下 "*boxID&"。
 */
public class ItemBox {
    GameScreen game;
    int x;
    int y;
    int type;
    Weapon item; // 可为 null
    int level;
    int boxID;

    public ItemBox(GameScreen game, int x, int y, int type, Weapon item, int level, int boxID) {
        this.game = game;
        this.x = x;
        this.y = y;
        this.type = type;
        this.item = item;
        this.level = level;
        this.boxID = boxID;
    }
}
