import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import app.game.GameCanvas;

/** The last stage of nom.nod: its last part leads into the ending and its text. */
public class NomResourcesEndingTest {

    @Test
    public void theLastStagesEndingIsReached() throws Exception {
        NomResources.watch();
        NomGame.toMenu();
        NomResources.unlockSkip();
        NomGame.key(53);
        NomGame.awaitPlay(1);
        NomGame.key(53);
        NomGame.awaitPlay(2);
        NomResources.skipTo(9, 0);
        // the first part of the last stage lays out its sprites, the first one at y 20 + 30 dp
        Emulator.await("the sprites of stage 9", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.speechY != null && GameCanvas.speechY.length > 6
                        && GameCanvas.speechY[0] == 20 + GameCanvas.scaleDp(30);
            }
        });
        NomResources.skipTo(9, 3);
        Emulator.await("the ending", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.drawState == 6;
            }
        });
        // the group walks in, then the ending text comes line by line
        Emulator.await("the ending text", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.endingScene == 3 && GameCanvas.endingLinesShown >= GameCanvas.endingLines.length - 1;
            }
        });
        assertTrue(Arrays.asList(GameCanvas.endingLines).toString(), GameCanvas.endingLines[0].startsWith("Nom and his friends"));
        NomGame.key(53);
        assertEquals(4, GameCanvas.endingScene);
        // after the scene a key leads on: to the new best score, or with none to the menu
        for (int i = 0; i < 20 && GameCanvas.state == 3 && GameCanvas.drawState == 6; i++) {
            NomGame.key(53);
        }
        assertTrue(GameCanvas.state == 2 || GameCanvas.drawState == 7);
        assertEquals(0, NomGame.canvas.stage);
        assertNull(NomResources.exception());
    }
}
