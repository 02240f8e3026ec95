/*
 * Plays the four mini-games from their NPCs on map 1 by pressing keys and stepping the phone, and
 * tests the ambush game's Tank and AmbushRunner directly. play() faces NPC 300-303, fires, checks
 * that the rules text ends with the start prompt, then closes it into MINI_GAME with g.miniGame
 * set. back() checks that miniGame is cleared, then that the player stands on map 1 at y 192,
 * direction 1, with the result script's text. Tests force each outcome by writing a game's
 * counters and clock, so the result does not hang on random spawns. Static counters such as
 * AmbushGameScreen.escapedCount are set by the tests that read them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The four mini-games, started from their NPCs on map 1 (/maps/1.txt, scripts 300-311) through
 * GameScreen, and their rules.
 */
public class MiniGameTest {
    /** A new game; fire on mini-game NPC id from the tile left of it; the rules shown, then closed. */
    static GameScreen play(int npc) throws Exception {
        GameScreen g = FieldTest.newGame();
        FieldTest.face(g, npc);
        // Copies the location into currentX/Y so both agree before the fire key.
        g.currentX = g.currentLocation.posX;
        g.currentY = g.currentLocation.posY;
        TestPhone.key(-5);
        TestPhone.steps(1);
        // The rules appear in state 7 with lastState already MINI_GAME, so closing the text enters
        // the game.
        assertEquals(7, GameScreen.screenState);
        assertEquals(GameScreen.MINI_GAME, GameScreen.lastState);
        assertTrue(text().endsWith("确认键开始游戏!"));
        TestPhone.paint();
        FieldTest.closeText();
        assertEquals(GameScreen.MINI_GAME, GameScreen.screenState);
        return g;
    }

    /**
     * Joins the text lines without separators, so wrapped text compares as one string.
     */
    static String text() {
        String t = "";
        for (int i = 0; i < GameScreen.textLines.length; i++) {
            t += GameScreen.textLines[i];
        }
        return t;
    }

    /** The game is over: its last word closed, the player stands on map 1 where it began and script id says said. */
    static void back(GameScreen g, int x, int script, String said) {
        assertNull(g.miniGame);
        assertFalse(g.fastMode);
        // If the result text is still open in state 8, it is painted, given three steps and
        // confirmed; after that, the result script's own line must show.
        if (GameScreen.screenState == 8) {
            TestPhone.paint();
            TestPhone.steps(3);
            TestPhone.key(-5);
        }
        TestPhone.steps(1);
        assertEquals(script, g.scriptId);
        assertEquals(said, text());
        assertEquals(1, g.currentMapId);
        // Each NPC's spot lies 32 px further right than the last: 48, 80, 112, 144.
        assertEquals(x, g.currentLocation.posX);
        assertEquals(192, g.currentLocation.posY);
        assertEquals(1, g.currentLocation.direction);
        // The map's NPCs are present again, checked through 300.
        assertNotNull(g.findMover(300));
        TestPhone.paint();
        FieldTest.closeText();
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
    }

    static void stepUntilOver(GameScreen g, int max) {
        // Steps until the game clears itself or max steps pass; callers check the result.
        for (int i = 0; i < max && g.miniGame != null; i++) {
            TestPhone.steps(1);
        }
    }

    /** Updates the catching game until a chaser stands with some time left, past its flash. */
    static Chaser live(StageScreen s) {
        // Up to 400 steps. A chaser qualifies when it is alive, not in slot 10 (the state a chaser
        // takes when its time runs out, see aChaserRunsOutFlashesAndIsGone), and has more than 30
        // ticks left, which leaves room for the test.
        for (int i = 0; i < 400; i++) {
            TestPhone.steps(1);
            for (int j = 0; j < s.chasers.size(); j++) {
                Chaser c = (Chaser) s.chasers.elementAt(j);
                if (c.alive && c.mover.slot != 10 && c.timer > 30) {
                    return c;
                }
            }
        }
        return null;
    }

    @Test
    public void ambushTankMovesAimsAndShootsAndTheClockWins() throws Exception {
        GameScreen g = play(300);
        AmbushGameScreen a = (AmbushGameScreen) g.miniGame;
        // Confirm and cancel ids are the win and loss scripts, 301 and 302, that back() later
        // checks.
        assertEquals(301, PauseMenu.dialog.confirmId);
        assertEquals(302, PauseMenu.dialog.cancelId);
        assertEquals(40, a.escapeLimit);
        Tank t = a.shooter;
        int x = t.cursorX, y = t.bodyY;
        // One press each: the aim moves 6 px left and the body 2 px down.
        TestPhone.key(-3);
        TestPhone.key(-2);
        assertEquals(x - 6, t.cursorX);
        assertEquals(y + 2, t.bodyY);
        // Firing starts a shot, which stays active for one cycle of the shot clip.
        TestPhone.key(-5);
        assertTrue(t.hitActive);
        // A runner in the aim while the shot plays falls where it was.
        AmbushRunner e = a.enemies[0];
        // The runner is put in the aim's row and onto its x, so the next step's hit test finds it.
        e.restart(t.cursorY, 0);
        e.posX = t.cursorX;
        TestPhone.steps(1);
        assertFalse(e.running);
        assertEquals(1, a.hitList.size());
        // A runner that reaches the tank's body is crushed: the blood plays its two frames once.
        e.restart(t.bodyY + t.bodyBox.offsetY + t.bodyBox.height / 2, 0);
        e.posX = t.bodyX + t.bodyBox.offsetX + t.bodyBox.width / 2;
        TestPhone.steps(1);
        TestPhone.paint();
        assertTrue(a.bloodShowing);
        // Two more steps end the two-frame blood.
        TestPhone.steps(2);
        TestPhone.paint();
        assertFalse(a.bloodShowing);
        // The clock drops one per step, and over 80 steps some runner has entered the screen (posX
        // > 0).
        int time = a.timeLeft;
        TestPhone.steps(80);
        assertEquals(time - 80, a.timeLeft);
        boolean ran = false;
        for (int i = 0; i < a.enemies.length; i++) {
            ran |= a.enemies[i].running && a.enemies[i].posX > 0;
        }
        assertTrue(ran);
        // Time running out with 3 escaped is a win, so back() reads script 301's line.
        a.timeLeft = 1;
        AmbushGameScreen.escapedCount = 3;
        TestPhone.steps(1);
        assertEquals("你成功了完成歼灭任务", text());
        back(g, 48, 301, "坦克兵:敌人没能跑掉几个, 干得好!");
    }

    @Test
    public void minesweeperToursTheFieldThenDefusesUnderTheWalker() throws Exception {
        GameScreen g = play(301);
        MineSweeperScreen m = (MineSweeperScreen) g.miniGame;
        Mover w = m.mine;
        // most records how far right currentX gets while mines are planted.
        int wx = w.posX, most = 0;
        // Keys are ignored while planting, so the walker stays put.
        TestPhone.key(-4);
        assertEquals(wx, w.posX);
        for (int i = 0; i < 500 && m.planting; i++) {
            TestPhone.steps(1);
            most = Math.max(most, g.currentX);
        }
        // Planting toured the field to within 8 of its right edge; afterwards the view follows the
        // walker, and one press moves it 4 px.
        assertFalse(m.planting);
        assertTrue(most > g.map.mapWidth - 8);
        assertEquals(w.posX, g.currentX);
        assertEquals(w.posY, g.currentY);
        TestPhone.key(-4);
        assertEquals(wx + 4, w.posX);
        int[] c = m.mineCells[0];
        // Puts the walker in the middle of the first mine's 16 px cell.
        w.posX = c[0] * 16 + 8;
        w.posY = c[1] * 16 + 8;
        // The same offset is taken off both axes to reach the cell's corner on screen, where a
        // mine colour must show.
        int off = (GameScreen.visibleCols * 16 - 240) / 2;
        int red = MenuTest.pixel(TestPhone.paint(), c[0] * 16 - g.camX - off, c[1] * 16 - g.camY - off);
        assertTrue(red == 0xff0000 || red == 0xfafad2 || red == 0xee0000);
        // Two confirms defuse the mine under the walker: the count rises, the message is queued,
        // and the cell's third field becomes 1.
        TestPhone.key(-5);
        TestPhone.key(-5);
        assertEquals(1, m.defusedCount);
        assertEquals(1, c[2]);
        assertTrue(g.messageQueue.contains("已拆了1地雷"));
        // Time up: the rest explode, none is defused any more, then the 15 that the rules ask for win.
        m.defusedCount = 15;
        m.timeLeft = 1;
        TestPhone.steps(2);
        c = m.mineCells[1];
        w.posX = c[0] * 16 + 8;
        w.posY = c[1] * 16 + 8;
        // Confirming on another mine after time is up leaves the count at 15.
        TestPhone.key(-5);
        assertEquals(15, m.defusedCount);
        TestPhone.paint();
        stepUntilOver(g, 30);
        assertEquals("恭喜你,顺利完成任务!", text());
        back(g, 80, 304, "工兵:地雷拆得干干净净, 路通了!");
    }

    @Test
    public void catchingCatchesAChaserByStandingOnItUpToTheGoal() throws Exception {
        GameScreen g = play(302);
        StageScreen s = (StageScreen) g.miniGame;
        // Fifteen catches win.
        assertEquals(15, s.goalCount);
        Mover h = s.hunter.mover;
        int x = h.posX;
        TestPhone.key(-3);
        // One press moves the hunter 4 px.
        assertEquals(x - 4, h.posX);
        for (int k = 0; k < 2; k++) {
            // In the first round the catch counts and queues a message, then the count is set one
            // short of the goal, so the second catch wins.
            Chaser c = live(s);
            int timer = c.timer;
            TestPhone.steps(1);
            assertEquals(timer - 1, c.timer);
            // Only this chaser stays listed, so after a paint it is the target of a hunter
            // standing 6 px right of it and 6 px up.
            s.chasers.removeAllElements();
            s.chasers.addElement(c);
            h.posX = c.mover.posX + 6;
            h.posY = c.mover.posY - 6;
            TestPhone.paint();
            assertSame(c, s.target);
            TestPhone.key(-5);
            // A caught chaser leaves the list at once.
            assertFalse(s.chasers.contains(c));
            if (k == 0) {
                assertEquals(1, s.caughtCount);
                assertTrue(g.messageQueue.contains("抓住一个!"));
                s.caughtCount = s.goalCount - 1;
            }
        }
        assertEquals("恭喜你,顺利完成任务!", text());
        back(g, 112, 307, "村长:汉奸都抓住了, 多谢你!");
    }

    @Test
    public void sniperShootsWalkersFromBelowAndFireAtTheTargetWins() throws Exception {
        GameScreen g = play(303);
        MissionScreen s = (MissionScreen) g.miniGame;
        Mover me = s.shooter.sprite;
        // The shooter starts at y 350 facing direction 0. After 30 steps the first unit walks in
        // direction 2 and is past y 40.
        assertEquals(350, me.posY);
        assertEquals(0, me.direction);
        TestPhone.steps(30);
        SpriteSlot u = (SpriteSlot) s.units.elementAt(0);
        assertEquals(2, u.sprite.direction);
        assertTrue(u.sprite.posY > 40);
        int x = me.posX;
        TestPhone.key(-3);
        assertEquals(x - 4, me.posX);
        // Keys -4 and 54 each move 4 px right, so x ends 4 px right of the start.
        TestPhone.key(-4);
        TestPhone.key(54);
        assertEquals(x + 4, me.posX);
        // The unit is placed 4 px left of the shooter and 60 px above it. Firing adds one effect,
        // and the kill lands within 40 steps.
        u.sprite.posX = me.posX - 4;
        u.sprite.posY = me.posY - 60;
        TestPhone.key(-5);
        assertEquals(1, s.effects.size());
        for (int i = 0; i < 40 && s.killCount == 0; i++) {
            TestPhone.steps(1);
            TestPhone.paint();
        }
        assertEquals(1, s.killCount);
        assertFalse(s.units.contains(u));
        assertTrue(g.messageQueue.contains("已干掉了1敌人"));
        // At the kill target, one shot wins at once.
        s.killCount = s.killTarget;
        TestPhone.key(-5);
        assertEquals("恭喜你,顺利完成任务!", text());
        back(g, 144, 310, "狙击手:好枪法, 敌人都被打退了!");
    }

    /**
     * Reads timeLeft from whichever of the four game types is running, since each keeps its own
     * field.
     */
    static int clock(PauseMenu p) {
        return p instanceof AmbushGameScreen ? ((AmbushGameScreen) p).timeLeft : p instanceof MineSweeperScreen ? ((MineSweeperScreen) p).timeLeft
                : p instanceof StageScreen ? ((StageScreen) p).timeLeft : ((MissionScreen) p).timeLeft;
    }

    @Test
    public void eachGamePausesAndLeavingAsksFirstAndCountsAsALoss() throws Exception {
        // Loss script ids and the line each speaker says, for NPCs 300-303 in order.
        int[] lose = {302, 305, 308, 311};
        String[] said = {"坦克兵:敌人跑掉太多了, 再来一次吧。", "工兵:地雷没拆完, 再来一次吧。", "村长:汉奸跑掉了, 再来一次吧。", "狙击手:时间到了, 再来一次吧。"};
        for (int k = 0; k < 4; k++) {
            GameScreen g = play(300 + k);
            PauseMenu p = g.miniGame;
            // The minesweeper first waits out its planting tour, when keys are ignored.
            for (int i = 0; i < 500 && k == 1 && ((MineSweeperScreen) p).planting; i++) {
                TestPhone.steps(1);
            }
            // Pausing shows the menu and holds the clock for 5 steps; confirming 继续游戏 resumes the
            // game.
            TestPhone.key(-6);
            assertTrue(p.visible);
            int time = clock(p);
            TestPhone.steps(5);
            assertEquals(time, clock(p));
            assertEquals("继续游戏", p.options[0]);
            assertEquals("退出游戏", p.options[1]);
            TestPhone.paint();
            TestPhone.key(-5);
            assertFalse(p.visible);
            // Back, down to 退出游戏 and confirm asks in state 8, and back there returns to the same
            // game. With the menu still on 退出游戏, a confirm asks again, a second accepts, and the
            // game counts as lost.
            TestPhone.key(-7);
            TestPhone.key(-2);
            TestPhone.key(-5);
            assertEquals(8, GameScreen.screenState);
            TestPhone.paint();
            TestPhone.steps(3);
            TestPhone.key(-7);
            assertEquals(GameScreen.MINI_GAME, GameScreen.screenState);
            assertSame(p, g.miniGame);
            TestPhone.key(-5);
            TestPhone.steps(3);
            TestPhone.key(-5);
            back(g, 48 + 32 * k, lose[k], said[k]);
        }
    }

    @Test
    public void minesLieOnlyOnFreeSafeCellsOneToACell() throws Exception {
        GameScreen g = play(301);
        MineSweeperScreen m = (MineSweeperScreen) g.miniGame;
        // Grass marked -98 and the blocking fence are no place for a mine; the sand inside is.
        assertFalse(m.isSafeCell(0, 0));
        assertFalse(m.isSafeCell(2, 5));
        assertTrue(m.isSafeCell(3, 3));
        assertTrue(m.isSafeCell(14, 12));
        int safe = 0;
        for (int c = 0; c < g.map.columns; c++) {
            for (int r = 0; r < g.map.rows; r++) {
                safe += m.isSafeCell(c, r) ? 1 : 0;
            }
        }
        // The map has 120 cells that pass isSafeCell, and they hold 45 mines. Each mine lies on
        // such a cell, is not yet defused, and shares its cell with no other.
        assertEquals(120, safe);
        assertEquals(45, m.mineCells.length);
        for (int i = 0; i < m.mineCells.length; i++) {
            assertTrue(m.isSafeCell(m.mineCells[i][0], m.mineCells[i][1]));
            assertEquals(0, m.mineCells[i][2]);
            for (int j = 0; j < i; j++) {
                assertFalse(m.mineCells[i][0] == m.mineCells[j][0] && m.mineCells[i][1] == m.mineCells[j][1]);
            }
        }
    }

    @Test
    public void aChaserRunsOutFlashesAndIsGone() throws Exception {
        GameScreen g = play(302);
        StageScreen s = (StageScreen) g.miniGame;
        assertTrue(s.hunter.alive);
        Chaser c = live(s);
        // With one tick left, the chaser dies on the next step and takes slot 10. It stays listed
        // until its flash ends, within 40 steps.
        c.timer = 1;
        TestPhone.steps(1);
        assertFalse(c.alive);
        assertEquals(10, c.mover.slot);
        assertTrue(s.chasers.contains(c));
        // Too late: standing on it catches nothing.
        s.chasers.removeAllElements();
        s.chasers.addElement(c);
        s.hunter.mover.posX = c.mover.posX;
        s.hunter.mover.posY = c.mover.posY;
        TestPhone.paint();
        TestPhone.key(-5);
        assertEquals(0, s.caughtCount);
        for (int i = 0; i < 40 && s.chasers.contains(c); i++) {
            TestPhone.steps(1);
        }
        assertFalse(s.chasers.contains(c));
    }

    @Test
    public void winAndLossConditions() throws Exception {
        // Ambush: the escape limit loses; running out of time wins, checked first.
        GameScreen g = play(300);
        AmbushGameScreen a = (AmbushGameScreen) g.miniGame;
        // Forty escaped reaches escapeLimit.
        AmbushGameScreen.escapedCount = 40;
        TestPhone.steps(1);
        assertEquals("你放走了40敌人,任务失败", text());
        back(g, 48, 302, "坦克兵:敌人跑掉太多了, 再来一次吧。");
        g = play(300);
        a = (AmbushGameScreen) g.miniGame;
        a.timeLeft = 1;
        AmbushGameScreen.escapedCount = 40;
        TestPhone.steps(1);
        back(g, 48, 301, "坦克兵:敌人没能跑掉几个, 干得好!");

        // Minesweeper: 14 defused when time is up is not enough.
        g = play(301);
        MineSweeperScreen m = (MineSweeperScreen) g.miniGame;
        // Planting is cut short so the clock runs at once.
        m.planting = false;
        m.defusedCount = 14;
        m.timeLeft = 1;
        stepUntilOver(g, 40);
        assertEquals("你失败了", text());
        back(g, 80, 305, "工兵:地雷没拆完, 再来一次吧。");

        // Catching: time up before the goal loses.
        g = play(302);
        StageScreen s = (StageScreen) g.miniGame;
        // One short of the goal, two steps end the clock.
        s.caughtCount = s.goalCount - 1;
        s.timeLeft = 2;
        TestPhone.steps(2);
        assertEquals("你失败了!", text());
        back(g, 112, 308, "村长:汉奸跑掉了, 再来一次吧。");

        // Sniper: fire short of the target goes on; time up loses.
        g = play(303);
        MissionScreen ms = (MissionScreen) g.miniGame;
        ms.killCount = ms.killTarget - 1;
        // Firing one short of killTarget keeps the same game running.
        TestPhone.key(-5);
        assertSame(ms, g.miniGame);
        ms.timeLeft = 2;
        TestPhone.steps(2);
        assertEquals("你失败了!", text());
        back(g, 144, 311, "狙击手:时间到了, 再来一次吧。");
    }

    @Test
    public void bossClampsAndHitBox() throws Exception {
        TestPhone.start();
        // A Tank on its own. The aim's x is held between 0 and width minus bodyWidth, and the
        // body's y between bodyBox.height plus 3/8 of the height and 13/16 of it. The aim's y
        // follows at bodyY + offsetY + 8.
        Tank b = new Tank();
        int w = GameScreen.canvas.getWidth();
        int h = GameScreen.canvas.getHeight();
        b.moveCursorX(-500);
        assertEquals(0, b.cursorX);
        b.moveCursorX(500);
        assertEquals(w - b.bodyWidth, b.cursorX);
        b.moveBodyY(-500);
        assertEquals(b.bodyBox.height + h * 3 / 8, b.bodyY);
        b.moveBodyY(500);
        assertEquals(h * 13 / 16, b.bodyY);
        assertEquals(b.bodyY + b.bodyBox.offsetY + 8, b.cursorY);

        // The body's box is strict: inside hits (and stops the snow), its edge misses.
        int left = b.bodyX + b.bodyBox.offsetX, top = b.bodyY + b.bodyBox.offsetY;
        // scrollSpeed is set first so the test can see whether a hit zeroes it.
        AmbushGameScreen.scrollSpeed = 6;
        assertFalse(b.hitTest(left, top + 5));
        assertEquals(6, AmbushGameScreen.scrollSpeed);
        assertTrue(b.hitTest(left + 1, top + 1));
        assertEquals(0, AmbushGameScreen.scrollSpeed);
        assertFalse(b.hitTest(left + b.bodyBox.width, top + 5));

        // The aim hits only while a shot plays; the shot lasts one cycle of the tank's clip 0.
        b.moveCursorX(-500);
        // Before a shot this aim point misses; during a shot a point 20 px right of cursorX hits
        // and one 30 px right misses.
        assertFalse(b.hitTest(b.cursorX + 20, b.cursorY));
        b.triggerHit();
        assertTrue(b.hitActive);
        assertTrue(b.hitTest(b.cursorX + 20, b.cursorY));
        assertFalse(b.hitTest(b.cursorX + 30, b.cursorY));
        // One update per frame of clip 0 ends the shot and resets bodyFrame to 0.
        for (int i = 0; i < Animation.frameCount(b.bodyAnim, 0); i++) {
            b.updateAnimation();
        }
        assertFalse(b.hitActive);
        assertEquals(0, b.bodyFrame);
        assertFalse(b.hitTest(b.cursorX + 20, b.cursorY));
        b.release();
    }

    @Test
    public void ambushRunnerRunsAcrossAndCountsOnceWhenGone() throws Exception {
        TestPhone.start();
        int w = GameScreen.canvas.getWidth();
        // Before restart the runner idles at x -16 and update leaves it there.
        AmbushRunner f = new AmbushRunner(150, 1);
        AmbushGameScreen.escapedCount = 0;
        f.update(2);
        assertEquals(-16, f.posX);
        f.restart(200, 0);
        assertTrue(f.running);
        // On each step the runner is still in play, escapedCount has not changed, and its frame is
        // 0 or 1.
        int steps = 0;
        while (f.running) {
            assertEquals(0, AmbushGameScreen.escapedCount);
            f.update(2);
            steps++;
            assertTrue(f.frame < 2);
        }
        // It runs 4 px a step until wholly past the right edge, then counts as escaped once.
        assertEquals((w + 8 + 16) / 4 + 1, steps);
        assertEquals(1, AmbushGameScreen.escapedCount);
        f.update(2);
        assertEquals(1, AmbushGameScreen.escapedCount);

        // A runner that is hit stops at once and never counts.
        f.restart(200, 1);
        // stop puts it back at -16 with frame 0, and after a hundred more updates the count is
        // still 1.
        f.update(2);
        f.stop();
        assertFalse(f.running);
        assertEquals(-16, f.posX);
        assertEquals(0, f.frame);
        for (int i = 0; i < 100; i++) {
            f.update(2);
        }
        assertEquals(1, AmbushGameScreen.escapedCount);
    }
}
