import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.game.GameCanvas;

/**
 * What the NomResources tests share: a copy of all that the suite prints, where a runtime exception
 * of any thread (the game loop's or the paint thread's, which MicroEmulator catches and prints)
 * shows, and the skip through parts that the game's own cheat gives.
 */
final class NomResources {

    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Copies System.out and System.err from now on. */
    static void watch() {
        System.setOut(new PrintStream(new Tee(System.out), true));
        System.setErr(new PrintStream(new Tee(System.err), true));
    }

    /** The first runtime exception printed so far, or null. */
    static String exception() {
        synchronized (printed) {
            Matcher m = Pattern.compile("java\\.lang\\.\\w+(Exception|Error)[^\\n]*").matcher(printed.toString());
            return m.find() ? m.group() : null;
        }
    }

    /** Types the cheat "*46*#" on the top menu; then '#' in play ends the part at once. */
    static void unlockSkip() throws Exception {
        int[] keys = {42, 52, 54, 42, 35};
        for (int i = 0; i < keys.length; i++) {
            NomGame.key(keys[i]);
        }
    }

    /** Ends parts with '#' until the stage and part are reached ('#' may first count for a cheat). */
    static void skipTo(int stage, int part) throws Exception {
        for (int i = 0; i < 300 && (NomGame.canvas.stage != stage || NomGame.canvas.stagePart != part); i++) {
            NomGame.key(35);
        }
        org.junit.Assert.assertEquals(stage * 100 + part, NomGame.canvas.stage * 100 + NomGame.canvas.stagePart);
    }

    private static final class Tee extends java.io.OutputStream {
        private final PrintStream out;

        Tee(PrintStream out) {
            this.out = out;
        }

        public void write(int b) {
            out.write(b);
            synchronized (printed) {
                printed.write(b);
            }
        }

        public void write(byte[] b, int off, int len) {
            out.write(b, off, len);
            synchronized (printed) {
                printed.write(b, off, len);
            }
        }
    }
}
