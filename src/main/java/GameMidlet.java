/*
 * MIDlet entry point. It creates one static GameCanvas, shows it when the app starts, forwards
 * pause to canvas.pause and calls canvas.pauseLoop on destroy. Because the canvas is static, every
 * instance of this class shares it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    public Display display = null;
    static GameCanvas canvas = null;
    public boolean running = true;

    public GameMidlet() {
        super();
        this.display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        this.display.setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.pause();
    }

    /**
     * Errors from canvas.pauseLoop() are swallowed, so shutdown never fails with a state-change
     * exception from that call.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            canvas.pauseLoop();
        } catch (Exception e) {
        }
    }
}
