import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏中的画面：地图、战斗和各种菜单都由它驱动
public class GameScreen implements Screen {
    static GameScreen instance = null;
    static GameCanvas canvas;
    static MusicPlayer resources;
    static Random random = new Random();
    static int screenId = 0;
    static int frameCount = 0;
    static int initPhase = 0;
    static int animStep = 0;
    static int returnScreen = 0;
    static int saveSlot = 0;
    static int menuCursor = 0;
    static byte phase2 = 0;
    static boolean confirmMode = false;
    static String currentDialog = "";
    static String[] buttonLabels = new String[3];
    static String[] tips;
    // 界面历史："<screenId>@<选中项>"，advanceMessage 弹出最后一项
    static Vector history = new Vector();
    static Image cursorImage;
    static Image cursorImage2;
    static Image arrowImage2;
    static Image arrowImage3;
    static Image lightImage;
    static SkillSlot[] spriteDefs;
    static SaveInfo[] objectDefs;
    static Vector[] itemLists;

    public static GameScreen getInstance(GameCanvas mg) {
        if (instance == null) {
            instance = new GameScreen(mg);
        }
        return instance;
    }

    public GameScreen(GameCanvas mg) {
        canvas = mg;
    }

    // 回到历史中的上一个画面
    static void advanceMessage() {
        if (history.size() > 0) {
            String entry = (String) history.lastElement();
            history.removeElementAt(history.size() - 1);
            screenId = Integer.parseInt(entry.substring(0, entry.indexOf("@")));
        }
    }

    static int tileX(int t) {
        return t * TileMap.tileWidth;
    }

    static int tileY(int t) {
        return t * TileMap.tileHeight;
    }

    Vector getCellList(int type) {
        return itemLists[type];
    }

    // 提示框（画面 7）：显示一段时间后回到原来的画面
    static String noticeText = "";
    static int noticeTimer = 0;

    static void showNotice(String text, Object next) {
        history.addElement(String.valueOf(screenId) + "@" + 0);
        noticeText = text;
        noticeTimer = 30;
        screenId = 7;
    }

    // 是否对话框（画面 9）：选“是”时置 confirmMode，回到原来的画面并把确认键再交给它一次
    static String question = "";
    static int confirmKey = -5;

    static void loadScene(String text) {
        history.addElement(String.valueOf(screenId) + "@" + 0);
        question = text;
        screenId = 9;
    }

    static void drawQuestion(Graphics g) {
        int w = canvas.getWidth() - 20;
        String[] lines = Util.wrapText(question, w - 20, canvas, GameCanvas.smallFont.stringWidth("一"));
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
            advanceMessage();
            confirmMode = true;
            canvas.currentScreen.handleKeyPressed(confirmKey);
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

    static void loadImages2() {
        lightImage = Util.loadImage(lightImage, "/ui/light.png");
    }

    // 每画一次进度条前进一段，直到目标值；标题画面的载入（initPhase 5）完成后进入标题
    void drawLoadingScreen(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int target = 203 - (240 - w);
        if (canvas.progress < target) {
            canvas.progress += 8;
            if (canvas.progress > target) {
                canvas.progress = target;
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0x604020);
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
        if (canvas.progress >= target - 10 && initPhase == 5) {
            screenId = 21;
        }
    }

    // 左右下角的软键提示：左“确定”，右“返回”
    static void drawCornerButtons(Graphics g, boolean left, boolean right) {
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
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setColor(0x202040);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // 窗口底色
    static void drawFramedPanel(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setColor(0x8b5a2b);
        g.fillRect(x, y, w, h);
    }

    // 窗口的金色边框
    static void drawParchment(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setColor(0xc8a060);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 3, y + 3, w - 7, h - 7);
    }

    // 窗口里放文字的深色木框
    static void drawWoodFrame(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setColor(0x3c2410);
        g.fillRect(x, y, w, h);
        g.setColor(0xc8a060);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // 返回画出的宽度
    static int drawText(Graphics g, String s, int x, int y) {
        Util.drawShadowText(g, s, x, y, 0xfff288, 0x085965);
        return GameCanvas.smallFont.stringWidth(s);
    }

    public void init() {
    }

    void initGame() {
    }

    public void draw(Graphics g) {
        switch (screenId) {
        case 7:
        case 8:
            drawSelectionScreen(g);
            break;
        case 9:
            drawQuestion(g);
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
            drawBackground2(g);
            itemCtx.paintState(g);
            break;
        case 78:
            MainScreen.paintHelp(g);
            break;
        case 80:
            MainScreen.paintMusicOptions(g);
            break;
        }
    }

    public void update() {
        frameCount++;
        if (frameCount > 1000) {
            frameCount = 0;
        }
        switch (screenId) {
        case 7:
            advanceDialog();
            break;
        case 8:
            waitForBlack();
            break;
        }
    }

    public void handleKeyPressed(int keyCode) {
        if (screenId != 9) {
            confirmKey = keyCode;
        }
        switch (screenId) {
        case 7:
            noticeTimer = 0;
            break;
        case 9:
            answerQuestion(keyCode);
            break;
        case 10:
        case 11:
        case 13:
            handleMenuKey(keyCode);
            break;
        case 20:
            charScreen.handleKey(keyCode);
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
        }
    }

    public void handleKeyReleased(int keyCode) {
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
    static long gold = 0;
    static int reputation = 0;
    static int animIndex = 0;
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
    Vector fighters = new Vector();
    // 队伍之外收服的伙伴，和 heroList 一起存档
    Vector enemyUnits = new Vector();
    Vector listItems = new Vector();
    Vector tipList = new Vector();
    int[] cellFlags = new int[10];
    String blankText = "";
    String playerName = "";

    static int encodeX(int x) {
        return x;
    }

    static int encodeY(int y) {
        return y;
    }

    String currentDate() {
        return "";
    }

    String currentTime() {
        return "";
    }

    void spawnMover(int id, int x, int y, int dir, int state) {
    }

    void parseRequirementList(int id, String text) {
    }

    // ---- 标题画面用到的绘制
    static void drawLabel(Graphics g, String s, int x, int y, int color, int outline) {
        Util.drawShadowText(g, s, x, y, color, outline);
    }

    static void drawLabel(Graphics g, String s, int x, int y) {
        Util.drawShadowText(g, s, x, y, 0xfff288, 0x085965);
    }

    // 画面 7 的提示框画在原来的画面上
    static void drawSelectionScreen(Graphics g) {
        int w = GameCanvas.smallFont.stringWidth(noticeText) + 40;
        int h = GameCanvas.smallFont.getHeight() + 20;
        int x = (canvas.getWidth() - w) / 2;
        int y = (canvas.getHeight() - h) / 2;
        drawFramedPanel(g, x, y, w, h);
        drawParchment(g, x, y, w, h);
        drawLabel(g, noticeText, x + 20, y + 10);
    }

    static void advanceDialog() {
        noticeTimer--;
        if (noticeTimer <= 0) {
            advanceMessage();
        }
    }

    static void waitForBlack() {
        advanceDialog();
    }

    // ---- 地图状态（MapEventLoader、MapView、Fighter、PathFinder 使用）
    TileMap map;
    // 玩家（objID 1）
    Fighter currentLayer;
    // 只播放动画、不移动的人物（见 Fighter.tryMove）
    Fighter currentTask;
    // 脚本中的角色（@role）和精灵（@sprite）
    ChannelState[] mapObjects;
    ChannelState[] battleGroups;
    // 区域触发器（Trigger）、宝箱（ItemBox）、遇敌表（Grid）
    Vector actionList = new Vector();
    Vector itemBoxes = new Vector();
    Vector pendingEvents = new Vector();
    // 已接受 / 已完成的任务（Skill）
    Vector activeEffects = new Vector();
    Vector allItems = new Vector();
    // 战斗教学事件（/maps/0bt）
    Vector battleLog = new Vector();
    // 人物位置记录："&objID&mapId,tileX,tileY"
    Vector logEntries = new Vector();
    int queueCount = 0;
    int queueTail = 0;
    int queueHead = 0;
    boolean active = false;
    boolean showShadow = false;
    boolean canRelive = true;
    String lastText = "";
    String title = "";
    // 已打开的宝箱："*boxID&"
    String emptyText = "";
    // 已执行过的事件组："*beid&"
    String activeIds = "";
    int mode = 0;
    int unitSize = 2;
    int startSceneFlag = 0;
    int centerX = 0;
    int cameraY = 0;
    int mapLoadState = 0;
    static boolean specialPoseFlag = false;
    Animation arrowAnim;

    // 在数组末尾追加一个对象（role 为 true 时是角色，否则是精灵）
    ChannelState[] addGroup(ChannelState[] group, ChannelState obj, boolean role) {
        int len = group == null ? 0 : group.length;
        ChannelState[] result = new ChannelState[len + 1];
        if (len > 0) {
            System.arraycopy(group, 0, result, 0, len);
        }
        result[len] = obj;
        return result;
    }

    boolean isVisited(int beid) {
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
            if (!isVisited(Integer.parseInt((String) record.elementAt(0)))) {
                result.addElement(record);
            }
        }
        return result;
    }

    boolean isReadyId(int objID) {
        return false;
    }

    boolean hasActiveId(int objID, int mapId) {
        return false;
    }

    // 按 monster.txt 的模板造一个伙伴或怪物，带上给定的技能
    BattleUnit createMember(int monsterId, int level, int[] magicIds, int attackId) {
        BattleUnit u = new BattleUnit(this, monsterId);
        u.title = BattleUnit.templates[monsterId].title;
        BattleUnit.resetState(u, level, true);
        for (int i = 0; magicIds != null && i < magicIds.length; i++) {
            BattleUnit.addSkill(u, magicIds[i], 1);
        }
        return u;
    }

    // 一件新物品，数量取自 @useCount
    Weapon createObject(int itemId) {
        return new Weapon(this, itemId, Weapon.getLevel(itemId, this));
    }

    void spawnParticles(int type, Object arg) {
    }

    void clearPending(BaseEntry entry) {
    }

    void advanceQueue() {
    }

    // 地图人物的动画：man.txt（objectDefs，按 step 中的人物编号）→ mapman.txt（spriteDefs）
    Animation getAnimation(ChannelState obj) {
        if (obj.step <= 0 || obj.step >= objectDefs.length || objectDefs[obj.step] == null) {
            return null;
        }
        int mapManId = objectDefs[obj.step].level;
        for (int i = 0; i < spriteDefs.length; i++) {
            if (spriteDefs[i].skillId == mapManId) {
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

    int spawnMover(int dir, int step, int x, int y, Fighter self) {
        return 0;
    }

    int checkWalkable(int x, int y, int w, int h, ChannelState self) {
        return 0;
    }

    boolean isInMap(int x, int y) {
        return x >= 0 && y >= 0 && x < map.mapPixelWidth && y < map.mapPixelHeight;
    }

    void scrollMap(int step) {
    }

    void scrollMapUp(int step) {
    }

    void scrollMapRight(int step) {
    }

    void scrollMapDown(int step) {
    }

    // 记下人物到达的位置（按格），替换同一人物在同一地图的旧记录
    void recordEvent(int objID, int x, int y, int mapId) {
        String key = "&" + objID + "&" + mapId + ",";
        for (int i = logEntries.size() - 1; i >= 0; i--) {
            if (((String) logEntries.elementAt(i)).startsWith(key)) {
                logEntries.removeElementAt(i);
            }
        }
        logEntries.addElement(key + x / TileMap.tileWidth + "," + y / TileMap.tileHeight);
    }

    boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // ---- 世界地图（MapView）调用
    void tick() {
    }

    void loadMap(int mapId, int x, int y, int dir) {
    }

    void enterMap() {
    }

    static void resetState() {
    }

    void onKey(int keyCode) {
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

    // ---- 战斗（BattleScreen、BattleUnit）用到的成员
    static int attackMaxMan = 3;
    static int gradeLevel = 0;
    static int frameIndex = 0;
    static int battleType = 0;
    static boolean promptActive = false;
    static boolean autoMode = false;
    static Image numberImage;
    static String[] messageLines2;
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
    int gold2 = 0;
    int pageOffset = 0;
    int targetIndex = 0;
    int targetMode = 0;
    int menuIndex = 0;
    int selectedIndex = 0;
    int scrollIndex = 0;
    int actionDelay = 0;
    int turnResult = 0;
    int facing = 0;
    // 宝物特技的 id 范围（不含两端）
    int partyFirst = 17;
    int partyLast = 24;
    boolean flashScreen = false;
    boolean allyTurn = false;
    boolean visible = false;
    boolean menuHidden = false;
    boolean inputLock = false;
    boolean pausedFlag = false;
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

    static void drawSignedScore(Graphics g, int value, int x, int y) {
    }

    static void fillTiledRect(Graphics g, int x, int y, int w, int h, int color) {
    }

    void drawUnitPanel(Graphics g, BattleUnit u, int side) {
    }

    void drawMessage(Graphics g) {
    }


    void updateTyping() {
    }

    void handleDialogKey(int key) {
    }

    void handleKey(int key) {
    }

    void refreshEvent(BaseEntry event) {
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
            if (units[i] != null && units[i].alive) {
                return true;
            }
        }
        return false;
    }

    void onBattleWin() {
    }

    void onBattleLose() {
    }

    void endBattleEffects() {
    }

    BattleUnit pickTarget(Vector pool, BattleUnit[] line, Vector queue) {
        return null;
    }

    void goToScene118() {
    }

    void openScene74() {
    }

    void openScene74Case() {
    }

    void tickObject(Weapon item) {
    }

    int calcHpDelta(BattleUnit source, int amount, BattleUnit target) {
        return 0;
    }

    void showUnitStatus(BattleUnit u) {
    }

    // 可换上场：存活且不在场上
    boolean isAvailable(BattleUnit u) {
        if (!u.alive) {
            return false;
        }
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] == u) {
                return false;
            }
        }
        return true;
    }

    int getRequiredExp(BattleUnit u, int level) {
        return 0;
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
        int n = 0;
        for (int i = 0; i < u.skillSlots.length; i++) {
            if (u.skillSlots[i][0] != -1) {
                n++;
            }
        }
        return n;
    }

    // 选项框：每行一项，光标在选中的一项前
    void drawPopup(Graphics g, String[] items, int x, int y, int w, int h, int cursor) {
        int lh = GameCanvas.smallFont.getHeight();
        drawFramedPanel(g, x, y, w, h);
        drawParchment(g, x, y, w, h);
        for (int i = 0; i < items.length; i++) {
            drawLabel(g, items[i], x + 20, y + 5 + i * lh);
        }
        g.drawImage(cursorImage, x + 6, y + 5 + cursor * lh + (lh - cursorImage.getHeight()) / 2, 0);
    }

    void closeSubMenu2() {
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
        Vector list = itemLists[Weapon.getGroup(item.level, this)];
        for (int i = 0; Weapon.isPassive(item.level, this) && i < list.size(); i++) {
            Weapon same = (Weapon) list.elementAt(i);
            if (same.level == item.level) {
                same.index += item.index;
                return;
            }
        }
        list.addElement(item);
    }

    // 选中行的底色从中间展开到高 h
    void fillRectCenteredY(Graphics g, int x, int y, int w, int h, int progress) {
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
        pickMode = 2;
        openList(11);
    }

    // 数字用 light.png 的帧画（0-9 为数字，12 为负号，每帧 8x10），返回画出的宽度
    static int drawSignedValue(Graphics g, int value, int x, int y) {
        drawSmallNumber(g, value, x, y);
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
        g.drawString(s, selected && over > 0 ? x - frameCount % (over + 1) : x, y, 0);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    static void drawSmallNumber(Graphics g, long value, int x, int y) {
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); i++) {
            Util.drawFrame(canvas, g, lightImage, x + i * 8, y, 8, 10, s.charAt(i) == '-' ? 12 : s.charAt(i) - '0');
        }
    }

    // 菜单和商店的整屏底色
    static void drawBackground2(Graphics g) {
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

    // 由存档部分实现
    void openSaveScreen() {
    }

    // 商店（事件 27/28/29）；行囊也在这里开
    void openShop(int kind) {
        history.addElement(String.valueOf(screenId) + "@" + 0);
        shadowImage = Util.loadImage(shadowImage, "/ui/shadow.png");
        itemCtx = new ItemShopScreen(this, canvas, kind);
        animStep = 0;
        screenId = 74;
    }

    // 打开行囊，关闭后回到画面 from（战斗中为 16）
    void openBag(int from) {
        screenId = from;
        openShop(from);
        itemCtx.showAllItems();
    }

    void openList(int id) {
        history.addElement(String.valueOf(screenId) + "@" + 0);
        pickCursor = 0;
        screenId = id;
    }

    // 任务：先列已接受的，再列已完成的
    Skill questAt(int i) {
        return (Skill) (i < activeEffects.size() ? activeEffects.elementAt(i) : allItems.elementAt(i - activeEffects.size()));
    }

    // 画面 10 菜单、11 队伍、13 任务（下方是所选任务的介绍）
    void drawGameMenu(Graphics g) {
        String[] items = new String[screenId == 10 ? gameMenu.length : screenId == 11 ? heroList.size() : activeEffects.size() + allItems.size()];
        for (int i = 0; i < items.length; i++) {
            if (screenId == 10) {
                items[i] = gameMenu[i];
            } else if (screenId == 11) {
                BattleUnit u = (BattleUnit) heroList.elementAt(i);
                items[i] = unitLabel(u, true) + " LV" + u.turn + (u.alive ? "" : " 死亡");
            } else {
                items[i] = Skill.lookupName(questAt(i).skillId, this) + (questAt(i).active ? " 完成" : "");
            }
        }
        int w = canvas.getWidth() - 60;
        int h = items.length * GameCanvas.smallFont.getHeight() + 10;
        drawBackground2(g);
        drawPopup(g, items, 30, screenId == 13 ? 20 : (canvas.getHeight() - h) / 2, w, h, screenId == 10 ? menuCursor : pickCursor);
        if (screenId == 13) {
            String[] lines = Util.wrapText(Skill.lookupDescription(questAt(pickCursor).skillId, this), w - 10, canvas, GameCanvas.smallFont.stringWidth("一"));
            drawPanel(g, 10, 30 + h, canvas.getWidth() - 20, lines.length * GameCanvas.smallFont.getHeight() + 10);
            for (int i = 0; i < lines.length; i++) {
                drawLabel(g, lines[i], 20, 35 + h + i * GameCanvas.smallFont.getHeight());
            }
        }
        drawCornerButtons(g, true, true);
    }

    void handleMenuKey(int keyCode) {
        int n = screenId == 10 ? gameMenu.length : screenId == 11 ? heroList.size() : activeEffects.size() + allItems.size();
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
            openBag(10);
            break;
        case 2:
            if (activeEffects.size() + allItems.size() == 0) {
                showNotice("暂无任务", null);
            } else {
                openList(13);
            }
            break;
        case 3:
            openSaveScreen();
            break;
        case 4:
            MainScreen.openSubmenu(10);
            break;
        case 5:
            MainScreen.openHelp(canvas);
            break;
        case 6:
            if (!confirmMode) {
                loadScene("是否返回标题？");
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
            charScreen = new CharacterScreen(this);
            charScreen.hero = u;
            history.addElement("11@0");
            screenId = 20;
        } else if (pickMode == 1 && u.turn < Weapon.getSlot(item.level, this)) {
            showNotice("等级不够，无法装备", null);
        } else if (pickMode == 1) {
            int slot = BattleUnit.indexOfSlot(u, Weapon.getGroup(item.level, this));
            Weapon old = slot < 0 ? u.weaponItem : u.equipItems[slot];
            if (slot < 0) {
                u.weaponItem = item;
            } else {
                u.equipItems[slot] = item;
            }
            getCellList(Weapon.getGroup(item.level, this)).removeElement(item);
            if (old != null) {
                addItem(old);
            }
            BattleUnit.refresh(u);
            backToBag();
            showNotice(unitLabel(u, true) + "装备了" + Weapon.getTitle(item, item.level, this), null);
        } else if (u.alive == (item.level == 8)) {
            showNotice(u.alive ? "复活药只可对死亡角色使用" : "不能对死亡角色使用", null);
        } else {
            // 使用的结果由 applyRecovery 放进战斗信息，这里改用提示框显示
            Weapon.applyToUnit(item, this, u);
            itemCtx.consumeItem(item);
            backToBag();
            showNotice((String) actions.lastElement(), null);
            actions.removeAllElements();
        }
    }

    // 选完人回到行囊的这一页
    void backToBag() {
        advanceMessage();
        int page = itemCtx.itemCursor;
        itemCtx.showAllItems();
        itemCtx.itemCursor = page;
    }

}
