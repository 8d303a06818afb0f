import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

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
        Phone.waitFor("loader", new Phone.Check() { public boolean ok() throws Exception { return Phone.stateTimer() > 100; } });
        map = Phone.map();
        for (int i = 60; i < 64; i++) GameCanvas.flags[i] = -1;
    }

    @After public void stop() throws Exception { Phone.stop(); }

    /** A script in the map file layout: a count of conditions, then of commands, five ints each. */
    private MapScript script(int[][] conds, int[][] cmds) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int[][] records : new int[][][] {conds, cmds}) {
            out.writeByte(records.length);
            for (int[] r : records) for (int i = 0; i < 5; i++) out.writeInt(i < r.length ? r[i] : 0);
        }
        return new MapScript(map, bytes.toByteArray());
    }

    @Test public void conditionsAreTestedInOrderAndTheFirstFailureStopsTheScript() throws Exception {
        MapScript s = script(new int[][] {{3, 60, 5}, {0}}, new int[][] {{9, 61, 7}});
        canvas.firstRun = true;
        assertFalse(s.execute());
        assertTrue("the map-entered flag is not consumed after a failed condition", canvas.firstRun);
        assertEquals(-1, GameCanvas.flags[61]);
        GameCanvas.flags[60] = 5;
        assertTrue(s.execute());
        assertEquals(7, GameCanvas.flags[61]);
        assertFalse(canvas.firstRun);
        assertFalse("condition 0 holds once", s.execute());
    }

    @Test public void aBusyCommandPausesTheScriptAndTheNextCallResumesAfterIt() throws Exception {
        GameCanvas.flags[60] = 5;
        MapScript s = script(new int[][] {{3, 60, 5}}, new int[][] {{9, 62, 1}, {2, 0, 29}, {9, 63, 1}});
        assertTrue(s.execute());
        assertEquals(1, GameCanvas.flags[62]);
        assertEquals("waits for the dialog", -1, GameCanvas.flags[63]);
        assertTrue(GameMap.needRedraw);
        GameCanvas.flags[60] = 0;
        GameMap.needRedraw = false;
        assertTrue("resumes without testing the conditions again", s.execute());
        assertEquals(1, GameCanvas.flags[63]);
        assertFalse("a new run tests them again", s.execute());
        assertTrue(s.active);
    }

    @Test public void aOneShotScriptRunsOnceAndARepeatableOneStays() throws Exception {
        GameCanvas.flags[60] = 5;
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
        h.x = 7 * 24 + 3;
        h.y = 9 * 24 + 3;
        assertTrue(map.checkCondition(new int[] {1, 7, 9, 0}));
        assertFalse(map.checkCondition(new int[] {1, 7, 8, 0}));
        assertTrue(map.checkCondition(new int[] {2, 7, 0, 0}));
        h.facingLeft = false;
        h.action = -5;
        assertTrue("striking the tile in front", map.checkCondition(new int[] {4, 8, 9, 0}));
        assertFalse("one hit per press", map.checkCondition(new int[] {4, 8, 9, 0}));
        canvas.keyCode = 53;
        assertTrue(map.checkCondition(new int[] {8, 53, 0, 0}));
        ((Item) canvas.teamUnits.elementAt(1)).count = 4;
        assertTrue(map.checkCondition(new int[] {7, 1, 4, 0}));
        assertFalse(map.checkCondition(new int[] {7, 1, 5, 0}));
    }

    @Test public void theFlagByteDecidesWhereMoversMayGo() throws Exception {
        GameMap.cameraX = 0;
        GameMap.cameraY = 0;
        // isWalkable answers "blocked": movers step only where it returns false
        assertFalse("floor", map.isWalkable(5 * 24 + 5, 9 * 24 + 10));
        assertTrue("the rock at (10,9)", map.isWalkable(10 * 24 + 5, 9 * 24 + 10));
        assertTrue("below the map", map.isWalkable(5 * 24, 13 * 24));
        assertTrue("columns wrap", map.isWalkable(40 * 24 + 5, 9 * 24 + 10));
    }

    @Test public void usingAnItemHealsAndCountsDownAndPickingUpStopsAtAFullBag() throws Exception {
        Item potion = (Item) canvas.teamUnits.elementAt(0);
        ActionData.life[1] = ActionData.stats[3] - 5;
        assertFalse(Item.equip(potion, false));
        assertEquals("capped at the maximum", ActionData.stats[3], ActionData.life[1]);
        assertEquals(9, potion.count);
        potion.count = 1;
        assertTrue("the last one used up", Item.equip(potion, false));
        Item.pickUp(1);
        assertEquals(11, ((Item) canvas.teamUnits.elementAt(1)).count);
        assertTrue(Item.pickUp(3));
        assertEquals("id 3 is not kept", 3, canvas.teamUnits.size());
        while (canvas.teamUnits.size() < 15) canvas.teamUnits.addElement(canvas.teamUnits.elementAt(2));
        GameCanvas.messageText = "";
        assertFalse(Item.pickUp(1));
        assertTrue(GameCanvas.messageText.indexOf("背包已满") >= 0);
    }

    @Test public void statFormulasFollowItemsRules() throws Exception {
        for (int level = 1; level <= 5; level++) {
            int[] s = GraphicsUtil.statsForLevel(level);
            assertEquals(12, s.length);
            assertTrue(s[3] > 0);
            assertEquals(s[1] * 20, s[3]);
            assertEquals(s[2] << 2, s[7]);
            assertEquals(s[1] / 2, s[9]);
            assertEquals(100, s[10]);
        }
        int[] weak = GraphicsUtil.loadStats(14, 1), strong = GraphicsUtil.loadStats(14, 3);
        assertTrue(weak[1] > 0);
        assertTrue(strong[1] > weak[1]);
        assertTrue(strong[2] > weak[2]);
        assertTrue(strong[4] > weak[4]);
    }
}
