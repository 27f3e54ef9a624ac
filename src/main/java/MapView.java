/*
 * Shows a world map with region markers and moves a target point either by key presses or toward
 * queued coordinates. It then either closes back to a stored screen or loads the chosen region's
 * scene. open creates the single static instance, saves the player's facing and sets screenId to
 * 72. handleKey and update then move targetX and targetY, recentre the view through clampOffset
 * and let findRegionAt pick the region under the point. Kind 0 only views the map, and its select,
 * -7 and unlisted keys close it. Kind 1 walks the player and, after confirmation, exitToNext loads
 * the region.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView {

    /**
     * The point chosen by enter; kind 0 keeps drawing the player marker here while the cursor
     * moves.
     */
    int savedX = 0;
    int savedY = 0;
    int selected = 0;

    /**
     * pos indexes path. When autoStep is true, update takes the next path entry each time both
     * pending coordinates are reached.
     */
    int pos = 0;
    boolean autoStep = false;
    int[][] path = null;

    /**
     * These offsets are zero or negative. The map is drawn shifted by them, so a point's view x is
     * its map x minus |offsetX|.
     */
    int offsetX = 0;
    int offsetY = 0;

    /**
     * Index of the region under the target point, or -1 when none overlaps.
     */
    static int selectedIndex = 0;
    int phase = 0;
    boolean paused = false;
    
    public static final int MODE_MAP = 0;
    public static final int MODE_MENU = 1;
    static int kind = 0;

    /**
     * Frames left before the map closes itself. -1 turns the countdown off, and any other value
     * makes handleKey ignore every key.
     */
    int delay = -1;
    /**
     * Screen id that closeMap restores.
     */
    static int nextState = -1;

    int halfW;
    int halfH;

    int targetX;
    int targetY;
    /**
     * Point being walked to, with -1 on an axis that has no target. While either is set, handleKey
     * accepts only key -6.
     */
    int pendingX = -1;
    int pendingY = -1;
    int speed = 4;
    static GameScreen game;

    static int savedFacing;
    static MapView instance = null;

    /**
     * Map size in pixels, which bounds both the target point and the scroll offsets.
     */
    static int mapWidth = 240;
    static int mapHeight = 320;
    static Region[] regions;
    static Image picture;

    /**
     * Visible area: the canvas size, capped at 240 by 320.
     */
    static int viewW;
    static int viewH;
    static int mode;

    /**
     * Returns the first region whose name occurs anywhere inside s, so any text that contains a
     * region's name matches it. Returns -1 when none matches.
     */
    int indexOfName(String s) {
        for (int i = 0; i < regions.length; i++) {
            if (s.indexOf(regions[i].name) != -1) {
                return i;
            }
        }
        return -1;
    }

    // 以目标点为中心计算地图偏移，并限制在地图范围内
    void clampOffset(int x, int y) {
        int viewWidth = viewW;
        int viewHeight = viewH;
        // Worked example with viewW 176 (halfW 88) and mapWidth 240: x 50 gives -38 and clamps to
        // 0. x 200 gives 112, which is at least 64, so the offset is -64. x 120 gives 32, so the
        // offset is -32.
        offsetX = x - this.halfW;
        if (this.offsetX <= 0) {
            this.offsetX = 0;
        } else if (this.offsetX >= mapWidth - viewWidth) {
            this.offsetX = -1 * (mapWidth - viewWidth);
        } else {
            this.offsetX *= -1;
        }
        this.offsetY = y - this.halfH;
        if (this.offsetY <= 0) {
            this.offsetY = 0;
        } else if (this.offsetY >= mapHeight - viewHeight) {
            this.offsetY = (mapHeight - viewHeight) * -1;
        } else {
            this.offsetY *= -1;
        }
    }

    /**
     * Tests a 16x16 box whose left edge is 8 px left of the point against each region's 10x10
     * square. The first hit wins; if nothing overlaps, the result stays -1. Point (100,50) checks
     * x 92..108 and y 50..66.
     */
    void findRegionAt(int x, int y) {
        selectedIndex = -1;
        for (int i = 0; i < regions.length; i++) {
            if (game.rectsOverlap(x - 8, y, 16, 16, regions[i].x, regions[i].y, 10, 10)) {
                selectedIndex = i;
                return;
            }
        }
    }

    /**
     * Resets the path position, sets the speed (1 px per step for kind 1, else 6), works out the
     * view size and centre, and then puts the target on region idx and recentres. idx must be a
     * valid index into regions.
     */
    public void enter(int idx, int reserved) {
        this.pos = 0;
        this.speed = 6;
        if (kind == 1) {
            this.speed = 1;
        }
        // Capping at 240x320 lets paint centre the map on larger screens.
        if (GameScreen.canvas.getWidth() > 240) {
            viewW = 240;
        } else {
            viewW = GameScreen.canvas.getWidth();
        }
        if (GameScreen.canvas.getHeight() > 320) {
            viewH = 320;
        } else {
            viewH = GameScreen.canvas.getHeight();
        }
        selectedIndex = idx;
        this.selected = selectedIndex;
        this.halfW = viewW / 2;
        this.halfH = viewH / 2;
        this.targetX = regions[selectedIndex].x;
        this.targetY = regions[selectedIndex].y;
        clampOffset(this.targetX, this.targetY);
        // The start point is kept so kind 0 can mark it while the cursor moves away.
        this.savedX = this.targetX;
        this.savedY = this.targetY;
        this.autoStep = false;
        findRegionAt(this.targetX, this.targetY);
    }

    /**
     * Stores the return state, game and kind in statics, then calls enter, which sets the final
     * speed and offsets.
     */
    public MapView(GameScreen game, int idx, int reserved, int viewKind, int delay, int returnState) {
        nextState = returnState;
        MapView.game = game;
        kind = viewKind;
        if (kind == 0) {
            this.speed = 6;
        } else {
            this.speed = 6;
        }
        this.delay = delay;
        // Shift binds looser than minus, so this is (viewW - mapWidth) >> 1. clampOffset in enter
        // then replaces it.
        this.offsetX = viewW - mapWidth >> 1;
        this.offsetY = viewH - mapHeight >> 1;
        selectedIndex = idx;
        enter(idx, reserved);
    }

    /**
     * Draws three rounded squares in blue, red and green that shrink from 20 to 1 px over each 20
     * frames, phase-shifted by 0, 15 and 25 frames. At frameCount 5 their sizes are 15, 20 and 10.
     * The original colour is restored afterward.
     */
    void drawCursor(Graphics g, int x, int y) {
        int oldColor = g.getColor();
        g.setColor(0, 0, 255);
        int size = 20 - GameScreen.frameCount % 20;
        g.drawRoundRect(x - size / 2, y - size / 2, size, size, 20, 20);
        g.setColor(255, 0, 0);
        size = 20 - (GameScreen.frameCount + 15) % 20;
        g.drawRoundRect(x - size / 2, y - size / 2, size, size, 20, 20);
        g.setColor(0, 255, 0);
        size = 20 - (GameScreen.frameCount + 25) % 20;
        g.drawRoundRect(x - size / 2, y - size / 2, size, size, 20, 20);
        g.setColor(oldColor);
    }

    void drawHighlight(Graphics g, int x, int y) {
        // The marker is drawn with the player's own animation row and frame.
        Animation anim = game.getAnimation(game.player);
        Animation.draw(anim, g, x, y, game.player.lastRow, game.player.idle, Util.isNone(game.player.facing));
    }

    void paint(Graphics g) {
        int boxY;
        int boxW;
        int boxH;
        int x = 0;
        int y = 0;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        // Margins that centre the capped view on screens larger than 240x320; they are 0
        // otherwise.
        if (GameScreen.canvas.getWidth() > 240) {
            x = (GameScreen.canvas.getWidth() - viewW) / 2;
        }
        if (GameScreen.canvas.getHeight() > 320) {
            y = (GameScreen.canvas.getHeight() - viewH) / 2;
        }
        int oldColor = g.getColor();
        // 大地图的图片（占位图）和各区域的位置
        picture = Util.loadImage(picture, "/maps/world.png");
        g.drawImage(picture, this.offsetX + x, this.offsetY + y, 0);
        g.setColor(0xfff288);
        for (int i = 0; i < regions.length; i++) {
            // Each region is outlined as a 10x10 square at its map position.
            g.drawRect(regions[i].x + this.offsetX + x, regions[i].y + this.offsetY + y, 10, 10);
        }
        if (kind == 0) {
            // Kind 0 draws the player at the saved start point and the pulsing cursor at the
            // target. Kind 1 draws the player itself at the target.
            drawHighlight(g, this.savedX - Math.abs(this.offsetX) + 5 + x, this.savedY - Math.abs(this.offsetY) + 10 + y);
            drawCursor(g, this.targetX - Math.abs(this.offsetX) + 6 + x, this.targetY - Math.abs(this.offsetY) + 6 + y);
        } else {
            drawHighlight(g, this.targetX - Math.abs(this.offsetX) + x, this.targetY - Math.abs(this.offsetY) + 10 + y);
        }
        if (selectedIndex != -1) {
            String regName = regions[selectedIndex].name;
            boxW = GameCanvas.smallFont.stringWidth(regName) + 10;
            boxH = GameCanvas.smallFont.getHeight();
            boxY = 0;
            // The name box moves to the bottom when the target is in the top half of the canvas,
            // and otherwise stays at the top.
            if (this.targetY - Math.abs(this.offsetY) + 6 < GameScreen.canvas.getHeight() / 2) {
                boxY = GameScreen.canvas.getHeight() - 10 - boxH;
            }
            GameScreen.drawLabel(g, regName, GameScreen.canvas.getWidth() - boxW - 10, boxY + 5, 16773768, 547173);
        }
        if (kind == 1 && selectedIndex != -1) {
            // In kind 1, a frame from cursorImage2 that alternates every 3 frames appears at the
            // bottom centre while a region is selected.
            Util.drawFrame(GameScreen.canvas, g, game.cursorImage2, GameScreen.canvas.getWidth() - 14 >> 1, GameScreen.canvas.getHeight() - 21, 14, 21, GameScreen.frameCount / 3 % 2);
        }
        g.setColor(oldColor);
        GameScreen.drawCornerButtons(g, true, true);
    }

    /**
     * Queues a walk target: update steps toward it each frame, and handleKey ignores every key
     * except -6 until it is reached.
     */
    void moveTo(int x, int y) {
        this.pendingX = x;
        this.pendingY = y;
    }

    /**
     * Leaves the map for the selected region. It clears the screen, drops the instance, restores
     * the saved facing and re-enables attacks, then loads the region's scene at the tile start
     * from dx and dy. It places the player last and calls enterMap. selectedIndex must be a valid
     * region here.
     */
    void exitToNext() {

        GameScreen.resetScreen(false);
        GameScreen.initPhase = 0;
        
        instance.reset();
        game.tick();
        instance = null;
        game.tick();
        game.player.facing = savedFacing;
        game.tick();
        Fighter.updateDirectionAnim(game.player);
        game.tick();
        game.noAttack = false;
        game.tick();
        game.regionIndex = selectedIndex;

        int startX = GameScreen.tileX(regions[selectedIndex].dx);
        int startY = GameScreen.tileY(regions[selectedIndex].dy);
        game.tick();
        game.loadMap(regions[selectedIndex].sceneId, startX, startY, regions[selectedIndex].dir);
        game.tick();
        // The player is placed at the position loadMap kept (playerX, playerY) before enterMap.
        game.player.baseX = game.playerX;
        game.player.baseY = game.playerY;
        game.enterMap();

        GameScreen.resetState();
    }

    /**
     * Records the chosen region and leaves the map through exitToNext.
     */
    void advance() {
        game.regionIndex = selectedIndex;
        exitToNext();

    }

    /**
     * Digit codes are the MIDP number keys 48–56 ('0'–'8'): '2' up, '8' down, '4' left, '6' right,
     * '5' select and '0' extra. Each digit shares a case with a negative code.
     */
    void handleKey(int key) {
        // A walk in progress accepts only -6, and a running delay blocks every key.
        if (key != -6 && (this.pendingX != -1 || this.pendingY != -1)) {
            return;
        }
        if (this.delay != -1) {
            return;
        }
        switch (key) {
            case -1:
            case 50:
                if (kind == 1) {
                    // In walk mode, each direction also turns the player to face that way (0 up, 2
                    // down, -1 left, 1 right).
                    game.player.facing = 0;
                    Fighter.updateDirectionAnim(game.player);
                    game.worldMapSteps++;
                }
                // Example: with speed 6 and targetY 4, the step gives -2, which clamps to 0. The
                // view is then recentred and the region under the point is picked again.
                this.targetY -= this.speed;
                // Up and left clamp to 0, right to mapWidth and down to mapHeight.
                if ((this.targetY)<0 ) this.targetY =0;
				clampOffset(this.targetX, this.targetY);
                findRegionAt(this.targetX, this.targetY);
                break;
            case -2:
            case 56:
                if (kind == 1) {
                    game.player.facing = 2;
                    Fighter.updateDirectionAnim(game.player);
                    game.worldMapSteps++;
                }
                this.targetY += this.speed;
                if ((this.targetY)>mapHeight ) this.targetY =mapHeight;
                clampOffset(this.targetX, this.targetY);
                findRegionAt(this.targetX, this.targetY);
                break;
            case -3:
            case 52:
                if (kind == 1) {
                    game.player.facing = -1;
                    Fighter.updateDirectionAnim(game.player);
                    game.worldMapSteps++;
                }
                this.targetX -= this.speed;
                if ((this.targetX)<0 ) this.targetX =0;
				clampOffset(this.targetX, this.targetY);
                findRegionAt(this.targetX, this.targetY);
                break;
            case -4:
            case 54:
                if (kind == 1) {
                    game.player.facing = 1;
                    Fighter.updateDirectionAnim(game.player);
                    game.worldMapSteps++;
                }
                this.targetX += this.speed;
                if ((this.targetX)>mapWidth ) this.targetX =mapWidth;
				clampOffset(this.targetX, this.targetY);
                findRegionAt(this.targetX, this.targetY);
                break;
            case -6:
            case -5:
            case 53:
                // In kind 1, a select press on a region that is not loaded shows a notice.
                // Otherwise the first press asks a question. When confirmMode is already true, the
                // press clears it and travels. The key is always passed on to game.onKey.
                if (kind == 1) {
                    if (selectedIndex != -1) {
                        if (!GameScreen.sceneLoaded[selectedIndex]) {
                            GameScreen.showNotice(new StringBuffer(String.valueOf(regions[selectedIndex].name)).append("暂时不能进入！").toString(), null);
                        } else {
                            if (!GameScreen.confirmMode) {
                                String str = new StringBuffer("是否前往 ").append(regions[selectedIndex].name).append(" ?").toString();
                                GameScreen.askQuestion(str);
                            } else {
                                GameScreen.confirmMode = false;
                                advance();
                            }
                        }
                    }
                } else {
                    // Kind 0 closes the map on select.
                    closeMap();
                }
                game.onKey(key);
                break;
            case -7:
                if (kind == 0) {
                    closeMap();
                }
                game.onKey(key);
                break;
            case 48:
                // The '0' key goes to handleZeroKey before the usual onKey pass-through.
                game.handleZeroKey();
                game.onKey(key);
                break;
            default:
                // Kind 0 closes on any unlisted key, while kind 1 ignores such keys.
                if (kind == 0) {
                    closeMap();
                }
                break;
        }
    }

    /**
     * Runs once per frame. It advances the player's animation and counts down delay, closing the
     * map when it reaches 0. It then steps each axis by speed toward the pending point, setting
     * the facing for the direction moved.
     */
    void update() {
        Fighter.advanceFrame(game.player);
        if (this.delay != -1) {
            this.delay--;
            if (this.delay == 0) {
                closeMap();
            }
        }

        // 自动移动到待定目标点，路径走完后进入所选区域
        if (this.pendingX != -1 || this.pendingY != -1) {
            Fighter.updateDirectionAnim(game.player);
            if (this.pendingX != -1) {
                if (this.targetX < this.pendingX) {
                    // Example: with targetX 10, pendingX 20 and speed 6, the first step gives 16.
                    // The next gives 22, which is at least 20, so it snaps to 20 and clears
                    // pendingX.
                    this.targetX += this.speed;
                    game.player.facing = 1;
                    if (this.targetX >= this.pendingX) {
                        this.targetX = this.pendingX;
                        this.pendingX = -1;
                    }
                } else if (this.targetX >= this.pendingX) {
                    this.targetX -= this.speed;
                    game.player.facing = -1;
                    if (this.targetX <= this.pendingX) {
                        this.targetX = this.pendingX;
                        this.pendingX = -1;
                    }
                }
            }
            if (this.pendingY != -1) {
                if (this.targetY < this.pendingY) {
                    this.targetY += this.speed;
                    game.player.facing = 2;
                    if (this.targetY >= this.pendingY) {
                        this.targetY = this.pendingY;
                        this.pendingY = -1;
                    }
                } else if (this.targetY >= this.pendingY) {
                    this.targetY -= this.speed;
                    game.player.facing = 0;
                    if (this.targetY <= this.pendingY) {
                        this.targetY = this.pendingY;
                        this.pendingY = -1;
                    }
                }
            }
            game.worldMapSteps++;
            clampOffset(this.targetX, this.targetY);
            // With autoStep set and both axes reached, the next path entry becomes the pending
            // point; after the last entry, advance enters the region. path must be non-null here.
            if (this.pendingY == -1 && this.pendingX == -1 && this.autoStep) {
                this.pos++;
                if (this.pos >= this.path.length) {
                    advance();
                } else {
                    this.pendingX = this.path[this.pos][0];
                    this.pendingY = this.path[this.pos][1];
                }
            }
        }
        if (!game.tryEvolve()) {
            game.showNextEvolve();
        }
    }

    /**
     * Static. It needs a live instance, redraws the view, restores the saved facing and returns to
     * the stored screen id.
     */
    static void closeMap() {

        instance.reset();
        instance = null;
        game.redrawView();
        game.player.facing = savedFacing;
        Fighter.updateDirectionAnim(game.player);
        GameScreen.screenId = nextState;
    }

    /**
     * Clears only the static instance reference.
     */
    void reset() {
        instance = null;
    }

    /**
     * An existing instance is reused as it is, so idx, viewKind and returnState take effect only
     * when no map is open. It saves the player's facing before switching screenId.
     */
    static void open(GameScreen game, int idx, int reserved, int viewKind, int openMode, int returnState) { // 打开地图/菜单
        game.setSuspended(true);
        game.releaseAnimations();
        if (instance == null) {
            instance = new MapView(game, idx, reserved, viewKind, -1, returnState);
        }
        mode = openMode;
        // The player's facing is saved here so closing can restore it.
        savedFacing = MapView.game.player.facing;
        GameScreen.screenId = 72;
    }
}
