/*
 * Drives every in-game screen through the static screenId: draw, update and handleKeyPressed each
 * switch on it. A screen opened over another pushes "<id>@0" onto history, and advanceMessage pops
 * back to it. On the map, loadMap builds the TileMap and the scripted people, areas and boxes,
 * then advanceQueue runs event records group by group. An entry that needs time stays in running
 * until it is cleared, and an entry handed to another screen sits in away until updateWorld's next
 * frame clears it. startBattle builds the battle lines and hands drawing and input to BattleScreen
 * in game; endBattle unwinds history to battleDepth and jumps to the win or lose record. The
 * party, bag pages, tasks, gold and the activeIds and openedBoxes strings are the state that
 * SaveManager stores.
 */
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏中的画面：地图、战斗和各种菜单都由它驱动
public class GameScreen implements Screen {
    /**
     * Set only by getInstance; BattleMenu reaches the party, the event runner and the ultimate
     * flag through it.
     */
    static GameScreen instance = null;
    /**
     * Static so that the static drawing helpers and dialogs can measure and draw with it.
     */
    static GameCanvas canvas;
    static MusicPlayer resources;
    static Random random = new Random();
    /**
     * Chooses the branch taken in draw, update and handleKeyPressed; the numbers in use are named
     * in the comments at each screen's code.
     */
    static int screenId = 0;
    /**
     * update wraps it back to 0 after 1000. The map shake reads its parity and drawColoredText
     * uses it as its scroll clock.
     */
    static int frameCount = 0;
    /**
     * drawLoadingScreen moves on to the title (screen 21) only when this is 5; initData sets it
     * back to 0.
     */
    static int initPhase = 0;
    static int animStep = 0;
    static int returnScreen = 0;
    /**
     * Cursor over the three save slots; saveKey wraps it with % 3.
     */
    static int saveSlot = 0;
    static int menuCursor = 0;
    /**
     * While this is 0, playBattleMusic returns at once and leaves the current music alone.
     */
    static byte musicVolume = 0;
    /**
     * True only while answerQuestion replays a confirmed key; openMenuEntry reads it to act
     * instead of asking again.
     */
    static boolean confirmMode = false;
    static String currentDialog = "";
    /**
     * One label per save slot; saveKey writes "#<mapName>/&  <date>  <time>" into the selected
     * one.
     */
    static String[] buttonLabels = new String[3];
    /**
     * Loading-screen hints; when this is null or empty the loading screen shows none.
     */
    static String[] tips;
    // 界面历史："<screenId>@<选中项>"，advanceMessage 弹出最后一项
    static Vector history = new Vector();
    static Image cursorImage;
    static Image cursorImage2;
    static Image arrowImage2;
    static Image arrowImage3;
    static Image lightImage;
    /**
     * Searched by skillId in getAnimation, which caches each entry's Animation the first time it
     * is needed.
     */
    static SkillSlot[] spriteDefs;
    /**
     * Indexed by a person's manId; entries give the head image, name and map sprite id used by
     * talks and getAnimation.
     */
    static SaveInfo[] objectDefs;
    /**
     * One bag page per group number from Weapon.getGroup; addItem, countItem and loseItem all pick
     * their page this way.
     */
    static Vector[] itemLists;

    /**
     * Creates the screen once; later calls return the same object and ignore the canvas passed in.
     */
    public static GameScreen getInstance(GameCanvas mg) {
        if (instance == null) {
            instance = new GameScreen(mg);
        }
        return instance;
    }

    public GameScreen(GameCanvas mg) {
        // Stores only the canvas; game state is built later by init for a new game or by initGame
        // for a loaded one.
        canvas = mg;
    }

    // 回到历史中的上一个画面
    static void advanceMessage() {
        // Does nothing on an empty history. For an entry "16@0" it restores screenId 16.
        if (history.size() > 0) {
            String entry = (String) history.lastElement();
            history.removeElementAt(history.size() - 1);
            screenId = Integer.parseInt(entry.substring(0, entry.indexOf("@")));
        }
    }

    static int tileX(int t) {
        // Converts a tile count to pixels, as startGame does to place the player on tile (5, 5).
        return t * TileMap.tileWidth;
    }

    static int tileY(int t) {
        return t * TileMap.tileHeight;
    }

    Vector getItemList(int type) {
        // type must be a valid page index in itemLists.
        return itemLists[type];
    }

    // 提示框（画面 7）：显示一段时间后回到原来的画面
    static String noticeText = "";
    /**
     * Counts down once per update on screen 7; any key sets it to 0, so the next update closes the
     * notice.
     */
    static int noticeTimer = 0;

    static void showNotice(String text, Object next) {
        // The current screen is pushed first so that tickNotice's advanceMessage returns to it.
        history.addElement(String.valueOf(screenId) + "@" + 0);
        noticeText = text;
        // At one tick per update the notice closes after 30 updates unless a key closes it sooner.
        noticeTimer = 30;
        screenId = 7;
    }

    // 是否对话框（画面 9）：选“是”时置 confirmMode，回到原来的画面并把确认键再交给它一次
    static String question = "";
    /**
     * The last key pressed on any screen except 9, so after "yes" the key that raised the question
     * is sent again.
     */
    static int confirmKey = -5;

    static void askQuestion(String text) {
        history.addElement(String.valueOf(screenId) + "@" + 0);
        question = text;
        screenId = 9;
    }

    static void drawQuestion(Graphics g) {
        int w = canvas.getWidth() - 20;
        String[] lines = Util.wrapText(question, w - 20, canvas, GameCanvas.smallFont.stringWidth("一"));
        // The box fits the wrapped question plus 10 pixels of padding above and below, and is
        // centred vertically.
        int h = lines.length * GameCanvas.smallFont.getHeight() + 20;
        int y = (canvas.getHeight() - h) / 2;
        drawFramedPanel(g, 10, y, w, h);
        drawParchment(g, 10, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            drawLabel(g, lines[i], 20, y + 10 + i * GameCanvas.smallFont.getHeight());
        }
        int by = canvas.getHeight() - GameCanvas.smallFont.getHeight() - 2;
        Util.drawShadowText(g, "是", 2, by, 0xffffff, 0);
        Util.drawShadowText(g, "否", canvas.getWidth() - GameCanvas.smallFont.stringWidth("否") - 2, by, 0xffffff, 0);
    }

    static void answerQuestion(int keyCode) {
        switch (keyCode) {
        case -6:
        case -5:
        case 53:
            // History is popped before the key is replayed, so handleKeyPressed dispatches to the
            // screen that asked the question.
            advanceMessage();
            confirmMode = true;
            canvas.currentScreen.handleKeyPressed(confirmKey);
            // Cleared straight after the replay, so the next key on that screen asks again instead
            // of acting.
            confirmMode = false;
            break;
        case -7:
            advanceMessage();
            break;
        }
    }

    // 载入画面（画面 15）：进度条从 0 开始，提示语随机选一条
    static int tipIndex = 0;

    static void resetScreen(boolean keep) {
        screenId = 15;
        // The bar starts empty every time a loading screen begins.
        canvas.progress = 0;
        if (tips != null && tips.length > 0) {
            tipIndex = Util.randomInt(random, tips.length);
        }
    }

    static void loadArrowImages() {
        arrowImage2 = Util.loadImage(arrowImage2, "/ui/arrow2.png");
        arrowImage3 = Util.loadImage(arrowImage3, "/ui/arrow3.png");
        cursorImage = Util.loadImage(cursorImage, "/ui/cursor.png");
        cursorImage2 = Util.loadImage(cursorImage2, "/ui/cursor2.png");
    }

    static void loadLightImage() {
        lightImage = Util.loadImage(lightImage, "/ui/light.png");
    }

    // 每画一次进度条前进一段，直到目标值；标题画面的载入（initPhase 5）完成后进入标题
    void drawLoadingScreen(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // The bar's full length is the screen width minus 37, so 203 pixels on a 240-wide screen
        // and 139 on a 176-wide one.
        int target = 203 - (240 - w);
        if (canvas.progress < target) {
            // Grows 8 pixels per draw and is clamped at the target. On a 240-wide screen it
            // reaches 200 on the 25th draw.
            canvas.progress += 8;
            if (canvas.progress > target) {
                canvas.progress = target;
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0x604020);
        // The outline is drawn 2 pixels outside the fill on each side, around the centred bar.
        g.drawRect((w - target) / 2 - 2, h - 42, target + 3, 9);
        g.setColor(0xfff288);
        g.fillRect((w - target) / 2, h - 40, canvas.progress, 6);
        drawLabel(g, "载入中...", (w - GameCanvas.smallFont.stringWidth("载入中...")) / 2, h - 60, 0xffffff, 0);
        if (tips != null && tips.length > 0) {
            String[] lines = Util.wrapText(tips[tipIndex % tips.length], w - 40, canvas, GameCanvas.smallFont.stringWidth("一"));
            for (int i = 0; lines != null && i < lines.length; i++) {
                Util.drawMarkedText(canvas, g, lines[i], 20, h / 3 + i * GameCanvas.smallFont.getHeight(), 0, GameCanvas.smallFont);
            }
        }
        // The switch to the title happens within 10 pixels of full, and only after the title load
        // has reached phase 5.
        if (canvas.progress >= target - 10 && initPhase == 5) {
            screenId = 21;
        }
    }

    // 左右下角的软键提示：左“确定”，右“返回”
    static void drawCornerButtons(Graphics g, boolean left, boolean right) {
        // Both labels sit on one baseline 2 pixels above the bottom edge.
        int y = canvas.getHeight() - GameCanvas.smallFont.getHeight() - 2;
        if (left) {
            Util.drawShadowText(g, "确定", 2, y, 0xffffff, 0);
        }
        if (right) {
            Util.drawShadowText(g, "返回", canvas.getWidth() - GameCanvas.smallFont.stringWidth("返回") - 2, y, 0xffffff, 0);
        }
    }

    // 战斗信息等用的深色底板
    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x202040);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        // Width and height are reduced by 1 because MIDP drawRect outlines one pixel more than the
        // size it is given.
        g.drawRect(x, y, w - 1, h - 1);
    }

    // 窗口底色
    static void drawFramedPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x8b5a2b);
        g.fillRect(x, y, w, h);
    }

    // 窗口的金色边框
    static void drawParchment(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xc8a060);
        g.drawRect(x, y, w - 1, h - 1);
        // A second outline inset by 3 pixels gives the double gold border.
        g.drawRect(x + 3, y + 3, w - 7, h - 7);
    }

    // 窗口里放文字的深色木框
    static void drawWoodFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x3c2410);
        g.fillRect(x, y, w, h);
        g.setColor(0xc8a060);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // 返回画出的宽度
    static int drawText(Graphics g, String s, int x, int y) {
        Util.drawShadowText(g, s, x, y, 0xfff288, 0x085965);
        // Returns the width so that callers can place the next piece of text right after this one.
        return GameCanvas.smallFont.stringWidth(s);
    }

    // 新游戏：三位主角组成队伍，初始金钱，任务、行囊、宝箱和事件记录清空，只开放第一个区域，进入第一张地图
    public void init() {
        // The party is rebuilt before initData, which leaves heroList alone, so init and the
        // script restart share the same reset.
        heroList.removeAllElements();
        enemyUnits.removeAllElements();
        for (int i = 0; i < 3; i++) {
            // Templates 0, 1 and 2 at level 1, each with the basic attack numbered template*7 (0,
            // 7 and 14).
            heroList.addElement(createMember(i, 1, null, i * 7));
        }
        gold = 500;
        // A new game grants the one free ultimate use.
        battleActive = true;
        for (int i = 0; i < itemLists.length; i++) {
            itemLists[i].removeAllElements();
        }
        initData();
        startGame();
    }

    // REGAME_INIT_DATA：任务、开放的区域、事件与宝箱记录、人物位置、跟随的人和声望回到新游戏时的样子（队伍、行囊、金钱不变）
    void initData() {
        currentTasks.removeAllElements();
        finishedTasks.removeAllElements();
        // The array is resized to the number of world-map regions, and only region 0 is opened.
        sceneLoaded = new boolean[MapView.regions.length];
        sceneLoaded[0] = true;
        regionIndex = 0;
        difficulty = 0;
        initPhase = 0;
        // Clearing both strings brings back every box and every executed or deleted event and
        // person.
        openedBoxes = "";
        activeIds = "";
        savedPositions.removeAllElements();
        fighters.removeAllElements();
        reputation = 0;
    }

    // GAME_START：从第一张地图的起点开始
    void startGame() {
        // Map 0 with the player on tile (5, 5) facing 2, which is down in the facing scheme used
        // by checkStep.
        loadMap(0, tileX(5), tileY(5), 2);
        enterMap();
    }

    // 读档：先有玩家（存档里记着他的朝向），读出存档后回到存档时的地图和位置
    void initGame() {
        // The player must exist before loading, because the save restores the player's facing into
        // it.
        if (player == null) {
            player = new Fighter(this, 0, 0, 0, unitSize * multiplier, 1, 1, 1);
        }
        // Defaults are reset first so that loadGame overwrites them with the saved values.
        initData();
        new SaveManager(this, canvas).loadGame();
        // Puts the player back at the position saved with the game.
        loadMap(currentMapId, playerX, playerY, player.facing);
        enterMap();
    }

    public void draw(Graphics g) {
        // Screens 17 and 18 draw the battle, then the unit list, and screen 18 adds the swap menu
        // on top.
        switch (screenId) {
        case 7:
            drawNotice(g);
            break;
        case 9:
            drawQuestion(g);
            break;
        case 83:
            BattleMenu.paint(g);
            break;
        case 14:
            // The save screen lists its records over the live map.
            drawWorld(g);
            MainScreen.paintRecords(g);
            break;
        case 10:
        case 11:
        case 13:
            drawGameMenu(g);
            break;
        case 20:
            charScreen.paintOverlay(g);
            break;
        case 74:
            drawMenuBackground(g);
            itemCtx.paintState(g);
            break;
        case 78:
            MainScreen.paintHelp(g);
            break;
        case 80:
            MainScreen.paintMusicOptions(g);
            break;
        case 2:
        case 3:
        case 12:
            drawWorld(g);
            break;
        case 15:
            drawLoadingScreen(g);
            break;
        case 72:
            if (MapView.instance != null) {
                MapView.instance.paint(g);
            }
            break;
        case 16:
            game.drawBattle(g);
            break;
        case 19:
            game.drawBattle(g);
            drawSkillList(g);
            break;
        case 17:
        case 18:
            game.drawBattle(g);
            game.drawUnitList(g);
            if (screenId == 18) {
                game.drawSwapMenu(g);
            }
            break;
        case 88:
            game.drawTargetTitle(g);
            break;
        case 118:
            game.drawBattle(g);
            drawTactics(g);
            break;
        }
    }

    public void update() {
        // Counts update calls, with the wrap at 1000 keeping it small.
        frameCount++;
        if (frameCount > 1000) {
            frameCount = 0;
        }
        // Only notices, the map screens, the world map and the battle screens change with time;
        // every other screen changes only on a key.
        switch (screenId) {
        case 7:
            tickNotice();
            break;
        case 2:
        case 3:
        case 12:
            updateWorld();
            break;
        case 72:
            updateMapView();
            break;
        case 16:
        case 19:
        case 88:
            game.update();
            break;
        }
    }

    public void handleKeyPressed(int keyCode) {
        // A key pressed on the question screen must not overwrite the key that will be replayed
        // after "yes".
        if (screenId != 9) {
            confirmKey = keyCode;
        }
        // Kept until release so that walking and the world-map cursor repeat while a direction is
        // held.
        heldKey = keyCode;
        switch (screenId) {
        case 7:
            noticeTimer = 0;
            break;
        case 9:
            answerQuestion(keyCode);
            break;
        case 83:
            BattleMenu.handleKey(keyCode);
            break;
        case 14:
            saveKey(keyCode);
            break;
        case 10:
        case 11:
        case 13:
            handleMenuKey(keyCode);
            break;
        case 20:
            charScreen.handleKey(keyCode);
            break;
        case 16:
            // A "yes" to the revive prompt spends one revive item and marks the selected unit to
            // be revived.
            if (confirmMode && reviveItem != null) {
                tickObject(reviveItem);
                selectedUnit.revivePending = true;
            } else if (phase == 12) {
                endBattle(winRecord);
            } else {
                game.onKey(keyCode);
            }
            // Cleared after every key, so a revive prompt left open cannot act on a later confirm.
            reviveItem = null;
            break;
        case 19:
            game.onSkillKey(keyCode);
            break;
        case 17:
            game.onPartyListKey(keyCode);
            break;
        case 18:
            game.onSwapMenuKey(keyCode);
            break;
        case 88:
            game.onTargetKey(keyCode);
            break;
        case 118:
            onTacticKey(keyCode);
            break;
        case 74:
            itemCtx.handleKey(keyCode);
            break;
        case 78:
            MainScreen.handleTextKey(keyCode);
            break;
        case 80:
            MainScreen.handleVolumeKey(keyCode);
            break;
        case 2:
            mapKey(keyCode);
            break;
        case 3:
            talkKey();
            break;
        case 12:
            choiceKey(keyCode);
            break;
        case 72:
            if (MapView.instance != null) {
                MapView.instance.handleKey(keyCode);
            }
            break;
        }
    }

    public void handleKeyReleased(int keyCode) {
        // Any release clears the held key, even if a different key is still down.
        heldKey = 0;
    }

    public void release() {
    }

    public void onHide() {
    }

    // ---- 存档中的全局状态（SaveManager 读写）
    static int[] unitCounts = new int[4];
    static boolean[] sceneLoaded = new boolean[0];
    static int[] claimedRewards = new int[5];
    static int stage = 0;
    static int bonus = 0;
    static int lastAction = 0;
    static int battleSpeed = 0;
    static int multiplier = 1;
    static boolean muted = false;
    /**
     * Script and purchase changes keep it at 0 or more; case 48 clamps with Math.max.
     */
    static long gold = 0;
    static int reputation = 0;
    /**
     * The chosen tactic, 0 to 3 in TACTICS; openTactics starts its cursor here.
     */
    static int animIndex = 0;
    /**
     * 0 by day and 2 at night, as set by script command 97.
     */
    static int difficulty = 0;
    static boolean[] stateLabel = new boolean[10];
    static boolean skipIntro = false;
    boolean flagSet = false;
    boolean showHud = false;
    boolean paused2 = false;
    boolean hasParticles = false;
    boolean midScene = false;
    int coins = 0;
    int speed = 0;
    int extraTicks = 0;
    /**
     * Followers in walking order; loadMap stacks them on the player and checkWalkable never blocks
     * them.
     */
    Vector fighters = new Vector();
    // 队伍之外收服的伙伴，和 heroList 一起存档
    Vector enemyUnits = new Vector();
    Vector listItems = new Vector();
    Vector tipList = new Vector();
    int[] cellFlags = new int[10];
    String blankText = "";
    String playerName = "";

    static int encodeX(int x) {
        // Coordinates pass through unchanged.
        return x;
    }

    static int encodeY(int y) {
        return y;
    }

    String currentDate() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; month and day are not zero-padded.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    String currentTime() {
        Calendar c = Calendar.getInstance();
        int m = c.get(Calendar.MINUTE);
        // Minutes below 10 get a leading zero, while hours do not.
        return c.get(Calendar.HOUR_OF_DAY) + ":" + (m < 10 ? "0" : "") + m;
    }

    // 跟随玩家的人物（ADD_FOLLOW_NPC；读档时 SaveManager 也用它重建）：man.txt 的 id，站在 (x, y) 面向 dir
    void addFollower(int id, int x, int y, int dir, int state) {
        // Appended at the end of fighters, so in mapKey it walks behind every follower added
        // earlier.
        Fighter f = new Fighter(this, x, y, state, unitSize * multiplier, 0, id, dir);
        f.facing = dir;
        Fighter.updateWalkAnim(f);
        fighters.addElement(f);
    }

    void parseRequirementList(int id, String text) {
    }

    // ---- 标题画面用到的绘制
    static void drawLabel(Graphics g, String s, int x, int y, int color, int outline) {
        // Overload with explicit colours; the four-argument form uses the gold text with a dark
        // teal outline.
        Util.drawShadowText(g, s, x, y, color, outline);
    }

    static void drawLabel(Graphics g, String s, int x, int y) {
        Util.drawShadowText(g, s, x, y, 0xfff288, 0x085965);
    }

    // 画面 7 的提示框画在原来的画面上
    static void drawNotice(Graphics g) {
        // The box is sized to the notice text plus 20 pixels on each side and centred on the
        // screen.
        int w = GameCanvas.smallFont.stringWidth(noticeText) + 40;
        int h = GameCanvas.smallFont.getHeight() + 20;
        int x = (canvas.getWidth() - w) / 2;
        int y = (canvas.getHeight() - h) / 2;
        drawFramedPanel(g, x, y, w, h);
        drawParchment(g, x, y, w, h);
        drawLabel(g, noticeText, x + 20, y + 10);
    }

    static void tickNotice() {
        // Once the timer is at or below 0, each call pops history, so it should run only while the
        // notice screen is showing.
        noticeTimer--;
        if (noticeTimer <= 0) {
            advanceMessage();
        }
    }

    static void waitForBlack() {
        // Advances the notice countdown by one tick.
        tickNotice();
    }

    // ---- 地图状态（MapEventLoader、MapView、Fighter、PathFinder 使用）
    TileMap map;
    // 玩家（objID 1）
    Fighter player;
    // 只播放动画、不移动的人物（见 Fighter.tryMove）
    Fighter currentTask;
    // 脚本中的角色（@role）和精灵（@sprite）
    ChannelState[] mapObjects;
    ChannelState[] mapSprites;
    // 区域触发器（Trigger）、宝箱（ItemBox）、遇敌表（Grid）
    Vector areas = new Vector();
    Vector itemBoxes = new Vector();
    Vector encounters = new Vector();
    // 已接受 / 已完成的任务（Skill）
    Vector currentTasks = new Vector();
    Vector finishedTasks = new Vector();
    // 战斗教学事件（/maps/0bt）
    Vector tutorialEvents = new Vector();
    // 人物位置记录："&objID&mapId,tileX,tileY"
    Vector savedPositions = new Vector();
    /**
     * Limits for random fights: the most enemies, and the level range that startNormalFight draws
     * from.
     */
    int maxEnemies = 0;
    int minEnemyLevel = 0;
    int maxEnemyLevel = 0;
    boolean noAttack = false;
    boolean showShadow = false;
    boolean canRelive = true;
    String mapName = "";
    String battleBackground = "";
    // 已打开的宝箱："*boxID&"
    String openedBoxes = "";
    // 已执行过的事件组："*beid&"
    String activeIds = "";
    int currentMapId = 0;
    int unitSize = 2;
    int regionIndex = 0;
    int playerX = 0;
    int playerY = 0;
    int worldMapSteps = 0;
    static boolean specialPoseFlag = false;
    Animation arrowAnim;

    // 在数组末尾追加一个对象（role 为 true 时是角色，否则是精灵）
    ChannelState[] addGroup(ChannelState[] group, ChannelState obj, boolean role) {
        // Always returns a new array one longer than group and leaves group unchanged; a null
        // group counts as empty. A group of 3 gives 4 elements with obj last, so the player added
        // this way is always checked after the scripted people.
        int len = group == null ? 0 : group.length;
        ChannelState[] result = new ChannelState[len + 1];
        if (len > 0) {
            System.arraycopy(group, 0, result, 0, len);
        }
        result[len] = obj;
        return result;
    }

    boolean isVisited(int beid) {
        // The delimiters stop partial matches: "*1&" does not match inside "*12&".
        return activeIds.indexOf("*" + beid + "&") != -1;
    }

    // 返回尚未执行过的事件记录（记录首元素为 beid）
    Vector findUnvisited(Vector records) {
        Vector result = new Vector();
        if (records == null) {
            return result;
        }
        for (int i = 0; i < records.size(); i++) {
            Vector record = (Vector) records.elementAt(i);
            // Element 0 of a record must be numeric text, or Integer.parseInt throws.
            if (!isVisited(Integer.parseInt((String) record.elementAt(0)))) {
                result.addElement(record);
            }
        }
        return result;
    }

    // 删去的人物也记在 activeIds 里："#objID&" 在所有地图上（DEL_ROLL），"#objID,mapId&" 只在那张地图上（DEL_MAP_ROLE）
    boolean isRoleDeleted(int objID) {
        // A person deleted on every map is found even while the per-map key "#objID,mapId&" is
        // checked separately in isRoleDeletedOnMap.
        return activeIds.indexOf("#" + objID + "&") != -1;
    }

    boolean isRoleDeletedOnMap(int objID, int mapId) {
        return activeIds.indexOf("#" + objID + "," + mapId + "&") != -1;
    }

    // 按 monster.txt 的模板造一个伙伴或怪物，带上给定的技能
    BattleUnit createMember(int monsterId, int level, int[] magicIds, int attackId) {
        BattleUnit u = new BattleUnit(this, monsterId);
        u.title = BattleUnit.templates[monsterId].name;
        // false：气血、内力从 0 补满（true 只限制在上限内，怪物会以 0 气血出场）
        BattleUnit.resetState(u, level, false);
        for (int i = 0; magicIds != null && i < magicIds.length; i++) {
            // Each skill is added at level 1; a null array adds none.
            BattleUnit.addSkill(u, magicIds[i], 1);
        }
        // @attackID（英雄为 unitType*7）：基本武技
        if (attackId >= 0) {
            // A negative attackId, as used for recruited members and status previews, adds no
            // basic attack.
            BattleUnit.addSkill(u, attackId, 1);
        }
        return u;
    }

    // 一件新物品，数量取自 @useCount
    Weapon createObject(int itemId) {
        // The stack size comes from the item data, so usable items arrive with their full use
        // count.
        return new Weapon(this, itemId, Weapon.getUseCount(itemId, this));
    }

    // 天气：1 是雨（Particle 的斜线），2 是雪（Bullet 左右摇摆着落下的白点），0 停
    void spawnParticles(int type, Object arg) {
        // The old weather is cleared first, so type 0 stops rain or snow and sets hasParticles
        // false.
        weather.removeAllElements();
        hasParticles = type > 0;
        for (int i = 0; i < 40 && type > 0; i++) {
            // Snowflakes start at random heights so the screen fills at once; replacements in
            // updateWorld start at the top.
            weather.addElement(type == 2 ? flake(Util.randomInt(random, canvas.getHeight())) : new Particle());
        }
    }

    Bullet flake(int y) {
        Bullet b = new Bullet(canvas, Bullet.MODE_WAVE);
        b.x = Util.randomInt(random, canvas.getWidth());
        b.y = y;
        b.size = 3;
        b.speed = 2;
        // The view position at creation is stored in the flake; isOutside and draw are later given
        // the current view.
        b.originX = viewX;
        b.originY = viewY;
        return b;
    }

    void clearPending(BaseEntry entry) {
        // Only removes the entry; callers call advanceQueue afterwards so that the record can move
        // on.
        running.removeElement(entry);
    }

    // 执行记录：一组一组来，同组的条目一起开始；需要时间的留在 running 里，全部结束才进入下一组
    void advanceQueue() {
        // Keeps going while nothing is waiting, so a group whose entries all finish at once goes
        // straight to the next group in the same call.
        while (running.isEmpty()) {
            // The record's first four elements are header fields and not groups (element 0 is the
            // beid, element 1 the auto flag); groupIndex counts from 4.
            if (record != null && groupIndex < record.size()) {
                Vector r = record;
                Vector group = (Vector) r.elementAt(groupIndex++);
                // Stops starting the rest of a group once an entry has switched record, for
                // example a jump from runEventGroup or a map change.
                for (int i = 0; i < group.size() && record == r; i++) {
                    startEvent((BaseEntry) group.elementAt(i));
                }
            } else if (recordQueue.size() > 0) {
                record = (Vector) recordQueue.elementAt(0);
                recordQueue.removeElementAt(0);
                // New records start at element 4, the first group.
                groupIndex = 4;
            } else {
                // When the last record ends, the view snaps back onto the player.
                if (record != null) {
                    record = null;
                    centerView();
                }
                return;
            }
        }
    }

    void runRecord(Vector r) {
        // A new record waits behind the record that is running and starts only when that one and
        // everything it left in running are done.
        recordQueue.addElement(r);
        advanceQueue();
    }

    // 和人物说话或走进区域：执行第一条还没删掉、不是 @auto 的记录
    void runFirst(ChannelState o) {
        Vector v = findUnvisited(o.records);
        for (int i = 0; i < v.size(); i++) {
            // Element 1 equal to "0" marks a record run on talk or entry; "1" records run on their
            // own from enterMap.
            if (((Vector) v.elementAt(i)).elementAt(1).equals("0")) {
                runRecord((Vector) v.elementAt(i));
                return;
            }
        }
    }

    // 事件条目所指的人物（空白或找不到时是玩家）
    Fighter who(ChannelState o) {
        // Any owner that is not a Fighter, including null, makes the command act on the player.
        return o instanceof Fighter ? (Fighter) o : player;
    }

    // 交给别的画面的条目（提示框、商店、战斗、大地图、人物状态）留在 running 里，玩家回到地图画面后（updateWorld 的第一帧）才结束，
    // 记录这才接着执行。存档、短信也这样接：打开自己的画面，再 handOver(e)
    void handOver(BaseEntry e) {
        running.addElement(e);
        away.addElement(e);
    }

    // 带提示框的命令：提示关掉后记录才继续
    void tell(BaseEntry e, String text) {
        showNotice(text, null);
        handOver(e);
    }

    // 转到编号为 beid 的记录（地图上任何人物或区域的）：条件的是与否、GOTO_EVENT、战斗的胜负都用它
    void runEventGroup(int beid) {
        // Searches the scripted people first, then the player, then the areas; the first record
        // found wins.
        ChannelState[] all = addGroup(mapObjects, player, true);
        for (int i = 0; i < all.length + areas.size(); i++) {
            Vector r = (i < all.length ? all[i] : (ChannelState) areas.elementAt(i - all.length)).findRecord(beid);
            if (r != null) {
                // Replaces the running record directly instead of queuing it. When called outside
                // advanceQueue, as BattleMenu does, the jump takes effect at the next advanceQueue
                // call. If nothing matches, the current record simply goes on.
                record = r;
                groupIndex = 4;
                return;
            }
        }
    }

    // 离开游戏画面交给 MainScreen（pendingScreenId：81、82 结局，21 标题）
    void leave(int action, int screen) {
        // Clearing history stops later pops from landing on a screen that belonged to this game.
        history.removeAllElements();
        canvas.pendingAction = (byte) action;
        canvas.pendingScreenId = screen;
    }

    // 开始一条事件；这里没有的命令由后面的部分处理
    void startEvent(BaseEntry e) {
        Entity en = e instanceof Entity ? (Entity) e : null;
        // The person a command acts on: the owner of an Entity or MenuItem, or the player when
        // there is none.
        Fighter f = who(en != null ? en.owner : e instanceof MenuItem ? ((MenuItem) e).owner : null);
        // Commands that are not put into running finish at once; those added to running, directly
        // or through handOver or tell, hold the record until they are cleared.
        switch (e.id) {
        case 0:
        case 5:
        case 16:
        case 56:
            openTalk((MenuItem) e);
            break;
        case 1:
        case 2:
            // Command 1 turns the black movie bars on and command 2 turns them off.
            movie = e.id == 1;
            break;
        case 3:
            moveNpc((SkillEffect) e);
            break;
        case 4:
            StatEntry s = (StatEntry) e;
            // loadMap empties running, the queue and the current record, so the rest of this
            // record is dropped and the new map's auto records run instead. The loading screen set
            // here is replaced with screen 2 by enterMap.
            resetScreen(false);
            loadMap(s.mapId, s.x, s.y, s.facing);
            enterMap();
            break;
        case 6:
            focus = (BlockItem) e;
            // Without the wait flag the view pans while the record carries on.
            if (focus.waitForArrival) {
                running.addElement(e);
            }
            break;
        case 12:
            choice = (NamedEntry) e;
            choiceIndex = 0;
            // Held until choiceKey clears it.
            running.addElement(e);
            screenId = 12;
            break;
        case 13:
            f.checkRow(en.index, getAnimation(f));
            running.addElement(e);
            Fighter.startSpecialAnim(f, e);
            break;
        case 14:
            f.facing = en.index;
            Fighter.updateWalkAnim(f);
            break;
        case 15:
            running.addElement(e);
            Fighter.startPause(f, en.index, e);
            break;
        case 22:
            f.baseX = en.x;
            // Moves the person at once with no walk, and records the new tile so the position
            // survives a reload of the map.
            f.baseY = en.y;
            f.facing = en.index;
            Fighter.updateWalkAnim(f);
            savePosition(f.objId, f.baseX, f.baseY, currentMapId);
            break;
        case 24:
            // Ends the current record before the world map opens; this entry is not handed over,
            // so nothing waits for the map to close.
            record = null;
            MapView.open(this, regionIndex, 0, 1, 0, 2);
            break;
        case 27:
        case 28:
        case 29:
            // 装备店直接进购买装备的列表；杂货店、书店进商店的主菜单
            openShop();
            if (e.id == 27) {
                itemCtx.showBuyEquipList();
            }
            handOver(e);
            break;
        case 38:
            startFight(en);
            handOver(e);
            break;
        case 105:
            startNormalFight();
            handOver(e);
            break;
        case 91:
            // An automatic save that does not hold up the record.
            saveGame(true);
            break;
        case 35:
            BattleMenu.sendEvent((Entity) e);
            handOver(e);
            break;
        case 60:
            // Index 1 shows the person and any other value hides them.
            f.enabled = en.index == 1;
            break;
        case 63:
        case 64:
            // Command 63 starts the weather type given in index and command 64 stops it.
            spawnParticles(e.id == 63 ? en.index : 0, null);
            break;
        case 66:
            // getAnimation reads mapManId on every draw, so the person's new look appears at once.
            objectDefs[f.manId].mapManId = en.index;
            break;
        case 67:
            objectDefs[f.manId].headPath = ((MenuItem) e).text;
            break;
        case 92:
            sceneLoaded[en.index] = true;
            break;
        case 97:
            // 夜晚：图块变灰（TileMap 在 difficulty 为 2 时载入灰色图块）
            difficulty = en.index == 1 ? 2 : 0;
            map.clearImages();
            break;
        case 21:
            // Accepting a task the party already has returns the existing one and adds no
            // duplicate.
            quest(en.index);
            // Without the visible flag there is no notice, so the record does not wait.
            if (en.visible) {
                tell(e, "接受任务：" + Skill.lookupName(en.index, this));
            }
            break;
        case 44:
            quest(en.index).finished = true;
            break;
        case 26:
        case 45:
            // 全部完成的任务移到 finishedTasks；删去的任务两边都不留
            Skill q = quest(en.index);
            q.finished = q.allFinished = true;
            currentTasks.removeElement(q);
            finishedTasks.removeElement(q);
            if (e.id == 26) {
                finishedTasks.addElement(q);
            }
            break;
        case 41:
            loadPeople();
            break;
        case 31:
        case 48:
            // Never below zero: with 30 gold, losing 50 leaves 0, yet the notice still shows 50.
            gold = Math.max(0, gold + (e.id == 31 ? en.index : -en.index));
            tell(e, (e.id == 31 ? "获得金钱" : "失去金钱") + en.index);
            break;
        case 20:
            addItem(createObject(en.index));
            tell(e, "获得" + Weapon.getTitle(null, en.index, this));
            break;
        case 25:
        case 30:
            // Command 25 takes one item and command 30 takes the whole count held.
            loseItem(en.index, e.id == 25 ? 1 : countItem(en.index));
            tell(e, "失去" + Weapon.getTitle(null, en.index, this));
            break;
        case 55:
            // LOSE_ITEM：行囊中 @a 类的物品全部失去
            getItemList(en.index).removeAllElements();
            tell(e, "失去全部" + Weapon.getCaption(en.index));
            break;
        case 80:
            for (int i = 0; i < en.cells.length; i++) {
                // cells and buffer pair up by index: item id and how many to take.
                loseItem(en.cells[i], en.buffer[i]);
            }
            tell(e, "交出了物品");
            break;
        case 68:
            // 怪物 @mID 的掉落表换成 @item（"物品&几率,…"）
            MenuItem m = (MenuItem) e;
            Vector drops = new Vector();
            for (int i = 0, j; i < m.text.length(); i = j + 1) {
                // Parses "id&chance" pairs separated by commas. "5&30,7&10" gives {5,30} and
                // {7,10}, and maxLength holds the monster template number. onBattleWin drops an
                // item when a roll from 0 to 99 is below its chance.
                j = m.text.indexOf(",", i) < 0 ? m.text.length() : m.text.indexOf(",", i);
                String p = m.text.substring(i, j);
                drops.addElement(new int[] {Integer.parseInt(p.substring(0, p.indexOf("&"))), Integer.parseInt(p.substring(p.indexOf("&") + 1))});
            }
            BattleUnit.templates[m.maxLength].drops = new int[drops.size()][];
            drops.copyInto(BattleUnit.templates[m.maxLength].drops);
            break;
        case 42:
        case 46:
        case 47:
        case 53:
        case 54:
        case 57:
        case 75:
        case 76:
        case 79:
            boolean yes = holds(en);
            // Command 76 keeps the item and count in x and y, so its yes and no records come from
            // flags and extra; every other condition branches to x for yes and y for no.
            runEventGroup(e.id == 76 ? (yes ? en.flags : en.extra) : yes ? en.x : en.y);
            break;
        case 36:
            enemyUnits.addElement(en.target);
            // Goes straight into the reserve list and not the active party.
            tell(e, en.target.title + "加入了队伍");
            break;
        case 43:
        case 84:
        case 85:
            // LOSE_MONSTER 离开；ADD_BACKMAN 从后备（enemyUnits）进入队伍（heroList），DEL_BACKMAN 从队伍退到后备
            BattleUnit u = member(en.index);
            if (u != null) {
                heroList.removeElement(u);
                enemyUnits.removeElement(u);
                if (e.id != 43) {
                    (e.id == 84 ? heroList : enemyUnits).addElement(u);
                }
                tell(e, u.title + (e.id == 43 ? "离开了" : e.id == 84 ? "加入了队伍" : "退到了后备"));
            }
            break;
        case 100:
            // A fresh member from template x at level y, with no skills and no basic attack.
            heroList.addElement(createMember(en.x, en.y, null, -1));
            tell(e, ((BattleUnit) heroList.lastElement()).title + "加入了队伍");
            break;
        case 86:
        case 101:
            // 经验（够了就升级）或修为（可分配的点数）
            for (int i = 0; i < heroList.size(); i++) {
                BattleUnit h = (BattleUnit) heroList.elementAt(i);
                h.experience += e.id == 86 ? en.index : 0;
                h.baseStats[6] += e.id == 101 ? en.index : 0;
                // The requiredExp > 0 check stops the loop when a member has no next-level
                // threshold.
                while (h.requiredExp > 0 && h.experience >= h.requiredExp) {
                    BattleUnit.levelUp(h, false);
                }
            }
            tell(e, (e.id == 86 ? "全队获得经验" : "全队获得修为") + en.index);
            break;
        case 18:
            // Only the first member of the party learns the skill.
            BattleUnit.addSkill((BattleUnit) heroList.elementAt(0), en.index, 1);
            tell(e, ((BattleUnit) heroList.elementAt(0)).title + "学会了" + SpriteLayout.getName(en.index, this));
            break;
        case 32:
        case 40:
            // LIFE_COME 活着的人回满气血内力，ALL_ALIVE 死去的也复活
            for (int i = 0; i < heroList.size(); i++) {
                BattleUnit h = (BattleUnit) heroList.elementAt(i);
                if (h.alive || e.id == 40) {
                    h.alive = true;
                    h.hp = h.maxHpCap;
                    h.mpValue = h.maxMp;
                }
            }
            tell(e, e.id == 40 ? "全队复活了" : "全队恢复了气血和内力");
            break;
        case 93:
            // 看模板为 @a 的同伴（没有就看这种怪物）的状态
            showUnitStatus(member(en.index) != null ? member(en.index) : createMember(en.index, 1, null, -1));
            handOver(e);
            break;
        case 87:
            // The follower appears on the player's tile, facing the same way.
            addFollower(en.index, player.baseX, player.baseY, player.facing, 0);
            break;
        case 88:
            // Runs backwards so that removing an element does not skip the next one; every
            // follower with that manId is removed.
            for (int i = fighters.size() - 1; i >= 0; i--) {
                if (((Fighter) fighters.elementAt(i)).manId == en.index) {
                    fighters.removeElementAt(i);
                }
            }
            break;
        case 82:
            reputation += en.index;
            tell(e, "声望增加" + en.index);
            break;
        case 70:
        case 71:
        case 77:
        case 78:
            // Commands 70 and 71 use the key "#objID&" for all maps, and 77 and 78 use
            // "#objID,mapId&" from x and y. The key is always removed first, then added back for
            // deletes (70, 77) and left out for restores (71, 78). For example, command 77 with
            // x=4 and y=2 adds "#4,2&" and hides person 4 only while map 2 is loaded.
            String key = "#" + (e.id < 77 ? "" + en.index : en.x + "," + en.y) + "&";
            activeIds = Util.replaceAll(activeIds, key, "") + (e.id == 70 || e.id == 77 ? key : "");
            for (int i = 0; mapObjects != null && i < mapObjects.length; i++) {
                if (mapObjects[i].objId == (e.id < 77 ? en.index : en.x) && (e.id < 77 || en.y == currentMapId)) {
                    mapObjects[i].enabled = e.id == 71 || e.id == 78;
                }
            }
            break;
        case 49:
        case 73:
        case 74:
            // 地图上的怪物是脚本的精灵（@sprite）：按 objID 去掉、恢复，或全部去掉
            for (int i = 0; mapSprites != null && i < mapSprites.length; i++) {
                if (e.id == 49 || mapSprites[i].objId == en.index) {
                    mapSprites[i].enabled = e.id == 74;
                }
            }
            break;
        case 72:
            fly = en.index == 1;
            break;
        case 96:
            // Later steps use at least 2 pixels per frame, or this value if it is larger.
            faster = en.index;
            break;
        case 8:
        case 9:
            quake = e.id == 8;
            break;
        case 99:
        case 103:
            // Command 99 starts the explosions and command 103 stops them.
            bomb = e.id == 99;
            break;
        case 90:
            // An index of 0 darkens the map with the translucent overlay.
            showShadow = en.index == 0;
            break;
        case 10:
        case 59:
        case 61:
        case 62:
        case 65:
        case 69:
        case 89:
        case 94:
        case 95:
        case 102:
        case 104:
            // Timed screen effects; startFx holds the record until each one has played.
            startFx(e);
            break;
        case 11:
        case 98:
            // DEL_EVENT 删去记录 @a；END_EVENT 还结束正在执行的记录
            activeIds += "*" + en.index + "&";
            if (e.id == 98) {
                // Pointing groupIndex past the end makes advanceQueue finish this record once the
                // current group is done; a record must be running when this command runs.
                groupIndex = record.size();
            }
            break;
        case 37:
            runEventGroup(en.index);
            break;
        case 39:
            // GOTO_STATE：GameCanvas 的状态（pendingAction）：0 新游戏，1 回标题，10 读档
            leave(en.index, 21);
            break;
        case 19:
            MapView.open(this, en.index, 0, 0, 0, 2);
            handOver(e);
            break;
        case 51:
            // Restarts on map 0 while keeping the party, bag and task state as they are.
            startGame();
            break;
        case 58:
            initData();
            break;
        case 33:
        case 106:
            // Command 33 goes to ending screen 81 and command 106 to ending screen 82.
            leave(1, e.id == 33 ? 81 : 82);
            break;
        case 34:
            // 游戏结束：黑底上的提示，关掉后回标题
            MenuItem over = new MenuItem(34, "胜败乃兵家常事，大侠请重新来过。", null);
            // The pressed flag makes drawWorld skip the map, so the text shows on black; closeTalk
            // returns to the title for id 34.
            over.pressed = true;
            openTalk(over);
            break;
        }
    }

    // 任务 id（已接受或已完成的）；还没有就接受它
    Skill quest(int id) {
        // Walks both lists through questAt, current tasks first.
        for (int i = 0; i < currentTasks.size() + finishedTasks.size(); i++) {
            if (questAt(i).taskId == id) {
                return questAt(i);
            }
        }
        Skill s = new Skill(this, id);
        currentTasks.addElement(s);
        return s;
    }

    // 行囊中物品 id 的数量（叠放的按 count 计）
    int countItem(int id) {
        int n = 0;
        // Only the page for the item's group is searched.
        Vector list = getItemList(Weapon.getGroup(id, this));
        for (int i = 0; i < list.size(); i++) {
            Weapon w = (Weapon) list.elementAt(i);
            n += w.itemId == id ? w.count : 0;
        }
        return n;
    }

    // 从行囊中拿走 n 个物品 id
    void loseItem(int id, int n) {
        Vector list = getItemList(Weapon.getGroup(id, this));
        // Works back from the end, carrying what is still owed in n. A stack of 3 with n = 5 goes
        // to -2, so n becomes 2, the stack is removed and the search goes on. A stack of 5 with n
        // = 3 leaves 2 and n becomes -2, which ends the loop.
        for (int i = list.size() - 1; i >= 0 && n > 0; i--) {
            Weapon w = (Weapon) list.elementAt(i);
            if (w.itemId == id) {
                w.count -= n;
                n = -w.count;
                if (w.count <= 0) {
                    list.removeElementAt(i);
                }
            }
        }
    }

    // 队伍（heroList）或后备（enemyUnits）中模板为 type 的第一人
    BattleUnit member(int type) {
        for (int i = 0; i < heroList.size() + enemyUnits.size(); i++) {
            // Party members are checked before the reserve, so a party member wins when both hold
            // the same template.
            BattleUnit u = (BattleUnit) (i < heroList.size() ? heroList.elementAt(i) : enemyUnits.elementAt(i - heroList.size()));
            if (u.unitType == type) {
                return u;
            }
        }
        return null;
    }

    // 条件命令是否成立（等级看队伍和后备的所有人，IS_ALLLEVEL_FINE 只看队伍）
    boolean holds(Entity en) {
        int top = 0;
        // low starts at 999 and takes only party levels, so an empty party passes every "lowest
        // level" test.
        int low = 999;
        for (int i = 0; i < heroList.size() + enemyUnits.size(); i++) {
            BattleUnit u = (BattleUnit) (i < heroList.size() ? heroList.elementAt(i) : enemyUnits.elementAt(i - heroList.size()));
            top = Math.max(top, u.level);
            low = i < heroList.size() ? Math.min(low, u.level) : low;
        }
        switch (en.id) {
        case 42:
            return member(en.index) != null;
        case 46:
            return top >= en.index;
        case 47:
            return gold >= en.index;
        case 53:
            return reputation >= en.index;
        case 54:
            return countItem(en.index) > 0;
        case 57:
            return heroList.size() + enemyUnits.size() >= en.index;
        case 75:
            return low >= en.index;
        case 76:
            return countItem(en.x) >= en.y;
        }
        // Every other condition, such as command 79, needs each listed item held in at least its
        // paired count.
        for (int i = 0; i < en.cells.length; i++) {
            if (countItem(en.cells[i]) < en.buffer[i]) {
                return false;
            }
        }
        return true;
    }

    // 定时的画面效果：条目留在 running 里，放完（fxLength 帧）才结束
    void startFx(BaseEntry e) {
        // A new effect replaces the old one, which is dropped from running instead of being waited
        // for.
        if (fx != null) {
            clearPending(fx);
        }
        fx = e;
        fxTime = 0;
        // Length in frames: 60 for flying birds, otherwise 16 unless a case below sets it.
        fxLength = e.id == 102 ? 60 : 16;
        running.addElement(e);
        if (e.id == 65 || e.id == 69) {
            MenuItem m = (MenuItem) e;
            fxImage = Util.loadImage(null, e.id == 65 ? m.text : m.subtitle);
            // For a poem, the text length times the frames per character plus 40: 10 characters at
            // speed 3 last 70 frames.
            fxLength = e.id == 69 ? m.text.length() * Math.max(1, m.maxLength) + 40 : 40;
        } else if (e.id == 89) {
            fxAnim = new Animation(((Entity) e).label);
            // An animation effect lasts one pass through the frames of its chosen action.
            fxLength = Animation.getFrameCount(fxAnim, ((Entity) e).index);
        }
    }

    // 对话框：SPEAK 带说话人的头像和名字，逐字打出（@isskip=T 整页显示）；5、16 是会自己消失的提示，56 是黑屏字幕
    void openTalk(MenuItem m) {
        talk = m;
        running.addElement(m);
        talkLines = Util.wrapText(m.text, canvas.getWidth() - 24, canvas, 0);
        talkPage = 0;
        // 999 shows the whole page at once; only SPEAK entries without the skip flag type out.
        typed = m.id != 0 || m.selected ? 999 : 0;
        // The self-closing prompts, 5 and 16, close after 40 frames on the world screen.
        talkTimer = m.id == 5 || m.id == 16 ? 40 : 0;
        // The speaker comes from the height field when it is set, otherwise from the owner's
        // manId; 0 means no head or name.
        int man = m.height > 0 ? m.height : m.owner != null ? m.owner.manId : 0;
        talkHead = null;
        talkName = "";
        if (m.id == 0 && man > 0 && man < objectDefs.length) {
            talkHead = Util.loadImage(null, objectDefs[man].headPath);
            talkName = objectDefs[man].name;
        }
        // 说话的人转向玩家，@isTurn=F 时不转
        if (m.id == 0 && m.visible && m.owner instanceof Fighter && m.owner != player) {
            // The speaker turns to face the player: 0 and 2 swap and ±1 changes sign, so a player
            // facing right (1) gets a speaker facing left (-1).
            m.owner.facing = player.facing == 0 || player.facing == 2 ? 2 - player.facing : -player.facing;
            Fighter.updateWalkAnim((Fighter) m.owner);
        }
        screenId = 3;
    }

    // 对话框的键：没打完先整页显示，打完翻页，最后一页关闭
    void talkKey() {
        int n = 0;
        // Pages are three lines long; n is the number of characters on the current page.
        for (int i = talkPage * 3; i < talkLines.length && i < talkPage * 3 + 3; i++) {
            n += talkLines[i].length();
        }
        if (typed < n) {
            typed = n;
        } else if (talkPage * 3 + 3 < talkLines.length) {
            talkPage++;
            typed = talk.selected ? 999 : 0;
        } else {
            closeTalk();
        }
    }

    void closeTalk() {
        screenId = 2;
        // The game-over text closes to the title.
        if (talk.id == 34) {
            leave(1, 21);
        }
        clearPending(talk);
        // Clearing the talk entry lets the record carry on at once.
        advanceQueue();
    }

    // 选项：上下选择，确定后执行该选项 @ans 指定的记录
    void choiceKey(int key) {
        int n = choice.lines.length;
        if (keyDir(key) == 0 || keyDir(key) == 2) {
            // Up and down wrap around: with 3 options, pressing up on option 0 gives (0 + 0 - 1 +
            // 3) % 3 = 2.
            choiceIndex = (choiceIndex + keyDir(key) - 1 + n) % n;
        } else if (key == -5 || key == 53 || key == -6 || key == -7) {
            // 返回键选 @endno 那一项
            if (key == -7) {
                // count holds the option picked by the back key.
                choiceIndex = choice.count;
            }
            screenId = 2;
            clearPending(choice);
            // An option with no mapped record just closes the choice, and the record carries on.
            if (choiceIndex < choice.values.length) {
                runEventGroup(choice.values[choiceIndex]);
            }
            advanceQueue();
        }
    }

    // NPCMOVE：沿 PathFinder 找到的路走到目标格（@Isfly 或无路时直走）；@isT 等到达，@isF 镜头跟着走
    void moveNpc(SkillEffect e) {
        Fighter f = who(e.mover);
        // The path search works in tiles from the person's tile to the target tile; flying skips
        // it and leaves path null.
        int[][] path = e.fly ? null : new PathFinder(this, f).findPath(f.baseX / TileMap.tileWidth, f.baseY / TileMap.tileHeight, e.targetX / TileMap.tileWidth, e.targetY / TileMap.tileHeight);
        if (e.waitForArrival) {
            running.addElement(e);
        }
        if (e.follow) {
            follow = f;
        }
        Fighter.setPath(f, path, false);
        // Without a path the person heads straight for the target pixels; with one the current
        // position is passed, and movement comes from the path set just before.
        Fighter.moveToTarget(f, path == null ? e.targetX : f.baseX, path == null ? e.targetY : f.baseY, e.waitForArrival ? e : null, e.follow, 0, unitSize * multiplier);
    }

    // FocusMoveEvent：视野以给定速度移到以目标格为中心处
    void moveFocus() {
        // The goal is the view that centres the target tile, kept inside the map.
        int x = viewOf(focus.targetX, TileMap.tileWidth, canvas.getWidth(), map.mapPixelWidth);
        int y = viewOf(focus.targetY, TileMap.tileHeight, canvas.getHeight(), map.mapPixelHeight);
        // Each axis moves at most speed pixels per frame toward the goal. With speed 4 and a gap
        // of 10 the steps are 4, 4 and 2.
        viewX += Math.max(-focus.speed, Math.min(focus.speed, x - viewX));
        viewY += Math.max(-focus.speed, Math.min(focus.speed, y - viewY));
        // The pan ends only when both axes reach the goal exactly, and then the record resumes.
        if (viewX == x && viewY == y) {
            BlockItem b = focus;
            focus = null;
            clearPending(b);
            advanceQueue();
        }
    }

    // 地图人物的动画：man.txt（objectDefs，按 manId 中的人物编号）→ mapman.txt（spriteDefs）
    Animation getAnimation(ChannelState obj) {
        // manId 0, an id out of range or a missing entry gives null, and Animation.draw then draws
        // nothing.
        if (obj.manId <= 0 || obj.manId >= objectDefs.length || objectDefs[obj.manId] == null) {
            return null;
        }
        int mapManId = objectDefs[obj.manId].mapManId;
        for (int i = 0; i < spriteDefs.length; i++) {
            if (spriteDefs[i].skillId == mapManId) {
                // Each sprite's animation is loaded once and shared by everyone who uses that
                // sprite.
                if (spriteDefs[i].animation == null) {
                    spriteDefs[i].animation = new Animation(spriteDefs[i].name);
                }
                return spriteDefs[i].animation;
            }
        }
        return null;
    }

    Animation getFxAnimation(int state) {
        return null;
    }

    // 人物站在整格上：baseX/baseY 是脚下那格的左上角，占一格
    int checkStep(int dir, int step, int x, int y, Fighter self) {
        if (dir == -1 || dir == 1) {
            // Facing -1 and 1 move along x, while 0 and 2 move y by (dir - 1) * step: up for 0 and
            // down for 2.
            x += dir * step;
        } else {
            y += (dir - 1) * step;
        }
        return checkWalkable(x, y, TileMap.tileWidth, TileMap.tileHeight, self);
    }

    // 0 可走；1 图块挡路（mapValue.txt 的值不为 0，上层图块不算）或出了地图，2 有人，3 有宝箱
    int checkWalkable(int x, int y, int w, int h, ChannelState self) {
        // SET_FLY 的玩家和跟随的人（他们走的是玩家走过的格子）不受阻挡
        if (fly && self == player || fighters.contains(self)) {
            return 0;
        }
        // Checks every tile the rectangle touches; tiles are tested first, so a blocking tile is
        // reported as 1 even when a person stands on it.
        for (int c = x / TileMap.tileWidth; c <= (x + w - 1) / TileMap.tileWidth; c++) {
            for (int r = y / TileMap.tileHeight; r <= (y + h - 1) / TileMap.tileHeight; r++) {
                for (int l = 0; l < map.tileIds.length - 1; l++) {
                    if (c < 0 || r < 0 || c >= map.columns || r >= map.rows || map.getMapTileValue(map.tileIds[l][c][r]) != 0) {
                        return 1;
                    }
                }
            }
        }
        ChannelState[] people = addGroup(mapObjects, player, true);
        for (int i = 0; i < people.length; i++) {
            // The mover itself and hidden people are skipped.
            if (people[i] != self && people[i].enabled && rectsOverlap(x, y, w, h, people[i].baseX, people[i].baseY, TileMap.tileWidth, TileMap.tileHeight)) {
                return 2;
            }
        }
        for (int i = 0; i < itemBoxes.size(); i++) {
            ItemBox b = (ItemBox) itemBoxes.elementAt(i);
            if (rectsOverlap(x, y, w, h, b.x, b.y, TileMap.tileWidth, TileMap.tileHeight)) {
                return 3;
            }
        }
        return 0;
    }

    boolean isInMap(int x, int y) {
        // Pixel bounds of the whole map; mapKey uses it as well as the walk check before a step.
        return x >= 0 && y >= 0 && x < map.mapPixelWidth && y < map.mapPixelHeight;
    }

    void scrollMap(int step) {
        scrollView(-step, 0);
    }

    void scrollMapUp(int step) {
        scrollView(0, -step);
    }

    void scrollMapRight(int step) {
        scrollView(step, 0);
    }

    void scrollMapDown(int step) {
        scrollView(0, step);
    }

    // 视野随推镜头的人物（follow）朝移动方向卷动，直到人物在画面中央或到了地图边
    void scrollView(int dx, int dy) {
        int x = viewOf(follow.baseX, TileMap.tileWidth, canvas.getWidth(), map.mapPixelWidth);
        int y = viewOf(follow.baseY, TileMap.tileHeight, canvas.getHeight(), map.mapPixelHeight);
        // Each axis moves toward the follow target by at most |dx| or |dy| and never past it. For
        // example, with viewX 100, target 90 and dx -4, the new view is max(min(100, 90), 96) =
        // 96. It never moves in the opposite direction.
        viewX = dx < 0 ? Math.max(Math.min(viewX, x), viewX + dx) : Math.min(Math.max(viewX, x), viewX + dx);
        viewY = dy < 0 ? Math.max(Math.min(viewY, y), viewY + dy) : Math.min(Math.max(viewY, y), viewY + dy);
    }

    // 让 pos 处的格子在画面中央的视野位置，不超出地图
    int viewOf(int pos, int tile, int screen, int size) {
        // Example: position 320, 16-pixel tiles, 240-wide screen and 800-wide map give 320 + 8 -
        // 120 = 208. Near the edges it is clamped between 0 and map size minus screen size.
        return Math.max(0, Math.min(pos + tile / 2 - screen / 2, size - screen));
    }

    void centerView() {
        viewX = viewOf(player.baseX, TileMap.tileWidth, canvas.getWidth(), map.mapPixelWidth);
        viewY = viewOf(player.baseY, TileMap.tileHeight, canvas.getHeight(), map.mapPixelHeight);
    }

    // 记下人物到达的位置（按格），替换同一人物在同一地图的旧记录
    void savePosition(int objID, int x, int y, int mapId) {
        // Positions are stored in tiles. A person at pixel (48, 32) on map 3 with 16-pixel tiles
        // is stored as "&<objID>&3,3,2".
        String key = "&" + objID + "&" + mapId + ",";
        for (int i = savedPositions.size() - 1; i >= 0; i--) {
            if (((String) savedPositions.elementAt(i)).startsWith(key)) {
                savedPositions.removeElementAt(i);
            }
        }
        savedPositions.addElement(key + x / TileMap.tileWidth + "," + y / TileMap.tileHeight);
    }

    boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Uses strict comparisons, so rectangles that only touch edges do not overlap: tiles at x
        // = 0 and x = 16, each 16 wide, do not collide.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // ---- 世界地图（MapView）调用
    void tick() {
        IntroScreen.refreshScreen();
    }

    // 载入地图：先清掉上一张地图的人物、区域、宝箱和事件，玩家放到 (x, y) 面向 dir，再读地图文件和 rs/ss/es 脚本
    void loadMap(int mapId, int x, int y, int dir) {
        currentMapId = mapId;
        playerX = x;
        playerY = y;
        // The player is created only once; later loads move the same object.
        if (player == null) {
            player = new Fighter(this, x, y, 0, unitSize * multiplier, 1, 1, 1);
        }
        player.baseX = x;
        player.baseY = y;
        player.facing = dir;
        player.actionState = Fighter.STATE_IDLE;
        player.current = null;
        Fighter.updateWalkAnim(player);
        // Leftover waits, queued records, camera pans and effects from the previous map are
        // dropped.
        running.removeAllElements();
        away.removeAllElements();
        recordQueue.removeAllElements();
        record = null;
        focus = null;
        fx = null;
        movie = quake = bomb = false;
        // Followers are stacked on the player's new tile and stop moving.
        for (int i = 0; i < fighters.size(); i++) {
            ((Fighter) fighters.elementAt(i)).baseX = x;
            ((Fighter) fighters.elementAt(i)).baseY = y;
            ((Fighter) fighters.elementAt(i)).actionState = Fighter.STATE_IDLE;
        }
        stepping = false;
        maxEnemies = 0;
        noAttack = false;
        showShadow = false;
        canRelive = true;
        mapName = "";
        battleBackground = "";
        spawnParticles(0, null);
        map = new TileMap("/maps/" + mapId + "map");
        loadPeople();
    }

    // 按任务的进展读入这张地图的人物、区域、宝箱和精灵（REINIT_SENCE_EVENT 用它立刻重读）
    void loadPeople() {
        player.records = null;
        mapObjects = null;
        mapSprites = null;
        areas.removeAllElements();
        itemBoxes.removeAllElements();
        encounters.removeAllElements();
        MapEventLoader loader = new MapEventLoader(this);
        loader.loadRsScript(currentMapId);
        loader.loadSsScript(currentMapId);
        loader.loadEsScript(currentMapId);
        // Starting inside an area counts as already being there, so that area fires only after the
        // player leaves and comes back.
        inArea = areaAt();
    }

    // 进入地图：地图画面、视野对准玩家、地图音乐，然后执行各人物和区域的 @auto 记录
    void enterMap() {
        screenId = 2;
        centerView();
        resources.playTrack(2);
        // Auto records are queued in order: scripted people, then the player, then the areas.
        ChannelState[] all = addGroup(mapObjects, player, true);
        for (int i = 0; i < all.length + areas.size(); i++) {
            Vector v = findUnvisited((i < all.length ? all[i] : (ChannelState) areas.elementAt(i - all.length)).records);
            for (int j = 0; j < v.size(); j++) {
                // Only records marked "1" and not yet run start by themselves when the map is
                // entered.
                if (((Vector) v.elementAt(j)).elementAt(1).equals("1")) {
                    recordQueue.addElement(v.elementAt(j));
                }
            }
        }
        advanceQueue();
    }

    static void resetState() {
    }

    // 大地图上按住方向键时光标一直移动
    void updateMapView() {
        // keyDir 9 means no direction is held, so the cursor keeps moving only while a direction
        // is held down.
        if (MapView.instance != null && keyDir(heldKey) != 9) {
            MapView.instance.handleKey(heldKey);
        }
        if (MapView.instance != null) {
            MapView.instance.update();
        }
    }

    // 大地图上右软键返回地图
    void onKey(int keyCode) {
        if (keyCode == -7 && screenId == 72) {
            MapView.closeMap();
        }
    }

    void handleZeroKey() {
    }

    boolean tryEvolve() {
        return true;
    }

    void showNextEvolve() {
    }

    void redrawView() {
    }

    void setSuspended(boolean suspended) {
    }

    void releaseAnimations() {
    }

    // ---- 地图画面（画面 2）、对话（3）、选项（12）
    int viewX = 0;
    int viewY = 0;
    // 推动镜头的人物：玩家，或 @isF=T 的 NPCMOVE 所移动的人物
    Fighter follow;
    boolean stepping = false;
    int heldKey = 0;
    Trigger inArea;
    // 正在执行的记录、下一组的位置、正在进行的条目、等着执行的记录
    Vector record;
    int groupIndex = 0;
    Vector running = new Vector();
    Vector recordQueue = new Vector();
    MenuItem talk;
    String[] talkLines;
    int talkPage = 0;
    int typed = 0;
    int talkTimer = 0;
    Image talkHead;
    String talkName = "";
    NamedEntry choice;
    int choiceIndex = 0;
    BlockItem focus;
    boolean movie = false;
    // 交出去、等玩家回到地图的条目（handOver）
    Vector away = new Vector();
    // 画面效果：震动、爆炸（开关），定时的效果 fx 放了 fxTime 帧、共 fxLength 帧；SET_FLY 穿过一切，ISFASTER 的步长
    boolean quake = false;
    boolean bomb = false;
    BaseEntry fx;
    int fxTime = 0;
    int fxLength = 0;
    Image fxImage;
    Animation fxAnim;
    boolean fly = false;
    int faster = 0;
    Vector weather = new Vector();

    static int keyDir(int key) {
        // Maps up, down, left and right (the arrow codes or number keys 2, 8, 4 and 6) to 0, 2, -1
        // and 1, the same values used for facing; anything else gives 9.
        return key == -1 || key == 50 ? 0 : key == -2 || key == 56 ? 2 : key == -3 || key == 52 ? -1 : key == -4 || key == 54 ? 1 : 9;
    }

    // 玩家、脚本中的角色和精灵
    ChannelState[] everyone() {
        // Order: scripted people, the player, sprites, then followers; drawWorld sorts its own
        // copy by y.
        ChannelState[] all = addGroup(mapObjects, player, true);
        for (int i = 0; mapSprites != null && i < mapSprites.length; i++) {
            all = addGroup(all, mapSprites[i], false);
        }
        for (int i = 0; i < fighters.size(); i++) {
            all = addGroup(all, (ChannelState) fighters.elementAt(i), false);
        }
        return all;
    }

    // 地图上的键：方向键先转向再走一格，确定键对面前的人说话或打开宝箱，左软键打开菜单
    void mapKey(int key) {
        int dir = keyDir(key);
        // Keys do nothing while a record runs or while the player is still moving.
        if (record != null || player.actionState != Fighter.STATE_IDLE) {
            return;
        }
        // Non-direction keys use the current facing, so the confirm key looks at the tile in
        // front. A player at (32, 48) facing right with 16-pixel tiles checks (48, 48).
        int d = dir == 9 ? player.facing : dir;
        int x = player.baseX + (d == -1 || d == 1 ? d * TileMap.tileWidth : 0);
        int y = player.baseY + (d == 0 || d == 2 ? (d - 1) * TileMap.tileHeight : 0);
        if (dir != 9) {
            player.facing = dir;
            Fighter.updateWalkAnim(player);
            if (checkWalkable(x, y, TileMap.tileWidth, TileMap.tileHeight, player) == 0 && isInMap(x, y)) {
                follow = player;
                player.pushing = true;
                // 跟随的人走到前一个人（第一个跟着玩家）原来的格子
                for (int i = 0; i < fighters.size(); i++) {
                    // Each follower heads for the tile of the one ahead, read before the player's
                    // move below; the first follower takes the player's old tile.
                    ChannelState ahead = i == 0 ? player : (ChannelState) fighters.elementAt(i - 1);
                    Fighter.moveTo((Fighter) fighters.elementAt(i), ahead.baseX, ahead.baseY);
                    ((Fighter) fighters.elementAt(i)).moveStep = Math.max(2, faster);
                }
                Fighter.moveTo(player, x, y);
                player.moveStep = Math.max(2, faster);
                // Tells updateWorld to handle encounters and areas once the step is finished.
                stepping = true;
            }
        } else if (key == -5 || key == 53) {
            for (int i = 0; mapObjects != null && i < mapObjects.length; i++) {
                // Only the first visible person on the tile in front is spoken to.
                if (mapObjects[i].enabled && rectsOverlap(x, y, TileMap.tileWidth, TileMap.tileHeight, mapObjects[i].baseX, mapObjects[i].baseY, TileMap.tileWidth, TileMap.tileHeight)) {
                    runFirst(mapObjects[i]);
                    return;
                }
            }
            for (int i = 0; i < itemBoxes.size(); i++) {
                ItemBox b = (ItemBox) itemBoxes.elementAt(i);
                // A box is opened only on an exact tile match with the tile in front.
                if (b.x == x && b.y == y) {
                    openBox(b);
                }
            }
        } else if (key == -6) {
            openGameMenu();
        }
    }

    // 打开宝箱：物品放进行囊并提示，openedBoxes 记下箱子，箱子从地图上拿走
    void openBox(ItemBox b) {
        // Recording the box in openedBoxes stops it coming back on later loads, even when it was
        // empty.
        itemBoxes.removeElement(b);
        openedBoxes += "*" + b.boxID + "&";
        if (b.item != null) {
            addItem(b.item);
            showNotice("获得" + Weapon.getTitle(b.item, b.item.itemId, this), null);
        } else {
            showNotice("宝箱是空的", null);
        }
    }

    Trigger areaAt() {
        for (int i = 0; i < areas.size(); i++) {
            Trigger t = (Trigger) areas.elementAt(i);
            // Tests the player's top-left pixel as a 1x1 point against each area; the first area
            // that contains it wins.
            if (rectsOverlap(player.baseX, player.baseY, 1, 1, t.baseX, t.baseY, t.width, t.height)) {
                return t;
            }
        }
        return null;
    }

    // 玩家走进一个区域（有 @dir 时还要面朝那边）就执行它的记录
    void enterArea() {
        Trigger a = areaAt();
        Trigger was = inArea;
        inArea = a;
        // Fires only when the area changes. An empty dir means any facing, otherwise the player's
        // facing must match it.
        if (a != null && a != was && (a.dir.equals("") || a.dir.equals("" + player.facing))) {
            runFirst(a);
        }
    }

    // 每一帧：人物动作，玩家走完一格（遇敌、区域，按住方向键就接着走），镜头移动，对话打字和计时，天气
    void updateWorld() {
        if (away.size() > 0) {
            // Entries handed to other screens end on the first world frame after the player comes
            // back.
            for (int i = 0; i < away.size(); i++) {
                clearPending((BaseEntry) away.elementAt(i));
            }
            away.removeAllElements();
            advanceQueue();
        }
        if (fx != null && ++fxTime >= fxLength) {
            // TELEPORT：闪完之后人物消失（或出现）
            BaseEntry b = fx;
            fx = null;
            if (b.id == 94) {
                // TELEPORT flips the owner's visibility once its flashing ends.
                who(((Entity) b).owner).enabled ^= true;
            }
            clearPending(b);
            advanceQueue();
        }
        ChannelState[] all = everyone();
        for (int i = 0; i < all.length; i++) {
            // Every element is cast to Fighter, so everything on the map is animated through
            // Fighter.update.
            Fighter.update((Fighter) all[i]);
        }
        if (stepping && player.actionState == Fighter.STATE_IDLE) {
            stepping = false;
            // An encounter is checked before the area, but checkEncounter skips any step that ends
            // inside an area.
            checkEncounter();
            enterArea();
            // Walking continues only if the encounter or area left the map screen showing.
            if (screenId == 2 && keyDir(heldKey) != 9) {
                mapKey(heldKey);
            }
        }
        if (focus != null) {
            moveFocus();
        }
        if (screenId == 3) {
            typed++;
            // Self-closing prompts count down only while the talk screen is showing.
            if (talkTimer > 0 && --talkTimer == 0) {
                closeTalk();
            }
        }
        for (int i = 0; i < weather.size(); i++) {
            Object o = weather.elementAt(i);
            if (o instanceof Particle) {
                ((Particle) o).step();
                // A raindrop that has landed shows its splash for a few ticks and is then replaced
                // with a new drop.
                if (((Particle) o).finishedTicks > 3) {
                    weather.setElementAt(new Particle(), i);
                }
            } else if (((Bullet) o).isOutside(viewX, viewY)) {
                // A flake that leaves the view comes back at the top.
                weather.setElementAt(flake(0), i);
            }
        }
    }

    void drawTiles(Graphics g, boolean top) {
        // Draws only the columns and rows the view covers, up to the map's edge; viewX and viewY
        // are never below zero after viewOf.
        for (int c = viewX / TileMap.tileWidth; c <= (viewX + canvas.getWidth()) / TileMap.tileWidth && c < map.columns; c++) {
            for (int r = viewY / TileMap.tileHeight; r <= (viewY + canvas.getHeight()) / TileMap.tileHeight && r < map.rows; r++) {
                if (top) {
                    map.drawTopLayer(g, c * TileMap.tileWidth - viewX, r * TileMap.tileHeight - viewY, c, r);
                } else {
                    map.drawAllLayers(g, c * TileMap.tileWidth - viewX, r * TileMap.tileHeight - viewY, c, r);
                }
            }
        }
    }

    // 地图：人物下面的图层、宝箱、人物（按 y 从上往下）、上层图层、天气、暗色、电影黑边；再画对话框或选项
    void drawWorld(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // Alternates between -3 and +3 pixels on successive frames while the quake is on.
        int shake = quake ? frameCount % 2 * 6 - 3 : 0;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.translate(shake, 0);
        // The map is hidden behind the game-over text and the black subtitle (56), so they show on
        // black.
        if (screenId != 3 || !talk.pressed && talk.id != 56) {
            drawTiles(g, false);
            g.setColor(0x8b5a2b);
            for (int i = 0; i < itemBoxes.size(); i++) {
                ItemBox b = (ItemBox) itemBoxes.elementAt(i);
                g.fillRect(b.x - viewX + 2, b.y - viewY + 4, TileMap.tileWidth - 4, TileMap.tileHeight - 6);
            }
            ChannelState[] all = everyone();
            for (int i = 0; i < all.length; i++) {
                // Moves the smallest remaining y into slot i before slot i is drawn, so people are
                // drawn from top to bottom and lower ones overlap higher ones.
                for (int j = i + 1; j < all.length; j++) {
                    if (all[j].baseY < all[i].baseY) {
                        ChannelState o = all[i];
                        all[i] = all[j];
                        all[j] = o;
                    }
                }
                // SHINE、TELEPORT 的人物一闪一闪，THRILL 的人物发抖
                boolean me = fx instanceof Entity && ((Entity) fx).owner == all[i];
                // The owner of SHINE or TELEPORT disappears for two frames out of every four;
                // THRILL (95) is always drawn but shaken.
                if (all[i].enabled && !(me && fx.id != 95 && fxTime % 4 < 2)) {
                    // The sprite's feet sit at the bottom centre of its tile; a THRILL target
                    // shifts -2 and +2 pixels on alternate frames, and facing -1 draws it
                    // mirrored.
                    Animation.draw(getAnimation(all[i]), g, all[i].baseX + TileMap.tileWidth / 2 - viewX + (me && fx.id == 95 ? fxTime % 2 * 4 - 2 : 0), all[i].baseY + TileMap.tileHeight - viewY, all[i].lastRow, all[i].idle, all[i].facing == -1);
                }
            }
            drawTiles(g, true);
            g.setColor(0xc0d0ff);
            for (int i = 0; i < weather.size(); i++) {
                Object o = weather.elementAt(i);
                if (o instanceof Bullet) {
                    ((Bullet) o).draw(g, viewX, viewY);
                } else if (((Particle) o).finished) {
                    g.drawArc(((Particle) o).posX - 3, ((Particle) o).posY - 1, 6, 3, 0, 360);
                } else {
                    g.drawLine(((Particle) o).posX, ((Particle) o).posY, ((Particle) o).posX - 3, ((Particle) o).posY - 6);
                }
            }
            if (showShadow) {
                // A full-screen layer in black with alpha 0x90.
                fillTiledRect(g, 0, 0, w, h, 0x90000000);
            }
            if (movie) {
                g.setColor(0);
                g.fillRect(0, 0, w, 24);
                g.fillRect(0, h - 24, w, 24);
            }
        }
        drawFx(g, w, h);
        g.translate(-shake, 0);
        if (screenId == 3) {
            drawTalk(g);
        } else if (screenId == 12) {
            drawChoice(g);
        }
    }

    // 画面效果，画在地图上、对话框下（缺图时图片和动画是空白的，时间和动作照常）
    void drawFx(Graphics g, int w, int h) {
        for (int i = 0; bomb && i < 3; i++) {
            // 爆炸：随机位置的火团
            int r = 8 + Util.randomInt(random, 24);
            g.setColor(i == 0 ? 0xffffff : 0xff8000);
            g.fillArc(Util.randomInt(random, w) - r, Util.randomInt(random, h) - r, 2 * r, 2 * r, 0, 360);
        }
        Entity en = fx instanceof Entity ? (Entity) fx : null;
        MenuItem m = fx instanceof MenuItem ? (MenuItem) fx : null;
        // Progress of the current effect from 0 to 100 percent; Math.max avoids dividing by zero
        // when the length is 0.
        int p = fxTime * 100 / Math.max(1, fxLength);
        g.setColor(0xffffff);
        switch (fx == null ? -1 : fx.id) {
        case 10:
            // 闪屏
            if (fxTime % 4 < 2) {
                g.fillRect(0, 0, w, h);
            }
            break;
        case 61:
            // 刀光：一道白光从左上斜劈到右下
            for (int i = 0; i < 4; i++) {
                // Four one-pixel lines sweep from x = -w to x = w at the top as progress goes from
                // 0 to 100.
                g.drawLine(p * w * 2 / 100 - w + i, 0, p * w * 2 / 100 + i, h);
            }
            break;
        case 62:
            // 转场：四种黑幕之一，渐渐盖满画面
            g.setColor(0);
            // Index 0 covers from the top down, 2 grows from the vertical middle, 1 from the left,
            // and 3 from the horizontal middle.
            if (en.index % 2 == 0) {
                g.fillRect(0, en.index == 0 ? 0 : (h - p * h / 100) / 2, w, p * h / 100);
            } else {
                g.fillRect(en.index == 1 ? 0 : (w - p * w / 100) / 2, 0, p * w / 100, h);
            }
            break;
        case 65:
            if (fxImage != null) {
                g.drawImage(fxImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
        case 69:
            // 诗句：黑底（或 @path 的图）上按 @speed（每字的帧数）逐字打出
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            if (fxImage != null) {
                g.drawImage(fxImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            String[] lines = Util.wrapText(m.text, w - 40, canvas, 0);
            // Shows one more character each time speed frames pass.
            drawTyped(g, lines, 0, lines.length, fxTime / Math.max(1, m.maxLength), 20, h / 3);
            break;
        case 89:
            Animation.draw(fxAnim, g, en.x, en.y, en.index, fxTime, false);
            break;
        case 102:
            // 飞鸟：@a 只鸟从右往左飞过
            g.setColor(0x202020);
            for (int i = 0; i < en.index; i++) {
                // Birds fly from the right edge to 200 pixels past the left edge, 24 pixels apart;
                // heights follow 40 + (i * 37) % 90, giving 40, 77, 114 and then 61.
                int x = w - p * (w + 200) / 100 + i * 24;
                int y = 40 + i * 37 % 90;
                g.drawLine(x, y, x + 5, y + 4);
                g.drawLine(x + 5, y + 4, x + 10, y);
            }
            break;
        case 104:
            // 黑幕向右（@rightopen=true）或向左拉开
            g.setColor(0);
            // Index 1 slides the curtain to the right and any other value slides it to the left.
            g.fillRect(en.index == 1 ? p * w / 100 : -p * w / 100, 0, w, h);
            break;
        }
    }

    // 对话框在下方，头像和名字在框的左上；自动提示在上方，游戏中提示和黑屏字幕在中间
    void drawTalk(Graphics g) {
        int fh = GameCanvas.smallFont.getHeight();
        int h = 3 * fh + 16;
        // The self-closing prompt 5 sits at the top, SPEAK at the bottom, and everything else in
        // the middle.
        int y = talk.id == 5 ? 10 : talk.id == 0 ? canvas.getHeight() - h - 4 : (canvas.getHeight() - h) / 2;
        if (talk.id != 56) {
            drawFramedPanel(g, 4, y, canvas.getWidth() - 8, h);
            drawParchment(g, 4, y, canvas.getWidth() - 8, h);
        }
        if (talkHead != null) {
            g.drawImage(talkHead, 8, y - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        drawLabel(g, talkName, talkHead == null ? 10 : 12 + talkHead.getWidth(), y - fh - 2);
        // Only the current page's three lines are drawn, with typed counting characters from the
        // page's first line.
        drawTyped(g, talkLines, talkPage * 3, 3, typed, 12, y + 8);
    }

    // 逐字打出：lines 从 first 起最多 count 行，一共显示 left 个字
    static void drawTyped(Graphics g, String[] lines, int first, int count, int left, int x, int y) {
        for (int i = 0; i < count && first + i < lines.length; i++) {
            String s = lines[first + i];
            // left is shared across lines: lines "abcd" and "efg" with left 6 draw "abcd" and
            // "ef". Negative values draw nothing.
            drawLabel(g, s.substring(0, Math.max(0, Math.min(left, s.length()))), x, y + i * GameCanvas.smallFont.getHeight());
            left -= s.length();
        }
    }

    void drawChoice(Graphics g) {
        int fh = GameCanvas.smallFont.getHeight();
        // One line of height is added for the choice's title above the options.
        int h = (choice.lines.length + 1) * fh + 16;
        int y = canvas.getHeight() - h - 4;
        drawFramedPanel(g, 4, y, canvas.getWidth() - 8, h);
        drawParchment(g, 4, y, canvas.getWidth() - 8, h);
        drawLabel(g, choice.name, 12, y + 8);
        for (int i = 0; i < choice.lines.length; i++) {
            drawLabel(g, (i == choiceIndex ? "> " : "  ") + choice.lines[i], 20, y + 8 + (i + 1) * fh, i == choiceIndex ? 0xffffff : 0xfff288, 0x085965);
        }
    }

    // ---- 战斗（BattleScreen、BattleUnit）用到的成员
    static int attackMaxMan = 3;
    static int gradeLevel = 0;
    static int frameIndex = 0;
    static int battleType = 0;
    static boolean promptActive = false;
    static boolean autoMode = false;
    static Image numberImage;
    static String[] dialogLines;
    static String[] messageLines;
    static String cachedText;
    static Vector chatLog;
    int phase = 0;
    int slideOffset = 0;
    int slideMax = 0;
    int returnMode = 0;
    int selectionMode = 0;
    BattleUnit[] heroes;
    BattleUnit[] rightLine;
    BattleUnit[] partyUnits;
    BattleUnit[] selectedTargets;
    BattleUnit equipSlotC;
    BattleUnit rightTarget;
    BattleUnit selectedUnit;
    int[] offsetsA;
    int[] offsetsB;
    int[] colShift;
    int[] enemyShift;
    int targetX = 0;
    int targetY = 0;
    int actorX = 0;
    int actorY = 0;
    int floatOffset = 0;
    int pageOffset = 0;
    int targetIndex = 0;
    int targetMode = 0;
    int menuIndex = 0;
    int selectedIndex = 0;
    int scrollIndex = 0;
    int actionDelay = 0;
    int turnResult = 0;
    int tutorialKey = 0;
    // 宝物特技的 id 范围（不含两端）
    int partyFirst = 17;
    int partyLast = 24;
    boolean flashScreen = false;
    boolean targetingEnemies = false;
    boolean visible = false;
    boolean menuHidden = false;
    boolean inputLock = false;
    boolean pausedFlag = false;
    // 必杀的一次免费使用：只有新游戏和短信购买成功给（读档、重开都不给）
    boolean battleActive = false;
    boolean fixedBattle = false;
    boolean showSelection = false;
    String[] commands;
    String[] menuLabels;
    String message;
    String messageText;
    BaseEntry currentTarget;
    Vector actionQueue = new Vector();
    // 本回合的战斗信息
    Vector actions = new Vector();
    Vector reinforcements = new Vector();
    Vector partyList = new Vector();
    Vector heroList = new Vector();
    Vector damageLog = new Vector();
    Vector rescuableUnits = new Vector();
    Vector pendingHits = new Vector();
    Object itemSelection;
    Object itemDetail;
    Image backgroundImage;
    Image iconSheet;
    Image missImage;
    Image panelImage;
    Animation battleHud;
    Animation spinner;
    Animation deathAnimation;
    Animation dustAnimation;
    Animation dashAnimation;
    Animation hitAnimation;
    Animation counterAnimation;
    Animation recoverAnimation;
    Animation guardAnimation;
    Animation selectAnimation;
    Animation highlightAnimation;

    // 伤害（红）或恢复（绿）的数字
    static void drawSignedScore(Graphics g, int value, int x, int y) {
        // Positive values are green with a '+' sign; zero and negative values are red.
        Util.drawShadowText(g, value > 0 ? "+" + value : String.valueOf(value), x, y, value > 0 ? 0x40ff40 : 0xff4040, 0);
    }

    // 半透明的底（color 带 alpha）
    static void fillTiledRect(Graphics g, int x, int y, int w, int h, int color) {
        // Builds a fresh w*h pixel array on every call; the top byte of color is used as alpha
        // because processAlpha is true.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, 0);
    }

    // 屏幕下方的单位信息（我方在左，敌方在右），上面一行是最新的战斗信息；指令菜单中还写出当前指令
    void drawUnitPanel(Graphics g, BattleUnit u, int side) {
        if (u == null) {
            return;
        }
        int w = canvas.getWidth();
        int y = canvas.getHeight() - 56;
        // Our side takes the left half and the enemy the right half; the log line above always
        // starts at the left edge.
        int x = side == -1 ? 0 : w / 2;
        drawPanel(g, x, y, w / 2, 56);
        drawLabel(g, u.title + " LV" + u.level, x + 4, y + 2);
        drawLabel(g, "气血 " + u.hp + "/" + u.maxHpCap, x + 4, y + 20, 0xffffff, 0);
        drawLabel(g, "内力 " + u.mpValue + "/" + u.maxMp, x + 4, y + 38, 0xffffff, 0);
        if (actions.size() > 0) {
            drawLabel(g, (String) actions.lastElement(), 4, y - 18, 0xffffff, 0);
        }
        // The command name shows only on our side during command choice (phase 1) on screen 16,
        // while the menu is visible and not hidden.
        if (phase == 1 && side == -1 && visible && !menuHidden && screenId == 16) {
            String s = "< " + commands[menuIndex] + " >";
            drawLabel(g, s, (w - GameCanvas.smallFont.stringWidth(s)) / 2, canvas.getHeight() / 2 - 18);
        }
    }

    // 文字框：战斗教学的对白或胜利的结算
    void drawMessage(Graphics g) {
        int lh = GameCanvas.smallFont.getHeight();
        int h = dialogLines.length * lh + 16;
        // The box sits 76 pixels above the bottom, clear of the 56-pixel unit panel and its log
        // line.
        int y = canvas.getHeight() - 76 - h;
        drawFramedPanel(g, 10, y, canvas.getWidth() - 20, h);
        drawParchment(g, 10, y, canvas.getWidth() - 20, h);
        for (int i = 0; i < dialogLines.length; i++) {
            drawLabel(g, dialogLines[i], 20, y + 8 + i * lh);
        }
    }


    void updateTyping() {
    }

    // 对白框上按键：进入教学的下一步
    void handleDialogKey(int key) {
        // The lines are cleared before the next step so that step can set new ones.
        dialogLines = null;
        game.advanceEvent();
    }

    void handleKey(int key) {
    }

    // 战斗教学的一步：0 对白，1 按键提示（tutorialKey 为要按的键），2 菜单提示，4 指示框，5 等待回合数
    void refreshEvent(BaseEntry event) {
        switch (event.id) {
        case 0:
            dialogLines = Util.wrapText(((MenuItem) event).text, canvas.getWidth() - 40, canvas, 0);
            inputLock = true;
            break;
        case 1:
            message = ((MenuItem) event).text;
            // The height field is reused to hold the key that this tutorial step waits for.
            tutorialKey = ((MenuItem) event).height;
            inputLock = true;
            break;
        case 2:
            messageText = ((Entity) event).label;
            break;
        case 4:
            game.highlightRect = ((MenuItem) event).values;
            game.slideFrames = 5;
            break;
        case 5:
            game.waitTurns = Integer.parseInt(((Entity) event).label);
            break;
        }
    }

    void advanceAuto() {
    }

    void queueMessage(String s) {
        actions.addElement(s);
    }

    String unitLabel(BattleUnit u, boolean marked) {
        return u.title;
    }

    // 该方（true 为我方）是否还有存活的单位
    boolean hasAliveSide(boolean heroSide) {
        BattleUnit[] units = heroSide ? heroes : rightLine;
        for (int i = 0; i < units.length; i++) {
            // Empty slots are skipped, so a line with fewer than attackMaxMan units still works.
            if (units[i] != null && units[i].alive) {
                return true;
            }
        }
        return false;
    }

    // 胜利：经验按 damageLog 的出力分给英雄（可升级），金钱，模板 @item 的掉落（id&几率），捕兽网收服怪物；结果显示在文字框里
    void onBattleWin() {
        // Keeps the rewards from being given twice once the victory summary is showing.
        if (phase == 12) {
            return;
        }
        phase = 12;
        Vector lines = new Vector();
        lines.addElement("战斗胜利！");
        int exp = 0;
        int money = 0;
        for (int i = 0; i < fightEnemies.size(); i++) {
            BattleUnit u = (BattleUnit) fightEnemies.elementAt(i);
            // Only defeated enemies give rewards.
            if (u.alive) {
                continue;
            }
            // Integer division comes before the level multiply: a tier value of 250 at level 3
            // gives 25 * 3 = 75 experience and 6 * 3 = 18 gold.
            exp += BattleUnit.getTierValue(u.unitType, this) / 10 * u.level;
            money += BattleUnit.getTierValue(u.unitType, this) / 40 * u.level;
            int[][] drops = BattleUnit.getDrops(u.unitType, this);
            for (int k = 0; drops != null && k < drops.length; k++) {
                if (Util.randomInt(random, 100) < drops[k][1]) {
                    addItem(createObject(drops[k][0]));
                    lines.addElement("获得 " + Weapon.getTitle(null, drops[k][0], this));
                }
            }
            Vector nets = getItemList(1);
            for (int k = 0; k < nets.size(); k++) {
                Weapon net = (Weapon) nets.elementAt(k);
                // The first net in bag page 1 is spent for each defeated enemy, whether or not the
                // capture succeeds.
                if (net.itemId >= 160 && net.itemId <= 163) {
                    tickObject(net);
                    // A captured monster is revived at full health and joins the reserve, not the
                    // active party.
                    if (game.rollCapture(net, u)) {
                        u.alive = true;
                        u.hp = u.maxHpCap;
                        enemyUnits.addElement(u);
                        lines.addElement("收服了 " + u.title);
                    }
                    break;
                }
            }
        }
        gold += money;
        lines.addElement("获得经验 " + exp + "，金钱 " + money);
        int[] share = new int[heroList.size()];
        // total starts at the party size and each share adds 1 below, so the division never hits
        // zero and even a hero with no logged output gets a little. With damage 30, 10 and 0 and
        // 100 experience: total 43, giving 72, 25 and 2.
        int total = share.length;
        for (int i = 0; i < damageLog.size(); i++) {
            int[] d = (int[]) damageLog.elementAt(i);
            // d[0] is an index into heroList and d[1] is the amount; entries with a negative index
            // are left out of the shares.
            if (d[0] >= 0) {
                share[d[0]] += d[1];
                total += d[1];
            }
        }
        for (int i = 0; i < share.length; i++) {
            BattleUnit u = (BattleUnit) heroList.elementAt(i);
            u.experience += exp * (share[i] + 1) / total;
            // A hero can rise several levels at once, and each level gets its own line in the
            // summary.
            while (u.experience >= u.requiredExp) {
                BattleUnit.levelUp(u, false);
                lines.addElement(u.title + " 升到 " + u.level + " 级");
            }
        }
        dialogLines = new String[lines.size()];
        lines.copyInto(dialogLines);
        reinforcements.removeAllElements();
        rightTarget = null;
    }

    // 全军覆没：有失败事件组时英雄以 1 点气血复活并执行它，否则游戏结束回到标题
    void onBattleLose() {
        // The lose record is started first; the heroes are then revived at no less than 1 health,
        // but only when such a record exists.
        endBattle(loseRecord);
        for (int i = 0; loseRecord >= 0 && i < heroList.size(); i++) {
            BattleUnit u = (BattleUnit) heroList.elementAt(i);
            u.alive = true;
            u.hp = Math.max(u.hp, 1);
        }
        if (loseRecord < 0) {
            canvas.pendingAction = 1;
            canvas.pendingScreenId = 21;
        }
    }

    // 逃跑成功
    void endBattleEffects() {
        endBattle(-1);
        showNotice("逃跑成功", null);
    }

    // 援军：取出第一个后备敌人，在行动条上顶替一个阵亡的敌人
    BattleUnit pickTarget(Vector pool, BattleUnit[] line, Vector queue) {
        if (pool.size() == 0) {
            return null;
        }
        BattleUnit u = (BattleUnit) pool.elementAt(0);
        pool.removeElementAt(0);
        // The newcomer takes the first slot of a fallen unit outside the party, and its bar
        // position. When there is no such slot it is returned without being placed.
        for (int i = 0; i < partyUnits.length; i++) {
            if (!partyUnits[i].alive && heroList.indexOf(partyUnits[i]) < 0) {
                u.barX = partyUnits[i].barX;
                partyUnits[i] = u;
                break;
            }
        }
        return u;
    }

    // 战术（画面 118）：frameIndex 为光标
    void openTactics() {
        history.addElement(String.valueOf(screenId) + "@" + 0);
        screenId = 118;
        frameIndex = animIndex;
    }

    static final String[] TACTICS = {"战术风：敏捷提升", "战术林：每回合恢复气血", "战术火：附加力量伤害", "战术山：防御提升"};

    void drawTactics(Graphics g) {
        int lh = GameCanvas.smallFont.getHeight();
        drawFramedPanel(g, 20, 80, canvas.getWidth() - 40, lh * 4 + 20);
        drawParchment(g, 20, 80, canvas.getWidth() - 40, lh * 4 + 20);
        for (int i = 0; i < 4; i++) {
            drawLabel(g, TACTICS[i], 44, 90 + i * lh, i == animIndex ? 0xffffff : 0xfff288, 0);
        }
        g.drawImage(cursorImage, 28, 90 + frameIndex * lh + 2, 0);
        drawCornerButtons(g, true, true);
    }

    void onTacticKey(int key) {
        if (key == -1 || key == 50) {
            // Adding 3 modulo 4 steps up with wrap-around, so moving up from 0 gives 3.
            frameIndex = (frameIndex + 3) % 4;
        } else if (key == -2 || key == 56) {
            frameIndex = (frameIndex + 1) % 4;
        } else if (key == -5 || key == -6 || key == 53) {
            // Confirming stores the tactic and recalculates every member's stats with it.
            animIndex = frameIndex;
            for (int i = 0; i < heroList.size(); i++) {
                BattleUnit.refresh((BattleUnit) heroList.elementAt(i));
            }
            advanceMessage();
        } else if (key == -7) {
            advanceMessage();
        }
    }

    // 行囊（只有物品页）和商店都用画面 74 的 ItemShopScreen，战斗中 game 不为空
    void openBag() {
        openShop();
        itemCtx.showAllItems();
    }

    // 商店（事件 27/28/29、战斗里的商城）；行囊也从这里开
    void openShop() {
        history.addElement(String.valueOf(screenId) + "@" + 0);
        shadowImage = Util.loadImage(shadowImage, "/ui/shadow.png");
        itemCtx = new ItemShopScreen(this, canvas, 0);
        animStep = 0;
        screenId = 74;
    }

    // 用掉一件物品：数量减一，用完从行囊移除
    void tickObject(Weapon item) {
        if (--item.count <= 0) {
            // A stack is removed from its bag page when its count reaches zero.
            getItemList(Weapon.getGroup(item.itemId, this)).removeElement(item);
        }
    }

    // 出力：伤害或恢复的量
    int calcHpDelta(BattleUnit source, int amount, BattleUnit target) {
        // Always positive, whether amount is damage (negative) or healing.
        return Math.abs(amount);
    }

    // 一个人的状态页（画面 20）：队伍里选的人、剧本要看的人、战斗中换人菜单的“状态属性”
    void showUnitStatus(BattleUnit u) {
        // A new status screen is made for each view, so no state carries over from the last one.
        charScreen = new CharacterScreen(this);
        charScreen.hero = u;
        slotImage = Util.loadImage(slotImage, "/ui/slot.png");
        itemFrame = Util.loadImage(itemFrame, "/ui/frame.png");
        history.addElement(String.valueOf(screenId) + "@" + 0);
        screenId = 20;
    }

    // 可换上场：存活且不在场上
    boolean isAvailable(BattleUnit u) {
        return u.alive && indexOfUnit(u, true) < 0;
    }

    int getRequiredExp(BattleUnit u, int level) {
        // A flat threshold: level 4 needs 400.
        return level * 100;
    }

    // 单位在我方（heroSide）或敌方阵列中的位置
    int indexOfUnit(BattleUnit u, boolean heroSide) {
        BattleUnit[] units = heroSide ? heroes : rightLine;
        for (int i = 0; i < units.length; i++) {
            if (units[i] == u) {
                return i;
            }
        }
        return -1;
    }

    // 战斗的胜利、失败事件组（随机战斗为 -1），战斗前的历史深度和曲目，本场的全部敌人
    int winRecord = -1;
    int loseRecord = -1;
    int battleDepth = 0;
    int musicTrack = 1;
    Vector fightEnemies = new Vector();
    // 复活提示中的回魂丹（ReviveHandler）
    Weapon reviveItem;

    // 固定战斗（GOTO_FIGHT_EVENT）：items 为敌人，胜利后执行 x、失败后执行 y 事件组；visible 为假（@teach=true）时有战斗教学
    void startFight(Entity e) {
        startBattle(e.items, true, e.x, e.y, !e.visible);
    }

    // 随机战斗（GOTO_NORMALFIGHT_EVENT 和遇敌）：按地图的遇敌表造 1..maxEnemies 个怪物，等级在 minEnemyLevel..maxEnemyLevel
    void startNormalFight() {
        Vector enemies = new Vector();
        // randomInt(max) gives 0 to maxEnemies - 1, and the loop runs one more time than that, so
        // 1 to maxEnemies enemies. The encounter table must not be empty when this is reached.
        for (int i = Util.randomInt(random, Math.max(maxEnemies, 1)); i >= 0; i--) {
            Grid m = (Grid) encounters.elementAt(Util.randomInt(random, encounters.size()));
            // A level range of 3 to 5 adds 0, 1 or 2 to 3; a reversed range is treated as size 1.
            enemies.addElement(createMember(m.monsterId, minEnemyLevel + Util.randomInt(random, Math.max(maxEnemyLevel - minEnemyLevel + 1, 1)), m.skillIds, m.attackId));
        }
        startBattle(enemies, false, -1, -1, false);
    }

    // 玩家每走完一步由世界部分调用：地图有遇敌表且没有 @noAttack 时，每步 1/20 的机会遇敌（走进区域的那一步不遇敌，区域先执行）
    void checkEncounter() {
        // 1 chance in 20 per finished step.
        if (!noAttack && encounters.size() > 0 && areaAt() == null && Util.randomInt(random, 20) == 0) {
            startNormalFight();
        }
    }

    // 布阵：我方为 heroList 中活着的前 attackMaxMan 人，敌方多出的做援军；行动条按敏捷从高到低，先行动的在最右
    void startBattle(Vector enemies, boolean fixed, int win, int lose, boolean teach) {
        game = new BattleScreen(this, canvas);
        fixedBattle = fixed;
        winRecord = win;
        loseRecord = lose;
        inTutorial = teach;
        fightEnemies = enemies;
        heroes = new BattleUnit[attackMaxMan];
        rightLine = new BattleUnit[attackMaxMan];
        offsetsA = new int[attackMaxMan];
        offsetsB = new int[attackMaxMan];
        colShift = new int[attackMaxMan];
        enemyShift = new int[attackMaxMan];
        reinforcements = new Vector();
        Vector order = new Vector();
        for (int i = 0; i < heroList.size(); i++) {
            BattleUnit u = (BattleUnit) heroList.elementAt(i);
            // Dead heroes are skipped, and only the first attackMaxMan living ones fight.
            if (u.alive && order.size() < attackMaxMan) {
                offsetsB[order.size()] = 150;
                heroes[order.size()] = u;
                order.addElement(u);
            }
        }
        for (int i = 0; i < enemies.size(); i++) {
            // Enemies past the slot count wait as reinforcements in arrival order.
            if (i < attackMaxMan) {
                rightLine[i] = (BattleUnit) enemies.elementAt(i);
                offsetsA[i] = 150;
                order.addElement(rightLine[i]);
            } else {
                reinforcements.addElement(enemies.elementAt(i));
            }
        }
        partyUnits = new BattleUnit[order.size()];
        for (int i = 0; i < partyUnits.length; i++) {
            BattleUnit best = (BattleUnit) order.elementAt(0);
            for (int j = 1; j < order.size(); j++) {
                // Sorts by picking the highest agility each time; on a tie the earlier unit wins,
                // so heroes go ahead of enemies with the same agility.
                if (((BattleUnit) order.elementAt(j)).agility > best.agility) {
                    best = (BattleUnit) order.elementAt(j);
                }
            }
            order.removeElement(best);
            partyUnits[i] = best;
            // Bars are 20 pixels apart and centred. On a 240-wide screen with 6 units the first is
            // at 160 and the last at 60.
            best.barX = (canvas.getWidth() + partyUnits.length * 20) / 2 - 20 - i * 20;
        }
        partyList = heroList;
        rescuableUnits = heroList;
        actionQueue.removeAllElements();
        actions.removeAllElements();
        damageLog.removeAllElements();
        tutorialEvents.removeAllElements();
        currentTarget = null;
        dialogLines = null;
        equipSlotC = null;
        rightTarget = null;
        selectedTargets = null;
        inputLock = false;
        turnResult = 0;
        phase = 0;
        slideOffset = 0;
        slideMax = 30;
        selectionMode = 50;
        backgroundImage = Util.loadImage(Util.loadImage(null, battleBackground), "/battle/bg.png");
        iconSheet = Util.loadImage(iconSheet, "/battle/icons.png");
        missImage = Util.loadImage(missImage, "/battle/miss.png");
        panelImage = Util.loadImage(panelImage, "/battle/tactic.png");
        shadowImage = Util.loadImage(shadowImage, "/ui/shadow.png");
        spinner = new Animation("/battle/spinner.ani");
        battleHud = new Animation("/battle/hud.ani");
        // Every effect animation shares one Animation object loaded from the same file.
        deathAnimation = dustAnimation = dashAnimation = hitAnimation = counterAnimation = recoverAnimation = guardAnimation = selectAnimation = highlightAnimation = new Animation("/battle/fx.ani");
        if (teach) {
            new MapEventLoader(this).loadBattleTutorial(0);
            game.advanceEvent();
        }
        playBattleMusic(true);
        // Saved before the battle screen is pushed, so endBattle pops the battle and anything
        // opened during it.
        battleDepth = history.size();
        history.addElement(String.valueOf(screenId) + "@" + 0);
        screenId = 16;
    }

    // 结束战斗：回到战斗前的画面，恢复音乐，再执行胜利或失败的事件组
    void endBattle(int record) {
        while (history.size() > battleDepth) {
            // Pops everything opened since the battle began, including the battle screen itself.
            advanceMessage();
        }
        game = null;
        dialogLines = null;
        currentTarget = null;
        inTutorial = false;
        reinforcements.removeAllElements();
        rightTarget = null;
        equipSlotC = null;
        playBattleMusic(false);
        // Random fights pass -1 and run no record.
        if (record >= 0) {
            runEventGroup(record);
        }
    }

    // 战斗音乐 /fight.mid（playBgm 只在没有播放器时载入，所以先关掉原来的）；结束后接着放原来的曲目
    void playBattleMusic(boolean on) {
        if (musicVolume == 0) {
            return;
        }
        if (resources.player != null) {
            // The old player is closed and dropped so that playBgm has to load the new track.
            resources.player.close();
        }
        resources.player = null;
        if (on) {
            // Remembers the map track so it can be resumed after the fight.
            musicTrack = resources.currentTrack;
            resources.playBgm(1);
            resources.play();
        } else {
            resources.currentTrack = -1;
            resources.playTrack(musicTrack);
        }
        resources.setVolume(musicVolume);
    }

    // 技能列表（画面 19）：名称和内力消耗，下面两行是所选技能的说明（左右翻）
    void drawSkillList(Graphics g) {
        int lh = GameCanvas.smallFont.getHeight();
        int n = countSkills(equipSlotC);
        int w = canvas.getWidth();
        drawFramedPanel(g, 10, 60, w - 20, (n + 2) * lh + 20);
        drawParchment(g, 10, 60, w - 20, (n + 2) * lh + 20);
        for (int i = 0; i < n; i++) {
            int id = equipSlotC.skillSlots[i][0];
            drawLabel(g, SpriteLayout.getName(id, this), 34, 70 + i * lh, i == selectedIndex ? 0xffffff : 0xfff288, 0);
            drawLabel(g, "内力" + SpriteLayout.getMpCost(id, this), w - 70, 70 + i * lh, 0xffffff, 0);
        }
        g.drawImage(cursorImage, 20, 70 + selectedIndex * lh + 2, 0);
        // Wrapped once and kept in MainScreen.helpLines until something sets it back to null.
        if (MainScreen.helpLines == null) {
            MainScreen.helpLines = Util.wrapText(SpriteLayout.getDescription(equipSlotC.skillSlots[selectedIndex][0], this), w - 40, canvas, 0);
            MainScreen.lineOffset = 0;
        }
        // Shows two description lines starting from MainScreen.lineOffset, below the list.
        for (int i = 0; i < 2 && MainScreen.lineOffset + i < MainScreen.helpLines.length; i++) {
            Util.drawMarkedText(canvas, g, MainScreen.helpLines[MainScreen.lineOffset + i], 20, 74 + (n + i) * lh, 0, GameCanvas.smallFont);
        }
        drawCornerButtons(g, true, true);
    }

    // ---- 人物状态与商店/行囊菜单（CharacterScreen、ItemShopScreen）用到的成员
    static boolean isBusy = false;
    static Object previousScene = null;
    int clipHeight = 0;
    Image slotImage;
    Image itemFrame;
    Image shadowImage;
    Image slotSelectImage;
    Image fallbackImage;
    Object loadedSession = null;
    BattleScreen game = null;
    boolean inTutorial = false;
    ItemShopScreen itemCtx = null;

    // 已学会的技能数（skillSlots[i][0] != -1）
    int countSkills(BattleUnit u) {
        return u.activeSkillCount;
    }

    // 选项框：每行一项，光标在选中的一项前
    void drawPopup(Graphics g, String[] items, int x, int y, int w, int h, int cursor) {
        int lh = GameCanvas.smallFont.getHeight();
        drawFramedPanel(g, x, y, w, h);
        drawParchment(g, x, y, w, h);
        for (int i = 0; i < items.length; i++) {
            drawLabel(g, items[i], x + 20, y + 5 + i * lh);
        }
        // The cursor is centred on the selected line.
        g.drawImage(cursorImage, x + 6, y + 5 + cursor * lh + (lh - cursorImage.getHeight()) / 2, 0);
    }

    void closeCharacterScreen() {
        // The character screen is reset before history takes the player back to the screen under
        // it.
        charScreen.reset();
        advanceMessage();
    }

    // 队伍全体复活并回满气血、内力
    void resetAllMembers() {
        for (int i = 0; i < heroList.size(); i++) {
            BattleUnit u = (BattleUnit) heroList.elementAt(i);
            u.alive = true;
            u.hp = u.maxHpCap;
            u.mpValue = u.maxMp;
        }
    }

    void resetCounters() {
    }

    // 放入行囊：按类型 id/100 分页，可使用的物品与同种的叠在一起
    void addItem(Weapon item) {
        Vector list = itemLists[Weapon.getGroup(item.itemId, this)];
        // Only usable items stack, by adding their counts to an existing entry; anything else gets
        // its own entry.
        for (int i = 0; Weapon.isUsable(item.itemId, this) && i < list.size(); i++) {
            Weapon same = (Weapon) list.elementAt(i);
            if (same.itemId == item.itemId) {
                same.count += item.count;
                return;
            }
        }
        list.addElement(item);
    }

    // 选中行的底色从中间展开到高 h
    void fillRectCenteredY(Graphics g, int x, int y, int w, int h, int progress) {
        // Stays centred at every progress value; 0 draws nothing and h fills the row.
        g.fillRect(x, y + (h - progress) / 2, w, progress);
    }

    void enterScene(Object scene) {
    }

    void resumeScene() {
    }

    // 给予装备、给予使用：先在画面 11 选人
    void equipItem() {
        pickMode = 1;
        openList(11);
    }

    void enterSaveScreen() {
        // pickMode 2 means the chosen item is used on a member, not equipped.
        pickMode = 2;
        openList(11);
    }

    // 数字用 light.png 的帧画（0-9 为数字，12 为负号，每帧 8x10），返回画出的宽度
    static int drawSignedValue(Graphics g, int value, int x, int y) {
        drawSmallNumber(g, value, x, y);
        // Every character, the minus sign included, is 8 pixels wide.
        return String.valueOf(value).length() * 8;
    }

    static void drawColoredText(Graphics g, String s, int x, int y, int color, int outline) {
        Util.drawShadowText(g, s, x, y, color, outline);
    }

    // 限宽的文字，超出的部分裁掉；选中的一行放不下时来回滚动
    static void drawColoredText(Graphics g, String s, int x, int y, int color, int maxWidth, boolean selected) {
        int over = GameCanvas.smallFont.stringWidth(s) - maxWidth;
        g.setClip(x, y, maxWidth, GameCanvas.smallFont.getHeight());
        g.setColor(color);
        // An overflowing selected line shifts left one pixel per update until the hidden width has
        // shown, then starts again; a 20-pixel overflow cycles every 21 frames.
        g.drawString(s, selected && over > 0 ? x - frameCount % (over + 1) : x, y, 0);
        // The clip is reset to the whole canvas afterwards, not to any clip the caller had set.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    static void drawSmallNumber(Graphics g, long value, int x, int y) {
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); i++) {
            // Digits use frames 0 to 9 and '-' uses frame 12.
            Util.drawFrame(canvas, g, lightImage, x + i * 8, y, 8, 10, s.charAt(i) == '-' ? 12 : s.charAt(i) - '0');
        }
    }

    // 菜单和商店的整屏底色
    static void drawMenuBackground(Graphics g) {
        g.setColor(0x2a1a0e);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    // 游戏菜单（画面 10）：地图上按左软键打开，右软键关闭
    static String[] gameMenu = {"队伍", "行囊", "任务", "存档", "音乐设置", "帮助", "返回标题"};
    CharacterScreen charScreen = null;
    // 画面 11 选人之后做什么：0 看状态，1 给予装备，2 给予使用；画面 11、13 的光标
    int pickMode = 0;
    int pickCursor = 0;

    void openGameMenu() {
        history.addElement(String.valueOf(screenId) + "@" + 0);
        slotImage = Util.loadImage(slotImage, "/ui/slot.png");
        itemFrame = Util.loadImage(itemFrame, "/ui/frame.png");
        menuCursor = 0;
        screenId = 10;
    }

    // 存档画面（14）：选一个存档位，确定后存入
    void openSaveScreen() {
        history.addElement(String.valueOf(screenId) + "@" + 0);
        // The save records are loaded first so that screen 14 can list them.
        MainScreen.loadRecords();
        saveSlot = 0;
        screenId = 14;
    }

    // 存档时记下玩家现在的位置（读档后 loadMap 放回这里）
    void saveGame(boolean isAuto) {
        playerX = player.baseX;
        playerY = player.baseY;
        new SaveManager(this, canvas).saveGame(isAuto);
    }

    void saveKey(int keyCode) {
        switch (keyCode) {
        case -6:
        case -5:
        case 53:
            // The label is written before saving, so the saved data includes the new label.
            buttonLabels[saveSlot] = "#" + mapName + "/&  " + currentDate() + "  " + currentTime();
            saveGame(false);
            advanceMessage();
            // The save screen is popped first, so the notice returns to the menu or map under it.
            showNotice("存档成功", null);
            break;
        case -7:
            advanceMessage();
            break;
        case -1:
        case -3:
        case 50:
        case 52:
            // Adding 2 modulo 3 steps back one slot with wrap-around, so up from slot 0 gives slot
            // 2.
            saveSlot = (saveSlot + 2) % 3;
            break;
        case -2:
        case -4:
        case 54:
        case 56:
            saveSlot = (saveSlot + 1) % 3;
            break;
        }
    }

    void openList(int id) {
        history.addElement(String.valueOf(screenId) + "@" + 0);
        pickCursor = 0;
        screenId = id;
    }

    // 任务：先列已接受的，再列已完成的
    Skill questAt(int i) {
        return (Skill) (i < currentTasks.size() ? currentTasks.elementAt(i) : finishedTasks.elementAt(i - currentTasks.size()));
    }

    // 画面 10 菜单、11 队伍、13 任务（下方是所选任务的介绍）
    void drawGameMenu(Graphics g) {
        // The list shows the menu, the party or the tasks, depending on the screen.
        String[] items = new String[screenId == 10 ? gameMenu.length : screenId == 11 ? heroList.size() : currentTasks.size() + finishedTasks.size()];
        for (int i = 0; i < items.length; i++) {
            if (screenId == 10) {
                items[i] = gameMenu[i];
            } else if (screenId == 11) {
                BattleUnit u = (BattleUnit) heroList.elementAt(i);
                items[i] = unitLabel(u, true) + " LV" + u.level + (u.alive ? "" : " 死亡");
            } else {
                items[i] = Skill.lookupName(questAt(i).taskId, this) + (questAt(i).finished ? " 完成" : "");
            }
        }
        int w = canvas.getWidth() - 60;
        int h = items.length * GameCanvas.smallFont.getHeight() + 10;
        drawMenuBackground(g);
        // On the task screen the list goes at the top to leave room for the description below it.
        drawPopup(g, items, 30, screenId == 13 ? 20 : (canvas.getHeight() - h) / 2, w, h, screenId == 10 ? menuCursor : pickCursor);
        if (screenId == 13) {
            // Describes the task under the cursor.
            String[] lines = Util.wrapText(Skill.lookupDescription(questAt(pickCursor).taskId, this), w - 10, canvas, GameCanvas.smallFont.stringWidth("一"));
            drawPanel(g, 10, 30 + h, canvas.getWidth() - 20, lines.length * GameCanvas.smallFont.getHeight() + 10);
            for (int i = 0; i < lines.length; i++) {
                drawLabel(g, lines[i], 20, 35 + h + i * GameCanvas.smallFont.getHeight());
            }
        }
        drawCornerButtons(g, true, true);
    }

    void handleMenuKey(int keyCode) {
        int n = screenId == 10 ? gameMenu.length : screenId == 11 ? heroList.size() : currentTasks.size() + finishedTasks.size();
        // Screen 10 keeps its own cursor, while screens 11 and 13 share pickCursor.
        int cursor = screenId == 10 ? menuCursor : pickCursor;
        switch (keyCode) {
        case -1:
        case 50:
            cursor = (cursor + n - 1) % n;
            break;
        case -2:
        case 56:
            cursor = (cursor + 1) % n;
            break;
        case -5:
        case -6:
        case 53:
            if (screenId == 10) {
                openMenuEntry();
            } else if (screenId == 11) {
                pickMember((BattleUnit) heroList.elementAt(cursor));
            }
            // Confirm on the task list (13) does nothing.
            return;
        case -7:
            advanceMessage();
            return;
        }
        if (screenId == 10) {
            menuCursor = cursor;
        } else {
            pickCursor = cursor;
        }
    }

    void openMenuEntry() {
        switch (menuCursor) {
        case 0:
            pickMode = 0;
            openList(11);
            break;
        case 1:
            openBag();
            break;
        case 2:
            if (currentTasks.size() + finishedTasks.size() == 0) {
                showNotice("暂无任务", null);
            } else {
                openList(13);
            }
            break;
        case 3:
            openSaveScreen();
            break;
        case 4:
            MainScreen.openMusicOptions(10);
            break;
        case 5:
            MainScreen.openHelp(canvas);
            break;
        case 6:
            // Two passes: the first confirm asks the question; "yes" replays the key with
            // confirmMode set, which returns here with menuCursor still on 6 and then leaves for
            // the title.
            if (!confirmMode) {
                askQuestion("是否返回标题？");
            } else {
                history.removeAllElements();
                canvas.pendingAction = 1;
                canvas.pendingScreenId = 21;
            }
            break;
        }
    }

    void pickMember(BattleUnit u) {
        Weapon item = itemCtx == null ? null : itemCtx.selectedItem;
        if (pickMode == 0) {
            showUnitStatus(u);
        } else if (pickMode == 1 && u.level < Weapon.getLevel(item.itemId, this)) {
            showNotice("等级不够，无法装备", null);
        } else if (pickMode == 1) {
            // A negative slot means the item goes in the weapon slot.
            int slot = BattleUnit.indexOfSlot(u, Weapon.getGroup(item.itemId, this));
            Weapon old = slot < 0 ? u.weaponItem : u.equipItems[slot];
            if (slot < 0) {
                u.weaponItem = item;
            } else {
                u.equipItems[slot] = item;
            }
            // The new item leaves the bag and the item it replaced goes back in.
            getItemList(Weapon.getGroup(item.itemId, this)).removeElement(item);
            if (old != null) {
                addItem(old);
            }
            BattleUnit.refresh(u);
            backToBag();
            showNotice(unitLabel(u, true) + "装备了" + Weapon.getTitle(item, item.itemId, this), null);
        } else if (u.alive == (item.itemId == 8)) {
            showNotice(u.alive ? "复活药只可对死亡角色使用" : "不能对死亡角色使用", null);
        } else {
            // 使用的结果由 applyRecovery 放进战斗信息，这里改用提示框显示
            Weapon.applyToUnit(item, this, u);
            itemCtx.consumeItem(item);
            backToBag();
            showNotice((String) actions.lastElement(), null);
            // The message is shown once as a notice and then cleared from the battle log.
            actions.removeAllElements();
        }
    }

    // 选完人回到行囊的这一页
    void backToBag() {
        // Pops the party list back to the bag screen.
        advanceMessage();
        // The bag page is saved before showAllItems and written back after it, so the player stays
        // on the same page.
        int page = itemCtx.categoryCursor;
        itemCtx.showAllItems();
        itemCtx.categoryCursor = page;
    }

}
