import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameCanvas;
import app.game.SoundPlayer;

/**
 * One run of the suite: Nom from the launcher to its menu, out through the exit popup and in again,
 * then with the sound on into a stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NomStartTest {

    @Test
    public void a_startsFromTheLauncherThroughSplashLoadingAndTheSoundQuestion() throws Exception {
        NomGame.pick(MenuTest.startMenu());
        Emulator.await("the splash", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.state == 100;
            }
        });
        Emulator.await("the loading bar", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.state == 0;
            }
        });
        NomGame.awaitState(5);
        // every loading step has run, so the bar is full
        assertEquals(NomGame.canvas.loadStepCount, NomGame.canvas.loadStep);
        assertEquals("NOM", NomGame.canvas.getLabel(100));
    }

    @Test
    public void b_theSoundAnswerIsKeptAndTheTitleLeadsToTheMenu() throws Exception {
        NomGame.key(-7);
        assertFalse(GameCanvas.soundEnabled);
        NomGame.awaitState(1);
        NomGame.key(53);
        NomGame.awaitState(2);
        assertEquals("New game", GameCanvas.menuLabels[0]);
        assertEquals(0, GameCanvas.selectedIndex);
    }

    @Test
    public void c_theExitPopupReturnsToTheLauncher() throws Exception {
        NomGame.key(-7);
        assertEquals(1, GameCanvas.confirmKind);
        // "no" is preselected: fire closes the popup and the game goes on
        NomGame.key(53);
        assertEquals(0, GameCanvas.confirmKind);
        assertTrue(Emulator.current() == NomGame.canvas);
        NomGame.exitToLauncher();
    }

    @Test
    public void d_aSecondPickStartsTheGameAgain() throws Exception {
        GameCanvas first = NomGame.canvas;
        NomGame.pick((Menu) Emulator.current());
        assertTrue(NomGame.canvas != first);
        NomGame.awaitState(5);
        NomGame.key(53);
        assertTrue(GameCanvas.soundEnabled);
        NomGame.awaitState(1);
    }

    @Test
    public void e_withTheSoundOnTheTitleMusicPlaysItsShippedFileAndAStageStarts() throws Exception {
        final SoundPlayer sound = (SoundPlayer) Emulator.field(GameCanvas.class, "soundPlayer");
        Emulator.await("the title music", new Emulator.Condition() {
            public boolean holds() {
                return sound.states[0][SoundPlayer.STATE_INDEX] == 400;
            }
        });
        // a player is made only from bytes that were read, here those of /d/title.mid; with no sound
        // device it opens no line, and plays silent
        assertEquals(Player.STARTED, ((Player[]) Emulator.field(sound, "players"))[0].getState());
        assertEquals("/title.mid", ((String[]) Emulator.field(sound, "sources"))[sound.currentIndex]);
        NomGame.key(53);
        NomGame.awaitState(2);
        NomGame.key(53);
        NomGame.awaitPlay(1);
        NomGame.key(53);
        NomGame.awaitPlay(2);
        assertTrue(Emulator.current() == NomGame.canvas);
    }
}
