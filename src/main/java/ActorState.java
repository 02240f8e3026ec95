/**
 * Holds one combatant's battle numbers and its stunned and blocked flags; the constructor zeroes
 * speed, hp and maxHp and clears both flags.
 */
public class ActorState {
    int hp;
    int maxHp;
    int attack;
    int defense;
    int speed = 0;
    boolean stunned = false;
    boolean blocked = false;
    Combatant effect;

    public ActorState() {
        speed = 0; //速度
        hp = 0;
        maxHp = 0; //最大血量
        stunned = false;//晕眩
        blocked = false;//防卫
    }

}
