/**
 * One effect: of a skill on one target (kind 0 damage, 1 heal, 2 sleep, 3 poison, 4 freeze,
 * 5 burn, 6 regen; hpDelta the HP change, value the amount or the status strength, duration in
 * turns, landed when the status took), a status or buff a fighter carries, or an item's template.
 */
public class Effect {
    int attackEffect;
    int defenseEffect;
    int duration;
    int flag;
    int hpDelta;
    int hpEffect;
    int kind;
    boolean landed;
    int mpEffect;
    int speedEffect;
    int target;
    int value;

    static final String[] KINDS = {"伤害", "恢复", "睡眠", "中毒", "冰冻", "燃烧", "再生"};
    static final String[] STATS = {"体力", "内力", "攻击", "防御", "速度"};

    /** "#体力/+10 ..." for each figure the effect changes, then its kind with its value. */
    static String describe(Effect e) {
        String s = "";
        int[] v = {e.hpEffect, e.mpEffect, e.attackEffect, e.defenseEffect, e.speedEffect};
        for(int i = 0; i < v.length; i++) {
            if(v[i] != 0) {
                s += "#" + STATS[i] + "/" + (v[i] > 0 ? "+" : "") + v[i] + " ";
            }
        }
        if(e.value != 0) {
            s += "$" + (e.kind < KINDS.length ? KINDS[e.kind] : "效果") + "/" + e.value;
        }
        return s;
    }
}
