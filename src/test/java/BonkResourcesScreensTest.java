/*
 * Visits every screen reachable from the main menu in one run on a single game. The run covers the
 * startup sequence, options, help, about, the bonus stages and their times, high scores, and a new
 * game with its story. It then pauses, plays to game over, and reaches the ending from a save
 * planted at the boss stage. Most visits enter a screen and back out with key -7 to where they
 * came from. The run ends by requiring that nothing was thrown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import game.BonkGame;
import game.ResourceLoader;

public class BonkResourcesScreensTest {

    /**
     * The player state the game holds after a fall, until a key brings the player back.
     */
    private static final int PLAYING_DEAD = 32;

    @Test
    public void everyScreenOpensFromTheMainMenu() throws Exception {
        final BonkGame game = BonkResources.start();
        // logo, second logo, intro and title come by themselves, then the sound question
        final Vector seen = new Vector();
        // Records each screen id once, in the order first seen and skipping 0, until the sound
        // question (101) appears.
        BonkResources.waitFor("the sound question", new Emulator.Condition() {
            public boolean holds() {
                Integer s = new Integer(BonkGame.currentScreen);
                if (s.intValue() != 0 && !seen.contains(s)) {
                    seen.addElement(s);
                }
                return BonkGame.currentScreen == 101;
            }
        });
        // Vector.toString prints "[a, b, ...]", so this fixes both which screens appeared and
        // their order.
        assertEquals("[1, 2, 25, 3, 101]", seen.toString());
        // main menu, options
        BonkResources.toMenuWithoutHints();
        // help, about
        BonkResources.chooseMenu(4);
        BonkResources.screen(12);
        BonkResources.key(-7);
        BonkResources.screen(4);
        BonkResources.chooseMenu(5);
        BonkResources.screen(13);
        BonkResources.key(-7);
        BonkResources.screen(4);
        // bonus stages and their best times
        BonkResources.chooseMenu(2);
        BonkResources.screen(10);
        BonkResources.choose(4);
        BonkResources.screen(16);
        BonkResources.key(-7);
        BonkResources.screen(10);
        BonkResources.key(-7);
        BonkResources.screen(4);
        // high scores, then a new game: its story and the first level
        BonkResources.chooseMenu(18);
        BonkResources.screen(14);
        BonkResources.choose(1);
        BonkResources.screen(15);
        BonkResources.key(-7);
        BonkResources.screen(14);
        BonkResources.choose(0);
        BonkResources.screen(27);
        BonkResources.readStory(game);
        BonkResources.waitFor("level 1-1", BonkResources.level(1, 1));
        // pause and back
        BonkResources.key(-7);
        BonkResources.screen(18);
        BonkResources.key(53);
        BonkResources.screen(7);
        // game over: three falls into the pit behind the start, a key after each
        while (BonkGame.nextScreen != 8) {
            final int lives = game.player.lives;
            BonkResources.walk(52, new Emulator.Condition() {
                public boolean holds() {
                    return game.player.lives < lives;
                }
            });
            BonkResources.waitFor("the fall", new Emulator.Condition() {
                public boolean holds() {
                    return game.player.state == PLAYING_DEAD || BonkGame.nextScreen == 8;
                }
            });
            if (BonkGame.nextScreen != 8) {
                // Key 55 brings the player back from the dead state, and the wait covers the
                // moment the player leaves it.
                BonkResources.key(55);
                BonkResources.waitFor("the player back", new Emulator.Condition() {
                    public boolean holds() {
                        return game.player.state != PLAYING_DEAD;
                    }
                });
            }
        }
        BonkResources.screen(8);
        // the ending: a save at the boss stage 5-5 continued, the debug keys # 0 0 * and 0 there
        new ResourceLoader().saveRecord((byte) 4, new byte[] {5, 5, 3, 0, 0, 0, 0, 2, 3, 1, 2});
        BonkResources.key(53);
        BonkResources.screen(4);
        BonkResources.chooseMenu(18);
        BonkResources.screen(14);
        BonkResources.choose(0);
        BonkResources.waitFor("level 5-5", BonkResources.level(5, 5));
        assertNotNull(game.boss);
        // The key codes 35, 48, 48, 42 and 48 are #, 0, 0, * and 0; they carry the boss stage on
        // to its story (screen 27) and then the ending (screen 11).
        BonkResources.key(35);
        BonkResources.key(48);
        BonkResources.key(48);
        BonkResources.key(42);
        BonkResources.key(48);
        BonkResources.screen(27);
        BonkResources.readStory(game);
        BonkResources.screen(11);
        assertTrue(BonkResources.thrown.toString(), BonkResources.thrown.isEmpty());
    }
}
