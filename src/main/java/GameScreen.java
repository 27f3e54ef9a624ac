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
        case 16:
            game.drawBattle(g);
            break;
        case 19:
            game.drawBattle(g);
            drawSkillList(g);
            break;
        case 88:
            game.drawTargetTitle(g);
            break;
        case 118:
            game.drawBattle(g);
            drawTactics(g);
            break;
        case 74:
            itemCtx.paintState(g);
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
        case 16:
        case 19:
        case 88:
            game.update();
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
        case 16:
            if (confirmMode && reviveItem != null) {
                tickObject(reviveItem);
                selectedUnit.revivePending = true;
            } else if (phase == 12) {
                endBattle(winRecord);
            } else {
                game.onKey(keyCode);
            }
            reviveItem = null;
            break;
        case 19:
            game.onSkillKey(keyCode);
            break;
        case 88:
            game.onStatusKeyDispatch(keyCode);
            break;
        case 118:
            onTacticKey(keyCode);
            break;
        case 74:
            itemCtx.handleKey(keyCode);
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
        // false：气血、内力从 0 补满（true 只限制在上限内，怪物会以 0 气血出场）
        BattleUnit.resetState(u, level, false);
        for (int i = 0; magicIds != null && i < magicIds.length; i++) {
            BattleUnit.addSkill(u, magicIds[i], 1);
        }
        // @attackID（英雄为 unitType*7）：基本武技
        if (attackId >= 0) {
            BattleUnit.addSkill(u, attackId, 1);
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
    // 必杀的一次免费使用（之后要短信购买）
    boolean battleActive = true;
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
        Util.drawShadowText(g, value > 0 ? "+" + value : String.valueOf(value), x, y, value > 0 ? 0x40ff40 : 0xff4040, 0);
    }

    // 半透明的底（color 带 alpha）
    static void fillTiledRect(Graphics g, int x, int y, int w, int h, int color) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    // 屏幕下方的单位信息（我方在左，敌方在右），上面一行是最新的战斗信息；指令菜单中还写出当前指令
    void drawUnitPanel(Graphics g, BattleUnit u, int side) {
        if (u == null) {
            return;
        }
        int w = canvas.getWidth();
        int y = canvas.getHeight() - 56;
        int x = side == -1 ? 0 : w / 2;
        drawPanel(g, x, y, w / 2, 56);
        drawLabel(g, u.title + " LV" + u.turn, x + 4, y + 2);
        drawLabel(g, "气血 " + u.hp + "/" + u.maxHpCap, x + 4, y + 20, 0xffffff, 0);
        drawLabel(g, "内力 " + u.mpValue + "/" + u.maxMp, x + 4, y + 38, 0xffffff, 0);
        if (actions.size() > 0) {
            drawLabel(g, (String) actions.lastElement(), 4, y - 18, 0xffffff, 0);
        }
        if (phase == 1 && side == -1 && visible && !menuHidden && screenId == 16) {
            String s = "< " + commands[menuIndex] + " >";
            drawLabel(g, s, (w - GameCanvas.smallFont.stringWidth(s)) / 2, canvas.getHeight() / 2 - 18);
        }
    }

    // 文字框：战斗教学的对白或胜利的结算
    void drawMessage(Graphics g) {
        int lh = GameCanvas.smallFont.getHeight();
        int h = messageLines2.length * lh + 16;
        int y = canvas.getHeight() - 76 - h;
        drawFramedPanel(g, 10, y, canvas.getWidth() - 20, h);
        drawParchment(g, 10, y, canvas.getWidth() - 20, h);
        for (int i = 0; i < messageLines2.length; i++) {
            drawLabel(g, messageLines2[i], 20, y + 8 + i * lh);
        }
    }


    void updateTyping() {
    }

    // 对白框上按键：进入教学的下一步
    void handleDialogKey(int key) {
        messageLines2 = null;
        game.advanceEvent();
    }

    void handleKey(int key) {
    }

    // 战斗教学的一步：0 对白，1 按键提示（facing 为要按的键），2 菜单提示，4 指示框，5 等待回合数
    void refreshEvent(BaseEntry event) {
        switch (event.id) {
        case 0:
            messageLines2 = Util.wrapText(((MenuItem) event).text, canvas.getWidth() - 40, canvas, 0);
            inputLock = true;
            break;
        case 1:
            message = ((MenuItem) event).text;
            facing = ((MenuItem) event).height;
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
            game.cooldown = Integer.parseInt(((Entity) event).label);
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
            if (units[i] != null && units[i].alive) {
                return true;
            }
        }
        return false;
    }

    // 胜利：经验按 damageLog 的出力分给英雄（可升级），金钱，模板 @item 的掉落（id&几率），捕兽网收服怪物；结果显示在文字框里
    void onBattleWin() {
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
            if (u.alive) {
                continue;
            }
            exp += BattleUnit.getTierValue(u.unitType, this) / 10 * u.turn;
            money += BattleUnit.getTierValue(u.unitType, this) / 40 * u.turn;
            int[][] drops = BattleUnit.getSkillTable(u.unitType, this);
            for (int k = 0; drops != null && k < drops.length; k++) {
                if (Util.randomInt(random, 100) < drops[k][1]) {
                    addItem(createObject(drops[k][0]));
                    lines.addElement("获得 " + Weapon.getTitle(null, drops[k][0], this));
                }
            }
            Vector nets = getCellList(1);
            for (int k = 0; k < nets.size(); k++) {
                Weapon net = (Weapon) nets.elementAt(k);
                if (net.level >= 160 && net.level <= 163) {
                    tickObject(net);
                    if (game.rollHit(net, u)) {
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
        int total = share.length;
        for (int i = 0; i < damageLog.size(); i++) {
            int[] d = (int[]) damageLog.elementAt(i);
            if (d[0] >= 0) {
                share[d[0]] += d[1];
                total += d[1];
            }
        }
        for (int i = 0; i < share.length; i++) {
            BattleUnit u = (BattleUnit) heroList.elementAt(i);
            u.experience += exp * (share[i] + 1) / total;
            while (u.experience >= u.actionCost) {
                BattleUnit.levelUp(u, false);
                lines.addElement(u.title + " 升到 " + u.turn + " 级");
            }
        }
        messageLines2 = new String[lines.size()];
        lines.copyInto(messageLines2);
        reinforcements.removeAllElements();
        rightTarget = null;
    }

    // 全军覆没：有失败事件组时英雄以 1 点气血复活并执行它，否则游戏结束回到标题
    void onBattleLose() {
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
        for (int i = 0; i < partyUnits.length; i++) {
            if (!partyUnits[i].alive && heroList.indexOf(partyUnits[i]) < 0) {
                u.statFlags = partyUnits[i].statFlags;
                partyUnits[i] = u;
                break;
            }
        }
        return u;
    }

    // 战术（画面 118）：frameIndex 为光标
    void goToScene118() {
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
            frameIndex = (frameIndex + 3) % 4;
        } else if (key == -2 || key == 56) {
            frameIndex = (frameIndex + 1) % 4;
        } else if (key == -5 || key == -6 || key == 53) {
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
    void openScene74() {
        openScene74Case();
        itemCtx.showAllItems();
    }

    void openScene74Case() {
        itemCtx = new ItemShopScreen(this, canvas, 0);
        history.addElement(String.valueOf(screenId) + "@" + 0);
        screenId = 74;
    }

    // 用掉一件物品：数量减一，用完从行囊移除
    void tickObject(Weapon item) {
        if (--item.index <= 0) {
            getCellList(Weapon.getGroup(item.level, this)).removeElement(item);
        }
    }

    // 出力：伤害或恢复的量
    int calcHpDelta(BattleUnit source, int amount, BattleUnit target) {
        return Math.abs(amount);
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

    // 随机战斗（GOTO_NORMALFIGHT_EVENT 和遇敌）：按地图的遇敌表造 1..queueCount 个怪物，等级在 queueTail..queueHead
    void startNormalFight() {
        Vector enemies = new Vector();
        for (int i = Util.randomInt(random, Math.max(queueCount, 1)); i >= 0; i--) {
            Grid m = (Grid) pendingEvents.elementAt(Util.randomInt(random, pendingEvents.size()));
            enemies.addElement(createMember(m.height, queueTail + Util.randomInt(random, Math.max(queueHead - queueTail + 1, 1)), m.cells, m.size));
        }
        startBattle(enemies, false, -1, -1, false);
    }

    // 玩家每走完一步由世界部分调用：地图有遇敌表且没有 @noAttack 时，每步 1/20 的机会遇敌
    void checkEncounter() {
        if (!active && pendingEvents.size() > 0 && Util.randomInt(random, 20) == 0) {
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
            if (u.alive && order.size() < attackMaxMan) {
                offsetsB[order.size()] = 150;
                heroes[order.size()] = u;
                order.addElement(u);
            }
        }
        for (int i = 0; i < enemies.size(); i++) {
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
                if (((BattleUnit) order.elementAt(j)).magicPower > best.magicPower) {
                    best = (BattleUnit) order.elementAt(j);
                }
            }
            order.removeElement(best);
            partyUnits[i] = best;
            best.statFlags = (canvas.getWidth() + partyUnits.length * 20) / 2 - 20 - i * 20;
        }
        partyList = heroList;
        rescuableUnits = heroList;
        actionQueue.removeAllElements();
        actions.removeAllElements();
        damageLog.removeAllElements();
        battleLog.removeAllElements();
        currentTarget = null;
        messageLines2 = null;
        equipSlotC = null;
        rightTarget = null;
        selectedTargets = null;
        inputLock = false;
        turnResult = 0;
        phase = 0;
        slideOffset = 0;
        slideMax = 30;
        selectionMode = 50;
        backgroundImage = Util.loadImage(Util.loadImage(null, title), "/battle/bg.png");
        iconSheet = Util.loadImage(iconSheet, "/battle/icons.png");
        missImage = Util.loadImage(missImage, "/battle/miss.png");
        panelImage = Util.loadImage(panelImage, "/battle/tactic.png");
        shadowImage = Util.loadImage(shadowImage, "/battle/shadow.png");
        spinner = new Animation("/battle/spinner.ani");
        battleHud = new Animation("/battle/hud.ani");
        deathAnimation = dustAnimation = dashAnimation = hitAnimation = counterAnimation = recoverAnimation = guardAnimation = selectAnimation = highlightAnimation = new Animation("/battle/fx.ani");
        if (teach) {
            new MapEventLoader(this).loadInitialScript(0);
            game.advanceEvent();
        }
        playBattleMusic(true);
        battleDepth = history.size();
        history.addElement(String.valueOf(screenId) + "@" + 0);
        screenId = 16;
    }

    // 结束战斗：回到战斗前的画面，恢复音乐，再执行胜利或失败的事件组
    void endBattle(int record) {
        while (history.size() > battleDepth) {
            advanceMessage();
        }
        game = null;
        messageLines2 = null;
        currentTarget = null;
        inTutorial = false;
        reinforcements.removeAllElements();
        rightTarget = null;
        equipSlotC = null;
        playBattleMusic(false);
        if (record >= 0) {
            runEventGroup(record);
        }
    }

    // 由世界部分实现：执行一个事件组（beid）
    void runEventGroup(int beid) {
    }

    // 战斗音乐 /fight.mid（playBgm 只在没有播放器时载入，所以先关掉原来的）；结束后接着放原来的曲目
    void playBattleMusic(boolean on) {
        if (phase2 == 0) {
            return;
        }
        if (resources.player != null) {
            resources.player.close();
        }
        resources.player = null;
        if (on) {
            musicTrack = resources.currentTrack;
            resources.playBgm(1);
            resources.play();
        } else {
            resources.currentTrack = -1;
            resources.playTrack(musicTrack);
        }
        resources.setVolume(phase2);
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
            drawLabel(g, "内力" + SpriteLayout.getIndex(id, this), w - 70, 70 + i * lh, 0xffffff, 0);
        }
        g.drawImage(cursorImage, 20, 70 + selectedIndex * lh + 2, 0);
        if (MainScreen.helpLines == null) {
            MainScreen.helpLines = Util.wrapText(SpriteLayout.getDescription(equipSlotC.skillSlots[selectedIndex][0], this), w - 40, canvas, 0);
            MainScreen.lineOffset = 0;
        }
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
        int n = 0;
        for (int i = 0; i < u.skillSlots.length; i++) {
            if (u.skillSlots[i][0] != -1) {
                n++;
            }
        }
        return n;
    }

    void drawPopup(Graphics g, String[] items, int x, int y, int w, int h, int cursor) {
    }

    void closeSubMenu2() {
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

    // 放入行囊：按类型 id/100 分页
    void addItem(Weapon item) {
        itemLists[Weapon.getGroup(item.level, this)].addElement(item);
    }

    void fillRectCenteredY(Graphics g, int x, int y, int w, int h, int progress) {
    }

    void enterScene(Object scene) {
    }

    void resumeScene() {
    }

    void equipItem() {
    }

    void enterSaveScreen() {
    }

    static int drawSignedValue(Graphics g, int value, int x, int y) {
        return 0;
    }

    static void drawColoredText(Graphics g, String s, int x, int y, int color, int outline) {
    }

    static void drawColoredText(Graphics g, String s, int x, int y, int color, int maxWidth, boolean selected) {
    }

    static void drawSmallNumber(Graphics g, long value, int x, int y) {
    }

    static void drawBackground2(Graphics g) {
    }

}
