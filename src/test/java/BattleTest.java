/*
 * Drives whole battles through TestPhone's key presses and update steps, then checks the
 * BattleController and GameScreen state they leave behind. The helpers build on each other: battle
 * starts a fight from a new game, untilTurn steps until the player's turn waits for keys, wheel
 * picks an action row, and yes answers the open question. GameScreen.random is a static shared by
 * every test, so tests that pin it with fixed depend on freeRandom to put back a fresh Random
 * after each test. Some tests skip the keys and call BattleController's damage, hit and status
 * methods directly with chosen inputs.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * The battles of issue 4, started from the battle NPC of map 1 (10,4) whose script lets 大牛, 秀英
 * and 铁柱 join, then asks: 是 runs battle 1 (伪军, 日本兵, 伪军 on the field, 日军军曹 waiting),
 * 否 the fixed battle 2 (日军大佐). Keys go through GameScreen to BattleController.
 */
public class BattleTest {
    /** A Random whose nextInt(n) is always v, or n - 1 when v is not below n. */
    static Random fixed(final int v) {
        // Only nextInt(int) is overridden, so any other Random method the game calls still gives
        // random values.
        return new Random() {
            public int nextInt(int n) {
                // Clamping to n - 1 keeps the result a legal pick, so fixed(99) on nextInt(4)
                // yields 3, the last choice.
                return Math.min(v, n - 1);
            }
        };
    }

    /**
     * JUnit runs this after each test, passed or failed, so a pinned Random never leaks into the
     * next test.
     */
    @After
    public void freeRandom() {
        GameScreen.random = new Random();
    }

    /** New game, talk to the battle NPC, answer the question: the battle has begun. */
    static GameScreen battle(boolean yes) throws Exception {
        GameScreen g = FieldTest.newGame();
        // NPC 100 is the battle NPC; its script shows text first and then the question.
        FieldTest.talk(g, 100);
        FieldTest.closeText();
        // State 8 is the open question box.
        assertEquals(8, GameScreen.screenState);
        // The box ignores keys in its first updates, so three steps come before the answer.
        TestPhone.steps(3);
        // Fire answers yes and starts battle 1; the right soft key answers no and starts fixed
        // battle 2.
        TestPhone.key(yes ? -5 : -7);
        TestPhone.steps(2);
        assertEquals(GameScreen.BATTLE, GameScreen.screenState);
        return g;
    }

    /** Steps until the player's turn waits for keys (or the battle is over). */
    static void untilTurn(GameScreen g) {
        // The 3000-step cap makes a battle that never reaches the player's turn fail on a later
        // assert instead of hanging; leaving BATTLE also ends the loop.
        for (int i = 0; i < 3000 && GameScreen.screenState == GameScreen.BATTLE && !(g.battleStarted == 1 && g.animating); i++) {
            TestPhone.steps(1);
        }
    }

    /** Fire on the fighter under the cursor, then the wheel turned down to row. */
    static void wheel(GameScreen g, int row) {
        // Each down key turns the wheel one row, and the twelve steps let the turn finish before
        // the next key. Rows used here: 0 attack, 1 skills, 2 bag, 5 escape.
        TestPhone.key(-5);
        for (int i = 0; i < row; i++) {
            TestPhone.key(-2);
            TestPhone.steps(12);
        }
        // skillLevel holds the wheel's row, so this proves every down key took effect.
        assertEquals(row, g.skillLevel);
        // Painting with the wheel open runs its draw code before fire confirms the row.
        TestPhone.paint();
        TestPhone.key(-5);
    }

    /** Answers the open question yes. */
    static void yes() {
        // Checking for state 8 first makes a missing question fail here rather than swallowing the
        // fire key.
        assertEquals(8, GameScreen.screenState);
        TestPhone.steps(3);
        TestPhone.key(-5);
    }

    @Test
    public void theBattleOpensAndTheTurnStartsOnTheFirstFighterWhoCanAct() throws Exception {
        GameScreen g = battle(true);
        // 小虎 plus the three generals the NPC's script lets join.
        assertEquals(4, g.allGenerals.size());
        assertEquals(0, g.battleStarted);
        // activeMembers holds the enemy side: three on the field and 日军军曹 waiting at index 3.
        assertEquals(4, g.activeMembers.size());
        assertEquals("日军军曹", g.describeActor(((Combatant) g.activeMembers.elementAt(3)), true));
        // During the opening the per-slot counters hold values; they must be cleared once it ends.
        assertTrue(g.damageCounts[0] > 0 && g.nameWidthsEnemy[2] > 0);
        TestPhone.paint();
        // Marking the first left fighter finished lets the opening move on; the loop waits at most
        // 200 steps for battleStarted to leave 0.
        g.leftLineup[0].finished = true;
        for (int i = 0; i < 200 && g.battleStarted == 0; i++) TestPhone.steps(1);
        assertEquals(8, g.battleStarted);
        // new int[3] is three zeros, so both arrays are cleared by the time battleStarted reaches
        // 8.
        assertArrayEquals(new int[3], g.damageCounts);
        assertArrayEquals(new int[3], g.nameWidthsEnemy);
        untilTurn(g);
        assertEquals(g.bottomMargin, g.turnCount);
        // The turn opens with the cursor on slot 1, the first fighter able to act.
        assertEquals(1, g.cursorSlot);
        TestPhone.paint();
    }

    @Test
    public void theCursorCrossesSidesAndTheWheelTurnsAndCloses() throws Exception {
        GameScreen g = battle(true);
        untilTurn(g);
        // The right key crosses from our slot 1 to enemy slot 3, down goes to 4, left comes back
        // to 1 and up reaches 0.
        TestPhone.key(-4);
        assertEquals(3, g.cursorSlot);
        TestPhone.key(-2);
        assertEquals(4, g.cursorSlot);
        TestPhone.paint();
        TestPhone.key(-3);
        assertEquals(1, g.cursorSlot);
        TestPhone.key(-1);
        assertEquals(0, g.cursorSlot);
        // Fire opens the action wheel and sets busy; actionMenu[5] is the escape entry.
        TestPhone.key(-5);
        assertTrue(g.busy);
        assertEquals("逃跑", g.actionMenu[5]);
        // The first down key only sets fadeTimer to 1; the second turns the wheel to row 1.
        TestPhone.key(-2);
        assertEquals(1, g.fadeTimer);
        TestPhone.key(-2);
        assertEquals(1, g.skillLevel);
        TestPhone.steps(12);
        assertTrue(g.animating);
        TestPhone.paint();
        // Turning back up returns to row 0, and fadeTimer reads 6 afterwards.
        TestPhone.key(-1);
        assertEquals(0, g.skillLevel);
        assertEquals(6, g.fadeTimer);
        TestPhone.steps(12);
        // The right soft key closes the wheel and clears busy.
        TestPhone.key(-7);
        assertFalse(g.busy);
        // The right soft key asks whether to start over: no goes back, yes starts a new game.
        TestPhone.key(-7);
        assertEquals("是否重新开始游戏？", GameScreen.textLines[0]);
        TestPhone.steps(3);
        // No closes the restart question and play stays in the battle.
        TestPhone.key(-7);
        assertFalse(Dialog.visible);
        // Asking again and answering yes builds a new GameScreen, which starts on the field.
        TestPhone.key(-7);
        yes();
        TestPhone.steps(1);
        assertNotSame(g, TestPhone.canvas.screen);
        assertEquals(GameScreen.FIELD, GameScreen.screenState);
    }

    @Test
    public void aNormalAttackAsksForATargetHitsAndAnnouncesACritical() throws Exception {
        GameScreen g = battle(true);
        untilTurn(g);
        // fixed(0) makes each roll its lowest, which here is low enough for a critical.
        GameScreen.random = fixed(0);
        // Taken before the attack, because the fallen foe's slot is refilled afterwards.
        Combatant foe = g.reserveSlots[0];
        wheel(g, 0);
        // State 88 is the target choice that a normal attack asks for.
        assertEquals(88, GameScreen.screenState);
        TestPhone.paint();
        // Down and then up move the target cursor away and back before fire picks it.
        TestPhone.key(-2);
        TestPhone.key(-1);
        TestPhone.key(-5);
        assertEquals(GameScreen.BATTLE, GameScreen.screenState);
        // 75 + 25 - (15 + 40 / 2) = 65, doubled by the critical: 伪军 (90) falls.
        untilTurn(g);
        assertEquals(0, foe.hp);
        assertTrue(g.messageQueue.contains("小虎 爆击！"));
        // 日军军曹 has moved from the bench into the fallen 伪军's slot 0.
        assertEquals("日军军曹", g.describeActor(g.reserveSlots[0], true));
        assertEquals(1, g.cursorSlot);
    }

    @Test
    public void skillsShowTheirTextAndOnlyOneTargetSkillsAskForATarget() throws Exception {
        GameScreen g = battle(true);
        untilTurn(g);
        GameScreen.random = fixed(0);
        Combatant hero = g.leftLineup[0];
        wheel(g, 1);
        // State 19 is the skill list; painting fills scrollLines with the highlighted skill's
        // text.
        assertEquals(19, GameScreen.screenState);
        TestPhone.paint();
        assertEquals("运足内力打出的一拳.", MenuScreen.scrollLines[0]);
        // The first skill targets one enemy, so fire moves on to target choice 88, and the right
        // soft key goes back to the list.
        TestPhone.key(-5);
        assertEquals(88, GameScreen.screenState);
        TestPhone.key(-7);
        // The second skill hits all enemies, so fire uses it at once without asking, and it costs
        // 12 inner power.
        TestPhone.key(-2);
        TestPhone.paint();
        assertEquals("横扫敌方全体.", MenuScreen.scrollLines[0]);
        TestPhone.key(-5);
        assertEquals(GameScreen.BATTLE, GameScreen.screenState);
        assertEquals(80 - 12, hero.mp);
        untilTurn(g);
        // 75 + 25 - (defence + 小虎's evasion / 2), plus a tenth of it by power 10 at level 1.
        assertEquals(110 - (75 + 7), g.reserveSlots[1].hp);
        assertEquals(90 - (80 + 8), g.reserveSlots[2].hp);
        // 秀英's 回春 heals the party, 大牛 first left hurt.
        Combatant ox = g.leftLineup[1];
        // 大牛 is lowered to 100 HP so the heal has room to show.
        ox.hp = 100;
        // Down moves the cursor on to the next of our fighters before the wheel opens.
        TestPhone.key(-2);
        wheel(g, 1);
        TestPhone.key(-5);
        untilTurn(g);
        // A tenth of 240 is 24; times 20 over 10 gives 48 on top of 100.
        assertEquals(100 + 240 / 10 * 20 / 10, ox.hp);
    }

    @Test
    public void tooLittleInnerPowerIsRefusedAndSkill16CostsHp() throws Exception {
        GameScreen g = battle(true);
        untilTurn(g);
        Combatant hero = g.leftLineup[0];
        // 4 inner power is below the first skill's cost.
        hero.mp = 4;
        wheel(g, 1);
        TestPhone.key(-5);
        TestPhone.key(-5);
        // State 7 is a text box holding the refusal; closing it returns to skill list 19.
        assertEquals(7, GameScreen.screenState);
        assertEquals("人员内力不够!", GameScreen.textLines[0]);
        FieldTest.closeText();
        assertEquals(19, GameScreen.screenState);
        // Four downs reach skill 16, which is paid in HP: 200 falls to 194 while inner power stays
        // 4.
        for (int i = 0; i < 4; i++) TestPhone.key(-2);
        TestPhone.key(-5);
        TestPhone.key(-5);
        assertEquals(194, hero.hp);
        assertEquals(4, hero.mp);
    }

    @Test
    public void theBagTheStatusPageAndASwapThatBringsAGeneralWithoutSkills() throws Exception {
        GameScreen g = battle(true);
        untilTurn(g);
        wheel(g, 2);
        // Row 2 opens the bag.
        assertEquals(GameScreen.BAG, GameScreen.screenState);
        TestPhone.key(-7);
        TestPhone.key(-2);
        TestPhone.steps(12);
        TestPhone.key(-2);
        TestPhone.steps(12);
        TestPhone.key(-5);
        // After the bag is left, two rows down and fire open the GENERAL status page for the
        // fighter in slot 0.
        assertEquals(GameScreen.GENERAL, GameScreen.screenState);
        assertSame(g.leftLineup[0], g.shownGeneral);
        TestPhone.paint();
        TestPhone.key(-5);
        TestPhone.key(-1);
        TestPhone.steps(12);
        TestPhone.key(-5);
        // State 17 lists generals to swap in.
        assertEquals(17, GameScreen.screenState);
        // 大牛 already fights in slot 1, so he cannot be chosen.
        assertFalse(g.isAvailable(g.leftLineup[1]));
        TestPhone.key(-1);
        TestPhone.key(-5);
        assertEquals("更换出战", g.generalMenu[0]);
        TestPhone.paint();
        // Confirming puts 铁柱, general 3, into slot 0, and 小虎 becomes available again.
        TestPhone.key(-5);
        Combatant tie = (Combatant) g.allGenerals.elementAt(3);
        untilTurn(g);
        assertSame(tie, g.leftLineup[0]);
        assertTrue(g.isAvailable((Combatant) g.allGenerals.elementAt(0)));
        // Two plain attacks use up the other fighters' actions, so the cursor comes back to 铁柱 in
        // slot 0, who has no skills.
        for (int i = 1; i < 3; i++) {
            wheel(g, 0);
            TestPhone.key(-5);
            untilTurn(g);
        }
        assertEquals(0, g.cursorSlot);
        wheel(g, 1);
        assertEquals("目前暂无特技", GameScreen.textLines[0]);
    }

    @Test
    public void escapeAsksFirstThenFailsOrSucceedsAndAFixedBattleRefuses() throws Exception {
        GameScreen g = battle(true);
        untilTurn(g);
        // Row 5 is escape; answering no with the right soft key queues nothing.
        wheel(g, 5);
        TestPhone.steps(3);
        TestPhone.key(-7);
        assertEquals(GameScreen.BATTLE, GameScreen.screenState);
        assertEquals(0, g.effectQueue.size());
        // A roll of 51 fails the escape and, below, 50 succeeds.
        GameScreen.random = fixed(51);
        TestPhone.key(-5);
        yes();
        assertTrue(g.messageQueue.contains("逃跑失败!"));
        // A failed escape spends the turn, so ready is false.
        assertFalse(g.ready);
        untilTurn(g);
        GameScreen.random = fixed(50);
        wheel(g, 5);
        yes();
        assertTrue(g.messageQueue.contains("逃跑成功"));
        // A successful escape returns to the script that started the battle.
        assertEquals(GameScreen.SCRIPT, GameScreen.screenState);

        // Battle 2 is fixed, so escape is refused and play stays in the battle.
        g = battle(false);
        untilTurn(g);
        wheel(g, 5);
        yes();
        assertTrue(g.messageQueue.contains("固定战斗中不能逃脱！"));
        assertEquals(GameScreen.BATTLE, GameScreen.screenState);
    }

    @Test
    public void aBattlePlaysItsOwnTrackAndLeavingItBringsTheFieldsBack() throws Exception {
        GameScreen g = FieldTest.newGame();
        // The field's player is recorded first so the battle's player can be told apart.
        GameScreen.play = true;
        GameScreen.audioPlayer.playTrack(-1);
        Player field = GameScreen.audioPlayer.player;
        FieldTest.talk(g, 100);
        FieldTest.closeText();
        // yes is used here rather than battle() so the player objects on both sides of the switch
        // can be caught.
        yes();
        TestPhone.steps(2);
        Player fight = GameScreen.audioPlayer.player;
        assertNotSame(field, fight);
        assertEquals(Player.STARTED, fight.getState());
        untilTurn(g);
        GameScreen.random = fixed(50);
        wheel(g, 5);
        yes();
        // Leaving the battle closes its player and starts track 1 on a new one.
        assertEquals(Player.CLOSED, fight.getState());
        assertEquals(1, GameScreen.audioPlayer.currentTrack);
        assertEquals(Player.STARTED, GameScreen.audioPlayer.player.getState());
    }

    @Test
    public void skill39LeavesABattleOneMayEscapeFromAndHealsInAFixedOne() throws Exception {
        GameScreen g = battle(true);
        untilTurn(g);
        Combatant hero = g.leftLineup[0];
        wheel(g, 1);
        // Six downs from the top of the skill list reach skill 39, which asks before it is used.
        for (int i = 0; i < 6; i++) TestPhone.key(-2);
        TestPhone.key(-5);
        yes();
        // In battle 1 it costs 10 of 80 inner power and ends the battle like an escape.
        assertEquals(70, hero.mp);
        assertEquals(GameScreen.SCRIPT, GameScreen.screenState);
        assertTrue(g.messageQueue.contains("小虎 脱离了战斗"));

        // In fixed battle 2 it asks nothing and queues a LevelData with id 6, which the test name
        // calls a heal.
        g = battle(false);
        untilTurn(g);
        wheel(g, 1);
        for (int i = 0; i < 6; i++) TestPhone.key(-2);
        TestPhone.key(-5);
        assertEquals(GameScreen.BATTLE, GameScreen.screenState);
        assertEquals(6, ((LevelData) g.effectQueue.elementAt(0)).id);
    }

    @Test
    public void enemiesAttackOrUseSkillsOncePerTurn() throws Exception {
        GameScreen g = battle(true);
        untilTurn(g);
        // 99: escape fails, and 日本兵 takes its last skill instead of an attack.
        GameScreen.random = fixed(99);
        wheel(g, 5);
        yes();
        untilTurn(g);
        assertTrue(g.messageQueue.contains("伪军 进行攻击！"));
        assertTrue(g.messageQueue.contains("日本兵 使用特技 毒镖"));
        assertTrue(g.ready);
        // Once the enemy side has acted, every finished flag on both sides is clear for the next
        // turn.
        for (int i = 0; i < 3; i++) assertFalse(g.reserveSlots[i].finished || g.leftLineup[i].finished);
    }

    @Test
    public void aWinRaisesLevelsAndTheScriptGoesOnADefeatEndsTheGame() throws Exception {
        GameScreen g = battle(true);
        untilTurn(g);
        GameScreen.random = fixed(99);
        // All four enemies at 1 HP, so the all-enemies skill and then one attack end battle 1.
        for (int i = 0; i < 4; i++) ((Combatant) g.activeMembers.elementAt(i)).hp = 1;
        wheel(g, 1);
        TestPhone.key(-2);
        TestPhone.key(-5);
        untilTurn(g);
        wheel(g, 0);
        TestPhone.key(-5);
        // The win sequence gets at most 200 steps to leave BATTLE.
        for (int i = 0; i < 200 && GameScreen.screenState == GameScreen.BATTLE; i++) TestPhone.steps(1);
        Combatant hero = (Combatant) g.allGenerals.elementAt(0);
        // turn holds a general's level here, as the level-up message shows; the win also refills
        // HP to max.
        assertTrue(hero.turn > 1);
        assertEquals(hero.maxHp, hero.hp);
        assertTrue(g.messageQueue.contains("战斗胜利！"));
        assertTrue(g.messageQueue.contains("小虎 升到 LV:" + hero.turn));
        // The save keeps the levels.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Writing and reading the party replaces the Combatant objects, so the asserts compare a
        // fresh copy.
        g.writeParty(new java.io.DataOutputStream(bytes));
        g.readParty(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        Combatant back = (Combatant) g.allGenerals.elementAt(0);
        assertNotSame(hero, back);
        assertEquals(hero.turn, back.turn);
        assertEquals(hero.maxHp, back.maxHp);
        assertEquals(hero.attack, back.attack);
        TestPhone.steps(1);
        // One more step brings the NPC script's closing text box, state 7.
        assertEquals(7, GameScreen.screenState);
        assertEquals("切磋完了, 下次再来吧。", GameScreen.textLines[0]);

        g = battle(false);
        // All four generals at 1 HP, and escape is refused in the fixed battle, so each round is a
        // failed escape until the party falls; eight rounds is the cap.
        for (int i = 0; i < 4; i++) ((Combatant) g.allGenerals.elementAt(i)).hp = 1;
        GameScreen.random = fixed(0);
        for (int i = 0; i < 8 && GameScreen.screenState == GameScreen.BATTLE; i++) {
            untilTurn(g);
            if (GameScreen.screenState == GameScreen.BATTLE) {
                wheel(g, 5);
                yes();
            }
        }
        // Defeat sets the canvas state to 1 and empties actionLog; the next step shows MenuScreen
        // in state 21.
        assertEquals(1, TestPhone.canvas.state);
        assertEquals(0, GameScreen.actionLog.size());
        TestPhone.steps(1);
        assertEquals(21, GameScreen.screenState);
        assertTrue(TestPhone.canvas.screen instanceof MenuScreen);
    }

    @Test
    public void hitAndDamageStayInTheirBounds() throws Exception {
        BattleController b = battle(true).battle;
        // Dodge chance (foe's accuracy and speed over ours) / 2, at most 50: a roll of 50 misses.
        GameScreen.random = fixed(50);
        // Only the first result is checked here: 0 is a miss.
        assertEquals(0, b.calcHitResult(90, 0, 0, 0, 0, 0, 40, 40, 100, 100, 0, 0)[0]);
        // 90 + 30 - (40 + 40 / 2) = 60, plus up to a third; a critical needs a roll of 10 or less.
        GameScreen.random = fixed(51);
        // 79 is 60 plus 19, the largest addition a third of 60 allows once fixed clamps to n - 1.
        assertArrayEquals(new int[] {79, 0}, b.calcHitResult(90, 0, 0, 0, 0, 0, 40, 40, 100, 100, 0, 0));
        GameScreen.random = fixed(60);
        // 158 is 79 doubled, and the 1 marks the critical.
        assertArrayEquals(new int[] {158, 1}, b.calcHitResult(90, 0, 0, 100, 0, 0, 40, 40, 0, 0, 0, 0));
        // Below 40: 30 to 59, never critical.
        GameScreen.random = fixed(0);
        assertArrayEquals(new int[] {30, 0}, b.calcHitResult(30, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0));
        GameScreen.random = fixed(99);
        assertArrayEquals(new int[] {59, 0}, b.calcHitResult(30, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0));
        // A skill adds total / 10 * (power 20 of 重拳 * level) / 10.
        assertEquals(59 + 5 * 40 / 10, b.calcDamage(30, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 1, 2));
        assertEquals(105 + 10 * 20 / 10, b.calcDamage(90, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 1, 1));
        GameScreen.random = fixed(0);
        assertEquals(30 + 3 * 20 / 10, b.calcDamage(30, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 1, 1));
    }

    @Test
    public void rollHitWeighsElementGroupAndHpLeft() throws Exception {
        GameScreen g = battle(true);
        BattleController b = g.battle;
        Combatant foe = g.reserveSlots[1];
        Element e = new Element();
        // 日本兵 is of group 2: 162 cancels it, 60 - 3 per full tenth of HP left.
        e.kind = 162;
        GameScreen.random = fixed(30);
        // At full HP, ten full tenths take 30 off 60: a roll of 30 lands and 31 misses.
        assertTrue(b.rollHit(e, foe));
        GameScreen.random = fixed(31);
        assertFalse(b.rollHit(e, foe));
        // At 1 HP no full tenth is left, so the chance is 60.
        foe.hp = 1;
        GameScreen.random = fixed(60);
        assertTrue(b.rollHit(e, foe));
        // Clamped to 2..98; a foe above level 50 with two thirds of its HP gives 3.
        e.kind = 160;
        foe.hp = foe.maxHp;
        GameScreen.random = fixed(3);
        assertFalse(b.rollHit(e, foe));
        e.kind = 163;
        // 小虎 at 1 HP pushes the chance to the clamp's top: 99 misses, 98 lands.
        g.leftLineup[0].hp = 1;
        GameScreen.random = fixed(99);
        assertFalse(b.rollHit(e, g.leftLineup[0]));
        GameScreen.random = fixed(98);
        assertTrue(b.rollHit(e, g.leftLineup[0]));
        // Level 51 brings the chance down to 3: a roll of 4 misses, 3 lands.
        foe.turn = 51;
        GameScreen.random = fixed(4);
        assertFalse(b.rollHit(e, foe));
        GameScreen.random = fixed(3);
        assertTrue(b.rollHit(e, foe));
    }

    /**
     * Builds a status with its kind, value and duration in turns; the kinds used are 2 sleep, 3
     * poison, 5 burn and 6 regen.
     */
    static Effect status(int kind, int value, int turns) {
        Effect e = new Effect();
        e.kind = kind;
        e.value = value;
        e.duration = turns;
        return e;
    }

    @Test
    public void statusesActWhenTheirSidesTurnEnds() throws Exception {
        GameScreen g = battle(true);
        untilTurn(g);
        BattleController b = g.battle;
        Combatant hero = g.leftLineup[0], ox = g.leftLineup[1], xy = g.leftLineup[2];
        // Poison of 10 on 小虎's 200 HP deals 20 a turn.
        hero.statusEffect = status(3, 10, 2);
        ox.statusEffect = status(2, 0, 3);
        // Regen lasts 1 turn, so after healing it is removed.
        xy.statusEffect = status(6, 10, 1);
        xy.hp = 100;
        // Burn of 10 on 伪军's 90 HP deals 9.
        g.reserveSlots[0].statusEffect = status(5, 10, 2);
        // 大牛 sleeps: once 小虎 and 秀英 have acted, our side is done.
        assertFalse(b.canAct(ox));
        hero.finished = true;
        // checkBattleEnd turns true only once every fighter on our side who can act has finished,
        // and only then do our side's statuses act.
        assertFalse(b.checkBattleEnd());
        xy.finished = true;
        assertTrue(b.checkBattleEnd());
        assertFalse(g.ready);
        assertEquals(200 - 20, hero.hp);
        assertEquals(1, hero.statusEffect.duration);
        assertEquals(100 + 16, xy.hp);
        assertNull(xy.statusEffect);
        assertTrue(g.messageQueue.contains("大牛继续睡眠中"));
        assertTrue(g.messageQueue.contains("小虎中毒中，受到伤害20"));
        // 伪军's burn waits for the enemy side's turn to end.
        assertEquals(90, g.reserveSlots[0].hp);
        for (int i = 0; i < 3; i++) g.reserveSlots[i].finished = true;
        assertFalse(b.checkBattleEnd());
        assertEquals(90 - 9, g.reserveSlots[0].hp);
        assertTrue(g.messageQueue.contains("伪军燃烧中，受到伤害9"));
        // Poison never fells: HP stops at 1.
        hero.hp = 5;
        // Another end of our side: poison on 5 HP stops at 1, and its last turn clears it.
        for (int i = 0; i < 3; i++) hero.finished = ox.finished = xy.finished = true;
        b.checkBattleEnd();
        assertEquals(1, hero.hp);
        assertNull(hero.statusEffect);
    }

    @Test
    public void aFallenFighterMakesRoomForTheBenchAndEachSideIsCheckedForTheEnd() throws Exception {
        GameScreen g = battle(true);
        untilTurn(g);
        BattleController b = g.battle;
        Combatant hero = g.leftLineup[0], ox = g.leftLineup[1];
        Combatant tie = (Combatant) g.allGenerals.elementAt(3);
        // 小虎 and 大牛 fall; applyAttackRoll returns true for the first, who has a bench general to
        // replace him, and false for the second, with none left.
        hero.hp = ox.hp = 0;
        hero.alive = hero.visible = ox.alive = ox.visible = false;
        assertTrue(b.applyAttackRoll(-1, hero));
        assertFalse(b.applyAttackRoll(-1, ox));
        // switchState(2) moves the battle on so the replacement joins.
        b.switchState(2);
        untilTurn(g);
        assertSame(tie, g.leftLineup[0]);
        assertNull(g.leftLineup[1]);
        assertEquals(0, g.damageCounts[0]);
        assertTrue(g.messageQueue.contains("铁柱 加入战斗"));
        assertEquals(0, g.actionResult);
        // With both sides down while a fighter still moves, the right side's check comes last: a win.
        tie.state = 3;
        tie.timer = 5;
        g.attacker = tie;
        for (int i = 0; i < 4; i++) {
            ((Combatant) g.allGenerals.elementAt(i)).alive = false;
            ((Combatant) g.activeMembers.elementAt(i)).alive = false;
        }
        g.battleStarted = 2;
        TestPhone.steps(1);
        // actionResult 1 is the win.
        assertEquals(1, g.actionResult);
    }
}
