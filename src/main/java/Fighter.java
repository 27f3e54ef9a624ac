/*
 * Drives one actor per tick through a state machine in actionState: update first advances the
 * animation frame and idle counter, then dispatches to wandering (1), movement (2 and 3), a pause
 * countdown (4), timed animations (10, 12, 13) or rotation (11). The start methods save the
 * running state in resumeState, switch state and may set current. finishAction and updatePause
 * restore resumeState and, when current is set, call engine.clearPending and engine.advanceQueue;
 * updateMove does the same on arriving in state 3. Paths from setPath are taken one point per
 * arrival by updateMove, and every step goes through tryMove's collision and map-bounds checks.
 */
import java.util.Vector;

/**
 * Map and battle actor driven by a small state machine held in the inherited actionState field. resumeState
 * saves the state to resume when a timed action or move ends. current is the queued action that
 * the engine is told about on completion.
 */
public class Fighter extends ChannelState {
    /**
     * update has cases for states 1, 2, 3, 4, 10, 11, 12 and 13; a fighter in state 0, 5 or 7 only
     * gets the frame and idle-tick upkeep at the top of update.
     */
    static final int STATE_PAUSE = 4;
    static final int STATE_HIT = 5;
    static final int STATE_ESCAPE = 7;
    static final int STATE_IDLE = 0;
    static final int STATE_FIGHT = 1;
    static final int STATE_MOVE_TARGET = 3;
    Vector queue;
    int targetX;
    int targetY;
    /**
     * Distance per tryMove call in states 2 and 3; moveTo forces 2 and moveToTarget takes it from
     * the caller.
     */
    int moveStep;
    boolean moving;
    /**
     * While true, every successful tryMove step also scrolls the map by the same step; updateMove
     * clears it on arrival.
     */
    boolean pushing;
    /**
     * A value of 0 or more switches on the idleTicks counter in update; -1, the constructor's
     * value, leaves it off.
     */
    int targetIndex;
    int idleTicks;
    int pauseTicks;
    int wanderPeriod;
    int frameCounter;
    int phase;
    /**
     * Queued "col&row" strings in tile units, taken from the front by updateMove.
     */
    Vector pathPoints;

    /**
     * Each start method saves the running state in resumeState before switching, so finishAction or
     * updatePause can restore it later.
     */
    static void startRotate(Fighter fighter) {
        fighter.resumeState = fighter.actionState;
        // update never leaves state 11 by itself, so the fighter keeps turning until a caller
        // changes actionState.
        fighter.actionState = 11;
    }

    /**
     * animTicks is reset to -1 and counts up once per tick in update. The first pass of update takes it
     * to 0.
     */
    static void startCast(Fighter fighter, BaseEntry target) {
        fighter.animTicks = -1;
        fighter.resumeState = fighter.actionState;
        fighter.actionState = 10;
        // A null target keeps the previous current, which finishAction will then still report to
        // the engine.
        if (target != null)
            fighter.current = target;
    }

    /**
     * Same as startCast but with state 12; both states end when animTicks passes the frame count
     * of the effect animation the engine returns for that state.
     */
    static void startAttackAnim(Fighter fighter, BaseEntry target) {
        fighter.animTicks = -1;
        fighter.resumeState = fighter.actionState;
        fighter.actionState = 12;
        if (target != null)
            fighter.current = target;
    }

    /**
     * State 13 counts on every tick rather than every other frame, so its length is a fixed 11
     * updates whatever the effect animation.
     */
    static void startSpecialAnim(Fighter fighter, BaseEntry target) {
        fighter.animTicks = -1;
        fighter.resumeState = fighter.actionState;
        fighter.actionState = 13;
        if (target != null)
            fighter.current = target;
    }

    /**
     * idleTicks restarts from 0 on each call, so the counter in update measures ticks since the
     * index was last set.
     */
    static void setTargetIndex(Fighter fighter, int i) {
        fighter.targetIndex = i;
        fighter.idleTicks = 0;
    }

    /**
     * moveStep is set to 2 and then overwritten by step, and actionState starts as the state argument,
     * so the initial state comes from the caller.
     */
    public Fighter(GameScreen canvas, int px, int py, int state, int step, int objId, int manId, int startFacing) {
        super(canvas, px, py, objId, manId, null, startFacing);
        queue = new Vector();
        moveStep = 2;
        moving = false;
        pushing = false;
        targetIndex = -1;
        idleTicks = 0;
        pauseTicks = 0;
        wanderPeriod = 0;
        phase = 0;
        pathPoints = null;
        moveStep = step;
        actionState = state;
        // facing ends as 0 here after the super call, so the fighter starts on the up rows
        // whatever startFacing was.
        facing = 0;
        pushing = false;
    }

    /**
     * facing: -1 left, 1 right, 0 up, 2 down, matching the axis chosen in updateMove.
     * Left and right share a row. specialPoseFlag is consumed by the first fighter with objId == 1
     * that sees it.
     */
    static void updateDirectionAnim(Fighter fighter) {
        if (fighter.objId == 1 && GameScreen.specialPoseFlag) {
            switch (fighter.facing) {
                case -1:
                case 1:
                    fighter.checkRow(11, fighter.engine.getAnimation(fighter));
                    break;
                case 0:
                    fighter.checkRow(8, fighter.engine.getAnimation(fighter));
                    break;
                case 2:
                    fighter.checkRow(9, fighter.engine.getAnimation(fighter));
                    break;
                default:
                    break;
            }
            // The flag is cleared after one use, so the rows 11, 8 and 9 show for a single call
            // and later calls use rows 7, 4 and 5 unless the flag is set again.
            GameScreen.specialPoseFlag = false;
        } else {
            switch (fighter.facing) {
                case -1:
                case 1:
                    fighter.checkRow(7, fighter.engine.getAnimation(fighter));
                    break;
                case 0:
                    fighter.checkRow(4, fighter.engine.getAnimation(fighter));
                    break;
                case 2:
                    fighter.checkRow(5, fighter.engine.getAnimation(fighter));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Walk rows are 0 up, 1 down, 3 left and right. Any other facing leaves the row unchanged.
     */
    static void updateWalkAnim(Fighter fighter) {
        switch (fighter.facing) {
            case -1:
            case 1:
                fighter.checkRow(3, fighter.engine.getAnimation(fighter));
                break;
            case 0:
                fighter.checkRow(0, fighter.engine.getAnimation(fighter));
                break;
            case 2:
                fighter.checkRow(1, fighter.engine.getAnimation(fighter));
                break;
            default:
                break;
        }
    }

    /**
     * Picks the frame from the global frameCount, changing every 4 frames and wrapping at the
     * row's length: frameCount 37 on a 3-frame row gives 37 / 4 = 9 and 9 % 3 = 0. A lastRow past
     * the animation's row count is reset to row 0, frame 0.
     */
    static void advanceFrame(Fighter fighter) {
        if (fighter.lastRow < fighter.engine.getAnimation(fighter).frames.length)
            fighter.idle = GameScreen.frameCount / 4 % fighter.engine.getAnimation(fighter).frames[fighter.lastRow].length;
        else {
            fighter.lastRow = 0;
            fighter.idle = 0;
        }
    }

    /**
     * Ends a timed action: restores resumeState, releases and clears the arrowAnim held on the
     * engine, and reports current if it is set.
     */
    static void finishAction(Fighter fighter) {
        fighter.actionState = fighter.resumeState;
        if (fighter.engine.arrowAnim != null)
            Animation.release(fighter.engine.arrowAnim);
        fighter.engine.arrowAnim = null;
        if (fighter.current != null) {
            fighter.engine.clearPending(fighter.current);
            // current is nulled before advanceQueue runs, so anything advanceQueue assigns to
            // current is kept.
            fighter.current = null;
            fighter.engine.advanceQueue();
        }
    }

    static void update(Fighter fighter) {
        advanceFrame(fighter);
        if (fighter.targetIndex >= 0) {
            fighter.idleTicks++;
            // The second test implies the first, so this fires only past 1000, dropping the count
            // back to 4 so it stays above 3 without growing further; 1001 becomes 4.
            if (fighter.idleTicks > 3 && fighter.idleTicks > 1000)
                fighter.idleTicks = 4;
        }
        switch (fighter.actionState) {
            case 1:
                // On screens 3 and 12 wandering halts completely, frameCounter included.
                if (GameScreen.screenId == 3 || GameScreen.screenId == 12)
                    return;
                fighter.frameCounter++;
                // frameCounter wraps at 1000. wanderPeriod must be non-zero, since it divides
                // here and it starts at 0 in the constructor.
                if (fighter.frameCounter == 1000)
                    fighter.frameCounter = 0;
                // Alternates standing and walking every wanderPeriod frames. With wanderPeriod 50,
                // frames 0 to 49 only play the walk row in place, frame 50 reverses facing, frames
                // 50 to 99 step 1 per tick, and 100 to 149 stand again.
                if (fighter.frameCounter / fighter.wanderPeriod % 2 == 0) {
                    updateWalkAnim(fighter);
                    return;
                }
                if (fighter.frameCounter % fighter.wanderPeriod == 0)
                    if (fighter.facing == -1)
                        fighter.facing = 1;
                    else
                    if (fighter.facing == 1)
                        fighter.facing = -1;
                    else
                    if (fighter.facing == 0)
                        fighter.facing = 2;
                    else
                    if (fighter.facing == 2)
                        fighter.facing = 0;
                updateDirectionAnim(fighter);
                tryMove(fighter, 1);
                break;

            // moveTo enters state 2 and moveToTarget state 3; updateMove treats them alike except
            // on final arrival.
            case 2:
            case STATE_MOVE_TARGET:
                updateMove(fighter);
                return;

            case STATE_PAUSE:
                updatePause(fighter);
                return;

            case 10:
            case 12:
                // Cast and attack animations advance every other frame and end once animTicks
                // passes the effect animation's frame count.
                if (GameScreen.frameCount % 2 != 0)
                    return;
                fighter.animTicks++;
                Animation fxAnim = null;
                // The effect length comes from the engine per state, so states 10 and 12 can
                // differ. If getFrameCount returns 6, animTicks climbs from -1 and reaches 7 on
                // the eighth even frame, about 16 frames in all, when finishAction runs.
                fxAnim = fighter.engine.getFxAnimation(fighter.actionState);
                if (fighter.animTicks > Animation.getFrameCount(fxAnim, 0))
                    finishAction(fighter);
                return;

            // The special animation runs a fixed 11 ticks, with animTicks going from 0 to 10.
            case 13:
                fighter.animTicks++;
                if (fighter.animTicks > 10)
                    finishAction(fighter);
                return;

            case 11:
                // Every fifth frame facing steps left, up, right, down and back to left, so a full
                // turn takes 20 frames.
                if (GameScreen.frameCount % 5 != 0)
                    return;
                switch (fighter.facing) {
                    case -1:
                        fighter.facing = 0;
                        updateWalkAnim(fighter);
                        return;
                    case 0:
                        fighter.facing = 1;
                        updateWalkAnim(fighter);
                        return;
                    case 1:
                        fighter.facing = 2;
                        updateWalkAnim(fighter);
                        return;
                    case 2:
                        fighter.facing = -1;
                        updateWalkAnim(fighter);
                    default:
                        return;
                }
        }
        return;
    }

    static void setTargetPos(Fighter fighter, int i, int j) {
        fighter.targetX = i;
        fighter.targetY = j;
    }

    // Path points are queued as "col&row" strings.
    public static void setPath(Fighter fighter, int points[][], boolean forward) {
        // A null array leaves any existing path untouched.
        if (points == null)
            return;
        // The vector is reused and cleared, so a new path replaces the old one rather than
        // extending it.
        if (fighter.pathPoints == null)
            fighter.pathPoints = new Vector();
        else
            fighter.pathPoints.removeAllElements();
        // With forward false the same points are queued last to first: {{2,3},{4,3}} gives "2&3",
        // "4&3" forward and "4&3", "2&3" reversed. Nothing moves until state 2 or 3 reaches its
        // current target and updateMove pulls the first point.
        if (forward)
            for (int i = 0; i <= points.length - 1; i++) {
                String s = (new StringBuffer(String.valueOf(String.valueOf(points[i][0])))).append("&").append(points[i][1]).toString();
                fighter.pathPoints.addElement(String.valueOf(String.valueOf(s)));
            }

        else
            for (int j = points.length - 1; j >= 0; j--) {
                String s1 = (new StringBuffer(String.valueOf(String.valueOf(points[j][0])))).append("&").append(points[j][1]).toString();
                fighter.pathPoints.addElement(String.valueOf(String.valueOf(s1)));
            }

    }

    /**
     * resumeState is saved only when not already pausing, so chaining pauses keeps the original state to
     * resume.
     */
    static void startPause(Fighter fighter, int i, BaseEntry target) {
        if (fighter.actionState != STATE_PAUSE)
            fighter.resumeState = fighter.actionState;
        // updatePause counts this down and resumes on the following tick, so the pause lasts i + 1
        // updates: i = 3 decrements to 2, 1 and 0, then resumes on the fourth.
        fighter.pauseTicks = i;
        fighter.actionState = STATE_PAUSE;
        if (target != null)
            fighter.current = target;
    }

    /**
     * Plain move: resumeState is saved only when not already moving, so redirecting a moving
     * fighter keeps the state it came from; current is left alone and arrival does not report to
     * the engine.
     */
    static void moveTo(Fighter fighter, int i, int j) {
        if (fighter.actionState != STATE_MOVE_TARGET && fighter.actionState != 2)
            fighter.resumeState = fighter.actionState;
        setTargetPos(fighter, i, j);
        fighter.moveStep = 2;
        fighter.actionState = 2;
    }

    /**
     * Reporting move: the pushing argument shadows the field of the same name, and the inherited
     * index is set to run and reset to 0 on arrival. A moveStep of 0 never closes the gap, so the
     * move only ends if the fighter already stands on the target.
     */
    static void moveToTarget(Fighter fighter, int lx, int ly, BaseEntry target, boolean pushing, int run, int moveStep) {
        if (fighter.actionState != STATE_MOVE_TARGET && fighter.actionState != 2)
            fighter.resumeState = fighter.actionState;
        fighter.pushing = pushing;
        setTargetPos(fighter, lx, ly);
        fighter.actionState = STATE_MOVE_TARGET;
        fighter.moveStep = moveStep;
        fighter.current = target;
        fighter.index = run;
    }

    static void updatePause(Fighter fighter) {
        if (fighter.pauseTicks > 0)
            fighter.pauseTicks--;
        else {
            fighter.actionState = fighter.resumeState;
            if (fighter.current != null) {
                fighter.engine.clearPending(fighter.current);
                fighter.current = null;
                fighter.engine.advanceQueue();
            }
        }
    }

    static void updateMove(Fighter fighter) {
        if (fighter.baseX == fighter.targetX && fighter.baseY == fighter.targetY)
            if (fighter.pathPoints != null && fighter.pathPoints.size() > 0) {
                String s = (String) fighter.pathPoints.elementAt(0);
                fighter.pathPoints.removeElementAt(0);
                // A point "12&7" splits at '&' into 12 and 7 and becomes the target 12 *
                // tileWidth, 7 * tileHeight; the fighter does not move on the tick it takes a
                // point.
                int i = s.indexOf("&");
                String s1 = s.substring(0, i);
                String s2 = s.substring(i + 1, s.length());
                setTargetPos(fighter, Integer.parseInt(s1) * TileMap.tileWidth, Integer.parseInt(s2) * TileMap.tileHeight);
                return;
            } else {
                fighter.pushing = false;
                updateWalkAnim(fighter);
                // Only state 3 clears the pending entry, resets index, saves the final position on
                // the current map and advances the engine queue; state 2 just resumes.
                if (fighter.actionState == STATE_MOVE_TARGET) {
                    fighter.moving = false;
                    fighter.actionState = fighter.resumeState;
                    fighter.engine.clearPending(fighter.current);
                    fighter.current = null;
                    fighter.index = 0;
                    fighter.engine.savePosition(fighter.objId, fighter.baseX, fighter.baseY, fighter.engine.currentMapId);
                    fighter.engine.advanceQueue();
                } else {
                    fighter.actionState = fighter.resumeState;
                }
                return;
            }
        // X is chosen before Y, so the fighter walks horizontally until baseX matches and then
        // vertically, an L-shaped path.
        if (fighter.baseX < fighter.targetX)
            fighter.facing = 1;
        else if (fighter.baseX > fighter.targetX)
            fighter.facing = -1;
        else if (fighter.baseY < fighter.targetY)
            fighter.facing = 2;
        else if (fighter.baseY > fighter.targetY)
            fighter.facing = 0;
        tryMove(fighter, fighter.moveStep);
        // Snaps the last partial step so an exact match is reached: with baseX 10, target 15 and
        // step 2, x goes 12, then 14, and since 15 - 14 < 2 it jumps to 15.
        if (Math.abs(fighter.targetX - fighter.baseX) < fighter.moveStep)
            fighter.baseX = fighter.targetX;
        if (Math.abs(fighter.targetY - fighter.baseY) < fighter.moveStep)
            fighter.baseY = fighter.targetY;
    }

    /**
     * Returns false when the move is blocked, either because checkStep returns non-zero or the
     * new spot is off-map. When pushing, the map scrolls by the same step. The fighter the engine
     * marks as currentTask only animates and reports success without moving.
     */
    static boolean tryMove(Fighter fighter, int step) {
        if (fighter.engine.currentTask == fighter) {
            updateWalkAnim(fighter);
            return true;
        }
        boolean flag = true;
        updateDirectionAnim(fighter);
        // facing selects the axis; a facing outside -1 to 2 matches no case, so nothing moves and
        // true is returned.
        switch (fighter.facing) {
            case -1:
                if (fighter.engine.checkStep(-1, step, fighter.baseX, fighter.baseY, fighter) == 0 && fighter.engine.isInMap(fighter.baseX - step, fighter.baseY)) {
                    fighter.baseX -= step;
                    if (fighter.pushing)
                        fighter.engine.scrollMap(step);
                } else {
                    flag = false;
                }
                break;

            case 0:
                if (fighter.engine.checkStep(0, step, fighter.baseX, fighter.baseY, fighter) == 0 && fighter.engine.isInMap(fighter.baseX, fighter.baseY - step)) {
                    fighter.baseY -= step;
                    if (fighter.pushing)
                        fighter.engine.scrollMapUp(step);
                } else {
                    flag = false;
                }
                break;

            case 1:
                if (fighter.engine.checkStep(1, step, fighter.baseX, fighter.baseY, fighter) == 0 && fighter.engine.isInMap(fighter.baseX + step, fighter.baseY)) {
                    fighter.baseX += step;
                    if (fighter.pushing)
                        fighter.engine.scrollMapRight(step);
                } else {
                    flag = false;
                }
                break;

            case 2:
                if (fighter.engine.checkStep(2, step, fighter.baseX, fighter.baseY, fighter) == 0 && fighter.engine.isInMap(fighter.baseX, fighter.baseY + step)) {
                    fighter.baseY += step;
                    if (fighter.pushing)
                        fighter.engine.scrollMapDown(step);
                } else {
                    flag = false;
                }
                break;
        }
        return flag;
    }
}
