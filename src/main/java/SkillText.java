/**
 * Answers questions about skills by id, reading every value from the entry that
 * CellBoard.findEntry returns. getLevel is the only getter that checks for a missing entry; all
 * the others dereference the entry directly. describeSkill builds a display string from the
 * description, the target category, the mana cost and the effect text that Effect.describe
 * produces.
 */
public class SkillText {
    GameScreen game;
    static SkillData[] skills = null;

    public SkillText(GameScreen app) {
        game = app;
    }

    int getAttackEffect(int id) {
        SkillData e = CellBoard.findEntry(id);
        int attackEffect = e.attackEffect;
        e = null;
        return attackEffect;
    }

    int getManaCost(int id) {
        SkillData e = CellBoard.findEntry(id);
        int manaCost = e.manaCost;
        e = null;
        return manaCost;
    }

    int getHpEffect(int id) {
        SkillData e = CellBoard.findEntry(id);
        return e.hpEffect;
    }

    int getDefenseEffect(int id) {
        SkillData e = CellBoard.findEntry(id);
        return e.defenseEffect;
    }

    int getSpeedEffect(int id) {
        SkillData e = CellBoard.findEntry(id);
        return e.speedEffect;
    }

    int getMpEffect(int id) {
        SkillData e = CellBoard.findEntry(id);
        return e.mpEffect;
    }

    String getName(int id) {
        String str = "";
        SkillData e = CellBoard.findEntry(id);
        str = e.name;
        e = null;
        return str;
    }

    /**
     * A missing entry gives level 0 instead of an exception.
     */
    int getLevel(int id) {
        SkillData e =
                CellBoard.findEntry(id);
        if (e == null) {
            return 0;
        }
        int level = e.level;
        e = null;
        return level;
    }

    /**
     * The target category comes from CellBoard.getTarget(id, game), not from the entry's target
     * field. 0 marks a single-target attack, 1 an all-target attack, 2 a single-target recovery
     * and 3 an all-target recovery; any other value adds no label.
     */
    String describeSkill(int id) {
        String str = "";
        SkillData e = CellBoard.findEntry(id);
        str = e.description + "&";
        // getManaCost runs a second findEntry for the same id.
        int manacost = getManaCost(id);
        int type = CellBoard.getTarget(id, game);
        if (type == 1) {
            str += "#全体攻击特技/&";
        } else if (type == 0) {
            str += "#单体攻击特技/&";
        } else if (type == 2) {
            str += "$单体恢复特技/&";
        } else if (type == 3) {
            str += "$全体恢复特技/&";
        }
        // The '#', '$', '/' and '&' characters are kept in the text exactly as written. With type
        // 2 and cost 10 the string reads description, "&", "$单体恢复特技/&", "消耗内力#10/", "&", then the
        // effect text.
        str += "消耗内力#" + manacost + "/";
        String effectstr = "";
        // Copies the five effect values into a fresh Effect so that Effect.describe can format
        // them.
        Effect ef = new Effect();
        ef.hpEffect = e.hpEffect;
        ef.mpEffect = e.mpEffect;
        ef.attackEffect = e.attackEffect;
        ef.defenseEffect = e.defenseEffect;
        ef.speedEffect = e.speedEffect;
        effectstr = Effect.describe(ef);
        str += "&" + effectstr;
        e = null;
        ef = null;
        return str;
    }

    String getAnimationPath(int id) {
        SkillData e = CellBoard.findEntry(id);
        return e.animationPath;
    }

    int getTarget(int id) {
        return CellBoard.findEntry(id).target;
    }

    String getLayout(int id) {
        return CellBoard.findEntry(id).layout;
    }

    int getChance(int id) {
        return CellBoard.findEntry(id).chance;
    }

    int getStrength(int id) {
        return CellBoard.findEntry(id).strength;
    }

    int getPower(int id) {
        return CellBoard.findEntry(id).power;
    }

    int getKind(int id) {
        return CellBoard.findEntry(id).kind;
    }

    int getType(int id) {
        return CellBoard.findEntry(id).type;
    }

    int getDuration(int id) {
        return CellBoard.findEntry(id).duration;
    }
}
