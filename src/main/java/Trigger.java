/**
 * 地图上的触发区域：玩家进入矩形范围（且朝向符合 dir，若有）时执行其记录。
 * objID 存入 objId，供 findEntity(id, 50) 匹配。
 */
public class Trigger extends ChannelState {
    int width;
    int height;
    String dir; // "0","2","-1","1" 或 ""（不限朝向）

    public Trigger(GameScreen game, int x, int y, int width, int height, int objID, int id, int group, String dir) {
        super(game, x, y, objID, id, null, group);
        // width and height are not passed to the base constructor, so only this class keeps them.
        this.width = width;
        this.height = height;
        this.dir = dir;
    }
}
