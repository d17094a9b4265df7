/*
 * Moves the launcher menu's selection left with key code 52 and confirms with -6. It then waits
 * until the suite has ended and checks that the first recorded platform request is the portal
 * address.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

import wrapper.WrapperMIDlet;

public class ExitTest {

    @Test
    public void moreGamesRequestsThePortalAndEndsTheSuite() throws Exception {
        Menu menu = MenuTest.startMenu();
        menu.keyPressed(52);
        menu.keyPressed(-6);
        Emulator.await("the suite to end", suiteEnded());
        assertEquals("http://localhost/more-games", Emulator.requests.elementAt(0));
    }

    static Emulator.Condition suiteEnded() {
        return new Emulator.Condition() {
            public boolean holds() {
                // The suite counts as ended once the bridge reports a current MIDlet other than
                // WrapperMIDlet.getInstance().
                return MIDletBridge.getCurrentMIDlet() != WrapperMIDlet.getInstance();
            }
        };
    }
}
