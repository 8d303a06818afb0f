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
    private static volatile Thread eventThread;
    /** The last picture the game painted. */
    static Image shown;

    static final String INFO_URL = "http://localhost/more";

    /**
     * Boots the emulator once per VM; later calls return at once.
     */
    private static synchronized void boot() throws Exception {
        if (common != null) return;
        // Must be set before any AWT class loads.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            // paints the canvas when the game loop asks for a repaint, as the phone's display does
            private final DisplayComponent displayComponent = new NoUiDisplayComponent() {
                public void repaintRequest(int x, int y, int w, int h) {
                    GameCanvas c = canvas;
                    // only the running MIDlet's event thread paints, as keys reach the canvas there
                    if (c == null || Thread.currentThread() != eventThread) return;
                    // 240x320 matches the device size given to the emulator below.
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
            // Returning false tells the MIDlet it need not exit for the request; the URL is only
            // recorded.
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        common = new Common(context);
        // With --rms memory, record stores last for the whole VM, across tests, but not between
        // runs.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // The record store manager is set up after the device parameters.
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        // the JAD attribute showWap opens (the real JAD is written only at package time)
        ((java.util.jar.Manifest) get(common, "jad")).read(
                new java.io.ByteArrayInputStream(("MIDlet-Info-URL: " + INFO_URL + "\n").getBytes("UTF-8")));
    }

    /** Starts a fresh MIDlet and waits for its first screen, the sound prompt. */
    static GameCanvas start() throws Exception {
        boot();
        // The old game loop is stopped before the statics are reset, so it cannot write them
        // afterwards.
        stop();
        // a fresh launch starts from the classes' first values; one test VM runs many launches
        GameCanvas.itemTexts = null;
        GameCanvas.itemTypeCounts = null;
        GameCanvas.landscape = false;
        GameCanvas.messageText = "";
        GameCanvas.musicEnabled = false;
        GameMap.cameraMoving = false;
        GameMap.needRedraw = false;
        GameMap.heroEventActive = false;
        GameMap.moveState = 0;
        GameMap.timerValue = 0;
        GameMap.events.removeAllElements();
        // Each launch gets its own context and MIDlet.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new game();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        // Cleared first. callSerially sets it from the display's event thread, and the wait below
        // needs it set.
        eventThread = null;
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() { eventThread = Thread.currentThread(); }
        });
        // Read after startApp has built the canvas.
        canvas = GameCanvas.instance;
        waitFor("canvas shown", new Check() { public boolean ok() { return canvas.isShown() && eventThread != null; } });
        return canvas;
    }

    /** Ends the running canvas's game loop so the next test starts alone. */
    static void stop() throws Exception {
        // Clears running and waits up to 2 s for the loop thread. After that the test goes on
        // whether or not the thread has ended.
        if (canvas == null) return;
        set(canvas, "running", Boolean.FALSE);
        ((Thread) get(canvas, "gameThread")).join(2000);
        canvas = null;
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(String what, Check check) throws Exception {
        // Polls every 10 ms for at most 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Waits n frames of the game loop. */
    static void frames(int n) throws Exception {
        // Assumes about 45 ms per frame, so the count is only approximate.
        Thread.sleep(45L * n);
    }

    /** A key press and release, delivered through the phone's event queue. */
    static void press(int key) throws Exception {
        // Held for two frames so the loop can see the key down before the release.
        hold(key, 2);
    }

    static void hold(int key, int n) throws Exception {
        org.microemu.DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        keys.keyPressed(key);
        frames(n);
        keys.keyReleased(key);
        frames(1);
    }

    /** Walks right until the hero's map column is col (or the map is left); keys taken while busy are sent again. */
    static void walkRightTo(int col) throws Exception {
        org.microemu.DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        long end = System.currentTimeMillis() + 30000;
        // Also stops when play leaves state 8, as on a map change. The key is pressed again every
        // 4 frames without a release, so a press dropped while busy is sent again.
        while (heroTile()[0] < col && canvas.state == 8) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out walking to column " + col);
            keys.keyPressed(-4);
            frames(4);
        }
        keys.keyReleased(-4);
        frames(1);
    }

    /** Waits until map 1's opening script (dialog, pan and back, marquee) has run. */
    static void openingDone() throws Exception {
        waitFor("opening script", new Check() { public boolean ok() throws Exception {
            // Script dialog lines are dismissed as they appear so the script can go on.
            if (canvas.dialogQueue.size() > 0) press(-5);
            // Done when the marquee names 石门峡, the camera has stopped, no move is pending and
            // scrollIndex has reached 70.
            return GameCanvas.messageText.indexOf("石门峡") >= 0 && !GameMap.cameraMoving && GameMap.moveState == 0
                    && canvas.scrollIndex >= 70; } });
    }

    /** In an intro battle: takes the rotate prompt, defeats the four enemies, waits for the next card. */
    static void winBattle() throws Exception {
        waitFor("rotate prompt", new Check() { public boolean ok() throws Exception {
            // phoneIntro marks the rotate prompt.
            return canvas.state == 8 && Boolean.TRUE.equals(get(canvas, "phoneIntro")); } });
        press(-5);
        // Every scene sprite takes 1000 damage.
        for (int i = 0; i < canvas.sceneSprites.size(); i++)
            ((Sprite) canvas.sceneSprites.elementAt(i)).takeHit(1000, 0);
        waitFor("next chapter card", new Check() { public boolean ok() { return canvas.state == 4; } });
    }

    /** New game, the opening scripts, battle 1: play on map 4/2 with hero 0. */
    static void toMapFour() throws Exception {
        newGame();
        openingDone();
        walkRightTo(20);
        enterStage();
        winBattle();
        enterStage();
    }

    /** The colour of a pixel of the last painted screen. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        shown.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, and the mask drops the alpha.
        return rgb[0] & 0xffffff;
    }

    static Object get(Object o, String name) throws Exception {
        // A Class argument reads a static field. getDeclaredField sees only fields declared on
        // that exact class, not inherited ones.
        return field(o instanceof Class ? (Class<?>) o : o.getClass(), name).get(o instanceof Class ? null : o);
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
        // The card takes the centre key only once stateTimer passes 242.
        waitFor("chapter card", new Check() { public boolean ok() throws Exception { return canvas.state == 4 && stateTimer() > 242; } });
        press(-5);
        waitFor("play", new Check() { public boolean ok() throws Exception { return canvas.state == 8; } });
        // A few frames let the map settle.
        frames(3);
    }

    /** Main menu, 新游戏, chapter card, play on map 1. */
    static GameCanvas newGame() throws Exception {
        menu(false);
        press(-5);
        enterStage();
        return canvas;
    }

    /** In play: right soft key, 系统菜单, then row (0 back, 1 save, 2 settings, 3 help, 4 main menu) and fire. */
    static void systemMenu(int row) throws Exception {
        // -7 opens the in-game menu, then down and fire pick 系统菜单.
        press(-7);
        press(-2);
        press(-5);
        for (int i = 0; i < row; i++) press(-2);
        press(-5);
    }

    /** In play: saves through the system menu, then 返回主菜单 with its confirmation. */
    static void saveAndQuit() throws Exception {
        systemMenu(1);
        // Fire saves. Three downs reach row 4, 返回主菜单, then fire and fire again to confirm.
        press(-5);
        for (int i = 1; i < 4; i++) press(-2);
        press(-5);
        press(-5);
    }

    /** Dismisses every queued dialog line with the fire key. */
    static void dismissDialogs() throws Exception {
        // Each fire press removes one line.
        waitFor("dialog", new Check() { public boolean ok() { return canvas.dialogQueue.size() > 0; } });
        while (canvas.dialogQueue.size() > 0) press(-5);
    }

    /** The hero's map tile (column, row) as the map's conditions compute it. */
    static int[] heroTile() {
        ActionData h = ActionData.instance;
        // Screen position plus the camera offset is the world position. For example, x 130 with
        // camera 70 at tile size 40 is column 5.
        return new int[] {(h.x + GameMap.cameraX) / GameMap.tileSize, (h.y + GameMap.cameraY) / GameMap.tileSize};
    }
}
