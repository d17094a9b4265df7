import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import game.BonkGame;
import game.ResourceLoader;

/** Bonus stage 1: the floor on row 48, the trigger that ends it at column 20. */
public class BonkBonusTest {

    private static BonkGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = Bonk.startWithoutHints();
        Bonk.choose(1);
        Bonk.awaitScreen(10);
    }

    /** Runs bonus stage 1 from the list, standing still for the given frames first; gives its time. */
    private static int run(int wait) throws Exception {
        Bonk.choose(0);
        Bonk.awaitScreen(7);
        assertEquals(9, BonkGame.worldId);
        Bonk.frames(wait);
        game.keyPressed(54);
        Bonk.awaitScreen(17);
        game.keyReleased(54);
        int time = BonkGame.elapsedSeconds;
        Bonk.key(53);
        Bonk.awaitScreen(10);
        return time;
    }

    private static int best() {
        return new ResourceLoader().readIntAt(Bonk.record(3), 16);
    }

    @Test
    public void aBonusStageEndsInItsTimeAndOnlyABetterTimeIsKept() throws Exception {
        int time = run(0);
        assertTrue(time > 0);
        assertEquals(time, best());
        assertTrue(run(60) > time);
        assertEquals(time, best());
        Bonk.choose(4);
        Bonk.awaitScreen(16);
        assertEquals("Bonus stage 1 0:0" + time, BonkGame.texts[38]);
        Bonk.key(-7);
        Bonk.awaitScreen(10);
    }
}
