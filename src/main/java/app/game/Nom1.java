package app.game;

import javax.microedition.lcdui.Display;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * The start class that the launcher lists: each pick creates it anew and starts a new GameCanvas.
 */
public final class Nom1 implements Wrapped {

    private GameCanvas canvas;

    /**
     * The canvas is shown before its thread starts, because initialize waits for a first paint.
     * A second startApp, as when the suite resumes, keeps the running canvas.
     */
    public final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(WrapperMIDlet.getInstance()).setCurrent(canvas);
            canvas.startThread();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Called when the canvas thread ends: hands the display back to the launcher.
     */
    public final void quit() {
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }
}
