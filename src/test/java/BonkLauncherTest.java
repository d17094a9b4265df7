/*
 * Starts the game from the launcher and picks main-menu row 7 to reach screen 19, where fire (53)
 * hands the display back to the launcher's menu. Picking the game there again must give a new game
 * object.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import game.BonkGame;

public class BonkLauncherTest {

    @Test
    public void startsFromTheLauncherEndsBackInItAndStartsAgain() throws Exception {
        BonkGame first = Bonk.start();
        Bonk.choose(7);
        Bonk.awaitScreen(19);
        Bonk.key(53);
        Emulator.await("the launcher's menu", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == Bonk.menu;
            }
        });
        assertSame(Bonk.menu, Emulator.current());
        assertNotSame(first, Bonk.pick());
    }
}
