/**
 * One skill's figures, found by its id.
 */
public class SkillData {
    int id;
    String name;
    String description;
    int level;
    int manaCost;
    int group;
    String animationPath;
    int hpEffect;
    int mpEffect;
    int attackEffect;
    int defenseEffect;
    int speedEffect;
    /** 0 one enemy, 1 all enemies, 2 one ally, 3 all allies */
    int target;
    /** the effect grid's layout string */
    String layout;
    /** status land chance in % */
    int chance;
    /** status strength, heal % of enemies */
    int strength;
    /** damage bonus, heal % of the player's side */
    int power;
    /** 0 damage, 1 heal, 2 sleep, 3 poison, 4 freeze, 5 burn, 6 regen */
    int kind;
    int type;
    /** status duration in turns */
    int duration;
}
