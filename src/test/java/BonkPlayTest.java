import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.BonkGame;
import game.Enemy;
import game.Player2;
import game.Sprite;

/** Level 1-1: a floor on row 18, a platform on row 14 (columns 14-21) with an enemy, the goal at column 35. */
public class BonkPlayTest {

    private static BonkGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = Bonk.start();
        // hints off, so that no hint stops the play
        Bonk.choose(4);
        Bonk.awaitScreen(5);
        Bonk.key(53);
        Bonk.key(-7);
        Bonk.awaitScreen(4);
    }

    @Before
    public void newGame() throws Exception {
        if (BonkGame.currentScreen != 4) {
            Bonk.leave();
        }
        Bonk.newGame();
    }

    private static Player2 player() {
        return game.player;
    }

    private static Enemy enemy() throws Exception {
        return ((Enemy[]) Emulator.field(game, "enemies"))[0];
    }

    private static void place(int column, int row) {
        player().yPos = row * 16 << 16;
        player().xPos = column * 16 << 16;
    }

    private static void awaitState(final Sprite sprite, final int state) throws Exception {
        Emulator.await("state " + state, new Emulator.Condition() {
            public boolean holds() {
                return sprite.state == state;
            }
        });
    }

    @Test
    public void walksPicksUpTheFruitAndStops() throws Exception {
        final int x = player().xPos;
        game.keyPressed(54);
        Emulator.await("the fruit at column 9", new Emulator.Condition() {
            public boolean holds() {
                return player().xPos > 10 * 16 << 16;
            }
        });
        game.keyReleased(54);
        awaitState(player(), 2);
        int stop = player().xPos;
        Bonk.frames(5);
        assertEquals(stop, player().xPos);
        assertTrue(player().xPos > x);
        assertEquals(99, ((Sprite[]) Emulator.field(game, "items"))[0].state);
        assertEquals(50, Emulator.field(BonkGame.class, "score"));
    }

    @Test
    public void jumpsAndLandsWhereItLeft() throws Exception {
        awaitState(player(), 2);
        final int y = player().yPos;
        game.keyPressed(50);
        Emulator.await("the jump", new Emulator.Condition() {
            public boolean holds() {
                return player().yPos < y - (16 << 16);
            }
        });
        game.keyReleased(50);
        awaitState(player(), 2);
        assertEquals(y, player().yPos);
    }

    @Test
    public void anEnemyWalksUpToThePlayerAndHurtsIt() throws Exception {
        final Enemy enemy = enemy();
        final int x = enemy.xPos;
        // on the platform, three and a half enemy widths to its right
        player().yPos = 13 * 16 << 16;
        player().xPos = x + (56 << 16);
        Emulator.await("the enemy to walk", new Emulator.Condition() {
            public boolean holds() {
                return enemy.xPos > x + (8 << 16);
            }
        });
        awaitState(player(), 28);
        assertEquals(5, player().hearts * 2 + player().heartFill);
    }

    @Test
    public void aHeadbuttKnocksAnEnemyOut() throws Exception {
        Enemy enemy = enemy();
        player().invincibleTimer = 1000;
        player().facing = 0;
        player().yPos = enemy.yPos;
        player().xPos = enemy.xPos + (12 << 16);
        Bonk.key(53);
        awaitState(enemy, 99);
        assertEquals(110, Emulator.field(BonkGame.class, "score"));
    }

    private static void finishLevel() throws Exception {
        place(32, 17);
        game.keyPressed(54);
        Emulator.await("stage 1-2", new Emulator.Condition() {
            public boolean holds() {
                return BonkGame.stageId == 2;
            }
        });
        game.keyReleased(54);
        Bonk.awaitScreen(7);
    }

    @Test
    public void theLevelEndTileLeadsToTheNextStage() throws Exception {
        finishLevel();
        assertEquals(1, BonkGame.worldId);
        assertEquals(18, BonkGame.messageId);
        byte[] save = Bonk.record(4);
        assertEquals(1, save[0]);
        assertEquals(2, save[1]);
    }

    @Test
    public void continueTakesUpTheSavedStage() throws Exception {
        finishLevel();
        Bonk.leave();
        BonkGame.stageId = 1;
        Bonk.play(0);
        Bonk.awaitScreen(7);
        assertEquals(1, BonkGame.worldId);
        assertEquals(2, BonkGame.stageId);
        assertEquals(3, player().lives);
    }

    @Test
    public void pausesAndResumes() throws Exception {
        game.keyPressed(54);
        Bonk.key(-7);
        Bonk.awaitScreen(18);
        int x = player().xPos;
        Bonk.frames(5);
        assertEquals(x, player().xPos);
        game.keyReleased(54);
        Bonk.key(53);
        Bonk.awaitScreen(7);
    }

    /** Puts the player, down to its last half heart, against the enemy, which hurts it. */
    private static void dieAgainstTheEnemy(int lives) throws Exception {
        Enemy enemy = enemy();
        player().lives = (byte) lives;
        player().hearts = 0;
        player().heartFill = 1;
        player().yPos = enemy.yPos;
        player().xPos = enemy.xPos + (12 << 16);
        awaitState(player(), 32);
    }

    @Test
    public void aDeathWithLivesLeftStartsTheStageOverOnAKey() throws Exception {
        awaitState(player(), 2);
        int x = player().xPos;
        dieAgainstTheEnemy(2);
        assertEquals(1, player().lives);
        Bonk.key(-6);
        awaitState(player(), 2);
        assertEquals(x, player().xPos);
        assertEquals(player().cycle, player().hearts);
        assertEquals(2, player().heartFill);
    }

    @Test
    public void theLastLifeLostEndsTheGameAndTheScoreGoesInTheRecords() throws Exception {
        place(8, 17);
        game.keyPressed(54);
        Emulator.await("the fruit", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.field(BonkGame.class, "score").equals(new Integer(50));
            }
        });
        game.keyReleased(54);
        dieAgainstTheEnemy(1);
        Bonk.awaitScreen(8);
        assertEquals(1, Bonk.record(4).length);
        Bonk.key(53);
        Bonk.awaitScreen(107);
        Bonk.key(-7);
        Bonk.awaitScreen(4);
        Bonk.play(1);
        Bonk.awaitScreen(15);
        assertEquals("  50", BonkGame.texts[34]);
        Bonk.key(-7);
        Bonk.awaitScreen(14);
        Bonk.key(-7);
        Bonk.awaitScreen(4);
    }
}
