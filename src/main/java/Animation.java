/*
 * Parses a line-based .ani text into an image and a table of frames per action, then serves those
 * frames through static helpers that also accept a null Animation. The constructor splits the text
 * on newlines and trims each line, so CRLF and LF endings parse the same, and @frame lines that
 * come before the first @action are dropped. After parsing, the table has at least one row and
 * every row has at least one frame, so getFrame can clamp any index without failing. Drawing puts
 * the frame's bottom centre on the given point and mirrors it when flip is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 动画资源（.ani 文件）。文本格式，UTF-8，每行一项，行尾 CRLF：
 *
 * <pre>
 * @img=/mainmenu/guijiang.png      动画所用的图片
 * @action                          开始新的一行动作（动作号从 0 数起）
 * @frame=sx,sy,w,h                 该动作的一帧：图片中的源矩形
 * @frame=sx,sy,w,h,hx,hy,hw,hh     带打击框的帧（相对帧左上角），只有这种帧造成伤害
 * </pre>
 *
 * 帧以脚底中点为锚点绘制。文件缺失时得到 3 行动作、每行 4 帧、24x32 的空白动画（第 2 帧带打击框）。
 */
public class Animation {
    Image image;
    AnimationFrame[][] frames;

    public Animation(String path) {
        String text = GameScreen.canvas.readTextResource(path);
        Vector rows = new Vector();
        Vector row = null;
        int pos = 0;
        // Scans one line per pass; the last line needs no trailing newline because end falls back
        // to the text length.
        while (pos < text.length()) {
            int end = text.indexOf("\n", pos);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            // A later @img line replaces the image from an earlier one, so only the last one
            // counts.
            if (line.startsWith("@img=")) {
                image = Util.loadImage(null, line.substring(5));
            } else if (line.startsWith("@action")) {
                row = new Vector();
                rows.addElement(row);
            } else if (line.startsWith("@frame=") && row != null) {
                row.addElement(parseFrame(line.substring(7)));
            }
        }
        // Also taken when the text has lines but no @action line, because frames are only
        // collected under an action.
        if (rows.size() == 0) {
            for (int i = 0; i < 3; i++) {
                row = new Vector();
                for (int f = 0; f < 4; f++) {
                    row.addElement(parseFrame(f == 2 ? "0,0,24,32,0,0,24,32" : "0,0,24,32"));
                }
                rows.addElement(row);
            }
        }
        frames = new AnimationFrame[rows.size()][];
        for (int i = 0; i < frames.length; i++) {
            row = (Vector) rows.elementAt(i);
            // An @action with no frames gets a 1x1 frame, which keeps every row non-empty for
            // getFrame's clamping.
            if (row.size() == 0) {
                row.addElement(parseFrame("0,0,1,1"));
            }
            frames[i] = new AnimationFrame[row.size()];
            row.copyInto(frames[i]);
        }
    }

    /**
     * Reads up to eight comma-separated integers into v, and fields that are not given stay 0. For
     * "0,0,24,32" four values are read, start then passes the string's length and the loop stops,
     * so hitWidth and hitHeight are 0. A field that is not a number makes Integer.parseInt throw
     * NumberFormatException.
     */
    static AnimationFrame parseFrame(String s) {
        int[] v = new int[8];
        int count = 0;
        int start = 0;
        while (count < 8 && start <= s.length()) {
            int comma = s.indexOf(",", start);
            if (comma == -1) {
                comma = s.length();
            }
            v[count++] = Integer.parseInt(s.substring(start, comma).trim());
            start = comma + 1;
        }
        AnimationFrame frame = new AnimationFrame();
        frame.sx = v[0];
        frame.sy = v[1];
        frame.width = v[2];
        frame.height = v[3];
        // Only the hit box size is copied from fields seven and eight; fields five and six are
        // parsed but not stored.
        frame.hitWidth = v[6];
        frame.hitHeight = v[7];
        return frame;
    }

    static int getActionCount(Animation a) {
        // A null animation counts as one action, which matches getFrameCount returning 1 for it.
        return a == null ? 1 : a.frames.length;
    }

    static int getFrameCount(Animation a, int action) {
        // An action number outside the table also reports one frame instead of throwing.
        if (a == null || action < 0 || action >= a.frames.length) {
            return 1;
        }
        return a.frames[action].length;
    }

    // 超出范围的动作号或帧号取最近的一个
    static AnimationFrame getFrame(Animation a, int action, int frame) {
        if (a == null) {
            return null;
        }
        // Clamps both indexes. With 3 actions, action 5 reads row 2 and action -1 reads row 0. A
        // frame past the row's end gives its last frame.
        AnimationFrame[] row = a.frames[Math.max(0, Math.min(action, a.frames.length - 1))];
        return row[Math.max(0, Math.min(frame, row.length - 1))];
    }

    static int[] getFrameSize(Animation a, int action, int frame) {
        AnimationFrame f = getFrame(a, action, frame);
        if (f == null) {
            // A null animation reports size 0x0.
            return new int[] { 0, 0 };
        }
        return new int[] { f.width, f.height };
    }

    static void draw(Animation a, Graphics g, int x, int y, int action, int frame, boolean flip) {
        AnimationFrame f = getFrame(a, action, frame);
        if (f == null || a.image == null) {
            return;
        }
        // The anchor is BOTTOM|HCENTER, so (x, y) is the point under the figure's feet.
        Util.drawClippedRegion(g, a.image, f.sx, f.sy, f.width, f.height,
                flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    static void reset(Animation a) {
    }

    /**
     * Drops only the image; the frame table is kept, and draw skips the animation from then on.
     */
    static void release(Animation a) {
        if (a != null) {
            a.image = null;
        }
    }
}
