import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A fighter: a general of the party (GameScreen.allGenerals) or an enemy unit, made from its row
 * of /data/units.txt. turn is the level. attackPower, defensePower, speedPower and luckPower are
 * not figures: BattleController writes the draw place (x, y) and the frame size (w, h) into them
 * every frame, and CellBoard lays the skill effect out over that box.
 * state: 0 idle, 1 attacking, 2 hit, 3 under a skill effect, 6 using a skill, 7 leaving the field,
 * 8 gone from the field, 9 entering it.
 */
public class Combatant {
    int accuracy;
    boolean alive;
    int animFrame;
    int animTick;
    int attack;
    int attackPower;
    int baseAccuracy;
    int baseAttack;
    int baseDefense;
    int baseEvasion;
    int baseMaxMp;
    int baseSpeed;
    Effect buff;
    int defense;
    int defensePower;
    int effectCount;
    /** The skill effect grid while this fighter uses a skill (state 6). */
    CellBoard effectSlots;
    int evasion;
    boolean finished;
    int hp;
    /** The effect that lands on this fighter at the next hit, shown while it is hit. */
    Effect itemEffect;
    int luckPower;
    int maxHp;
    int maxHpBase;
    int maxMp;
    int mp;
    /** [slot] = {skill id, skill level} */
    int[][] skills;
    int speed;
    int speedPower;
    int state;
    Effect statusEffect;
    int turn;
    int unitId;
    /** Drawn on the field; a fallen fighter is not. */
    boolean visible;
    /** Updates spent in the current state; the side (-1 left, 1 right) an attack or entry is on. */
    int timer;
    int side;

    /** Rows of /data/units.txt by unit id, split at spaces. */
    static String[][] units;
    static Animation[] sprites;
    static GameScreen game;

    Combatant(int unitId) {
        if(units == null) {
            load();
        }
        String[] row = units[unitId];
        this.unitId = unitId;
        maxHpBase = Integer.parseInt(row[2]);
        baseMaxMp = Integer.parseInt(row[3]);
        baseAttack = Integer.parseInt(row[4]);
        baseDefense = Integer.parseInt(row[5]);
        baseSpeed = Integer.parseInt(row[6]);
        baseAccuracy = Integer.parseInt(row[7]);
        baseEvasion = Integer.parseInt(row[8]);
        turn = Integer.parseInt(row[9]);
        effectCount = row.length - 12;
        skills = new int[effectCount][];
        for(int i = 0; i < effectCount; i++) {
            String entry = row[12 + i];
            int colon = entry.indexOf(':');
            skills[i] = new int[] {Integer.parseInt(entry.substring(0, colon)), Integer.parseInt(entry.substring(colon + 1))};
        }
        refreshStats(this);
        hp = maxHp;
        mp = maxMp;
        alive = true;
        visible = true;
    }

    /** Reads the units and the skills (SkillText.skills). */
    static void load() {
        Vector rows = lines("/data/units.txt", 99);
        units = new String[rows.size()][];
        for(int i = 0; i < units.length; i++) {
            String[] unitRow = (String[])rows.elementAt(i);
            units[Integer.parseInt(unitRow[0])] = unitRow;
        }
        sprites = new Animation[units.length];
        rows = lines("/data/skills.txt", 11);
        SkillText.skills = new SkillData[rows.size()];
        for(int i = 0; i < rows.size(); i++) {
            String[] skillRow = (String[])rows.elementAt(i);
            SkillData skill = new SkillData();
            skill.id = Integer.parseInt(skillRow[0]);
            skill.kind = Integer.parseInt(skillRow[1]);
            skill.target = Integer.parseInt(skillRow[2]);
            skill.manaCost = Integer.parseInt(skillRow[3]);
            skill.power = Integer.parseInt(skillRow[4]);
            skill.strength = Integer.parseInt(skillRow[5]);
            skill.chance = Integer.parseInt(skillRow[6]);
            skill.duration = Integer.parseInt(skillRow[7]);
            skill.layout = skillRow[8];
            skill.name = skillRow[9];
            skill.description = skillRow[10];
            SkillText.skills[i] = skill;
        }
    }

    /**
     * The lines of a text resource that are neither empty nor comments, each split at spaces into
     * at most fields fields; the last one keeps the rest of the line.
     */
    static Vector lines(String path, int fields) {
        Vector rows = GameScreen.readLines(path);
        for(int i = 0; i < rows.size(); ++i) {
            String line = (String)rows.elementAt(i);
            Vector parts = new Vector();
            int at = 0;
            while(at < line.length()) {
                int space = line.indexOf(' ', at);
                if(space < 0 || parts.size() == fields - 1) {
                    space = line.length();
                }
                parts.addElement(line.substring(at, space));
                at = space + 1;
            }
            String[] row = new String[parts.size()];
            parts.copyInto(row);
            rows.setElementAt(row, i);
        }
        return rows;
    }

    /** The battle sprite of a unit, kept until releaseCache. */
    static Animation createSprite(int unitId, GameScreen g) {
        if(sprites[unitId] == null) {
            sprites[unitId] = new Animation("/battle/" + units[unitId][10] + ".ani");
        }
        return sprites[unitId];
    }

    static void releaseCache(int unitId) {
        Animation.release(sprites[unitId]);
        sprites[unitId] = null;
    }

    /** 兵种 of a unit. */
    static int getGroup(int unitId, GameScreen g) {
        return Integer.parseInt(units[unitId][11]);
    }

    /** The figures from the base values and the buff. */
    static void refreshStats(Combatant c) {
        Effect buff = c.buff != null ? c.buff : new Effect();
        c.maxHp = c.maxHpBase + buff.hpEffect;
        c.maxMp = c.baseMaxMp + buff.mpEffect;
        c.attack = c.baseAttack + buff.attackEffect;
        c.defense = c.baseDefense + buff.defenseEffect;
        c.speed = c.baseSpeed + buff.speedEffect;
        c.accuracy = c.baseAccuracy;
        c.evasion = c.baseEvasion;
    }

    /** Draws the fighter at (x, y), mirrored on the right side (1); an attacker steps forward. */
    static void draw(Combatant c, Graphics g, Animation sprite, int x, int y, int side) {
        if(!c.visible || c.state == 2 && c.hp <= 0 && c.timer % 2 == 1) {
            return;
        }
        if(c.state == 1) {
            x -= side * 4 * (c.timer < 6 ? c.timer : 12 - c.timer);
        }
        Animation.draw(sprite, g, x, y, c.animFrame, c.animTick, side == 1);
        int lineHeight = GameCanvas.font.getHeight();
        if(c.statusEffect != null && c.statusEffect.kind >= 2 && c.statusEffect.kind <= 6) {
            g.setColor(0xFFFF00);
            g.drawString(Effect.KINDS[c.statusEffect.kind], x, y + 22, Graphics.TOP | Graphics.HCENTER);
        }
        if(c.state == 2 && c.itemEffect != null) {
            int hpDelta = c.itemEffect.hpDelta;
            g.setColor(hpDelta < 0 ? 0xFF4040 : 0x40FF40);
            g.drawString(hpDelta > 0 ? "+" + hpDelta : "" + hpDelta, x, y - 24 - lineHeight + c.timer, Graphics.TOP | Graphics.HCENTER);
        }
    }

    static void resetState(Combatant c) {
        c.state = 0;
        c.timer = 0;
        c.animFrame = 0;
        c.animTick = 0;
    }

    /** A normal attack on side's foe (side -1: the left attacks activeHero, 1: the right attacker). */
    static void startAction(Combatant c, int hpChange, boolean critical, int side) {
        resetState(c);
        c.state = 1;
        c.animFrame = 1;
        c.side = side;
        c.finished = true;
        Effect e = new Effect();
        e.hpDelta = hpChange;
        e.flag = critical ? 1 : 0;
        (side == -1 ? game.activeHero : game.attacker).itemEffect = e;
    }

    /** A skill: each target gets its effect when the effect grid hits it. */
    static void startSkill(Combatant c, int skillId, Effect[] effects, int level, Combatant[] targets) {
        resetState(c);
        c.state = 6;
        c.animFrame = 3;
        c.finished = true;
        for(int i = 0; i < targets.length; i++) {
            targets[i].itemEffect = effects[i];
        }
        c.effectSlots = new CellBoard(game, skillId, level);
        // The grid plays facing the caster's foes: right from the left side, left from the right.
        c.effectSlots.init(game.findStageIndex(c, true) >= 0 ? 1 : -1, targets);
        c.effectSlots.start();
    }

    /** Leaving the field, then gone (state 8). */
    static void startDefenseAnim(Combatant c, int side) {
        resetState(c);
        c.state = 7;
        c.timer = 6;
    }

    /** Entering the field on side: it slides in from its slot offset, and has used this turn. */
    static void startEnterAnim(Combatant c, int side) {
        resetState(c);
        c.state = 9;
        c.side = side;
        c.visible = true;
        c.finished = true;
    }

    /** The effect grid hits c: its effect lands. */
    static void startRecover(Combatant c) {
        if(c.state != 2) {
            land(c);
        }
    }

    /** The effect grid plays over c without hitting it. */
    static void startWait(Combatant c) {
        if(c.state == 0 || c.state == 3) {
            c.state = 3;
            c.timer = 3;
        }
    }

    /** The waiting effect changes c's HP and may give it a status; c shows the hit unless it casts. */
    static void land(Combatant c) {
        Effect e = c.itemEffect;
        if(c.state != 6) {
            resetState(c);
            c.state = 2;
            c.timer = 10;
            c.animFrame = 2;
        }
        if(e == null) {
            return;
        }
        c.hp += e.hpDelta;
        if(c.hp < 0) {
            c.hp = 0;
        } else if(c.hp > c.maxHp) {
            c.hp = c.maxHp;
        }
        if(e.kind >= 2 && e.landed) {
            c.statusEffect = e;
        }
        if(c.state == 6) {
            c.itemEffect = null;
        }
    }

    static void update(Combatant c) {
        switch(c.state) {
        case 0:
            // Taken off the field by a swap (BattleController hides it): it has gone.
            if(c.alive && !c.visible) {
                c.state = 8;
            }
            break;
        case 1:
            c.timer++;
            c.animTick = c.timer / 6 % Animation.frameCount(createSprite(c.unitId, game), 1);
            if(c.timer == 6) {
                Combatant foe = c.side == -1 ? game.activeHero : game.attacker;
                game.confirmed = foe.itemEffect != null && foe.itemEffect.flag != 0;
                land(foe);
            } else if(c.timer >= 12) {
                game.confirmed = false;
                resetState(c);
            }
            break;
        case 2:
            if(--c.timer <= 0) {
                if(c.hp <= 0) {
                    c.alive = false;
                    c.visible = false;
                    c.statusEffect = null;
                }
                c.itemEffect = null;
                resetState(c);
            }
            break;
        case 3:
        case 7:
            if(--c.timer <= 0) {
                int next = c.state == 7 ? 8 : 0;
                resetState(c);
                c.state = next;
            }
            break;
        case 6:
            c.timer++;
            c.animTick = c.timer / 3 % Animation.frameCount(createSprite(c.unitId, game), 3);
            c.effectSlots.update();
            if(c.effectSlots.isFinished()) {
                // An effect the grid never hit lands now.
                Combatant[] targets = c.effectSlots.zones;
                for(int i = 0; i < targets.length; i++) {
                    if(targets[i].itemEffect != null && targets[i].state != 2) {
                        land(targets[i]);
                    }
                }
                c.effectSlots.release();
                c.effectSlots = null;
                resetState(c);
            }
            break;
        case 9:
            int[] offsets = c.side == -1 ? game.damageCounts : game.nameWidthsEnemy;
            int slot = game.findStageIndex(c, c.side == -1);
            offsets[slot] -= 10;
            if(offsets[slot] <= 0) {
                offsets[slot] = 0;
                resetState(c);
            }
            break;
        }
    }
}
