/*
 * A third launcher game can be left with the right soft key and picked again. After the first exit
 * the shared AppState.state reads 1. A second pick builds a fresh canvas and the state is back to
 * 0. A second exit shows the same menu and leaves no emulator request pending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import game2.AppState;
import game2.GameCanvas;

public class RunnerExitTest {

    @Test
    public void rightSoftKeyReturnsToTheLauncherAndASecondPickStartsAgain() throws Exception {
        final Menu menu = MenuTest.startMenu();
        GameCanvas first = RunnerTest.pickGame(menu);
        first.keyPressed(-7);
        Emulator.await("the launcher", showing(menu));
        assertEquals(1, AppState.state);

        GameCanvas second = RunnerTest.pickGame(menu);
        assertNotSame(first, second);
        assertEquals(0, AppState.state);
        second.keyPressed(-7);
        Emulator.await("the launcher again", showing(menu));
        assertSame(menu, Emulator.current());
        assertEquals(0, Emulator.requests.size());
    }

    /**
     * Emulator.await polls this until the launcher menu is the current displayable.
     */
    private static Emulator.Condition showing(final Menu menu) {
        return new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == menu;
            }
        };
    }
}
