/*
 * Plays map 0's people through their event records. Each test walks from the start tile to a
 * person with talkTo, then play keeps closing dialog and notice screens, logging their texts in
 * seen, until a condition holds. Afterwards the test checks the game state and the texts the
 * records produced. seen collects across every play call in a test, so the lists compared at the
 * end cover the whole conversation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** The map's other event commands (issue 5), played on the people of 新手村 (map 0). */
public class EventTest {
    WorldTest world = new WorldTest();
    GameScreen game;
    /** Texts of the dialogs and notices closed by play(), in order. */
    Vector<String> seen = new Vector<>();

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    void newGame() throws Exception {
        world.newGame(-7);
        game = world.game;
    }

    void idle() throws Exception {
        world.idle();
    }

    void walk(int key, int steps) throws Exception {
        world.walk(key, steps);
    }

    /** Closes dialogs (3) and notices (7), noting their texts, until the condition holds. */
    void play(BooleanSupplier done) throws Exception {
        // Thirty-second limit; the failure message names the screen that never moved on.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out on screen " + GameScreen.screenId, System.currentTimeMillis() < end);
            int s = GameScreen.screenId;
            if (s == 3 || s == 7) {
                // Dialog text is read from game.talk and notice text from noticeText.
                String text = s == 3 ? game.talk.text : GameScreen.noticeText;
                if (seen.isEmpty() || !seen.lastElement().equals(text)) {
                    seen.addElement(text);
                }
                Phone.press(-5);
            }
            // Pauses between polls so each press is handled before the next check.
            Thread.sleep(20);
        }
    }

    /** From the start (5,5): along row 5 (people of row 4 above) or row 6 (people of row 7 below) to column col, then face them and talk. */
    void talkTo(int col, boolean below) throws Exception {
        if (below) {
            walk(-2, 1);
        }
        // For example, talkTo(3, false) takes 5 - 3 = 2 steps along row 5, one press toward row 4,
        // then select.
        walk(-3, 5 - col);
        walk(below ? -2 : -1, 1);
        Phone.press(-5);
    }

    String firstRecord(int objID) {
        // First entry of the role's first record list; the quest test watches it change 41, 42, 43
        // and then 40.
        return (String) ((Vector) world.role(objID).records.elementAt(0)).elementAt(0);
    }

    Skill quest(Vector list, int id) {
        // Linear search by taskId, returning null when absent, which the tests assert for dropped
        // quests.
        for (int i = 0; i < list.size(); i++) {
            if (((Skill) list.elementAt(i)).taskId == id) {
                return (Skill) list.elementAt(i);
            }
        }
        return null;
    }

    BattleUnit hero(int i) {
        return (BattleUnit) game.heroList.elementAt(i);
    }

    @Test
    public void questsAreTakenFinishedAndDroppedAndThePeopleFollowAtOnce() throws Exception {
        newGame();
        talkTo(3, false);
        play(() -> GameScreen.screenId == 7);
        assertEquals("接受任务：寻找药材", GameScreen.noticeText);
        play(() -> game.record == null && GameScreen.screenId == 2);
        // One talk takes the quest, the next marks it finished, and the third moves it to
        // finishedTasks and starts quest 3.
        assertFalse(quest(game.currentTasks, 2).finished);
        assertEquals("41", firstRecord(8));
        Phone.press(-5);
        play(() -> game.record == null && GameScreen.screenId == 2);
        assertTrue(quest(game.currentTasks, 2).finished);
        assertEquals("42", firstRecord(8));
        Phone.press(-5);
        play(() -> game.record == null && GameScreen.screenId == 2);
        assertNull(quest(game.currentTasks, 2));
        assertTrue(quest(game.finishedTasks, 2).allFinished);
        assertNotNull(quest(game.currentTasks, 3));
        assertEquals(Arrays.asList("后山的药材，你能帮我找来吗？", "接受任务：寻找药材", "药材带来了？多谢！", "这件事就此了结。铁匠那边也托你了。"), seen);
        assertEquals("43", firstRecord(8));
        Phone.press(-5);
        play(() -> game.record == null && GameScreen.screenId == 2);
        // The last talk drops the finished quest again.
        assertNull(quest(game.finishedTasks, 2));
        assertEquals("40", firstRecord(8));
    }

    @Test
    public void moneyAndItemsComeAndGoWithTheirNotices() throws Exception {
        newGame();
        talkTo(2, false);
        play(() -> game.record == null && GameScreen.screenId == 2);
        // 570 is the gold after the record's gains and losses, among them +100 and -30.
        assertEquals(570, GameScreen.gold);
        assertEquals(1, game.countItem(0));
        assertEquals(0, game.countItem(300));
        assertEquals(0, GameScreen.itemLists[1].size() + GameScreen.itemLists[2].size());
        // The record must leave template 3's drop table unchanged.
        assertArrayEquals(new int[][] {{1, 50}, {300, 20}}, BattleUnit.templates[3].drops);
        assertEquals("获得金钱100", seen.elementAt(0));
        assertEquals("失去金钱30", seen.elementAt(1));
        assertTrue(seen.containsAll(Arrays.asList("获得止血散", "获得玄铁石", "获得布衣", "失去止血散", "交出了物品", "失去布衣", "失去全部武器")));
    }

    @Test
    public void aRandomItemsFivePriceBandsHoldEachItemOnce() throws Exception {
        // Starting the phone and waiting for screen 0 loads the item tables before any prices are
        // changed.
        Phone.start();
        Phone.waitFor("the music prompt", () -> GameScreen.screenId == 0);
        ItemData[] items = Weapon.itemTypes[0].items;
        int[] once = new int[items.length];
        int[] found = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            // Distinct rising prices 10, 13, 16 and so on, one per item.
            items[i].price = 10 + i * 3;
            once[i] = 1;
        }
        for (int band = 0; band < 5; band++) {
            for (int id : Weapon.selectItemIds(0, band, null)) {
                found[id]++;
            }
        }
        // Across the five bands together, each id comes back exactly once.
        assertArrayEquals(once, found);
    }

    @Test
    public void conditionsRunTheirYesOrNoRecord() throws Exception {
        newGame();
        talkTo(1, false);
        play(() -> game.record == null && GameScreen.screenId == 2);
        assertEquals(Arrays.asList("钱够", "无石", "无药", "缺物", "有人", "级低", "人齐", "级够", "无名"), seen);
    }

    @Test
    public void thePartyGrowsLearnsLevelsAndIsFollowed() throws Exception {
        newGame();
        // At 50 required, the 60 experience given gives level 2 with 60 - 50 = 10 left over.
        hero(0).requiredExp = 50;
        talkTo(4, true);
        play(() -> GameScreen.screenId == 20);
        assertEquals("灵狐", game.charScreen.hero.title);
        Phone.press(-7);
        idle();
        assertEquals(4, game.heroList.size());
        assertEquals("灵狐", hero(3).title);
        assertEquals(2, hero(3).level);
        assertEquals(0, game.enemyUnits.size());
        assertTrue(seen.containsAll(Arrays.asList("灵狐加入了队伍", "灵狐退到了后备", "灵狐离开了", "全队获得经验60", "林风学会了流星剑", "声望增加5")));
        assertEquals(2, hero(0).level);
        assertEquals(10, hero(0).experience);
        assertEquals(8, hero(0).baseStats[6]);
        // Hero 1 keeps the full 60 because its own threshold was not lowered.
        assertEquals(60, hero(1).experience);
        assertTrue(BattleUnit.hasSkill(hero(0), 30));
        assertEquals(5, GameScreen.reputation);
        assertEquals(1, game.fighters.size());
        Fighter child = (Fighter) game.fighters.elementAt(0);
        walk(-4, 2);
        // The child follows to tile (5,6), at 16 units per tile as the test computes it.
        Phone.waitFor("the child to follow", () -> child.baseX == 5 * 16 && child.baseY == 6 * 16 && child.actionState == 0);
        walk(-3, 2);
        Phone.waitFor("the child to follow", () -> child.baseX == 5 * 16 && child.actionState == 0);
        walk(-2, 1);
        // Talking once more removes the follower.
        Phone.press(-5);
        play(() -> game.record == null && GameScreen.screenId == 2);
        assertEquals(0, game.fighters.size());
    }

    @Test
    public void peopleAreRemovedHereAndOnOtherMapsAndComeBack() throws Exception {
        newGame();
        talkTo(3, true);
        play(() -> game.record == null && GameScreen.screenId == 2);
        assertFalse(world.role(3).enabled);
        assertFalse(game.mapSprites[0].enabled);
        // Ids are kept for the removed person here and for role 2 on map 1.
        assertTrue(game.activeIds.contains("#3&") && game.activeIds.contains("#2,1&"));
        walk(-2, 1);
        assertEquals(7 * 16, game.player.baseY);
        assertEquals(4, game.player.moveStep);
        // Reloading map 1 and then map 0 shows the removals hold on both maps.
        game.loadMap(1, GameScreen.tileX(9), GameScreen.tileY(1), 2);
        assertFalse(world.role(2).enabled);
        game.loadMap(0, GameScreen.tileX(3), GameScreen.tileY(6), 2);
        assertFalse(world.role(3).enabled);
        assertTrue(world.role(2).enabled);
        Phone.press(-5);
        play(() -> game.record == null && GameScreen.screenId == 2);
        assertTrue(world.role(3).enabled);
        // The next talk brings person 3 back and clears every "#" id.
        assertFalse(game.activeIds.contains("#"));
        assertFalse(game.fly);
        assertFalse(game.mapSprites[0].enabled);
    }

    @Test
    public void screenEffectsRunInTurnAndTheRecordWaitsForEach() throws Exception {
        newGame();
        talkTo(2, true);
        play(() -> GameScreen.screenId == 3);
        assertTrue(game.quake);
        Vector<Integer> ids = new Vector<>();
        // A one-element array holds the last effect, since the lambda cannot reassign a local.
        Object[] last = {null};
        play(() -> {
            BaseEntry f = game.fx;
            // Compares by object rather than id, so two effects in a row that share an id, such as
            // the two 94s, are both recorded.
            if (f != null && f != last[0]) {
                ids.addElement(f.id);
                last[0] = f;
            }
            return game.record == null && GameScreen.screenId == 2;
        });
        assertEquals(Arrays.asList(10, 59, 95, 94, 94, 62, 61, 102, 65, 62, 69, 89, 62, 104, 62), ids);
        assertFalse(game.quake || game.bomb || game.showShadow);
        assertTrue(world.role(17).enabled);
        assertEquals("献丑了。", seen.lastElement());
    }

    @Test
    public void theStoryShowsTheMapJumpsAndEndsOnTheWinningScreens() throws Exception {
        newGame();
        talkTo(1, true);
        play(() -> GameScreen.screenId == 72);
        // The story opens the map view with entry 1 chosen; select leads on to the choice screen
        // 12.
        assertEquals(1, MapView.selectedIndex);
        Phone.press(-5);
        Phone.waitFor("the choice", () -> GameScreen.screenId == 12);
        assertTrue(game.activeIds.contains("*80&"));
        // The jump skips this line, so it never reaches seen.
        assertFalse(seen.contains("（这句不会出现）"));
        Phone.press(-5);
        // The ending shows its help text on screen 81, then returns to the title screen 21.
        Phone.waitFor("the ending", () -> GameScreen.screenId == 81 && MainScreen.helpLines != null);
        assertEquals("恭喜大侠！", MainScreen.helpLines[0]);
        Phone.waitFor("the title", () -> GameScreen.screenId == 21);
    }

    @Test
    public void theEscortsEquipmentShopOpensAtItsListAndBackLeavesTheShop() throws Exception {
        newGame();
        world.escortChoice();
        Phone.press(-5);
        play(() -> GameScreen.screenId == 74);
        // The escort's shop opens on its equipment list, and back ends the record.
        assertEquals(game.itemCtx.STATE_BUY_EQUIP, game.itemCtx.state);
        Phone.press(-7);
        play(() -> game.record == null && GameScreen.screenId == 2);
    }

    @Test
    public void backOnAChoiceTakesItsEndnoAnswer() throws Exception {
        newGame();
        world.escortChoice();
        Phone.press(-7);
        play(() -> game.record == null && GameScreen.screenId == 2);
        // Back on the choice runs the no answer, whose only text is 慢走。.
        assertEquals(Arrays.asList("慢走。"), seen);
    }

    @Test
    public void theShopOpensAfterTheWordsAndTheRecordGoesOnWhenItCloses() throws Exception {
        newGame();
        talkTo(4, false);
        play(() -> GameScreen.screenId == 74);
        // While the shop is open the record is still pending, and its first away entry is running.
        assertNotNull(game.record);
        assertTrue(game.running.contains(game.away.elementAt(0)));
        Phone.press(-7);
        play(() -> game.record == null && GameScreen.screenId == 2);
        // Closing the shop resumes the record, which ends with its farewell line.
        assertEquals(Arrays.asList("客官，要买些什么？", "欢迎下次再来！"), seen);
    }
}
