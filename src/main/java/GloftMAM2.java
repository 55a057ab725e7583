/*
 * Entry point: the MIDlet keeps itself in a static field and, on its first start, builds the game
 * canvas and runs it on its own thread.
 */
import javax.microedition.midlet.MIDlet;

public final class GloftMAM2 extends MIDlet {

    static GloftMAM2 instance;

    private GameCanvas canvas;

    public GloftMAM2() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again on each resume, so the null check keeps a resume from building a
        // second canvas and thread.
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
