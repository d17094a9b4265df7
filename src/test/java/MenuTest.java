/*
 * Boots the emulator through startMenu and waits until the launcher's Menu is current. ExitTest
 * and the Nom tests also use startMenu. The tests read the menu's private fields through
 * Emulator.field: the listed names, wrap-around of the selection with keys 52 and 54, and the
 * error screen shown when a JAD game entry names a class the suite lacks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.JadProperties;

import wrapper.WrapperMIDlet;

public class MenuTest {

    private static Menu menu;

    @BeforeClass
    public static void start() throws Exception {
        menu = startMenu();
    }

    static Menu startMenu() throws Exception {
        Emulator.start();
        Emulator.await("the menu", new Emulator.Condition() {
            public boolean holds() throws Exception {
                // names is filled while the menu still loads; keys count once its state is 2
                return Emulator.current() instanceof Menu && Emulator.field(Emulator.current(), "names") != null
                        && Emulator.field(Emulator.current(), "state").equals(new Integer(2));
            }
        });
        return (Menu) Emulator.current();
    }

    @Test
    public void showsTheGamesOfTheJadAndMoreGames() throws Exception {
        String[] names = (String[]) Emulator.field(menu, "names");
        assertEquals(4, names.length);
        assertEquals("Bonk's Return", names[0]);
        assertEquals("Nom", names[1]);
        assertEquals("Lode Runner", names[2]);
        assertEquals("More games", names[3]);
    }

    @Test
    public void leftAndRightWrapAtBothEnds() throws Exception {
        // JUnit order is not fixed in this class, so key 54 steps right until selected is 0 and
        // the test starts from a known entry.
        while (!Emulator.field(menu, "selected").equals(new Integer(0))) {
            menu.keyPressed(54);
        }
        // From entry 0, key 52 wraps to the last entry, 3, and key 54 wraps back to 0.
        menu.keyPressed(52);
        assertEquals(3, Emulator.field(menu, "selected"));
        menu.keyPressed(54);
        assertEquals(0, Emulator.field(menu, "selected"));
        // The LEFT and RIGHT game-action key codes cancel out, so the selection ends where it
        // began.
        menu.keyPressed(menu.getKeyCode(Menu.LEFT));
        menu.keyPressed(menu.getKeyCode(Menu.RIGHT));
        assertEquals(0, Emulator.field(menu, "selected"));
    }

    @Test
    public void aGameThatFailsToStartShowsTheErrorScreen() throws Exception {
        // Entry 2 is the Lode Runner entry, whose JAD line is rewritten below.
        while (!Emulator.field(menu, "selected").equals(new Integer(2))) {
            menu.keyPressed(54);
        }
        // A JAD entry that names a class the suite does not hold.
        ((JadProperties) Emulator.field(MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes().putValue("Game-3", "Lode Runner, game2.Missing");
        // Key 53 starts the selected game. Because its class cannot be created, the menu stays
        // current and records the error and its type.
        menu.keyPressed(53);
        assertNotNull(Emulator.field(menu, "error"));
        assertEquals(WrapperMIDlet.EXCEPTION_CREATE, Emulator.field(menu, "type"));
        assertTrue(Emulator.current() == menu);
    }
}
