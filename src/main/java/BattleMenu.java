// 短信购买：计费号码、指令、说明和价格来自 tt 与 dcn.bin
public class BattleMenu {
    static String smsDest = "";
    static String smsCode = "";
    static String smsDesc = "";
    static String baseSmsCode = "";
    static int smsLevel = 0;
    static int onePrice = 0;
    static int payGold = 0;
    static int sendCount = 0;
    static int menuIndex = 0;

    public BattleMenu() {
    }

    // 金钱不够时的购买
    static void clear() {
    }

    // 购买属性点
    static void show() {
    }

    // 战斗中的必杀技购买
    static void open(GameScreen game) {
    }
}
