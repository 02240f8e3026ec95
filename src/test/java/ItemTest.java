import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Items and the bag: the item table through ItemDescriber, the bag as GameScreen joins it.
 */
public class ItemTest {
    static GameScreen game() throws Exception {
        GameCanvas canvas = TestPhone.start();
        return new GameScreen(canvas, false);
    }

    static Combatant general(int hp, int maxHp, int mp, int maxMp) {
        Combatant c = new Combatant(0);
        c.hp = hp;
        c.maxHp = maxHp;
        c.mp = mp;
        c.maxMp = maxMp;
        c.alive = hp > 0;
        return c;
    }

    static Item nest(int id, Item inner) {
        Item item = new Item(id, 1);
        if(inner != null) {
            item.items.addElement(inner);
        }
        return item;
    }

    static Image paint(GameScreen gs) {
        Image img = Image.createImage(240, 320);
        gs.paint(img.getGraphics());
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** A game on the field with one general and the bag holding 3 绷带, a 大刀 and a key. */
    static GameScreen field() throws Exception {
        GameScreen gs = game();
        GameScreen.screenState = GameScreen.FIELD;
        GameScreen.actionLog.removeAllElements();
        gs.allGenerals = new Vector();
        gs.allGenerals.addElement(general(10, 155, 0, 99));
        gs.giveItem(0, 2);
        gs.giveItem(16, 1);
        gs.giveItem(9, 1);
        gs.giveItem(0, 1);
        return gs;
    }

    @Test
    public void bagListsHeldItemsWithIconsAndText() throws Exception {
        GameScreen gs = field();
        assertEquals("得到 绷带 ×1", gs.messageQueue.lastElement());
        gs.enterMenu();
        assertEquals(GameScreen.BAG, GameScreen.screenState);
        Vector page = gs.getSceneItems(0);
        assertEquals(2, page.size());
        assertEquals(3, ((Item) page.elementAt(0)).count);
        gs.handleKey(-5);
        assertEquals(1, gs.battleSystem.mode);
        Image img = paint(gs);
        int lh = GameCanvas.font.getHeight();
        int rh = lh > 16 ? lh + 2 : 18;
        assertEquals(0xC81E1E, pixel(img, 12, lh + 10 + rh / 2));
        assertEquals(0xE6D228, pixel(img, 12, lh + 10 + rh + rh / 2));
        gs.handleKey(-4);
        gs.handleKey(-2);
        assertEquals(1, gs.battleSystem.page);
        assertEquals(16, ((Item) gs.getSceneItems(1).elementAt(gs.battleSystem.index)).itemId);
        assertEquals(0x969696, pixel(paint(gs), 12, lh + 10 + rh / 2));
        gs.handleKey(-7);
        gs.handleKey(-7);
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
    }

    @Test
    public void usingAnItemActsOnTheChosenGeneralAndUsesItUp() throws Exception {
        GameScreen gs = field();
        Combatant c = (Combatant) gs.allGenerals.elementAt(0);
        gs.enterMenu();
        gs.handleKey(-5);
        gs.handleKey(-5);
        assertEquals(2, gs.battleSystem.mode);
        paint(gs);
        gs.handleKey(-5);
        assertEquals(40, c.hp);
        assertEquals(2, ((Item) gs.bag.elementAt(0)).count);
        assertEquals(1, gs.battleSystem.mode);
        gs.handleKey(-2);
        gs.handleKey(-5);
        assertEquals("钥匙无法直接使用", gs.messageQueue.lastElement());
        assertEquals(1, ((Item) gs.bag.elementAt(2)).count);
        assertEquals(1, gs.battleSystem.mode);
    }

    @Test
    public void itemsGivenBySaveAndLoadComeBack() throws Exception {
        GameScreen gs = field();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        gs.writeBag(new DataOutputStream(bytes));
        GameScreen loaded = game();
        loaded.giveItem(5, 1);
        loaded.readBag(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, loaded.bag.size());
        assertEquals(3, ((Item) loaded.bag.elementAt(0)).count);
        assertEquals(9, ((Item) loaded.bag.elementAt(2)).itemId);
    }

    @Test
    public void healsRoundDownAndStopAtTheMaximum() throws Exception {
        GameScreen gs = game();
        ItemDescriber d = new ItemDescriber(gs);
        Combatant c = general(10, 155, 0, 99);
        d.useItem(new Item(0, 1), gs, c);
        assertEquals(10 + 30, c.hp);
        d.useItem(new Item(2, 1), gs, c);
        assertEquals(40 + 105, c.hp);
        d.useItem(new Item(1, 1), gs, c);
        assertEquals(155, c.hp);
        c.hp = 1;
        c.maxHp = 99;
        d.useItem(new Item(2, 1), gs, c);
        assertEquals(1 + 63, c.hp);
        d.useItem(new Item(4, 1), gs, c);
        assertEquals(9 * 20 / 10, c.mp);
        d.useItem(new Item(6, 1), gs, c);
        assertEquals(18 + 63, c.mp);
        d.useItem(new Item(5, 1), gs, c);
        assertEquals(99, c.mp);
        c = general(0, 155, 0, 99);
        c.alive = false;
        c.statusEffect = new Effect2();
        d.useItem(new Item(8, 1), gs, c);
        assertTrue(c.alive);
        assertEquals(15 * 70 / 10, c.hp);
        assertNull(c.statusEffect);
        int attack = c.baseAttack;
        int hpBase = c.maxHpBase;
        d.useItem(new Item(12, 1), gs, c);
        assertEquals(attack + 25, c.baseAttack);
        assertEquals(hpBase, c.maxHpBase);
        d.useItem(new Item(11, 1), gs, c);
        assertEquals(attack + 35, c.baseAttack);
        assertEquals(hpBase + 10, c.maxHpBase);
    }

    @Test
    public void statBonusesAddNestedItemsAllTheWayDown() throws Exception {
        GameScreen gs = game();
        ItemDescriber d = new ItemDescriber(gs);
        assertArrayEquals(new int[] {0, 0, 20, 0, 0, 0, 2}, d.getStatBonuses(null, 16));
        Item sword = nest(16, nest(15, nest(15, null)));
        sword.items.addElement(nest(20, null));
        assertArrayEquals(new int[] {0, 0, 30, 0, 10, 10, 2}, d.getStatBonuses(sword, 16));
        assertEquals("大刀+2", d.getTitle(sword, 16));
        String text = d.describeItem(sword, 16);
        assertTrue(text, text.startsWith("已经锻造过#2/次，还能锻造#1/次&#武力/$+30/ #防御/$+10/&"));
        assertTrue(text, text.endsWith("厚背砍刀."));
        assertTrue(d.describeItem(null, 15).startsWith("锻造后能增加装备如下属性：&#武力/$+5/ #防御/$+5/&"));
        assertEquals("包扎伤口, 恢复#20%/体力.", d.describeItem(null, 0));
    }

    @Test
    public void bandsSplitTheValueSpreadInFiveAndShareTheirEdges() throws Exception {
        ItemDescriber d = new ItemDescriber(game());
        // group 4 holds ids 16-19 worth 100, 200, 350 and 600: bands 100 wide
        assertArrayEquals(new int[] {16, 17}, d.getBucketedStats(4, 0));
        assertArrayEquals(new int[] {17}, d.getBucketedStats(4, 1));
        assertArrayEquals(new int[] {18}, d.getBucketedStats(4, 2));
        assertArrayEquals(new int[0], d.getBucketedStats(4, 3));
        assertArrayEquals(new int[] {19}, d.getBucketedStats(4, 4));
    }

    @Test
    public void baseValueIsExplicitOrDerivedFromThePowerRating() throws Exception {
        ItemDescriber d = new ItemDescriber(game());
        assertEquals(200, d.getBaseValue(17));
        // 绑腿: 敏捷 10 and 2 forgings, scaled by 10
        assertEquals(10 * 10 + 2 * 2 * 10, d.getBaseValue(20));
        // 玄铁, a material: 武力 5 and 防御 5
        assertEquals(5 * 10 + 5 * 10, d.getBaseValue(15));
        // a potion is no material: no derived value
        assertEquals(0, d.getBaseValue(0));
    }
}
