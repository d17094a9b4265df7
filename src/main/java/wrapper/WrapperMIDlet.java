package wrapper;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The one real MIDlet of the suite. The games it runs are listed in the app properties as
 * "Game-n: name, class" (n from 1) and implement Wrapped; the one being run gets the MIDlet's
 * life cycle calls.
 */
public abstract class WrapperMIDlet extends MIDlet {

    /** executionException type: the game's class could not be found or created. */
    public static final int EXCEPTION_CREATE = 0;
    /** executionException type: the game's startApp failed. */
    public static final int EXCEPTION_START = 1;

    private static WrapperMIDlet instance;

    private Wrapped executing;

    private boolean platformRequested;

    protected WrapperMIDlet() {
        instance = this;
    }

    public static WrapperMIDlet getInstance() {
        return instance;
    }

    public int getMIDletCount() {
        int count = 0;
        while (getAppProperty("Game-" + (count + 1)) != null) {
            count++;
        }
        return count;
    }

    public String getName(int index) {
        String entry = getAppProperty("Game-" + (index + 1));
        return entry.substring(0, entry.indexOf(',')).trim();
    }

    /**
     * Creates the index-th game anew and starts it; a failure goes to executionException.
     */
    public void executeMIDlet(int index) {
        String entry = getAppProperty("Game-" + (index + 1));
        try {
            executing = (Wrapped) Class.forName(entry.substring(entry.indexOf(',') + 1).trim()).newInstance();
        } catch (Throwable t) {
            executionException(EXCEPTION_CREATE, t);
            return;
        }
        try {
            executing.startApp();
        } catch (Throwable t) {
            executing = null;
            executionException(EXCEPTION_START, t);
        }
    }

    /**
     * Called by a game that ends: by default the whole suite ends with it.
     */
    public void handleNotifyDestroyed() {
        disposeExecutingMIDlet();
        notifyDestroyed();
    }

    public boolean handlePlatformRequest(String url) throws ConnectionNotFoundException {
        platformRequested = true;
        return platformRequest(url);
    }

    public String handleGetAppProperty(String key) {
        return getAppProperty(key);
    }

    public boolean platformRequestCalled() {
        return platformRequested;
    }

    public void disposeExecutingMIDlet() {
        if (executing != null) {
            executing.destroyApp(true);
            executing = null;
        }
    }

    protected void executionException(int type, Throwable t) {
    }

    protected void startApp() throws MIDletStateChangeException {
        if (executing != null) {
            executing.startApp();
        }
    }

    protected void pauseApp() {
        if (executing != null) {
            executing.pauseApp();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        disposeExecutingMIDlet();
    }
}
