// 动画的一帧：图片中的源矩形和打击框（打击框宽高为 0 表示这一帧不造成伤害）
public class AnimationFrame {
    int sx;
    int sy;
    int width;
    int height;
    /**
     * Read from a frame line's seventh and eighth numbers; zero for four-number frames.
     */
    int hitWidth;
    int hitHeight;
}
