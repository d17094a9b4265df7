/*
 * Plays level 1-1 and the next stages of world 1 on one game started once with hints off; a new
 * game is begun from the main menu before each test. Tests drive the player by pressing and
 * releasing MIDP key codes on the game itself (54 right, 52 left, 50 jump, 53 fire), or by writing
 * its position directly. They then wait for a sprite state or a screen. Positions are fixed point,
 * pixels shifted left 16 bits, and tiles are 16 pixels, so column c lies at c * 16 << 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.BonkGame;
import game.Enemy;
import game.Player2;
import game.Sprite;
import game.TileLayer;

/**
 * Level 1-1: the floor on row 7 with a pit at column 1, the fruit at column 6, a ledge on row 4
 * (columns 10-15) with an enemy, the level-end tiles at columns 25-28.
 */
public class BonkPlayTest {

    private static BonkGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = Bonk.startWithoutHints();
    }

    @Before
    public void newGame() throws Exception {
        // Screen 4 is the main menu; a test that ended anywhere else is left first so a new game
        // can start from it.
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
        // Multiplication binds before the shift: row 6 gives 96 pixels, and 96 << 16 = 6291456.
        player().yPos = row * 16 << 16;
        player().xPos = column * 16 << 16;
    }

    private static void awaitState(final Sprite sprite, final int state) throws Exception {
        // Polls the sprite's state until it equals the given value, failing after Emulator.await's
        // ten seconds.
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
        Emulator.await("the fruit at column 6", new Emulator.Condition() {
            public boolean holds() {
                // Column 7 is 112 pixels, one tile past the fruit at column 6, so the fruit has
                // been walked over.
                return player().xPos > 7 * 16 << 16;
            }
        });
        game.keyReleased(54);
        // State 2 is where the player settles once no key is held; the x recorded there must not
        // change over five frames.
        awaitState(player(), 2);
        int stop = player().xPos;
        Bonk.frames(5);
        assertEquals(stop, player().xPos);
        assertTrue(player().xPos > x);
        // The fruit is items[0]; state 99 and a score of 50 show it was taken.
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
                // y grows downward, so a rise of more than one tile shows as a yPos smaller than y
                // minus one tile.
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
        // on the ledge, three and a half enemy widths to its right
        player().yPos = 3 * 16 << 16;
        // Row 3 puts the player just above the ledge on row 4, 56 pixels right of the enemy, so
        // only the enemy's walk brings them together.
        player().xPos = x + (56 << 16);
        Emulator.await("the enemy to walk", new Emulator.Condition() {
            public boolean holds() {
                return enemy.xPos > x + (8 << 16);
            }
        });
        awaitState(player(), 28);
        // After state 28 is reached, hearts * 2 + heartFill must come to 5.
        assertEquals(5, player().hearts * 2 + player().heartFill);
    }

    @Test
    public void aHeadbuttKnocksAnEnemyOut() throws Exception {
        Enemy enemy = enemy();
        // The player is set beside the enemy at its height, 12 pixels to its right with facing 0
        // (toward it), and with a large invincibleTimer, before fire is pressed.
        player().invincibleTimer = 1000;
        player().facing = 0;
        player().yPos = enemy.yPos;
        player().xPos = enemy.xPos + (12 << 16);
        Bonk.key(53);
        awaitState(enemy, 99);
        assertEquals(110, Emulator.field(BonkGame.class, "score"));
    }

    private static void finishLevel() throws Exception {
        // Column 23 on row 6 stands on the floor a few tiles before the level-end tiles at 25-28,
        // so holding right reaches them.
        place(23, 6);
        game.keyPressed(54);
        Emulator.await("the level to be left", new Emulator.Condition() {
            public boolean holds() {
                // screenReady drops once the level starts to be left; waiting for screen 7 then
                // waits until the next stage is live.
                return !BonkGame.screenReady;
            }
        });
        game.keyReleased(54);
        Bonk.awaitScreen(7);
    }

    @Test
    public void fallingOnTheKindNineItemRidesItAndTheArrowsOnlyTurnThePlayer() throws Exception {
        awaitState(player(), 2);
        final Sprite item = ((Sprite[]) Emulator.field(game, "items"))[0];
        // Turns the fruit into an item of kind 9 lying on the floor at column 8, then drops the
        // player onto it from row 2; state 6 marks the player on the item.
        item.enemyType = 9;
        item.xPos = 8 * 16 << 16;
        item.yPos = 6 * 16 << 16;
        place(8, 2);
        awaitState(player(), 6);
        final int x = item.xPos;
        // The item goes on moving right while the left arrow is held; the player keeps state 6 and
        // only turns to facing 0.
        game.keyPressed(52);
        Emulator.await("the ride on to the right", new Emulator.Condition() {
            public boolean holds() {
                return item.xPos > x + (16 << 16);
            }
        });
        game.keyReleased(52);
        assertEquals(6, player().state);
        assertEquals(0, player().facing);
    }

    /**
     * A map of 200 columns and 28 rows (5607 bytes, more than the loader's first buffer) with tile
     * id 200 in its first row, written beside the test classes, which lie on the classpath too.
     */
    @Test(timeout = 20000)
    public void aMapOfMoreThan127ColumnsLoadsWholeAndAnIdPastTheSheetIsEmpty() throws Exception {
        // The map is "GRS", then the column count at byte 3 and the row count at byte 5, then 200
        // * 28 tile bytes from offset 7, row by row: 7 + 5600 = 5607 bytes.
        byte[] map = new byte[7 + 200 * 28];
        System.arraycopy("GRS".getBytes(), 0, map, 0, 3);
        // (byte) 200 is -56 as a signed Java byte, so the column count has to be read unsigned to
        // come out as 200.
        map[3] = (byte) 200;
        map[5] = 28;
        Arrays.fill(map, 7, map.length, (byte) 1);
        // In row-major order, row r and column c sit at 7 + r * 200 + c; this is the last tile of
        // the first row.
        map[7 + 199] = (byte) 200;
        File folder = new File(new File(BonkPlayTest.class.getResource("/").toURI()), "a");
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "W200"));
        out.write(map);
        out.close();
        TileLayer layer = new TileLayer("W200", (short) 0, game);
        assertEquals(200, layer.colCount);
        assertEquals(28, layer.rowCount);
        // tiles is indexed [row][column]. The id 200 loads as 0, and the 1 at the last tile of the
        // last row shows the whole map was read.
        assertEquals(0, layer.tiles[0][199]);
        assertEquals(1, layer.tiles[27][199]);
    }

    @Test
    public void aSpriteOfSeveralImagesSwitchedToOneClearsItsImages() {
        // The test passes as long as neither switching to one image nor clearing the images
        // throws.
        Sprite sprite = new Sprite(game);
        sprite.useSingleImage(game);
        sprite.clearImages();
    }

    /**
     * Stage 1-3 has a wall of tile 8 at columns 4-5, rows 3-6: its left face is climbed (state 34
     * holds on, 40 climbs, 42 pulls up, 12 hops on), its right face can't be and is slid down (46).
     */
    private static void jumpAtTheWallOfStageThree(int column, int arrow, int wallState) throws Exception {
        // New games start at 1-1, so finishing two levels reaches 1-3.
        if (BonkGame.stageId != 3) {
            finishLevel();
            finishLevel();
        }
        place(column, 6);
        game.keyPressed(arrow);
        game.keyPressed(50);
        // Both keys are released once the jump's state 10 is reached; the wall state is then
        // awaited.
        awaitState(player(), 10);
        game.keyReleased(50);
        game.keyReleased(arrow);
        awaitState(player(), wallState);
    }

    @Test
    public void aJumpAtTheWallHoldsOnAndTheArrowTowardItClimbsOntoItsTop() throws Exception {
        jumpAtTheWallOfStageThree(3, 54, 34);
        int y = player().yPos;
        Bonk.frames(5);
        assertEquals(y, player().yPos);
        game.keyPressed(54);
        awaitState(player(), 42);
        awaitState(player(), 12);
        game.keyReleased(54);
        awaitState(player(), 2);
        // The wall's top is row 3, so the player stands on row 2 at column 4; (xPos >> 16) / 16
        // turns the fixed-point x back into a column.
        assertEquals(2 * 16 << 16, player().yPos);
        assertEquals(4, (player().xPos >> 16) / 16);
    }

    @Test
    public void theArrowAwayJumpsOffTheWallAndItsOtherFaceIsSlidDown() throws Exception {
        jumpAtTheWallOfStageThree(3, 54, 34);
        game.keyPressed(52);
        awaitState(player(), 10);
        Emulator.await("the jump off", new Emulator.Condition() {
            public boolean holds() {
                // 44 pixels is left of column 3's 48, so the jump has carried the player away from
                // the wall.
                return player().xPos < 44 << 16;
            }
        });
        game.keyReleased(52);
        assertEquals(0, player().facing);
        awaitState(player(), 2);
        // Jumping left from column 6 meets the wall's right face (state 46) and slides down to the
        // floor, ending flush at 96 pixels, column 6.
        jumpAtTheWallOfStageThree(6, 52, 46);
        awaitState(player(), 2);
        assertEquals(6 * 16 << 16, player().yPos);
        assertEquals(6 * 16 << 16, player().xPos);
    }

    @Test
    public void pausesAndResumes() throws Exception {
        game.keyPressed(54);
        // Right is still held when key -7 opens pause screen 18; an unchanged x over five frames
        // shows play has stopped.
        Bonk.key(-7);
        Bonk.awaitScreen(18);
        int x = player().xPos;
        Bonk.frames(5);
        assertEquals(x, player().xPos);
        game.keyReleased(54);
        Bonk.key(53);
        Bonk.awaitScreen(7);
    }

    /** Walks left from the start into the pit, out of the map. */
    private static void fallIntoThePit() throws Exception {
        game.keyPressed(52);
        // The fall goes through state 30 to 32, the state named PLAYING_DEAD in the screens test.
        awaitState(player(), 30);
        game.keyReleased(52);
        awaitState(player(), 32);
    }

    @Test
    public void aDeathWithLivesLeftStartsTheStageOverOnAKey() throws Exception {
        awaitState(player(), 2);
        int x = player().xPos;
        fallIntoThePit();
        // One fall leaves 2 lives, so a new game starts with 3.
        assertEquals(2, player().lives);
        Bonk.key(-6);
        awaitState(player(), 2);
        assertEquals(x, player().xPos);
        assertEquals(player().maxHearts, player().hearts);
        // Key -6 restarts the stage at the starting x, with hearts back at maxHearts and heartFill
        // at 2.
        assertEquals(2, player().heartFill);
    }

    @Test
    public void theLastLifeLostEndsTheGameAndTheScoreGoesInTheRecords() throws Exception {
        game.keyPressed(54);
        Emulator.await("the fruit", new Emulator.Condition() {
            public boolean holds() throws Exception {
                // The score is read reflectively as a boxed Integer, hence equals rather than ==.
                return Emulator.field(BonkGame.class, "score").equals(new Integer(50));
            }
        });
        game.keyReleased(54);
        // Two falls, each followed by a restart, take lives 3 and 2; the third fall below takes
        // the last life and leads to screen 8.
        for (int life = 3; life > 1; life--) {
            fallIntoThePit();
            Bonk.key(-6);
            awaitState(player(), 2);
        }
        fallIntoThePit();
        Bonk.awaitScreen(8);
        assertEquals(1, Bonk.record(4).length);
        Bonk.key(53);
        // Key 53 goes on to screen 107 and -7 back to the menu; screen 15 then shows the score
        // right-aligned in four characters.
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

    @Test
    public void theTriggerEndingAWorldLeadsThroughItsStoryIntoTheNext() throws Exception {
        for (int stage = 1; stage < 4; stage++) {
            finishLevel();
        }
        // 1-4 ends in a trigger at column 26 that names world 2, stage 1
        place(23, 6);
        game.keyPressed(54);
        Bonk.awaitScreen(27);
        game.keyReleased(54);
        assertEquals(2, game.layoutId);
        for (int page = 0; page < 4; page++) {
            Bonk.key(53);
        }
        Bonk.awaitScreen(7);
        assertEquals(2, BonkGame.worldId);
        assertEquals(1, BonkGame.stageId);
        // messageId drops by one per stage, as the stages test checks with 19 - i: 2-1 is the
        // fifth stage, i = 4, so 19 - 4 = 15.
        assertEquals(15, BonkGame.messageId);
    }
}
