/*
 * Drives a running game through Phone key presses to check the in-game menu: party status pages,
 * stat points, skill help, equipment removal, bag use, shop, forge and quest log. Each test begins
 * with newGame, which fixes gold at 2000 and empties every item list so that prices and list
 * positions in the assertions are exact. keys paints after each press, so drawing code runs as
 * well. yes and closeNotice wait for screens 9 and 7 before pressing, so the key lands only once
 * that screen shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The in-game menu and what it opens (issue 7), from 新游戏 on, driven with keys through the canvas. */
public class MenuTest {
    /**
     * Both are set by newGame: the live GameScreen and the first member of its party.
     */
    GameScreen gs;
    BattleUnit hero;

    @After
    public void tearDown() throws Exception {
        // Stops the game loop so the next test's Phone.start begins from a halted canvas.
        Phone.stop();
    }

    /** 新游戏 with 2000 gold and an empty bag. */
    void newGame() throws Exception {
        Phone.start();
        // The key passed to toTitleMenu declines the music prompt, and 53 then picks the first
        // title entry, 新游戏.
        Phone.toTitleMenu(-7);
        Phone.press(53);
        // The map is ready only when GameScreen is current, no action is pending and the loading
        // screen (15) is gone; pressing earlier would hit a transition instead.
        Phone.waitFor("the game", () -> Phone.canvas.currentScreen instanceof GameScreen && Phone.canvas.pendingAction == -1
                && GameScreen.screenId != 15);
        gs = (GameScreen) Phone.canvas.currentScreen;
        hero = (BattleUnit) gs.heroList.elementAt(0);
        // A fixed amount makes shop results exact, e.g. a 200 purchase leaves 1800.
        GameScreen.gold = 2000;
        for (int i = 0; i < GameScreen.itemLists.length; i++) {
            GameScreen.itemLists[i].removeAllElements();
        }
    }

    /** Keys, each followed by a paint so every page is drawn once. */
    static void keys(int... ks) {
        for (int k : ks) {
            Phone.press(k);
            Phone.screen();
        }
    }

    /** Answers a yes/no question with yes, then closes the notice that follows. */
    static void yes() throws Exception {
        Phone.pressOn(9, -6);
        closeNotice();
    }

    static void closeNotice() throws Exception {
        Phone.pressOn(7, -5);
        // Waiting for the screen id to change keeps the caller's next key from landing on the
        // notice.
        Phone.waitFor("the notice to close", () -> GameScreen.screenId != 7);
    }

    /** The menu's 队伍 entry, then the first member's CharacterScreen. */
    CharacterScreen status() {
        // Two presses of -5 enter 队伍 and select the first member; screen 20 is the status view.
        gs.openGameMenu();
        keys(-5, -5);
        assertEquals(20, GameScreen.screenId);
        return gs.charScreen;
    }

    @Test
    public void statusPagesAndClosing() throws Exception {
        newGame();
        // Remembered so the test can check that closing every layer returns to this map.
        int map = GameScreen.screenId;
        CharacterScreen cs = status();
        assertEquals(hero, cs.hero);
        // -4 steps the page forward and -3 back.
        keys(-4);
        assertEquals(1, cs.page);
        // From page 1, two presses of -3 go to 0 and then wrap to 2.
        keys(-3, -3);
        assertEquals(2, cs.page);
        // -4 wraps page 2 back to 0, and -7 leaves the status view for screen 11, clearing
        // cs.hero.
        keys(-4, -7);
        assertEquals(11, GameScreen.screenId);
        assertNull(cs.hero);
        // Two more backs close the remaining menu layers.
        keys(-7, -7);
        assertEquals(map, GameScreen.screenId);
    }

    @Test
    public void statPointsGoInCanBeTakenBackAndRecomputeTheStats() throws Exception {
        newGame();
        // Leveling up grants the unspent points, held in baseStats[6]; hp records the cap before
        // any point is spent.
        BattleUnit.levelUp(hero, false);
        int hp = hero.maxHpCap;
        CharacterScreen cs = status();
        // This sequence ends on page 4 with all 4 unspent points still in baseStats[6].
        keys(-5, -4, -4, -4, -3);
        assertEquals(4, cs.page);
        assertEquals(4, hero.baseStats[6]);
        // Confirming returns to page 0 with baseStats[0] at 2 and maxHpCap recomputed 18 above the
        // value taken before.
        keys(-5);
        assertEquals(0, cs.page);
        assertEquals(2, hero.baseStats[0]);
        assertEquals(hp + 18, hero.maxHpCap);
        // A second round spends all 4 points and reaches screen 83.
        keys(-5, -2, -4, -4, -4, -4, -4);
        assertEquals(0, hero.baseStats[6]);
        assertEquals(83, GameScreen.screenId);
        // Backing out twice undoes that spending: the 4 points return and baseStats[1] stays at 0.
        keys(-7, -7);
        assertEquals(4, hero.baseStats[6]);
        assertEquals(0, hero.baseStats[1]);
    }

    @Test
    public void skillsListAndHelpText() throws Exception {
        newGame();
        // Gives the hero the one skill whose help text is checked below.
        BattleUnit.addSkill(hero, 1, 1);
        CharacterScreen cs = status();
        // Page 8 shows the selected skill's help; descLines keeps the # and / markers of the text
        // as they are.
        keys(-4, -2, -5);
        assertEquals(8, cs.page);
        assertEquals("以毒刃伤敌，使其中毒", CharacterScreen.descLines[0]);
        assertEquals("消耗内力#10/", CharacterScreen.descLines[1]);
        // -7 leaves the help for page 1, the skill list.
        keys(-7);
        assertEquals(1, cs.page);
    }

    @Test
    public void equipmentTakenOffIntoTheBagOrThrownAway() throws Exception {
        newGame();
        int attack = hero.attackPower;
        // refresh recomputes attackPower from the equipped items, which here add 10.
        hero.weaponItem = gs.createObject(100);
        hero.equipItems[0] = gs.createObject(200);
        // The item in equipItems[0] adds nothing to attackPower, since the sum checked is exactly
        // attack + 10.
        BattleUnit.refresh(hero);
        assertEquals(attack + 10, hero.attackPower);
        CharacterScreen cs = status();
        // Removing the weapon with yes moves it into bag list 1 and drops attackPower back to its
        // old value.
        keys(-3, -5, -5);
        yes();
        assertNull(hero.weaponItem);
        assertEquals(attack, hero.attackPower);
        assertEquals(100, ((Weapon) gs.getItemList(1).elementAt(0)).itemId);
        // The slot-0 item does not reach list 2, so this path discards it, and the view stays on
        // page 2.
        keys(-2, -5, -2, -5);
        yes();
        assertNull(hero.equipItems[0]);
        assertEquals(0, gs.getItemList(2).size());
        assertEquals(2, cs.page);
    }

    @Test
    public void bagUsesEquipsAndDropsWithinTheLevelLimit() throws Exception {
        newGame();
        // Item 0 is added twice and stacks as one entry with count 2; 101 and 100 go to list 1 in
        // that order.
        gs.addItem(gs.createObject(0));
        gs.addItem(gs.createObject(0));
        gs.addItem(gs.createObject(4));
        gs.addItem(gs.createObject(101));
        gs.addItem(gs.createObject(100));
        // HP of 1 makes the heal measurable.
        hero.hp = 1;
        gs.openGameMenu();
        keys(-2, -5, -5, -5);
        // The bag's item action is reached when itemCtx.state is 6.
        assertEquals(6, gs.itemCtx.state);
        keys(-5, -5);
        closeNotice();
        // Item 0 heals a quarter of maxHpCap plus 30 with integer division: with maxHpCap 100, hp
        // goes from 1 to 1 + 25 + 30 = 56.
        assertEquals(1 + hero.maxHpCap / 4 + 30, hero.hp);
        assertEquals(1, ((Weapon) gs.getItemList(0).elementAt(0)).count);
        hero.mpValue = 1;
        // Item 4 restores 30% of maxMp plus 20, e.g. maxMp 50 gives 15 + 20 = 35.
        assertEquals(hero.maxMp * 3 / 10 + 20, Weapon.computeHealAmount(gs.createObject(4), gs, hero));
        // This path drops an entry of list 0 once yes confirms, leaving one entry.
        keys(-5, -2, -5, -2, -5);
        yes();
        assertEquals(1, gs.getItemList(0).size());
        // The first weapon in list 1 is 101, added first; equipping it shows a notice and leaves
        // the hero unarmed, as the level limit blocks it.
        keys(-7, -4, -5, -5, -5, -5);
        closeNotice();
        assertNull(hero.weaponItem);
        // One press down selects weapon 100, which is equipped, leaving only 101 in list 1.
        keys(-7, -7, -2, -5, -5, -5);
        closeNotice();
        assertEquals(100, hero.weaponItem.itemId);
        assertEquals(1, gs.getItemList(1).size());
    }

    @Test
    public void shopBuysSellsAndHeals() throws Exception {
        newGame();
        int map = GameScreen.screenId;
        gs.openShop();
        // Buying the first entry costs 200 of the 2000 gold and puts weapon 100 into list 1.
        keys(-5, -5, -5);
        yes();
        assertEquals(1800, GameScreen.gold);
        assertEquals(100, ((Weapon) gs.getItemList(1).elementAt(0)).itemId);
        keys(-7, -7);
        assertEquals(map, GameScreen.screenId);
        gs.openShop();
        // Selling it back returns 100, half the price: 1800 becomes 1900.
        keys(-2, -2, -5, -5, -5);
        yes();
        assertEquals(1900, GameScreen.gold);
        assertEquals(0, gs.getItemList(1).size());
        hero.hp = 1;
        // Healing costs 500 (1900 to 1400) and fills hp to maxHpCap.
        keys(-7, -2, -2, -2, -5);
        yes();
        assertEquals(1400, GameScreen.gold);
        assertEquals(hero.maxHpCap, hero.hp);
        // Leaving the shop returns to the map and clears itemCtx.
        keys(-2, -5);
        assertEquals(map, GameScreen.screenId);
        assertNull(gs.itemCtx);
    }

    @Test
    public void forgePutsTheStoneIntoTheEquipment() throws Exception {
        newGame();
        // Item 300 goes into list 3, from which the forge takes it.
        gs.addItem(gs.createObject(100));
        gs.addItem(gs.createObject(300));
        gs.openGameMenu();
        // This path opens the forge on the sword; the notice shown first is closed before choosing
        // the stone.
        keys(-2, -5, -3, -5, -5, -5);
        closeNotice();
        keys(-5, -5, -5);
        yes();
        Weapon sword = (Weapon) gs.getItemList(1).elementAt(0);
        // Forging adds +1 to the title and raises total stat 2 to 15, and the stone leaves list 3.
        assertEquals("铁剑+1", Weapon.getTitle(sword, 100, gs));
        assertEquals(15, Weapon.getTotalStats(sword, 100, gs)[2]);
        // itemCtx is still open after forging, in state 5.
        assertEquals(0, gs.getItemList(3).size());
        assertEquals(5, gs.itemCtx.state);
    }

    @Test
    public void questLogListsActiveAndFinishedQuests() throws Exception {
        newGame();
        // One active and one finished task give the log two entries.
        gs.currentTasks.addElement(new Skill(gs, 1));
        Skill done = new Skill(gs, 2);
        done.finished = true;
        gs.finishedTasks.addElement(done);
        gs.openGameMenu();
        keys(-2, -2, -5);
        assertEquals(13, GameScreen.screenId);
        // The cursor moves down to the second entry and wraps from there back to 0.
        keys(-2);
        assertEquals(1, gs.pickCursor);
        keys(-2);
        assertEquals(0, gs.pickCursor);
        // -7 closes the log for screen 10.
        keys(-7);
        assertEquals(10, GameScreen.screenId);
    }
}
