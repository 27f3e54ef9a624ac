/**
 * 带名称、描述行和数值的数据条目类
 */
public class NamedEntry extends BaseEntry {
    /**
     * An entry holds a name, description lines, a values array, a count and a trigger state,
     * besides the id from BaseEntry.
     */
    String name = ""; // 名称
    String[] lines = null; // 描述行
    int[] values;         // 数值数组
    int count;            // 计数器
    ChannelState trigger;           // 触发状态

    // 构造函数
    NamedEntry(int id_, String name_, String[] lines_, ChannelState enabled_, int[] values_,
            int count_) {
        super(id_);

        name = name_;
        lines = lines_;
        // The parameter named enabled_ is stored as trigger; BaseEntry.enabled stays false.
        trigger = enabled_;
        values = values_;
        count = count_;
    }
}
