/*
 * Drives start-up and the main menu by pressing keys on a fresh phone, then reads static
 * MenuScreen and GameScreen fields and pixels of the painted image. The canvas first asks about
 * music, then runs an intro that a key skips, then shows the menu. Menu indices 0 to 5 lead to a
 * new game, continue, settings, two scrolling text screens and exit; index 6 is an upgrade link
 * when enabled. Helpers reach the menu with music off, pick an entry by setting menuIndex and
 * confirming, and read one pixel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The start, the music prompt and the main menu, through GameCanvas and MenuScreen.
 */
public class MenuTest {
    /** The canvas at the interactive menu, music off. */
    static MenuScreen menu() throws Exception {
        // Two presses pass the music prompt with music off and skip the intro, ending at stat 4,
        // the interactive menu.
        TestPhone.fresh();
        TestPhone.key(-7);
        TestPhone.key(-5);
        MenuScreen m = (MenuScreen) TestPhone.canvas.screen;
        assertEquals(4, m.stat);
        return m;
    }

    /**
     * Sets the index directly instead of scrolling to it, then confirms.
     */
    static void choose(MenuScreen m, int index) {
        m.menuIndex = index;
        TestPhone.key(-5);
    }

    /**
     * Drops the alpha byte so the result compares with 0xRRGGBB constants.
     */
    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void musicPromptThenIntroThenMenu() throws Exception {
        GameCanvas c = TestPhone.fresh();
        assertTrue(c.screen instanceof MenuScreen);
        assertEquals(0, GameScreen.screenState);
        TestPhone.paint();
        // Accepting music starts track 1 and moves to state 21, with the intro at stat 1.
        TestPhone.key(-6);
        assertTrue(GameScreen.play);
        assertEquals(1, GameScreen.audioPlayer.currentTrack);
        assertEquals(Player.STARTED, GameScreen.audioPlayer.player.getState());
        MenuScreen m = (MenuScreen) c.screen;
        assertEquals(21, GameScreen.screenState);
        assertEquals(1, m.stat);
        // The intro advances by itself over time; one key then jumps to the menu at index 0.
        TestPhone.steps(40);
        assertTrue(m.stat > 1);
        TestPhone.paint();
        TestPhone.key(-2);
        assertEquals(4, m.stat);
        assertEquals(0, m.menuIndex);

        // Declining leaves the player prefetched rather than started.
        TestPhone.fresh();
        TestPhone.key(-5);
        assertFalse(GameScreen.play);
        assertEquals(Player.PREFETCHED, GameScreen.audioPlayer.player.getState());
    }

    @Test
    public void menuItemsCycleAndWrap() throws Exception {
        MenuScreen m = menu();
        // Moving back from entry 0 wraps to 5, the last entry when no upgrade entry is shown. Key
        // 56 then wraps forward to 0, 54 and -4 step forward to 2, and 52 and 50 step back to 0.
        TestPhone.key(-1);
        assertEquals(5, m.menuIndex);
        TestPhone.key(56);
        assertEquals(0, m.menuIndex);
        TestPhone.key(54);
        TestPhone.key(-4);
        assertEquals(2, m.menuIndex);
        TestPhone.key(52);
        TestPhone.key(50);
        assertEquals(0, m.menuIndex);
        TestPhone.paint();
    }

    @Test
    public void settingsFlipMusicAndGoBack() throws Exception {
        MenuScreen m = menu();
        // Settings are state 80; -4 turns music on and starts the player, and -3 turns it off.
        choose(m, 2);
        assertEquals(80, GameScreen.screenState);
        TestPhone.paint();
        TestPhone.key(-4);
        assertTrue(GameScreen.play);
        assertEquals(Player.STARTED, GameScreen.audioPlayer.player.getState());
        TestPhone.key(-3);
        assertFalse(GameScreen.play);
        assertEquals(Player.PREFETCHED, GameScreen.audioPlayer.player.getState());
        // With two rows, -1 moves from 0 to 1, where the music key has no effect, and -2 goes back
        // to 0.
        TestPhone.key(-1);
        assertEquals(1, MenuScreen.settingsIndex);
        TestPhone.key(-4);
        assertFalse(GameScreen.play);
        TestPhone.key(-2);
        assertEquals(0, MenuScreen.settingsIndex);
        // Back returns to the menu, and so does confirming on row 1.
        TestPhone.key(-7);
        assertEquals(21, GameScreen.screenState);
        choose(m, 2);
        TestPhone.key(-2);
        TestPhone.key(-5);
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void aboutAndHelpScrollWithArrowsOnlyWhereLinesLie() throws Exception {
        MenuScreen m = menu();
        choose(m, 3);
        assertEquals(79, GameScreen.screenState);
        TestPhone.paint();
        TestPhone.key(-7);
        assertEquals(21, GameScreen.screenState);

        choose(m, 4);
        assertEquals(78, GameScreen.screenState);
        Image img = TestPhone.paint();
        int lines = MenuScreen.scrollLines.length;
        assertTrue(lines > 1);
        // ax is a column through the scroll arrows, centred in the text panel.
        int ax = 5 + (230 - 14) / 2 + 2;
        // At the top, the up arrow is not drawn white and the down arrow shows in 0xC8C8C8. One
        // line down, the up arrow is white, bobbing by gameTimer / 6 % 2.
        assertFalse(pixel(img, ax, 5 + 3) == 0xFFFFFF);
        assertEquals(0xC8C8C8, pixel(img, ax, 5 + 310 - 8 + 3));
        TestPhone.key(-2);
        assertEquals(1, MenuScreen.scrollIndex);
        img = TestPhone.paint();
        assertEquals(0xFFFFFF, pixel(img, ax, 5 + 3 + MenuScreen.gameTimer / 6 % 2));
        TestPhone.key(-1);
        TestPhone.key(-1);
        assertEquals(lines - 1, MenuScreen.scrollIndex);
        img = TestPhone.paint();
        assertFalse(pixel(img, ax, 5 + 310 - 8 + 3) == 0xC8C8C8);
        TestPhone.key(-2);
        assertEquals(0, MenuScreen.scrollIndex);
        // Leaving returns to the menu and clears the lines.
        TestPhone.key(-5);
        assertEquals(21, GameScreen.screenState);
        assertNull(MenuScreen.scrollLines);
    }

    @Test
    public void newGameScrollsTheIntroThenStartsAGame() throws Exception {
        MenuScreen m = menu();
        choose(m, 0);
        assertEquals(77, GameScreen.screenState);
        // Twelve paints let the intro text be prepared. A confirm then sets canvas state 0, and
        // one step swaps in a GameScreen.
        for (int i = 0; i < 12; i++) {
            TestPhone.paint();
        }
        assertNotNull(MenuScreen.scrollLines);
        TestPhone.key(-5);
        TestPhone.paint();
        assertEquals(0, TestPhone.canvas.state);
        TestPhone.steps(1);
        assertTrue(TestPhone.canvas.screen instanceof GameScreen);
    }

    @Test
    public void continueWithoutASaveStaysOnTheMenu() throws Exception {
        // Deletes any save first; if no store exists the throw is ignored.
        try {
            RecordStore.deleteRecordStore(GameCanvas.saveName + "Game");
        } catch (Exception e) {
        }
        MenuScreen m = menu();
        choose(m, 1);
        // Continue with no save keeps the same menu screen in state 21.
        TestPhone.steps(1);
        assertSame(m, TestPhone.canvas.screen);
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void upgradeItemAsksThePhoneToOpenTheAddress() throws Exception {
        TestPhone.start();
        // The flag is read when the menu is built, so the instance is cleared before menu() and
        // the flag turned off afterwards. The instance is cleared again at the end so that later
        // tests build a menu without the entry.
        GameCanvas.upgradeEnabled = true;
        GameCanvas.upgradeUrl = "http://localhost/upgrade";
        MenuScreen.instance = null;
        MenuScreen m = menu();
        GameCanvas.upgradeEnabled = false;
        // Moving back from 0 now wraps to 6, the upgrade entry; confirming hands its URL to the
        // phone, which records it.
        TestPhone.key(-1);
        assertEquals(6, m.menuIndex);
        TestPhone.paint();
        TestPhone.key(-5);
        assertEquals("http://localhost/upgrade", TestPhone.requested);
        MenuScreen.instance = null;
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        MenuScreen m = menu();
        TestPhone.canvas.running = true;
        // Choosing exit clears running.
        choose(m, 5);
        assertFalse(TestPhone.canvas.running);
    }

    @Test
    public void wrapTextBreaksAtMarkersAndWidth() throws Exception {
        TestPhone.start();
        // & ends a line.
        String[] l = DrawUtil.wrapText("ab&cd", 200, TestPhone.canvas);
        assertArrayEquals(new String[] {"ab", "cd"}, l);
        int w = GameCanvas.font.charWidth('x');
        // Lines are three x's wide. A #.../ span cut by a break is closed with / and reopened with
        // #, and the markers take no width.
        l = DrawUtil.wrapText("xx#xxxx/x", w * 3, TestPhone.canvas);
        assertArrayEquals(new String[] {"xx#x/", "#xxx/", "x"}, l);
        // Two & in a row leave an empty middle line.
        l = DrawUtil.wrapText("x&&x", 200, TestPhone.canvas);
        assertEquals(3, l.length);
        assertEquals("", l[1]);
    }
}
