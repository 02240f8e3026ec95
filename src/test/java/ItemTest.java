/*
 * Checks items in two ways. Full game flows press keys on a started phone: the pedlar fills the
 * bag, and the bag is opened from the field menu or used in battle. Direct calls go to
 * ItemDescriber on Combatant and Item objects built by hand: useItem, getStatBonuses, getTitle,
 * describeItem, getBucketedStats and getBaseValue. The helpers build a game, a general with chosen
 * pools and nested item trees, and find a held item by id. Screen state is read from static
 * GameScreen fields, so every test begins by building a new game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Items and the bag: the item table through ItemDescriber, the bag as GameScreen joins it.
 */
public class ItemTest {
    /**
     * Builds a GameScreen on a freshly started canvas without entering the field; the describer
     * tests only need it as the game passed to ItemDescriber and useItem.
     */
    static GameScreen game() throws Exception {
        GameCanvas canvas = TestPhone.start();
        return new GameScreen(canvas, false);
    }

    /**
     * Sets the four pools directly and derives alive from hp, so general(0, ...) gives a fallen
     * general for the revival item.
     */
    static Combatant general(int hp, int maxHp, int mp, int maxMp) {
        Combatant c = new Combatant(0);
        c.hp = hp;
        c.maxHp = maxHp;
        c.mp = mp;
        c.maxMp = maxMp;
        c.alive = hp > 0;
        return c;
    }

    /**
     * An item of count 1 that wraps at most one inner item, so chained calls build a tree:
     * nest(16, nest(15, nest(15, null))) is id 16 holding a 15 that holds another 15.
     */
    static Item nest(int id, Item inner) {
        Item item = new Item(id, 1);
        if(inner != null) {
            item.items.addElement(inner);
        }
        return item;
    }

    /** A new game whose player has taken the pedlar's items (NPC 400 on map 1): 绷带 3, 干粮 2,
     * 还魂丹, 钥匙, 游戏牌子, 抗日三级勋章, 大刀. */
    static GameScreen pedlar() throws Exception {
        GameScreen g = FieldTest.newGame();
        FieldTest.talk(g, 400);
        FieldTest.closeText();
        return g;
    }

    /**
     * Linear search by id that returns the first match or null; null after use means the last of
     * that item was taken out of the bag.
     */
    static Item held(GameScreen g, int id) {
        for (int i = 0; i < g.bag.size(); i++) {
            if (((Item) g.bag.elementAt(i)).itemId == id) {
                return (Item) g.bag.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Presses one key several times; each press is handled before the next one starts.
     */
    static void keys(int key, int times) {
        for (int i = 0; i < times; i++) {
            TestPhone.key(key);
        }
    }

    @Test
    public void bagFromTheFieldMenuListsHeldItemsWithIconsAndText() throws Exception {
        GameScreen g = pedlar();
        // Seven rows, because a stack such as 绷带 ×3 counts as one entry; the last message names
        // the last item received.
        assertEquals(7, g.bag.size());
        assertEquals("得到 大刀 ×1", g.messageQueue.lastElement());
        TestPhone.key(-7);
        TestPhone.key(-5);
        assertEquals(GameScreen.BAG, GameScreen.screenState);
        // A page holds six rows, so the seventh item spills onto page 1.
        assertEquals(6, g.getBagPage(0).size());
        TestPhone.key(-5);
        Image img = TestPhone.paint();
        int lh = GameCanvas.font.getHeight();
        // Row height is the font height plus 2, but no less than 18. Icons are sampled at x 12, in
        // the middle of each row, below a header of font height plus 10. With lh 16 that gives rh
        // 18, and the first row's centre is at y 16 + 10 + 9 = 35.
        int rh = lh > 16 ? lh + 2 : 18;
        // 绷带 (red icon), 干粮 (blue), 还魂丹 (yellow)
        assertEquals(0xC81E1E, MenuTest.pixel(img, 12, lh + 10 + rh / 2));
        assertEquals(0x2850DC, MenuTest.pixel(img, 12, lh + 10 + rh + rh / 2));
        assertEquals(0xE6D228, MenuTest.pixel(img, 12, lh + 10 + 2 * rh + rh / 2));
        // These two presses end on page 1, on the row holding id 16 (大刀); its icon is grey, unlike
        // the potions.
        TestPhone.key(-4);
        TestPhone.key(-2);
        assertEquals(1, g.battleSystem.page);
        assertEquals(16, ((Item) g.getBagPage(1).elementAt(g.battleSystem.index)).itemId);
        assertEquals(0x969696, MenuTest.pixel(TestPhone.paint(), 12, lh + 10 + rh / 2));
        // Two backs leave the bag for the field menu.
        keys(-7, 2);
        assertEquals(GameScreen.FIELD_MENU, GameScreen.screenState);
    }

    @Test
    public void itemsHealReviveAndRaiseTheChosenGeneralAndAreUsedUp() throws Exception {
        GameScreen g = pedlar();
        Combatant c = (Combatant) g.allGenerals.elementAt(0);
        // Lowered so that the 20% heal shows. The expected heal divides at each step, e.g. maxHp
        // 155 gives 155 / 10 * 20 / 10 = 30.
        c.hp = 10;
        TestPhone.key(-7);
        // Three confirms reach the general choice, mode 2, with 绷带 picked; the next confirm uses
        // it.
        keys(-5, 3);
        TestPhone.paint();
        assertEquals(2, g.battleSystem.mode);
        TestPhone.key(-5);
        assertEquals(10 + c.maxHp / 10 * 20 / 10, c.hp);
        // One of the three 绷带 (id 0) is used up.
        assertEquals(2, held(g, 0).count);
        // Knocked down so that 还魂丹 (id 8) has something to revive. Revival sets hp to 70% with the
        // same stepwise math, and the single 还魂丹 is removed from the bag.
        c.hp = 0;
        c.alive = false;
        keys(-2, 2);
        keys(-5, 2);
        assertTrue(c.alive);
        assertEquals(c.maxHp / 10 * 70 / 10, c.hp);
        assertNull(held(g, 8));
        int attack = c.attack;
        keys(-2, 2);
        keys(-5, 2);
        // The medal adds 10 attack and its message is the last in the queue.
        assertEquals(attack + 10, c.attack);
        assertEquals("已使用抗日三级勋章", g.messageQueue.lastElement());
        // the cursor stays on the last row: 绷带, 干粮, 钥匙, 游戏牌子
        TestPhone.key(-1);
        // The key and the card can't be used from the bag: each gives a message, keeps its count
        // of 1, and leaves the bag in mode 1.
        TestPhone.key(-5);
        assertEquals("钥匙无法直接使用", g.messageQueue.lastElement());
        TestPhone.key(-2);
        TestPhone.key(-5);
        assertEquals("游戏牌子无法直接使用", g.messageQueue.lastElement());
        assertEquals(1, held(g, 9).count);
        assertEquals(1, held(g, 10).count);
        assertEquals(1, g.battleSystem.mode);
    }

    @Test
    public void inBattleAnItemGoesToTheActingGeneralAndTheBattleGoesOn() throws Exception {
        GameScreen g = pedlar();
        // Talking to NPC 100 leads into a battle; up to ten text boxes are closed, stopping once
        // screenState reaches 8.
        FieldTest.talk(g, 100);
        for (int i = 0; i < 10 && GameScreen.screenState != 8; i++) {
            FieldTest.closeText();
        }
        TestPhone.steps(3);
        TestPhone.key(-6);
        TestPhone.steps(60);
        TestPhone.key(-5);
        // The general whose turn it is; the bandage must land on it.
        Combatant c = g.attacker;
        for (int i = 0; i < 2; i++) {
            TestPhone.key(-2);
            TestPhone.steps(20);
        }
        TestPhone.key(-5);
        assertEquals(GameScreen.BAG, GameScreen.screenState);
        c.hp = 1;
        // Two confirms use 绷带 on the acting general and return to the battle screen.
        keys(-5, 2);
        assertEquals(GameScreen.BATTLE, GameScreen.screenState);
        assertEquals(1 + c.maxHp / 10 * 20 / 10, c.hp);
        // The heal spends that general's turn. After 40 steps the battle is still on and the
        // cursor has moved to slot 1.
        assertTrue(c.finished);
        TestPhone.steps(40);
        assertEquals(1, g.battleStarted);
        assertTrue(g.ready);
        assertEquals(1, g.cursorSlot);
    }

    @Test
    public void healsRoundDownAndStopAtTheMaximum() throws Exception {
        GameScreen gs = game();
        ItemDescriber d = new ItemDescriber(gs);
        Combatant c = general(10, 155, 0, 99);
        // Id 0 heals 20%: 155 / 10 = 15, and 15 * 20 / 10 = 30.
        d.useItem(new Item(0, 1), gs, c);
        assertEquals(10 + 30, c.hp);
        // Id 2 heals 70%: 15 * 70 / 10 = 105, so hp becomes 145; id 1 then stops at the maximum of
        // 155.
        d.useItem(new Item(2, 1), gs, c);
        assertEquals(40 + 105, c.hp);
        d.useItem(new Item(1, 1), gs, c);
        assertEquals(155, c.hp);
        c.hp = 1;
        c.maxHp = 99;
        // With maxHp 99, the division 99 / 10 = 9 rounds down first, so 70% heals 63, not 69.
        d.useItem(new Item(2, 1), gs, c);
        assertEquals(1 + 63, c.hp);
        // For mp, id 4 gives 9 * 20 / 10 = 18, id 6 adds 63, and id 5 stops at 99.
        d.useItem(new Item(4, 1), gs, c);
        assertEquals(9 * 20 / 10, c.mp);
        d.useItem(new Item(6, 1), gs, c);
        assertEquals(18 + 63, c.mp);
        d.useItem(new Item(5, 1), gs, c);
        assertEquals(99, c.mp);
        c = general(0, 155, 0, 99);
        c.alive = false;
        // Revival also clears the status effect, and sets alive and 15 * 70 / 10 = 105 hp.
        c.statusEffect = new Effect();
        d.useItem(new Item(8, 1), gs, c);
        assertTrue(c.alive);
        assertEquals(15 * 70 / 10, c.hp);
        assertNull(c.statusEffect);
        int attack = c.baseAttack;
        int hpBase = c.maxHpBase;
        // Id 12 adds 25 to base attack only; id 11 then adds 10 attack and 10 base max hp.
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
        // With no item, id 16 alone gives 20 in slot 2 and 2 in slot 6.
        assertArrayEquals(new int[] {0, 0, 20, 0, 0, 0, 2}, d.getStatBonuses(null, 16));
        // Two 玄铁 (id 15) nest one inside the other, and a 绑腿 (id 20) sits beside them. Every level
        // counts: slot 2 is 20 + 5 + 5, slot 4 is 5 + 5, and slot 5 is 10 from 绑腿.
        Item sword = nest(16, nest(15, nest(15, null)));
        sword.items.addElement(nest(20, null));
        assertArrayEquals(new int[] {0, 0, 30, 0, 10, 10, 2}, d.getStatBonuses(sword, 16));
        // Title and description both report 2 for this tree, which has two direct children and
        // three nested items in all.
        assertEquals("大刀+2", d.getTitle(sword, 16));
        String text = d.describeItem(sword, 16);
        // In the text, # opens a span, / closes it and & breaks the line, as wrapText in MenuTest
        // handles them.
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
        // Id 17 has an explicit value, returned as it stands.
        assertEquals(200, d.getBaseValue(17));
        // 绑腿: 敏捷 10 and 2 forgings, scaled by 10
        assertEquals(10 * 10 + 2 * 2 * 10, d.getBaseValue(20));
        // 玄铁, a material: 武力 5 and 防御 5
        assertEquals(5 * 10 + 5 * 10, d.getBaseValue(15));
        // a potion is no material: no derived value
        assertEquals(0, d.getBaseValue(0));
    }
}
