/*
 * Implementers draw onto a Graphics, run a per-frame update, handle key presses and releases, and
 * supply init, release and onHide hooks.
 */
import javax.microedition.lcdui.Graphics;

// 画布当前显示的画面：GameCanvas 把每一帧的绘制、更新和按键交给它
public interface Screen {
    void init();

    void draw(Graphics g);

    void update();

    void handleKeyPressed(int keyCode);

    void handleKeyReleased(int keyCode);

    void release();

    void onHide();
}
