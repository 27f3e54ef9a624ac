/*
 * Covers the boot sequence and each title-menu entry by pressing keys on the canvas and reading
 * the statics that GameScreen, MainScreen and MapView set. Each test calls Phone.start, which
 * stops any previous run and empties the record stores, then waits on screen ids: 92 logo, 15
 * loading, 0 music prompt, 21 title. Music state is read through GameScreen.resources and the
 * MMAPI Player states, and tearDown stops the game thread after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The start of the game and every title-menu entry, driven through the canvas as a player would. */
public class StartTest {
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void logoThenLoadingThenMusicPrompt() throws Exception {
        Phone.start();
        // Once the prompt is up, the intro instance has been released, and the tips and regions
        // tables hold three entries each.
        assertEquals("rpg", GameCanvas.gameName);
        Phone.waitFor("the logo", () -> GameScreen.screenId == 92);
        Phone.waitFor("the loading screen", () -> GameScreen.screenId == 15);
        Phone.waitFor("the music prompt", () -> GameScreen.screenId == 0);
        assertNull(IntroScreen.instance);
        assertEquals(3, GameScreen.tips.length);
        assertEquals(3, MapView.regions.length);
        assertTrue(Phone.canvas.currentScreen instanceof MainScreen);
    }

    @Test
    public void musicPromptYesPlaysTheTitleMusicAndNoLeavesItOff() throws Exception {
        Phone.start();
        Phone.waitFor("the logo", () -> GameScreen.screenId == 92);
        Phone.press(-5);
        // -6 on the prompt turns music on at volume 40, and the title then plays track 1.
        Phone.pressOn(0, -6);
        assertEquals(40, GameScreen.musicVolume);
        Phone.waitFor("the title", () -> GameScreen.screenId == 21);
        assertEquals(1, GameScreen.resources.currentTrack);
        assertEquals(Player.STARTED, GameScreen.resources.player.getState());

        // A second start, declining with -7, leaves volume at 0 and creates no player.
        Phone.start();
        Phone.toTitleMenu(-7);
        assertEquals(0, GameScreen.musicVolume);
        assertNull(GameScreen.resources.player);
    }

    @Test
    public void titleBlinksItsPromptThenOpensTheWrappingMenu() throws Exception {
        Phone.start();
        Phone.waitFor("the logo", () -> GameScreen.screenId == 92);
        Phone.press(-5);
        Phone.pressOn(0, 53);
        // The prompt blinks, so the wait polls screenshots until promptShown sees it lit.
        Phone.waitFor("the title prompt", () -> MainScreen.instance.phase == 5 && promptShown(Phone.screen()));
        Phone.press(53);
        Phone.waitFor("the menu", () -> MainScreen.instance.phase == 4);
        MainScreen title = MainScreen.instance;
        // Seven entries that wrap: -1 from 0 goes to 6, and -2 from 6 returns to 0.
        assertEquals(7, title.menuCount);
        assertEquals(0, title.selectedIndex);
        Phone.press(-1);
        assertEquals(6, title.selectedIndex);
        Phone.press(-2);
        assertEquals(0, title.selectedIndex);
    }

    /**
     * Counts near-white pixels in the 120 by 18 box from (60, 254); more than 20 of them means the
     * prompt is drawn.
     */
    static boolean promptShown(Image img) {
        int light = 0;
        for (int x = 60; x < 180; x++) {
            for (int y = 254; y < 272; y++) {
                int c = Phone.rgb(img, x, y);
                // Each channel must exceed 200; c >> 16 alone is the red channel because rgb masks
                // off alpha.
                if ((c >> 16) > 200 && (c >> 8 & 0xFF) > 200 && (c & 0xFF) > 200) {
                    light++;
                }
            }
        }
        return light > 20;
    }

    @Test
    public void newGameHandsOverToGameScreen() throws Exception {
        Phone.start();
        Phone.toTitleMenu(-7);
        Phone.press(53);
        Phone.waitFor("the game screen", () -> Phone.canvas.currentScreen instanceof GameScreen);
        // A new game uses slot 0, and the title screen's instance is released.
        assertEquals(0, GameScreen.saveSlot);
        assertNull(MainScreen.instance);
    }

    @Test
    public void continueListsTheSlotsAndLoadsOnlyAFilledOne() throws Exception {
        Phone.start();
        // Writes rpgsave as three UTF labels with only the second one filled.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("");
        out.writeUTF("第二档");
        out.writeUTF("");
        Phone.writeRecord("rpgsave", bytes.toByteArray());
        MainScreen title = Phone.toTitleMenu(-7);
        Phone.press(-2);
        Phone.press(53);
        // Screen 122 lists the slots; 53 on the empty first slot shows 没有记录, and the list returns
        // without a key.
        assertEquals(122, GameScreen.screenId);
        assertEquals("第二档", GameScreen.buttonLabels[1]);
        Phone.press(53);
        assertEquals(7, GameScreen.screenId);
        assertEquals("没有记录", GameScreen.noticeText);
        Phone.waitFor("the records again", () -> GameScreen.screenId == 122);
        // -7 returns to the title; reopening the list and moving down selects the filled slot,
        // which loads with saveSlot 1.
        Phone.press(-7);
        assertEquals(21, GameScreen.screenId);
        Phone.press(53);
        Phone.press(-2);
        Phone.press(53);
        assertEquals(1, GameScreen.saveSlot);
        Phone.waitFor("the game screen", () -> Phone.canvas.currentScreen instanceof GameScreen);
    }

    @Test
    public void musicSettingsStepTheVolumeWithinItsRange() throws Exception {
        Phone.start();
        // Music is on at 40; two downs and 53 open the settings, screen 80.
        MainScreen title = Phone.toTitleMenu(-6);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(53);
        assertEquals(80, GameScreen.screenId);
        // Volume steps by 20 and stops at 100: from 40, five presses give 60, 80, 100, 100, 100.
        for (int i = 0; i < 5; i++) {
            Phone.press(-4);
        }
        assertEquals(100, GameScreen.musicVolume);
        // Six presses down give 80, 60, 40, 20, 0, 0.
        for (int i = 0; i < 6; i++) {
            Phone.press(-3);
        }
        assertEquals(0, GameScreen.musicVolume);
        // One step up from 0 gives 20 and starts the player again.
        Phone.press(-4);
        assertEquals(20, GameScreen.musicVolume);
        assertEquals(Player.STARTED, GameScreen.resources.player.getState());
        Phone.press(-2);
        assertEquals(1, MainScreen.optionIndex);
        // With option 1 selected, the right key leaves the volume unchanged.
        Phone.press(-4);
        assertEquals(20, GameScreen.musicVolume);
        Phone.press(53);
        assertEquals(21, GameScreen.screenId);
    }

    @Test
    public void helpAndAboutZoomInAndScroll() throws Exception {
        Phone.start();
        Phone.toTitleMenu(-7);
        // Four presses up from entry 0 wrap to entry 3, the help; its text begins with a
        // byte-order mark.
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(53);
        assertEquals(78, GameScreen.screenId);
        assertTrue(GameScreen.currentDialog.startsWith("\uFEFF#游戏帮助"));
        // Waits for the panel's zoom to reach animStep 5 and for the text to be split into
        // helpLines.
        Phone.waitFor("the help panel", () -> GameScreen.animStep == 5 && MainScreen.helpLines != null);
        Phone.press(-2);
        assertEquals(1, MainScreen.lineOffset);
        Phone.press(-1);
        Phone.press(-1);
        assertEquals(MainScreen.helpLines.length - 1, MainScreen.lineOffset);
        Phone.press(-7);
        assertEquals(21, GameScreen.screenId);
        // The next entry, the about panel, starts at animStep 1 and grows to 5; 53 closes it.
        Phone.press(-2);
        Phone.press(53);
        assertEquals(79, GameScreen.screenId);
        assertEquals(1, GameScreen.animStep);
        assertTrue(GameScreen.currentDialog.indexOf("江湖行") != -1);
        Phone.waitFor("the about panel", () -> GameScreen.animStep == 5);
        Phone.press(53);
        assertEquals(21, GameScreen.screenId);
    }

    @Test
    public void moreGamesShowsALinkAndTheLastEntryOpensTheUrl() throws Exception {
        Phone.start();
        Phone.toTitleMenu(-7);
        // The last entry asks the platform to open a URL and stays on the title; Phone's message
        // listener records the request.
        Phone.press(-1);
        Phone.press(53);
        Phone.waitFor("the URL request", () -> Phone.requestedUrls.size() == 1);
        assertEquals("http://localhost/", Phone.requestedUrls.elementAt(0));
        assertEquals(21, GameScreen.screenId);
        // The entry above it shows screen 93; 53 there ends the game thread and makes a second URL
        // request.
        Phone.press(-1);
        Phone.press(53);
        assertEquals(93, GameScreen.screenId);
        assertEquals("更多好玩的游戏，敬请期待。", MainScreen.instance.pageLines[0]);
        Phone.press(53);
        Phone.waitFor("the game to end", () -> !Phone.canvas.gameThread.isAlive());
        Phone.waitFor("the link request", () -> Phone.requestedUrls.size() == 2);
    }

    @Test
    public void hidingPausesAndAKeyResumes() throws Exception {
        Phone.start();
        Phone.toTitleMenu(-6);
        // hideNotify pauses: screen 117, the title pushed onto history as "21@0", and the player
        // left PREFETCHED.
        Phone.canvas.hideNotify();
        assertEquals(117, GameScreen.screenId);
        assertEquals("21@0", GameScreen.history.lastElement());
        assertEquals(Player.PREFETCHED, GameScreen.resources.player.getState());
        // Any key pops the history entry and starts playback again.
        Phone.press(53);
        assertEquals(21, GameScreen.screenId);
        assertTrue(GameScreen.history.isEmpty());
        assertEquals(Player.STARTED, GameScreen.resources.player.getState());
    }
}
