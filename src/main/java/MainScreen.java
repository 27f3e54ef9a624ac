/*
 * Drives the game's front end: a main menu with a title sequence, a save-slot picker, help and
 * about dialogs, a music volume panel, a first-run music prompt, scrolling full-screen texts and a
 * link page. The canvas calls update, draw and the key handlers, and each of them switches on the
 * shared GameScreen.screenId. Opening a view means setting that id plus the view's own state
 * fields, and keys set screenId back. The menu itself is a state machine in phase: init starts it
 * at 6, and painting and updateIntro advance it through the title, a press-any-key wait and the
 * logo and frame animation to phase 4, where handleMenuKey takes input. getInstance keeps one
 * instance; init loads images and save data and must run before the menu is drawn, and release
 * drops them. Several views share the static helpLines and lineOffset, so the text openers clear
 * helpLines to force a fresh wrap.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainScreen implements Screen
{
    /**
     * Upper bound for GameScreen.musicVolume in handleVolumeKey. The volume moves in steps of 20,
     * so 100 gives five steps, matching the five bars of paintVolumeBars.
     */
    private static int maxVolume = 100;
    GameCanvas canvas;
    /**
     * Text for the full-screen scrolling views. openEndText, openWinText and openIntroText set it;
     * it is wrapped into helpLines on the first frame after the fade, and paintTextLoad clears it
     * when its scroll ends.
     */
    String introText = null;
    int fontSize = 14;
    
    int unusedValue;
    /**
     * Parallel arrays for the link page. openLink picks one index and reads the URL and body text
     * at that same index, so linkUrls and linkTexts must be at least as long as linkLabels. Menu
     * entry 5 opens the page only when linkLabels is non-null and non-empty.
     */
    static String[] linkLabels = null;

    static String[] linkUrls = null;

    static String[] linkTexts = null;

    Image arrowImage;
    Image frameImage;
    /**
     * URL of the link page currently shown; handleLinkKey passes it to platformRequest on a
     * confirm key.
     */
    String linkUrl = "";

    /**
     * Y of the link page's first line. openLink starts it at the canvas height, and scrollLink
     * lowers it by one pixel per update.
     */
    int scrollY = 0;

    /**
     * Wrapped lines of the link page text, built once by openLink and drawn by paintLink.
     */
    String[] pageLines = null;

    /**
     * Set by getInstance and cleared by release, so the first getInstance after release builds a
     * fresh screen.
     */
    static MainScreen instance = null;

    Image mainImage = null;
    int mainWidth;
    int mainHeight;
    Image menuTextImage = null;
    Image menuTextBgImage = null;
    /**
     * Index 0 is the title that is split apart in phase 6 and shown whole in phase 5. Indices 1
     * and 2 are drawn at the sprite positions, chosen by each Wanderer's step.
     */
    Image[] titleImages;
    int unusedCounter = 0;
    int unusedState = 0;
    int unusedStep = 0;

    /**
     * Incremented by update and wrapped to 0 after 1000. paintHelp bobs its scroll arrows with
     * frameCounter / 6 % 2, a 0 or 1 pixel offset that flips every six frames.
     */
    static int frameCounter = 0;
    /**
     * Main-menu state: 6 splits the title, 5 waits for a key, 0 to 3 run the logo and frame
     * animation, and 4 is the interactive menu. paintIntro draws each value and updateIntro steps
     * it.
     */
    int phase = 0;
    /**
     * Menu entry under the cursor, from 0 to menuCount - 1. It also selects the 30-pixel row of
     * menuTextImage that is drawn.
     */
    int selectedIndex = 0;

    /**
     * Wrapped lines shared by the help, about and scrolling text views. Null means the text is
     * wrapped again on the next paint, so each text opener sets it to null before switching
     * screens.
     */
    static String[] helpLines = null;
    /**
     * Index of the first wrapped line shown. handleTextKey wraps it around helpLines, and the
     * scrolling views reset it to 0 before drawing from it.
     */
    static int lineOffset;
    /**
     * Fade countdown for paintScroll and paintTextLoad. The openers set 10 and each frame lowers
     * it by one, so the text starts on the twelfth frame, once the value has gone negative.
     */
    int fadeLevel;
    /**
     * Y of the first line in the scrolling views. At -900 or below no text is drawn;
     * handleTextExit's -9999 also passes that frame's end test, so the scroll finishes at once.
     */
    int textY;

    /**
     * Row selected in the music panel: 0 is the volume row and 1 is the return row.
     */
    static int optionIndex;
    int unusedOffset = 0;
    /**
     * Counter advanced by updateIntro and wrapped to 0 after 1000.
     */
    int introTimer = 0;

    /**
     * Number of main-menu entries: the constructor sets 7 when GameCanvas.hasUrl is set, else 6.
     */
    int menuCount = 6;
    int unusedTick = 0;
    int columns = 20;
    int unusedColumn = 0;

    /**
     * -1 while no key is recorded. In phase 5 the blinking start prompt is drawn only while it is
     * -1.
     */
    int pressedKey = -1;
    public int softKey = 119;

    /**
     * screenId saved by openHelp and openAbout and restored by handleTextKey when the dialog
     * closes.
     */
    static int previousState;
    /**
     * Drives the sideways bob of the menu arrows: blinkTick / 4 % 2 * 2 gives 0 or 2 pixels.
     */
    int blinkTick = 0;
    int unusedFlag = 0;

    /**
     * Per-phase progress value with a different meaning in each phase: a tick count in phase 1,
     * the animation's Y in phase 2, the frame width and frame index in phase 3, and the slide
     * offset in phase 6.
     */
    int animOffset;
    Animation animation;
    /**
     * Five moving points created in init. In phase 5 paintIntro draws a title image at each one
     * and calls its tick once per frame.
     */
    Wanderer[] sprites;

    /**
     * Only stores the canvas and fixes menuCount; images, animation and music are set up later by
     * init.
     */
    public MainScreen(GameCanvas canvas)
    {
        this.canvas = canvas;

        if (GameCanvas.hasUrl)
            this.menuCount = 7;
        else
            this.menuCount = 6;
    }

    /**
     * Creates the single MainScreen on first use. The canvas argument matters only on the first
     * call after start-up or after release.
     */
    public static MainScreen getInstance(GameCanvas canvas)
    {
        if (instance == null)
        {
            instance = new MainScreen(canvas);
        }
        return instance;
    }

    public void onCreate() {}

    public void onHide() {}

    /**
     * Loads the saved payment state, resets the menu to phase 6, loads every menu image and the
     * animation, and starts or stops music from musicVolume. It must run before the menu is drawn,
     * because paintIntro uses the images without null checks.
     */
    public void init()
    {
        // The payment record has the form "gold&count"; for example "300&2" gives payGold 300 and
        // sendCount 2. Integer.parseInt throws NumberFormatException on a non-numeric part, and
        // init does not catch it.
        String payData = Util.readRecordString(GameCanvas.gameName + "pay");
        if ((payData != null) && (!payData.equals("")))
        {
            int startIndex = 0;
            int endIndex = payData.indexOf("&");
            String payStr = "0";
            // A gold part exists only when "&" appears after position 0; otherwise payGold becomes
            // 0.
            if (endIndex > startIndex)
                payStr = payData.substring(startIndex, endIndex);
            BattleMenu.payGold = Integer.parseInt(payStr);
            // Everything after the "&" is the send count. Without a "&", endIndex is -1, so i is 0
            // and the whole string is parsed as the count.
            int i = endIndex + 1;
            int n = payData.length();
            if (n > i)
                BattleMenu.sendCount = Integer.parseInt(payData.substring(i, n));
        }
        // A separate sendCount record, when present and non-empty, overrides the count taken from
        // the payment record.
        String str1 = Util.readRecordString(GameCanvas.gameName + "sendCount");
        if ((str1 != null) && (!str1.equals("")))
            BattleMenu.sendCount = Integer.parseInt(str1);
        this.selectedIndex = 0;
        this.phase = 6;
        GameScreen.resetScreen(false);
        GameScreen.initPhase = 5;
        this.blinkTick = 0;
        this.unusedTick = 0;
        int i = this.canvas.getWidth() / this.columns;
        if (this.canvas.getWidth() % this.columns != 0)
            i++;
        this.unusedColumn = 0;
        this.titleImages = new Image[3];
        // Loads t0, t1 and t2 into titleImages in index order; Util.loadImage also receives the
        // old reference.
        for (byte b = 0; b < 3; b++)
            this.titleImages[b] = Util.loadImage(this.titleImages[b], "/mainmenu/t" + b + ".png");
        this.arrowImage = Util.loadImage(this.arrowImage, "/mainmenu/img0.png");
        this.frameImage = Util.loadImage(this.frameImage, "/mainmenu/img1.png");

        this.animation = new Animation("/mainmenu/guijiang.ani");
        this.menuTextImage = Util.loadImage(this.menuTextImage, "/mainmenu/menutext.png");
        this.menuTextBgImage = Util.loadImage(this.menuTextBgImage, "/mainmenu/menutextbg.png");
        this.mainImage = Util.loadImage(this.mainImage, "/mainmenu/main.png");
        this.mainWidth = this.mainImage.getWidth();
        this.mainHeight = this.mainImage.getHeight();
        this.unusedOffset = 0;
        this.sprites = new Wanderer[5];
        for (byte b = 0; b < this.sprites.length; b++) {
            this.sprites[b] = new Wanderer();
        }
        // musicVolume holds the music volume, 0–100. Zero means music stays stopped.
        if (GameScreen.musicVolume > 0)
        {
            // Selects track 1, applies the saved volume, then starts playback, the same order
            // handleVolumeKey uses.
            GameScreen.resources.playTrack(1);
            GameScreen.resources.setVolume(GameScreen.musicVolume);
            GameScreen.resources.play();
        }
        else
        {
            GameScreen.resources.stop();
        }
    }

    /**
     * Keys for the help (78) and about (79) dialogs. A confirm or soft key closes the dialog and
     * returns to the screen in previousState. Up and down scroll one wrapped line and wrap around:
     * with 5 lines, down at offset 4 gives 0 and up at 0 gives 4.
     */
    static void handleTextKey(int key)
    {
        switch (key) {
            case KeyCodes.KEY_SOFT_RIGHT:
            case KeyCodes.KEY_SOFT_LEFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_NUM5:
                GameScreen.currentDialog = null;
                MainScreen.helpLines = null;
                GameScreen.screenId = MainScreen.previousState;
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_NUM8:
                // Scrolling before paintHelp has wrapped the text does nothing, because helpLines
                // is still null.
                if (MainScreen.helpLines != null)
                {
                    MainScreen.lineOffset += 1;
                    if (MainScreen.lineOffset > MainScreen.helpLines.length - 1)
                        MainScreen.lineOffset = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_NUM2:
                if (MainScreen.helpLines == null)
                    break;
                MainScreen.lineOffset -= 1;
                if (MainScreen.lineOffset < 0)
                    MainScreen.lineOffset = MainScreen.helpLines.length - 1;
                break;
        }
    }

    /**
     * Sends a key to the handler for the current screenId. Ids without a case here, such as the
     * notice screens 7 and 8, ignore keys.
     */
    public void handleKeyPressed(int keyCode)
    {
        switch (GameScreen.screenId) {
            case 0:
                handleSoundKey(keyCode);
                break;
            case 21:
                handleMenuKey(keyCode);
                break;
            case 78:
            case 79:
                handleTextKey(keyCode);
                break;
            case 80:
                handleVolumeKey(keyCode);
                break;
            case 93:
                handleLinkKey(keyCode);
                break;
            case 122:
                handleRecordKey(keyCode);
                break;
        }
    }

    /**
     * Keys for the save-slot list (screen 122). The three slots wrap in both directions, and the
     * right soft key returns to the menu at slot 0. Confirming a slot with a non-empty label sets
     * pendingAction 10 on the canvas; an empty label shows a notice instead.
     */
    void handleRecordKey(int key)
    {
        int recordCount = 3;
        switch (key)
        {
            case KeyCodes.KEY_SOFT_RIGHT:
                GameScreen.saveSlot = 0;
                GameScreen.screenId = 21;
                break;
            case KeyCodes.KEY_SOFT_LEFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_NUM5:
                // loadRecords fills buttonLabels, and the menu calls it before switching here, so
                // the labels show the save store as it was then.
                if (!GameScreen.buttonLabels[GameScreen.saveSlot].equals(""))
                    this.canvas.pendingAction = 10;
                else
                    GameScreen.showNotice("没有记录", null);
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_NUM6:
            case KeyCodes.KEY_NUM8:
                GameScreen.saveSlot += 1;
                if (GameScreen.saveSlot >= recordCount)
                    GameScreen.saveSlot = 0;
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_NUM2:
            case KeyCodes.KEY_NUM4:
                GameScreen.saveSlot -= 1;
                if (GameScreen.saveSlot < 0)
                    GameScreen.saveSlot = (recordCount - 1);
                break;
        }
    }

    /**
     * Makes the scrolling text views skip drawing and finish on their next frame: -9999 is below
     * the -900 draw check and also below the end threshold.
     */
    void handleTextExit(int key)
    {
        switch (key) {
            case KeyCodes.KEY_SOFT_RIGHT:
            case KeyCodes.KEY_SOFT_LEFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_NUM5:
                this.textY = -9999;
                break;
        }
    }

    /**
     * Main menu keys. In phase 5 any key starts the logo animation (phase 0). In phase 4 the
     * direction keys move the cursor and a confirm key runs the selected entry. All other phases
     * ignore keys.
     */
    void handleMenuKey(int key)
    {
        if (this.phase == 5)
        {
            this.phase = 0;
            this.animOffset = 0;
            return;
        }
        if (this.phase == 4)
        {
            switch (key)
            {
                case KeyCodes.KEY_SOFT_LEFT:
                case KeyCodes.KEY_FIRE:
                case KeyCodes.KEY_NUM5:
                    switch (this.selectedIndex)
                    {
                        // Entry 0 picks slot 0, refreshes the save labels, resets menuCursor and
                        // hands pendingAction 0 to the canvas.
                        case 0:
                            GameScreen.saveSlot = 0;
                            loadRecords();
                            GameScreen.menuCursor = 0;
                            this.canvas.pendingAction = 0;

                            break;
                        // Entry 1 refreshes the save labels and opens the slot list at slot 0.
                        case 1:
                            loadRecords();
                            GameScreen.screenId = 122;
                            GameScreen.saveSlot = 0;
                            break;
                        case 2:
                            openMusicOptions(GameScreen.screenId);
                            break;
                        case 3:
                            openHelp(this.canvas);
                            break;
                        case 4:
                            openAbout(this.canvas);
                            break;
                        // Entry 5 opens the link page when link data exists; otherwise it calls
                        // pauseLoop on the canvas.
                        case 5:
                            if (linkLabels != null && linkLabels.length > 0)
                            {
                                openLink();
                            }
                            else
                            {
                                this.canvas.pauseLoop();
                            }
                            break;
                        case 6:
                            // Entry 6 exists only when menuCount is 7 (tt has an @url). A failed
                            // platform request is ignored and the menu stays.
                            try
                            {
                                this.canvas.midlet.platformRequest(GameCanvas.urlText);
                            }
                            catch (ConnectionNotFoundException ignored)
                            {
                            }
                            break;
                    }
                    break;
                case KeyCodes.KEY_RIGHT:
                case KeyCodes.KEY_DOWN:
                case KeyCodes.KEY_NUM6:
                case KeyCodes.KEY_NUM8:
                    // Wraps within menuCount, so without an @url entry 6 can never be selected.
                    this.selectedIndex += 1;
                    if (this.selectedIndex >= this.menuCount)
                        this.selectedIndex = 0;
                    break;
                case KeyCodes.KEY_LEFT:
                case KeyCodes.KEY_UP:
                case KeyCodes.KEY_NUM2:
                case KeyCodes.KEY_NUM4:
                    this.selectedIndex -= 1;
                    if (this.selectedIndex < 0)
                        this.selectedIndex = (this.menuCount - 1);
                    break;
            }
        }
    }

    // Checks which of the three save slots hold data and reads the slot labels;
    // returns true when the selected slot has a saved game.
    static boolean loadRecords()
    {
        try
        {
            // recordExists[n] becomes 1 when store Game<n> holds at least one record.
            // openRecordStore with true creates an empty store when none exists.
            int[] recordExists = new int[3];
            for (byte slot = 0; slot < 3; slot++)
                recordExists[slot] = 0;
            RecordStore recordStore = RecordStore.openRecordStore(GameCanvas.gameName + "Game0", true);
            // Each store is closed in exactly one of the two branches, so it is closed once
            // whether or not it has records.
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.closeRecordStore();
                recordStore = null;
                recordExists[0] = (recordExists[0] + 1);
            }
            if (recordExists[0] == 0)
            {
                recordStore.closeRecordStore();
                recordStore = null;
            }
            recordStore = RecordStore.openRecordStore(GameCanvas.gameName + "Game1", true);
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.closeRecordStore();
                recordStore = null;
                recordExists[1] = (recordExists[1] + 1);
            }
            if (recordExists[1] == 0)
            {
                recordStore.closeRecordStore();
                recordStore = null;
            }
            recordStore = RecordStore.openRecordStore(GameCanvas.gameName + "Game2", true);
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.closeRecordStore();
                recordStore = null;
                recordExists[2] = (recordExists[2] + 1);
            }
            if (recordExists[2] == 0)
            {
                recordStore.closeRecordStore();
                recordStore = null;
            }
            // The labels are cleared first, so any label not read back stays an empty string,
            // which handleRecordKey treats as having no record.
            for (byte slot = 0; slot < 3; slot++)
                GameScreen.buttonLabels[slot] = "";
            RecordStore saveStore = RecordStore.openRecordStore(GameCanvas.gameName + "save", true);
            try
            {
                // Record 1 of the save store holds the three labels as consecutive UTF strings,
                // slot 0 first.
                byte[] data = saveStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (byte slot = 0; slot < 3; slot++)
                {
                    GameScreen.buttonLabels[slot] = dis.readUTF();
                }
                saveStore.closeRecordStore();
                saveStore = null;
            }
            catch (Exception e)
            {
                // A missing record or short data ends up here, and the store is still closed.
                saveStore.closeRecordStore();
                saveStore = null;
            }
            // The result reflects the store for GameScreen.saveSlot; an exception from any record
            // store makes it false.
            if (recordExists[GameScreen.saveSlot] == 1)
                return true;
        }
        catch (Exception ignored)
        {
        }
        return false;
    }

    public void handleKeyReleased(int keyCode) {}

    /**
     * Draws the win or end text (screens 81 and 82): a black screen, a short fade, then white text
     * rising two pixels per frame. Once the last line has passed above the top margin, it clears
     * helpLines and gives the canvas pendingAction 1 with pendingScreenId 21.
     */
    void paintScroll(Graphics g)
    {
        int originalColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        int textHeight = GameCanvas.smallFont.getHeight();
        int textWidth = this.canvas.getWidth() - 10;
        // Number of 10-pixel columns that cover the width, rounded up; for example, width 176
        // gives 18.
        int cols = this.canvas.getWidth() / 10;
        if (this.canvas.getWidth() % 10 != 0)
            cols++;
        int startY = 5;
        if (this.fadeLevel >= 0)
        {
            for (int i = 0; i < cols; i++)
            {
                // The fade fills strips fadeLevel pixels wide across the top 5 pixels, narrowing
                // by one pixel each frame.
                g.fillRect(i * 10, 0, this.fadeLevel, startY);
            }
            this.fadeLevel -= 1;
            return;
        }
        int bottomY = this.canvas.getHeight() - startY;
        // The text (introText, set by the opener) is wrapped on the first frame after the fade and
        // starts just below the screen bottom, as in paintTextLoad.
        if (MainScreen.helpLines == null)
        {
            MainScreen.helpLines = Util.wrapText(this.introText, textWidth, GameScreen.canvas, GameCanvas.smallFont.stringWidth("一"));
            MainScreen.lineOffset = 0;
            this.textY = this.canvas.getHeight();
        }
        // The shift applies after the subtraction, so (width - (width - 10)) >> 1 is always 5,
        // which centres the text that is 10 pixels narrower than the screen.
        int startX = this.canvas.getWidth() - textWidth >> 1;
        if (this.textY > -900)
        {
            g.setClip(0, startY, this.canvas.getWidth(), bottomY);
            g.setColor(255, 255, 255);
            for (int i = 0; i < MainScreen.helpLines.length; i++)
            {
                // Lines outside the band from one line above the top margin to one line below the
                // screen bottom are skipped.
                if ((this.textY + i * textHeight <= startY - textHeight) || (this.textY + i * textHeight >= this.canvas.getHeight() + textHeight))
                    continue;
                g.drawString(MainScreen.helpLines[(MainScreen.lineOffset + i)], startX, this.textY + i * textHeight, 0);
            }
            g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        }
        this.textY -= 2;
        // End test: 20 lines of 16 pixels end when textY falls below 5 - 320 = -315. Starting from
        // a 320-pixel screen height, that takes 318 frames.
        if (this.textY < startY - MainScreen.helpLines.length * textHeight)
        {
            MainScreen.helpLines = null;
            this.canvas.pendingAction = 1;
            this.canvas.pendingScreenId = 21;
        }

        GameScreen.drawCornerButtons(g, true, true);

        g.setColor(originalColor);
    }

    /**
     * Same fade and rising text as paintScroll, but when it finishes it also drops introText and
     * sets only pendingAction 0, leaving the next screen to the canvas.
     */
    void paintTextLoad(Graphics g)
    {
        int originalColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        int lineHeight = GameCanvas.smallFont.getHeight();
        int textWidth = this.canvas.getWidth() - 10;
        int colCount = this.canvas.getWidth() / 10;
        if (this.canvas.getWidth() % 10 != 0)
            colCount++;
        int topMargin = 5;
        if (this.fadeLevel >= 0)
        {
            for (int i = 0; i < colCount; i++)
            {
                g.fillRect(i * 10, 0, this.fadeLevel, topMargin);
            }
            this.fadeLevel -= 1;
            return;
        }
        int bottomMargin = this.canvas.getHeight() - topMargin;
        if (MainScreen.helpLines == null)
        {
            MainScreen.helpLines = Util.wrapText(this.introText, textWidth, GameScreen.canvas, GameCanvas.smallFont.stringWidth("一"));
            MainScreen.lineOffset = 0;
            this.textY = this.canvas.getHeight();
        }
        int excess = bottomMargin - 3 - (bottomMargin - 3) / lineHeight * lineHeight;
        int startX = this.canvas.getWidth() - textWidth >> 1;
        if (this.textY > -900)
        {
            g.setClip(0, topMargin, this.canvas.getWidth(), bottomMargin);
            g.setColor(255, 255, 255);
            for (int i = 0; i < MainScreen.helpLines.length; i++)
            {
                if ((this.textY + i * lineHeight <= topMargin - lineHeight) || (this.textY + i * lineHeight >= this.canvas.getHeight() + lineHeight))
                    continue;
                g.drawString(MainScreen.helpLines[(MainScreen.lineOffset + i)], startX, this.textY + i * lineHeight, 0);
            }
            g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        }
        this.textY -= 2;
        if (this.textY < topMargin - MainScreen.helpLines.length * lineHeight)
        {
            MainScreen.helpLines = null;
            this.introText = null;
            this.canvas.pendingAction = 0;
        }
        GameScreen.drawCornerButtons(g, true, true);
        g.setColor(originalColor);
    }

    /**
     * Opens the help dialog: reads the "help" text resource into currentDialog, switches to screen
     * 78 and restarts the zoom at animStep 1. paintHelp drops the first character of currentDialog
     * when it wraps the text.
     */
    static void openHelp(GameCanvas canvas)
    {
        MainScreen.previousState = GameScreen.screenId;
        String text = canvas.readTextResource("help");
        GameScreen.currentDialog = text.substring(0, text.length());
        text = null;
        GameScreen.screenId = 78;
        MainScreen.helpLines = null;
        GameScreen.animStep = 1;
    }

    /**
     * Opens the about dialog on screen 79, using the "/tt" text resource and the same zoom start
     * as openHelp.
     */
    void openAbout(GameCanvas canvas)
    {
        MainScreen.previousState = GameScreen.screenId;
        String text = canvas.readTextResource("/tt");
        // The about text follows "@about=" and runs to the end of the line
        int valueIndex = text.indexOf("=", text.indexOf("@about=", 0));
        // Searching for "=" from the tag's position finds the tag's own "=". The value must end
        // with CRLF; without one, indexOf returns -1 and substring throws.
        GameScreen.currentDialog = text.substring(valueIndex + 1, text.indexOf("\r\n", valueIndex));
        text = null;
        GameScreen.screenId = 79;
        MainScreen.helpLines = null;
        GameScreen.animStep = 1;
    }

    /**
     * Draws the help or about dialog. The box grows from the centre over five frames as animStep
     * climbs from 1 to 5, and text appears only at full size. For example, boxWidth 230 at
     * animStep 1 is 46 wide and starts (230 - 46) / 2 = 92 pixels right of startX.
     */
    static void paintHelp(Graphics g)
    {
        int boxHeight = GameScreen.canvas.getHeight() - 10;
        int boxWidth = GameScreen.canvas.getWidth() - 10;
        int startX = 5;
        int startY = 5;
        int lineHeight = GameCanvas.smallFont.getHeight();
        if (GameScreen.screenId == 78)
        {
            GameScreen.drawFramedPanel(g, startX + (boxWidth - boxWidth * GameScreen.animStep / 5) / 2, startY + (boxHeight - boxHeight * GameScreen.animStep / 5) / 2, boxWidth * GameScreen.animStep / 5, boxHeight * GameScreen.animStep / 5);
            GameScreen.drawParchment(g, startX + (boxWidth - boxWidth * GameScreen.animStep / 5) / 2, startY + (boxHeight - boxHeight * GameScreen.animStep / 5) / 2, boxWidth * GameScreen.animStep / 5, boxHeight * GameScreen.animStep / 5);
            GameScreen.drawWoodFrame(g, startX + 15 + (boxWidth - boxWidth * GameScreen.animStep / 5) / 2, startY + 36 + (boxHeight - boxHeight * GameScreen.animStep / 5) / 2, boxWidth * GameScreen.animStep / 5 - 30, boxHeight * GameScreen.animStep / 5 - 51);

        }
        else
        {
            GameScreen.drawFramedPanel(g, startX + (boxWidth - boxWidth * GameScreen.animStep / 5) / 2, startY + (boxHeight - boxHeight * GameScreen.animStep / 5) / 2, boxWidth * GameScreen.animStep / 5, boxHeight * GameScreen.animStep / 5);
            GameScreen.drawParchment(g, startX + (boxWidth - boxWidth * GameScreen.animStep / 5) / 2, startY + (boxHeight - boxHeight * GameScreen.animStep / 5) / 2, boxWidth * GameScreen.animStep / 5, boxHeight * GameScreen.animStep / 5);
            GameScreen.drawWoodFrame(g, startX + 15 + (boxWidth - boxWidth * GameScreen.animStep / 5) / 2, startY + 36 + (boxHeight - boxHeight * GameScreen.animStep / 5) / 2, boxWidth * GameScreen.animStep / 5 - 30, boxHeight * GameScreen.animStep / 5 - 51);

        }
        if (GameScreen.animStep < 5)
            GameScreen.animStep += 1;
        if (MainScreen.helpLines == null)
        {
            String dialog = GameScreen.currentDialog;
            // Wraps currentDialog, minus its first character, to the box width less 40 pixels,
            // passing the width of one full-width character.
            MainScreen.helpLines = Util.wrapText(dialog.substring(1, dialog.length()), boxWidth - 40, GameScreen.canvas, GameCanvas.smallFont.stringWidth("一"));
            MainScreen.lineOffset = 0;
            dialog = null;
        }
        // The up arrow shows only when lines lie above; the down arrow shows while lineOffset is
        // not yet on the last line.
        if (MainScreen.lineOffset > 0)
        {
            Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage3, startX + (boxWidth - 14 >> 1), startY + MainScreen.frameCounter / 6 % 2, 14, 8, 0);
        }
        if (MainScreen.lineOffset < MainScreen.helpLines.length - 1)
        {
            Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage3, startX + (boxWidth - 14 >> 1), startY + boxHeight - 8 - MainScreen.frameCounter / 6 % 2, 14, 8, 1);
        }
        // Counts the rows that fit in the wood frame, which is 51 pixels shorter than the box;
        // half of the leftover pixels shift the text down.
        int maxLines = (boxHeight - 51) / lineHeight;
        int leftover = boxHeight - 3 - maxLines * lineHeight;
        g.setColor(0);
        if (GameScreen.animStep >= 5)
            for (int i = 0; i < maxLines; i++)
            {
                // Rows past the last wrapped line stay blank, so the final page may be short.
                if (MainScreen.lineOffset + i >= MainScreen.helpLines.length)
                    continue;
                Util.drawMarkedText(GameScreen.canvas, g, MainScreen.helpLines[(MainScreen.lineOffset + i)], startX + 20, startY + 20 + i * lineHeight + leftover / 2, 0, GameCanvas.smallFont);
            }
        GameScreen.drawCornerButtons(g, true, true);
    }

    /**
     * Paints the view for the current screenId; screens without a case draw nothing here. Screen
     * 15 builds a new GameScreen on every call to paint its loading screen.
     */
    public void draw(Graphics g)
    {
        switch (GameScreen.screenId) {
            case 0:
                paintMusicPrompt(g);
                break;
            case 15:
                new GameScreen(this.canvas).drawLoadingScreen(g);
                break;
            case 7:
                GameScreen.drawNotice(g);
                break;
            case 8:
                GameScreen.drawNotice(g);
                break;
            case 21:
                paintIntro(g);
                break;
            case 80:
                paintMusicOptions(g);
                break;
            case 81:
                paintScroll(g);
                break;
            case 82:
                paintScroll(g);
                break;
            case 78:
            case 79:
                paintHelp(g);
                break;
            case 122:
                paintRecords(g);
                break;
            case 93:
                paintLink(g);
                break;
        }
    }

    /**
     * Draws the save-slot panel, centred, 176 wide and 61 + 9 line heights + 15 tall. Each row is
     * three lines plus 4 pixels tall, and rows are lineHeight * 3 + 8 apart. With lineHeight 16
     * the box is 220 high and the rows start 39, 95 and 151 pixels below its top.
     */
    static void paintRecords(Graphics g)
    {
        int originalColor = g.getColor();
        int screenWidth = GameScreen.canvas.getWidth();
        int screenHeight = GameScreen.canvas.getHeight();
        int boxWidth = 176;
        int lineHeight = GameCanvas.smallFont.getHeight();
        int boxHeight = 61 + lineHeight * 9 + 15;
        GameScreen.drawFramedPanel(g, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
        GameScreen.drawLabel(g, "记录", (screenWidth - 24) / 2, (screenHeight - boxHeight) / 2 + 9 + 3);
        GameScreen.drawParchment(g, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
        int rowY = (screenHeight - boxHeight) / 2 + 39;
        for (byte slot = 0; slot < 3; slot++)
        {
            GameScreen.drawWoodFrame(g, (screenWidth - boxWidth) / 2 + 15, rowY, boxWidth - 30, lineHeight * 3 + 4);

            // The selected slot gets a filled highlight inside its frame before its text is drawn.
            if (slot == GameScreen.saveSlot)
            {
                g.setColor(9922892);
                g.fillRect((screenWidth - boxWidth) / 2 + 20, rowY + 2, boxWidth - 40, lineHeight * 3);
            }
            g.setColor(16773768);
            // A saved slot shows its label wrapped inside a frame three lines tall. An empty slot
            // shows a centred placeholder, and slot 2 uses a different placeholder from slots 0
            // and 1.
            if ((GameScreen.buttonLabels[slot] != null) && (!GameScreen.buttonLabels[slot].equals("")))
            {
                String[] lines = Util.wrapText(GameScreen.buttonLabels[slot], boxWidth - 40, GameScreen.canvas, GameCanvas.smallFont.stringWidth("一"));
                for (byte line = 0; line < lines.length; line++)
                {
                    Util.drawMarkedText(GameScreen.canvas, g, lines[line], (screenWidth - boxWidth) / 2 + 20, rowY + 2 + line * lineHeight, 0, GameCanvas.smallFont);
                }
                rowY = rowY + lineHeight * 3 + 8;
                continue;
            }
            g.setColor(255, 255, 255);
            if (slot == 2)
            {
                g.drawString("自动存档", (screenWidth - GameCanvas.smallFont.stringWidth("自动存档")) / 2, rowY + 2 + lineHeight, 0);
            }
            else
            {
                g.drawString("空", (screenWidth - GameCanvas.smallFont.stringWidth("空")) / 2, rowY + 2 + lineHeight, 0);
            }
            rowY = rowY + lineHeight * 3 + 8;
        }
        g.setColor(originalColor);
    }

    /**
     * Paints the main menu for the current phase. In phases 0 and 1 the animation sits at y 240
     * under the logo, and in phase 2 it follows animOffset while the logo rises. Phases 3 and 4
     * add the frame, the current entry's text and two arrows; phase 5 shows the title, sprites and
     * prompt; phase 6 splits the title.
     */
    void paintIntro(Graphics g) {
        int originalColor = g.getColor();
        g.setColor(260);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        int areaWidth = this.canvas.getWidth();
        int areaHeight = this.canvas.getHeight();
        switch (this.phase)
        {
            default:
                break;
            case 0:
                Animation.draw(this.animation, g, areaWidth / 2, 240, 0, 0, false);
                g.drawImage(this.mainImage, (this.canvas.getWidth() - this.mainImage.getWidth()) / 2, 20, 0);
                break;
            case 1:
                Animation.draw(this.animation, g, areaWidth / 2, 240, 0, 0, false);
                g.drawImage(this.mainImage, (this.canvas.getWidth() - this.mainImage.getWidth()) / 2, 20, 0);
                break;
            case 2:
                Animation.draw(this.animation, g, areaWidth / 2, this.animOffset, 0, 0, false);
                // While the value is below 20, the logo's y is 20 - (240 - animOffset) / 2. For
                // example, animOffset 220 gives y 10, and from animOffset 200 downward the logo
                // stays at 0.
                if ((240 - this.animOffset) / 2 < 20)
                    g.drawImage(this.mainImage, (this.canvas.getWidth() - this.mainImage.getWidth()) / 2, 20 - (240 - this.animOffset) / 2, 0);
                else
                    g.drawImage(this.mainImage, (this.canvas.getWidth() - this.mainImage.getWidth()) / 2, 0, 0);
                break;
            case 3:
                // Frames go by animOffset / 7. The last frame is held once the sequence length is
                // reached.
                if (this.animOffset / 7 < Animation.getFrameCount(this.animation, 1))
                    Animation.draw(this.animation, g, areaWidth / 2, 100, 1, this.animOffset / 7, false);
                else
                    Animation.draw(this.animation, g, areaWidth / 2, 100, 1, Animation.getFrameCount(this.animation, 1) - 1, false);
                g.drawImage(this.mainImage, (this.canvas.getWidth() - this.mainImage.getWidth()) / 2, 0, 0);
                // The frame image is shown from the left, clipped to animOffset pixels and capped
                // at 173. After four updates animOffset is 80, so 80 pixels are visible and
                // animation frame 80 / 7 = 11 is drawn.
                if (this.animOffset >= 173)
                    this.animOffset = 173;
                Util.drawClippedRegion(g, this.frameImage, 0, 0, this.animOffset, 55, 0, (areaWidth - 173) / 2 + 18, 251, 0);
                // menuTextImage is a vertical strip of 30-pixel rows, one per entry; entry 2 is
                // read from y 60.
                Util.drawClippedRegion(g, this.menuTextImage, 0, this.selectedIndex * 30, 101, 30, 0, (this.canvas.getWidth() - 101) / 2, 276, 0);
                // The left arrow shifts left and the right arrow shifts right by the same 0 or 2
                // pixels, so the pair pulses outward together.
                Util.drawClippedRegion(g, this.arrowImage, 0, 0, 11, 12, 0, (this.canvas.getWidth() - 101) / 2 - 23 - this.blinkTick / 4 % 2 * 2, 285, 0);
                Util.drawClippedRegion(g, this.arrowImage, 0, 0, 11, 12, 2, (this.canvas.getWidth() - 101) / 2 + 101 + 15 + this.blinkTick / 4 % 2 * 2, 285, 0);
                break;
            case 4:
                Animation.draw(this.animation, g, areaWidth / 2, 100, 1, Animation.getFrameCount(this.animation, 1) - 1, false);
                g.drawImage(this.mainImage, (this.canvas.getWidth() - this.mainImage.getWidth()) / 2, 0, 0);
                g.drawImage(this.frameImage, (areaWidth - 173) / 2 + 18, 251, 0);
                Util.drawClippedRegion(g, this.menuTextImage, 0, this.selectedIndex * 30, 101, 30, 0, (this.canvas.getWidth() - 101) / 2, 276, 0);
                Util.drawClippedRegion(g, this.arrowImage, 0, 0, 11, 12, 0, (this.canvas.getWidth() - 101) / 2 - 23 - this.blinkTick / 4 % 2 * 2, 285, 0);
                Util.drawClippedRegion(g, this.arrowImage, 0, 0, 11, 12, 2, (this.canvas.getWidth() - 101) / 2 + 101 + 15 + this.blinkTick / 4 % 2 * 2, 285, 0);
                break;
            case 5:
                // The clip keeps the rising sprite images inside the 213 px title area plus a 10
                // px margin on each side.
                g.setClip(0, (areaHeight - 213) / 2 - 10, areaWidth, 233);
                g.drawImage(this.titleImages[0], (areaWidth - 72) / 2, (areaHeight - 213) / 2, 0);
                // Sprites with step 1 or 2 draw title image 1 or 2, 12 pixels left of their x.
                // Other sprites draw nothing but still tick.
                for (int idx = 0; idx < this.sprites.length; idx++)
                {
                    if (this.sprites[idx].step == 1)
                    {
                        g.drawImage(this.titleImages[1], this.sprites[idx].x - 12, this.sprites[idx].y, 0);
                    }
                    else if (this.sprites[idx].step == 2)
                    {
                        g.drawImage(this.titleImages[2], this.sprites[idx].x - 12, this.sprites[idx].y, 0);
                    }
                    this.sprites[idx].tick();
                }
                g.setClip(0, 0, areaWidth, areaHeight);
                String prompt = "按任意键开始故事！";
                // The prompt blinks: it is drawn when animTick % 8 is 4 to 7, and only while
                // pressedKey is -1.
                if ((this.canvas.animTick % 8 > 3) && (this.pressedKey == -1))
                    GameScreen.drawLabel(g, prompt, (this.canvas.getWidth() - GameCanvas.smallFont.stringWidth(prompt)) / 2, this.canvas.getHeight() * 4 / 5, 16777215, 0);
                break;
            case 6:
                int targetX;
                // Phase 6 trace for width 240: targetX is 84. The halves move 15 pixels per frame
                // (0, 15, … 75, then clamped to 84) and meet with the left half at 84 and the
                // right at 240 - 36 - 84 = 120, taking the 72-pixel title width the centring uses.
                // Next come three frames with a centre line (84 to 86) and two without (87, 88).
                // At 89, animOffset resets and phase becomes 5; this progress happens in paint,
                // not update.
                if (this.animOffset < (targetX = (areaWidth - 72) / 2))
                {
                    Util.drawClippedRegion(g, this.titleImages[0], 0, 0, this.titleImages[0].getWidth() / 2, this.titleImages[0].getHeight(), 0, this.animOffset, (areaHeight - 213) / 2, 0);
                    // The right half's x mirrors the left: screen width minus half the image minus
                    // animOffset.
                    Util.drawClippedRegion(g, this.titleImages[0], this.titleImages[0].getWidth() / 2, 0, this.titleImages[0].getWidth() / 2, this.titleImages[0].getHeight(), 0, areaWidth - this.titleImages[0].getWidth() / 2 - this.animOffset, (areaHeight - 213) / 2, 0);
                    this.animOffset += 15;
                    if (this.animOffset > targetX)
                        this.animOffset = targetX;
                }
                else
                {
                    if (this.animOffset < targetX + 3)
                    {
                        g.drawImage(this.titleImages[0], (areaWidth - 72) / 2, (areaHeight - 213) / 2, 0);
                        g.setColor(16777215);
                        g.drawLine(areaWidth / 2, (areaHeight - 213) / 2, areaWidth / 2, areaHeight - (areaHeight - 213) / 2);
                        this.animOffset += 1;
                    }
                    else
                    {
                        if (this.animOffset < targetX + 5)
                        {
                            g.drawImage(this.titleImages[0], (areaWidth - 72) / 2, (areaHeight - 213) / 2, 0);
                            this.animOffset += 1;
                        }
                        else
                        {
                            this.animOffset = 0;
                            this.phase = 5;
                        }
                    }
                }
                break;
        }
        g.setColor(originalColor);
    }

    /**
     * Frees the animation and every menu image, and clears helpLines and the singleton. After
     * this, getInstance returns a new screen whose init must run before drawing.
     */
    public void release()
    {
        if (this.animation != null)
        {
            Animation.release(this.animation);
            this.animation = null;
        }
        this.titleImages = null;
        this.sprites = null;
        System.gc();
        this.arrowImage = null;
        this.frameImage = null;
        this.menuTextImage = null;
        this.menuTextBgImage = null;
        this.mainImage = null;
        MainScreen.helpLines = null;
        MainScreen.instance = null;
        System.gc();
    }

    public void onShow() {}

    /**
     * Phase 1 waits four updates, then puts the animation at y 240 and enters phase 2.
     */
    void waitIntroStep() {
        this.animOffset += 1;
        if (this.animOffset >= 4)
        {
            this.animOffset = 240;
            this.phase = 2;
        }
    }

    void startIntro() {
        this.phase = 1;
        this.animOffset = 0;
    }

    /**
     * Per-tick step of the menu phases, called from update only on screen 21. Case 3 has no break,
     * so it also runs idle, which does nothing.
     */
    void updateIntro()
    {
        this.introTimer += 1;
        if (this.introTimer > 1000)
            this.introTimer = 0;
        switch (this.phase) {
            case 0:
                startIntro();
                break;
            case 1:
                waitIntroStep();
                break;
            case 2:
                raiseAnimation();
                break;
            default:
                break;
            case 3:
                animateBar();
            case 4:
                idle();
                break;
            case 5:
                advanceBar();
        }
    }

    /**
     * In phase 5, animOffset rises by 20 while it is below 173; paintIntro's phase 5 does not read
     * it, and handleMenuKey resets it to 0.
     */
    private void advanceBar() {
        if (this.animOffset < 173)
            this.animOffset += 20;
    }

    private void idle() {
    }

    /**
     * Phase 3 raises animOffset by 20 per update: 0, 20, … 160, 180. The update after it reaches
     * 180 resets it and enters phase 4, so the menu accepts keys after ten updates.
     */
    private void animateBar() {
        if (this.animOffset < 173)
        {
            this.animOffset += 20;
        }
        else
        {
            this.animOffset = 0;
            this.phase = 4;
        }
    }

    /**
     * Phase 2 moves the animation up by 2 pixels per update while above 110, then by 1 pixel down
     * to 100, then enters phase 3 with animOffset 0. From 240 that is 65 updates, then 10 more,
     * then one to switch.
     */
    private void raiseAnimation() {
        if (this.animOffset > 110)
            this.animOffset -= 2;
        else if (this.animOffset > 100)
            this.animOffset -= 1;
        else
        {
            this.phase = 3;
            this.animOffset = 0;
        }
    }

    /**
     * Per-tick logic for the current screenId; frameCounter advances on every call, whatever the
     * screen.
     */
    public void update()
    {
        MainScreen.frameCounter += 1;
        if (MainScreen.frameCounter > 1000)
            MainScreen.frameCounter = 0;
        switch (GameScreen.screenId) {
            case 8:
                GameScreen.waitForBlack();
                break;
            case 21:
                updateIntro();
                break;
            case 93:
                scrollLink();
                break;
            case 80:
                // On screen 80 it advances GameScreen.frameCount, which paintMusicOptions uses to
                // bob its arrows.
                GameScreen.frameCount += 1;
                if (GameScreen.frameCount > 1000)
                    GameScreen.frameCount = 0;
                break;
            case 7:
                GameScreen.tickNotice();
                break;
        }
    }

    /**
     * Draws screen 0's question, with soft labels in both bottom corners and a centred default
     * note. handleSoundKey maps left soft to music on, and right soft or fire to music off.
     */
    void paintMusicPrompt(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        g.setColor(255, 255, 255);
        int lineHeight = GameCanvas.smallFont.getHeight();
        String promptText = "是否开启音乐？";
        g.drawString(promptText, this.canvas.getWidth() - GameCanvas.smallFont.stringWidth(promptText) >> 1, this.canvas.getHeight() - lineHeight >> 1, 0);
        g.drawString("是", 0, this.canvas.getHeight() - lineHeight, 0);
        String noText = "否";
        g.drawString(noText, this.canvas.getWidth() - GameCanvas.smallFont.stringWidth(noText), this.canvas.getHeight() - lineHeight, 0);
        String defaultText = "默认否";
        g.drawString(defaultText, this.canvas.getWidth() - GameCanvas.smallFont.stringWidth(defaultText) >> 1, this.canvas.getHeight() - lineHeight, 0);
    }

    /**
     * Reruns init, which reloads the images and starts or stops music for the current musicVolume.
     */
    void reloadMenu()
    {
        init();
    }

    void restartMenu()
    {
        reloadMenu();
        this.phase = 6;
    }

    void openMusicPrompt()
    {
        GameScreen.screenId = 0;
    }

    /**
     * Draws five bars of growing height with bottoms aligned at y + 20; bars up to volume / 20 are
     * filled and the rest outlined. For example, volume 60 fills bars 1 to 3, and bar 3 sits at x
     * + 18, y + 8, 4 wide and 12 tall.
     */
    static void paintVolumeBars(Graphics g, int x, int y, int volume) {
        int barStep = volume / 20;
        int barWidth = 4;
        int color = g.getColor();
        for (byte bar = 1; bar < 6; bar++)
        {
            if (bar <= barStep)
            {
                g.setColor(16773768);
                g.fillRect(x + bar * (barWidth - 1) * 2, y + (5 - bar) * barWidth, barWidth, bar * barWidth);
            }
            else
            {
                g.setColor(16773768);
                g.drawRect(x + bar * (barWidth - 1) * 2, y + (5 - bar) * barWidth, barWidth, bar * barWidth);
            }
        }
        g.setColor(color);
    }

    /**
     * Volume panel on screen 80. A 140-pixel box zooms in over five frames, then shows the volume
     * row with its bars and the return row. The side arrows appear only while the volume row is
     * selected, and the cursor image marks optionIndex.
     */
    static void paintMusicOptions(Graphics g) {
        int originalColor = g.getColor();
        int boxWidth = 140;
        int lineHeight = GameCanvas.smallFont.getHeight();
        int boxHeight = lineHeight * 2 + 15 + 15;
        int startX = GameScreen.canvas.getWidth() - boxWidth >> 1;
        int startY = GameScreen.canvas.getHeight() - boxHeight >> 1;
        GameScreen.drawPanel(g, startX + (boxWidth - boxWidth * GameScreen.animStep / 5) / 2, startY + (boxHeight - boxHeight * GameScreen.animStep / 5) / 2, boxWidth * GameScreen.animStep / 5, boxHeight * GameScreen.animStep / 5);
        if (GameScreen.animStep < 5)
            GameScreen.animStep += 1;
        if (GameScreen.animStep >= 5)
        {
            int textX = startX + 20;
            GameScreen.drawLabel(g, "音乐", textX, startY + 13, 16773768, 547173);
            textX += 50;
            if (MainScreen.optionIndex == 0)
            {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, textX + GameScreen.frameCount / 5 % 2, startY + 13 + (20 - GameScreen.arrowImage2.getHeight() >> 1), 8, 14, 0);
            }
            textX += 10;
            MainScreen.paintVolumeBars(g, textX, startY + 14, GameScreen.musicVolume);
            textX = textX + 36 + 6;
            if (MainScreen.optionIndex == 0)
            {
                Util.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, textX - GameScreen.frameCount / 5 % 2, startY + 13 + (20 - GameScreen.arrowImage2.getHeight() >> 1), 8, 14, 1);
            }
            GameScreen.drawLabel(g, "返回", startX + 20, startY + 13 + lineHeight, 16773768, 547173);
            g.drawImage(GameScreen.cursorImage, startX - 2, startY + 14 + MainScreen.optionIndex * lineHeight, 0);
        }
        GameScreen.drawCornerButtons(g, true, true);
        g.setColor(originalColor);
    }

    /**
     * Saves the caller's screenId in returnScreen, so any confirm key in handleVolumeKey goes back
     * to it.
     */
    static void openMusicOptions(int fromState)
    {
        GameScreen.returnScreen = fromState;
        MainScreen.optionIndex = 0;
        GameScreen.screenId = 80;
        GameScreen.animStep = 1;
    }

    /**
     * Left and right change the volume by 20 within 0 to maxVolume and apply it at once: playback
     * at the new volume above 0, stop at 0. Up and down toggle between the two rows, and a confirm
     * key on either row returns.
     */
    static void handleVolumeKey(int keyCode) {
        switch (keyCode)
        {
            case KeyCodes.KEY_SOFT_RIGHT:
            case KeyCodes.KEY_SOFT_LEFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_NUM5:
                GameScreen.screenId = GameScreen.returnScreen;
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_NUM6:
                if (MainScreen.optionIndex == 0)
                {
                    GameScreen.musicVolume += 20;
                    if (GameScreen.musicVolume >= maxVolume)
                        GameScreen.musicVolume = (byte) maxVolume;
                    if (GameScreen.musicVolume > 0)
                    {
                        GameScreen.resources.playTrack(-1);
                        GameScreen.resources.setVolume(GameScreen.musicVolume);
                        GameScreen.resources.play();
                    }
                    else
                    {
                        GameScreen.resources.stop();
                    }
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_NUM8:
                MainScreen.optionIndex += 1;
                if (MainScreen.optionIndex > 1)
                    MainScreen.optionIndex = 0;
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_NUM4:
                if (MainScreen.optionIndex == 0)
                {
                    GameScreen.musicVolume -= 20;
                    if (GameScreen.musicVolume < 0)
                        GameScreen.musicVolume = 0;
                    if (GameScreen.musicVolume > 0)
                    {
                        GameScreen.resources.playTrack(-1);
                        GameScreen.resources.setVolume(GameScreen.musicVolume);
                        GameScreen.resources.play();
                    }
                    else
                    {
                        GameScreen.resources.stop();
                    }
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_NUM2:
                MainScreen.optionIndex -= 1;
                if (MainScreen.optionIndex < 0)
                    MainScreen.optionIndex = 1;
                break;
        }
    }

    /**
     * Left soft turns music on at volume 40; right soft or fire turns it off. Both then run init
     * through reloadMenu, which starts or stops playback and opens the menu at phase 6.
     */
    void handleSoundKey(int keyCode) {
        switch (keyCode)
        {
            case KeyCodes.KEY_SOFT_LEFT:
                GameScreen.musicVolume = 40;

                reloadMenu();
                break;
            case KeyCodes.KEY_SOFT_RIGHT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_NUM5:
                GameScreen.musicVolume = 0;
                reloadMenu();
                break;
        }
    }

    /**
     * Opens the end text on screen 82. paintScroll wraps it lazily once the eleven fade frames
     * have passed.
     */
    void openEndText()
    {
        GameScreen.screenId = 82;
        this.introText = this.canvas.readTextResource("/end");
        MainScreen.helpLines = null;
        this.textY = 0;
        this.fadeLevel = 10;
    }

    /**
     * Opens the win text on screen 81, with the same fade and lazy wrap as openEndText.
     */
    void openWinText()
    {
        GameScreen.screenId = 81;
        this.introText = this.canvas.readTextResource("/win");
        MainScreen.helpLines = null;
        this.textY = 0;
        this.fadeLevel = 10;
    }

    /**
     * Opens the intro text on screen 77, dropping the resource's first character.
     */
    void openIntroText(GameCanvas canvas)
    {
        String text = canvas.readTextResource("/intro");
        this.introText = text.substring(1, text.length());
        text = null;
        GameScreen.screenId = 77;
        MainScreen.helpLines = null;
        this.textY = 0;
        this.fadeLevel = 10;
    }

    /**
     * Chooses a link with Util.randomInt bounded by linkLabels.length, starts its text at the
     * bottom of the screen and wraps it to the width less 10.
     */
    void openLink()
    {
        int index = Util.randomInt(GameScreen.random, MainScreen.linkLabels.length);
        this.scrollY = this.canvas.getHeight();
        this.linkUrl = MainScreen.linkUrls[index];
        this.pageLines = Util.wrapText(MainScreen.linkTexts[index], this.canvas.getWidth() - 10, GameScreen.canvas, GameCanvas.smallFont.stringWidth("一"));
        GameScreen.screenId = 93;
    }

    /**
     * Draws the scrolling text, then paints black over the top 60 pixels and the bottom line, so
     * the text shows only between them. Soft labels go in the bottom corners.
     */
    void paintLink(Graphics g)
    {
        int originalColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        g.setColor(255, 255, 255);
        int lineHeight = GameCanvas.smallFont.getHeight();
        for (int i = 0; i < this.pageLines.length; i++)
        {
            g.drawString(this.pageLines[i], 5, this.scrollY + i * lineHeight, 0);
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), 60);
        g.fillRect(0, this.canvas.getHeight() - lineHeight, this.canvas.getWidth(), lineHeight);
        g.setColor(255, 255, 255);
        g.drawString("去看看", 0, this.canvas.getHeight() - lineHeight, 0);
        g.drawString("退出", this.canvas.getWidth() - GameCanvas.smallFont.stringWidth("退出"), this.canvas.getHeight() - lineHeight, 0);
        g.setColor(originalColor);
    }

    void scrollLink()
    {
        this.scrollY -= 1;
        int lineHeight = GameCanvas.smallFont.getHeight();
        // Once the last line has risen above the 60-pixel band, the text restarts at the bottom;
        // 10 lines of 16 pixels restart when scrollY drops below -100.
        if (this.scrollY < 60 - this.pageLines.length * lineHeight)
            this.scrollY = this.canvas.getHeight();
    }

    /**
     * Right soft only calls pauseLoop; left soft or fire calls pauseLoop and then asks the
     * platform to open linkUrl. Exceptions from either call are ignored, so the page stays open.
     */
    void handleLinkKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_SOFT_RIGHT:
                try {
                    this.canvas.pauseLoop();
                } catch (Exception ignored) {
                }
                break;
            case KeyCodes.KEY_SOFT_LEFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_NUM5:
                try {
                    this.canvas.pauseLoop();
                } catch (Exception ignored) {
                }
                try {
                    this.canvas.midlet.platformRequest(this.linkUrl);
                } catch (ConnectionNotFoundException ignored) {
                }
                break;
        }
    }
}
