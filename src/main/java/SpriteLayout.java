import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lays out one sprite slot per frame per cell for the effect named by a level's label, then steps
 * and draws them until every slot is filled.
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
    
    static final int STATE_ACTIVE = 2;
    
    static final int DIR_FORWARD = 1;
    
    /**
     * parent context
     */
    GameScreen context = null;
    
    int levelId;
    
    int tickCounter = 0;
    
    int direction;
    
    SpriteSet spriteSet;
    
    BattleUnit[] cells;
    
    Slot[] sprites = null;
    
    int state;
    
    int frameCount = 1;
    
    int currentIndex = 0;
    
    public SpriteLayout(GameScreen context, int levcelId, int startFrame) {
        this.context = context;
        this.levelId = levcelId;
        frameCount = startFrame;
    }
    
    static int getOffset(int levelId) {
        // The first term is always 0, so this returns levelId.
        return 0 * Weapon.idsPerType + levelId;
    }
    
    /**
     * Returns null, not an empty array, when no entry has the given count. Ids pass through
     * strings and back to int.
     */
    static int[] findIndicesByGroup(int group) {
        int[] haystack = null;
        Vector matches = new Vector();
        for (int i = 0; i < SkillDescriber.slots.length; i++) {
            if (SkillDescriber.slots[i].count == group) {
                matches.addElement("".concat(String.valueOf(String.valueOf(SkillDescriber.slots[i].id))));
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
    
    static Slot2 findEntry(int id) {
        for (int i = 0; i < SkillDescriber.slots.length; i++) {
            if (SkillDescriber.slots[i].id == id) {
                return SkillDescriber.slots[i];
            }
        }
        return null;
    }
    
    /**
     * Throws NullPointerException when no entry has the id, because findEntry returns null.
     */
    static int getEntryValue(int id) {
        return findEntry(id).count;
    }
    
    /**
     * Each getter builds a new SkillDescriber for one lookup. The local n or string is never used.
     */
    static int getIndex(int levelId, GameScreen context) {
        int n = 0;
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getRank(levelId);
    }
    
    static int getSpacing(int levelId, GameScreen context) {
        int n = 20;
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getUnlockLevel(levelId);
    }
    
    static int getFlags(int levelId, GameScreen context) {
        int n = 0;
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getPrice(levelId);
    }
    
    static int getRowCount(int levelId, GameScreen context) {
        int n = 0;
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getCost(levelId);
    }
    
    static int getDirection(int levelId, GameScreen context) {
        int n = 0;
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getLevel(levelId);
    }
    
    static int getStartFrame(int levelId, GameScreen context) {
        int n = 0;
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getValue(levelId);
    }
    
    static String getDescription(int levelId, GameScreen context) {
        String string = "";
        SkillDescriber helper = new SkillDescriber(context);
        return helper.buildDescription(levelId);
    }
    
    static String getName(int levelId, GameScreen context) {
        String string = "";
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getLabel(levelId);
    }
    
    static String getLabel(int levelId, GameScreen context) {
        String string = "";
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getDescription(levelId);
    }
    
    static int getValue(int levelId, GameScreen context) {
        int n = 20;
        SkillDescriber helper = new SkillDescriber(context);
        return helper.getType(levelId);
    }
    
    void layoutSprites(int direction, BattleUnit[] cells, BattleUnit parent) {
        this.cells = cells;
        spriteSet = new SpriteSet(context);
        int spriteCount = spriteSet.parseChildren(getLabel(levelId, context));
        for (byte i = 0; i < spriteCount; i++) {
            this.direction = direction;
            state = STATE_ACTIVE;
            // Each pass allocates a new array, so after the loop sprites holds only the slots
            // built for the last entry.
            sprites = new Slot[spriteSet.children[i].count * frameCount * cells.length];
            // A looped entry flips -1 and 1. Any other direction value is kept. Flips accumulate
            // across looped entries.
            if ((spriteSet.children[i].isCustom)) {
                if ((this.direction == (-1))) {
                    this.direction = 1;
                } else {
                    if ((this.direction == 1)) {
                        this.direction = -1;
                    }
                }
            }
            for (int x = 0; x < cells.length; x++) {
                for (int y = 0; y < spriteSet.children[i].count * frameCount; y++) {
                    Slot item = new Slot();
                    // Staggers start times. With step 4, slot y=3 waits 12 ticks.
                    item.count = y * spriteSet.children[i].index;
                    item.locked = spriteSet.children[i].isCustom;
                    item.sprite = cells[x];
                    // Slots are grouped by cell. With count 2 and frameCount 3 there are 6 per
                    // cell, so cell 1, y 2 lands at index 1*6+2 = 8.
                    sprites[x * spriteSet.children[i].count * frameCount + y] = item;
                    positionSprite(sprites[x * spriteSet.children[i].count * frameCount + y], cells[x], spriteSet.children[i]);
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
        width = parent.anchorX;
        height = parent.nullSlot;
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
        sprite.cost = x;
        sprite.level = y;
    }
    
    void stop() {
        state = STATE_IDLE;
    }
    
    void start() {
        state = DIR_FORWARD;
    }
    
    void update() {
        tickCounter++;
        // Wraps at 1000 so the counter never overflows. The modulo-3 pacing below may skip or
        // repeat one step at the wrap.
        if ((tickCounter > 1000)) {
            tickCounter = 0;
        }
        // Runs only after start(): layoutSprites leaves state at STATE_ACTIVE (2), which differs
        // from DIR_FORWARD (1), so nothing moves until start() is called.
        if ((state != DIR_FORWARD)) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if ((sprites[i] == null) || (sprites[i].filled)) {
                continue;
            }
            // count is a start delay in ticks. A slot waits count updates before its frames
            // advance.
            if ((sprites[i].count > 0)) {
                sprites[i].count--;
            } else {
                Slot sprite = sprites[i];
                if ((sprite.row < Animation.getFrameCount(spriteSet.children[currentIndex].titleText, sprite.col))) {
                    // Frames advance on every third tick only.
                    if (((tickCounter % 3) == 0)) {
                        sprite.row++;
                    }
                }
                // A slot that another slot moved on to a shorter entry is past its end too.
                if ((sprite.row >= Animation.getFrameCount(spriteSet.children[currentIndex].titleText, sprite.col))) {
                    // currentIndex is shared by all slots. The first slot to finish its frames
                    // moves every slot on to the next entry's animation. After the last entry,
                    // that slot is marked filled and the index returns to 0.
                    currentIndex++;
                    if (currentIndex >= spriteSet.children.length) {
                        sprite.filled = true;
                        currentIndex = 0;
                    } else {
                        sprite.row = 0;
                    }
                }
            }
        }
        if ((isFinished())) {
            stop();
        }
    }
    
    /**
     * True when every slot is null or filled, including when the array is empty.
     */
    boolean isFinished() {
        int complete = 0;
        for (int i = 0; i < sprites.length; i++) {
            if ((sprites[i] == null) || (sprites[i].filled)) {
                complete++;
            }
        }
        if (complete == sprites.length) {
            return true;
        }
        return false;
    }
    
    void paint(Graphics g) {
        if ((state != DIR_FORWARD)) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if ((sprites[i] == null) || sprites[i].filled) {
                continue;
            }
            if ((sprites[i].count <= 0)) {
                Slot sprite = sprites[i];
                // Every visible slot draws the current shared entry's animation at its own
                // position and frame.
                Animation.draw(spriteSet.children[currentIndex].titleText, g, sprite.cost, sprite.level, sprite.col, sprite.row, Util.isNone(direction));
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
        spriteSet.releaseLabels();
        spriteSet = null;
        currentIndex = 0;
    }
}
