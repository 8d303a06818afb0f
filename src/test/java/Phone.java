import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: boots MicroEmulator without a window (as org.microemu.app.Headless does), starts the
 * MIDlet game as the phone would, and drives its canvas with keys and frames.
 */
public final class Phone {
    private static Common common;
    static final List<String> platformRequests = new ArrayList<String>();
    static game midlet;
    static volatile GameCanvas canvas;
    /** The last picture the game painted. */
    static Image shown;

    static final String INFO_URL = "http://localhost/more";

    private static synchronized void boot() throws Exception {
        if (common != null) return;
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            // paints the canvas when the game loop asks for a repaint, as the phone's display does
            private final DisplayComponent displayComponent = new NoUiDisplayComponent() {
                public void repaintRequest(int x, int y, int w, int h) {
                    GameCanvas c = canvas;
                    if (c == null) return;
                    if (shown == null) shown = Image.createImage(240, 320);
                    c.paint(shown.getGraphics());
                }
            };
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        common = new Common(context);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        // the JAD attribute showWap opens (the real JAD is written only at package time)
        ((java.util.jar.Manifest) get(common, "jad")).read(
                new java.io.ByteArrayInputStream(("MIDlet-Info-URL: " + INFO_URL + "\n").getBytes("UTF-8")));
    }

    /** Starts a fresh MIDlet and waits for its first screen, the sound prompt. */
    static GameCanvas start() throws Exception {
        boot();
        stop();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new game();
        midlet.startApp();
        canvas = GameCanvas.instance;
        waitFor("canvas shown", new Check() { public boolean ok() { return canvas.isShown(); } });
        return canvas;
    }

    /** Ends the running canvas's game loop so the next test starts alone. */
    static void stop() throws Exception {
        if (canvas == null) return;
        set(canvas, "running", Boolean.FALSE);
        ((Thread) get(canvas, "gameThread")).join(2000);
        canvas = null;
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Waits n frames of the game loop. */
    static void frames(int n) throws Exception {
        Thread.sleep(45L * n);
    }

    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    static void hold(int key, int n) throws Exception {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    /** The colour of a pixel of the last painted screen. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        shown.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object get(Object o, String name) throws Exception {
        Field f = field(o.getClass(), name);
        return f.get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int stateTimer() throws Exception { return ((Integer) get(canvas, "stateTimer")).intValue(); }

    static GameMap map() throws Exception { return (GameMap) get(canvas, "map"); }

    /** Starts the MIDlet, answers the sound prompt and waits for the main menu. */
    static GameCanvas menu(boolean sound) throws Exception {
        start();
        press(sound ? -6 : -7);
        waitFor("main menu", new Check() { public boolean ok() { return canvas.state == 2 && canvas.popup != null; } });
        return canvas;
    }

    /** From the chapter card: waits until it takes the centre key, presses it, waits for play. */
    static void enterStage() throws Exception {
        waitFor("chapter card", new Check() { public boolean ok() throws Exception { return canvas.state == 4 && stateTimer() > 242; } });
        press(-5);
        waitFor("play", new Check() { public boolean ok() throws Exception { return canvas.state == 8; } });
        frames(3);
    }

    /** Main menu, 新游戏, chapter card, play on map 1. */
    static GameCanvas newGame() throws Exception {
        menu(false);
        press(-5);
        enterStage();
        return canvas;
    }

    /** Dismisses every queued dialog line with the fire key. */
    static void dismissDialogs() throws Exception {
        waitFor("dialog", new Check() { public boolean ok() { return canvas.dialogQueue.size() > 0; } });
        while (canvas.dialogQueue.size() > 0) press(-5);
    }

    /** The hero's map tile (column, row) as the map's conditions compute it. */
    static int[] heroTile() {
        ActionData h = ActionData.instance;
        return new int[] {(h.x + GameMap.cameraX) / GameMap.tileSize, (h.y + GameMap.cameraY) / GameMap.tileSize};
    }
}
