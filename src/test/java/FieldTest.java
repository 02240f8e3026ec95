/*
 * Plays the game's field through TestPhone key presses, holds and update steps, and checks
 * GameScreen's static and per-screen state. newGame starts a game from MenuTest's menu past the
 * intro; face and talk put the player beside an NPC and fire at it; closeText keys through text
 * boxes until state 7 ends; hold keeps a key down for a number of updates. BattleTest reuses
 * newGame, talk and closeText. Some tests call GameScreen's collision, path, message and script
 * methods directly.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The field of issue 3 through GameCanvas and GameScreen: new game on map 1 (/maps/1.txt holds
 * the NPCs used here), walking, NPCs and their scripts, messages, the field menu, save and continue.
 */
public class FieldTest {
    /** 新游戏 from the menu, intro skipped: the player on map 1. */
    static GameScreen newGame() throws Exception {
        MenuScreen m = MenuTest.menu();
        // Choice 0 starts a new game; twelve paints move the intro along far enough for fire to
        // skip it.
        MenuTest.choose(m, 0);
        for (int i = 0; i < 12; i++) {
            TestPhone.paint();
        }
        TestPhone.key(-5);
        TestPhone.paint();
        TestPhone.steps(1);
        return (GameScreen) TestPhone.canvas.screen;
    }

    /** The player one tile left of NPC id, facing it. */
    static Mover face(GameScreen g, int id) {
        Mover n = g.findMover(id);
        // 16 pixels is one tile, and direction 1 faces right toward the NPC.
        g.currentLocation.posX = n.posX - 16;
        g.currentLocation.posY = n.posY;
        g.currentLocation.direction = 1;
        return n;
    }

    /** Fire on the NPC in front; the script's first line runs. */
    static void talk(GameScreen g, int id) {
        face(g, id);
        TestPhone.key(-5);
        TestPhone.steps(1);
    }

    /** Keys through the text boxes until none is open, then one update. */
    static void closeText() {
        // State 7 is an open text box; at most 20 rounds, with three steps before each key since
        // the box ignores early keys.
        for (int i = 0; i < 20 && GameScreen.screenState == 7; i++) {
            TestPhone.steps(3);
            TestPhone.paint();
            TestPhone.key(-5);
        }
        TestPhone.steps(1);
    }

    static void hold(int key, int ticks) {
        // Calling keyPressed and keyReleased on the canvas itself keeps the key down through all
        // the steps.
        TestPhone.canvas.keyPressed(key);
        TestPhone.steps(ticks);
        TestPhone.canvas.keyReleased(key);
    }

    @Test
    public void newGameWalksWithTheViewAndStopsAtTheTrees() throws Exception {
        GameScreen g = newGame();
        Mover p = g.currentLocation;
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
        assertEquals(1, g.currentMapId);
        assertEquals(192, p.posX);
        assertEquals(128, p.posY);
        // No story flag is set at the start.
        assertEquals(0, GameScreen.storyFlags);
        int cam = g.camX;
        // One step on the press, one an update while held.
        hold(-4, 5);
        assertEquals(216, p.posX);
        assertEquals(7, p.animState);
        // The camera follows by the same 24 pixels.
        assertEquals(cam + 24, g.camX);
        TestPhone.steps(2);
        assertEquals(216, p.posX);
        // Two more steps leave the position alone, and animState settles from 7 to 3 once the walk
        // ends.
        assertEquals(3, p.animState);
        // Key 2 walks up until the row of trees at the map's top blocks the box.
        hold(50, 40);
        // The box stops at 24 below the trees; direction 0 faces up.
        assertEquals(24, p.posY);
        assertEquals(0, p.direction);
        TestPhone.paint();
    }

    @Test
    public void wanderersWalkAndTurnButStandWhileTheMenuIsOpen() throws Exception {
        GameScreen g = newGame();
        Mover n = g.findMover(1);
        int x = n.posX;
        TestPhone.key(-7);
        assertEquals(GameScreen.FIELD_MENU, GameScreen.screenState);
        // With the field menu open, 100 steps leave NPC 1 in place.
        TestPhone.steps(100);
        assertEquals(x, n.posX);
        TestPhone.key(-7);
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
        TestPhone.steps(100);
        // Back on the field its x falls and its direction reads -1.
        assertTrue(n.posX < x);
        assertEquals(-1, n.direction);
    }

    @Test
    public void aQuestionsAnswerPicksTheScriptThatFollows() throws Exception {
        GameScreen g = newGame();
        talk(g, 2);
        // Talking turns NPC 2 toward the player on its left, direction -1.
        assertEquals(-1, g.findMover(2).direction);
        assertEquals(8, GameScreen.screenState);
        // The box ignores keys in its first updates.
        TestPhone.key(-6);
        assertEquals(8, GameScreen.screenState);
        TestPhone.steps(3);
        TestPhone.paint();
        // The left soft key picks yes, and the story text opens in state 7.
        TestPhone.key(-6);
        TestPhone.steps(1);
        assertEquals(7, GameScreen.screenState);
        assertTrue(GameScreen.textLines[0].startsWith("从前"));
        closeText();
        assertEquals(GameScreen.FIELD, GameScreen.screenState);

        talk(g, 2);
        TestPhone.steps(3);
        // The right soft key picks no, whose script shows its own line.
        TestPhone.key(-7);
        TestPhone.steps(1);
        assertEquals("那就下次吧。", GameScreen.textLines[0]);
        closeText();
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
    }

    @Test
    public void textTypesOutPagesAndClosesWithAKey() throws Exception {
        GameScreen g = newGame();
        // showTextNow remembers FIELD in lastState so closing returns there.
        GameScreen.showTextNow("一二三四五六七八&2&3&4&5", null);
        assertEquals(GameScreen.FIELD, GameScreen.lastState);
        TestPhone.steps(3);
        assertEquals(6, GameScreen.typed);
        TestPhone.key(-5);
        // Three steps typed 6 characters; fire finishes the page at 11.
        assertEquals(11, GameScreen.typed);
        TestPhone.steps(3);
        TestPhone.key(-5);
        // The next fire moves textPage to 4 and starts typing again from 0.
        assertEquals(4, GameScreen.textPage);
        assertEquals(0, GameScreen.typed);
        TestPhone.paint();
        closeText();
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
        // Closing the last page clears textLines.
        assertNull(GameScreen.textLines);
    }

    @Test
    public void anNpcWalksAroundTheWallAndTheScriptWaitsForIt() throws Exception {
        GameScreen g = newGame();
        // NPC 3's script walks it to a spot past a wall and waits for it to arrive.
        talk(g, 3);
        assertTrue(GameScreen.textLines[0].startsWith("看我"));
        closeText();
        Mover n = g.findMover(3);
        int minX = n.posX;
        for (int i = 0; i < 300 && GameScreen.screenState == GameScreen.SCRIPT; i++) {
            TestPhone.steps(1);
            // Each step checks that NPC 3's 14-pixel box, centred by the 7-pixel offset, touches
            // no blocker.
            assertEquals(0, g.blockerAt(n.posX - 7, n.posY - 7, 14, 14, n));
            minX = Math.min(minX, n.posX);
        }
        assertEquals(7, GameScreen.screenState);
        assertTrue(GameScreen.textLines[0].startsWith("我到了"));
        // It ends at tile column 18, row 19.
        assertEquals(18 * 16, n.posX);
        assertEquals(19 * 16, n.posY);
        // The wall covers columns 15 to 21 of row 17.
        assertTrue(minX <= 14 * 16);
        closeText();
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
        // Sixteen steps west along the open row 16, with no detour.
        assertEquals(16, new PathFinder(g, n).findPath(18, 16, 2, 16).length);
    }

    @Test
    public void anItemIsGivenAndAGeneralJoinsOnce() throws Exception {
        GameScreen g = newGame();
        int party = g.allGenerals.size();
        // Two rounds with NPC 4 and 5 give the same results: the item and the join happen only
        // once.
        for (int k = 0; k < 2; k++) {
            talk(g, 4);
            closeText();
            talk(g, 5);
            closeText();
            assertEquals(GameScreen.FIELD, GameScreen.screenState);
            assertEquals(1, g.bag.size());
            assertEquals(1, ((Item) g.bag.elementAt(0)).itemId);
            assertEquals(2, ((Item) g.bag.elementAt(0)).count);
            assertEquals(party + 1, g.allGenerals.size());
        }
        // Bit 6 is set by NPC 4's item and bit 7 by NPC 5's join.
        assertEquals(1 << 6 | 1 << 7, GameScreen.storyFlags);
    }

    @Test
    public void queuedMessagesShowOneAfterAnotherWhilePlayGoesOn() throws Exception {
        GameScreen g = newGame();
        g.queueMessage("一");
        g.queueMessage("二");
        TestPhone.paint();
        // Holding left for 20 updates moves 21 times at 4 pixels, counting the press.
        hold(-3, 20);
        TestPhone.paint();
        // Both messages are still queued after those 20 steps.
        assertEquals(2, g.messageQueue.size());
        assertEquals(192 - 4 * 21, g.currentLocation.posX);
        TestPhone.steps(21);
        TestPhone.paint();
        // 21 steps later the first message is gone.
        assertEquals("二", g.messageQueue.elementAt(0));
        TestPhone.steps(41);
        TestPhone.paint();
        // 41 steps after that the second is gone too.
        assertEquals(0, g.messageQueue.size());
    }

    @Test
    public void fieldMenuOpensSettingsAndTheBagAndClosesWithTheRightKey() throws Exception {
        newGame();
        TestPhone.key(-7);
        TestPhone.paint();
        TestPhone.key(-1);
        TestPhone.key(-1);
        // Two ups and fire in the field menu open settings, state 80; the right soft key goes back
        // to the menu.
        TestPhone.key(-5);
        assertEquals(80, GameScreen.screenState);
        TestPhone.paint();
        TestPhone.key(-7);
        assertEquals(GameScreen.FIELD_MENU, GameScreen.screenState);
        TestPhone.key(-2);
        TestPhone.key(-2);
        TestPhone.key(-5);
        assertEquals(GameScreen.BAG, GameScreen.screenState);
        // The bag's entry in actionLog names state 12, which popScreen unwinds.
        assertEquals("12@0", GameScreen.actionLog.lastElement());
        GameScreen.popScreen();
        TestPhone.key(-7);
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
    }

    @Test
    public void saveThenContinueRestoresPlaceFacingPartyBagAndProgress() throws Exception {
        // Deleting the store makes continue read only the save this test writes.
        RecordStore.deleteRecordStore(GameCanvas.saveName + "Game");
        GameScreen g = newGame();
        talk(g, 4);
        closeText();
        hold(52, 3);
        // Key 4 and then one update of up leave the player facing up, direction 0, which the save
        // must keep.
        hold(-1, 1);
        int x = g.currentLocation.posX;
        int y = g.currentLocation.posY;
        int party = g.allGenerals.size();
        // Field menu, up, fire: the save entry.
        TestPhone.key(-7);
        TestPhone.key(-1);
        TestPhone.key(-5);
        assertEquals("存档成功", g.messageQueue.lastElement());

        MenuScreen m = MenuTest.menu();
        // Choice 1 continues from the save.
        MenuTest.choose(m, 1);
        GameScreen h = (GameScreen) TestPhone.canvas.screen;
        assertNotSame(g, h);
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
        assertEquals(1, h.currentMapId);
        assertEquals(x, h.currentLocation.posX);
        assertEquals(y, h.currentLocation.posY);
        assertEquals(0, h.currentLocation.direction);
        // Only NPC 4 was talked to, so only bit 6 returns.
        assertEquals(1 << 6, GameScreen.storyFlags);
        assertEquals(party, h.allGenerals.size());
        assertEquals(2, ((Item) h.bag.elementAt(0)).count);
        // The restored player is among movers, so it takes part in collision as before.
        assertTrue(h.movers.contains(h.currentLocation));
        TestPhone.steps(1);
        TestPhone.paint();
    }

    @Test
    public void collisionKeepsBoxesOffBlockingTilesOtherMoversAndTheMapEdge() throws Exception {
        GameScreen g = newGame();
        Mover p = g.currentLocation;
        // blockerAt returns 1 for a blocking tile or the map edge, 2 for another mover's box and 0
        // when clear.
        assertEquals(1, g.blockerAt(15 * 16, 17 * 16, 14, 14, p)); // wall
        assertEquals(1, g.blockerAt(20 * 16, 3 * 16, 14, 14, p)); // water
        assertEquals(0, g.blockerAt(20 * 16, 7 * 16, 14, 14, p)); // grass
        assertEquals(1, g.blockerAt(-1, 100, 14, 14, p));
        assertEquals(1, g.blockerAt(400, 100, 17, 14, p));
        Mover n = g.findMover(2);
        assertEquals(2, g.blockerAt(n.posX, n.posY, 4, 4, p));
        // The same box checked for NPC 2 itself is clear: a mover never blocks itself.
        assertEquals(0, g.blockerAt(n.posX, n.posY, 4, 4, n));
        // A box 7 px below (18, 16) reaches row 17 after 3 px more.
        assertEquals(0, g.checkMove(2, 2, 18 * 16, 16 * 16 + 7, p));
        // Moving 2 pixels stays clear; 4 pixels reaches the wall row.
        assertEquals(1, g.checkMove(2, 4, 18 * 16, 16 * 16 + 7, p));
        // Moving toward NPC 2 from the tile on its left returns 2.
        assertEquals(2, g.checkMove(1, 4, n.posX - 16, n.posY, p));
    }

    @Test
    public void aConfirmedQuestionHandsItsKeyBackWithBusy2() throws Exception {
        GameScreen g = newGame();
        g.resetFocus(-7);
        GameScreen.showMessage("?");
        TestPhone.steps(3);
        // The left soft key closes the question, and the field stays.
        TestPhone.key(-6);
        assertEquals(GameScreen.FIELD, GameScreen.screenState);

        GameScreen.showMessage("?");
        g.resetFocus(-7);
        TestPhone.steps(3);
        // No does not replay the stored key, so the field stays and questionConfirmed is false.
        TestPhone.key(-7);
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
        assertFalse(GameScreen.questionConfirmed);

        GameScreen.showMessage("?");
        g.resetFocus(-7);
        TestPhone.steps(3);
        TestPhone.paint();
        TestPhone.key(-5);
        // -7 went to the field again: it opened the field menu.
        assertEquals(GameScreen.FIELD_MENU, GameScreen.screenState);
        // Once the key has been handed back, the flag is cleared again.
        assertFalse(GameScreen.questionConfirmed);
    }

    @Test
    public void popScreenUnwindsTheActionLog() throws Exception {
        newGame();
        GameScreen.actionLog.removeAllElements();
        GameScreen.actionLog.addElement("1@0");
        GameScreen.actionLog.addElement("12@0");
        GameScreen.screenState = 17;
        // Each pop restores the state written before the @ of the entry it unwinds.
        GameScreen.popScreen();
        assertEquals(12, GameScreen.screenState);
        GameScreen.popScreen();
        assertEquals(1, GameScreen.screenState);
        // With the log down to its first entry, popScreen keeps state 1.
        GameScreen.popScreen();
        assertEquals(1, GameScreen.screenState);
    }

    @Test
    public void aCommandRunsItsScriptAndAMissingScriptLeavesTheField() throws Exception {
        GameScreen g = newGame();
        // Command(37, 4) runs a script whose first line is the same no-answer text NPC 2 gives.
        g.runCommand(new Command(37, 4));
        TestPhone.steps(1);
        assertEquals("那就下次吧。", GameScreen.textLines[0]);
        closeText();
        // Script 98 does not exist, and starting it leaves the screen on the field.
        g.startScript(98);
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
    }
}
