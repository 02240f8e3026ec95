/*
 * Boots MicroEmulator once without a window and gives tests a GameCanvas they advance by hand.
 * start launches GameMIDlet on its first call and caches the canvas in a static field that fresh,
 * steps, key and paint all use, so start must run before the last three. URLs the game asks the
 * phone to open are only recorded in requested.
 */
import java.io.InputStream;
import java.util.ArrayList;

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

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game's MIDlet once on MicroEmulator's headless 240x320 phone, as HeadlessHarness
 * does, then stops the canvas loop so that each test steps the game and presses keys itself.
 */
public class TestPhone {
    /**
     * Null until start first succeeds, then the one canvas shared by every test in the run, so
     * state left by one test stays for the next unless reset.
     */
    static GameCanvas canvas;
    /** The last address the game asked the phone to open. */
    static String requested;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            final NoUiDisplayComponent display = new NoUiDisplayComponent();
            EmulatorContext context = new EmulatorContext() {
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                // Returning false tells the MIDlet it need not exit for the request.
                public boolean platformRequest(String url) { requested = url; return false; }
            };
            ArrayList params = new ArrayList();
            // In-memory record stores, the system class loader and a resizable 240x320 screen; the
            // last argument names the MIDlet class.
            String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"};
            for (int i = 0; i < args.length; i++) params.add(args[i]);
            Common emulator = new Common(context);
            DeviceEntry dev = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
            emulator.initParams(params, dev, J2SEDevice.class);
            emulator.initMIDlet(true);
            GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            // Polls every 50 ms, at most 100 times, so it waits up to 5 seconds for the MIDlet to
            // build its canvas.
            for (int i = 0; i < 100 && midlet.canvas == null; i++) Thread.sleep(50);
            canvas = midlet.canvas;
            // With the loop stopped, only step advances the game; the 200 ms pause gives the loop
            // thread time to see the flag first.
            canvas.running = false;
            Thread.sleep(200);
        }
        return canvas;
    }

    /** The canvas back at the music prompt, as on a fresh start. */
    static GameCanvas fresh() throws Exception {
        GameCanvas c = start();
        c.state = 1;
        c.nextScene = 0;
        c.shownState = -1;
        c.step();
        return c;
    }

    static void steps(int n) {
        for (int i = 0; i < n; i++) canvas.step();
    }

    static void key(int code) {
        // Press then release, so each call is one whole tap and no key stays held into the next.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Paints one frame off screen; a drawing fault fails the test. */
    static Image paint() {
        Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Graphics g = img.getGraphics();
        canvas.paint(g);
        return img;
    }
}
