/*
 * Tests play on a map through Phone: walking and running, fighting, the shops, the item and system
 * menus, the combo counter and pausing. Each test starts a fresh game and reaches play, either on
 * map 1 after its opening script or on map 4 after battle 1. Hidden fields are read or set by
 * reflection, keys go through the emulator's event queue or straight to the canvas, and results
 * are checked from static game state or from pixels of the last painted frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Play on a map: moving, fighting, the shop, the item menu, the in-game menus and pausing. */
public class PlayTest {
    @After public void stop() throws Exception { Phone.stop(); }

    /** New game with the opening scripts done: hero 1 on map 1, free to move. */
    static GameCanvas idleOnMapOne() throws Exception {
        GameCanvas c = Phone.newGame();
        Phone.openingDone();
        return c;
    }

    /**
     * Screen x plus camera x is the hero's world pixel x, the same sum heroTile divides by the
     * tile size.
     */
    static int worldX() { return ActionData.instance.x + GameMap.cameraX; }

    /**
     * gold is a static field, so it is read from the class rather than from an instance.
     */
    static int gold() throws Exception { return ((Integer) Phone.get(GameCanvas.class, "gold")).intValue(); }

    /** An enemy of type 14 placed beside the hero and deployed by map command 7. */
    static Sprite enemyBesideHero(int dx) throws Exception {
        ActionData h = ActionData.instance;
        // The enemy stands dx pixels to the right of the hero at the same height, in world
        // coordinates.
        Sprite e = new Sprite(14, worldX() + dx, h.y + GameMap.cameraY, 1);
        Phone.canvas.sceneSprites.addElement(e);
        // Command 7 gets the enemy's tile column and row, derived from its world position divided
        // by the tile size.
        Phone.map().runCommand(new int[] {7, 0, e.posX / GameMap.tileSize, e.posY / GameMap.tileSize, 0});
        return e;
    }

    @Test public void walkRunAndStopAtABlockedTile() throws Exception {
        idleOnMapOne();
        ActionData h = ActionData.instance;
        int x0 = worldX();
        Phone.hold(-4, 4);
        assertTrue("walked right", worldX() > x0);
        assertEquals(Boolean.FALSE, Phone.get(h, "doubleSpeed"));
        org.microemu.DisplayAccess keys = org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
        // A tap followed at once by a hold on the same key counts as a double tap and switches to
        // running (state 2).
        Phone.press(-4);
        keys.keyPressed(-4);
        Phone.frames(4);
        assertEquals("double tap runs", Boolean.TRUE, Phone.get(h, "doubleSpeed"));
        assertEquals(2, h.state);
        keys.keyReleased(-4);
        // Holding left for 60 frames is long enough to reach the rock, so the hero ends at column
        // 11, facing left.
        Phone.hold(-3, 60);
        assertEquals("the rock at column 10 stops the hero", 11, Phone.heroTile()[0]);
        assertTrue(h.facingLeft);
    }

    @Test public void attackChainKillsAnEnemyAndGoldRises() throws Exception {
        idleOnMapOne();
        int gold = gold();
        final Sprite e = enemyBesideHero(10);
        assertTrue(e.onScreen);
        // Fire presses continue only while the enemy is still in the scene, with 40 as the upper
        // limit.
        for (int i = 0; i < 40 && Phone.canvas.sceneSprites.contains(e); i++) Phone.press(-5);
        assertFalse("killed and removed", Phone.canvas.sceneSprites.contains(e));
        assertTrue(e.dead || !e.alive);
        assertTrue("gold rises", gold() > gold);
        assertTrue(ActionData.comboHits > 0);
    }

    @Test public void comboKeysSpecialAndHeroSwitch() throws Exception {
        Phone.toMapFour();
        Phone.dismissDialogs();
        final ActionData h = ActionData.instance;
        assertEquals(0, h.heroType);
        // Each column i is one move: key '1', '1', '1', '3', then '*', with a preset hit count and
        // the expected hero state and combo stage. Row 2, for example, is '1' with 11 hits, which
        // gives state 32 at stage 2.
        int[] keys = {49, 49, 49, 51, 42};
        int[] hits = {5, 6, 11, 5, 0};
        int[] states = {13, 20, 32, 14, 7};
        int[] stages = {1, 2, 2, 1, 0};
        boolean special = false;
        for (int i = 0; i < keys.length; i++) {
            // Resetting the stage before '3' makes it start a new chain instead of continuing the
            // '1' chain.
            if (i == 3) Phone.set(h, "comboStage", Integer.valueOf(0));
            // Timer, hit count and full energy are reset before every key, so each move starts
            // from the same condition.
            Phone.set(h, "recoveryTimer", Integer.valueOf(1000));
            ActionData.comboHits = hits[i];
            h.energy[0] = 100;
            // The key goes straight to the canvas and stays held until the hero leaves idle state
            // 0, so no frame can miss it.
            Phone.canvas.keyPressed(keys[i]);
            Phone.waitFor("move " + i, new Phone.Check() { public boolean ok() { return h.state != 0; } });
            Phone.canvas.keyReleased(keys[i]);
            assertEquals(states[i], h.state);
            if (i < 4) assertEquals(stages[i], ((Integer) Phone.get(h, "comboStage")).intValue());
            else special = Boolean.TRUE.equals(Phone.get(h, "specialActive"));
            // The next move waits for idle and for any chapter card to close.
            Phone.waitFor("move ends", new Phone.Check() { public boolean ok() { return h.state == 0 && !Phone.canvas.inChapterCard; } });
        }
        assertEquals("the special spends 50 energy", 50, h.energy[0]);
        assertTrue(special);
        Phone.waitFor("the seven strikes end", new Phone.Check() { public boolean ok() throws Exception {
            return Boolean.FALSE.equals(Phone.get(h, "specialActive")); } });
        // Key '#' switches heroes, from type 0 to 1.
        Phone.press(35);
        Phone.waitFor("hero switch", new Phone.Check() { public boolean ok() {
            return ActionData.instance.heroType == 1 && !Phone.canvas.inChapterCard; } });
    }

    @Test public void enemyHitsLowerLifeAndZeroLifeEndsTheGame() throws Exception {
        final GameCanvas c = idleOnMapOne();
        final int full = ActionData.life[1];
        Sprite e = enemyBesideHero(0);
        // a half-hurt enemy closes in on the hero instead of leaping to the screen edge
        Phone.set(e, "health", Integer.valueOf(((Integer) Phone.get(e, "maxHealth")).intValue() / 2));
        Phone.waitFor("a hit", new Phone.Check() { public boolean ok() { return ActionData.life[1] < full; } });
        // With life at 1, the next hit is fatal.
        ActionData.life[1] = 1;
        Phone.waitFor("game over", new Phone.Check() { public boolean ok() { return ActionData.instance.dead; } });
        Phone.frames(2);
        assertEquals("the game-over screen", 0, Phone.pixel(5, 5));
        boolean red = false;
        // A pixel counts as red when its red channel is above 0x80 and its green and blue are both
        // 0.
        for (int x = 60; x < 180 && !red; x++) for (int y = 130; y < 150 && !red; y++) red = Phone.pixel(x, y) >> 16 > 0x80 && (Phone.pixel(x, y) & 0xffff) == 0;
        assertTrue("its red lines", red);
        // Key '4' leaves the game-over screen for the main menu.
        Phone.press(52);
        Phone.waitFor("main menu", new Phone.Check() { public boolean ok() { return c.state == 2; } });
        assertEquals(0, GameScreen.subState);
    }

    @Test public void attributeShopSellsAPointFor100GoldAndRefusesWithout() throws Exception {
        GameCanvas c = idleOnMapOne();
        int attack = ActionData.stats[5];
        // The left soft key opens the attribute shop, and fire buys one attack point.
        Phone.press(-6);
        assertTrue(Boolean.TRUE.equals(Phone.get(c, "inShop")));
        Phone.press(-5);
        assertEquals(400, gold());
        assertEquals(attack + 1, ActionData.stats[5]);
        // With only 50 gold, fire must change neither the gold nor the attack.
        Phone.set(GameCanvas.class, "gold", Integer.valueOf(50));
        Phone.press(-5);
        assertEquals(50, gold());
        assertEquals(attack + 1, ActionData.stats[5]);
        Phone.press(-7);
        assertFalse(Boolean.TRUE.equals(Phone.get(c, "inShop")));
    }

    @Test public void itemMenuUsesAnItemAndSkipsAnEmptyOne() throws Exception {
        GameCanvas c = idleOnMapOne();
        Item first = (Item) c.bag.elementAt(0);
        ActionData.life[1] = 10;
        // Key '0' opens the item menu, and fire uses the first bag item.
        Phone.press(48);
        assertTrue(Boolean.TRUE.equals(Phone.get(c, "inItemMenu")));
        Phone.press(-5);
        // Healing uses integer division: with stats[3] at 120, 10 + 120·30/100 gives 46.
        assertEquals("heals 30% of the maximum", 10 + ActionData.stats[3] * 30 / 100, ActionData.life[1]);
        assertEquals(9, first.count);
        first.count = 0;
        int life = ActionData.life[1];
        // An item with count 0 is skipped: life and count stay the same.
        Phone.press(-5);
        assertEquals(life, ActionData.life[1]);
        assertEquals(0, first.count);
        Phone.press(-7);
        assertFalse(Boolean.TRUE.equals(Phone.get(c, "inItemMenu")));
    }

    @Test public void inGameMenuOpensSystemMenuReturnsSavesAndQuits() throws Exception {
        GameCanvas c = idleOnMapOne();
        Phone.press(-7);
        assertTrue(c.inMenuDialog);
        // The in-game dialog's second row opens the system menu (GameScreen 0/6).
        Phone.press(-2);
        Phone.press(-5);
        assertNotNull("system menu", c.popup);
        assertEquals(0, GameScreen.state);
        assertEquals(6, GameScreen.subState);
        Phone.press(-5);
        Phone.waitFor("the 返回游戏 prompt's question", new Phone.Check() { public boolean ok() {
            // the white text is anti-aliased: any light pixel on the dark dialog is a stroke of it
            for (int x = 60; x < 180; x++) for (int y = 75; y < 90; y++) if ((Phone.pixel(x, y) & 0xc0c0c0) == 0xc0c0c0) return true;
            return false; } });
        Phone.press(-5);
        assertNull("back to play", c.popup);
        assertFalse(c.inMenuDialog);
        // Removing any old save makes the record read afterwards the one this save wrote.
        try { javax.microedition.rms.RecordStore.deleteRecordStore("save QSMY"); } catch (Exception none) { }
        Phone.saveAndQuit();
        assertNotNull("saved", RecordHelper.readRecord("save QSMY"));
        assertEquals("main menu", 1, GameScreen.state);
        assertEquals(0, GameScreen.subState);
    }

    @Test public void shopPageOpenedByTheMerchantBrowsesAndLeaves() throws Exception {
        Phone.toMapFour();
        Phone.dismissDialogs();
        final org.microemu.DisplayAccess keys = org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
        keys.keyPressed(-4);
        // The right key stays held until the hero's world x reaches 185, in front of the merchant;
        // fire then opens the shop page.
        Phone.waitFor("before the merchant", new Phone.Check() { public boolean ok() { return worldX() >= 185; } });
        keys.keyReleased(-4);
        Phone.press(-5);
        Phone.waitFor("shop page", new Phone.Check() { public boolean ok() { return Phone.canvas.popup != null; } });
        assertEquals(3, GameScreen.state);
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-4);
        // The four right presses move menuIndex from page 0 to page 1.
        assertEquals("browsed to the next page", 1, ((Integer) Phone.get(Phone.canvas.popup, "menuIndex")).intValue());
        Phone.press(-7);
        // The right soft key asks to leave, and fire confirms, returning to play (state 8).
        Phone.press(-5);
        assertNull(Phone.canvas.popup);
        assertEquals(8, Phone.canvas.state);
    }

    @Test public void comboCounterDrawsItsTensDigitFrom100Up() throws Exception {
        idleOnMapOne();
        Phone.set(ActionData.instance, "recoveryTimer", Integer.valueOf(1000));
        ActionData.comboHits = 123;
        Phone.frames(3);
        // The digits are drawn in 0xffc800, 14 pixels apart, with the hundreds digit to the left
        // of the tens.
        assertEquals("tens digit of 123", 0xffc800, Phone.pixel(205, 55));
        assertEquals("hundreds digit", 0xffc800, Phone.pixel(191, 55));
    }

    @Test public void hidingPausesAndAKeyResumes() throws Exception {
        GameCanvas c = idleOnMapOne();
        Display display = Display.getDisplay(Phone.midlet);
        // Showing another Displayable hides the canvas, and the game pauses into state 123.
        display.setCurrent(new Form("call"));
        Phone.waitFor("paused", new Phone.Check() { public boolean ok() { return Phone.canvas.state == 123; } });
        display.setCurrent(c);
        Phone.waitFor("shown", new Phone.Check() { public boolean ok() { return Phone.canvas.isShown(); } });
        Phone.frames(2);
        // Showing the canvas again does not resume the game; a key press does.
        assertEquals(123, c.state);
        Phone.press(-5);
        assertEquals(8, c.state);
    }
}
