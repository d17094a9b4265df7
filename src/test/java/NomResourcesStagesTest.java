/*
 * Starts copying printed output and brings Nom to the main menu. In name order, the tests then
 * start a new game and let it run with no key pressed. Stage 0 must pass through part 1 into stage
 * 1, and the run must then reach the countdown, drawState 3, and game over, drawState 4. Each test
 * ends by checking that no runtime exception was printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameCanvas;

/** A new game on the stages of nom.nod, played without a key: stage 0, its end, stage 1, game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NomResourcesStagesTest {

    @BeforeClass
    public static void start() throws Exception {
        NomResources.watch();
        NomGame.toMenu();
    }

    /** Waits up to a minute. */
    static void awaitLong(String what, Emulator.Condition condition) throws Exception {
        // The condition is checked before each try, so one that already holds ends the loop at
        // once. Failures of the first five tries are swallowed, and only the final await can fail
        // the test.
        for (int i = 0; i < 5 && !condition.holds(); i++) {
            try {
                Emulator.await(what, condition);
            } catch (AssertionError notYet) {
            }
        }
        Emulator.await(what, condition);
    }

    @Test
    public void a_aNewGamePlaysItsFirstStageAndMovesOnToTheNext() throws Exception {
        NomGame.key(53);
        NomGame.awaitPlay(1);
        NomGame.key(53);
        NomGame.awaitPlay(2);
        assertEquals(0, NomGame.canvas.stage);
        awaitLong("the second part of stage 0", new Emulator.Condition() {
            public boolean holds() {
                return NomGame.canvas.stagePart == 1;
            }
        });
        awaitLong("stage 1", new Emulator.Condition() {
            public boolean holds() {
                return NomGame.canvas.stage == 1;
            }
        });
        // Reaching stage 1 must start it again at part 0.
        assertEquals(0, NomGame.canvas.stagePart);
        // distanceMoved must have grown during the run.
        assertTrue(GameCanvas.distanceMoved > 0);
        assertNull(NomResources.exception());
    }

    @Test
    public void b_theRunEndsInTheCountdownAndGameOver() throws Exception {
        awaitLong("the countdown", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.drawState == 3;
            }
        });
        awaitLong("game over", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.drawState == 4;
            }
        });
        // Key 53 at game over leads to drawState 7.
        NomGame.key(53);
        NomGame.awaitPlay(7);
        assertNull(NomResources.exception());
    }
}
