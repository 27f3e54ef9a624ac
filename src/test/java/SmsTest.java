/*
 * Opens the purchase dialog, screen 83, from the shop, the stat-point page and a script, and
 * checks what each answer of SmsService leads to; setPaid sets that answer, and tearDown resets it
 * to false for the next test. Results are read from GameScreen statics, BattleMenu counters and
 * the rpgpay and rpgsendCount records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** The SMS purchase dialog (screen 83) from each place that opens it; the stand-in answers unpaid. */
public class SmsTest {
    GameScreen gs;

    @After
    public void tearDown() throws Exception {
        SmsService.setPaid(false);
        Phone.stop();
    }

    void newGame() throws Exception {
        Phone.start();
        Phone.toTitleMenu(-7);
        Phone.press(53);
        // Waits for the map with no pending action before taking the screen.
        Phone.waitFor("the map", () -> GameScreen.screenId == 2 && Phone.canvas.pendingAction == -1);
        gs = (GameScreen) Phone.canvas.currentScreen;
    }

    @Test
    public void shortOfMoneyInTheShopTheDialogCancelsOrFailsUnpaid() throws Exception {
        newGame();
        // 10 gold cannot pay the first shop entry, so confirming opens screen 83 and pushes the
        // shop, screen 74, onto history as "74@0".
        GameScreen.gold = 10;
        gs.openShop();
        MenuTest.keys(-5, -5, -5);
        Phone.pressOn(9, -6);
        assertEquals(83, GameScreen.screenId);
        assertEquals("74@0", GameScreen.history.lastElement());
        // -7 cancels the dialog and pops history back to the shop.
        Phone.press(-7);
        assertEquals(74, GameScreen.screenId);
        MenuTest.keys(-5);
        Phone.pressOn(9, -6);
        // Confirming while unpaid shows the failure notice and leaves gold, sendCount and the
        // rpgpay record unchanged.
        Phone.press(-5);
        assertEquals(7, GameScreen.screenId);
        assertEquals("购买失败，短信没有发送成功", GameScreen.noticeText);
        assertEquals(10, GameScreen.gold);
        assertEquals(0, BattleMenu.sendCount);
        assertNull(Util.readRecordString("rpgpay"));
    }

    @Test
    public void aPaidAnswerGrantsTheStatPointsAndKeepsTheRecords() throws Exception {
        newGame();
        BattleUnit hero = (BattleUnit) gs.heroList.elementAt(0);
        gs.openGameMenu();
        // This sequence reaches the dialog from the status pages; confirming it while unpaid adds
        // no stat points.
        MenuTest.keys(-5, -5, -5, -4);
        assertEquals(83, GameScreen.screenId);
        Phone.press(-5);
        assertEquals(0, hero.baseStats[6]);
        Phone.waitFor("the status page", () -> GameScreen.screenId == 20);
        // Once paid, confirming adds 10 points, counts one send and writes both records in the
        // formats asserted.
        SmsService.setPaid(true);
        MenuTest.keys(-4, -5);
        assertEquals(10, hero.baseStats[6]);
        assertEquals(1, BattleMenu.sendCount);
        assertEquals("0&1", Util.readRecordString("rpgpay"));
        assertEquals("1", Util.readRecordString("rpgsendCount"));
    }

    @Test
    public void aScriptsPurchaseRunsItsNoRecordWhenUnpaid() throws Exception {
        WorldTest world = new WorldTest();
        world.newGame(-7);
        world.toSecondMap(false);
        world.walk(-2, 2);
        world.walk(-4, 1);
        Phone.press(-5);
        // The script sets offer and price before the dialog opens.
        world.talkUntil("the purchase dialog", () -> GameScreen.screenId == 83);
        assertEquals("一壶女儿红", BattleMenu.offer);
        assertEquals(2, BattleMenu.price);
        Phone.press(-5);
        Phone.pressOn(7, -5);
        // An unpaid answer runs the script's branch for that case, shown as talk on screen 3.
        Phone.waitFor("the no record", () -> GameScreen.screenId == 3 && world.game.talk != null);
        assertEquals("没买成也不要紧，下次再来。", world.game.talk.text);
    }
}
