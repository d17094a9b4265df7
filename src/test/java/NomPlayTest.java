/*
 * Plays a new Nom game without pressing keys during play, with tests run in name order. The player
 * runs until the lives are lost and the continue countdown appears. A key continues, and the
 * second run ends in game over, with the distance stored as the best score. The last test paints
 * the tiled background with a solid line image and checks that the top line of a flipped view
 * reaches the left edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameCanvas;

/** A new game played without a jump: lives run out, the countdown, a continue and game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NomPlayTest {

    @BeforeClass
    public static void start() throws Exception {
        NomGame.toMenu();
    }

    /** Waits for a state of play that comes after a life is lost (up to a minute). */
    static void awaitLong(int drawState) throws Exception {
        // Five tries swallow each timeout's AssertionError, and a sixth try's failure is reported.
        // The wait therefore spans six of Emulator.await's timeouts.
        for (int i = 0; i < 5; i++) {
            try {
                NomGame.awaitPlay(drawState);
                return;
            } catch (AssertionError notYet) {
            }
        }
        NomGame.awaitPlay(drawState);
    }

    @Test
    public void a_aStageRunsAndTheLostLifeStartsTheCountdown() throws Exception {
        NomGame.key(53);
        NomGame.awaitPlay(1);
        NomGame.key(53);
        NomGame.awaitPlay(2);
        final int start = GameCanvas.playerPos;
        // Running means playerPos has passed its start position by more than 100.
        Emulator.await("Nom to run", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.playerPos > start + 100;
            }
        });
        awaitLong(3);
        assertEquals(0, GameCanvas.livesLeft);
        // The countdown must be within 0 to 9 when it is read.
        assertTrue(GameCanvas.continueCountdown <= 9 && GameCanvas.continueCountdown >= 0);
    }

    @Test
    public void b_aKeyInTheCountdownContinuesTheStage() throws Exception {
        // Key 53 during the countdown continues the stage, leaving one life and energy back at
        // 100.
        NomGame.key(53);
        awaitLong(2);
        assertEquals(1, GameCanvas.livesLeft);
        assertEquals(100, GameCanvas.energy);
    }

    @Test
    public void c_gameOverPutsTheScoreInTheRanking() throws Exception {
        awaitLong(3);
        awaitLong(4);
        // The distance read at game over, drawState 4, is the score. Once 53 leads to drawState 7,
        // it must be both bestDistance and highScores[0].
        int score = GameCanvas.distanceMoved;
        assertTrue(score > 0);
        NomGame.key(53);
        NomGame.awaitPlay(7);
        assertEquals(score, GameCanvas.bestDistance);
        assertEquals(score, GameCanvas.highScores[0]);
        NomGame.key(-6);
        // -6 from the score screen returns to main-menu state 2.
        NomGame.awaitState(2);
    }

    /** The line along the top (kind 2) of a flipped view starts a tile left, as the bottom one does. */
    @Test
    public void d_theTopLineOfAFlippedViewReachesTheLeftEdge() {
        Image line = GameCanvas.lineImage;
        Image solid = Image.createImage(24, 2);
        Graphics g = solid.getGraphics();
        g.setColor(0x804000);
        g.fillRect(0, 0, 24, 2);
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        try {
            // The swap of the static lineImage sits in try/finally, so the game's own image is
            // restored even if painting throws.
            GameCanvas.lineImage = solid;
            NomGame.canvas.paintTiledBackground(screen.getGraphics(), 0, 20, 50, 2, true);
        } finally {
            GameCanvas.lineImage = line;
        }
        int[] pixel = new int[1];
        // Reads the pixel at x 0, y 19 and expects the solid line's colour there, with the alpha
        // byte masked off.
        screen.getRGB(pixel, 0, 1, 0, 19, 1, 1);
        assertEquals(0x804000, pixel[0] & 0xFFFFFF);
    }
}
