/*
 * Runs a turn-based battle: it draws both lines of units, animates a turn-order bar, reads menu
 * and targeting keys, turns choices into queued Action objects and plays them back. State is
 * shared through the GameScreen reference, and update() switches on game.phase: 0 slides units in,
 * 8 and 9 slide the layout, 11 starts the bar, 1 takes commands and 2 plays the queue. The bar
 * logic runs inside drawTurnOrder, so painting advances turns: its selection tick calls
 * startTurnCheck for a hero or planEnemyAction for an enemy. Commands end with setState(2), which
 * from phase 1 passes through the phase-9 slide first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleScreen {
    /**
     * Shared battle state: heroes, rightLine, partyUnits, phase, actionQueue and the two units of
     * the current exchange (equipSlotC and rightTarget) are all read and written through this
     * reference.
     */
    GameScreen game;
    /**
     * Canvas used for the screen size in most layout maths here; drawBattle itself reads
     * GameScreen.canvas instead.
     */
    GameCanvas canvas;
    /**
     * Tick counter of the turn-bar animation, raised once per drawTurnOrder call while animating
     * is true: ticks 0-9 show the selector, 10-19 reorder the icons, 20-40 drop the selected icon
     * in, and 41 ends the hand-over and picks the next unit.
     */
    int animTick;
    /**
     * Frame shown by drawPortrait. It climbs to the frame count of the spinner row and stays
     * there, and onKey sets it back to 0 on every menu move.
     */
    int portraitFrame;
    /**
     * Index into game.partyUnits of the unit whose turn the bar currently marks. It wraps to 0
     * after the last slot and is moved only by drawTurnOrder.
     */
    int selectedIndex;
    boolean skipAnim;
    /**
     * True while the turn-bar animation runs. Phase 11 pushes icons only while it is false, and
     * phase 2 sets it when the queue empties so the bar goes on to pick the next unit.
     */
    boolean animating;
    /**
     * Frames left in the highlight-rectangle glide handled by event 4. Each frame moves the
     * rectangle by 1/slideFrames of the remaining gap, and when it reaches 0 the event ends.
     */
    int slideFrames = 5;
    /**
     * Eight ints: the first four are the drawn x, y, width and height, the last four the goal of
     * the glide. Must be assigned before an event with id 4 is handled or drawn.
     */
    int[] highlightRect;
    /**
     * Decremented by startTurn, down to -10 at the lowest; event 5 waits until it is 0 or less.
     */
    int waitTurns = 0;
    int roundCount = 0;
    private static int[][] rowOffsets = new int[][]{{-18, 25}, {-11, 9}, {4, -2}, {20, -13}, {41, -11}, {58, -2}, {73, 9}, {80, 26}};
    /**
     * Extra unit drawn in the second hero row and updated every frame while non-null. Because the
     * field is static, every BattleScreen shares it.
     */
    static BattleUnit floatingUnit;
    static BattleUnit lastUnit;
    /**
     * Animation for the kill-all cast, loaded by startCastAnim. castFrame below is its current
     * frame, stepped by updateCastAnim.
     */
    Animation castAnim;
    int castFrame = 0;

    /**
     * Stores the two references and starts with the bar idle at slot 0. highlightRect stays null
     * until an event supplies it.
     */
    public BattleScreen(GameScreen game, GameCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
        this.animTick = 0;
        this.portraitFrame = 0;
        this.selectedIndex = 0;
        this.animating = false;
        this.skipAnim = false;
    }

    /**
     * Paints one frame of the battle in layers: background, optional flash, both unit lines in an
     * order set by the actor's state, action effects, the phase-1 cursor and menu, the turn bar,
     * the phase-2 prompt, damage numbers and message overlays. Besides drawing, it writes each
     * unit's frameWidth, frameHeight, screenX and screenY and the actor and target positions, and
     * through drawTurnOrder it advances the turn animation. While targeting in phase 1 it returns
     * right after the cursor and panel.
     */
    void drawBattle(Graphics graphics) {
        // The caller's color is saved so the end of the phase-1 branch can restore it.
        int color = graphics.getColor();
        // Clears the whole canvas with the base color. This color also stays current for the flash
        // fill below when the random pick matches no case.
        graphics.setColor(3552070);
        graphics.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        // spacing is the horizontal stagger between the two enemy columns. areaHeight is the
        // vertical space the rows share: 135 by default and 260 on screens taller than 300.
        int spacing = 15;
        int areaHeight = 135;
        if (GameScreen.canvas.getHeight() > 300) {
            areaHeight = 260;
        }

        // Outside phase 1, short screens give the rows the full height, less slideOffset while
        // phase 8 or 9 runs, so the rows close up as the slide advances. For example, a 240-high
        // screen with slideOffset 60 gives 180.
        if (game.phase != 1) {
            if (GameScreen.canvas.getHeight() < 300) {
                areaHeight = GameScreen.canvas.getHeight();
                if (game.phase == 8 || game.phase == 9) {
                    areaHeight = GameScreen.canvas.getHeight() - game.slideOffset;
                }
            } else {
                areaHeight = 260;
            }
        }

        // Heroes are placed from x = selectionMode on the left, and enemies are mirrored at the
        // same distance from the right edge.
        int heroX = game.selectionMode;
        int heroY = 20;
        // On tall screens the first row moves down with the area: areaHeight 260 gives heroY 65 +
        // 52 = 117.
        if (GameScreen.canvas.getHeight() > 300) {
            heroY = 65 + areaHeight / 5;
        }

        // Row pitch is the area split by attackMaxMan, which must be non-zero, less 20. Any pitch
        // above 60 is replaced by 40: 260/3 - 20 = 66 becomes 40, while 135/3 - 20 = 25 is kept.
        int rowHeight = areaHeight / GameScreen.attackMaxMan - 20;
        if (rowHeight > 60) {
            rowHeight = 40;
        }

        // With two rows or fewer, both lines start 30 px lower.
        if (GameScreen.attackMaxMan <= 2) {
            heroY += 30;
        }

        int enemyX = GameScreen.canvas.getWidth() - game.selectionMode;
        int enemyY = heroY;
        // The backdrop is centred horizontally and drawn only while MapView.instance is null.
        if (MapView.instance == null) {
            graphics.drawImage(game.backgroundImage, (GameScreen.canvas.getWidth() - game.backgroundImage.getWidth()) / 2, 0, 0);
        }

        // While flashScreen is set, each frame fills the screen with a random pick of black, white
        // or red. A pick that matches no case refills with the color that is already current.
        if (game.flashScreen) {
            switch (Util.randomInt(GameScreen.random, 4)) {
                case 0:
                    graphics.setColor(0, 0, 0);
                    break;
                case 1:
                    graphics.setColor(255, 255, 255);
                    break;
                case 2:
                    graphics.setColor(255, 0, 0);
                    break;
                default:
                    break;
            }

            graphics.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        }

        // cursorShift stays 0 in this method; it is an added term in every cursor x below.
        int cursorShift = 0;
        if (game.equipSlotC != null && (game.equipSlotC.state == 10 || game.equipSlotC.state == 1 || game.equipSlotC.state == 6)) {
            // while the hero is acting, enemies are drawn below the heroes
            for (int i = 0; i < game.rightLine.length; ++i) {
                if (game.rightLine[i] != null) {
                    // Enemies alternate between two columns. Slots whose index is a multiple of 3
                    // sit at enemyX - spacing and the rest at enemyX + spacing, so slots 0 and 3
                    // go left while 1, 2 and 4 go right.
                    int column = i % 3 == 0 ? enemyX - spacing : enemyX + spacing;
                    // The sprite is drawn at its column plus offsetsA (the slide-in offset counted
                    // down in phase 0) minus enemyShift, 50 px below its row start, with facing
                    // flag 1.
                    BattleUnit.draw(game.rightLine[i], graphics, BattleUnit.loadAnimation(game.rightLine[i].unitType, game), column + game.offsetsA[i] - game.enemyShift[i], enemyY + rowHeight * i + 50, 1);
                    // The current frame's size is looked up from the unit's animation and stored
                    // on the unit. Width and height each make a separate lookup.
                    game.rightLine[i].frameWidth = Animation.getFrameSize(BattleUnit.loadAnimation(game.rightLine[i].unitType, game), game.rightLine[i].actionIndex, game.rightLine[i].actionFrame)[0];
                    game.rightLine[i].frameHeight = Animation.getFrameSize(BattleUnit.loadAnimation(game.rightLine[i].unitType, game), game.rightLine[i].actionIndex, game.rightLine[i].actionFrame)[1];
                    // screenX leaves out enemyShift and screenY sits 5 px above the draw point, so
                    // these stored coordinates differ from where the sprite was drawn.
                    game.rightLine[i].screenX = column + game.offsetsA[i];
                    game.rightLine[i].screenY = enemyY + rowHeight * i + 45;
                    // The enemy held in rightTarget has its exact draw point saved as
                    // targetX/targetY.
                    if (game.rightLine[i] == game.rightTarget) {
                        game.targetX = column + game.offsetsA[i] - game.enemyShift[i];
                        game.targetY = enemyY + rowHeight * i + 50;
                    }
                }
            }

            // Heroes are drawn with facing -1, moved left by offsetsB and shifted by colShift, one
            // rowHeight apart.
            for (int i = 0; i < game.heroes.length; ++i) {
                if (game.heroes[i] != null) {
                    BattleUnit.draw(game.heroes[i], graphics, BattleUnit.loadAnimation(game.heroes[i].unitType, game), heroX - game.offsetsB[i] + game.colShift[i], heroY + rowHeight * i + 50, -1);
                    game.heroes[i].frameWidth = Animation.getFrameSize(BattleUnit.loadAnimation(game.heroes[i].unitType, game), game.heroes[i].actionIndex, game.heroes[i].actionFrame)[0];
                    game.heroes[i].frameHeight = Animation.getFrameSize(BattleUnit.loadAnimation(game.heroes[i].unitType, game), game.heroes[i].actionIndex, game.heroes[i].actionFrame)[1];
                    game.heroes[i].screenX = heroX - game.offsetsB[i];
                    game.heroes[i].screenY = heroY + rowHeight * i + 45;
                    // The hero held in equipSlotC has its exact draw point saved as actorX/actorY.
                    if (game.heroes[i] == game.equipSlotC) {
                        game.actorX = heroX - game.offsetsB[i] + game.colShift[i];
                        game.actorY = heroY + rowHeight * i + 50;
                    }
                }
            }

            // Action effects paint after both lines so they cover the sprites. Each side's effect
            // paints only while that unit is in state 6 and holds an action.
            if (game.equipSlotC != null && game.equipSlotC.state == 6 && game.equipSlotC.action != null) {
                game.equipSlotC.action.paint(graphics);
            }

            if (game.rightTarget != null && game.rightTarget.state == 6 && game.rightTarget.action != null) {
                game.rightTarget.action.paint(graphics);
            }
        } else {
            // In all other actor states heroes go first and enemies are drawn over them. The body
            // of each loop matches the branch above.
            for (int i = 0; i < game.heroes.length; ++i) {
                if (game.heroes[i] != null) {
                    BattleUnit.draw(game.heroes[i], graphics, BattleUnit.loadAnimation(game.heroes[i].unitType, game), heroX - game.offsetsB[i] + game.colShift[i], heroY + rowHeight * i + 50, -1);
                    game.heroes[i].frameWidth = Animation.getFrameSize(BattleUnit.loadAnimation(game.heroes[i].unitType, game), game.heroes[i].actionIndex, game.heroes[i].actionFrame)[0];
                    game.heroes[i].frameHeight = Animation.getFrameSize(BattleUnit.loadAnimation(game.heroes[i].unitType, game), game.heroes[i].actionIndex, game.heroes[i].actionFrame)[1];
                    game.heroes[i].screenX = heroX - game.offsetsB[i];
                    game.heroes[i].screenY = heroY + rowHeight * i + 45;
                    if (game.heroes[i] == game.equipSlotC) {
                        game.actorX = heroX - game.offsetsB[i] + game.colShift[i];
                        game.actorY = heroY + rowHeight * i + 50;
                    }
                }
            }

            for (int i = 0; i < game.rightLine.length; ++i) {
                if (game.rightLine[i] != null) {
                    int column = i % 3 == 0 ? enemyX - spacing : enemyX + spacing;
                    BattleUnit.draw(game.rightLine[i], graphics, BattleUnit.loadAnimation(game.rightLine[i].unitType, game), column + game.offsetsA[i] - game.enemyShift[i], enemyY + rowHeight * i + 50, 1);
                    game.rightLine[i].frameWidth = Animation.getFrameSize(BattleUnit.loadAnimation(game.rightLine[i].unitType, game), game.rightLine[i].actionIndex, game.rightLine[i].actionFrame)[0];
                    game.rightLine[i].frameHeight = Animation.getFrameSize(BattleUnit.loadAnimation(game.rightLine[i].unitType, game), game.rightLine[i].actionIndex, game.rightLine[i].actionFrame)[1];
                    game.rightLine[i].screenX = column + game.offsetsA[i];
                    game.rightLine[i].screenY = enemyY + rowHeight * i + 45;
                    if (game.rightLine[i] == game.rightTarget) {
                        game.targetX = column + game.offsetsA[i] - game.enemyShift[i];
                        game.targetY = enemyY + rowHeight * i + 50;
                    }
                }
            }

            if (game.equipSlotC != null && game.equipSlotC.state == 6 && game.equipSlotC.action != null) {
                game.equipSlotC.action.paint(graphics);
            }

            if (game.rightTarget != null && game.rightTarget.state == 6 && game.rightTarget.action != null) {
                game.rightTarget.action.paint(graphics);
            }
        }

        // floatingUnit always uses row 1 and moves left as floatOffset grows.
        if (floatingUnit != null) {
            // The floating unit is drawn in the second hero row, shifted by floatOffset.
            BattleUnit.draw(floatingUnit, graphics, BattleUnit.loadAnimation(floatingUnit.unitType, game), heroX + 50 - game.floatOffset + game.colShift[1], heroY + rowHeight * 1 + 50, -1);
        }

        // Phase 1 is the command phase. animIndex picks one 14-px icon cell from panelImage at the
        // top-left: 0→0, 1→3, 2→1, 3→2; any other value draws no icon.
        if (game.phase == 1) {
            int icon = -1;
            if (GameScreen.animIndex == 0) {
                icon = 0;
            } else if (GameScreen.animIndex == 1) {
                icon = 3;
            } else if (GameScreen.animIndex == 2) {
                icon = 1;
            } else if (GameScreen.animIndex == 3) {
                icon = 2;
            }

            if (icon != -1) {
                Util.drawClippedRegion(graphics, game.panelImage, icon * 14, 0, 14, 14, 0, 5, 5, 0);
            }

            int pageOffset = game.pageOffset;
            // screenId 88 is the target picker opened by startTargeting. Its cursor follows
            // targetIndex on the hero or enemy line chosen by targetingEnemies.
            if (GameScreen.screenId == 88) {
                if (!game.targetingEnemies) {
                    // The cursor sits 10 px above a point half a frame height up from the unit's
                    // draw point, so it clears the top of the sprite.
                    int[] size = Animation.getFrameSize(BattleUnit.loadAnimation(game.heroes[game.targetIndex].unitType, game), game.heroes[game.targetIndex].actionIndex, game.heroes[game.targetIndex].actionFrame);
                    int cursorX = heroX + 15;
                    int cursorY = heroY + rowHeight * game.targetIndex + 50 - size[1] / 2 - 10;
                    Util.drawClippedRegionAt(graphics, 2, GameScreen.cursorImage, cursorX + cursorShift, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                    game.drawUnitPanel(graphics, game.heroes[game.targetIndex], -1);
                    if (game.heroes[game.targetIndex] != null) {
                        game.drawUnitPanel(graphics, game.heroes[game.targetIndex], -1);
                    }

                    // Returning here skips the turn bar, damage numbers and overlays while a
                    // target is being chosen.
                    return;
                }

                int[] size = Animation.getFrameSize(BattleUnit.loadAnimation(game.rightLine[game.targetIndex].unitType, game), game.rightLine[game.targetIndex].actionIndex, game.rightLine[game.targetIndex].actionFrame);
                // The enemy cursor sits 35 px left of the slot's column and bobs 2 px every 6
                // frames through frameCount/6%2*2. Transform 0 draws it unflipped, while heroes
                // get transform 2.
                int cursorX = (game.targetIndex % 3 == 0 ? enemyX - spacing : enemyX + spacing) - 15 - 20;
                int cursorY = enemyY + rowHeight * game.targetIndex + 50 - size[1] / 2 - 10;
                Util.drawClippedRegionAt(graphics, 0, GameScreen.cursorImage, cursorX + cursorShift - GameScreen.frameCount / 6 % 2 * 2, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
                game.drawUnitPanel(graphics, game.rightLine[game.targetIndex], 1);
                if (game.rightLine[game.targetIndex] != null) {
                    game.drawUnitPanel(graphics, game.rightLine[game.targetIndex], 1);
                }

                return;
            }

            int side;
            BattleUnit unit;
            int[] size;
            // pageOffset indexes heroes first and then the enemy line: with attackMaxMan 3,
            // pageOffset 4 selects rightLine[1]. side -1 or 1 tells drawUnitPanel which line the
            // unit belongs to.
            if (game.pageOffset < GameScreen.attackMaxMan) {
                side = -1;
                Animation anim = BattleUnit.loadAnimation(game.heroes[game.pageOffset].unitType, game);
                unit = game.heroes[game.pageOffset];
                size = Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame);
            } else {
                side = 1;
                Animation anim = BattleUnit.loadAnimation(game.rightLine[game.pageOffset - GameScreen.attackMaxMan].unitType, game);
                unit = game.rightLine[game.pageOffset - GameScreen.attackMaxMan];
                size = Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame);
            }

            int cursorX;
            int cursorY;
            int transform;
            if (pageOffset < GameScreen.attackMaxMan) {
                // The cursor bobs only while the command menu is hidden (visible false).
                cursorX = heroX + 10 + (!game.visible ? GameScreen.frameCount / 6 % 2 * 2 : 0);
                cursorY = heroY + rowHeight * pageOffset + 50 - size[1] / 2 - 10;
                transform = 2;
            } else {
                cursorX = enemyX - 15 - 10 - (!game.visible ? GameScreen.frameCount / 6 % 2 * 2 : 0);
                cursorY = enemyY + rowHeight * (pageOffset - GameScreen.attackMaxMan) + 50 - size[1] / 2 - 10;
                transform = 0;
            }

            Util.drawClippedRegionAt(graphics, transform, GameScreen.cursorImage, cursorX + cursorShift, cursorY, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0);
            // The command portrait animates only for a hero, while the menu is visible and not
            // hidden. drawPortrait receives menuIndex as the animation row.
            if (game.pageOffset < GameScreen.attackMaxMan && game.visible && !game.menuHidden) {
                drawPortrait(graphics, game.menuIndex);
            }

            game.drawUnitPanel(graphics, unit, side);
            graphics.setColor(color);
            // A hero who can still act this turn gets a blinking marker to the right of the
            // cursor, switching frame every 3 frames.
            if (!game.visible && game.pageOffset < GameScreen.attackMaxMan && !game.heroes[game.pageOffset].hasActed && this.canAct(game.heroes[game.pageOffset])) {
                Util.drawFrame(GameScreen.canvas, graphics, game.cursorImage2, cursorX + cursorShift + GameScreen.cursorImage.getWidth(), cursorY - 9, 14, 21, GameScreen.frameCount / 3 % 2);
            }
        } else if (game.phase != 8 && game.phase == 9) {
        }

        // Every path that reaches here draws the turn bar, which also advances its animation, and
        // then the panel of the unit at selectedIndex; that slot must hold a unit.
        drawTurnOrder(graphics, game.partyUnits);
        game.drawUnitPanel(graphics, game.partyUnits[this.selectedIndex], game.partyUnits[this.selectedIndex].side);
        // During playback with the auto prompt up, gradeLevel 0 or 2 plays row 0 of battleHud and
        // gradeLevel 1 plays row 1, changing frame every 3 ticks near the bottom centre.
        if (game.phase == 2 && GameScreen.promptActive) {
            int centerX = canvas.getWidth() / 2;
            int centerY = canvas.getHeight() - 100;
            if (GameScreen.gradeLevel != 0 && GameScreen.gradeLevel != 2) {
                if (GameScreen.gradeLevel == 1) {
                    Animation.draw(game.battleHud, graphics, centerX, centerY, 1, GameScreen.frameCount / 3 % Animation.getFrameCount(game.battleHud, 1), false);
                }
            } else {
                Animation.draw(game.battleHud, graphics, centerX, centerY, 0, GameScreen.frameCount / 3 % Animation.getFrameCount(game.battleHud, 0), false);
            }
        }

        // Damage numbers are drawn after all sprites so they float above both lines.
        for (byte b = 0; b < game.heroes.length; ++b) {
            if (game.heroes[b] != null) {
                this.drawDamagePopups(graphics, game.heroes[b], heroX - game.offsetsB[b] + game.colShift[b], heroY + rowHeight * b + 50, BattleUnit.loadAnimation(game.heroes[b].unitType, game), -1);
            }
        }

        for (byte b = 0; b < game.rightLine.length; ++b) {
            if (game.rightLine[b] != null) {
                // Enemy numbers use enemyX without the column stagger used for the enemy sprites.
                this.drawDamagePopups(graphics, game.rightLine[b], enemyX + game.offsetsA[b] - game.enemyShift[b], enemyY + rowHeight * b + 50, BattleUnit.loadAnimation(game.rightLine[b].unitType, game), 1);
            }
        }

        // Dialog text goes over the battle, followed by any tutorial overlay for the current
        // event.
        if (GameScreen.dialogLines != null) {
            game.drawMessage(graphics);
        }

        if (game.currentTarget != null) {
            this.drawMessage(graphics);
        }
    }

    /**
     * Draws the pending damage or heal numbers queued on a unit and steps each one. An event lives
     * for 13 steps and is removed from unit.events once its stepIndex reaches that.
     */
    private void drawDamagePopups(Graphics graphics, BattleUnit unit, int x, int y, Animation anim, int direction) {
        int lifetime = 13;

        for (byte b = 0; b < unit.events.size(); ++b) {
            BattleEvent event = (BattleEvent) unit.events.elementAt(b);
            // keep the second number from overlapping the first one
            if (b == 1 && ((BattleEvent) unit.events.elementAt(0)).stepIndex - event.stepIndex < 4) {
                // Returning here also leaves every later event undrawn and unstepped for this
                // frame.
                return;
            }

            if (event.stepIndex < lifetime) {
                // x moves by offsetX*2 and 10 px toward the unit's side. y starts 5 px below the
                // point half a frame height above the draw point and rises 2 px per offsetY.
                GameScreen.drawSignedScore(graphics, event.amount, x - 15 + event.offsetX * 2 + unit.side * 10, y - 10 - event.offsetY * 2 - Animation.getFrameSize(anim, unit.actionIndex, unit.actionFrame)[1] / 2 + 15);
            } else {
                unit.events.removeElementAt(b);
            }

            // step moves the event along in the given direction: -1 for heroes and 1 for enemies.
            event.step(direction);
        }
    }

    /**
     * Draws the overlay of the current tutorial event by id: 1 a boxed message, 2 a full-width
     * boxed line, 4 the highlight frame; other ids draw nothing. The saved color is restored after
     * the switch.
     */
    void drawMessage(Graphics graphics) {
        int color = graphics.getColor();
        switch (game.currentTarget.id) {
            case 1: {
                if (game.message == null) {
                    // Nothing is drawn until a message is set, and the color has not been touched
                    // yet at this point.
                    return;
                }

                // The box is the text width plus 20 px of padding on each side, centred: a 100-px
                // text on a 240-px screen gives x = (240 - 140) / 2 = 50.
                int x = (canvas.getWidth() - GameCanvas.smallFont.stringWidth(game.message) - 40) / 2;
                int y = 70;
                GameScreen.drawPanel(graphics, x, y, GameCanvas.smallFont.stringWidth(game.message) + 40, GameCanvas.smallFont.getHeight() + 10);
                graphics.setColor(16773768);
                graphics.drawString(game.message, x + 20, y + 5, 0);
                break;
            }
            case 2: {
                graphics.setColor(16773768);
                int x = 50;
                int y = 50;
                // The panel spans the width less 50 px on each side, while the text is centred on
                // the whole screen, so long text can run past the panel.
                GameScreen.drawPanel(graphics, x, y, canvas.getWidth() - 100, GameCanvas.smallFont.getHeight() + 10);
                graphics.drawString(game.messageText, (canvas.getWidth() - GameCanvas.smallFont.stringWidth(game.messageText)) / 2, y + 5, 0);
                break;
            }
            case 4:
                // Three nested rounded rectangles, each inset 1 px further, form a 3-px red frame
                // around the current highlightRect.
                graphics.setColor(16711680);
                graphics.drawRoundRect(this.highlightRect[0], this.highlightRect[1], this.highlightRect[2], this.highlightRect[3], 5, 5);
                graphics.drawRoundRect(this.highlightRect[0] + 1, this.highlightRect[1] + 1, this.highlightRect[2] - 2, this.highlightRect[3] - 2, 5, 5);
                graphics.drawRoundRect(this.highlightRect[0] + 2, this.highlightRect[1] + 2, this.highlightRect[2] - 4, this.highlightRect[3] - 4, 5, 5);
                break;
            default:
                break;
        }

        graphics.setColor(color);
    }

    /**
     * A unit can act unless it holds a condition of type 3 or 4. The same test puts the miss icon
     * on the turn bar and makes the bar pass over the unit.
     */
    boolean canAct(BattleUnit unit) {
        if (unit.condition == null) {
            return true;
        } else {
            return unit.condition.type != 3 && unit.condition.type != 4;
        }
    }

    /**
     * Draws row `row` of the spinner animation centred on the screen.
     */
    void drawPortrait(Graphics graphics, int row) {
        int centerX = canvas.getWidth() / 2;
        int centerY = canvas.getHeight() / 2;
        // Advances one frame per draw and holds on the last one. Menu navigation resets
        // portraitFrame to 0 to replay it.
        if (this.portraitFrame < Animation.getFrameCount(game.spinner, row)) {
            ++this.portraitFrame;
        }

        Animation.draw(game.spinner, graphics, centerX, centerY, row, this.portraitFrame, false);
    }

    /**
     * Counts the live units in a Vector. Every element must be a non-null BattleUnit, because the
     * cast and the alive read are not guarded.
     */
    int countActive(Vector units) {
        int size = units.size();
        int count = 0;

        for (int i = 0; i < size; ++i) {
            if (((BattleUnit) units.elementAt(i)).alive) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Draws the 20-px icon bar for partyUnits and, while animating, runs the turn hand-over in
     * stages keyed on animTick, ending with a newly selected slot. Icon positions live on each
     * unit as barX and barTargetX, so moves persist from one frame to the next.
     */
    void drawTurnOrder(Graphics graphics, BattleUnit[] units) {
        // The bar is 20 px per unit that is alive and can act, centred: 4 such units on a 240-px
        // canvas give width 80 and startX 80.
        int barWidth = this.countAlive() * 20;
        int barY = 30;
        int startX = (this.canvas.getWidth() - barWidth) / 2;
        // A 20-px band filled by fillTiledRect, with black lines along its top and bottom edges,
        // forms the bar background.
        GameScreen.fillTiledRect(graphics, 0, barY, this.canvas.getWidth(), 20, -2013265920);
        graphics.setColor(0);
        graphics.drawLine(0, barY, this.canvas.getWidth(), barY);
        graphics.drawLine(0, barY + 20, this.canvas.getWidth(), barY + 20);
        // Each call while animating moves the animation on by one tick. The labelled block lets
        // the search for the next unit jump out as soon as one is found.
        if (this.animating) {
            ++this.animTick;
            slide:
            {
                // Ticks 0..9 show the bar and the selector. On tick 9 the selected unit either
                // starts the player's turn (hero) or plans the enemy's action.
                if (this.animTick < 10) {
                    for (byte b = 0; b < units.length; ++b) {
                        if (units[b] != null && units[b].alive) {
                            Util.drawClippedRegion(graphics, game.iconSheet, this.getIconOffset(units[b]), 0, 20, 20, 0, units[b].barX, barY, 0);
                            if (!this.canAct(units[b])) {
                                graphics.drawImage(game.missImage, units[b].barX + 1, barY + 1, 0);
                            }
                        }
                    }

                    this.drawSelector(graphics, units[this.selectedIndex].barX - 4, barY - 4);
                    if (this.animTick == 9 && game.partyUnits[this.selectedIndex] != null && game.partyUnits[this.selectedIndex].alive) {
                        // A hero that cannot act gets false from startTurnCheck and falls through,
                        // so the bar goes on to the reorder stage and the turn passes to the next
                        // unit.
                        if (game.partyUnits[this.selectedIndex].side == -1 && this.startTurnCheck(game.partyUnits[this.selectedIndex])) {
                            // Clearing animating without resetting animTick leaves the tick at 9,
                            // so when phase 2 later sets animating again the animation resumes at
                            // tick 10.
                            this.animating = false;
                            return;
                        }

                        // The enemy becomes rightTarget before planEnemyAction, which reads it as
                        // the attacker. promptActive is cleared so no prompt shows during its
                        // actions.
                        if (game.partyUnits[this.selectedIndex].side == 1 && game.partyUnits[this.selectedIndex].alive) {
                            game.phase = 1;
                            game.rightTarget = game.partyUnits[this.selectedIndex];
                            GameScreen.promptActive = false;
                            this.animating = false;
                            this.planEnemyAction();
                            return;
                        }
                    }
                } else if (this.animTick < 20) {
                    // Tick 10 assigns new slots. Units before the selected one are placed first,
                    // from the nearest downward, then units from the end down to the selected one,
                    // so the selected unit takes the rightmost slot. With 4 live units, selected
                    // index 1 and left 80: unit 0 → 80, unit 3 → 100, unit 2 → 120, unit 1 → 140.
                    if (this.animTick == 10) {
                        int left = (this.canvas.getWidth() - this.countAlive() * 20) / 2;
                        int offset = 0;

                        for (int i = this.selectedIndex - 1; i >= 0; --i) {
                            if (units[i] != null && units[i].alive) {
                                units[i].barTargetX = left + offset;
                                offset += 20;
                            }
                        }

                        for (int i = units.length - 1; i >= this.selectedIndex; --i) {
                            if (units[i] != null && units[i].alive) {
                                units[i].barTargetX = left + offset;
                                offset += 20;
                            }
                        }
                    }

                    // Ticks 10-19 move each icon at most 1 px per tick toward barTargetX, so a gap
                    // wider than 10 px is still open when tick 20 lays the bar out again.
                    for (byte b = 0; b < units.length; ++b) {
                        if (units[b] != null && units[b].alive) {
                            if (units[b].barX < units[b].barTargetX) {
                                ++units[b].barX;
                            } else if (units[b].barX > units[b].barTargetX) {
                                --units[b].barX;
                            }

                            Util.drawClippedRegion(graphics, game.iconSheet, this.getIconOffset(units[b]), 0, 20, 20, 0, units[b].barX, barY, 0);
                            if (!this.canAct(units[b])) {
                                graphics.drawImage(game.missImage, units[b].barX + 1, barY + 1, 0);
                            }
                        }
                    }
                } else {
                    // Tick 41 and later finish the hand-over: selectedIndex advances with
                    // wrap-around, passing over empty or dead slots.
                    if (this.animTick >= 41) {
                        this.animating = false;
                        this.animTick = 0;
                        if (this.selectedIndex < game.partyUnits.length - 1) {
                            ++this.selectedIndex;
                        } else {
                            this.selectedIndex = 0;
                        }

                        int next = this.selectedIndex;
                        // Only the live unit finally landed on has its effects ticked, whether it
                        // was reached directly or after skipping. The loop needs at least one live
                        // unit in partyUnits to stop.
                        if (game.partyUnits[next] == null || !game.partyUnits[next].alive) {
                            while (game.partyUnits[next] == null || !game.partyUnits[next].alive) {
                                if (next < game.partyUnits.length - 1) {
                                    ++next;
                                } else {
                                    next = 0;
                                }

                                if (game.partyUnits[next] != null && game.partyUnits[next].alive) {
                                    this.tickEffects(game.partyUnits[next]);
                                }
                            }
                        } else {
                            this.tickEffects(game.partyUnits[next]);
                        }

                        // Loops until a live unit that can act is found. Each live unit passed
                        // has its status timers ticked, so sleep and freeze run out even when
                        // nobody can act.
                        this.selectedIndex = next;
                        while (true) {
                            if (game.partyUnits[this.selectedIndex] != null && game.partyUnits[this.selectedIndex].alive && this.canAct(game.partyUnits[this.selectedIndex])) {
                                break slide;
                            }

                            if (this.selectedIndex < game.partyUnits.length - 1) {
                                ++this.selectedIndex;
                            } else {
                                this.selectedIndex = 0;
                            }

                            if (game.partyUnits[this.selectedIndex] != null && game.partyUnits[this.selectedIndex].alive) {
                                this.tickEffects(game.partyUnits[this.selectedIndex]);
                            }

                            this.skipAnim = false;
                        }
                    }

                    // Ticks 20-40 only: the selected icon is pinned at startX and drawn at y =
                    // animTick - 8, falling from 12 to 32 while the bar sits at 30.
                    units[this.selectedIndex].barX = startX;
                    // At tick 20 the other units are laid out from startX in the same order as at
                    // tick 10, leaving out the selected one.
                    if (this.animTick == 20) {
                        int offset = 0;

                        for (int i = this.selectedIndex - 1; i >= 0; --i) {
                            if (units[i] != null && units[i].alive) {
                                units[i].barX = startX + offset;
                                offset += 20;
                            }
                        }

                        for (int i = units.length - 1; i > this.selectedIndex; --i) {
                            if (units[i] != null && units[i].alive) {
                                units[i].barX = startX + offset;
                                offset += 20;
                            }
                        }
                    }

                    Util.drawClippedRegion(graphics, game.iconSheet, this.getIconOffset(units[this.selectedIndex]), 0, 20, 20, 0, units[this.selectedIndex].barX, this.animTick - 8, 0);

                    // Every other icon then moves 1 px right per tick, 21 px over ticks 20-40,
                    // which clears one 20-px slot for the selected icon at the left end.
                    for (byte b = 0; b < units.length; ++b) {
                        if (b != this.selectedIndex && units[b] != null && units[b].alive) {
                            ++units[b].barX;
                            Util.drawClippedRegion(graphics, game.iconSheet, this.getIconOffset(units[b]), 0, 20, 20, 0, units[b].barX, barY, 0);
                            if (!this.canAct(units[b])) {
                                graphics.drawImage(game.missImage, units[b].barX + 1, barY + 1, 0);
                            }
                        }
                    }
                }
            }

            // Reached with animating false only on the frame where the hand-over ended.
            for (byte b = 0; b < units.length; ++b) {
                if (!this.animating && units[b] != null && units[b].alive) {
                    Util.drawClippedRegion(graphics, game.iconSheet, this.getIconOffset(units[b]), 0, 20, 20, 0, units[b].barX, barY, 0);
                    if (!this.canAct(units[b])) {
                        graphics.drawImage(game.missImage, units[b].barX + 1, barY + 1, 0);
                    }
                }
            }
        }

        // Idle drawing: every live icon at its barX, the miss icon over units that cannot act, and
        // a one-frame white square for any unit whose wasHit flag is set; the flag is cleared once
        // shown.
        for (byte b = 0; b < units.length; ++b) {
            if (!this.animating && units[b] != null && units[b].alive) {
                Util.drawClippedRegion(graphics, game.iconSheet, this.getIconOffset(units[b]), 0, 20, 20, 0, units[b].barX, barY, 0);
                if (!this.canAct(units[b])) {
                    graphics.drawImage(game.missImage, units[b].barX + 1, barY + 1, 0);
                }

                if (units[b].wasHit) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(units[b].barX, barY, 20, 20);
                    units[b].wasHit = false;
                }
            }
        }
    }

    /**
     * Draws four L-shaped brackets at the corners of a 29-px square, each arm 10 px long and 4 px
     * thick. pulse = animTick % 3 pulls every bracket 0, 1 or 2 px toward the centre, so the frame
     * throbs on a three-tick cycle.
     */
    private void drawSelector(Graphics graphics, int x, int y) {
        graphics.setColor(16374903);
        int size = 29;
        int armLength = 10;
        int thickness = 4;
        int pulse = this.animTick % 3;
        graphics.fillRect(x + pulse, y + pulse, armLength, thickness);
        graphics.fillRect(x + pulse, y + pulse + thickness, thickness, armLength - thickness);
        graphics.fillRect(x - pulse + size - armLength, y + pulse, armLength, thickness);
        graphics.fillRect(x - pulse + size - thickness, y + thickness + pulse, thickness, armLength - thickness);
        graphics.fillRect(x + pulse, y - pulse + size - thickness, armLength, thickness);
        graphics.fillRect(x + pulse, y - pulse + size - armLength, thickness, armLength - thickness);
        graphics.fillRect(x - pulse + size - armLength, y - pulse + size - thickness, armLength, thickness);
        graphics.fillRect(x - pulse + size - thickness, y - pulse + size - armLength, thickness, armLength - thickness);
    }

    /**
     * Maps unitType to the x of its 20-px cell in iconSheet: types 0, 1 and 2 use cells 0, 20 and
     * 40, and every other type shares the cell at 60.
     */
    int getIconOffset(BattleUnit unit) {
        switch (unit.unitType) {
            case 0:
                return 0;
            case 1:
                return 20;
            case 2:
                return 40;
            default:
                return 60;
        }
    }

    /**
     * Paints the whole battle first, then a full-width title bar on top with centred white text.
     */
    void drawTargetTitle(Graphics graphics) {
        this.drawBattle(graphics);
        int color = graphics.getColor();
        int width = this.canvas.getWidth();
        GameScreen.drawPanel(graphics, 0, 0, width, GameCanvas.smallFont.getHeight() + 4);
        graphics.setColor(255, 255, 255);
        String title = "请选择目标";
        Util.drawMarkedText(this.canvas, graphics, title, (width - GameCanvas.smallFont.stringWidth(title)) / 2, 2, 0, GameCanvas.smallFont);
        graphics.setColor(color);
    }

    /**
     * Starts the phase-8 slide from offset 0. update adds 6 per frame and, at slideMax, enters
     * phase 11 and resets both lines' sides and actions.
     */
    void startTransition() {
        game.phase = 8;
        game.slideOffset = 0;
    }

    /**
     * Leaving phase 1 goes through phase 9, which slides slideOffset from slideMax back to 0 and
     * then enters the requested phase saved in returnMode. From any other phase the change is
     * immediate.
     */
    void setState(int state) {
        if (game.phase == 1) {
            game.phase = 9;
            game.slideOffset = game.slideMax;
            game.returnMode = state;
        } else {
            game.phase = state;
        }
    }

    /**
     * Returns a new array one element shorter, with the element at index left out and the order
     * kept. index must lie inside a non-empty array, or the copy fails.
     */
    BattleUnit[] removeUnit(BattleUnit[] units, byte index) {
        BattleUnit[] result = new BattleUnit[units.length - 1];
        byte count = 0;

        for (byte b = 0; b < units.length; ++b) {
            if (b != index) {
                result[count] = units[b];
                ++count;
            }
        }

        return result;
    }

    /**
     * Per-frame step of the current tutorial event: 0 feeds typing, 4 glides the highlight, 5
     * waits for waitTurns to run out, and 6 waits for the auto prompt. Each event except 0 ends
     * through advanceEvent.
     */
    void handleEvent(BaseEntry entry) {
        switch (entry.id) {
            case 0:
                game.updateTyping();
                break;
            case 4:
                // The glide closes 1/slideFrames of each remaining gap per frame and snaps to the
                // goal on the last frame. From x 0 to 100 with slideFrames 5 the steps are 20, 40,
                // 60, 80, then 100.
                if (this.slideFrames == 1) {
                    for (byte b = 0; b < 4; ++b) {
                        this.highlightRect[b] = this.highlightRect[b + 4];
                    }
                } else {
                    for (byte b = 0; b < 4; ++b) {
                        this.highlightRect[b] += (this.highlightRect[b + 4] - this.highlightRect[b]) / this.slideFrames;
                    }
                }

                --this.slideFrames;
                if (this.slideFrames == 0) {
                    this.advanceEvent();
                }
                break;
            case 5:
                if (this.waitTurns <= 0) {
                    this.waitTurns = 0;
                    this.advanceEvent();
                }
                break;
            case 6:
                // Event 6 ends only once auto mode is on, the prompt is showing and gradeLevel is
                // still 0.
                if (GameScreen.autoMode && GameScreen.gradeLevel == 0 && GameScreen.promptActive) {
                    this.advanceEvent();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends the current tutorial event and unlocks input, then takes the next queued event, if any,
     * from the front of tutorialEvents and lets the game set it up. With none left, currentTarget
     * stays null.
     */
    void advanceEvent() {
        game.currentTarget = null;
        game.inputLock = false;
        if (game.tutorialEvents != null && game.tutorialEvents.size() > 0) {
            game.currentTarget = (BaseEntry) game.tutorialEvents.elementAt(0);
            game.tutorialEvents.removeElementAt(0);
            game.refreshEvent(game.currentTarget);
        }
    }

    /**
     * Counts partyUnits that are alive and can act; this count sizes and centres the turn bar.
     */
    int countAlive() {
        int count = 0;

        for (byte b = 0; b < game.partyUnits.length; ++b) {
            if (game.partyUnits[b] != null && game.partyUnits[b].alive && this.canAct(game.partyUnits[b])) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Advances the battle logic by one frame. Tutorial events are stepped first, then everything
     * stops while inputLock is set or before the background is loaded. Otherwise the branch for
     * game.phase runs, followed by the floating unit and the idle animation of every unit.
     */
    void update() {
        // Tutorial events step before the lock check, so an event can clear inputLock in the same
        // frame it ends.
        if (game.currentTarget != null) {
            handleEvent(game.currentTarget);
        }

        if (game.inputLock) {
            return;
        }

        // In the command phase advanceAuto runs every frame unless pausedFlag is set.
        if (game.phase == 1 && !game.pausedFlag) {
            game.advanceAuto();
        }

        // Without a background image the battle is not set up, so no phase logic runs.
        if (game.backgroundImage == null) {
            return;
        }

        // Phase 0 slides units in: each frame only the first slot with a non-zero offset moves 10
        // px toward 0, enemies before heroes. offsetsA {45, 0, 30} takes 5 frames for slot 0 (35,
        // 25, 15, 5, 0) and then 3 for slot 2; once every offset is 0 the layout slide starts.
        if (game.phase == 0) {
            boolean enemiesDone = true;
            int step = 10;

            for (int i = 0; i < game.offsetsA.length; ++i) {
                if (game.offsetsA[i] != 0) {
                    enemiesDone = false;
                    game.offsetsA[i] -= step;
                    if (game.offsetsA[i] < 0) {
                        game.offsetsA[i] = 0;
                    }
                    break;
                }
            }

            if (enemiesDone) {
                boolean heroesDone = true;

                for (int i = 0; i < game.offsetsB.length; ++i) {
                    if (game.offsetsB[i] != 0) {
                        heroesDone = false;
                        game.offsetsB[i] -= step;
                        if (game.offsetsB[i] < 0) {
                            game.offsetsB[i] = 0;
                        }
                        break;
                    }
                }

                if (heroesDone) {
                    startTransition();
                }
            }
        } else if (game.phase == 10) {
            for (byte b = 0; b < game.heroes.length; ++b) {
                if (game.heroes[b] != null && game.heroes[b].alive) {
                    BattleUnit.update(game.heroes[b]);
                }
            }
        } else if (game.phase == 11) {
            // Phase 11 pushes every live icon right 1 px per frame until one reaches the rightmost
            // bar slot, then starts the bar animation. Width 240 with 4 units able to act gives
            // limit 240 - 80 - 20 = 140.
            int limit = this.canvas.getWidth() - (this.canvas.getWidth() - this.countAlive() * 20) / 2 - 20;

            for (byte b = 0; b < game.partyUnits.length; ++b) {
                if (!this.animating && game.partyUnits[b] != null && game.partyUnits[b].alive) {
                    ++game.partyUnits[b].barX;
                    if (game.partyUnits[b].barX >= limit) {
                        // Once animating is true, the remaining units in this same loop stop
                        // moving.
                        this.animating = true;
                        this.animTick = 0;
                    }
                }
            }
        } else if (game.phase == 8) {
            // Phase 8 widens slideOffset by 6 per frame. Reaching slideMax enters phase 11 and
            // gives heroes side -1 and enemies side 1, with their actions reset.
            game.slideOffset += 6;
            if (game.slideOffset >= game.slideMax) {
                game.slideOffset = game.slideMax;
                game.phase = 11;

                for (byte b = 0; b < game.heroes.length; ++b) {
                    if (game.heroes[b] != null && game.heroes[b].alive) {
                        game.heroes[b].side = -1;
                        BattleUnit.resetAction(game.heroes[b]);
                    }
                }

                for (byte b = 0; b < game.rightLine.length; ++b) {
                    if (game.rightLine[b] != null && game.rightLine[b].alive) {
                        game.rightLine[b].side = 1;
                        BattleUnit.resetAction(game.rightLine[b]);
                    }
                }
            }
        } else if (game.phase == 9) {
            // Phase 9 runs the slide backwards and then enters the phase stored by setState.
            game.slideOffset -= 6;
            if (game.slideOffset <= 0) {
                game.slideOffset = 0;
                game.phase = game.returnMode;
            }
        } else if (game.phase == 2) {
            // Phase 2 plays the queue. A new action starts only when actor and target are idle
            // (state 0) and every multi-target unit is in state 0 or 8.
            int size = game.actionQueue.size();
            if ((game.equipSlotC == null || game.equipSlotC.state == 0) && (game.rightTarget == null || game.rightTarget.state == 0) && this.allUnitsDone(game.selectedTargets)) {
                if (size > 0) {
                    // actionDelay counts frames between actions and is reset to 15 after each pop.
                    --game.actionDelay;
                    if (game.actionDelay <= 0) {
                        game.actionDelay = 15;
                        Action action = (Action) game.actionQueue.elementAt(0);
                        // The action is removed before any check, so an action that fails a check
                        // below is dropped, not retried.
                        game.actionQueue.removeElementAt(0);
                        BattleUnit source = action.source;
                        switch (action.type) {
                            case 1:
                                // Type 1 is a plain attack. For side -1 the source is the hero and
                                // the target the enemy; for side 1 the roles swap. A dead target
                                // is replaced by the first live unit of its line.
                                if (action.targets[0] == null) {
                                    return;
                                }

                                if (action.side == -1) {
                                    game.equipSlotC = action.source;
                                    game.rightTarget = action.targets[0];
                                    if (!game.rightTarget.alive) {
                                        game.rightTarget = this.firstAlive(game.rightLine);
                                    }

                                    // firstAlive returns slot 0 when nobody is alive, so this
                                    // alive test catches an all-dead line.
                                    if (game.rightTarget == null || !game.rightTarget.alive) {
                                        return;
                                    }
                                } else if (action.side == 1) {
                                    game.rightTarget = action.source;
                                    game.equipSlotC = action.targets[0];
                                    if (!game.equipSlotC.alive) {
                                        game.equipSlotC = this.firstAlive(game.heroes);
                                    }

                                    if (game.equipSlotC == null || !game.equipSlotC.alive) {
                                        return;
                                    }
                                }

                                // A source that died, or gained a condition that blocks action,
                                // after it was queued loses the action.
                                if (!source.alive) {
                                    return;
                                }

                                if (!this.canAct(source)) {
                                    return;
                                }

                                BattleUnit.startAttack(source, action.amount, action.critical, action.side, action.retreating);
                                if (action.critical) {
                                    // A custom action.text replaces the default attack or critical
                                    // phrase after the unit's label.
                                    game.queueMessage(game.unitLabel(source, true) + (action.text != "" ? action.text : " 爆击！"));
                                    break;
                                }

                                game.queueMessage(game.unitLabel(source, true) + (action.text != "" ? action.text : " 进行攻击！"));
                                break;
                            // Type 6 is a skill. selectedTargets is pointed at the action's own
                            // target array, so replacing a dead first target also changes that
                            // array.
                            case 6:
                                if (action.targets[0] == null) {
                                    return;
                                }

                                if (action.side == -1) {
                                    game.equipSlotC = action.source;
                                    if (action.targets != null) {
                                        game.selectedTargets = action.targets;
                                        game.rightTarget = action.targets[0];
                                        if (!game.rightTarget.alive) {
                                            game.rightTarget = this.firstAlive(game.rightLine);
                                            game.selectedTargets[0] = game.rightTarget;
                                        }
                                    }

                                    if (game.rightTarget == null || !game.rightTarget.alive) {
                                        return;
                                    }
                                } else if (action.side == 1) {
                                    game.rightTarget = action.source;
                                    if (action.targets != null) {
                                        game.selectedTargets = action.targets;
                                        game.equipSlotC = action.targets[0];
                                        if (!game.equipSlotC.alive) {
                                            game.equipSlotC = this.firstAlive(game.heroes);
                                            game.selectedTargets[0] = game.equipSlotC;
                                        }
                                    }

                                    if (game.equipSlotC == null || !game.equipSlotC.alive) {
                                        return;
                                    }
                                }

                                // removeUnit shrinks the array, so b steps back to check the
                                // element moved into slot b.
                                for (byte b = 0; b < game.selectedTargets.length; ++b) {
                                    if (!game.selectedTargets[b].alive) {
                                        game.selectedTargets = this.removeUnit(game.selectedTargets, b--);
                                    }
                                }

                                if (game.selectedTargets.length == 0) {
                                    return;
                                }

                                if (!source.alive) {
                                    return;
                                }

                                if (!this.canAct(source)) {
                                    return;
                                }

                                BattleUnit.startSkill(source, action.skillId, action.effects, action.skillLevel, game.selectedTargets, action.side, action.critical, action.retreating);
                                game.queueMessage(game.unitLabel(source, true) + (action.text != "" ? action.text : " 使用特技 ") + SpriteLayout.getName(action.skillId, game));
                                break;
                            // Type 7 starts the walk-out of a swap and is skipped for a unit
                            // waiting to be revived. When the walker reaches state 8, swapIn
                            // completes the swap further down this branch.
                            case 7:
                                if (source.revivePending) {
                                    return;
                                }

                                BattleUnit.startWalkOut(source, action.side);
                                break;
                            // Types 10 (guard) and 11 (item) only set the exchange pair before the
                            // alive and can-act checks; they do not retarget.
                            case 10:
                                if (action.side == -1) {
                                    game.equipSlotC = action.source;
                                    game.rightTarget = action.targets[0];
                                } else if (action.side == 1) {
                                    game.rightTarget = action.source;
                                    game.equipSlotC = action.targets[0];
                                }

                                if (!source.alive) {
                                    return;
                                }

                                if (!this.canAct(source)) {
                                    return;
                                }

                                BattleUnit.startGuard(source, action.side);
                                game.queueMessage(game.unitLabel(source, true) + "进行防御！");
                                break;
                            case 11:
                                if (action.side == -1) {
                                    game.equipSlotC = action.source;
                                    game.rightTarget = action.targets[0];
                                } else if (action.side == 1) {
                                    game.rightTarget = action.source;
                                    game.equipSlotC = action.targets[0];
                                }

                                if (!source.alive) {
                                    return;
                                }

                                if (!this.canAct(source)) {
                                    return;
                                }

                                // As queued by useItemOnTarget, the source is the hero receiving
                                // the item, so that hero plays the use animation with the amount
                                // computed at queue time.
                                BattleUnit.startUseItem(source, action.amount, action.critical, action.side);
                                game.queueMessage(game.unitLabel(source, true) + "使用道具");
                                break;
                            default:
                                break;
                        }
                    }
                } else if (size == 0) {
                    if (game.turnResult == 0) {
                        // animTick was left at 9 by the hand-over, so setting animating resumes
                        // the turn bar at tick 10 while the phase-8 slide runs alongside.
                        this.animating = true;

                        // Heroes marked revivePending come back at full hp and mp, with both
                        // status slots and the status timer cleared.
                        for (byte b = 0; b < game.heroes.length; ++b) {
                            if (game.heroes[b] != null && game.heroes[b].revivePending) {
                                game.heroes[b].alive = true;
                                game.heroes[b].hp = game.heroes[b].maxHp;
                                game.heroes[b].mpValue = game.heroes[b].maxMp;
                                game.heroes[b].statEffect = null;
                                game.heroes[b].condition = null;
                                game.heroes[b].statusTimer = 0;
                                game.heroes[b].revivePending = false;
                            }
                        }

                        game.selectedTargets = null;
                        this.startTransition();
                        return;
                    }

                    // 敌方阵列空了而还有援军：援军补上空位，像开场一样滑入
                    if (game.turnResult == 1 && game.reinforcements.size() > 0) {
                        // game.targetIndex is the loop variable because replaceDefeatedEnemy reads
                        // it as the slot to fill. The loop stops when the line ends or
                        // reinforcements run out.
                        for (game.targetIndex = 0; game.targetIndex < game.rightLine.length && game.reinforcements.size() > 0; game.targetIndex++) {
                            if (game.rightLine[game.targetIndex] == null || !game.rightLine[game.targetIndex].alive) {
                                this.replaceDefeatedEnemy();
                            }
                        }
                        // Back to phase 0 so the newcomers' offsetsA slide them in, followed by
                        // the usual phase-8 and phase-11 start.
                        game.turnResult = 0;
                        game.phase = 0;
                        this.animating = true;
                        return;
                    }

                    // With no reinforcements, a win resets the heroes and enters phase 10, and a
                    // loss is handed to onBattleLose.
                    if (game.turnResult == 1) {
                        BattleUnit.resetAll(game.heroes);
                        game.phase = 10;
                    } else if (game.turnResult == -1) {
                        game.onBattleLose();
                    }
                }
            }

            // Each unit updates once per frame: the hero first, then the enemy unless it is the
            // same unit, then any other targets not already updated.
            if (game.equipSlotC != null) {
                BattleUnit.update(game.equipSlotC);
                // A swap: once the leaving member is off the field (state 8), the chosen one takes
                // his place.
                if (game.equipSlotC.state == 8) {
                    this.swapIn(game.equipSlotC);
                }
            }

            if (game.rightTarget != null && game.equipSlotC != game.rightTarget) {
                BattleUnit.update(game.rightTarget);
            }

            if (game.selectedTargets != null) {
                for (int i = 0; i < game.selectedTargets.length; ++i) {
                    if (game.selectedTargets[i] != null && game.selectedTargets[i] != game.equipSlotC && game.selectedTargets[i] != game.rightTarget) {
                        BattleUnit.update(game.selectedTargets[i]);
                    }
                }
            }

            // turnResult is recomputed every phase-2 frame and the enemy check runs second, so if
            // both lines are wiped in the same frame it ends as 1, a win.
            if (!game.hasAliveSide(true)) {
                game.turnResult = -1;
            }

            if (!game.hasAliveSide(false)) {
                game.turnResult = 1;
            }
        }

        if (floatingUnit != null) {
            BattleUnit.updateFloatingUnit(floatingUnit);
        }

        for (int i = 0; i < game.heroes.length; ++i) {
            // Idle units loop their current row at half the frame rate. The row bound keeps
            // frames[actionIndex] in range.
            if (game.heroes[i] != null && game.heroes[i].state == 0 && !game.heroes[i].hasActed && game.heroes[i].state == 0 && this.canAct(game.heroes[i]) && game.heroes[i].actionIndex < BattleUnit.loadAnimation(game.heroes[i].unitType, game).frames.length) {
                // Example: a row of 4 frames at frameCount 13 shows frame 13/2 % 4 = 2.
                game.heroes[i].actionFrame = GameScreen.frameCount / 2 % BattleUnit.loadAnimation(game.heroes[i].unitType, game).frames[game.heroes[i].actionIndex].length;
            }
        }

        for (int i = 0; i < game.rightLine.length; ++i) {
            if (game.rightLine[i] != null && game.rightLine[i].state == 0 && !game.rightLine[i].hasActed && game.rightLine[i].state == 0 && this.canAct(game.rightLine[i]) && game.rightLine[i].actionIndex < BattleUnit.loadAnimation(game.rightLine[i].unitType, game).frames.length) {
                game.rightLine[i].actionFrame = GameScreen.frameCount / 2 % BattleUnit.loadAnimation(game.rightLine[i].unitType, game).frames[game.rightLine[i].actionIndex].length;
            }
        }
    }

    /**
     * Counts down both status slots once per turn change. statEffect expires silently and refreshes
     * the unit's stats. The condition applies its effect before expiry, so it still fires on its
     * final turn.
     */
    private void tickEffects(BattleUnit unit) {
        System.out.println(unit.unitType);
        if (unit.statEffect != null) {
            --unit.statEffect.turns;
            if (unit.statEffect.turns <= 0) {
                unit.statEffect = null;
                BattleUnit.refresh(unit);
            }
        }

        if (unit.condition != null) {
            --unit.condition.turns;
            // applyStatusEffect sees the already decremented count, so its "continues" messages
            // appear only while more than one turn is left.
            applyStatusEffect(unit, unit.condition);
            if (unit.condition.turns <= 0) {
                unit.condition = null;
            }
        }
    }

    /**
     * Starts a hero's turn if it can act: phase 1, pageOffset set to its slot in heroes, prompt
     * and grade cleared, then startTurn. A unit not found in heroes leaves pageOffset unchanged.
     * Returns false, changing nothing, when the unit cannot act.
     */
    boolean startTurnCheck(BattleUnit unit) {
        if (this.canAct(unit)) {
            game.phase = 1;

            for (byte b = 0; b < game.heroes.length; ++b) {
                if (game.heroes[b] == unit) {
                    game.pageOffset = b;
                    break;
                }
            }

            GameScreen.promptActive = false;
            GameScreen.gradeLevel = 0;
            this.startTurn(unit);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first slot holding a live unit that has not acted and can act, or -1.
     */
    int indexOfReady(BattleUnit[] units) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive && !units[i].hasActed && this.canAct(units[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Prepares the command menu for a hero: six commands, cursor on the first, menu visible, and
     * the hero becomes equipSlotC. game.actions is emptied only while battleActive is set.
     */
    void startTurn(BattleUnit unit) {
        if (game.battleActive) {
            game.actions.removeAllElements();
        }

        // Counts down to -10 at most. The waitTurns <= 0 test in handleEvent case 5 then passes.
        if (this.waitTurns > -10) {
            --this.waitTurns;
        }

        game.visible = true;
        // These labels are also the strings executeCommand matches on, so the two must keep the
        // same text.
        game.commands = new String[]{"攻击", "战术", "物品", "必杀", "逃跑", "商城"};
        game.menuIndex = 0;
        // Example: maxHp 250 and hp 100 give 100 + 20 = 120, capped at maxHp. The gain is queued
        // on the unit as a popup event.
        if (GameScreen.animIndex == 1) {
            // regenerate 8% of max hp at the start of the turn
            int oldHp = unit.hp;
            unit.hp = unit.maxHp * 8 / 100 + unit.hp;
            unit.hp = unit.hp > unit.maxHp ? unit.maxHp : unit.hp;
            int healed = unit.hp - oldHp;
            BattleEvent event = new BattleEvent();
            event.unit = unit;
            event.amount = healed;
            unit.events.addElement(event);
            unit.showEffect = true;
        } else {
            unit.showEffect = false;
        }

        game.equipSlotC = unit;
    }

    /**
     * Fills rightLine[game.targetIndex] with a unit chosen by pickTarget from the reinforcements.
     * With none returned, the battle is won if no enemy lives and otherwise the battle screen is
     * shown again. A chosen unit is marked ready, pushed off by its frame width plus 30 in
     * offsetsA so phase 0 slides it in, and starts walking in, with phase set to 2.
     */
    void replaceDefeatedEnemy() {
        game.rightTarget = null;
        game.rightLine[game.targetIndex] = null;
        game.rightTarget = game.pickTarget(game.reinforcements, game.rightLine, game.actionQueue);
        if (game.rightTarget == null) {
            if (!game.hasAliveSide(false)) {
                game.onBattleWin();
            } else {
                this.showBattleScreen();
            }
        } else {
            game.rightTarget.hasActed = false;
            game.phase = 2;
            game.rightLine[game.targetIndex] = game.rightTarget;
            game.offsetsA[game.targetIndex] = Animation.getFrameSize(BattleUnit.loadAnimation(game.rightTarget.unitType, game), game.rightTarget.actionIndex, game.rightTarget.actionFrame)[0] + 30;
            BattleUnit.startWalkIn(game.rightTarget, 1);
            this.showBattleScreen();
        }
    }

    /**
     * Filters a key through the current tutorial event before the menu sees it; every case still
     * forwards the key to game.handleKey. Whether onKey goes on depends on the inputLock left
     * here.
     */
    void handleKeyEvent(int key) {
        switch (game.currentTarget.id) {
            case 0:
                game.handleDialogKey(key);
                game.handleKey(key);
                break;
            case 1:
                // Dismisses a message on the expected key or on 5 / a soft key. Resetting tutorialKey
                // to 0 lets onKey advance.
                if (key == game.tutorialKey || key == KeyCodes.KEY_NUM5 || key == KeyCodes.KEY_SOFT_LEFT) {
                    game.tutorialKey = 0;
                    game.inputLock = false;
                }

                game.handleKey(key);
                break;
            case 2:
                if (game.phase == 8) {
                    game.handleKey(key);
                    return;
                }

                // Event 2 accepts a confirm key only while the highlighted command equals the text
                // the event asks for; a wrong confirm locks input so the menu does not act on it.
                game.inputLock = false;
                if (key == KeyCodes.KEY_SOFT_LEFT || key == KeyCodes.KEY_FIRE || key == KeyCodes.KEY_NUM5) {
                    if (game.commands != null && game.commands[game.menuIndex].equals(game.messageText)) {
                        this.advanceEvent();
                    } else {
                        game.inputLock = true;
                    }
                }

                game.handleKey(key);
                break;
            case 4:
                // Event 4 blocks menu input for as long as it lasts.
                game.inputLock = true;
                game.handleKey(key);
                break;
            case 5:
                // Event 5 locks input once waitTurns has run out and leaves it open before that.
                game.inputLock = false;
                if (this.waitTurns <= 0) {
                    game.inputLock = true;
                }

                game.handleKey(key);
                break;
            case 6:
                game.inputLock = false;
                game.handleKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Handles keys in the command menu. The tutorial filter runs first and may lock input, and
     * outside phase 1 a key can only finish a message event. Confirm runs the highlighted command,
     * and the direction keys move the cursor with wrap-around and restart the portrait.
     */
    void onKey(int key) {
        if (game.currentTarget != null) {
            handleKeyEvent(key);
        }

        if (game.inputLock) {
            return;
        }

        // While the auto prompt shows with gradeLevel 0, a confirm key sets gradeLevel 1 and any
        // other key 2; the phase-2 prompt draws a different battleHud row for 1.
        if (GameScreen.autoMode && GameScreen.gradeLevel == 0 && GameScreen.promptActive) {
            if (key != KeyCodes.KEY_SOFT_LEFT && key != KeyCodes.KEY_FIRE && key != KeyCodes.KEY_NUM5) {
                GameScreen.gradeLevel = 2;
            } else {
                GameScreen.gradeLevel = 1;
            }
        }

        if (game.phase != 1) {
            if (game.currentTarget != null && game.currentTarget.id == 1 && game.tutorialKey == 0) {
                this.advanceEvent();
            }

            return;
        }

        switch (key) {
            case KeyCodes.KEY_SOFT_LEFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_NUM5:
                this.executeCommand(game.commands[game.menuIndex]);
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_NUM6:
            case KeyCodes.KEY_NUM8:
                this.portraitFrame = 0;
                ++game.menuIndex;
                if (game.menuIndex >= game.commands.length) {
                    game.menuIndex = 0;
                }
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_NUM2:
            case KeyCodes.KEY_NUM4:
                this.portraitFrame = 0;
                --game.menuIndex;
                if (game.menuIndex < 0) {
                    game.menuIndex = game.commands.length - 1;
                }
                break;
            case KeyCodes.KEY_SOFT_RIGHT:
                // The right soft key opens the party list, from which a benched member can swap in.
                this.openPartyList();
                break;
            default:
                break;
        }

        // A message event whose key was accepted (tutorialKey back to 0) ends after the menu has
        // handled the key.
        if (game.currentTarget != null && game.currentTarget.id == 1 && game.tutorialKey == 0) {
            this.advanceEvent();
        }
    }

    /**
     * Opens the target picker: saves the current screen on the history stack as "id@0", switches
     * to screen 88 and puts targetIndex on the first live unit of the chosen line. mode is read on
     * confirm: 0 attack, 1 single skill, 3 item. The chosen line needs a live unit, or the search
     * runs past its end.
     */
    void startTargeting(int mode, boolean enemies) {
        game.targetingEnemies = enemies;
        game.targetMode = mode;
        String entry = String.valueOf(GameScreen.screenId) + "@" + 0;
        GameScreen.history.addElement(entry);
        GameScreen.screenId = 88;
        game.targetIndex = 0;
        if (game.targetingEnemies) {
            while (game.rightLine[game.targetIndex] == null || !game.rightLine[game.targetIndex].alive) {
                ++game.targetIndex;
            }

            return;
        }

        while (game.heroes[game.targetIndex] == null || !game.heroes[game.targetIndex].alive) {
            ++game.targetIndex;
        }
    }

    void updateCastAnim() {
        if (GameScreen.frameCount % 2 == 0) {
            ++castFrame;
        }

        // castFrame advances every other frame. When it passes the last frame the animation resets
        // and the battle is won.
        if (castFrame >= Animation.getFrameCount(castAnim, 0)) {
            Animation.reset(castAnim);
            GameScreen.advanceMessage();
            game.onBattleWin();
        }
    }

    /**
     * Flashes the whole screen black or white at random and draws castFrame of the cast animation
     * at the bottom centre; a random value matching neither case draws nothing that frame.
     */
    void drawCastAnim(Graphics graphics) {
        int color = graphics.getColor();
        switch (Util.randomInt(GameScreen.random, 2)) {
            case 0:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                Animation.draw(castAnim, graphics, this.canvas.getWidth() >> 1, this.canvas.getHeight() - 20, 0, this.castFrame, false);
                break;
            case 1:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                Animation.draw(castAnim, graphics, this.canvas.getWidth() >> 1, this.canvas.getHeight() - 20, 0, this.castFrame, false);
                break;
            default:
                break;
        }

        graphics.setColor(color);
    }

    /**
     * Blanks the selected command label so that entry no longer matches any command in
     * executeCommand, loads the cast animation and flags every live enemy to play it.
     */
    void startCastAnim() {
        game.commands[game.menuIndex] = "";
        castAnim = new Animation("/magic/60.ani");

        for (byte b = 0; b < game.rightLine.length; ++b) {
            if (game.rightLine[b] != null && game.rightLine[b].alive) {
                game.rightLine[b].playsCastAnim = true;
            }
        }
    }

    /**
     * Dispatches on the command label text. The kill-all entry casts once while battleActive is
     * set and opens the battle menu otherwise. Flee asks first and runs tryEscape on a later call
     * once confirmMode is set. Attack opens the skill list, or a notice when the hero has no
     * normal skill; the rest open the tactics, shop or bag screens.
     */
    void executeCommand(String command) {
        if (command.equals("必杀")) {
            if (game.battleActive) {
                game.battleActive = false;
                this.startCastAnim();
                GameScreen.showNotice("必杀特技，直接秒杀全部敌人", null);
            } else {
                new BattleMenu();
                BattleMenu.open(game);
            }
        } else if (command.equals("逃跑")) {
            if (!GameScreen.confirmMode) {
                GameScreen.askQuestion("是否确定逃跑？");
            } else {
                GameScreen.confirmMode = false;
                this.tryEscape();
            }
        } else if (command.equals("攻击")) {
            if (BattleUnit.hasNormalSkill(game.equipSlotC) == 0) {
                GameScreen.showNotice("目前暂无特技", null);
            } else {
                this.openAttackMenu();
            }
        } else if (command.equals("战术")) {
            game.openTactics();
        } else if (command.equals("商城")) {
            game.openShop();
        } else if (command.equals("物品")) {
            game.openBag();
        }
    }

    /**
     * Handles keys in the target picker. Confirm stores the chosen unit in rightTarget even when
     * it is an ally, sets its side from the line, then acts by targetMode. Up and down wrap and
     * pass over empty or dead slots; the line needs one live unit or the skip loop does not end.
     */
    void onTargetKey(int key) {
        if (game.currentTarget != null) {
            this.handleKeyEvent(key);
        }

        if (game.inputLock) {
            return;
        }

        if (game.phase != 1) {
            return;
        }

        BattleUnit[] units;
        if (game.targetingEnemies) {
            units = game.rightLine;
        } else {
            units = game.heroes;
        }

        switch (key) {
            case KeyCodes.KEY_SOFT_RIGHT:
                GameScreen.advanceMessage();
                break;
            case KeyCodes.KEY_SOFT_LEFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_NUM5:
                game.rightTarget = units[game.targetIndex];
                if (game.targetingEnemies) {
                    game.rightTarget.side = 1;
                } else {
                    game.rightTarget.side = -1;
                }

                switch (game.targetMode) {
                    case 0:
                        GameScreen.advanceMessage();
                        this.performAttack();
                        break;
                    case 1:
                        this.castSingleSkill();
                        break;
                    case 3:
                        GameScreen.advanceMessage();
                        this.useItemOnTarget();
                        break;
                    default:
                        break;
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_NUM8:
                ++game.targetIndex;
                if (game.targetIndex >= units.length) {
                    game.targetIndex = 0;
                }

                while (units[game.targetIndex] == null || !units[game.targetIndex].alive) {
                    ++game.targetIndex;
                    if (game.targetIndex >= units.length) {
                        game.targetIndex = 0;
                    }
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_NUM2:
                --game.targetIndex;
                if (game.targetIndex < 0) {
                    game.targetIndex = units.length - 1;
                }

                while (units[game.targetIndex] == null || !units[game.targetIndex].alive) {
                    --game.targetIndex;
                    if (game.targetIndex < 0) {
                        game.targetIndex = units.length - 1;
                    }
                }
                break;
            default:
                break;
        }

        if (game.currentTarget != null && game.currentTarget.id == 1 && game.tutorialKey == 0) {
            this.advanceEvent();
        }
    }

    /**
     * Uses the selected item on the hero at targetIndex. The heal amount is computed before the
     * item takes effect, so it reflects the target's state before use.
     */
    private void useItemOnTarget() {
        BattleUnit target = game.heroes[game.targetIndex];
        int amount = Weapon.computeHealAmount(game.itemCtx.selectedItem, game, target);
        // Item 11 is refused in battle, and item 8 (revive) only works on dead targets.
        // Both checks run before the item is consumed.
        if (game.itemCtx.selectedItem.itemId == 11) {
            game.queueMessage("战斗中不可使用");
            return;
        }

        if (game.itemCtx.selectedItem.itemId == 8 && target.alive) {
            game.queueMessage("复活药只可对死亡角色使用");
            return;
        }

        // Weapon.applyToUnit runs now, before the queued action plays.
        Weapon.applyToUnit(game.itemCtx.selectedItem, game, target);
        game.tickObject(game.itemCtx.selectedItem);
        game.equipSlotC.hasActed = true;
        // The roles are reversed: source is the receiving hero and the only target is the user,
        // who is given side 1. In playback, side -1 makes the receiver equipSlotC and the user
        // rightTarget.
        Action action = new Action();
        action.type = 11;
        action.critical = false;
        action.side = -1;
        action.amount = amount;
        action.skillId = -1;
        action.skillLevel = -1;
        action.source = target;
        game.equipSlotC.side = 1;
        action.targets = new BattleUnit[1];
        action.targets[0] = game.equipSlotC;
        game.actionQueue.addElement(action);
        // The user is credited 100 in the damage log for the item.
        recordDamage(game.equipSlotC, 100);
        game.itemSelection = null;
        game.itemDetail = null;
        game.selectedIndex = 0;
        // setState(2) leaves phase 1 through the phase-9 slide and then the queue plays.
        this.setState(2);
    }

    /**
     * Capture roll. It starts at 30, adds the weapon tier bonus, subtracts the target's tier
     * and remaining hp, and adds a fixed 30. The result is clamped before rolling.
     */
    public boolean rollCapture(Weapon weapon, BattleUnit target) {
        boolean hit = true;
        int chance = 30;
        int tier = BattleUnit.getTier(target.unitType, game);
        switch (weapon.itemId) {
            case 160:
                // Each tier of the target's type takes 16 points off. A tier-2 target
                // against item 160 gives 30 - 32 = -2 before the fixed +30 on the next
                // line.
                chance -= 16 * tier;
                break;
            case 161:
                chance += 16;
                chance -= 16 * tier;
                break;
            case 162:
                chance += 32;
                chance -= 16 * tier;
                break;
            case 163:
                chance += 48;
                chance -= 16 * tier;
                break;
            default:
                break;
        }
        chance += 30;
        // Every full 10% of hp left costs 3 points: hp 55 of 100 gives 55/10 = 5, so 15 points.
        // Item 162 on a tier-1 target at 40% hp gives 30 + 32 - 16 + 30 - 12 = 64.
        chance = chance - ((target.hp * 100 / target.maxHp / 10) * 3);
        // The clamp keeps a small chance at any odds: 0 or less becomes 2, and 100 or more becomes
        // 98.
        if (chance <= 0) {
            chance = 2;
        } else if (chance >= 100) {
            chance = 98;
        }
        // A target above level 50 with more than two thirds of its hp left drops to 3 regardless
        // of the steps above.
        if (target.level > 50) {
            if (target.hp > target.maxHp / 3 * 2) {
                chance = 3;
            }
        }
        // The capture succeeds when the roll is at most chance.
        hit = Util.randomInt(GameScreen.random, 100) <= chance;
        return hit;
    }

    /**
     * Opens the party list (screen 17) with the cursor on the first member, saving the current
     * screen in history. Does nothing when the list is empty.
     */
    void openPartyList() {
        if (game.partyList.size() <= 0) {
            return;
        }

        game.selectedIndex = 0;
        String entry = String.valueOf(GameScreen.screenId) + "@" + 0;
        GameScreen.history.addElement(entry);
        GameScreen.screenId = 17;
    }

    /**
     * Opens the member menu (screen 18) for the highlighted party member. An available member gets
     * three entries with the swap first, while one that is not available gets only status and
     * cancel, so frameIndex 0 means a different entry in each case.
     */
    void openSwapMenu() {
        String entry = String.valueOf(GameScreen.screenId) + "@" + 0;
        GameScreen.history.addElement(entry);
        GameScreen.screenId = 18;
        GameScreen.frameIndex = 0;
        if (game.isAvailable((BattleUnit) game.partyList.elementAt(game.selectedIndex))) {
            game.menuLabels = new String[3];
            game.menuLabels[0] = "更换出战";
            game.menuLabels[1] = "状态属性";
            game.menuLabels[2] = "取消";
        } else {
            game.menuLabels = new String[2];
            game.menuLabels[0] = "状态属性";
            game.menuLabels[1] = "取消";
        }
    }

    /**
     * Opens the skill list (screen 19), clearing the help text so it is rebuilt, with the cursor
     * on the first slot in the attack category.
     */
    void openAttackMenu() {
        game.selectedIndex = 0;
        String entry = String.valueOf(GameScreen.screenId) + "@" + 0;
        GameScreen.history.addElement(entry);
        MainScreen.helpLines = null;
        GameScreen.screenId = 19;
        game.selectedIndex = findSkillSlot("攻击", true);
    }

    /**
     * Element advantage: 1 beats 3, 3 beats 4, 4 beats 2 and 2 beats 1. Returns 1 when the
     * attacker has the edge, -1 when the defender does, and 0 for the same element, other pairs or
     * values outside 1-4.
     */
    int compareElements(int attacker, int defender) {
        if (attacker == 1 && defender == 3) {
            return 1;
        }
        if (attacker == 3 && defender == 1) {
            return -1;
        }
        if (attacker == 3 && defender == 4) {
            return 1;
        }
        if (attacker == 4 && defender == 3) {
            return -1;
        }
        if (attacker == 4 && defender == 2) {
            return 1;
        }
        if (attacker == 2 && defender == 4) {
            return -1;
        }
        if (attacker == 2 && defender == 1) {
            return 1;
        }
        if (attacker == 1 && defender == 2) {
            return -1;
        }
        return 0;
    }

    /**
     * Rolls a skill hit and returns {flag, amount}: flag 0 marks a critical, flag 1 everything
     * else. The order is critical, then evade, then a normal hit, each tried only if the earlier
     * roll failed. power is the skill's power times skillLevel, used as a percentage of attack.
     */
    int[] computeSimpleDamage(int attack, int defense, int agility, int potential, int grade, int targetAttack, int targetDefense, int targetAgility, int targetPotential, int targetGrade, int skillId, int skillLevel, int variance) {
        int[] result = new int[2];
        int power = SpriteLayout.getPower(skillId, game) * skillLevel;
        // A skill whose power (skill power * level) is 0 does no damage and is reported as a hit of
        // 0.
        if (power == 0) {
            result[0] = 1;
            result[1] = 0;
            return result;
        }

        int multiplier = rollCritical(potential, targetPotential);
        if (multiplier > 0) {
            result[0] = 0;
            // A critical roll multiplies the normal hit and marks result[0] = 0. Callers treat
            // result[0] == 0 as a critical hit. Example: multiplier 2, attack 120,
            // power 150, targetDefense 30 gives 2*(180-30) = 300.
            result[1] = multiplier * (attack * power / 100 - targetDefense);
            if (result[1] <= 0) {
                result[1] = 1;
            }
        } else if (rollEvade(targetAgility, agility)) {
            result[0] = 1;
            result[1] = Util.randomInt(GameScreen.random, 10);
            if (result[1] <= 0) {
                result[1] = 1;
            }

            game.queueMessage("躲避攻击");
        } else {
            // With variance 1, attack is scaled by (9 + r)/10 where r = randomInt(random, 3):
            // attack 120 with r 2 gives 132.
            if (variance == 1) {
                attack = attack * (Util.randomInt(GameScreen.random, 3) + 9) / 10;
            }

            result[0] = 1;
            // Example: attack 132, power 150 and defense 60 give 198 - 60 = 138.
            result[1] = attack * power / 100 - targetDefense;
            // Damage never drops below 1 on a normal hit, even when targetDefense exceeds the scaled
            // attack.
            if (result[1] <= 0) {
                result[1] = 1;
            }
        }

        return result;
    }

    /**
     * Same rolls as computeSimpleDamage, but power is passed in directly (100 for a plain attack)
     * and an evaded hit does randomInt(random, 10) + 1. Returns {0, amount} on a critical and {1,
     * amount} otherwise; critical and normal amounts are floored at 1.
     */
    int[] computeDamage(int attack, int defense, int agility, int potential, int grade, int targetAttack, int targetDefense, int targetAgility, int targetPotential, int targetGrade, int power, int variance) {
        int[] result = new int[2];
        int multiplier = rollCritical(potential, targetPotential);
        if (multiplier > 0) {
            result[0] = 0;
            result[1] = multiplier * (attack * power / 100 - targetDefense);
            if (result[1] <= 0) {
                result[1] = 1;
            }
        } else if (rollEvade(targetAgility, agility)) {
            result[0] = 1;
            result[1] = Util.randomInt(GameScreen.random, 10) + 1;
            game.queueMessage("躲避攻击");
        } else {
            if (variance == 1) {
                attack = attack * (Util.randomInt(GameScreen.random, 3) + 9) / 10;
            }

            result[0] = 1;
            result[1] = attack * power / 100 - targetDefense;
            if (result[1] <= 0) {
                result[1] = 1;
            }
        }

        return result;
    }

    /**
     * The switch has only a default case, so every id returns at once.
     */
    void onSpecialEvent(int id) {
        switch (id) {
            default:
                return;
        }
    }

    /**
     * Switches back to the battle screen, id 16.
     */
    void showBattleScreen() {
        GameScreen.screenId = 16;
    }

    /**
     * Adds amount to the damage-log entry {partyList index, total} of a unit, creating the entry
     * on first use. A unit not in partyList gets index -1 from Vector.indexOf, so all such units
     * share one entry.
     */
    void recordDamage(BattleUnit unit, int amount) {
        int size = game.damageLog.size();
        int index = game.partyList.indexOf(unit);

        for (int i = 0; i < size; ++i) {
            int[] entry = (int[]) game.damageLog.elementAt(i);
            if (entry[0] == index) {
                entry[1] += amount;
                return;
            }
        }

        int[] entry = new int[]{index, amount};
        game.damageLog.addElement(entry);
    }

    /**
     * Builds the hero's plain attack on rightTarget at power 100 without variance, using the
     * hero's potential for the critical roll. Marks the hero as acted, records the damage and
     * returns a type-1 action with a negative amount; the caller queues it.
     */
    Action buildAttackAction(int targetHp, int targetAttack, int targetDefense, int targetAgility, int targetPotential, int targetBasePotential, int targetGrade) {
        int[] stats = this.getStats(game.equipSlotC);
        int hp = stats[0];
        int attack = stats[1];
        int defense = stats[2];
        int agility = stats[3];
        int basePotential = stats[4];
        int potential = stats[5];
        game.equipSlotC.hasActed = true;
        int[] result = this.computeDamage(attack, defense, agility, potential, BattleUnit.getTemplateRank(game.equipSlotC.unitType, game), targetAttack, targetDefense, targetAgility, targetPotential, BattleUnit.getTemplateRank(game.rightTarget.unitType, game), 100, -1);
        // Defending halves the damage and adds 1.
        if (game.rightTarget.defending) {
            result[1] = result[1] / 2 + 1;
        }

        Action action = new Action();
        action.type = 1;
        // critical is true only for flag 0; evades and normal hits both carry flag 1.
        action.critical = result[0] != 1;
        action.side = -1;
        action.amount = -1 * result[1];
        action.skillId = -1;
        action.skillLevel = -1;
        action.source = game.equipSlotC;
        action.text = "进行反击";
        action.targets = new BattleUnit[1];
        action.targets[0] = game.rightTarget;
        this.recordDamage(game.equipSlotC, game.calcHpDelta(game.equipSlotC, result[1], game.rightTarget));
        return action;
    }

    /**
     * Returns a new array of the live units of one line in slot order, giving each the side of
     * that line (1 for enemies, -1 for heroes). Empty when none is alive.
     */
    BattleUnit[] collectUnits(boolean enemies) {
        BattleUnit[] units;
        if (enemies) {
            Vector list = new Vector();

            for (int i = 0; i < game.rightLine.length; ++i) {
                if (game.rightLine[i] != null && game.rightLine[i].alive) {
                    game.rightLine[i].side = 1;
                    list.addElement(game.rightLine[i]);
                }
            }

            int size = list.size();
            units = new BattleUnit[size];

            for (int i = 0; i < size; ++i) {
                units[i] = (BattleUnit) list.elementAt(i);
            }

            list.removeAllElements();
        } else {
            Vector list = new Vector();

            for (int i = 0; i < game.heroes.length; ++i) {
                if (game.heroes[i] != null && game.heroes[i].alive) {
                    game.heroes[i].side = -1;
                    list.addElement(game.heroes[i]);
                }
            }

            int size = list.size();
            units = new BattleUnit[size];

            for (int i = 0; i < size; ++i) {
                units[i] = (BattleUnit) list.elementAt(i);
            }

            list.removeAllElements();
        }

        return units;
    }

    /**
     * Evade chance by gap = first argument minus second. Each tier the gap reaches rolls its own
     * check in turn, largest first, and a last 3-in-100 roll applies to every gap. A gap of 100
     * tries 18-, 11- and 6-in-100 checks, then the base roll.
     */
    boolean rollEvade(int attackStat, int defendStat) {
        if (attackStat - defendStat >= 200 && Util.randomInt(GameScreen.random, 100) <= 25) {
            return true;
        } else if (attackStat - defendStat >= 80 && Util.randomInt(GameScreen.random, 100) <= 17) {
            return true;
        } else if (attackStat - defendStat > 20 && Util.randomInt(GameScreen.random, 100) <= 10) {
            return true;
        } else if (attackStat - defendStat > 5 && Util.randomInt(GameScreen.random, 100) <= 5) {
            return true;
        } else return Util.randomInt(GameScreen.random, 100) <= 2;
    }

    /**
     * The critical multiplier is 4, 3 or 2 for gaps of >=150, >=100 and >50. Each tier rolls its own
     * 11-in-100 check and falls through on failure. A gap of 50 or less always returns 0.
     */
    int rollCritical(int atkStat, int defStat) {
        if (atkStat - defStat >= 150 && Util.randomInt(GameScreen.random, 100) <= 10) {
            return 4;
        } else if (atkStat - defStat >= 100 && Util.randomInt(GameScreen.random, 100) <= 10) {
            return 3;
        } else return atkStat - defStat > 50 && Util.randomInt(GameScreen.random, 100) <= 10 ? 2 : 0;
    }

    /**
     * Compares the total agility of the heroes against the enemies, counting dead units too. A
     * lead of 50 or more tries a 76/100 roll, any lead tries 51/100, and otherwise there is a
     * 26/100 roll. Failed rolls fall through to the last one.
     */
    boolean rollFlee() {
        int diff = 0;

        for (int i = 0; i < game.heroes.length; ++i) {
            if (game.heroes[i] != null) {
                diff += game.heroes[i].agility;
            }
        }

        for (int i = 0; i < game.rightLine.length; ++i) {
            if (game.rightLine[i] != null) {
                diff -= game.rightLine[i].agility;
            }
        }

        if (diff >= 50 && Util.randomInt(GameScreen.random, 100) <= 75) {
            return true;
        } else {
            return diff > 0 && Util.randomInt(GameScreen.random, 100) <= 50 ? true : Util.randomInt(GameScreen.random, 100) <= 25;
        }
    }

    /**
     * Chooses and queues the action of the enemy in rightTarget against the hero in equipSlotC. It
     * builds either a plain attack or a skill, branching on the skill's effect type and target
     * type to fill an Action with values and one StatusEffect per target. When an effect or target
     * type matches no case, the returned action is the fresh one made at the start and was never
     * queued.
     */
    Action buildEnemyAction(int targetHp, int targetAttack, int targetDefense, int targetAgility, int targetBasePotential, int targetGrade) {
        int[] stats = this.getStats(game.rightTarget);
        int hp = stats[0];
        int attack = stats[1];
        int defense = stats[2];
        int agility = stats[3];
        int basePotential = stats[4];
        Action action = new Action();
        int[] result = new int[]{1, 0};
        int skillChance = 50 + (attack - defense) / 5;
        // Keeps the plain-attack chance between 20 and 75. Example: attack 200, defense 50 gives 50
        // + 150/5 = 80, which is capped to 75.
        if (skillChance < 20) {
            skillChance = 20;
        } else if (skillChance > 75) {
            skillChance = 75;
        }

        boolean useAttack;
        // The plain attack is used when roll + 1 < skillChance; with skillChance 75, rolls 0-73
        // pick it.
        if (Util.randomInt(GameScreen.random, 100) + 1 < skillChance) {
            useAttack = true;
        } else {
            useAttack = false;
        }

        // A unit with no filled skill slots (activeSkillCount <= 0) always falls back to a plain attack,
        // so skillSlots is never indexed for it here.
        if (game.rightTarget.activeSkillCount <= 0) {
            useAttack = true;
        }

        int slot = 0;
        if (!useAttack) {
            if (game.rightTarget.activeSkillCount > 0) {
                // Only the first activeSkillCount slots are picked from, so activeSkillCount must not exceed
                // skillSlots.length.
                slot = Util.randomInt(GameScreen.random, game.rightTarget.activeSkillCount);
                // Slots holding skill ids 49-58, or ids strictly between partyFirst and partyLast,
                // fall back to a plain attack.
                if (game.rightTarget.skillSlots[slot][0] >= 49 && game.rightTarget.skillSlots[slot][0] <= 58) {
                    useAttack = true;
                }

                if (game.rightTarget.skillSlots[slot][0] > game.partyFirst && game.rightTarget.skillSlots[slot][0] < game.partyLast) {
                    useAttack = true;
                }
            } else {
                useAttack = true;
            }
        }

        // The hero in equipSlotC is the default single target.
        action.targets = new BattleUnit[1];
        action.targets[0] = game.equipSlotC;
        game.rightTarget.hasActed = true;
        int forcedSkill = 0;
        // unit types that always use skill 27 or skill 28
        int[] firstSkillTypes = new int[]{6, 40, 53, 56, 57, 62, 64, 101};
        int[] secondSkillTypes = new int[]{15, 17, 24, 27, 32, 36, 44};

        // The forced-skill lists override both the roll and the empty-slot fallback. A listed type
        // uses slot 0's level, so skillSlots needs at least one row.
        for (byte b = 0; b < firstSkillTypes.length; ++b) {
            if (game.rightTarget.unitType == firstSkillTypes[b]) {
                useAttack = false;
                forcedSkill = 1;
                break;
            }
        }

        for (byte b = 0; b < secondSkillTypes.length; ++b) {
            if (game.rightTarget.unitType == secondSkillTypes[b]) {
                useAttack = false;
                forcedSkill = 2;
                break;
            }
        }

        if (useAttack) {
            // The enemy's plain attack uses basePotential for its critical roll and variance 1.
            int[] damage = this.computeDamage(attack, defense, agility, basePotential, BattleUnit.getTemplateRank(game.rightTarget.unitType, game), targetAttack, targetDefense, targetAgility, targetBasePotential, BattleUnit.getTemplateRank(game.equipSlotC.unitType, game), 100, 1);
            if (game.equipSlotC.defending) {
                damage[1] = damage[1] / 2 + 1;
            }

            result[1] = damage[1];
            action.critical = damage[0] == 0;
            action.type = 1;
            action.side = 1;
            action.amount = -1 * result[1];
            action.skillId = -1;
            action.skillLevel = -1;
            action.source = game.rightTarget;
            action.stage = 0;
            game.rightTarget.hasActed = true;
            game.actionQueue.addElement(action);
        } else {
            // skillSlots[slot][0] is read before the forced override, so row 0 must exist even for
            // forced types.
            int skillId = game.rightTarget.skillSlots[slot][0];
            if (forcedSkill == 1) {
                slot = 0;
                skillId = 27;
            } else if (forcedSkill == 2) {
                slot = 0;
                skillId = 28;
            }

            // The target type selects who is hit (0 single hero, 1 all heroes, 2 weakest ally,
            // 3 all allies), and the effect type selects the effect family.
            int targetType = SpriteLayout.getTargetType(skillId, game);
            int effectType = SpriteLayout.getEffectType(skillId, game);
            switch (effectType) {
                case StatusEffect.SPECIAL_DAMAGE:
                    switch (targetType) {
                        case 0: {
                            // Single-hero special damage: amount holds the positive damage, while
                            // values and the effect hold it negated.
                            int[] damage = this.computeSimpleDamage(attack, defense, agility, basePotential, BattleUnit.getTemplateRank(game.rightTarget.unitType, game), targetAttack, targetDefense, targetAgility, targetBasePotential, targetGrade, skillId, game.rightTarget.skillSlots[slot][1], 1);
                            game.selectedTargets = new BattleUnit[1];
                            game.selectedTargets[0] = game.equipSlotC;
                            if (game.equipSlotC.defending) {
                                damage[1] = damage[1] / 2 + 1;
                            }

                            Action skillAction = new Action();
                            skillAction.targets = new BattleUnit[1];
                            skillAction.targets[0] = game.equipSlotC;
                            skillAction.type = 6;
                            skillAction.side = 1;
                            skillAction.amount = damage[1];
                            int[] values = new int[1];
                            values[0] = -1 * damage[1];
                            skillAction.values = values;
                            StatusEffect[] effects = new StatusEffect[1];
                            StatusEffect effect = new StatusEffect();
                            effect.amount = -1 * damage[1];
                            effect.percent = -1 * damage[1];
                            effect.type = effectType;
                            effects[0] = effect;
                            skillAction.effects = effects;
                            skillAction.skillId = skillId;
                            skillAction.skillLevel = game.rightTarget.skillSlots[slot][1];
                            skillAction.source = game.rightTarget;
                            game.actionQueue.addElement(skillAction);
                            return skillAction;
                        }
                        case 1: {
                            // Every live hero is hit, each rolled against its own stats and defend
                            // state. action.critical reflects only the last hero's roll because
                            // result is reused across the loop.
                            game.selectedTargets = this.collectUnits(false);
                            int[] values = new int[game.selectedTargets.length];
                            StatusEffect[] effects = new StatusEffect[game.selectedTargets.length];

                            for (int i = 0; i < game.selectedTargets.length; ++i) {
                                int[] targetStats = this.getStats(game.selectedTargets[i]);
                                result = this.computeSimpleDamage(attack, defense, agility, basePotential, BattleUnit.getTemplateRank(game.rightTarget.unitType, game), targetStats[1], targetStats[2], targetStats[3], targetStats[4], BattleUnit.getTemplateRank(game.selectedTargets[i].unitType, game), skillId, game.rightTarget.skillSlots[slot][1], 1);
                                if (game.selectedTargets[i].defending) {
                                    result[1] = result[1] / 2 + 1;
                                }

                                values[i] = -1 * result[1];
                                StatusEffect effect = new StatusEffect();
                                effect.type = effectType;
                                effect.amount = -1 * result[1];
                                effect.percent = -1 * result[1];
                                effects[i] = effect;
                            }

                            action = new Action();
                            action.critical = result[0] == 0;
                            action.targets = game.selectedTargets;
                            action.type = 6;
                            action.side = 1;
                            action.values = values;
                            action.effects = effects;
                            action.skillId = skillId;
                            action.skillLevel = game.rightTarget.skillSlots[slot][1];
                            action.source = game.rightTarget;
                            game.actionQueue.addElement(action);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case StatusEffect.STRENGTH_UP:
                case StatusEffect.AGILITY_UP:
                case StatusEffect.SLEEP:
                case StatusEffect.FREEZE:
                case StatusEffect.POISON:
                case StatusEffect.DEFENSE_UP:
                case StatusEffect.INNER_POWER_UP:
                case StatusEffect.STRENGTH_DOWN:
                case StatusEffect.DEFENSE_DOWN:
                case StatusEffect.AGILITY_DOWN:
                    switch (targetType) {
                        case 0: {
                            game.selectedTargets = new BattleUnit[1];
                            game.selectedTargets[0] = game.equipSlotC;
                            Action skillAction = new Action();
                            skillAction.targets = new BattleUnit[1];
                            skillAction.targets[0] = game.equipSlotC;
                            skillAction.type = 6;
                            skillAction.side = 1;
                            // When the skill power is 0 or less, no damage is rolled. result keeps
                            // its initial {1, 0}, so the action is not critical and deals 0 before
                            // the defend halving.
                            if (SpriteLayout.getPower(skillId, game) > 0) {
                                result = this.computeSimpleDamage(attack, defense, agility, basePotential, BattleUnit.getTemplateRank(game.rightTarget.unitType, game), targetAttack, targetDefense, targetAgility, targetBasePotential, targetGrade, skillId, game.rightTarget.skillSlots[slot][1], 1);
                            }

                            skillAction.critical = result[0] == 0;
                            if (game.equipSlotC.defending) {
                                result[1] = result[1] / 2 + 1;
                            }

                            skillAction.amount = -1 * result[1];
                            int[] values = new int[1];
                            values[0] = -1 * result[1];
                            skillAction.values = values;
                            StatusEffect[] effects = new StatusEffect[1];
                            StatusEffect effect = new StatusEffect();
                            effect.amount = skillAction.amount;
                            effect.percent = SpriteLayout.getPercent(skillId, game);
                            effect.type = effectType;
                            effect.turns = SpriteLayout.getTurns(skillId, game);
                            int chance = SpriteLayout.getChance(skillId, game);
                            // The skill's chance is the percent chance that the status lands.
                            // landed == true here means the effect applies.
                            if (Util.randomInt(GameScreen.random, 100) <= chance) {
                                effect.landed = true;
                            } else {
                                effect.landed = false;
                            }

                            // canReceive can cancel a landed effect for this target.
                            if (effect.landed && !BattleUnit.canReceive(game.selectedTargets[0], effectType)) {
                                effect.landed = false;
                            }

                            effects[0] = effect;
                            skillAction.effects = effects;
                            skillAction.skillId = skillId;
                            skillAction.skillLevel = game.rightTarget.skillSlots[slot][1];
                            skillAction.source = game.rightTarget;
                            skillAction.stage = 0;
                            game.actionQueue.addElement(skillAction);
                            return skillAction;
                        }
                        case 1: {
                            game.selectedTargets = this.collectUnits(false);
                            int[] values = new int[game.selectedTargets.length];
                            StatusEffect[] effects = new StatusEffect[game.selectedTargets.length];

                            // result is shared across heroes, so with power 0 or less no roll
                            // happens and each hero starts from what the previous one left, first
                            // {1, 0}.
                            for (int i = 0; i < game.selectedTargets.length; ++i) {
                                if (SpriteLayout.getPower(skillId, game) > 0) {
                                    int[] targetStats = this.getStats(game.selectedTargets[i]);
                                    result = this.computeSimpleDamage(attack, defense, agility, basePotential, BattleUnit.getTemplateRank(game.rightTarget.unitType, game), targetStats[1], targetStats[2], targetStats[3], targetStats[4], BattleUnit.getTemplateRank(game.selectedTargets[i].unitType, game), skillId, game.rightTarget.skillSlots[slot][1], 1);
                                }

                                if (game.selectedTargets[i].defending) {
                                    result[1] = result[1] / 2 + 1;
                                }

                                values[i] = -1 * result[1];
                                StatusEffect effect = new StatusEffect();
                                effect.amount = -1 * result[1];
                                effect.percent = SpriteLayout.getPercent(skillId, game);
                                effect.type = effectType;
                                effect.turns = SpriteLayout.getTurns(skillId, game);
                                int chance = SpriteLayout.getChance(skillId, game);
                                if (Util.randomInt(GameScreen.random, 100) <= chance) {
                                    effect.landed = true;
                                } else {
                                    effect.landed = false;
                                }

                                if (effect.landed && !BattleUnit.canReceive(game.selectedTargets[i], effectType)) {
                                    effect.landed = false;
                                }

                                effects[i] = effect;
                            }

                            action = new Action();
                            action.critical = result[0] == 0;
                            action.targets = game.selectedTargets;
                            action.type = 6;
                            action.side = 1;
                            action.values = values;
                            action.effects = effects;
                            action.skillId = skillId;
                            action.skillLevel = game.rightTarget.skillSlots[slot][1];
                            action.source = game.rightTarget;
                            action.stage = 0;
                            game.actionQueue.addElement(action);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case StatusEffect.HEAL:
                    switch (targetType) {
                        case 2: {
                            game.selectedTargets = new BattleUnit[1];
                            // pickWeakest picks the live ally with the lowest hp.
                            game.selectedTargets[0] = this.pickWeakest(game.rightLine);
                            StatusEffect[] effects = new StatusEffect[1];
                            StatusEffect effect = new StatusEffect();
                            // Heals the weakest ally by maxHp/10 * percent/10 * level. Example:
                            // 500 max hp, percent 20, level 2 gives 50*20/10*2 = 200. Dividing
                            // before multiplying loses the remainders.
                            effect.percent = game.selectedTargets[0].maxHp / 10 * SpriteLayout.getPercent(skillId, game) / 10 * game.rightTarget.skillSlots[slot][1];
                            effect.amount = effect.percent;
                            effect.type = effectType;
                            effects[0] = effect;
                            int[] values = new int[1];
                            values[0] = effect.percent;
                            action = new Action();
                            action.targets = game.selectedTargets;
                            action.values = values;
                            action.effects = effects;
                            action.type = 6;
                            action.side = 1;
                            action.skillId = skillId;
                            action.skillLevel = game.rightTarget.skillSlots[slot][1];
                            action.source = game.rightTarget;
                            game.actionQueue.addElement(action);
                            break;
                        }
                        case 3: {
                            // Heal on every live enemy: each effect's amount is maxHp/10 *
                            // percent/10 * level, but percent is then overwritten with 100, and
                            // values[i] take result[1], still 0 at this point.
                            game.selectedTargets = this.collectUnits(true);
                            int[] values = new int[game.selectedTargets.length];
                            StatusEffect[] effects = new StatusEffect[game.selectedTargets.length];

                            for (int i = 0; i < game.selectedTargets.length; ++i) {
                                values[i] = result[1];
                                StatusEffect effect = new StatusEffect();
                                effect.type = effectType;
                                effect.percent = game.selectedTargets[i].maxHp / 10 * SpriteLayout.getPercent(skillId, game) / 10 * game.rightTarget.skillSlots[slot][1];
                                effect.amount = effect.percent;
                                effects[i] = effect;
                                effects[i].percent = 100;
                            }

                            action = new Action();
                            action.targets = game.selectedTargets;
                            action.type = 6;
                            action.side = 1;
                            action.values = values;
                            action.effects = effects;
                            action.skillId = skillId;
                            action.skillLevel = game.rightTarget.skillSlots[slot][1];
                            action.source = game.rightTarget;
                            game.actionQueue.addElement(action);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case StatusEffect.SACRIFICE: {
                    // sacrifice: fully restores the other living enemies
                    int[] values = new int[game.rightLine.length];

                    for (byte b = 0; b < game.rightLine.length; ++b) {
                        // Empty rightLine slots (null) are passed over.
                        if (game.rightLine[b] != null && game.rightLine[b].alive && game.rightLine[b] != game.rightTarget) {
                            game.rightLine[b].hp = game.rightLine[b].maxHp;
                            game.rightLine[b].mpValue = game.rightLine[b].maxMp;
                            // values are read after the refill, so each restored ally records 0.
                            values[b] = game.rightLine[b].maxHp - game.rightLine[b].hp;
                        } else if (game.rightLine[b] == game.rightTarget) {
                            // The caster's own slot records its missing hp, taken before its hp is
                            // set to 0 below.
                            values[b] = game.rightLine[b].maxHp - game.rightLine[b].hp;
                        }
                    }

                    StatusEffect[] effects = new StatusEffect[1];
                    StatusEffect effect = new StatusEffect();
                    effect.amount = -1 * result[1];
                    effect.percent = -1 * result[1];
                    effect.type = effectType;
                    effects[0] = effect;
                    // The caster's hp drops to 0 when the action is built, not when it plays.
                    game.rightTarget.hp = 0;
                    Action skillAction = new Action();
                    skillAction.targets = new BattleUnit[1];
                    skillAction.targets[0] = game.rightTarget;
                    skillAction.values = values;
                    skillAction.effects = effects;
                    skillAction.type = 6;
                    skillAction.side = 1;
                    skillAction.skillId = skillId;
                    skillAction.skillLevel = game.rightTarget.skillSlots[slot][1];
                    skillAction.source = game.rightTarget;
                    game.actionQueue.addElement(skillAction);
                    return skillAction;
                }
                case StatusEffect.ATTACK_BOOST: {
                    game.selectedTargets = new BattleUnit[1];
                    game.selectedTargets[0] = game.equipSlotC;
                    Action skillAction = new Action();
                    skillAction.targets = new BattleUnit[1];
                    skillAction.targets[0] = game.equipSlotC;
                    skillAction.type = 6;
                    skillAction.side = 1;
                    // Attack boost uses computeDamage with the skill power as a straight
                    // percentage, not multiplied by level. Power 0 or less leaves result at {1,
                    // 0}.
                    if (SpriteLayout.getPower(skillId, game) > 0) {
                        int power = SpriteLayout.getPower(skillId, game);
                        result = this.computeDamage(attack, defense, agility, basePotential, BattleUnit.getTemplateRank(game.rightTarget.unitType, game), targetAttack, targetDefense, targetAgility, targetBasePotential, BattleUnit.getTemplateRank(game.equipSlotC.unitType, game), power, 1);
                    }

                    if (game.equipSlotC.defending) {
                        result[1] = result[1] / 2 + 1;
                    }

                    if (result[0] == 0) {
                        skillAction.critical = true;
                    }

                    skillAction.amount = -1 * result[1];
                    int[] values = new int[1];
                    values[0] = -1 * result[1];
                    skillAction.values = values;
                    skillAction.critical = result[0] == 0;
                    StatusEffect[] effects = new StatusEffect[1];
                    StatusEffect effect = new StatusEffect();
                    effect.amount = skillAction.amount;
                    effect.percent = SpriteLayout.getPercent(skillId, game);
                    effect.type = effectType;
                    effect.turns = SpriteLayout.getTurns(skillId, game);
                    int chance = SpriteLayout.getChance(skillId, game);
                    if (Util.randomInt(GameScreen.random, 100) <= chance) {
                        effect.landed = true;
                    } else {
                        effect.landed = false;
                    }

                    if (effect.landed && !BattleUnit.canReceive(game.selectedTargets[0], effectType)) {
                        effect.landed = false;
                    }

                    effects[0] = effect;
                    skillAction.effects = effects;
                    skillAction.skillId = skillId;
                    skillAction.skillLevel = game.rightTarget.skillSlots[slot][1];
                    skillAction.source = game.rightTarget;
                    skillAction.stage = 0;
                    game.actionQueue.addElement(skillAction);
                    return skillAction;
                }
                default:
                    break;
            }

            // Reached only by branches that break instead of returning.
            game.rightTarget.hasActed = true;
        }

        // For a plain attack and the group branches this is the queued action; in the unmatched
        // cases it is the fresh Action made at the start, never queued.
        return action;
    }

    /**
     * Collects the target's stats and queues the hero's plain attack on rightTarget, built by
     * buildAttackAction.
     */
    void performAttack() {
        int[] actorStats = this.getStats(game.equipSlotC);
        int actorHp = actorStats[0];
        int actorAttack = actorStats[1];
        int actorDefense = actorStats[2];
        int actorAgility = actorStats[3];
        int actorBasePotential = actorStats[4];
        int actorPotential = actorStats[5];
        int[] targetStats = this.getStats(game.rightTarget);
        int targetHp = targetStats[0];
        int targetAttack = targetStats[1];
        int targetDefense = targetStats[2];
        int targetAgility = targetStats[3];
        int targetBasePotential = targetStats[4];
        int targetPotential = targetStats[5];
        game.equipSlotC.hasActed = true;
        Action action = this.buildAttackAction(targetHp, targetAttack, targetDefense, targetAgility, targetPotential, targetBasePotential, BattleUnit.getTemplateRank(game.rightTarget.unitType, game));
        game.actionQueue.addElement(action);
    }

    /**
     * Marks every live unit in the array as having acted; empty and dead slots are left as they
     * are.
     */
    void markActed(BattleUnit[] units) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive) {
                units[i].hasActed = true;
            }
        }
    }

    /**
     * Clears hasActed on every live unit in the array so it can act again.
     */
    void clearActed(BattleUnit[] units) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive) {
                units[i].hasActed = false;
            }
        }
    }

    /**
     * Flee command. A fixed battle refuses, spends the heroes' turn and plays the queue. Otherwise
     * rollFlee decides: success ends battle effects and clears the text buffers, while failure
     * spends the heroes' turn, readies the enemies and plays the queue.
     */
    void tryEscape() {
        if (game.fixedBattle) {
            game.queueMessage("固定战斗中不能逃脱！");
            setState(2);
            markActed(game.heroes);
            return;
        }
        if (rollFlee()) {
            game.endBattleEffects();
            GameScreen.cachedText = null;
            GameScreen.chatLog = null;
            GameScreen.messageLines = null;
            for (byte b = 0; b < game.heroList.size(); ++b) {
                BattleUnit unit = (BattleUnit) game.heroList.elementAt(b);
                // After a successful flee every hero keeps at least 1 mp and fallen heroes
                // come back with 1 hp.
                if (unit.mpValue == 0) {
                    unit.mpValue = 1;
                }

                if (!unit.alive) {
                    unit.alive = true;
                    unit.hp = 1;
                }
            }

            game.queueMessage("逃跑成功");
        } else {
            game.queueMessage("逃跑失败!");
            markActed(game.heroes);
            clearActed(game.rightLine);
            setState(2);
        }
    }

    /**
     * Party-list keys: confirm opens the member menu, up and down wrap through the list, and the
     * right soft key calls advanceMessage. Nothing happens while the list is empty.
     */
    void onPartyListKey(int key) {
        int size = game.partyList.size();
        if (size <= 0) {
            return;
        }

        switch (key) {
            case KeyCodes.KEY_SOFT_RIGHT:
                GameScreen.advanceMessage();
                break;
            case KeyCodes.KEY_SOFT_LEFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_NUM5:
                this.openSwapMenu();
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_NUM8:
                ++game.selectedIndex;
                if (game.selectedIndex >= size) {
                    game.selectedIndex = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_NUM2:
                --game.selectedIndex;
                if (game.selectedIndex < 0) {
                    game.selectedIndex = size - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Member-menu keys, with GameScreen.frameIndex as the cursor. Leaving with the right soft key
     * clears menuLabels, which up and down rely on while the menu is open.
     */
    void onSwapMenuKey(int key) {
        switch (key) {
            case KeyCodes.KEY_SOFT_RIGHT:
                GameScreen.advanceMessage();
                game.menuLabels = null;
                break;
            case KeyCodes.KEY_SOFT_LEFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_NUM5:
                this.runSwapMenuItem();
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_NUM8:
                ++GameScreen.frameIndex;
                if (GameScreen.frameIndex >= game.menuLabels.length) {
                    GameScreen.frameIndex = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_NUM2:
                --GameScreen.frameIndex;
                if (GameScreen.frameIndex < 0) {
                    GameScreen.frameIndex = game.menuLabels.length - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new array in a set order: hp, attack, defense, agility, basePotential, potential.
     * Callers index it directly, so the order must not change.
     */
    public int[] getStats(BattleUnit unit) {
        int hp = unit.hp;
        int attack = unit.attackPower;
        int defense = unit.defense;
        int agility = unit.agility;
        int basePotential = unit.basePotential;
        int[] stats = new int[6];
        stats[0] = hp;
        stats[1] = attack;
        stats[2] = defense;
        stats[3] = agility;
        stats[4] = basePotential;
        stats[5] = unit.potential;
        return stats;
    }

    /**
     * Returns a new array of seven null rows, whatever units holds.
     */
    public int[][] newGrid(BattleUnit[] units) {
        return new int[7][];
    }

    /**
     * Builds and queues one hero skill action against targets, with one value and one StatusEffect
     * per target. The source is marked as acted and given side -1; each target's outcome depends
     * on the skill's effect type and is recorded in the damage log.
     */
    void applyEffects(int skillId, int skillLevel, BattleUnit source, BattleUnit[] targets) {
        int[] stats = this.getStats(source);
        int hp = stats[0];
        int attack = stats[1];
        int defense = stats[2];
        int agility = stats[3];
        int basePotential = stats[4];
        source.hasActed = true;
        source.side = -1;
        int[] values = new int[targets.length];
        StatusEffect[] effects = new StatusEffect[targets.length];
        Action action = new Action();
        action.type = 6;
        action.side = -1;
        action.critical = false;
        action.values = values;
        action.skillId = skillId;
        action.skillLevel = skillLevel;
        action.source = source;
        action.stage = 0;
        action.targets = targets;

        for (int i = 0; i < targets.length; ++i) {
            BattleUnit target = targets[i];
            int[] targetStats = this.getStats(target);
            int targetHp = targetStats[0];
            int targetAttack = targetStats[1];
            int targetDefense = targetStats[2];
            int targetAgility = targetStats[3];
            int targetBasePotential = targetStats[4];
            int[] result = new int[]{1, 0};
            int effectType = SpriteLayout.getEffectType(skillId, game);
            StatusEffect effect = new StatusEffect();
            switch (effectType) {
                case StatusEffect.SPECIAL_DAMAGE:
                    // Special damage keeps result[1] positive, so values[i] is positive here while
                    // the effect holds the negated amount.
                    result = this.computeSimpleDamage(attack, defense, agility, basePotential, BattleUnit.getTemplateRank(source.unitType, game), targetAttack, targetDefense, targetAgility, targetBasePotential, BattleUnit.getTemplateRank(target.unitType, game), skillId, skillLevel, -1);
                    if (targets[i].defending) {
                        result[1] = result[1] / 2 + 1;
                    }

                    effect.type = effectType;
                    effect.percent = -1 * result[1];
                    effect.amount = -1 * result[1];
                    if (result[0] == 0) {
                        action.critical = true;
                    }
                    break;
                case StatusEffect.STRENGTH_UP:
                case StatusEffect.AGILITY_UP:
                case StatusEffect.SLEEP:
                case StatusEffect.FREEZE:
                case StatusEffect.POISON:
                case StatusEffect.DEFENSE_UP:
                case StatusEffect.INNER_POWER_UP:
                case StatusEffect.STRENGTH_DOWN:
                case StatusEffect.DEFENSE_DOWN:
                case StatusEffect.AGILITY_DOWN: {
                    effect.type = effectType;
                    effect.turns = SpriteLayout.getTurns(skillId, game);
                    effect.percent = SpriteLayout.getPercent(skillId, game);
                    int chance = SpriteLayout.getChance(skillId, game);
                    if (Util.randomInt(GameScreen.random, 100) <= chance) {
                        effect.landed = true;
                    } else {
                        effect.landed = false;
                    }

                    if (effect.landed && !BattleUnit.canReceive(target, effectType)) {
                        effect.landed = false;
                    }

                    // result is still {1, 0} at this point, so only the damage roll below can
                    // mark the action critical.
                    if (result[0] == 0) {
                        action.critical = true;
                    }

                    if (effect.landed && SpriteLayout.getPower(skillId, game) > 0) {
                        result = this.computeSimpleDamage(attack, defense, agility, basePotential, BattleUnit.getTemplateRank(source.unitType, game), targetAttack, targetDefense, targetAgility, targetBasePotential, BattleUnit.getTemplateRank(target.unitType, game), skillId, skillLevel, -1);
                        if (result[0] == 0) {
                            action.critical = true;
                        }

                        if (targets[i].defending) {
                            result[1] = result[1] / 2 + 1;
                        }

                        result[1] *= -1;
                        effect.amount = result[1];
                    }
                    break;
                }
                case StatusEffect.HEAL:
                    // Heal by power percent of maxHp: maxHp 300 with power 25 gives 75.
                    result[1] = (int) (target.maxHp * SpriteLayout.getPower(skillId, game) / 100.0);
                    effect.turns = SpriteLayout.getTurns(skillId, game);
                    effect.type = effectType;
                    action.side = -1;
                    effect.percent = result[1];
                    effect.amount = result[1];
                    break;
                case StatusEffect.SACRIFICE:
                    if (target == source) {
                        // The caster's own entry is minus twice its maxHp.
                        result[1] = source.maxHp * -2;
                        effect.type = effectType;
                    } else {
                        // Allies get missing hp plus 1 and full mp. Their effect is re-typed
                        // as 6, so they are handled as a heal.
                        result[1] = target.maxHp - target.hp + 1;
                        // The mp refill happens here, when the action is queued, not when it
                        // plays.
                        targets[i].mpValue = targets[i].maxMp;
                        effect.type = StatusEffect.HEAL;
                    }

                    action.side = -1;
                    effect.percent = result[1];
                    effect.amount = result[1];
                    break;
                case StatusEffect.ATTACK_BOOST: {
                    int power = SpriteLayout.getPower(skillId, game);
                    // The grade argument comes from equipSlotC, which is the source on the paths
                    // through castSingleSkill and castGroupSkill.
                    result = this.computeDamage(attack, defense, agility, basePotential, BattleUnit.getTemplateRank(game.equipSlotC.unitType, game), targetAttack, targetDefense, targetAgility, targetBasePotential, BattleUnit.getTemplateRank(target.unitType, game), power, -1);
                    if (result[0] == 0) {
                        action.critical = true;
                    }

                    if (targets[i].defending) {
                        result[1] = result[1] / 2 + 1;
                    }

                    if (result[0] == 0) {
                        action.critical = true;
                    }

                    result[1] *= -1;
                    effect.type = effectType;
                    effect.percent = result[1];
                    effect.amount = result[1];
                    break;
                }
                default:
                    break;
            }

            // Each target's result is credited to the source in the damage log through
            // calcHpDelta.
            this.recordDamage(source, game.calcHpDelta(source, result[1], target));
            values[i] = result[1];
            effects[i] = effect;
        }

        action.effects = effects;
        action.values = values;
        game.actionQueue.addElement(action);
    }

    /**
     * Subtracts the cost, stopping at 0.
     */
    void spendMp(BattleUnit unit, int amount) {
        unit.mpValue -= amount;
        if (unit.mpValue < 0) {
            unit.mpValue = 0;
        }
    }

    void castSingleSkill() {
        int skillId = game.equipSlotC.skillSlots[game.selectedIndex][0];
        int skillLevel = game.equipSlotC.skillSlots[game.selectedIndex][1];
        int cost = SpriteLayout.getMpCost(skillId, game);
        // cost is compared against mpValue, which acts as the skill resource here. spendMp
        // subtracts cost and floors the result at 0.
        if (cost <= game.equipSlotC.mpValue) {
            game.selectedTargets = new BattleUnit[1];
            game.selectedTargets[0] = game.rightTarget;
            game.equipSlotC.hasActed = true;
            this.applyEffects(game.equipSlotC.skillSlots[game.selectedIndex][0], game.equipSlotC.skillSlots[game.selectedIndex][1], game.equipSlotC, game.selectedTargets);
            this.spendMp(game.equipSlotC, cost);
            // Two advanceMessage calls here against one in castGroupSkill, which is reached
            // without the target picker that startTargeting opens.
            GameScreen.advanceMessage();
            GameScreen.advanceMessage();
            this.setState(2);
        } else {
            GameScreen.advanceMessage();
            GameScreen.showNotice("内力不够!", null);
        }
    }

    /**
     * Casts the highlighted skill on every live unit of one line when the hero has enough mp, then
     * plays the queue; otherwise it shows a notice.
     */
    void castGroupSkill(boolean enemies) {
        int cost = SpriteLayout.getMpCost(game.equipSlotC.skillSlots[game.selectedIndex][0], game);
        if (cost <= game.equipSlotC.mpValue) {
            game.selectedTargets = this.collectUnits(enemies);
            this.applyEffects(game.equipSlotC.skillSlots[game.selectedIndex][0], game.equipSlotC.skillSlots[game.selectedIndex][1], game.equipSlotC, game.selectedTargets);
            this.spendMp(game.equipSlotC, cost);
            GameScreen.advanceMessage();
            this.setState(2);
        } else {
            GameScreen.advanceMessage();
            GameScreen.showNotice("内力不够!", null);
        }
    }

    /**
     * Acts on the highlighted label by its text, so the entry order set by openSwapMenu does not
     * matter here.
     */
    void runSwapMenuItem() {
        String label = game.menuLabels[GameScreen.frameIndex];
        if (label.equals("更换出战")) {
            GameScreen.advanceMessage();
            GameScreen.advanceMessage();
            game.menuLabels = null;
            this.queueSwap();
        } else if (label.equals("状态属性")) {
            BattleUnit unit = (BattleUnit) game.partyList.elementAt(game.selectedIndex);
            game.showUnitStatus(unit);
        } else if (label.equals("取消")) {
            GameScreen.advanceMessage();
            game.menuLabels = null;
        }
    }

    /**
     * Queues a type-7 swap: the acting hero walks out, and game.selectedUnit, stored here, is put
     * in by swapIn when the walk-out reaches state 8.
     */
    void queueSwap() {
        Action action = new Action();
        action.type = 7;
        action.side = -1;
        action.skillId = -1;
        action.skillLevel = -1;
        game.selectedUnit = (BattleUnit) game.partyList.elementAt(game.selectedIndex);
        action.source = game.equipSlotC;
        action.unit = game.selectedUnit;
        game.actionQueue.addElement(action);
        this.setState(2);
    }

    /**
     * The member chosen in queueSwap takes the place of the one who left: the same slot on
     * the field and in the turn order. He slides in as at the start (phase 0); phase 8 then gives
     * him his facing, and the turn passes on as after any other action.
     */
    void swapIn(BattleUnit out) {
        BattleUnit in = game.selectedUnit;
        BattleUnit.resetAction(out);
        // The leaving hero's slot in heroes, found by indexOfUnit, is given to the newcomer.
        game.heroes[game.indexOfUnit(out, true)] = in;
        for (int i = 0; i < game.partyUnits.length; ++i) {
            if (game.partyUnits[i] == out) {
                // The newcomer takes over the leaver's bar position so the turn bar does not jump.
                in.barX = out.barX;
                game.partyUnits[i] = in;
            }
        }

        BattleUnit.resetAction(in);
        game.equipSlotC = in;
        game.phase = 0;
        this.animating = true;
    }

    /**
     * Skill-list keys. Confirm reads the highlighted slot's skill, sets promptActive and routes by
     * target type; up and down change the slot with wrap-around and clear the help text and
     * scroll; left and right page through the help lines. Does nothing when the hero has no
     * skills.
     */
    void onSkillKey(int key) {
        int max = game.countSkills(game.equipSlotC);
        if (max <= 0) {
            return;
        }

        switch (key) {
            case KeyCodes.KEY_SOFT_RIGHT:
                if (game.currentTarget != null) {
                    return;
                }
                GameScreen.advanceMessage();
                break;
            case KeyCodes.KEY_SOFT_LEFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_NUM5: {
                int skillId = game.equipSlotC.skillSlots[game.selectedIndex][0];
                int targetType = SpriteLayout.getTargetType(skillId, game);
                // The phase-2 prompt shows only when promptActive is true, which here means skill
                // id 0, 3, 6, 7, 10, 13, 14, 17 or 19.
                if (skillId != 0 && skillId != 3 && skillId != 6 && skillId != 7 && skillId != 10 && skillId != 13 && skillId != 14 && skillId != 17 && skillId != 19) {
                    GameScreen.promptActive = false;
                } else {
                    GameScreen.promptActive = true;
                }

                // The target type decides between picking one enemy, hitting all enemies, picking
                // one ally or hitting all allies. Other values do nothing.
                switch (targetType) {
                    case 0:
                        this.startTargeting(1, true);
                        break;
                    case 1:
                        this.castGroupSkill(true);
                        break;
                    case 2:
                        this.startTargeting(1, false);
                        break;
                    case 3:
                        this.castGroupSkill(false);
                        break;
                    default:
                        break;
                }
                break;
            }
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_NUM6:
                // Left and right page through helpLines, which must already be built; up and down
                // null it so it is rebuilt for the new slot.
                MainScreen.lineOffset++;
                if (MainScreen.lineOffset >= MainScreen.helpLines.length) {
                    MainScreen.lineOffset = 0;
                }
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_NUM4:
                MainScreen.lineOffset--;
                if (MainScreen.lineOffset < 0) {
                    MainScreen.lineOffset = MainScreen.helpLines.length - 1;
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_NUM8:
                game.scrollIndex = 0;
                game.selectedIndex++;
                MainScreen.helpLines = null;
                if (game.selectedIndex >= max) {
                    game.selectedIndex = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_NUM2:
                game.scrollIndex = 0;
                game.selectedIndex--;
                MainScreen.helpLines = null;
                if (game.selectedIndex < 0) {
                    game.selectedIndex = max - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds the first filled slot (id not -1) in a category, scanning forward or backward. "宝物"
     * takes ids strictly between partyFirst and partyLast and "攻击" the ids outside that range.
     * Returns 0 when nothing matches, the same answer as a match in slot 0. With partyFirst 100,
     * partyLast 120 and slot ids {110, -1, 5}, "攻击" forward gives 2.
     */
    int findSkillSlot(String category, boolean forward) {
        int length = game.equipSlotC.skillSlots.length;
        if (forward) {
            for (byte b = 0; b < length; ++b) {
                if (game.equipSlotC.skillSlots[b][0] != -1) {
                    if (category.equals("宝物")) {
                        if (game.equipSlotC.skillSlots[b][0] > game.partyFirst && game.equipSlotC.skillSlots[b][0] < game.partyLast) {
                            return b;
                        }
                    } else if (category.equals("攻击") && (game.equipSlotC.skillSlots[b][0] <= game.partyFirst || game.equipSlotC.skillSlots[b][0] >= game.partyLast)) {
                        return b;
                    }
                }
            }
        } else {
            for (int i = length - 1; i >= 0; --i) {
                if (game.equipSlotC.skillSlots[i][0] != -1) {
                    if (category.equals("宝物")) {
                        if (game.equipSlotC.skillSlots[i][0] > game.partyFirst && game.equipSlotC.skillSlots[i][0] < game.partyLast) {
                            return i;
                        }
                    } else if (category.equals("攻击") && (game.equipSlotC.skillSlots[i][0] <= game.partyFirst || game.equipSlotC.skillSlots[i][0] >= game.partyLast)) {
                        return i;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * True when no live unit that can act still has its turn; empty, dead or blocked units count
     * as done.
     */
    boolean allActed(BattleUnit[] units) {
        boolean ready = true;

        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive && !units[i].hasActed && this.canAct(units[i])) {
                return false;
            }
        }

        return ready;
    }

    /**
     * Same test as indexOfReady: the first live unit that can act and has not acted, or -1.
     */
    int firstUnready(BattleUnit[] units) {
        int index = -1;

        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && !units[i].hasActed && units[i].alive && this.canAct(units[i])) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Prefers the first ready unit; failing that, it takes the first live unit that has not acted,
     * even one that cannot act. At least one live unit that has not acted must exist.
     */
    BattleUnit pickUnit(BattleUnit[] units) {
        int index = this.firstUnready(units);
        if (index == -1) {
            for (int i = 0; i < units.length; ++i) {
                if (units[i] != null && units[i].alive && !units[i].hasActed) {
                    index = i;
                    break;
                }
            }
        }

        return units[index];
    }

    /**
     * Returns the first live unit, or units[0] when none is alive, which may be null or dead, so
     * callers test the result.
     */
    BattleUnit firstAlive(BattleUnit[] units) {
        int index = 0;

        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive) {
                index = i;
                break;
            }
        }

        return units[index];
    }

    /**
     * Picks the enemy's target by drawing random hero slots until one holds a live hero, so at
     * least one hero must be alive. That hero becomes equipSlotC, the action is built from its
     * stats, and setState(2) leaves phase 1 through the phase-9 slide.
     */
    void planEnemyAction() {
        BattleUnit unit;
        for (unit = null; unit == null || !unit.alive; unit = game.heroes[Util.randomInt(GameScreen.random, game.heroes.length)]) {
        }

        game.equipSlotC = unit;
        int[] stats = this.getStats(game.equipSlotC);
        this.buildEnemyAction(stats[0], stats[1], stats[2], stats[3], stats[4], BattleUnit.getTemplateRank(game.equipSlotC.unitType, game));
        this.setState(2);
    }

    /**
     * Returns the unit with lower hp, or the first on a tie, so pickWeakest keeps the earliest
     * slot.
     */
    BattleUnit pickLower(BattleUnit first, BattleUnit second) {
        if (first.hp <= second.hp) {
            return first;
        }

        return second;
    }

    /**
     * Returns the live unit with the lowest hp, or null if none is alive.
     */
    BattleUnit pickWeakest(BattleUnit[] units) {
        BattleUnit weakest = null;

        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].alive) {
                if (weakest == null) {
                    weakest = units[i];
                } else {
                    weakest = this.pickLower(weakest, units[i]);
                }
            }
        }

        return weakest;
    }

    /**
     * Applies one turn of a condition as tickEffects counts it down. Sleep and freeze only report
     * while more than one turn is left; types not listed do nothing.
     */
    void applyStatusEffect(BattleUnit unit, StatusEffect effect) {
        switch (effect.type) {
            case StatusEffect.SLEEP:
                if (effect.turns > 1) {
                    game.queueMessage(game.unitLabel(unit, true) + "继续睡眠中");
                }
                break;
            case StatusEffect.FREEZE:
                if (effect.turns > 1) {
                    game.queueMessage(game.unitLabel(unit, true) + "继续冰冻中");
                }
                break;
            case StatusEffect.POISON: {
                // Poison takes maxHp/10 * percent/10: maxHp 480 with percent 15 gives 48 * 15 / 10
                // = 72, shown as -72 and queued as a popup.
                int damage = -1 * (unit.maxHp / 10 * effect.percent / 10);
                BattleEvent event = new BattleEvent();
                event.unit = unit;
                event.amount = damage;
                unit.events.addElement(event);
                BattleUnit.changeHp(unit, damage);
                game.queueMessage(game.unitLabel(unit, true) + "中毒中，受到伤害" + damage);
                break;
            }
            case StatusEffect.HEAL: {
                // The heal uses the same formula and is capped at maxHp with no popup; the message
                // reports the uncapped amount.
                int heal = unit.maxHp / 10 * effect.percent / 10;
                unit.hp += heal;
                if (unit.hp > unit.maxHp) {
                    unit.hp = unit.maxHp;
                }

                game.queueMessage(game.unitLabel(unit, true) + "恢复体力" + heal);
                break;
            }
            default:
                break;
        }
    }

    /**
     * True when every non-null unit is idle (state 0) or has left the field (state 8); a null
     * array counts as done.
     */
    boolean allUnitsDone(BattleUnit[] units) {
        if (units == null) {
            return true;
        } else {
            boolean done = true;

            for (int i = 0; i < units.length; ++i) {
                if (units[i] != null && units[i].state != 0 && units[i].state != 8) {
                    return false;
                }
            }

            return done;
        }
    }

    /**
     * Returns a unit that has not acted and can act, choosing by agility between the first such
     * hero and the first such enemy, or null when neither exists.
     */
    BattleUnit findNextActor() {
        BattleUnit next = null;

        // Each loop breaks on its first match, so at most one hero and one enemy are compared by
        // agility. On a tie the enemy wins.
        for (int i = 0; i < game.heroes.length; ++i) {
            if (game.heroes[i] != null && !game.heroes[i].hasActed && this.canAct(game.heroes[i])) {
                if (next != null) {
                    next = next.agility > game.heroes[i].agility ? next : game.heroes[i];
                } else {
                    next = game.heroes[i];
                }
                break;
            }
        }

        for (int i = 0; i < game.rightLine.length; ++i) {
            if (game.rightLine[i] != null && !game.rightLine[i].hasActed && this.canAct(game.rightLine[i])) {
                if (next != null) {
                    next = next.agility > game.rightLine[i].agility ? next : game.rightLine[i];
                } else {
                    next = game.rightLine[i];
                }
                break;
            }
        }

        return next;
    }

    /**
     * Draws the party list in an 80-px box centred on screen, scrolled so the selected row stays
     * in view, with the cursor bobbing 3 px, unavailable members in grey, and arrows when rows lie
     * above or below.
     */
    void drawUnitList(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(255, 255, 255);
        int size = game.partyList.size();
        int boxHeight = 80;
        int boxWidth = this.canvas.getWidth() - 20;
        int boxX = (this.canvas.getWidth() - boxWidth) / 2;
        int boxY = (this.canvas.getHeight() - boxHeight) / 2;
        GameScreen.drawFramedPanel(graphics, boxX, boxY - 8, boxWidth, boxHeight + 10);
        if (size > 0) {
            int lineHeight = GameCanvas.smallFont.getHeight();
            // Scrolling keeps the selection on the last visible row: lineHeight 16 gives 5 rows,
            // and selectedIndex 7 shows rows 3 to 7.
            int visibleRows = boxHeight / lineHeight;
            int first;
            int last;
            if (game.selectedIndex < visibleRows) {
                first = 0;
                last = first + visibleRows < size ? first + visibleRows : size;
            } else {
                first = game.selectedIndex - (visibleRows - 1);
                last = first + visibleRows < size ? first + visibleRows : size;
            }

            int y = boxY + 3;

            for (int i = first; i < last; ++i) {
                BattleUnit unit = (BattleUnit) game.partyList.elementAt(i);
                if (game.selectedIndex == i) {
                    graphics.drawImage(GameScreen.cursorImage, boxX + GameScreen.frameCount / 6 % 2 * 3, y + (lineHeight - GameScreen.cursorImage.getHeight()) / 2, 0);
                }

                String line = game.unitLabel(unit, true) + " LV:" + unit.level;
                if (game.isAvailable(unit)) {
                    graphics.setColor(255, 255, 255);
                    Util.drawShadowedText(graphics, line, boxX + 18, y, 255, 255, 255, 21, 2, 52, GameCanvas.smallFont, 0);
                } else {
                    graphics.setColor(200, 200, 200);
                    Util.drawShadowedText(graphics, line, boxX + 18, y, 200, 200, 200, 21, 2, 52, GameCanvas.smallFont, 0);
                }

                y += lineHeight;
            }

            if (first > 0) {
                Util.drawFrame(GameScreen.canvas, graphics, GameScreen.arrowImage3, this.canvas.getWidth() - 14 >> 1, boxY - 6 - GameScreen.frameCount / 6 % 2 * 2, 14, 8, 0);
            }

            if (last < size) {
                Util.drawFrame(GameScreen.canvas, graphics, GameScreen.arrowImage3, this.canvas.getWidth() - 14 >> 1, boxY + boxHeight - GameScreen.frameCount / 6 % 2 * 2, 14, 8, 1);
            }
        } else {
            // An empty list shows a single centred label instead.
            String empty = "无";
            graphics.drawString(empty, boxX + (boxWidth - GameCanvas.smallFont.stringWidth(empty) >> 1), boxY + 20, 0);
        }

        graphics.setColor(color);
        GameScreen.drawCornerButtons(graphics, true, true);
    }

    /**
     * Sizes the member menu at the width of its swap label plus 40 and one line per entry plus 20,
     * centres it, and highlights the entry at frameIndex.
     */
    void drawSwapMenu(Graphics graphics) {
        int lineHeight = GameCanvas.smallFont.getHeight();
        int width = GameCanvas.smallFont.stringWidth("更换出战") + 40;
        int height = lineHeight * game.menuLabels.length + 20;
        int x = this.canvas.getWidth() - width >> 1;
        int y = this.canvas.getHeight() - height >> 1;
        game.drawPopup(graphics, game.menuLabels, x, y, width, height, GameScreen.frameIndex);
        GameScreen.drawCornerButtons(graphics, true, true);
    }
}
