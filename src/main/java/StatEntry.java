// 换地图（STAGECHANGE）的目标：地图编号、朝向和像素位置
public class StatEntry extends BaseEntry {
    
    /**
     * Fields are set only through the constructor. StatEntry adds a map id, a facing and a pixel
     * position to the id it inherits from BaseEntry.
     */
    int mapId; // 地图编号
    int facing; // 朝向
    int x = 0; // 像素 x
    int y = 0; // 像素 y

    // 构造函数
    StatEntry(int id_, int mapId_, int facing_, int x_,
            int y_) {
        super(id_);
        mapId = mapId_;
        facing = facing_;
        x = x_;
        y = y_;
    }
}
