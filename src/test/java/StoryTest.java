/*
 * Plays the story from a new game, with the Phone helpers pressing keys and waiting on conditions,
 * then reads GameCanvas, GameMap and ActionData state after each scripted step. The tests cover
 * the chapter card (canvas state 4) before each stage, the starting hero, gold and bag, and how
 * fire dismisses map dialogs. They also cover scripted pans, NPCs, hints, wipes, effects and
 * timers, and stage changes through GameMap.args. Further tests cover the camera stopping at the
 * right edge, the landscape intro battles, and the ending that returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The story path: new game, map scripts, stage changes, the intro battles and the ending. */
public class StoryTest {
    @After public void stop() throws Exception { Phone.stop(); }

    @Test public void newGameShowsChapterCardThenMapOneWithStartingGoldAndItems() throws Exception {
        GameCanvas c = Phone.menu(false);
        Phone.press(-5);
        assertEquals("chapter card", 4, c.state);
        assertEquals(0, c.levelNo);
        Phone.enterStage();
        assertEquals(1, c.stageId);
        assertEquals(1, c.mapNo);
        // The hero starts on tile (14,9) as hero type 1 with 500 gold and items 0, 1 and 2, ten of
        // each.
        assertArrayEquals(new int[] {14, 9}, Phone.heroTile());
        assertEquals(1, ActionData.instance.heroType);
        assertEquals(500, ((Integer) Phone.get(GameCanvas.class, "gold")).intValue());
        assertEquals(3, c.bag.size());
        for (int i = 0; i < 3; i++) {
            Item item = (Item) c.bag.elementAt(i);
            assertEquals(i, item.itemId);
            assertEquals(10, item.count);
        }
    }

    @Test public void mapDialogShowsItsLinesAndFireDismissesThem() throws Exception {
        GameCanvas c = Phone.newGame();
        Phone.waitFor("dialog", new Phone.Check() { public boolean ok() { return Phone.canvas.dialogQueue.size() > 0; } });
        assertEquals("18 characters make two lines", 2, c.dialogQueue.size());
        DialogLine first = (DialogLine) c.dialogQueue.elementAt(0);
        // Each queued line carries a prefix before the text; highlightStart and highlightEnd mark
        // characters 3 to 6.
        assertEquals("0|天明，跟紧我，秦兵就在前", first.text);
        assertEquals(3, first.highlightStart);
        assertEquals(6, first.highlightEnd);
        assertEquals("29", c.speakerIds.elementAt(1));
        assertNotNull("portrait", c.portraits[29]);
        assertTrue(GameMap.needRedraw);
        // Key -4 leaves the queue as it is; -5 pops both entries because they belong to one
        // speaker, and needRedraw drops.
        Phone.press(-4);
        assertEquals("only fire advances", 2, c.dialogQueue.size());
        Phone.press(-5);
        assertEquals("one press pops both lines of one speaker", 0, c.dialogQueue.size());
        assertFalse(GameMap.needRedraw);
    }

    @Test public void scriptedEventsPlayAndEnd() throws Exception {
        GameCanvas c = Phone.newGame();
        // The camera's start is kept so the opening pan, which reaches at least 470, can be
        // checked to come back to it.
        int homeX = GameMap.cameraX;
        Phone.dismissDialogs();
        Phone.waitFor("pan away", new Phone.Check() { public boolean ok() { return GameMap.cameraX >= 470; } });
        Phone.openingDone();
        assertEquals("the pan came back", homeX, GameMap.cameraX);
        assertTrue(GameCanvas.messageText.indexOf("向右走，离开石门峡。") >= 0);
        Phone.walkRightTo(20);
        Phone.enterStage();
        Phone.winBattle();
        Phone.enterStage();
        // map 4: event NPC walks and acts, static NPC, dialog, key hint, notice
        assertEquals(1, GameMap.events.size());
        final NpcSprite npc = (NpcSprite) GameMap.events.elementAt(0);
        assertNotNull(GameMap.npcImages[0]);
        // Waits until the event NPC is within 6 px of column 14 (336 px) and has stopped moving.
        Phone.waitFor("NPC arrives", new Phone.Check() { public boolean ok() { return Math.abs(npc.x - 14 * 24) < 6 && !npc.moving; } });
        Phone.dismissDialogs();
        // Hint type 1 points at key -4 and comes with the merchant notice.
        Phone.waitFor("hint", new Phone.Check() { public boolean ok() { return Phone.canvas.hintType == 1; } });
        assertEquals(-4, c.hintKey);
        assertEquals("走到商人面前按5购物", c.noticeText);
        // the wipe at column 16 plays and ends, then the stage changes
        Phone.walkRightTo(16);
        // Reaching column 16 starts wipe type 1; transitioning clears by the time the canvas shows
        // the chapter card.
        assertTrue(c.transitioning);
        assertEquals(1, GameCanvas.transitionType);
        Phone.waitFor("wipe ends", new Phone.Check() { public boolean ok() { return Phone.canvas.state == 4; } });
        assertFalse(c.transitioning);
        Phone.enterStage();
        Phone.winBattle();
        Phone.enterStage();
        // map 6: fire effect, shake, timer that fires
        assertEquals(1, c.bulletList.size());
        // Map six starts with one effect at column 6 (144 px) and transition type 6.
        assertEquals(6 * 24, ((BattleEffect) c.bulletList.elementAt(0)).posX);
        assertEquals(6, GameCanvas.transitionType);
        Phone.waitFor("timer shown", new Phone.Check() { public boolean ok() { return GameMap.timerValue == 30; } });
        // The timer is first seen at 30 and must run down to 0 before the message appears.
        Phone.waitFor("timer fires", new Phone.Check() { public boolean ok() { return GameMap.timerValue == 0; } });
        assertTrue(GameCanvas.messageText.indexOf("机关城就在前方。") >= 0);
    }

    @Test public void scriptStageChangeShowsChapterCardAndLoadsTheStage() throws Exception {
        GameCanvas c = Phone.newGame();
        Phone.openingDone();
        Phone.walkRightTo(20);
        Phone.waitFor("card", new Phone.Check() { public boolean ok() { return Phone.canvas.state == 4; } });
        assertEquals(0, GameCanvas.flags[4]);
        assertEquals(1, c.levelNo);
        // args hold stage, map and entry column and row, as the stageId and mapNo checks after
        // each enterStage bear out.
        assertArrayEquals(new int[] {1, 1, 14, 10}, GameMap.args);
        Phone.enterStage();
        assertEquals(1, c.stageId);
        // In landscape the check holds at once; otherwise the reloaded stage must have set
        // phoneIntro.
        assertTrue("the reloaded stage starts intro battle 1", GameCanvas.landscape || Boolean.TRUE.equals(Phone.get(c, "phoneIntro")));
    }

    @Test public void aStageEnteredNearTheRightEdgeStopsTheViewAtTheEdge() throws Exception {
        Phone.newGame();
        Phone.openingDone();
        // Command 1 sends the hero to stage 1, map 1, tile (28,9). The camera stops at
        // mapPixelWidth - 240 so the last 240 px are in view, while the hero still stands in
        // column 28.
        Phone.map().runCommand(new int[] {1, 1, 1, 28, 9});
        Phone.enterStage();
        assertEquals(GameMap.mapPixelWidth - 240, GameMap.cameraX);
        assertEquals(28, Phone.heroTile()[0]);
    }

    @Test public void introBattlesAreLandscapeWithFourEnemiesAndVictoryLoadsTheNextMap() throws Exception {
        GameCanvas c = Phone.newGame();
        Phone.openingDone();
        Phone.walkRightTo(20);
        Phone.enterStage();
        // The first intro battle uses hero type 2 against four sprites, the first of type 14.
        assertEquals(2, ActionData.instance.heroType);
        assertEquals(4, c.sceneSprites.size());
        assertEquals(14, ((Sprite) c.sceneSprites.elementAt(0)).type);
        Phone.winBattle();
        // Winning leaves landscape, sets flag 4 to 1, returns to hero type 0 and queues stage 4,
        // map 2 at (5,10).
        assertFalse(GameCanvas.landscape);
        assertEquals(1, GameCanvas.flags[4]);
        assertEquals(0, ActionData.instance.heroType);
        assertArrayEquals(new int[] {4, 2, 5, 10}, GameMap.args);
        Phone.enterStage();
        assertEquals(4, c.stageId);
        assertEquals(2, c.mapNo);
        Phone.dismissDialogs();
        Phone.walkRightTo(16);
        Phone.waitFor("card", new Phone.Check() { public boolean ok() { return Phone.canvas.state == 4; } });
        Phone.enterStage();
        assertEquals(7, ((Sprite) c.sceneSprites.elementAt(0)).type);
        assertEquals(4, c.sceneSprites.size());
        // The second battle's scene clears the merchant hint and notice set on map four.
        assertEquals("walking past the merchant clears the hint", 0, c.hintType);
        assertEquals("and the notice", "", c.noticeText);
        Phone.winBattle();
        // This victory sets flag 5 to 11 and queues stage 6, map 1 at (2,7).
        assertEquals(11, GameCanvas.flags[5]);
        assertEquals(0, ActionData.instance.heroType);
        assertArrayEquals(new int[] {6, 1, 2, 7}, GameMap.args);
    }

    @Test public void endingPlaysAndReturnsToTheMainMenu() throws Exception {
        Phone.toMapFour();
        Phone.dismissDialogs();
        Phone.walkRightTo(16);
        Phone.waitFor("card", new Phone.Check() { public boolean ok() { return Phone.canvas.state == 4; } });
        Phone.enterStage();
        Phone.winBattle();
        Phone.enterStage();
        assertEquals(6, Phone.canvas.stageId);
        Phone.walkRightTo(12);
        // Column 12 of stage 6 sets flag 8 to 80, after which the canvas reaches state 2 with
        // GameScreen at state 1, subState 0.
        assertEquals(80, GameCanvas.flags[8]);
        Phone.waitFor("main menu", new Phone.Check() { public boolean ok() { return Phone.canvas.state == 2; } });
        assertEquals(1, GameScreen.state);
        assertEquals(0, GameScreen.subState);
    }
}
