/**
 * 带名称、描述行和数值的数据条目类
 */
public class NamedEntry extends BaseEntry {
    /**
     * name starts as an empty string, but the constructor always overwrites it with name_, which
     * may be null.
     */
    String name = ""; // 名称
    String[] lines = null; // 描述行
    int[] values;         // 数值数组
    int count;            // 计数器
    ChannelState trigger;           // 触发状态

    // 构造函数
    NamedEntry(int id_, String name_, String[] lines_, ChannelState trigger_, int[] values_,
            int count_) {
        super(id_);

        name = name_;
        lines = lines_;
        // BaseEntry.enabled stays false.
        trigger = trigger_;
        // The array reference is stored as passed, so later writes by the caller to that array
        // show in this entry.
        values = values_;
        count = count_;
    }
}
