import java.util.Vector;

/**
 * A person (Fighter) or area (Trigger) on the map. lastRow and idle track the current animation
 * row and how long it has stayed on that row.
 */
public class ChannelState {
    GameScreen engine = null;

    int index = 0;
    Vector items;
    int kind;
    int target;
    int objId;
    boolean dirty = false;
    int actionState = 0;
    BaseEntry current = null;
    int facing;
    int resumeState;
    // man.txt 中的人物编号（脚本的 @id）；resumeState 会被 Fighter 拿去存状态
    int manId;
    int animTicks = 0;
    boolean enabled = true;
    boolean ready = false;
    int baseX = 0;
    int baseY = 0;
    int lastRow = 0;
    int idle = 0;

    // 行号越界时复位；换行时计数清零
    void checkRow(int rowIdx, Animation anim) {
        if (rowIdx >= Animation.getActionCount(anim)) {
            this.idle = 0;
            this.lastRow = 0;
            return;
        }
        if (rowIdx != this.lastRow) {
            this.idle = 0;
        }
        this.lastRow = rowIdx;
    }

    Vector records = null;

    /**
     * Fields are zeroed first and then the passed values are set, so kind, target, actionState and
     * animTicks keep their defaults.
     */
    public ChannelState(GameScreen game, int baseX, int baseY, int objId, int manId, Vector items, int facing) {
        this.engine = null;
        this.index = 0;
        this.current = null;
        this.animTicks = 0;
        this.enabled = true;
        this.baseX = 0;
        this.baseY = 0;
        this.lastRow = 0;
        this.idle = 0;
        this.engine = game;
        this.baseX = baseX;
        this.baseY = baseY;
        this.objId = objId;
        this.items = items;
        this.resumeState = manId;
        this.manId = manId;
        this.facing = facing;
    }

    void setItems(Vector vector) {
        this.items = vector;
    }

    void addRecord(Vector record) {
        if (this.records == null) {
            this.records = new Vector();
        }
        this.records.addElement(record);
    }

    // 按首元素编号查找记录
    Vector findRecord(int index) {
        if (this.records == null) {
            return null;
        }
        int count = this.records.size();
        for (int i = 0; i < count; i++) {
            Vector record = (Vector) this.records.elementAt(i);
            if (record == null || record.size() == 0) {
                continue;
            }
            int recId = Integer.parseInt((String) record.elementAt(0));
            if (recId == index) {
                return record;
            }
        }
        return null;
    }
}
