public class SpriteSet {

    GameScreen owner;
    Animation titleText = null;
    SpriteSet[] children;
    String alignment = "middle";
    int count = 0;
    int index = 0;
    boolean isCustom = false;

    public SpriteSet(GameScreen owner) {
        this.owner = owner;
    }

    /**
     * Loads one child per comma-separated resource name and returns how many were loaded. The
     * array is sized by the comma count, so "a,b,c" gives 3 slots.
     */
    public int parseChildren(String text3) {
        int pos2 = 0;
        int index = 0;
        String text = "";
        String text2 = "";
        int strNum = 0;
        for (int i = 0; i < text3.length(); i++) {
            text2 = text3.substring(i, i + 1);
            if (text2.equals(",")) {
                strNum++;
            }
        }
        text2 = "";
        children = new SpriteSet[strNum + 1];
        int count = 0;
        do {
            index = text3.indexOf(",", pos2);
            if (index == -1) {
                index = text3.length();
            }
            String str = text3.substring(pos2, index);
            pos2 = index + 1;
            text = GameScreen.canvas.readTextResource(str);
            // A missing or empty resource stops parsing with 0, leaving any children already
            // parsed in place.
            if (text == null || text.equals("")) {
                return 0;
            }
            int pos = 0;
            pos = text.indexOf("<init>", 0);
            text2 = text.substring(pos + 1, text.indexOf("</init>", pos));
            children[count] = parseNode(text2);
            count++;
        } while (text3.indexOf(",", index) != -1);
        return count;
    }

    SpriteSet parseNode(String str) {
        int pos = 0;
        int pos2 = 0;
        SpriteSet spriteSet = new SpriteSet(owner);
        pos = str.indexOf("@name:", 0);
        pos2 = str.indexOf(":", pos);
        int pos_2 = str.indexOf("\r\n", pos2);
        spriteSet.titleText = new Animation(str.substring(pos2 + 1, pos_2));
        // The tags are tested in this order, so the last match wins. @middle together with
        // @randomall gives "randomall".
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
            spriteSet.isCustom = true;
        }
        pos = str.indexOf("@count", 0);
        pos2 = str.indexOf(":", pos);
        pos_2 = str.indexOf("\r\n", pos2);
        spriteSet.count = Integer.parseInt(str.substring(pos2 + 1, pos_2));
        pos = str.indexOf("@frame", 0);
        pos2 = str.indexOf(":", pos);
        pos_2 = str.indexOf("\r\n", pos2);
        spriteSet.index = Integer.parseInt(str.substring(pos2 + 1, pos_2));
        return spriteSet;
    }

    /**
     * Requires every slot of children to be filled by parseChildren.
     */
    void releaseLabels() {
        int n = children.length;
        for (byte b = 0; b < n; b++) {
            if (children[b].titleText != null) {
                Animation.release(children[b].titleText);
            }
        }
    }
}
