/*
 * Drives the real MIDlet through Phone and checks the sound prompt, the main-menu entries and the
 * exit path by reading canvas state numbers and GameScreen.state/subState. Key codes follow
 * MicroEmulator's defaults: -1 up, -2 down, -5 fire, -6 left soft, -7 right soft. Each test ends
 * the game loop afterwards, so the next launch runs alone.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The jobs of the start screen and the main menu. */
public class FrontEndTest {
    @After public void stop() throws Exception { Phone.stop(); }

    private static void choose(int entry) throws Exception {
        // Selects menu entry n, counted from 0, assuming the cursor starts on the top entry.
        for (int i = 0; i < entry; i++) Phone.press(-2);
        Phone.press(-5);
    }

    @Test public void soundPromptSetsMusicAndLeadsThroughTitleToMenu() throws Exception {
        GameCanvas c = Phone.start();
        assertEquals(0, c.state);
        // Left soft answers yes, and the canvas moves to the title (state 1) before reaching the
        // menu (state 2).
        Phone.press(-6);
        assertTrue(GameCanvas.musicEnabled);
        assertTrue(c.musicOnDefault);
        assertEquals("title first", 1, c.state);
        Phone.waitFor("menu", new Phone.Check() { public boolean ok() { return Phone.canvas.state == 2; } });
        assertEquals(1, GameScreen.state);
        assertEquals(0, GameScreen.subState);

        c = Phone.start();
        Phone.press(-7);
        assertFalse(GameCanvas.musicEnabled);
        assertFalse(c.musicOnDefault);
        Phone.press(-5);
        assertEquals("only the soft keys answer", 1, c.state);
    }

    @Test public void settingsToggleSoundAndComboCount() throws Exception {
        GameCanvas c = Phone.menu(false);
        boolean combo = GameScreen.comboEnabled;
        // Entry 2 opens the settings page; its rows toggle sound, toggle combo counting and
        // return, one down press apart.
        choose(2);
        assertEquals(3, GameScreen.subState);
        Phone.press(-5);
        assertTrue(GameCanvas.musicEnabled);
        assertTrue(c.musicOnDefault);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(!combo, GameScreen.comboEnabled);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals("返回 leaves the page", 0, GameScreen.subState);
        // in play: right soft key, 系统菜单, 游戏设置
        Phone.press(-1);
        // The menu cursor still rests on entry 2, so two presses up reach entry 0, and fire starts
        // a new game.
        Phone.press(-1);
        Phone.press(-5);
        Phone.enterStage();
        Phone.openingDone();
        // The same settings page opened during play toggles both flags back, which shows that both
        // pages change the same static state.
        Phone.systemMenu(2);
        Phone.press(-5);
        assertFalse(GameCanvas.musicEnabled);
        assertFalse(c.musicOnDefault);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(combo, GameScreen.comboEnabled);
    }

    @Test public void helpScrollsAndAboutOpensAndBothGoBack() throws Exception {
        Phone.menu(false);
        choose(3);
        assertEquals(4, GameScreen.subState);
        Phone.press(-2);
        // One down press scrolls the help text by 12, and up presses stop at 0 instead of going
        // negative.
        assertEquals(12, ((Integer) Phone.get(Phone.canvas.popup, "scrollOffset")).intValue());
        Phone.press(-1);
        Phone.press(-1);
        assertEquals("stops at the top", 0, ((Integer) Phone.get(Phone.canvas.popup, "scrollOffset")).intValue());
        Phone.press(-7);
        assertEquals(0, GameScreen.subState);
        Phone.press(-2);
        // From entry 3, one press down reaches entry 4, which opens the about page (subState 5).
        Phone.press(-5);
        assertEquals(5, GameScreen.subState);
        Phone.press(-7);
        assertEquals(0, GameScreen.subState);
    }

    @Test public void moreGamesOpensTheInfoPageAndPauseReturnsToMenu() throws Exception {
        GameCanvas c = Phone.menu(false);
        Phone.platformRequests.clear();
        choose(5);
        // Phone records platform requests instead of opening them, so exactly one request carrying
        // the configured info URL proves showWap ran.
        assertEquals(1, Phone.platformRequests.size());
        assertEquals(Phone.INFO_URL, Phone.platformRequests.get(0));
        assertTrue(c.pauseScreen);
        Phone.press(-5);
        assertTrue("only the right soft key leaves", c.pauseScreen);
        Phone.press(-7);
        assertFalse(c.pauseScreen);
        assertEquals(0, GameScreen.subState);
        assertEquals(2, c.state);
    }

    @Test public void exitNoReturnsToMenuYesEndsTheMidlet() throws Exception {
        GameCanvas c = Phone.menu(false);
        choose(6);
        assertEquals(201, c.state);
        Phone.press(-7);
        assertEquals(2, c.state);
        // The cursor is still on entry 6, so fire reopens the exit confirmation straight away.
        Phone.press(-5);
        assertEquals(201, c.state);
        Phone.press(-6);
        assertEquals(202, c.state);
        Phone.press(-7);
        // Once running is false, the test waits until MicroEmulator has no context for the MIDlet,
        // that is, until it has been destroyed.
        assertEquals(Boolean.FALSE, Phone.get(c, "running"));
        Phone.waitFor("the MIDlet destroyed", new Phone.Check() { public boolean ok() {
            return org.microemu.MIDletBridge.getMIDletContext(Phone.midlet) == null; } });
    }

    @Test public void loadWithoutSaveShowsTheFailedNotice() throws Exception {
        // Deleting the save first makes loading fail; a missing store throws, which is ignored.
        try { RecordStore.deleteRecordStore("save QSMY"); } catch (Exception none) { }
        GameCanvas c = Phone.menu(false);
        choose(1);
        assertEquals(2, GameScreen.subState);
        assertEquals(Boolean.TRUE, Phone.get(c.popup, "loadFailed"));
        Phone.press(-5);
        assertEquals(0, GameScreen.subState);
        assertEquals(2, c.state);
    }
}
