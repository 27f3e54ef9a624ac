/*
 * Runs the SMS purchase prompt on screen 83. Each entry point records what is bought in kind,
 * price and offer, pushes the current screen onto history and switches to 83. On a confirm key the
 * prompt closes and SmsService.send is tried with smsDest and smsCode. On success, grant hands
 * over gold, attribute points, a battle ultimate use or a script branch, then stores the purchase
 * totals. A failed send shows a notice, and for a script purchase it runs the record numbered by
 * the entity's y field.
 */
import javax.microedition.lcdui.Graphics;

// 短信购买（画面 83）：计费号码、指令、说明和价格来自 tt 与 dcn.bin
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

    // 购买的东西：0 金钱，1 属性点，2 必杀，3 剧情里的短信
    static int kind = 0;
    static int price = 0;
    static String offer = "";
    static Entity event;
    static final int GOLD_PER_SMS = 10000;
    static final int POINTS_PER_SMS = 10;

    // 金钱不够时的购买
    static void clear() {
        ask(0, onePrice, GOLD_PER_SMS + "金币");
    }

    // 购买属性点
    static void show() {
        ask(1, onePrice, POINTS_PER_SMS + "个属性点");
    }

    // 战斗中的必杀技购买
    static void open(GameScreen screen) {
        // Uses onePrice like the other two shop purchases; only sendEvent takes its price from the
        // caller.
        ask(2, onePrice, "再使用一次必杀");
    }

    // 剧情里的短信：成功执行 @yes 的记录，否则执行 @no 的记录
    static void sendEvent(Entity e) {
        event = e;
        // The entity's kind field is the price and its name is the offer text, while its x and y
        // name the success and failure records.
        ask(3, e.kind, e.name);
    }

    static void ask(int what, int cost, String text) {
        kind = what;
        price = cost;
        offer = text;
        // The prompt returns to whatever screen was active when the next advanceMessage pops this
        // entry.
        GameScreen.history.addElement(String.valueOf(GameScreen.screenId) + "@" + 0);
        GameScreen.screenId = 83;
    }

    static void paint(Graphics g) {
        int w = GameScreen.canvas.getWidth() - 20;
        // The description, the offer and the price line are joined with '&' and then wrapped
        // together to the panel width.
        String text = smsDesc + "&" + offer + "&资费：" + price + "元，是否购买？";
        String[] lines = Util.wrapText(text, w - 20, GameScreen.canvas, GameCanvas.smallFont.stringWidth("一"));
        int lineH = GameCanvas.smallFont.getHeight();
        // One line of height is added on top of the wrapped text for the title. For example, 3
        // lines with a 16-pixel font give a panel 88 pixels high.
        int h = (lines.length + 1) * lineH + 24;
        int y = (GameScreen.canvas.getHeight() - h) / 2;
        GameScreen.drawFramedPanel(g, 10, y, w, h);
        GameScreen.drawParchment(g, 10, y, w, h);
        GameScreen.drawLabel(g, "短信购买", 20, y + 10);
        for (int i = 0; i < lines.length; i++) {
            Util.drawMarkedText(GameScreen.canvas, g, lines[i], 20, y + 12 + (i + 1) * lineH, 0, GameCanvas.smallFont);
        }
        GameScreen.drawCornerButtons(g, true, true);
    }

    static void handleKey(int keyCode) {
        switch (keyCode) {
        case -6:
        case -5:
        case 53:
            // The prompt is popped before sending, so the notice shown next goes back to the
            // screen under the prompt and not to screen 83.
            GameScreen.advanceMessage();
            if (SmsService.send(smsDest, smsCode)) {
                grant();
            } else {
                GameScreen.showNotice("购买失败，短信没有发送成功", null);
                if (kind == 3) {
                    // Only script purchases branch on failure; gold, point and ultimate purchases
                    // just show the notice.
                    GameScreen.instance.runEventGroup(event.y);
                }
            }
            break;
        case -7:
            GameScreen.advanceMessage();
            break;
        }
    }

    // 付费成功后给予所买的东西，并记下购买记录
    static void grant() {
        switch (kind) {
        case 0:
            GameScreen.gold += GOLD_PER_SMS;
            payGold += GOLD_PER_SMS;
            break;
        case 1:
            // Index 6 of baseStats is the pool of points to allocate, the same stat that script
            // command 101 adds to.
            GameScreen.instance.charScreen.hero.baseStats[6] += POINTS_PER_SMS;
            break;
        case 2:
            // Sets the flag that GameScreen describes as the one free use of the ultimate.
            GameScreen.instance.battleActive = true;
            break;
        case 3:
            GameScreen.instance.runEventGroup(event.x);
            break;
        }
        sendCount++;
        // Two records are written: "<payGold>&<sendCount>" and a separate sendCount. Only gold
        // purchases raise payGold, while every successful purchase raises sendCount.
        Util.saveRecordString(GameCanvas.gameName + "pay", payGold + "&" + sendCount);
        Util.saveRecordString(GameCanvas.gameName + "sendCount", String.valueOf(sendCount));
        GameScreen.showNotice("购买成功", null);
    }
}
