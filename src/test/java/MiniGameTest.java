import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The four mini-games, started from their NPCs on map 1 through GameScreen, and their rules.
 */
public class MiniGameTest {

    @Test
    public void bossClampsAndHitBox() throws Exception {
        TestPhone.start();
        Boss b = new Boss();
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
        AmbushGameScreen.scrollSpeed = 6;
        assertFalse(b.hitTest(left, top + 5));
        assertEquals(6, AmbushGameScreen.scrollSpeed);
        assertTrue(b.hitTest(left + 1, top + 1));
        assertEquals(0, AmbushGameScreen.scrollSpeed);
        assertFalse(b.hitTest(left + b.bodyBox.width, top + 5));

        // The aim hits only while a shot plays; the shot lasts one cycle of the tank's clip 0.
        b.moveCursorX(-500);
        assertFalse(b.hitTest(b.cursorX + 20, b.cursorY));
        b.triggerHit();
        assertTrue(b.hitActive);
        assertTrue(b.hitTest(b.cursorX + 20, b.cursorY));
        assertFalse(b.hitTest(b.cursorX + 30, b.cursorY));
        for (int i = 0; i < Animation.frameCount(b.bodyAnim, 0); i++) {
            b.updateAnimation();
        }
        assertFalse(b.hitActive);
        assertEquals(0, b.bodyFrame);
        assertFalse(b.hitTest(b.cursorX + 20, b.cursorY));
        b.release();
    }

    @Test
    public void flashEffectRunsAcrossAndCountsOnceWhenGone() throws Exception {
        TestPhone.start();
        int w = GameScreen.canvas.getWidth();
        FlashEffect f = new FlashEffect(150, 1);
        AmbushGameScreen.escapedCount = 0;
        f.update(2);
        assertEquals(-16, f.offsetX);
        f.restart(200, 0);
        assertTrue(f.running);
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
        f.update(2);
        f.stop();
        assertFalse(f.running);
        assertEquals(-16, f.offsetX);
        assertEquals(0, f.frame);
        for (int i = 0; i < 100; i++) {
            f.update(2);
        }
        assertEquals(1, AmbushGameScreen.escapedCount);
    }
}
