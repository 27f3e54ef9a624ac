/**
 * 战斗中排队执行的一个行动（攻击、特技、换人、防御、道具）。
 */
public class Action {
    // 1 攻击，6 特技，7 换人，10 防御，11 道具
    int type;
    // -1 我方，1 敌方
    int side;
    /**
     * Not every action type sets every field; text defaults to "" and amount is negative for
     * damage.
     */
    BattleUnit source;
    BattleUnit[] targets;
    BattleUnit unit;
    // 爆击标志
    boolean critical;
    // 负数为伤害
    int amount;
    int skillId;
    int skillLevel;
    int stage;
    StatusEffect[] effects;
    int[] values;
    boolean retreating;
    // 调用处用 != "" 比较，必须保持字面量 ""
    String text = "";
}
