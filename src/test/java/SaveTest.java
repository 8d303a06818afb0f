/*
 * Round-trips game state through the record store. One test saves from play and reloads through
 * the main menu, then checks stage, map, the hero's map position, gold, bag counts and the opening
 * script's flag. The other checks that saving after a load writes the same bytes, and that reading
 * a store with no record returns null and clears RecordHelper.store.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Saving in play and loading from the main menu. */
public class SaveTest {
    @After public void stop() throws Exception { Phone.stop(); }

    @Test public void loadRestoresTheSavedStagePositionGoldItemsAndFlags() throws Exception {
        GameCanvas c = PlayTest.idleOnMapOne();
        Phone.hold(-4, 3);
        Phone.press(-6);
        Phone.press(-5);
        Phone.press(-7);
        Phone.press(48);
        Phone.press(-5);
        Phone.press(-7);
        // Position is compared in map pixels: hero screen coordinates plus the camera.
        int x = PlayTest.worldX(), y = ActionData.instance.y + GameMap.cameraY;
        Phone.saveAndQuit();
        assertEquals("main menu", 1, GameScreen.state);
        // Flag 10 is cleared before loading, so reading 0 afterwards shows the load restored it.
        GameCanvas.flags[10] = -1;
        Phone.press(-2);
        Phone.press(-5);
        Phone.enterStage();
        assertEquals(1, c.stageId);
        assertEquals(1, c.mapNo);
        assertEquals(x, PlayTest.worldX());
        assertEquals(y, ActionData.instance.y + GameMap.cameraY);
        assertEquals(400, PlayTest.gold());
        assertEquals(9, ((Item) c.bag.elementAt(0)).count);
        assertEquals("the opening script's flag", 0, GameCanvas.flags[10]);
        Phone.frames(10);
        assertEquals("the opening does not replay", 0, c.dialogQueue.size());
    }

    @Test public void theSaveRecordReadsBackToTheSameRecord() throws Exception {
        GameCanvas c = PlayTest.idleOnMapOne();
        GameCanvas.flags[77] = 12;
        c.saveGame();
        byte[] saved = RecordHelper.readRecord("save QSMY");
        assertTrue(c.loadGame());
        Phone.enterStage();
        Phone.frames(5);
        c.saveGame();
        assertTrue(Arrays.equals(saved, RecordHelper.readRecord("save QSMY")));
        // Creates an empty store, so readRecord finds the store but no record in it.
        RecordStore.openRecordStore("no record", true).closeRecordStore();
        assertNull(RecordHelper.readRecord("no record"));
        assertNull("a failed read closes the store", RecordHelper.store);
    }
}
