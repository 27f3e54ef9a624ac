// 带四个数值的数据条目
public class StatEntry extends BaseEntry {
    
    /**
     * Fields are set only through the constructor. StatEntry adds four stat values to the id it
     * inherits from BaseEntry.
     */
    int strength; // 力量
    int stamina; // 耐力
    int quickness = 0; // 速度
    int intellect = 0; // 灵力

    // 构造函数
    StatEntry(int id_, int strength_, int stamina_, int quickness_,
            int intellect_) {
        super(id_);
        strength = strength_;
        stamina = stamina_;
        quickness = quickness_;
        intellect = intellect_;
    }
}
