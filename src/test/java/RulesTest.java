/*
 * Drives the game's rule code directly on a freshly started map one: MapScript condition and
 * command records, GameMap hero, tile, key and item conditions, tile blocking, item use and
 * pickup, animation timing, enemy Sprite behaviour, armour and skill-slot binding, and the
 * GraphicsUtil stat formulas. Before each test, mapOneFromTheMenu starts a new game and waits on
 * the loader. It then resets flags 60 to 63 to -1 so the script tests can read them as unset.
 * Scripts are built in memory by script(), so any condition and command records can be tried
 * without a map file.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: map scripts and conditions, tile flags, items and the stat formulas. */
public class RulesTest {
    private GameCanvas canvas;
    private GameMap map;

    @Before public void mapOneFromTheMenu() throws Exception {
        canvas = Phone.menu(false);
        canvas.startNewGame();
        // The map is fetched only after the state timer passes 100, so the tests see the map the
        // new game set up.
        Phone.waitFor("loader", new Phone.Check() { public boolean ok() throws Exception { return Phone.stateTimer() > 100; } });
        map = Phone.map();
        // The script tests compare against -1 to tell a command that ran from one that did not, so
        // these four flags must start at -1.
        for (int i = 60; i < 64; i++) GameCanvas.flags[i] = -1;
    }

    /**
     * JUnit runs this after every test, failed ones included, so each test begins from the menu
     * again.
     */
    @After public void stop() throws Exception { Phone.stop(); }

    /** A script in the map file layout: a count of conditions, then of commands, five ints each. */
    private MapScript script(int[][] conds, int[][] cmds) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Conditions are written before commands, each list headed by its length as one byte;
        // writeByte keeps only the low 8 bits of that count.
        for (int[][] records : new int[][][] {conds, cmds}) {
            out.writeByte(records.length);
            // Short records are padded with zeros to five ints, so {0} becomes 0,0,0,0,0 and
            // {3,60,5} becomes 3,60,5,0,0.
            for (int[] r : records) for (int i = 0; i < 5; i++) out.writeInt(i < r.length ? r[i] : 0);
        }
        return new MapScript(map, bytes.toByteArray());
    }

    @Test public void conditionsAreTestedInOrderAndTheFirstFailureStopsTheScript() throws Exception {
        // Condition 3 compares flag 60 with 5 and condition 0 depends on canvas.firstRun; command
        // 9 writes 7 into flag 61.
        MapScript s = script(new int[][] {{3, 60, 5}, {0}}, new int[][] {{9, 61, 7}});
        canvas.firstRun = true;
        // Flag 60 is still -1, so the first condition fails and firstRun is left untouched.
        assertFalse(s.execute());
        assertTrue("the map-entered flag is not consumed after a failed condition", canvas.firstRun);
        assertEquals(-1, GameCanvas.flags[61]);
        // With flag 60 at 5 both conditions hold, the command writes 7, and firstRun is cleared.
        GameCanvas.flags[60] = 5;
        assertTrue(s.execute());
        assertEquals(7, GameCanvas.flags[61]);
        assertFalse(canvas.firstRun);
        // firstRun is now false, so condition 0 fails on the third run.
        assertFalse("condition 0 holds once", s.execute());
    }

    @Test public void aBusyCommandPausesTheScriptAndTheNextCallResumesAfterIt() throws Exception {
        GameCanvas.flags[60] = 5;
        // The middle command {2,0,29} waits for a dialog, so the first execute stops after setting
        // flag 62, leaving flag 63 at -1 and needRedraw raised.
        MapScript s = script(new int[][] {{3, 60, 5}}, new int[][] {{9, 62, 1}, {2, 0, 29}, {9, 63, 1}});
        assertTrue(s.execute());
        assertEquals(1, GameCanvas.flags[62]);
        assertEquals("waits for the dialog", -1, GameCanvas.flags[63]);
        assertTrue(GameMap.needRedraw);
        // Clearing flag 60 shows that the resumed call skips the conditions and runs only the
        // remaining command.
        GameCanvas.flags[60] = 0;
        GameMap.needRedraw = false;
        assertTrue("resumes without testing the conditions again", s.execute());
        assertEquals(1, GameCanvas.flags[63]);
        // Once the commands are done, a new run tests the conditions again and fails. The zero
        // fourth field keeps the script active.
        assertFalse("a new run tests them again", s.execute());
        assertTrue(s.active);
    }

    @Test public void aOneShotScriptRunsOnceAndARepeatableOneStays() throws Exception {
        GameCanvas.flags[60] = 5;
        // The fourth condition field marks a one-shot script: 1 deactivates it after it passes, 0
        // leaves it active.
        MapScript once = script(new int[][] {{3, 60, 5, 1}}, new int[][] {{9, 61, 1}});
        MapScript again = script(new int[][] {{3, 60, 5, 0}}, new int[][] {{9, 62, 1}});
        assertTrue(once.execute());
        assertFalse(once.active);
        assertTrue(again.execute());
        assertTrue(again.active);
    }

    @Test public void heroTileAndKeyConditions() throws Exception {
        ActionData h = ActionData.instance;
        GameMap.cameraX = 0;
        GameMap.cameraY = 0;
        // Tiles are 24 px, so with the camera at 0 the hero at (171, 219) stands on tile (7,9).
        h.x = 7 * 24 + 3;
        h.y = 9 * 24 + 3;
        assertTrue(map.checkCondition(new int[] {1, 7, 9, 0}));
        assertFalse(map.checkCondition(new int[] {1, 7, 8, 0}));
        // Type 2 with only a column given holds because the hero is in column 7.
        assertTrue(map.checkCondition(new int[] {2, 7, 0, 0}));
        h.facingLeft = false;
        // Action -5 while facing right strikes the tile one column ahead, (8,9). The check holds
        // once per press, so the repeat fails.
        h.action = -5;
        assertTrue("striking the tile in front", map.checkCondition(new int[] {4, 8, 9, 0}));
        assertFalse("one hit per press", map.checkCondition(new int[] {4, 8, 9, 0}));
        // 53 is the key code of the 5 key, matched by condition type 8.
        canvas.keyCode = 53;
        assertTrue(map.checkCondition(new int[] {8, 53, 0, 0}));
        ((Item) canvas.bag.elementAt(1)).count = 4;
        // Condition 7 holds when item 1's count is at least the given number: with a count of 4,
        // the value 4 passes and 5 fails.
        assertTrue(map.checkCondition(new int[] {7, 1, 4, 0}));
        assertFalse(map.checkCondition(new int[] {7, 1, 5, 0}));
    }

    @Test public void theFlagByteDecidesWhereMoversMayGo() throws Exception {
        GameMap.cameraX = 0;
        GameMap.cameraY = 0;
        // movers step only where isBlocked returns false
        assertFalse("floor", map.isBlocked(5 * 24 + 5, 9 * 24 + 10));
        // isBlocked takes map pixels: (125, 226) is tile (5,9) and (245, 226) is tile (10,9).
        assertTrue("the rock at (10,9)", map.isBlocked(10 * 24 + 5, 9 * 24 + 10));
        assertTrue("below the map", map.isBlocked(5 * 24, 13 * 24));
        // Column 40 lies past the map width and, wrapping, lands on a blocked tile.
        assertTrue("columns wrap", map.isBlocked(40 * 24 + 5, 9 * 24 + 10));
    }

    @Test public void usingAnItemHealsAndCountsDownAndPickingUpStopsAtAFullBag() throws Exception {
        Item potion = (Item) canvas.bag.elementAt(0);
        // Item 0 restores life: starting 5 below the maximum stats[3], life ends at exactly
        // stats[3] and the count drops from 10 to 9.
        ActionData.life[1] = ActionData.stats[3] - 5;
        assertFalse(Item.equip(potion, false));
        assertEquals("capped at the maximum", ActionData.stats[3], ActionData.life[1]);
        assertEquals(9, potion.count);
        potion.count = 1;
        // equip returns true only when the use empties the stack.
        assertTrue("the last one used up", Item.equip(potion, false));
        Item.pickUp(1);
        assertEquals(11, ((Item) canvas.bag.elementAt(1)).count);
        // pickUp(3) reports true but adds no entry, so the bag keeps its three items.
        assertTrue(Item.pickUp(3));
        assertEquals("id 3 is not kept", 3, canvas.bag.size());
        // After item 1 is removed, element 1 is item 2, and copies of it fill the bag to 15
        // entries; at that size pickUp(1) refuses and writes the full-bag message.
        canvas.bag.removeElementAt(1);
        while (canvas.bag.size() < 15) canvas.bag.addElement(canvas.bag.elementAt(1));
        // messageText is emptied so indexOf can only find text written by this pickUp.
        GameCanvas.messageText = "";
        assertFalse(Item.pickUp(1));
        assertTrue(GameCanvas.messageText.indexOf("背包已满") >= 0);
    }

    private static int spriteSetOf(Object effect) throws Exception {
        // Phone.get reads the named field: first the effect's animation, then that animation's
        // spriteId.
        return ((Integer) Phone.get(Phone.get(effect, "animation"), "spriteId")).intValue();
    }

    @Test public void framesEffectsAndAnimatedTilesDrawAsTheirDataSays() throws Exception {
        Phone.stop();
        Graphics g = Image.createImage(240, 320).getGraphics();
        AnimationPlayer stand = new AnimationPlayer(46);
        int draws = 0;
        // Counts drawAnimation calls until the player leaves frame 0; a duration byte d in
        // actionFrames[0][1] gives d+1 draws, e.g. d=3 gives 4.
        while (stand.frameIndex == 0) {
            stand.drawAnimation(g, 0, 100, 100, false, false);
            draws++;
        }
        assertEquals("a frame of duration d shows d+1 ticks", (canvas.resourcePacks[46].actionFrames[0][1] & 0xff) + 1, draws);
        canvas.bulletList.removeAllElements();
        // bulletList is cleared first, so these two effects are elements 0 and 1.
        canvas.addAnimation(0, 0, 0, 0);
        canvas.addAnimation(6, 0, 0, 0);
        assertTrue("effect types 1 and 5 load different files", spriteSetOf(canvas.bulletList.elementAt(0)) != spriteSetOf(canvas.bulletList.elementAt(1)));
        for (int i = 0; i < 50; i++) {
            // endY is checked on fifty new type-3 effects, each of which must land in 240..519.
            int endY = ((Integer) Phone.get(new BattleEffect(3, 0, 0), "endY")).intValue();
            assertTrue("falls to 240..519, not " + endY, endY >= 240 && endY < 520);
        }
        // an animated 28x22 foreground tile on a frame that is a multiple of 6
        map.tiles = new Image[] {Image.createImage(28, 22)};
        // The one tile image is marked animated through its field.
        Phone.set(map, "animation", new boolean[] {true});
        GameMap.cameraX = 0;
        GameMap.cameraY = 0;
        // The second entry of cell (2,3) is pointed at image 0, the only tile image.
        map.tileColumns[3 * map.mapWidth + 2][1] = 0;
        // scrollIndex 6 gives the multiple of 6; the test passes if paint returns without
        // throwing.
        canvas.scrollIndex = 6;
        map.paint(g);
    }

    @Test public void enemiesKeepTheWeaponRowJumpFromTheirJumpColumnAndMeasureRangeOnScreen() throws Exception {
        Phone.stop();
        // step is the third value of dialogValues row 0 as loaded.
        int step = canvas.dialogValues[0][2];
        new Sprite(8, 100, 200, 1);
        // A second type 8 sprite still gets twice the loaded step in its own params, while the
        // shared row keeps its loaded value.
        Sprite fast = new Sprite(8, 100, 200, 1);
        assertEquals("the shared row stays as loaded", step, canvas.dialogValues[0][2]);
        assertEquals(step * 2, ((int[]) Phone.get(fast, "params"))[2]);
        Sprite hurt = new Sprite(15, 100, 200, 1);
        hurt.onScreen = true;
        // A type 15 with 1 health, in state 1 and with attackFrame 99, must switch on update to
        // state 16, taking attackFrame from enemyData[15][16].
        Phone.set(hurt, "health", Integer.valueOf(1));
        Phone.set(hurt, "state", Integer.valueOf(1));
        Phone.set(hurt, "attackFrame", Integer.valueOf(99));
        hurt.update();
        assertEquals("a hurt type 15 leaps", 16, ((Integer) Phone.get(hurt, "state")).intValue());
        assertEquals(GameCanvas.enemyData[15][16], ((Integer) Phone.get(hurt, "attackFrame")).intValue());
        // 290 px from the hero on the map, though 10 px from the hero's screen x
        GameMap.cameraX = 300;
        // Hero screen x 120 plus camera 300 puts the hero at map x 420, 290 px from the sprite at
        // 130.
        ActionData.instance.x = 120;
        Sprite far = new Sprite(14, 130, ActionData.instance.y, 1);
        far.onScreen = true;
        // Ten updates from state 0 must each choose state 1.
        for (int i = 0; i < 10; i++) {
            Phone.set(far, "state", Integer.valueOf(0));
            far.update();
            assertEquals("out of range it closes in", 1, ((Integer) Phone.get(far, "state")).intValue());
        }
    }

    @Test public void armourPowerFollowsTheWornPieceAndEverySlotKeyFitsTheSlotMap() throws Exception {
        Phone.stop();
        ActionData.instance.heroType = 2;
        // Every equip slot starts empty, so the first equip cannot clash with a piece already
        // worn.
        GameScreen.equipSlots = new Item[4];
        for (int id = 2; id < 4; id++) {
            // Items 2 and 3 have fields 5 to 14 set to -1 and fields 3 and 4 set to 4, within the
            // 15 ints each item has in itemData. Only item 2 then gets 50 in field 14.
            for (int k = 5; k < 15; k++) canvas.itemData[id * 15 + k] = -1;
            canvas.itemData[id * 15 + 3] = 4;
            canvas.itemData[id * 15 + 4] = 4;
        }
        canvas.itemData[2 * 15 + 14] = 50;
        // base is stats[10] with no armour: stats[2] times 7 plus stats[0] plus 10.
        int base = ActionData.stats[2] * 7 + ActionData.stats[0] + 10;
        Item.equip(new Item(1, 2), false);
        assertTrue("the new piece's bonus counts", ActionData.stats[10] > base);
        // Item 3 replaces item 2 in the same slot, so stats[10] falls back to base.
        Item.equip(new Item(1, 3), false);
        assertEquals("the replaced piece's bonus is gone", base, ActionData.stats[10]);
        GameScreen.equipSlots = new Item[4];
        // keys 0 1 3 7 9 * #: binding a skill to the seventh, a new-game preset that fills it
        GameScreen page = new GameScreen(0, 7);
        Phone.set(page, "slotAssignMode", Boolean.TRUE);
        Phone.set(page, "skillMenuOpen", Boolean.TRUE);
        Phone.set(page, "focusArea", Integer.valueOf(1));
        Phone.set(page, "skillSlotIndex", Integer.valueOf(6));
        // In slot-assign mode with the skill menu open, fire on slot index 6 writes 1 into
        // skillSlotMap[12].
        page.handleKey(-5);
        byte[] slots = (byte[]) Phone.get(GameScreen.class, "skillSlotMap");
        assertEquals(1, slots[12]);
        GameScreen.state = 1;
        GameScreen.subState = 1;
        // With GameScreen state 1 and subState 1, fire puts 2 into skillSlotMap[13].
        page.handleKey(-5);
        assertEquals(2, slots[13]);
    }

    @Test public void statFormulasFollowItemsRules() throws Exception {
        for (int level = 1; level <= 5; level++) {
            // Each level's 12 values keep s[3] = 20 * s[1], s[7] = 4 * s[2], s[9] = s[1] / 2
            // rounded down and s[10] = 100; e.g. s[1] = 7 gives s[3] = 140 and s[9] = 3.
            int[] s = GraphicsUtil.statsForLevel(level);
            assertEquals(12, s.length);
            assertTrue(s[3] > 0);
            assertEquals(s[1] * 20, s[3]);
            assertEquals(s[2] << 2, s[7]);
            assertEquals(s[1] / 2, s[9]);
            assertEquals(100, s[10]);
        }
        // loadStats(14, 3) must exceed loadStats(14, 1) in values 1, 2 and 4.
        int[] weak = GraphicsUtil.loadStats(14, 1), strong = GraphicsUtil.loadStats(14, 3);
        assertTrue(weak[1] > 0);
        assertTrue(strong[1] > weak[1]);
        assertTrue(strong[2] > weak[2]);
        assertTrue(strong[4] > weak[4]);
    }
}
