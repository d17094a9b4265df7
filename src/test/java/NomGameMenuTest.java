/*
 * Checks Nom's in-game menu, with tests run in name order so that each starts where the previous
 * one left the game. start brings the game to the main menu and presses 53 twice, past play states
 * 1 and 2, into running play. Key -6 opens the menu and -7 goes back. open steps down with 56
 * until selectedIndex matches an entry constant, then selects it with 53. The last test quits,
 * unlocks the '#' skip and checks that Continue resumes the saved stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameCanvas;

/** The menu of a running game, and a saved stage taken up again with Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NomGameMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        NomGame.toMenu();
        NomGame.key(53);
        NomGame.awaitPlay(1);
        NomGame.key(53);
        NomGame.awaitPlay(2);
    }

    /** Moves down the game menu to the entry and opens it. */
    static void open(int entry) throws Exception {
        // The loop has no bound, so it only stops if the down key eventually brings selectedIndex
        // to the given entry.
        while (GameCanvas.selectedIndex != entry) {
            NomGame.key(56);
        }
        NomGame.key(53);
    }

    @Test
    public void a_theMenuPausesThePlayAndResumes() throws Exception {
        NomGame.key(-6);
        assertTrue(GameCanvas.gameMenuOpen);
        assertEquals("Resume", GameCanvas.menuLabels[0]);
        // With the menu open, play is paused, so key 56 only moves the menu selection and
        // playerPos must stay the same. Once -7 closes the menu, playerPos must have grown.
        int at = GameCanvas.playerPos;
        NomGame.key(56);
        assertEquals(at, GameCanvas.playerPos);
        NomGame.key(-7);
        assertFalse(GameCanvas.gameMenuOpen);
        NomGame.key(56);
        assertTrue(GameCanvas.playerPos > at);
    }

    @Test
    public void b_optionsAndHelpOpenInTheGame() throws Exception {
        NomGame.key(-6);
        open(GameCanvas.itemOptions);
        assertEquals(1, GameCanvas.menuLevel);
        // Two steps down from the first option row reach the vibration row, which 53 toggles.
        NomGame.key(56);
        NomGame.key(56);
        boolean vibration = GameCanvas.vibrationEnabled;
        NomGame.key(53);
        assertEquals(!vibration, GameCanvas.vibrationEnabled);
        NomGame.key(-7);
        // -7 leaves the options page for the top level of the game menu, which stays open.
        assertEquals(0, GameCanvas.menuLevel);
        open(GameCanvas.itemHelp);
        assertTrue(GameCanvas.itemList.contains("Version: 1.0.0"));
        NomGame.key(-7);
        assertEquals(0, GameCanvas.menuLevel);
        assertTrue(GameCanvas.gameMenuOpen);
    }

    @Test
    public void c_quitAsksAndReturnsToTheMainMenu() throws Exception {
        open(GameCanvas.itemQuit);
        // confirmKind 2 is the quit question. Key 52 moves to yes and 53 answers it, so play ends
        // at main-menu state 2.
        assertEquals(2, GameCanvas.confirmKind);
        NomGame.key(52);
        NomGame.key(53);
        NomGame.awaitState(2);
        assertFalse(GameCanvas.gameMenuOpen);
    }

    @Test
    public void d_continueTakesUpTheSavedStage() throws Exception {
        // *46*# in the main menu unlocks '#', which ends the current part of a stage
        int[] unlock = {42, 52, 54, 42, 35};
        for (int i = 0; i < unlock.length; i++) {
            NomGame.key(unlock[i]);
        }
        NomGame.key(53);
        NomGame.awaitPlay(1);
        NomGame.key(53);
        NomGame.awaitPlay(2);
        // Each '#' ends one part of the stage. Pressing it until stage leaves 0 means stage 1 has
        // been reached before quitting.
        while (NomGame.canvas.stage == 0) {
            NomGame.key(35);
        }
        NomGame.key(-6);
        open(GameCanvas.itemQuit);
        NomGame.key(52);
        NomGame.key(53);
        NomGame.awaitState(2);
        // with a saved stage the menu opens on Continue
        assertEquals(GameCanvas.itemContinue, GameCanvas.selectedIndex);
        NomGame.key(53);
        // Continue passes through play state 5 before running play in state 2, and it must resume
        // at stage 1.
        NomGame.awaitPlay(5);
        NomGame.awaitPlay(2);
        assertEquals(1, NomGame.canvas.stage);
    }
}
