/*
 * Plays a new game from 1-1 into 1-2 and checks the save record and the score. It then leaves
 * through pause and the leave question to the main menu, and from there back to the launcher. The
 * game is picked again and continued, and it must resume at 1-2 with the same score and nothing
 * thrown anywhere on the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.BonkGame;
import game.ResourceLoader;

public class BonkResourcesProgressTest {

    @Test
    public void aNewGameRunsIntoTheSecondStageWhichContinueTakesUpAfterARestart() throws Exception {
        final BonkGame game = BonkResources.newGame();
        BonkResources.waitFor("level 1-1", BonkResources.level(1, 1));
        assertEquals("/GRS", BonkGame.currentSegment.key);
        assertEquals(30, BonkGame.currentSegment.colCount);
        // 2 << 20 equals 2 * 16 << 16, column 2 in fixed point.
        assertEquals(2 << 20, game.player.xPos);
        BonkResources.walk(54, BonkResources.level(1, 2));
        // Record 4 holds the world, then the stage, so reaching 1-2 saves 1 and 2.
        byte[] saved = new ResourceLoader().loadRecord(4);
        assertEquals(1, saved[0]);
        assertEquals(2, saved[1]);
        // the fruit and the bonus item on the way were taken
        assertEquals(300, scoreShown());
        // leave the level and the game, back to the launcher
        BonkResources.key(-7);
        BonkResources.screen(18);
        BonkResources.key(-7);
        BonkResources.waitFor("the leave question", new Emulator.Condition() {
            public boolean holds() throws Exception {
                // bodyTextId 52 marks the question shown on leaving a level; fire answers it and
                // returns to the main menu.
                return ((Byte) Emulator.field(BonkGame.class, "bodyTextId")).byteValue() == 52;
            }
        });
        BonkResources.key(53);
        BonkResources.screen(4);
        // The row with text id 6 opens screen 19, whose fire key hands the display back to the
        // launcher.
        BonkResources.chooseMenu(6);
        BonkResources.screen(19);
        BonkResources.key(53);
        Emulator.await("the launcher", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof Menu;
            }
        });
        // start it again and continue
        BonkResources.pick((Menu) Emulator.current());
        BonkResources.screen(101);
        BonkResources.key(-7);
        BonkResources.screen(4);
        BonkResources.chooseMenu(18);
        BonkResources.screen(14);
        // Row 0 of screen 14 resumes from the saved stage, so the score from before the restart
        // has to come back.
        BonkResources.choose(0);
        BonkResources.waitFor("level 1-2", BonkResources.level(1, 2));
        assertEquals(300, scoreShown());
        // thrown collects uncaught exceptions and any Throwable printed to System.err since
        // start(); its text is the failure message.
        assertTrue(BonkResources.thrown.toString(), BonkResources.thrown.isEmpty());
    }

    private static int scoreShown() throws Exception {
        return ((Integer) Emulator.field(BonkGame.class, "score")).intValue();
    }
}
