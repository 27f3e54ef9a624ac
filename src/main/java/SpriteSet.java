/**
 * Holds sprite definitions read from text resources. parseChildren takes a comma-separated list of
 * resource names, cuts each one's <init> block and turns it into a child through parseNode.
 * parseNode fills in the animation, alignment, own-side flag, count and frame delay. Each child
 * shares the same owner GameScreen, and releaseAnimations frees the children's animations.
 */
public class SpriteSet {

    GameScreen owner;
    Animation animation = null;
    SpriteSet[] children;
    String alignment = "middle";
    int count = 0;
    int frameDelay = 0;
    boolean ownSide = false;

    public SpriteSet(GameScreen owner) {
        this.owner = owner;
    }

    /**
     * Makes room for one child more than the number of commas, so "a,b" gives two slots. Returns 0
     * as soon as a resource reads empty, leaving later slots null; otherwise returns the number
     * parsed.
     */
    public int parseChildren(String paths) {
        int pos2 = 0;
        int index = 0;
        String text = "";
        String part = "";
        int commaCount = 0;
        for (int i = 0; i < paths.length(); i++) {
            part = paths.substring(i, i + 1);
            if (part.equals(",")) {
                commaCount++;
            }
        }
        part = "";
        children = new SpriteSet[commaCount + 1];
        int count = 0;
        do {
            index = paths.indexOf(",", pos2);
            if (index == -1) {
                index = paths.length();
            }
            String str = paths.substring(pos2, index);
            pos2 = index + 1;
            text = GameScreen.canvas.readTextResource(str);
            if (text == null || text.equals("")) {
                return 0;
            }
            int pos = 0;
            pos = text.indexOf("<init>", 0);
            // The block starts one character after the < of <init>, so its text begins with
            // "init>".
            part = text.substring(pos + 1, text.indexOf("</init>", pos));
            children[count] = parseNode(part);
            count++;
        } while (paths.indexOf(",", index) != -1);
        return count;
    }

    SpriteSet parseNode(String str) {
        int pos = 0;
        int pos2 = 0;
        SpriteSet spriteSet = new SpriteSet(owner);
        pos = str.indexOf("@name:", 0);
        pos2 = str.indexOf(":", pos);
        int lineEnd = str.indexOf("\r\n", pos2);
        spriteSet.animation = new Animation(str.substring(pos2 + 1, lineEnd));
        if (str.indexOf("@middle", 0) != -1) {
            spriteSet.alignment = "middle";
        }
        if (str.indexOf("@randomtop!", 0) != -1) {
            spriteSet.alignment = "randomTop";
        }
        if (str.indexOf("@randombottom!", 0) != -1) {
            spriteSet.alignment = "randomBottom";
        }
        if (str.indexOf("@randommiddle!", 0) != -1) {
            spriteSet.alignment = "randomMiddle";
        }
        if (str.indexOf("@randomtopleft!", 0) != -1) {
            spriteSet.alignment = "randomTopLeft";
        }
        if (str.indexOf("@randomall", 0) != -1) {
            spriteSet.alignment = "randomall";
        }
        if (str.indexOf("@myOwn", 0) != -1) {
            spriteSet.ownSide = true;
        }
        pos = str.indexOf("@count", 0);
        pos2 = str.indexOf(":", pos);
        lineEnd = str.indexOf("\r\n", pos2);
        spriteSet.count = Integer.parseInt(str.substring(pos2 + 1, lineEnd));
        pos = str.indexOf("@frame", 0);
        pos2 = str.indexOf(":", pos);
        lineEnd = str.indexOf("\r\n", pos2);
        spriteSet.frameDelay = Integer.parseInt(str.substring(pos2 + 1, lineEnd));
        return spriteSet;
    }

    /**
     * Expects every slot filled by parseChildren; children without an animation are skipped.
     */
    void releaseAnimations() {
        int n = children.length;
        for (byte b = 0; b < n; b++) {
            if (children[b].animation != null) {
                Animation.release(children[b].animation);
            }
        }
    }
}
