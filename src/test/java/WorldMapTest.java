/*
 * Checks the world map both through the running game, by pressing keys on the shared TestPhone
 * canvas, and directly on MapScreen objects built over hand-made points. MapScreen keeps its open
 * instance, mode, selection and point list in static fields. The after-test hook therefore clears
 * instance and mapPoints, and the game-driven tests clear them again before opening the map.
 */
import static org.junit.Assert.*;


import org.junit.After;
import org.junit.Test;

/**
 * The world map (issue 6): browsing from the field menu, travelling from a script line, key 0,
 * and the rules MapScreen rests on.
 */
public class WorldMapTest {

    /** No map stays open, and no test's points stay, for the tests that follow. */
    @After
    public void closeTheMap() {
        MapScreen.instance = null;
        MapScreen.mapPoints = null;
    }

    static MapPoint point(String name, int x, int y) {
        MapPoint p = new MapPoint();
        p.name = name;
        p.description = name;
        p.x = x;
        p.y = y;
        return p;
    }

    /** A map on a 480x480 big map over the given points, opened at the first. */
    static MapScreen mapOver(MapPoint[] points) throws Exception {
        GameCanvas c = TestPhone.start();
        GameScreen game = new GameScreen(c, false);
        MapScreen.mapPoints = points;
        return new MapScreen(game, 0, 0, MapScreen.MODE_NORMAL, -1, GameScreen.FIELD);
    }

    /** The field menu's 地图 on a new game. */
    static GameScreen browse() throws Exception {
        GameScreen game = FieldTest.newGame();
        // Cleared so the menu loads the game's own points instead of reusing a previous test's
        // map.
        MapScreen.instance = null;
        MapScreen.mapPoints = null;
        // -7 opens the field menu, two presses of -2 move down to the map entry and -5 picks it.
        TestPhone.key(-7);
        TestPhone.key(-2);
        TestPhone.key(-2);
        TestPhone.key(-5);
        return game;
    }

    @Test
    public void browseShowsThePlacesAndClosesBackToTheField() throws Exception {
        GameScreen game = browse();
        assertEquals(72, GameScreen.screenState);
        MapScreen m = MapScreen.instance;
        assertEquals(MapScreen.MODE_NORMAL, MapScreen.mode);
        assertEquals("青石村", MapScreen.mapPoints[MapScreen.selectedIndex].name);
        // The description panel (fill 0,0,100) shows at the bottom left while a place is under the cursor.
        assertEquals(0x000064, MenuTest.pixel(TestPhone.paint(), 4, 300));
        int x = m.cursorX;
        int y = m.cursorY;
        // Each press of -2 moves the cursor 6 pixels down and -4 moves it 6 right, so 30 presses
        // plus one give the +180 and +6 checked below.
        for (int i = 0; i < 30; i++) {
            TestPhone.key(-2);
        }
        TestPhone.key(-4);
        TestPhone.steps(1);
        assertEquals(x + 6, m.cursorX);
        assertEquals(y + 180, m.cursorY);
        // The vertical offset is 160, half the screen height, minus the cursor's y while that
        // stays inside its clamp range.
        assertEquals(160 - m.cursorY, m.offsetY);
        assertEquals(-1, MapScreen.selectedIndex);
        assertEquals(2, game.currentLocation.direction);
        // With no place under the cursor, the description panel is gone from 4,300.
        assertEquals(0x3C963C, MenuTest.pixel(TestPhone.paint(), 4, 300));
        // Closing leaves the player on map 1 at tile 12,8 of 16 pixels, keeping the facing the
        // last cursor move set.
        TestPhone.key(-7);
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
        assertNull(MapScreen.instance);
        assertEquals(1, game.currentMapId);
        assertEquals(12 * 16, game.currentLocation.posX);
        assertEquals(8 * 16, game.currentLocation.posY);
        assertEquals(2, game.currentLocation.direction);
        TestPhone.paint();
    }

    @Test
    public void travelWalksTheMarkerAsksAndEntersThePlace() throws Exception {
        GameScreen game = FieldTest.newGame();
        MapScreen.instance = null;
        MapScreen.mapPoints = null;
        FieldTest.talk(game, 200);
        FieldTest.closeText();
        assertEquals(72, GameScreen.screenState);
        assertEquals(MapScreen.MODE_BATTLE, MapScreen.mode);
        MapScreen m = MapScreen.instance;
        MapPoint town = MapScreen.mapPoints[1];
        // The marker's facing follows the key: 1 after -4, 2 after -2.
        TestPhone.key(-4);
        assertEquals(1, game.currentLocation.direction);
        // Walking right, then down, until the cursor reaches the town's coordinates lands the
        // probe on it, so it becomes selection 1.
        while (m.cursorX < town.x) {
            TestPhone.key(-4);
        }
        while (m.cursorY < town.y) {
            TestPhone.key(-2);
        }
        assertEquals(2, game.currentLocation.direction);
        assertEquals(1, MapScreen.selectedIndex);
        TestPhone.paint();
        // Confirming a place does not travel at once: three steps bring up the yes/no question in
        // text state 8.
        TestPhone.key(-5);
        TestPhone.steps(3);
        assertEquals(8, GameScreen.screenState);
        assertEquals("是否前往 落霞镇 ?", GameScreen.textLines[0]);
        TestPhone.key(-7);
        assertEquals(72, GameScreen.screenState);
        assertSame(m, MapScreen.instance);

        // Asking again and confirming with -5 travels: one step later the map is closed and the
        // player stands on map 2 at the town's grid position, facing its entry direction, with the
        // arrival message queued.
        TestPhone.key(-5);
        TestPhone.steps(3);
        TestPhone.key(-5);
        TestPhone.steps(1);
        assertNull(MapScreen.instance);
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
        assertEquals(2, game.currentMapId);
        assertEquals(1, game.cityId);
        assertEquals(town.gridX, game.currentLocation.posX);
        assertEquals(town.gridY, game.currentLocation.posY);
        assertEquals(town.entryDirection, game.currentLocation.direction);
        assertTrue(game.messageQueue.contains("来到了落霞镇"));
        TestPhone.paint();
    }

    @Test
    public void keyZeroOpensTheMusicSettingsOverTheMap() throws Exception {
        browse();
        MapScreen m = MapScreen.instance;
        // 48 is the character code of the 0 key; the settings open over the map, and -7 returns to
        // the same instance.
        TestPhone.key(48);
        assertEquals(80, GameScreen.screenState);
        assertEquals(0x3C963C, MenuTest.pixel(TestPhone.paint(), 5, 5));
        TestPhone.key(-7);
        assertEquals(72, GameScreen.screenState);
        assertSame(m, MapScreen.instance);
        TestPhone.paint();
    }

    @Test
    public void selectPointAtTakesTheFirstPointTheProbeOverlaps() throws Exception {
        MapScreen m = mapOver(new MapPoint[] {point("甲", 100, 100), point("乙", 104, 100)});
        // Both points overlap a probe at 100,100, and the earlier one in the array wins.
        m.selectPointAt(100, 100);
        assertEquals(0, MapScreen.selectedIndex);
        // The probe runs from 8 left of the cursor for 16 pixels, down from it for 16.
        m.selectPointAt(121, 100);
        assertEquals(1, MapScreen.selectedIndex);
        m.selectPointAt(122, 100);
        assertEquals(-1, MapScreen.selectedIndex);
        m.selectPointAt(100, 85);
        assertEquals(0, MapScreen.selectedIndex);
        m.selectPointAt(100, 84);
        assertEquals(-1, MapScreen.selectedIndex);
        m.selectPointAt(100, 109);
        assertEquals(0, MapScreen.selectedIndex);
        m.selectPointAt(100, 110);
        assertEquals(-1, MapScreen.selectedIndex);
    }

    @Test
    public void clampOffsetKeepsTheBigMapOnScreen() throws Exception {
        MapScreen m = mapOver(new MapPoint[] {point("甲", 0, 0)});
        // The screen is 240x320 and the big map 480x480: the offset runs from 0 to -240, -160.
        m.clampOffset(120, 160);
        assertEquals(0, m.offsetX);
        assertEquals(0, m.offsetY);
        // The offset is the screen centre minus the cursor: 120 - 121 and 160 - 161 both give -1.
        m.clampOffset(121, 161);
        assertEquals(-1, m.offsetX);
        assertEquals(-1, m.offsetY);
        m.clampOffset(359, 319);
        assertEquals(-239, m.offsetX);
        assertEquals(-159, m.offsetY);
        // 120 - 470 = -350 and 160 - 470 = -310 both pass their limits, so the offset stops at
        // -240, -160.
        m.clampOffset(470, 470);
        assertEquals(-240, m.offsetX);
        assertEquals(-160, m.offsetY);
    }

    @Test
    public void theCursorStaysOnTheBigMap() throws Exception {
        MapScreen m = mapOver(new MapPoint[] {point("甲", 0, 0)});
        // Left and up from the corner do not move the cursor below 0.
        m.handleKey(-3);
        m.handleKey(-1);
        assertEquals(0, m.cursorX);
        assertEquals(0, m.cursorY);
        for (int i = 0; i < 100; i++) {
            m.handleKey(-4);
            m.handleKey(-2);
        }
        // A hundred moves right and down each stop at 465 on both axes.
        assertEquals(465, m.cursorX);
        assertEquals(465, m.cursorY);
    }

    @Test
    public void findPointByNameTakesTheFirstNameInsideTheGivenOne() throws Exception {
        MapScreen m = mapOver(new MapPoint[] {point("落霞", 0, 0), point("落霞镇", 50, 50)});
        // A point matches when its name appears inside the given string, so 落霞 at index 0 wins for
        // 落霞镇 before the exact name at index 1.
        assertEquals(0, m.findPointByName("落霞镇"));
        assertEquals(0, m.findPointByName("去落霞的路"));
        assertEquals(-1, m.findPointByName("北风关"));
    }
}
