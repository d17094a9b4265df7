/*
 * Tests the main menu's options, help and about screens on one game started once for the whole
 * class. Each test starts and ends on screen 4, the main menu, so the tests can run in any order.
 * The shown helper reads a screen's text and backs out again with key -7.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import game.BonkGame;
import game.ResourceLoader;

public class BonkMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Bonk.start();
    }

    /**
     * Waits for the screen and joins every menu line with a trailing space. It then leaves with
     * key -7 and waits for screen 4, so the caller is back on the main menu.
     */
    private static String shown(int screen) throws Exception {
        Bonk.awaitScreen(screen);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < BonkGame.menuLines.length; i++) {
            text.append(BonkGame.menuLines[i]).append(' ');
        }
        Bonk.key(-7);
        Bonk.awaitScreen(4);
        return text.toString();
    }

    @Test
    public void optionsAreSavedInTheGamesStore() throws Exception {
        Bonk.choose(4);
        Bonk.awaitScreen(5);
        Bonk.choose(0);
        Bonk.choose(2);
        Bonk.key(-7);
        Bonk.awaitScreen(4);
        // hints off, volume level 4 of 5, language 0
        assertArrayEquals(new byte[] {0, 0, 4, 0}, Bonk.record(1));
    }

    /** Each pick loads the settings again; a demo build keeps one store for all of them. */
    @Test
    public void aDemoBuildKeepsItsStoreFromOnePickToTheNext() throws Exception {
        // demoMode and storeSuffix are static, so the finally block restores both for the tests
        // that run after this one.
        BonkGame.demoMode = true;
        try {
            // Loading twice checks that the suffix is still "bk24demo" after the second load, not
            // only after the first.
            Bonk.game.loadSettings();
            Bonk.game.loadSettings();
            assertEquals("bk24demo", ResourceLoader.storeSuffix);
        } finally {
            BonkGame.demoMode = false;
            ResourceLoader.storeSuffix = "bk24";
        }
    }

    @Test
    public void helpShowsTheInstructions() throws Exception {
        Bonk.choose(5);
        assertTrue(shown(12).indexOf("Reach the end of each stage.") != -1);
    }

    @Test
    public void aboutShowsTheVersionOfTheJad() throws Exception {
        Bonk.choose(6);
        assertTrue(shown(13).indexOf("Version 1.0.0") != -1);
    }
}
