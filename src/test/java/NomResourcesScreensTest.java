import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameCanvas;
import app.game.SpriteData;

/** Nom's screens on its resources under /d, and what the game reads from those files. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NomResourcesScreensTest {

    @BeforeClass
    public static void start() throws Exception {
        NomResources.watch();
        NomGame.pick(MenuTest.startMenu());
    }

    /** Waits a few frames on the screen (each is painted) and checks nothing was thrown. */
    static void shown(String screen) throws Exception {
        final int frame = GameCanvas.frameTicks;
        Emulator.await(screen + " to be painted", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.frameTicks > frame + 5;
            }
        });
        assertNull(screen, NomResources.exception());
    }

    static void open(int entry, String page) throws Exception {
        while (GameCanvas.selectedIndex != entry) {
            NomGame.key(56);
        }
        NomGame.key(53);
        assertEquals(1, GameCanvas.menuLevel);
        shown(page);
    }

    @Test
    public void a_everyScreenOpensWithoutAnException() throws Exception {
        NomGame.awaitState(100);
        shown("the splash");
        NomGame.awaitState(0);
        shown("the loading bar");
        Emulator.await("the language list or the sound question", new Emulator.Condition() {
            public boolean holds() {
                return (GameCanvas.state == 101 || GameCanvas.state == 5) && GameCanvas.stateTicks > 2;
            }
        });
        if (GameCanvas.state == 101) {
            shown("the language list");
            NomGame.key(53);
        }
        NomGame.awaitState(5);
        shown("the sound question");
        NomGame.key(-7);
        NomGame.awaitState(1);
        shown("the title");
        NomGame.key(53);
        NomGame.awaitState(2);
        shown("the menu");
        open(GameCanvas.itemScores, "the ranking");
        NomGame.key(-7);
        open(GameCanvas.itemOptions, "the options");
        NomGame.key(-7);
        open(GameCanvas.itemHelp, "the help");
        // the help text's pages are titled with label 103, the page after them with 105
        assertEquals("Help", NomGame.canvas.getLabel(103));
        assertTrue(GameCanvas.pageCount > 1);
        for (int i = 1; i < GameCanvas.pageCount; i++) {
            NomGame.key(54);
        }
        shown("the about page");
        assertTrue(GameCanvas.textPageCount < GameCanvas.page);
        assertEquals("About", NomGame.canvas.getLabel(105));
        NomGame.key(-7);
        while (GameCanvas.selectedIndex != 0) {
            NomGame.key(56);
        }
        NomGame.key(53);
        NomGame.awaitPlay(1);
        shown("the story");
        NomGame.key(53);
        NomGame.awaitPlay(2);
        shown("the play");
        NomGame.key(-6);
        assertTrue(GameCanvas.gameMenuOpen);
        shown("the game menu");
        NomGame.key(-7);
        assertFalse(GameCanvas.gameMenuOpen);
        shown("the play again");
    }

    @Test
    public void b_everyTextTheGameAsksForIsInTheTextFile() throws Exception {
        // label n is line n % 100 of section n / 100; the last line the game reads of each section
        int[] last = {6, 107, 207, 312, 407, 500, 600, 701, 804, 906, 1001, 1119, 1200};
        for (int s = 0; s < last.length; s++) {
            for (int n = last[s] / 100 * 100; n <= last[s]; n++) {
                String text = NomGame.canvas.getLabel(n);
                assertFalse(n + ": " + text, text.startsWith("warnning"));
            }
        }
    }

    @Test
    public void c_theSpriteFilesHoldEveryFrameTheGameDraws() throws Exception {
        GameCanvas c = NomGame.canvas;
        // frames indexed: the hero's actions up to 101, npc cards to 38, obj kinds to 13, the
        // effect's three steps, the menu icons and cursor to 11, the logo's one
        SpriteData[] sprites = {c.hero, c.npcSprite, c.objectSprite, c.effectSprite, c.arrowSprites, c.logoSprite};
        int[] frames = {102, 39, 14, 3, 12, 1};
        for (int s = 0; s < sprites.length; s++) {
            assertEquals(frames[s], sprites[s].layers.length);
            for (int f = 0; f < frames[s]; f++) {
                assertNotNull(s + "/" + f, sprites[s].images[sprites[s].layers[f].partIds[0]]);
            }
        }
        // the cards and objects are hit through their frames' boxes
        assertTrue(c.npcSprite.layers[38].boxWidth[0] > 0);
        assertTrue(c.objectSprite.layers[13].boxWidth[0] > 0);
    }

    @Test
    public void d_theStagesHoldThePartsTheGameStagesItsScenesIn() throws Exception {
        GameCanvas c = NomGame.canvas;
        assertEquals(10, c.stageCount);
        // the boss of stage 6 part 4, the bosses of stage 8 parts 7 and 21, the ending in part 3 of 9
        int[][] parts = {{6, 5}, {8, 22}, {9, 4}};
        for (int i = 0; i < parts.length; i++) {
            c.decodePart(parts[i][0], 0);
            assertEquals(parts[i][1], c.partCount);
        }
        // the bridge is drawn at event 10 of stage 4 part 3; the speech bubbles of stage 9 part 0
        // stand at its first seven events
        c.decodePart(4, 3);
        c.parsePartHeader();
        assertTrue(c.eventTimes.length > 10);
        c.decodePart(9, 0);
        c.parsePartHeader();
        assertEquals(7, c.eventTimes.length);
    }
}
