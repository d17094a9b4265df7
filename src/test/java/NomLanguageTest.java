import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.game.GameCanvas;

/**
 * Runs with src/test/languages ahead of the game's own resources (its own Surefire execution), so
 * the game finds two languages: the first run offers the choice, and the choice is kept.
 */
public class NomLanguageTest {

    @Test
    public void theFirstRunOffersTheLanguagesAndKeepsTheChoice() throws Exception {
        NomGame.pick(MenuTest.startMenu());
        NomGame.awaitState(101);
        NomGame.key(56);
        NomGame.key(53);
        NomGame.awaitState(5);
        assertEquals(2, GameCanvas.languageNumber);
        assertEquals("Neues Spiel", NomGame.canvas.getLabel(0));
        NomGame.key(-7);
        NomGame.awaitState(1);
        NomGame.key(53);
        NomGame.awaitState(2);
        Menu menu = NomGame.exitToLauncher();
        // as a new start of the phone's program would: the choice comes from the store
        GameCanvas.languageNumber = 0;
        NomGame.pick(menu);
        NomGame.awaitState(5);
        assertEquals(2, GameCanvas.languageNumber);
        assertEquals("Neues Spiel", NomGame.canvas.getLabel(0));
    }
}
