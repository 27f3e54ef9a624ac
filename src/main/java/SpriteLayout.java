import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lays out sprite slots per skill level per cell for the effect named by a skill's script, then
 * steps and draws them until every slot is finished.
 */
public class SpriteLayout {
    
    static final int MODE_ZERO = 0;
    
    static final int MODE_ONE = 1;
    
    static final int MODE_TWO = 2;
    
    static final int MODE_THREE = 3;
    
    /**
     * stopped state
     */
    static final int STATE_IDLE = 0;
    
    static final int STATE_WINDUP = 2;
    
    static final int STATE_PLAYING = 1;
    
    /**
     * parent context
     */
    GameScreen context = null;
    
    int skillId;
    
    int tickCounter = 0;
    
    int direction;
    
    SpriteSet spriteSet;
    
    BattleUnit[] cells;
    
    Slot[] sprites = null;
    
    int state;
    
    int skillLevel = 1;
    
    int currentIndex = 0;
    
    public SpriteLayout(GameScreen context, int skillId, int skillLevel) {
        this.context = context;
        this.skillId = skillId;
        this.skillLevel = skillLevel;
    }
    
    static int getOffset(int skillId) {
        // The first term is always 0, so this returns skillId.
        return 0 * Weapon.idsPerType + skillId;
    }
    
    /**
     * Returns null, not an empty array, when no entry has the given group. Ids pass through
     * strings and back to int.
     */
    static int[] findIndicesByGroup(int group) {
        int[] haystack = null;
        Vector matches = new Vector();
        for (int i = 0; i < SkillDescriber.magics.length; i++) {
            if (SkillDescriber.magics[i].group == group) {
                matches.addElement("".concat(String.valueOf(SkillDescriber.magics[i].id)));
            }
        }
        int matchCount = matches.size();
        if (matchCount > 0) {
            haystack = new int[matchCount];
            for (int i = 0; i < matchCount; i++) {
                haystack[i] = Integer.parseInt((String) matches.elementAt(i));
            }
        }
        return haystack;
    }
    
    static MagicData findMagic(int id) {
        for (int i = 0; i < SkillDescriber.magics.length; i++) {
            if (SkillDescriber.magics[i].id == id) {
                return SkillDescriber.magics[i];
            }
        }
        return null;
    }
    
    /**
     * Throws NullPointerException when no entry has the id, because findMagic returns null.
     */
    static int getGroup(int id) {
        return findMagic(id).group;
    }
    
    /**
     * Each getter builds a new SkillDescriber for one lookup.
     */
    static int getMpCost(int skillId, GameScreen context) {
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getMpCost(skillId);
    }
    
    static int getPercent(int skillId, GameScreen context) {
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getPercent(skillId);
    }
    
    static int getTurns(int skillId, GameScreen context) {
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getTurns(skillId);
    }
    
    static int getTargetType(int skillId, GameScreen context) {
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getTargetType(skillId);
    }
    
    static int getPower(int skillId, GameScreen context) {
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getPower(skillId);
    }
    
    static int getEffectType(int skillId, GameScreen context) {
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getEffectType(skillId);
    }
    
    static String getDescription(int skillId, GameScreen context) {
        SkillDescriber helper = new SkillDescriber(context);
        return helper.buildDescription(skillId);
    }
    
    static String getName(int skillId, GameScreen context) {
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getName(skillId);
    }
    
    static String getScript(int skillId, GameScreen context) {
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getScript(skillId);
    }
    
    static int getChance(int skillId, GameScreen context) {
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getChance(skillId);
    }
    
    void layoutSprites(int direction, BattleUnit[] cells, BattleUnit parent) {
        this.cells = cells;
        spriteSet = new SpriteSet(context);
        int spriteCount = spriteSet.parseChildren(getScript(skillId, context));
        for (byte i = 0; i < spriteCount; i++) {
            this.direction = direction;
            state = STATE_WINDUP;
            // Each pass allocates a new array, so after the loop sprites holds only the slots
            // built for the last entry.
            sprites = new Slot[spriteSet.children[i].count * skillLevel * cells.length];
            // An ownSide (@myOwn) entry flips -1 and 1. Any other direction value is kept. Each
            // pass starts again from the given direction, so flips do not accumulate.
            if ((spriteSet.children[i].ownSide)) {
                if ((this.direction == (-1))) {
                    this.direction = 1;
                } else {
                    if ((this.direction == 1)) {
                        this.direction = -1;
                    }
                }
            }
            for (int x = 0; x < cells.length; x++) {
                for (int y = 0; y < spriteSet.children[i].count * skillLevel; y++) {
                    Slot item = new Slot();
                    // Staggers start times. With step 4, slot y=3 waits 12 ticks.
                    item.delay = y * spriteSet.children[i].frameDelay;
                    item.ownSide = spriteSet.children[i].ownSide;
                    item.unit = cells[x];
                    // Slots are grouped by cell. With count 2 and skillLevel 3 there are 6 per
                    // cell, so cell 1, y 2 lands at index 1*6+2 = 8.
                    sprites[x * spriteSet.children[i].count * skillLevel + y] = item;
                    positionSprite(sprites[x * spriteSet.children[i].count * skillLevel + y], cells[x], spriteSet.children[i]);
                    item = null;
                }
            }
        }
    }
    
    /**
     * Sets the slot's position from the parent's screen position. "middle" and unknown labels keep
     * the parent origin.
     */
    void positionSprite(Slot sprite, BattleUnit parent, SpriteSet layout) {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        x = parent.screenX;
        y = parent.screenY;
        width = parent.frameWidth;
        height = parent.frameHeight;
        if ((layout.alignment.equals("middle")) == false) {
            if ((layout.alignment.equals("randomall")) == true) {
                x += Util.randomInt(GameScreen.random, width);
                // Integer math: a height of 10 gives 10/3*2 = 6, so rows start in the upper two
                // thirds.
                y += Util.randomInt(GameScreen.random, height / 3 * 2);
            } else {
                if ((layout.alignment.equals("randomTop")) == true) {
                    x += Util.randomInt(GameScreen.random, width);
                    y += 0;
                } else {
                    if ((layout.alignment.equals("randomBottom")) == true) {
                        x += Util.randomInt(GameScreen.random, width);
                        y += height / 3 * 2;
                    } else {
                        if ((layout.alignment.equals("randomMiddle")) == true) {
                            x += Util.randomInt(GameScreen.random, width);
                            y += height / 2;
                        } else {
                            if ((layout.alignment.equals("randomTopLeft")) == true) {
                                // Only a direction of -1 shifts the slot to the parent's right
                                // edge.
                                if ((direction == (-1))) {
                                    x += width;
                                }
                            }
                        }
                    }
                }
            }
        }
        sprite.x = x;
        sprite.y = y;
    }
    
    void stop() {
        state = STATE_IDLE;
    }
    
    void start() {
        state = STATE_PLAYING;
    }
    
    void update() {
        tickCounter++;
        // Wraps at 1000 so the counter never overflows. The modulo-3 pacing below may skip or
        // repeat one step at the wrap.
        if ((tickCounter > 1000)) {
            tickCounter = 0;
        }
        // Runs only after start(): layoutSprites leaves state at STATE_WINDUP (2), which differs
        // from STATE_PLAYING (1), so nothing moves until start() is called.
        if ((state != STATE_PLAYING)) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if ((sprites[i] == null) || (sprites[i].finished)) {
                continue;
            }
            // delay is a start delay in ticks. A slot waits delay updates before its frames
            // advance.
            if ((sprites[i].delay > 0)) {
                sprites[i].delay--;
            } else {
                Slot sprite = sprites[i];
                if ((sprite.frame < Animation.getFrameCount(spriteSet.children[currentIndex].animation, sprite.action))) {
                    // Frames advance on every third tick only.
                    if (((tickCounter % 3) == 0)) {
                        sprite.frame++;
                    }
                }
                // A slot that another slot moved on to a shorter entry is past its end too.
                if ((sprite.frame >= Animation.getFrameCount(spriteSet.children[currentIndex].animation, sprite.action))) {
                    // currentIndex is shared by all slots. The first slot to finish its frames
                    // moves every slot on to the next entry's animation. After the last entry,
                    // that slot is marked finished and the index returns to 0.
                    currentIndex++;
                    if (currentIndex >= spriteSet.children.length) {
                        sprite.finished = true;
                        currentIndex = 0;
                    } else {
                        sprite.frame = 0;
                    }
                }
            }
        }
        if ((isFinished())) {
            stop();
        }
    }
    
    /**
     * True when every slot is null or finished, including when the array is empty.
     */
    boolean isFinished() {
        int complete = 0;
        for (int i = 0; i < sprites.length; i++) {
            if ((sprites[i] == null) || (sprites[i].finished)) {
                complete++;
            }
        }
        if (complete == sprites.length) {
            return true;
        }
        return false;
    }
    
    void paint(Graphics g) {
        if ((state != STATE_PLAYING)) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if ((sprites[i] == null) || sprites[i].finished) {
                continue;
            }
            if ((sprites[i].delay <= 0)) {
                Slot sprite = sprites[i];
                // Every visible slot draws the current shared entry's animation at its own
                // position and frame.
                Animation.draw(spriteSet.children[currentIndex].animation, g, sprite.x, sprite.y, sprite.action, sprite.frame, Util.isNone(direction));
            }
        }
    }
    
    /**
     * Requires sprites and spriteSet to be non-null. Afterwards update and paint need a new
     * layoutSprites call.
     */
    void release() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        sprites = null;
        spriteSet.releaseAnimations();
        spriteSet = null;
        currentIndex = 0;
    }
}
