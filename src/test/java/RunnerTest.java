/*
 * These tests drive the third launcher game's canvas through its drawing, text wrapping, language
 * and portal loading, URL building, record storage, sound, vibration and cheat-key handling. One
 * canvas is picked before all tests and shared by them. Many tests write static fields of
 * GameCanvas directly, so they set back the ones later tests read: demoMode, the command label,
 * vibrateEnabled and the key buffer. Drawing is checked by painting into an off-screen image and
 * counting the pixels of one color inside a rectangle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import app.game.SoundPlayer;
import game2.GameCanvas;

public class RunnerTest {

    /**
     * Set once by start and used by every test and by the paint and press helpers.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = pickGame(MenuTest.startMenu());
    }

    /** Picks the third game in the launcher and waits for its canvas. */
    static GameCanvas pickGame(Menu menu) throws Exception {
        // Key 6 steps the menu's private selected index until it reads 2, the third entry,
        // whatever entry was selected before.
        while (!Emulator.field(menu, "selected").equals(new Integer(2))) {
            menu.keyPressed(54);
        }
        // Remembered so the wait ignores a GameCanvas already on screen, such as one from an
        // earlier pick, and returns only the newly shown one.
        final Object before = Emulator.current();
        // Key 5 fires the selected entry, which starts the game.
        menu.keyPressed(53);
        Emulator.await("the game's canvas", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof GameCanvas && Emulator.current() != before;
            }
        });
        return (GameCanvas) Emulator.current();
    }

    /**
     * Renders either the whole canvas or only its bottom bar, whose top sits at screenHeight -
     * barHeight, into a screen-sized image. Returns its pixels row by row, so a pixel at (x, y) is
     * at index y * screenWidth + x.
     */
    private static int[] paint(boolean menuBar, boolean useBarImage) {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics g = image.getGraphics();
        if (menuBar) {
            canvas.drawMenuBar(g, GameCanvas.screenHeight - GameCanvas.barHeight, useBarImage);
        } else {
            canvas.paint(g);
        }
        int[] rgb = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        image.getRGB(rgb, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return rgb;
    }

    /**
     * Counts the pixels in the half-open rectangle x0..x1-1, y0..y1-1 whose RGB equals color once
     * alpha is masked off; for example, 0, 0, 240, 320 covers all 76800 pixels.
     */
    private static int count(int[] rgb, int color, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((rgb[y * GameCanvas.screenWidth + x] & 0xFFFFFF) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void theCanvasShowsTheLogoFullScreenWithItsTexts() {
        assertEquals(240, GameCanvas.screenWidth);
        assertEquals(320, GameCanvas.screenHeight);
        int[] rgb = paint(false, false);
        // The whole painted screen is the single color 0x202060: all 240 * 320 = 76800 pixels
        // match.
        assertEquals(240 * 320, count(rgb, 0x202060, 0, 0, 240, 320));
        assertEquals("Exit", canvas.rightCommand.getLabel());
        assertArrayEquals(new String[] {"Lode Runner", "Version 1.0.0"}, GameCanvas.aboutTexts);
    }

    /**
     * Fills an image with 0x804000 so that artwork pixels can be counted apart from black label
     * text and white boxes.
     */
    private static Image solid(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0x804000);
        g.fillRect(0, 0, width, height);
        return image;
    }

    @Test
    public void menuBarDrawsTheSoftKeyLabelsAndThenTheOpenMenu() throws Exception {
        // The bar, floor and border artwork are replaced with solid images, so the middle of the
        // bar becomes one countable color.
        GameCanvas.barImage = solid(24, 34);
        GameCanvas.floorImage = solid(40, 20);
        GameCanvas.borderImage = solid(32, 8);
        int top = GameCanvas.screenHeight - GameCanvas.barHeight;
        canvas.setCommandLabel(0, "OK");
        // Phase 0 draws the bar with useBarImage false and phase 1 with it true; both must pass
        // the same pixel checks.
        for (int phase = 0; phase < 2; phase++) {
            int[] rgb = paint(true, phase == 1);
            // Black label text on the white boxes of both soft keys, the bar in between.
            assertTrue(count(rgb, 0x000000, 0, top + 5, 40, 320) > 0);
            assertTrue(count(rgb, 0x000000, 200, top + 5, 240, 320) > 0);
            assertTrue(count(rgb, 0xFFFFFF, 0, top + 5, 4, 320) > 0);
            assertTrue(count(rgb, 0xFFFFFF, 236, top + 5, 240, 320) > 0);
            // The strip from x 100 to 139 is entirely the solid color, 40 columns times the bar's
            // height in rows.
            assertEquals(40 * (320 - top), count(rgb, 0x804000, 100, top, 140, 320));
        }

        // Opens a two-item menu with the second item selected.
        canvas.messages = new String[] {"Continue", "Quit"};
        canvas.selectedIndex = 1;
        int[] rgb = paint(true, true);
        // The menu box grows upward by one 16-pixel row for its second item.
        assertTrue(count(rgb, 0xFFFFFF, 0, top - 16 + 5, 20, top) > 0);
        // While the menu is open, no white soft-key box is drawn at the right end of the bar.
        assertEquals(0, count(rgb, 0xFFFFFF, 220, top, 240, 320));

        // A closing animation ends with messages cleared, which brings back the labels.
        canvas.scrollPhase = 6;
        // Starting at phase 6 with speed -6, a single paint is enough to finish the closing
        // animation.
        canvas.scrollSpeed = -6;
        paint(true, true);
        assertNull(canvas.messages);
        assertEquals(-1, canvas.scrollPhase);
        // Clears the label set above so it does not carry into later paints.
        canvas.setCommandLabel(0, null);
    }

    @Test
    public void wrappingBreaksAtBarsAndSpacesAndPutsTheVersionForTilde() {
        // A bar starts a new line and a tilde becomes the JAD version; as the expected lines show,
        // the word after the tilde does not appear.
        assertArrayEquals(new String[] {"Help", "Version 1.0.0"}, canvas.wrapText(208, "Help|Version ~ dropped"));
        String text = "one two three-four five six seven";
        String[] lines = canvas.wrapText(60, text);
        assertTrue(lines.length > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], GameCanvas.textWidth(lines[i]) <= 60);
            // A line is rejoined with a space unless it ends in a hyphen. The joined text equal to
            // the original shows that breaks fall only at spaces or just after a hyphen.
            joined.append(lines[i].endsWith("-") ? lines[i] : lines[i] + " ");
        }
        assertEquals(text, joined.toString().trim());
        // With no space to break at, a word is cut where the line is full.
        assertTrue(canvas.wrapText(30, "abcdefghijklmnop").length > 1);
        // demoMode is static, so it is switched off again after the Demo prefix is checked.
        GameCanvas.demoMode = true;
        assertEquals("Demo Lode Runner", canvas.wrapText(208, "Lode Runner")[0]);
        GameCanvas.demoMode = false;
    }

    @Test
    public void languagesLoadAndTheChosenOneIsSaved() throws Exception {
        // Only one language ships: English, with the code en.
        canvas.loadLanguages();
        assertEquals(1, GameCanvas.langCount);
        assertEquals("en", GameCanvas.langCodes[0]);
        assertArrayEquals(new String[] {"English"}, GameCanvas.langNames);

        // Byte 7 goes into record 1 first, so the later read shows loadLanguage overwriting it
        // with the chosen index 0.
        GameCanvas.openRecordStore();
        GameCanvas.writeByte(1, (byte) 7);
        GameCanvas.closeRecordStore();
        // Cleared so the check below proves that loadLanguage filled the help texts again.
        GameCanvas.helpTexts = null;
        canvas.loadLanguage(0);
        assertArrayEquals(new String[] {"OK", "Exit"}, GameCanvas.commandTexts);
        assertTrue(GameCanvas.helpTexts[0].startsWith("Collect all the gold"));
        // The reader is let go once the language has been read.
        assertNull(GameCanvas.textReader);
        // The store is opened by name, not through GameCanvas, to read the byte that was saved.
        RecordStore store = RecordStore.openRecordStore("c_lrdx", false);
        assertArrayEquals(new byte[] {0}, store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void demoAndPortalDataLoadForTheLanguage() {
        // Cleared first so the values checked below can only come from loadDemoInfo(0).
        GameCanvas.portalUrl = null;
        GameCanvas.loadDemoInfo(0);
        assertEquals("http://localhost/more-games", GameCanvas.portalUrl);
        assertEquals("http://localhost/community?id", GameCanvas.communityUrl);
        assertEquals("More games", GameCanvas.portalTitle);
        assertEquals("Get more games online.", GameCanvas.portalSubtitle);
        assertEquals("Back", GameCanvas.portalFooter);
        // No [demo] section: the full game, with the default message.
        assertFalse(GameCanvas.demoMode);
        assertNull(GameCanvas.demoUrl);
        assertEquals("Demo is over", GameCanvas.demoMessage);
    }

    @Test
    public void urlsResolveJadPropertiesAndTheSubmitUrlCarriesSessionLanguageAndScore() {
        // A plain URL passes through unchanged; jad: names a JAD property, and a missing property
        // gives null.
        assertEquals("http://localhost/x", GameCanvas.resolveUrl("http://localhost/x"));
        assertEquals("1.0.0", GameCanvas.resolveUrl("jad:MIDlet-Version"));
        assertNull(GameCanvas.resolveUrl("jad:No-Such-Key"));
        // With a bar, the property value is URL-encoded, with commas as %2C and spaces as +, and
        // appended after the prefix as a url parameter.
        assertEquals("http://localhost/s?a=1&url=Games%2C+%2C+MainMIDlet", GameCanvas.resolveUrl("jad:MIDlet-1|http://localhost/s?a=1"));
        // A prefix of 128 characters or more makes the result just the bare property value.
        StringBuffer longPrefix = new StringBuffer("http://localhost/");
        while (longPrefix.length() < 128) {
            longPrefix.append('p');
        }
        assertEquals("Games", GameCanvas.resolveUrl("jad:MIDlet-Vendor|" + longPrefix));

        // The id is sessionId as 16 hex digits, 0123456789abcdef, then sessionHigh -1 as ffffffff
        // and sessionLow 10 as 0000000a. The language code and an s value follow.
        GameCanvas.loadDemoInfo(0);
        GameCanvas.sessionId = 0x123456789ABCDEFL;
        GameCanvas.sessionHigh = -1;
        GameCanvas.sessionLow = 10;
        assertEquals("http://localhost/community?id=0123456789abcdefffffffff0000000a&l=en&s=2240c2a537",
                GameCanvas.buildSubmitUrl(0));
    }

    @Test
    public void recordsAreWrittenAndReadBackByType() throws Exception {
        // Each typed writer stores one record by id and its matching reader decodes it; later,
        // writing a byte to record 4 replaces the int stored there.
        GameCanvas.openRecordStore();
        GameCanvas.writeInt(4, -42);
        GameCanvas.writeLong(5, 1L << 40);
        GameCanvas.writeString(6, "name");
        GameCanvas.writeBoolean(7, true);
        GameCanvas.writeBytes(8, new byte[] {1, 2, 3});
        assertEquals(-42, GameCanvas.readInt(4));
        assertEquals(1L << 40, GameCanvas.readLong(5));
        assertEquals("name", GameCanvas.readString(6));
        assertTrue(GameCanvas.readBoolean(7));
        assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.readRecord(8));
        GameCanvas.writeByte(4, (byte) 9);
        assertEquals(9, GameCanvas.readByte(4));
        // Records below a new id are padded with one zero byte.
        GameCanvas.writeInt(12, 1);
        // Record 10 is one of the zero-byte pads and reads as false.
        assertFalse(GameCanvas.readBoolean(10));
        // readInt on a padded record throws NumberFormatException rather than returning 0.
        try {
            GameCanvas.readInt(11);
            fail();
        } catch (NumberFormatException expected) {
        }
        GameCanvas.closeRecordStore();
        // The store now holds records, so it no longer counts as having no save data.
        assertFalse(GameCanvas.hasNoSaveData());
    }

    @Test
    public void soundAndVibrationActOnlyWhileSwitchedOn() throws Exception {
        // On this canvas soundEnabled is an int: 1 for on, 0 for off.
        canvas.soundEnabled = 1;
        // With sound on, the index becomes the player's lastIndex; passing 0 instead of 1 as the
        // second argument sets playingOnce.
        canvas.playSound(4, 1);
        assertEquals(4, Emulator.field(canvas.player, "lastIndex"));
        canvas.playSound(2, 0);
        assertEquals(Boolean.TRUE, Emulator.field(canvas.player, "playingOnce"));
        canvas.playSound(-1, 0);
        // Volume level 2 gives the player a volume of 60.
        canvas.setVolumeLevel(2);
        assertEquals(60, canvas.player.volume);
        canvas.soundEnabled = 0;
        // With sound off the call changes nothing, so lastIndex is still 4.
        canvas.playSound(7, 1);
        assertEquals(4, Emulator.field(canvas.player, "lastIndex"));

        final Vector vibrations = new Vector();
        final Device device = DeviceFactory.getDevice();
        // A proxy around the emulator's Device records each vibrate argument and forwards every
        // call to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations.addElement(args[0]);
                        }
                        return method.invoke(device, args);
                    }
                }));
        try {
            canvas.vibrateEnabled = true;
            canvas.vibrate();
            canvas.vibrateEnabled = false;
            canvas.vibrate();
        } finally {
            DeviceFactory.setDevice(device);
            canvas.vibrateEnabled = true;
        }
        // Only the call made while vibrateEnabled was true reached the device, with the argument
        // 400.
        assertEquals(1, vibrations.size());
        assertEquals(400, vibrations.elementAt(0));
    }

    /**
     * This emulator's players never reach the end of their media, so the test sends the event. The
     * one-shot slot keeps its player for the sound it played last only.
     */
    @Test
    public void anEffectThatEndsMakesWayForTheNextEffectWhateverTheMusicDoes() throws Exception {
        // Both slots are stopped first so the shared player starts from a known state.
        SoundPlayer sound = canvas.player;
        sound.stopSecondary();
        sound.stopLooped();
        assertTrue(sound.playLooped(1));
        assertTrue(sound.playOnce(0));
        // Index 1 of the private players array holds the effect's player.
        Player effect = ((Player[]) Emulator.field(sound, "players"))[1];
        // the music's state is asked, as app.game asks it every frame, and then the effect ends
        assertEquals(400, sound.getLoopState());
        sound.playerUpdate(effect, PlayerListener.END_OF_MEDIA, null);
        assertEquals(400, sound.getLoopState());
        // Playing sound 0 again as an effect reuses the very same player object.
        assertTrue(sound.playOnce(0));
        assertTrue(effect == ((Player[]) Emulator.field(sound, "players"))[1]);

        // music of sound 2, then sound 2 as an effect: not on the ended effect's player of sound 0
        sound.playerUpdate(effect, PlayerListener.END_OF_MEDIA, null);
        sound.stopLooped();
        assertTrue(sound.playLooped(2));
        assertTrue(sound.playOnce(2));
        // Sound 2 differs from sound 0, the last sound on the effect player, so that player is
        // closed rather than reused.
        assertEquals(Player.CLOSED, effect.getState());
        sound.stopSecondary();
        sound.stopLooped();
    }

    @Test
    public void eachCheatCodeIsRecognisedOnceAndSwallowsItsLastKey() {
        // Both codes are marked not done and the key buffer is cleared, so each sequence starts
        // fresh.
        GameCanvas.cheatDone[0] = false;
        GameCanvas.cheatDone[1] = false;
        canvas.resetKeys();
        // With key codes #, 5, 6, #, * the second code completes and the first does not; the final
        // * is not left set in keyState.
        press(new int[] {35, 53, 54, 35, 42});
        assertFalse(GameCanvas.cheatDone[0]);
        assertTrue(GameCanvas.cheatDone[1]);
        assertEquals(0, GameCanvas.keyState & GameCanvas.KEY_STAR);
        // A wrong key in between starts the code over.
        press(new int[] {35, 53, 49, 54, 42});
        assertFalse(GameCanvas.cheatDone[0]);
        canvas.resetKeys();
        // #, 5, 6, * completes the first code.
        press(new int[] {35, 53, 54, 42});
        assertTrue(GameCanvas.cheatDone[0]);
        assertEquals(0, GameCanvas.keyState & GameCanvas.KEY_STAR);
        // Once recognised, the code's keys act as plain keys.
        press(new int[] {35, 53, 54, 42});
        assertTrue((GameCanvas.keyState & GameCanvas.KEY_STAR) != 0);
        canvas.resetKeys();
    }

    /**
     * Sends each key code to the shared canvas in order.
     */
    private static void press(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
        }
    }
}
