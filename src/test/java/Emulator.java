/*
 * Boots the suite headlessly in MicroEmulator inside this JVM and gives the tests their probes:
 * current() for the Displayable on show, await() for polling a Condition, and field() for reading
 * hidden or static fields by reflection. start() builds a context from a no-UI display component
 * with J2SE display, input and fonts. It then hands command-line style parameters to Common and
 * starts the MIDlet. Every platform request made after that is kept in requests.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import wrapper.WrapperMIDlet;

/**
 * Starts the suite in MicroEmulator's headless device, in this JVM (one start a test class:
 * Surefire forks a JVM for each), the way the README's command starts it, and records the
 * platform requests it makes.
 */
public final class Emulator {

    /**
     * Each URL passed to platformRequest, in order; the context answers false after recording it.
     */
    public static final Vector requests = new Vector();

    public static void start() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are looked up through the class of the MIDlet running at that moment.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requests.addElement(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        // The parameters ask for an in-memory record store, the system class loader, a resizable
        // 240x320 device, properties from suite.jad, and MainMIDlet to start.
        List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "--propertiesjad", "suite.jad", "MainMIDlet"}));
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    public static Displayable current() {
        // Returns whatever Displayable the WrapperMIDlet's Display is showing now, which tests
        // compare with the launcher's menu or the game canvas.
        return Display.getDisplay(WrapperMIDlet.getInstance()).getCurrent();
    }

    /** Waits up to ten seconds for the condition. */
    public static void await(String what, Condition condition) throws Exception {
        // 200 rounds of 50 ms give the ten seconds; the condition is checked once more after the
        // loop, so one that comes true during the last sleep still passes.
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Reads a field that the program keeps to itself. */
    public static Object field(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null instance; otherwise the search
        // starts at the object's own class.
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // getDeclaredField sees only the fields declared in that exact class, so inherited
                // ones are found by climbing superclasses; past Object the NoSuchFieldException is
                // rethrown.
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}
