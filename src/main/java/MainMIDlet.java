import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.WrapperMIDlet;

/**
 * MainMIDlet
 *
 * <p>
 * This MIDlet uses the Wrapper MIDlet "Test Suite" to allow the execution of
 * other simple J2ME applications from one single application.
 */
public class MainMIDlet extends WrapperMIDlet {

    private static Display display;

    private Menu menu;

    /**
     * startApp can run again after a pause, so the null check makes sure the display, the menu and
     * its thread are created only once.
     */
    protected void startApp() throws MIDletStateChangeException {
		super.startApp();
		if(display == null) {
		    display = Display.getDisplay(this);
	
		    menu = new Menu();
		    display.setCurrent(menu);
		    
		    new Thread(menu).start();
		}
	}

    public void handleNotifyDestroyed() {
        // A child MIDlet that ended without a platform request brings the menu back instead of
        // closing the whole wrapper.
        if(!platformRequestCalled()) {
            display.setCurrent(menu);
            disposeExecutingMIDlet();
        } else {
	        super.handleNotifyDestroyed();
	    }
    }

    protected void executionException(int type, Throwable t) {
        display.setCurrent(menu);
        menu.executionException(type, t);
    }

}
