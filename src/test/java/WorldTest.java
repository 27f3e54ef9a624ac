import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** 新游戏 and the world (issue 4), played through the canvas: walk, talk, choose, chests, maps, the world map. */
public class WorldTest {
    /**
     * The screen instance captured once the first caption appears; it stays the same object across
     * map changes within a test.
     */
    GameScreen game;

    @After
    public void tearDown() throws Exception {
        // Stopping here lets the next test's Phone.start begin a new game from the title menu.
        Phone.stop();
    }

    /** 新游戏, then the map's @auto caption is shown and closed with a key. */
    void newGame(int musicKey) throws Exception {
        Phone.start();
        Phone.toTitleMenu(musicKey);
        // Key 53 on the title menu starts 新游戏.
        Phone.press(53);
        // Screen 3 with a talk set is the map's @auto caption.
        Phone.waitFor("the caption", () -> GameScreen.screenId == 3 && GameScreen.instance.talk != null);
        game = GameScreen.instance;
        assertEquals("新手村", game.talk.text);
        Phone.press(-5);
        idle();
    }

    void idle() throws Exception {
        // Quiet means: map screen 2, no record running, not mid-step and the player standing
        // (actionState 0).
        Phone.waitFor("the map", () -> GameScreen.screenId == 2 && game.record == null && !game.stepping && game.player.actionState == 0);
    }

    void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            Phone.press(key);
            // Each press gets its own wait, so the next press starts from a standing player.
            Phone.waitFor("a step", () -> !game.stepping && game.player.actionState == 0);
        }
    }

    void at(int col, int row) {
        // Tiles are 16 pixels square, so column 5 is baseX 80.
        assertEquals(col * 16, game.player.baseX);
        assertEquals(row * 16, game.player.baseY);
    }

    /** Presses fire on the dialog until the condition holds. */
    void talkUntil(String what, BooleanSupplier done) throws Exception {
        // A 20-second limit; the assertTrue fails the test once it is passed.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Fire is pressed only on dialog screen 3, so a choice (screen 12) or the map is left
            // for the caller to handle.
            if (GameScreen.screenId == 3) {
                Phone.press(-5);
            }
            Thread.sleep(30);
        }
    }

    /** The colour the screen shows at (x, y), painted again if the game thread was painting the same map meanwhile. */
    static int pixel(int x, int y) throws Exception {
        for (int i = 0;; i++) {
            try {
                // Up to 22 tries (i from 0 through 21), 20 ms apart, before the exception is
                // rethrown.
                return Phone.rgb(Phone.screen(), x, y);
            } catch (RuntimeException e) {
                if (i > 20) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    /** From row 5 of 新手村, to 镖局's man on (6,4); his choice is open. */
    void escortChoice() throws Exception {
        // Steps right just enough to reach column 6, for example one step from column 5.
        walk(-4, 6 - game.player.baseX / 16);
        walk(-1, 1);
        Phone.press(-5);
        Phone.waitFor("the choice", () -> GameScreen.screenId == 12);
    }

    ChannelState role(int objID) {
        // Returns null both when nothing is loaded and when no object has that id.
        for (int i = 0; game.mapObjects != null && i < game.mapObjects.length; i++) {
            if (game.mapObjects[i].objId == objID) {
                return game.mapObjects[i];
            }
        }
        return null;
    }

    /**
     * From the start, down column 10 through the south exit to 青石镇; its @auto black screen is closed.
     * Without fights, its random fights are held off as @noAttack does, for walks that are not about them.
     */
    void toSecondMap(boolean fights) throws Exception {
        // From (5,5), five steps right reach column 10, then 18 steps down lead through the exit.
        walk(-4, 5);
        walk(-2, 18);
        Phone.waitFor("青石镇", () -> game.currentMapId == 1 && GameScreen.screenId == 3);
        assertEquals(56, game.talk.id);
        Phone.press(-5);
        idle();
        // Set after arrival, so it affects only the walks that follow.
        game.noAttack = !fights;
    }

    @Test
    public void newGameBuildsThePartyAndEntersTheFirstMapWithItsMusic() throws Exception {
        newGame(-6);
        assertEquals(3, game.heroList.size());
        assertEquals("林风", ((BattleUnit) game.heroList.elementAt(0)).title);
        assertEquals(500, GameScreen.gold);
        assertTrue(GameScreen.sceneLoaded[0]);
        assertFalse(GameScreen.sceneLoaded[1]);
        assertEquals(0, game.currentMapId);
        at(5, 5);
        assertEquals(2, game.player.facing);
        assertEquals(2, GameScreen.resources.currentTrack);
        // The centre of tile (5,5) is pixel (88,88); with the view at 0, the screen and map
        // coordinates match.
        assertEquals(0x2040c0, pixel(5 * 16 + 8, 5 * 16 + 8));
    }

    @Test
    public void walkingTurnsStepsAndStopsAtTheEdgeAndWallsWhileTheViewFollows() throws Exception {
        newGame(-7);
        // Five of the six left presses move the player from column 5 to 0; the sixth only turns
        // against the edge.
        walk(-3, 6);
        at(0, 5);
        assertEquals(-1, game.player.facing);
        assertEquals(3, game.player.lastRow);
        walk(54, 10);
        at(10, 5);
        // At column 10 the view has scrolled 48 pixels to follow the player.
        assertEquals(48, game.viewX);
        // Only four of the five up presses move, from row 5 to row 1; the last is stopped by a
        // wall.
        walk(-1, 5);
        at(10, 1);
        assertEquals(0, game.player.facing);
        // The screen x is the map x minus viewX: 168 - 48 = 120.
        assertEquals(0x2040c0, pixel(10 * 16 + 8 - 48, 16 + 8));
    }

    @Test
    public void peopleComeFromTheScriptsAndWanderAndThePhaseFollowsTheQuests() throws Exception {
        newGame(-7);
        assertEquals(13, game.mapObjects.length);
        assertNotNull(role(5));
        assertEquals(1, game.mapSprites.length);
        ChannelState child = role(3);
        assertEquals(1, child.actionState);
        int x = child.baseX;
        Phone.waitFor("the child to wander", () -> child.baseX != x);
        assertEquals(0xc0a040, pixel(5 * 16 + 8, 7 * 16 + 8));
        // With quest 1 active, reloading the map drops role 5, so 13 objects become 12.
        game.currentTasks.addElement(new Skill(game, 1));
        game.loadMap(0, GameScreen.tileX(5), GameScreen.tileY(5), 2);
        assertEquals(12, game.mapObjects.length);
        assertNull(role(5));
    }

    @Test
    public void talkingRunsTheSceneAndTheChoiceRunsItsAnswer() throws Exception {
        newGame(-7);
        walk(-4, 1);
        walk(-2, 2);
        walk(-3, 1);
        at(6, 7);
        ChannelState chief = role(2);
        assertEquals(-1, chief.facing);
        Phone.press(-5);
        assertEquals(3, GameScreen.screenId);
        assertEquals("老村长", game.talkName);
        assertNotNull(game.talkHead);
        // Talking turns the chief from facing -1 to facing the player (1).
        assertEquals(1, chief.facing);
        talkUntil("阿牛", () -> "阿牛".equals(game.talkName));
        assertTrue(game.movie);
        assertTrue(game.savedPositions.contains("&4&0,7,7"));
        talkUntil("the choice", () -> GameScreen.screenId == 12);
        assertFalse(game.movie);
        assertEquals(9 * 16, role(4).baseX);
        assertEquals("要去青石镇看看吗？", game.choice.name);
        // Down then up brings the cursor back to the first answer, index 0.
        Phone.press(-2);
        Phone.press(-1);
        assertEquals(0, game.choiceIndex);
        Phone.press(-5);
        // Answering runs the choice's script, which marks scene 1 loaded and opens a dialog.
        assertTrue(GameScreen.sceneLoaded[1]);
        assertEquals(3, GameScreen.screenId);
        talkUntil("the end of the scene", () -> GameScreen.screenId == 2 && game.record == null);
    }

    @Test
    public void anAreaRunsItsRecordWhenEnteredFacingItsDirection() throws Exception {
        newGame(-7);
        walk(-4, 2);
        walk(-1, 2);
        at(7, 3);
        // Entering (7,3) while walking up triggers the area.
        Phone.waitFor("the area's record", () -> GameScreen.screenId == 3);
        assertEquals(16, game.talk.id);
        Phone.press(-5);
        idle();
        // Leaving up and coming back down reaches (7,3) facing the other way, so no record runs
        // and the screen stays 2.
        walk(-1, 1);
        walk(-2, 1);
        at(7, 3);
        assertEquals(2, GameScreen.screenId);
    }

    @Test
    public void chestsGiveTheirItemOnceAndAreMarkedOpened() throws Exception {
        newGame(-7);
        walk(-1, 3);
        walk(-3, 1);
        at(5, 2);
        Phone.press(-5);
        assertEquals(7, GameScreen.screenId);
        assertEquals(1, GameScreen.itemLists[1].size());
        int random = ((Weapon) GameScreen.itemLists[1].elementAt(0)).itemId;
        // The chest gives a random item whose id has hundreds digit 1.
        assertEquals(1, random / 100);
        // Each opened chest appends its marker; the second chest below is added after the first.
        assertEquals("*2&", game.openedBoxes);
        idle();
        // Pressing fire again at the opened chest adds nothing.
        Phone.press(-5);
        assertEquals(1, GameScreen.itemLists[1].size());
        walk(-3, 3);
        at(3, 2);
        Phone.press(-5);
        assertEquals("获得金疮药", GameScreen.noticeText);
        assertEquals(1, ((Weapon) GameScreen.itemLists[0].elementAt(0)).itemId);
        assertEquals("*2&*1&", game.openedBoxes);
    }

    @Test
    public void stageChangeClearsThePreviousMapAndLoadsTheOther() throws Exception {
        newGame(-7);
        toSecondMap(false);
        at(9, 1);
        assertEquals(2, game.player.facing);
        assertEquals("青石镇", game.mapName);
        assertEquals(3, game.mapObjects.length);
        assertEquals(0, game.itemBoxes.size());
        assertEquals(1, game.areas.size());
        walk(-1, 1);
        Phone.waitFor("新手村", () -> game.currentMapId == 0 && GameScreen.screenId == 3);
        // Coming back north places the player at the south end of 新手村, facing up, with all its
        // objects, chests and areas reloaded.
        at(9, 22);
        assertEquals(0, game.player.facing);
        assertEquals(13, game.mapObjects.length);
        assertEquals(2, game.itemBoxes.size());
        assertEquals(3, game.areas.size());
    }

    @Test
    public void theWorldMapRefusesAClosedRegionAndTravelsToAnOpenOne() throws Exception {
        newGame(-7);
        // This route ends on the exit that opens world map screen 72.
        walk(-4, 13);
        walk(-2, 5);
        walk(-4, 1);
        Phone.waitFor("the world map", () -> GameScreen.screenId == 72);
        assertEquals(0x4a7a9a, pixel(30, 30));
        int y = MapView.instance.targetY;
        // Four hundred down presses are enough to push targetY to its limit, mapHeight.
        for (int i = 0; i < 400; i++) {
            Phone.press(-2);
        }
        assertEquals(MapView.mapHeight, MapView.instance.targetY);
        // Then presses up mapHeight - y times.
        for (int i = y; i < MapView.mapHeight; i++) {
            Phone.press(-1);
        }
        // Cycles right until region 2 is selected; that region is closed and only shows a notice.
        while (MapView.selectedIndex != 2) {
            Phone.press(-4);
        }
        Phone.press(-5);
        assertEquals("京城暂时不能进入！", GameScreen.noticeText);
        Phone.press(-5);
        Phone.waitFor("the world map", () -> GameScreen.screenId == 72);
        while (MapView.selectedIndex != 0) {
            Phone.press(-3);
        }
        Phone.press(-5);
        assertEquals(9, GameScreen.screenId);
        assertEquals("是否前往 新手村 ?", GameScreen.question);
        // Answering the question with -6 closes the world map (instance null) and enters 新手村 at
        // its start tile (5,5).
        Phone.press(-6);
        assertNull(MapView.instance);
        assertEquals(0, game.currentMapId);
        at(5, 5);
        assertEquals(2, game.player.facing);
    }

    @Test
    public void weatherShadowAndNightFollowTheScriptAndItsEvents() throws Exception {
        newGame(-7);
        toSecondMap(false);
        assertTrue(game.showShadow);
        // 青石镇's script sets up 40 weather particles and shadows.
        assertEquals(40, game.weather.size());
        assertTrue(game.weather.elementAt(0) instanceof Particle);
        walk(-2, 5);
        at(9, 5);
        Phone.press(-5);
        assertTrue(game.talk.pressed);
        talkUntil("the night", () -> GameScreen.difficulty == 2);
        // At night (difficulty 2) the weather list holds Bullet objects instead of Particle.
        assertTrue(game.weather.elementAt(0) instanceof Bullet);
        talkUntil("the change of clothes", () -> game.talk.text.startsWith("换了"));
        // The change of clothes sets object definition 5 to mapManId 3.
        assertEquals(3, GameScreen.objectDefs[5].mapManId);
        talkUntil("the man to hide", () -> !role(2).enabled);
        talkUntil("the end", () -> GameScreen.screenId == 2 && game.record == null);
        // By the end of the scene the hidden man is shown again, difficulty is back to 0 and the
        // weather is empty.
        assertTrue(role(2).enabled);
        assertEquals(0, GameScreen.difficulty);
        assertEquals(0, game.weather.size());
    }
}
