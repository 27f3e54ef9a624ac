public class BaseEntry {
    // 基础数据条目类

    int id; // 条目唯一标识符

    boolean enabled = false; // 是否启用该条目

    // 构造函数
    public BaseEntry(int id_) {
        // A new entry always starts disabled. Callers must set enabled themselves.
        id = id_; // 设置条目ID
        enabled = false; // 默认禁用
    }
}
