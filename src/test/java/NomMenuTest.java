import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameCanvas;

/** The pages of Nom's main menu; the links come last, as a platform request ends the suite on exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NomMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        NomGame.toMenu();
    }

    /** Moves down the top menu to the entry and opens it. */
    static void open(int entry) throws Exception {
        while (GameCanvas.selectedIndex != entry) {
            NomGame.key(56);
        }
        NomGame.key(53);
        assertEquals(1, GameCanvas.menuLevel);
    }

    @Test
    public void a_optionsAreSavedInTheRecordStore() throws Exception {
        open(GameCanvas.itemOptions);
        NomGame.key(53);
        NomGame.key(56);
        NomGame.key(54);
        NomGame.key(56);
        NomGame.key(53);
        NomGame.key(56);
        NomGame.key(53);
        NomGame.key(56);
        // with one language there is no language row: down wraps to the sound row
        assertEquals(0, GameCanvas.optionIndex);
        NomGame.key(-7);
        assertEquals(0, GameCanvas.menuLevel);
        RecordStore store = RecordStore.openRecordStore("d_NOM", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // sound on, speed 3, vibration off, language 1, volume 3 + 1
        assertEquals(1, record[0]);
        assertEquals(3, record[1]);
        assertEquals(0, record[2]);
        assertEquals(1, record[3]);
        assertEquals(4, record[4]);
    }

    @Test
    public void b_helpShowsItsTextAndTheVersion() throws Exception {
        open(GameCanvas.itemHelp);
        assertTrue(GameCanvas.itemList.contains("Version: 1.0.0"));
        assertTrue(GameCanvas.itemList.contains("NOM"));
        NomGame.key(-7);
        assertEquals(0, GameCanvas.menuLevel);
    }

    @Test
    public void c_theRankingShowsTheBuiltInEntries() throws Exception {
        open(GameCanvas.itemScores);
        assertEquals(14000, NomGame.canvas.rankScores[0]);
        assertEquals("Ann", NomGame.canvas.entryNames[0]);
        NomGame.key(-7);
        assertNull(NomGame.canvas.rankScores);
    }

    @Test
    public void d_theCommunityLinkCarriesTheScoreAndStaysTheSame() throws Exception {
        open(GameCanvas.itemScoreLink);
        NomGame.key(-6);
        String url = (String) Emulator.requests.lastElement();
        assertTrue(url, url.startsWith("http://localhost/community?game_uid=") && url.endsWith("&score=0"));
        // the first key after a link only resumes the menu
        NomGame.key(54);
        open(GameCanvas.itemScoreLink);
        NomGame.key(-6);
        assertEquals(url, Emulator.requests.lastElement());
    }

    @Test
    public void e_thePortalLinkOpensMoreGames() throws Exception {
        NomGame.key(54);
        open(GameCanvas.itemLink);
        NomGame.key(-6);
        assertEquals("http://localhost/more-games", Emulator.requests.lastElement());
    }
}
