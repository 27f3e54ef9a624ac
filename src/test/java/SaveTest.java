/*
 * Checks saving and loading in the running game, using a WorldTest instance for its new-game,
 * walking and talking helpers and its game field. Saves go through the menu or a script. Loading
 * restarts the MIDlet on the same record stores and goes through the title menu, so the assertions
 * show what survives a restart rather than what stayed in memory. The last two tests call
 * SaveManager and Util directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Saving from the menu and by script, loading from the title, and the score record (issue 8). */
public class SaveTest {
    /**
     * Holds the current GameScreen; loadOnNextRun points it at the instance of the new run, since
     * the old one belongs to the stopped game.
     */
    WorldTest world = new WorldTest();

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /** The menu's 存档 entry, slot as chosen, then the notice closed. */
    void saveFromMenu(int downs) throws Exception {
        GameScreen game = world.game;
        game.openGameMenu();
        // Three downs and -5 choose 存档; screen 14 is the slot list.
        MenuTest.keys(-2, -2, -2, -5);
        assertEquals(14, GameScreen.screenId);
        for (int i = 0; i < downs; i++) {
            Phone.press(-2);
        }
        // -5 saves into the slot the downs reached, and the notice shows at once.
        Phone.press(-5);
        assertEquals(7, GameScreen.screenId);
        assertEquals("存档成功", GameScreen.noticeText);
        // The notice is closed, then -7 on screen 10 leaves the menu, and the wait ends on the
        // map, screen 2.
        Phone.press(-5);
        Phone.pressOn(10, -7);
        Phone.waitFor("the map", () -> GameScreen.screenId == 2);
    }

    /** The next run of the phone: the title menu's 读取记录 loads the first slot. */
    void loadOnNextRun() throws Exception {
        // restart keeps the record stores, unlike start, which empties them.
        Phone.restart();
        Phone.toTitleMenu(-7);
        // -2 and 53 choose 读取记录, the second 53 loads its top slot, and -5 on screen 3 dismisses
        // what comes after.
        Phone.press(-2);
        Phone.press(53);
        Phone.press(53);
        Phone.pressOn(3, -5);
        // The old GameScreen belongs to the stopped run, so the loaded instance replaces it.
        world.game = GameScreen.instance;
        world.idle();
    }

    @Test
    public void savingFromTheMenuShowsTheProgressAndLabelsTheSlot() throws Exception {
        world.newGame(-7);
        saveFromMenu(1);
        // progress of at least 193 shows the save ran its progress display; one down saved into
        // slot 1, so slot 0's label stays empty.
        assertTrue(Phone.canvas.progress >= 193);
        assertTrue(GameScreen.buttonLabels[1].startsWith("#新手村/&  2"));
        assertEquals("", GameScreen.buttonLabels[0]);
        // loadRecords reads the labels back from the store, so the same text proves the label was
        // written, not only set in memory.
        MainScreen.loadRecords();
        assertTrue(GameScreen.buttonLabels[1].startsWith("#新手村/&  2"));
    }

    @Test
    public void loadingRebuildsTheSavedGameOnTheNextRun() throws Exception {
        world.newGame(-7);
        GameScreen game = world.game;
        // Moving and pressing -5 here leaves a position and facing that differ from a new game.
        world.walk(-1, 3);
        world.walk(-3, 1);
        Phone.press(-5);
        world.idle();
        // Each change below has a matching assertion after loading: gold, level, forged weapon,
        // active quest, scene flag, opened boxes and weapon count.
        GameScreen.gold = 1234;
        BattleUnit hero = (BattleUnit) game.heroList.elementAt(0);
        BattleUnit.levelUp(hero, false);
        hero.weaponItem = game.createObject(100);
        hero.weaponItem.parts.addElement(game.createObject(300));
        game.currentTasks.addElement(new Skill(game, 1));
        GameScreen.sceneLoaded[1] = true;
        String opened = game.openedBoxes;
        int weapons = GameScreen.itemLists[1].size();
        saveFromMenu(0);
        // Walking after the save moves the player, so the loaded position of 5*16, 2*16 can only
        // come from the record.
        world.walk(-2, 2);

        loadOnNextRun();
        game = world.game;
        assertEquals(0, game.currentMapId);
        assertEquals(5 * 16, game.player.baseX);
        assertEquals(2 * 16, game.player.baseY);
        assertEquals(-1, game.player.facing);
        assertEquals(1234, GameScreen.gold);
        assertEquals(opened, game.openedBoxes);
        assertEquals(weapons, GameScreen.itemLists[1].size());
        assertTrue(GameScreen.sceneLoaded[1]);
        assertEquals(1, ((Skill) game.currentTasks.elementAt(0)).taskId);
        hero = (BattleUnit) game.heroList.elementAt(0);
        assertEquals(2, hero.level);
        assertEquals(6, hero.baseStats[6]);
        assertEquals("铁剑+1", Weapon.getTitle(hero.weaponItem, 100, game));
        assertEquals(3, game.heroList.size());
    }

    @Test
    public void eachSaveCountsThePartyByTierAndTheCountsAreReadAtStart() throws Exception {
        world.newGame(-7);
        // This unit goes into enemyUnits, and the four counters must still total 4 after the save.
        world.game.enemyUnits.addElement(world.game.createMember(2, 30, null, -1));
        saveFromMenu(0);
        GameCanvas c = Phone.canvas;
        int[] counts = {c.counterA, c.counterB, c.counterC, c.counterD};
        // The counts are read after one save and compared once the game has restarted.
        assertEquals(4, counts[0] + counts[1] + counts[2] + counts[3]);
        // restart reads the counters back at start; each must match the value after the save.
        Phone.restart();
        c = Phone.canvas;
        assertEquals(counts[0], c.counterA);
        assertEquals(counts[1], c.counterB);
        assertEquals(counts[2], c.counterC);
        assertEquals(counts[3], c.counterD);
    }

    @Test
    public void theScriptsSaveGoesIntoTheAutomaticSlot() throws Exception {
        world.newGame(-7);
        // Talking at this spot on the second map runs a script that saves into slot 2 with the
        // 自动存档 prefix and sets saveSlot to 2.
        world.toSecondMap(false);
        world.walk(-2, 1);
        world.walk(-3, 1);
        Phone.press(-5);
        world.talkUntil("the save", () -> GameScreen.buttonLabels[2].length() > 0 && GameScreen.screenId == 2);
        assertTrue(GameScreen.buttonLabels[2].startsWith("自动存档:&#青石镇/&  2"));
        assertEquals(2, GameScreen.saveSlot);
        MainScreen.loadRecords();
        assertTrue(GameScreen.buttonLabels[2].startsWith("自动存档:&#青石镇/&  2"));
    }

    @Test
    public void loadingAnEmptySlotClosesItsStore() throws Exception {
        world.newGame(-7);
        // Slot 1 was never saved, so loadGame meets an empty store.
        GameScreen.saveSlot = 1;
        new SaveManager(world.game, Phone.canvas).loadGame();
        // Deleting an open record store throws, so this line passes only if loadGame closed the
        // store.
        RecordStore.deleteRecordStore(GameCanvas.gameName + "Game1");
    }

    /**
     * The timeout catches an endless loop: since the replacement holds the searched text, the
     * search must resume past each insertion, turning "a/b/" into "a//b//".
     */
    @Test(timeout = 10000)
    public void replacingWithATextThatHoldsTheSearchedOneEnds() {
        assertEquals("a//b//", Util.replaceAll("a/b/", "/", "//"));
    }
}
