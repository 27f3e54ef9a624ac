/*
 * Sets up the game's full-screen canvas and runs its frame loop. The constructor parses the "tt"
 * text resource and further settings, loads the score record, shows the intro screen and starts a
 * thread. That thread's run loop repaints, updates and sleeps so each frame lasts about frameDelay
 * milliseconds. Screens are swapped by setting pendingAction (and pendingScreenId for the main
 * screen), which updateFrame consumes on the next tick. Screen id 117 in GameScreen.screenId is a
 * paused state shared with GameScreen: hideNotify enters it, paint draws a prompt instead of the
 * screen, updates stop, and the next key or tap leaves it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

    static String gameName = "";

    /**
     * Set true only when a control= entry has the value t; the code shown never sets it back to
     * false.
     */
    static boolean controlEnabled = false;
    static boolean debugMode = false;

    /**
     * Target frame length in milliseconds. run copies it once before its loop, so later
     * assignments do not change the loop's pacing.
     */
    int frameDelay = 40;
    GameMidlet midlet;
    public long elapsedTime = 0;
    public byte screenMode = 1;
    /**
     * Loop flag for run; clearing it ends the frame thread, after which run destroys the midlet.
     */
    private boolean running = true;
    Screen currentScreen;
    public static Font smallFont;
    public static Font smallBoldFont;
    public static Font mediumFont;
    /**
     * 0 while the game screen is current and 1 for the main screen, set by openGameScreen and
     * openMainScreen.
     */
    public byte screenType;
    public Thread gameThread;
    /**
     * Screen change request read by updateFrame: 0 or 10 opens the game screen (0 through init, 10
     * through initGame), 1 or 5 opens the main screen, and -1 means no request.
     */
    public byte pendingAction = -1;
    /**
     * Chooses the entry routine run after the main screen's init; see openMainScreen.
     */
    int pendingScreenId = -1;
    static int tickCount = 0;
    public static String separator = " ";
    public static int screenCount = 0;
    int pointerX = 0;
    int pointerY = 0;
    int keyRepeatCount = 0;
    int lastKey = 0;
    String[] logoUrls;
    static String urlText = "";
    static boolean hasUrl = false;
    /**
     * Counts from 0 up to 1000 and then wraps to 0, advancing once per frame that is not paused.
     */
    int animTick = 0;
    /**
     * When false, pushCurrentState returns at once, so hiding the canvas does not pause the game.
     */
    static boolean canSaveState = true;
    // 载入画面的进度条位置
    int progress = 0;
    // 按等级统计得到过的伙伴数，存在 "score" 记录里
    int counterA = 0;
    int counterB = 0;
    int counterC = 0;
    int counterD = 0;

    /**
     * Reads the whole resource at path through a 1 KB buffer and decodes the bytes as UTF-8.
     * Returns an empty string when the resource is absent or any read or decode throws, so callers
     * must treat empty text as a failed load.
     */
    public String readTextResource(String path) {
        String result = "";
        InputStream is = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        byte[] buffer = new byte[1024];
        try {
            is = getClass().getResourceAsStream(path);
            if (is != null) {
                int bytesRead;
                // Stops at the end of the stream, where read returns -1.
                while ((bytesRead = is.read(buffer)) > 0) {
                    dos.write(buffer, 0, bytesRead);
                }
                result = new String(bos.toByteArray(), "UTF-8");
                is.close();
            }
            dos.close();
            bos.close();
            dos = null;
            bos = null;
            buffer = null;
            is = null;
        } catch (Exception e) {
            System.out.println("getTextByUTF Error:" + e.toString());
            dos = null;
            bos = null;
            buffer = null;
            is = null;
        } finally {
            dos = null;
            bos = null;
            buffer = null;
            is = null;
        }
        System.gc();
        return result;
    }

    // Reads the "tt" resource: one "@key=value" entry per line, list values separated by "&&".
    void loadConfig() {
        String text1 = readTextResource("tt");
        Vector vector = new Vector();
        // Each entry's value runs from the first = after its key to the next \r\n. Every required
        // key must be present and its line must end with \r\n; otherwise indexOf yields -1 and
        // substring throws.
        int ls = text1.indexOf("@gamename=", 0);
        int lf = text1.indexOf("=", ls);
        int lr = text1.indexOf("\r\n", lf);
        gameName = text1.substring(lf + 1, lr);
        // The @s search starts after the game name line; the other keys are searched from the
        // start of the text.
        int entryStart = text1.indexOf("@s=", lr);
        int entryValStart = text1.indexOf("=", entryStart);
        int entryValEnd = text1.indexOf("\r\n", entryValStart);
        String entryVal = text1.substring(entryValStart + 1, entryValEnd);
        int segStart = 0;
        int segIndex = 0;
        // Splits on &&. For example, "a&&b&&c" yields a, b and c, and a value with no && yields
        // one element. The loop adds each piece before a separator, and the final piece is added
        // after the loop.
        while ((segIndex = entryVal.indexOf("&&", segStart)) != -1) {
            String text2 = entryVal.substring(segStart, segIndex);
            segStart = segIndex + 2;
            vector.addElement(text2);
        }
        vector.addElement(entryVal.substring(segStart, entryVal.length()));
        int totalCount = vector.size();
        String[] sts = new String[totalCount];
        for (int i = 0; i < totalCount; i++) {
            sts[i] = (String) vector.elementAt(i);
        }
        vector.removeAllElements();
        // The @c entry is split the same way into st2s.
        int groupStart = text1.indexOf("@c=", 0);
        int groupValStart = text1.indexOf("=", groupStart);
        int groupValEnd = text1.indexOf("\r\n", groupValStart);
        String groupVal = text1.substring(groupValStart + 1, groupValEnd);
        int groupSegStart = 0;
        int groupSegIndex = 0;
        while ((groupSegIndex = groupVal.indexOf("&&", groupSegStart)) != -1) {
            String text3 = groupVal.substring(groupSegStart, groupSegIndex);
            groupSegStart = groupSegIndex + 2;
            vector.addElement(text3);
        }
        vector.addElement(groupVal.substring(groupSegStart, groupVal.length()));
        int groupCount = vector.size();
        String[] st2s = new String[groupCount];
        for (int i = 0; i < groupCount; i++) {
            st2s[i] = (String) vector.elementAt(i);
        }
        vector.removeAllElements();
        int nameStart = text1.indexOf("@pp=", 0);
        int nameValStart = text1.indexOf("=", nameStart);
        int nameValEnd = text1.indexOf("\r\n", nameValStart);
        String nameVal = text1.substring(nameValStart + 1, nameValEnd);
        int nameSegStart = 0;
        int nameSegIndex = 0;
        while ((nameSegIndex = nameVal.indexOf("&&", nameSegStart)) != -1) {
            String text4 = nameVal.substring(nameSegStart, nameSegIndex);
            nameSegStart = nameSegIndex + 2;
            vector.addElement(text4);
        }
        vector.addElement(nameVal.substring(nameSegStart, nameVal.length()));
        int nameCount = vector.size();
        // st2s2 is sized by the @c count, so @pp must list no more entries than @c.
        String[] st2s2 = new String[st2s.length];
        for (int i = 0; i < nameCount; i++) {
            st2s2[i] = (String) vector.elementAt(i);
        }
        vector.removeAllElements();
        int priceStart = text1.indexOf("@onePrice=", 0);
        int priceValStart = text1.indexOf("=", priceStart);
        int priceValEnd = text1.indexOf("\r\n", priceValStart);
        String priceVal = text1.substring(priceValStart + 1, priceValEnd);
        int priceSegStart = 0;
        int priceSegIndex = 0;
        while ((priceSegIndex = priceVal.indexOf("&&", priceSegStart)) != -1) {
            String text5 = priceVal.substring(priceSegStart, priceSegIndex);
            priceSegStart = priceSegIndex + 2;
            vector.addElement(text5);
        }
        vector.addElement(priceVal.substring(priceSegStart, priceVal.length()));
        int priceCount = vector.size();
        // Also sized by the @c count. Each @onePrice piece must parse as an int, or parseInt
        // throws.
        int[] allPrices = new int[st2s2.length];
        for (int i = 0; i < priceCount; i++) {
            String py = (String) vector.elementAt(i);
            allPrices[i] = Integer.parseInt(py);
        }
        vector.removeAllElements();
        int noidStart = text1.indexOf("@noID=", 0);
        int noidValStart = text1.indexOf("=", noidStart);
        int noidValEnd = text1.indexOf("\r\n", noidValStart);
        int[][] noidMapping = null;
        String noidVal = text1.substring(noidValStart + 1, noidValEnd);
        // An empty @noID value leaves noidMapping null.
        if (noidVal != null && !noidVal.equals("")) {
            int noidSegStart = 0;
            int noidSegIndex = 0;
            while ((noidSegIndex = noidVal.indexOf("&&", noidSegStart)) != -1) {
                String text6 = noidVal.substring(noidSegStart, noidSegIndex);
                noidSegStart = noidSegIndex + 2;
                vector.addElement(text6);
            }
            vector.addElement(noidVal.substring(noidSegStart, noidVal.length()));
            int noidCount = vector.size();
            // One row per @c entry. A group written as none leaves its row null. Any other group
            // is split on commas into numbers, so "3,7" gives the row {3, 7}.
            noidMapping = new int[st2s2.length][];
            for (int n = 0; n < noidCount; n++) {
                String noidGroup = (String) vector.elementAt(n);
                if (!noidGroup.equals("none")) {
                    int inGroupSegStart = 0;
                    int inGroupSegIndex = 0;
                    Vector vNo = new Vector();
                    while ((inGroupSegIndex = noidGroup.indexOf(",", inGroupSegStart)) != -1) {
                        String text7 = noidGroup.substring(inGroupSegStart, inGroupSegIndex);
                        inGroupSegStart = inGroupSegIndex + 1;
                        vNo.addElement(text7);
                    }
                    vNo.addElement(noidGroup.substring(inGroupSegStart, noidGroup.length()));
                    int vNoLen = vNo.size();
                    noidMapping[n] = new int[vNoLen];
                    for (int j = 0; j < vNoLen; j++) {
                        noidGroup = (String) vNo.elementAt(j);
                        int noidNum = Integer.parseInt(noidGroup);
                        noidMapping[n][j] = noidNum;
                    }
                    vNo.removeAllElements();
                    vNo = null;
                }
            }
            vector.removeAllElements();
        }
        // zone.chooseIndex returns 0, so the first piece of @s, @c, @pp and @onePrice is copied
        // into BattleMenu.
        int si = zone.chooseIndex(noidMapping);
        BattleMenu.smsDest = sts[si];
        BattleMenu.smsCode = st2s[si];
        BattleMenu.smsDesc = st2s2[si];
        BattleMenu.onePrice = allPrices[si];
        // The parsed lists are dropped once BattleMenu holds the chosen values.
        noidMapping = null;
        st2s = null;
        st2s2 = null;
        allPrices = null;
        int logoStart = text1.indexOf("@logo=", 0);
        int logoValStart = text1.indexOf("=", logoStart);
        int logoValEnd = text1.indexOf("\r\n", logoValStart);
        String logoText = text1.substring(logoValStart + 1, logoValEnd);
        // Cleared just below only when the @url value is empty.
        hasUrl = true;

        int urlStart = text1.indexOf("@url=", 0);
        int urlValStart = text1.indexOf("=", urlStart);
        int urlValEnd = text1.indexOf("\r\n", urlValStart);
        urlText = text1.substring(urlValStart + 1, urlValEnd);
        if (urlText == null || urlText.equals("")) {
            hasUrl = false;
        }

        Vector urlVector = new Vector();
        // An empty @logo leaves urlVector empty, so logoUrls becomes a zero-length array.
        if (logoText == null || logoText.equals("")) {
        } else {
            int index = 0;
            int prev = 0;
            while ((index = logoText.indexOf("&&", prev)) != -1) {
                String logoName = logoText.substring(prev, index);
                prev = index + 2;
                urlVector.addElement(logoName);
            }
            urlVector.addElement(logoText.substring(prev, logoText.length()));
        }
        logoUrls = new String[urlVector.size()];
        urlVector.copyInto(logoUrls);
        urlVector.removeAllElements();
        urlVector = null;
        // Optional entry: if it is missing, controlEnabled keeps its value. The search has no
        // leading @, so it matches the first occurrence of control= anywhere in the text, and only
        // the exact value t enables control.
        int controlStart = text1.indexOf("control=", 0);
        String token = null;
        if (controlStart != -1) {
            int valueStart = text1.indexOf("=", controlStart);
            int valueEnd = text1.indexOf("\r\n", valueStart);
            token = text1.substring(valueStart + 1, valueEnd);
            if (token.equals("t")) {
                controlEnabled = true;
            }
        }
    }

    /**
     * Configuration and the score record are loaded first, before the first screen is built.
     * GameScreen.canvas is set before any screen is created. The frame thread starts last, so run
     * always finds currentScreen already set.
     */
    public GameCanvas(GameMidlet midlet) {
        loadConfig();
        new ConfigParser().load(this);
        new SaveManager(null, this).loadScore();
        GameScreen.canvas = this;
        setFullScreenMode(true);
        this.midlet = midlet;
        initFirstScreen();
        // MIDP constants: face 0 is FACE_SYSTEM, style 1 is STYLE_BOLD (0 is plain), size 8 is
        // SIZE_SMALL and size 0 is SIZE_MEDIUM.
        smallBoldFont = Font.getFont(0, 1, 8);
        smallFont = Font.getFont(0, 0, 8);
        mediumFont = Font.getFont(0, 0, 0);
        gameThread = new Thread(this);
        GameScreen.resources = new MusicPlayer(this);
        gameThread.start();
    }

    /**
     * While paused (117), draws the continue prompt in place of the current screen.
     */
    protected void paint(Graphics g) {
        g.setFont(smallFont);
        if (GameScreen.screenId == 117) {
            drawCenteredMessage(g);
        } else {
            currentScreen.draw(g);
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so each frame draws first and then updates. The
     * thread then sleeps for whatever is left of fd. For example, with fd 40, a 15 ms frame sleeps
     * 25 ms, and a frame of 40 ms or more starts the next one at once.
     */
    public void run() {
        long tickUse = 0;
        long costTimeStart = 0;
        int fd = frameDelay;

        while (running) {
            costTimeStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            updateFrame();
            tickUse = System.currentTimeMillis() - costTimeStart;
            if (tickUse < fd) {
                try {
                    Thread.sleep(fd - tickUse);
                } catch (InterruptedException ie) {
                }
            }

        }
        exitMidlet();
    }

    /**
     * Advances one frame: bumps animTick, performs at most one pending screen change, then updates
     * whichever screen is current.
     */
    void updateFrame() {
        // 117 is the paused state; nothing updates until a key is pressed
        if (GameScreen.screenId == 117) {
            return;
        }
        if (animTick < 1000) {
            animTick++;
        } else {
            animTick = 0;
        }
        // Reset every frame. run read its own copy before the loop started.
        frameDelay = 40;
        // A pending action runs once and is cleared after the switch. openGameScreen reads
        // pendingAction, so it must still be set when that call is made.
        if (pendingAction != -1) {
            switch (pendingAction) {
            case 0:
            case 10:
                openGameScreen();
                break;
            case 1:
                openMainScreen();
                break;
            case 5:
                openMainScreen();
                break;
            default:
                break;
            }
            pendingAction = -1;
        }
        currentScreen.update();
    }

    /**
     * Releases the previous screen before fetching and initialising the shared MainScreen
     * instance.
     */
    void openMainScreen() {
        if (currentScreen != null) {
            currentScreen.release();
        }
        screenType = 1;
        currentScreen = MainScreen.getInstance(this);
        currentScreen.init();
        // pendingScreenId picks the entry routine after init, which would otherwise reset the
        // screen it chose. It is not cleared here, so the same routine repeats on the next open
        // unless it is changed.
        switch (pendingScreenId) {
        case 0:
            ((MainScreen) currentScreen).openMusicPrompt();
            break;
        case 21:
            ((MainScreen) currentScreen).restartMenu();
            break;
        case 81:
            ((MainScreen) currentScreen).openWinText();
            break;
        case 82:
            ((MainScreen) currentScreen).openEndText();
            break;
        default:
            break;
        }
    }

    protected void keyPressed(int keyCode) {
        // While paused, any key advances. Only when musicVolume > 0 is the current track resumed
        // and the player released.
        if (GameScreen.screenId == 117) {
            GameScreen.advanceMessage();
            if (GameScreen.musicVolume > 0) {
                GameScreen.resources.playTrack(-1);
                GameScreen.resources.release();
            }
        } else {
            currentScreen.handleKeyPressed(keyCode);
        }
    }

    /**
     * Release events go to the current screen even while paused.
     */
    protected void keyReleased(int keyCode) {
        currentScreen.handleKeyReleased(keyCode);
    }

    /**
     * Pending action 0 runs the screen's init and 10 runs initGame; any other value fetches the
     * instance without initialising it. It is only reached from updateFrame before pendingAction
     * is cleared.
     */
    void openGameScreen() {
        if (currentScreen != null) {
            currentScreen.release();
        }
        screenType = 0;
        currentScreen = GameScreen.getInstance(this);
        switch (pendingAction) {
        case 0:
            currentScreen.init();
            break;
        case 10:
            ((GameScreen) currentScreen).initGame();
            break;
        default:
            break;
        }
    }

    /**
     * The intro screen is initialised in the constructor, before the frame thread starts.
     */
    private void initFirstScreen() {
        currentScreen = IntroScreen.getInstance(this);
        currentScreen.init();
    }

    public void pause() {
    }

    /**
     * Only sets the flag; once run has returned, this does not start the loop again.
     */
    public void resumeLoop() {
        running = true;
    }

    public void pauseLoop() {
        running = false;
    }

    /**
     * Exceptions from notifyDestroyed are ignored.
     */
    public void exitMidlet() {
        try {
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    /**
     * Called when the canvas is hidden. It enters the paused state first, then lets the screen
     * react.
     */
    public void hideNotify() {
        pushCurrentState();
        currentScreen.onHide();
    }

    /**
     * Fills the canvas black and centres the white prompt using smallFont's width and height.
     * Anchor 0 is treated as TOP|LEFT. For example, a 100 px wide text on a 240 px wide canvas is
     * drawn at x = 70.
     */
    void drawCenteredMessage(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        String message = "任意键继续游戏";
        int mw = smallFont.stringWidth(message);
        int mh = smallFont.getHeight();
        g.setColor(255, 255, 255);
        g.drawString(message, (getWidth() - mw) / 2, (getHeight() - mh) / 2, 0);
    }

    // Remembers the current screen id and switches to the paused state (117)
    void pushCurrentState() {
        // Does nothing when saving is disabled, when already paused (117), or on screen 83.
        if (!canSaveState) {
            return;
        }
        if (GameScreen.screenId != 117 && GameScreen.screenId != 83) {
            if (GameScreen.musicVolume > 0) {
                GameScreen.resources.stop();
            }
            // History entries take the form id@0, so screen 12 is stored as "12@0". Music is
            // stopped first when the volume is above zero.
            String entry = String.valueOf(GameScreen.screenId) + "@" + 0;
            GameScreen.history.addElement(entry);
            GameScreen.screenId = 117;
            return;
        }
    }

    /**
     * While paused, a tap acts like a key press. Otherwise only taps in two 40x30 boxes count:
     * bottom-left sends the left soft key and bottom-right the right soft key. Bounds are strict,
     * so on a 240x320 screen (10, 300) hits the left box, but (0, 300) and (10, 290) do not.
     */
    protected void pointerPressed(int x, int y) {
        if (GameScreen.screenId == 117) {
            GameScreen.advanceMessage();
            if (GameScreen.musicVolume > 0) {
                GameScreen.resources.playTrack(-1);
                GameScreen.resources.release();
            }
        } else {
            int leftCornerWidth = 40;
            int leftCornerHeight = 30;
            int rightCornerWidth = 40;
            int rightCornerHeight = 30;
            if (x > 0 && x < leftCornerWidth && y < getHeight() && y > getHeight() - leftCornerHeight) {
                currentScreen.handleKeyPressed(KeyCodes.KEY_SOFT_LEFT);
            }
            if (x > getWidth() - rightCornerWidth && x < getWidth() && y < getHeight() && y > getHeight() - rightCornerHeight) {
                currentScreen.handleKeyPressed(KeyCodes.KEY_SOFT_RIGHT);
            }
        }
    }

    /**
     * Every release reports key code 0 to the current screen, whatever the position.
     */
    protected void pointerReleased(int x, int y) {
        currentScreen.handleKeyReleased(0);
    }
}
