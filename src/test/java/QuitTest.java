/*
 * Pressing the 0 key on the launcher menu ends the whole suite with no requests pending.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest {

    @Test
    public void zeroExitsTheSuite() throws Exception {
        MenuTest.startMenu().keyPressed(48);
        Emulator.await("the suite to end", ExitTest.suiteEnded());
        assertEquals(0, Emulator.requests.size());
    }
}
