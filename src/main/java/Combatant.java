import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    Effect2 buff;
    int defense;
    int defensePower;
    int effectCount;
    CellBoard effectSlots;
    int evasion;
    boolean finished;
    int hp;
    Effect2 itemEffect;
    int luckPower;
    int maxHp;
    int maxHpBase;
    int maxMp;
    int mp;
    int[][] skills;
    int speed;
    int speedPower;
    int state;
    Effect2 statusEffect;
    int turn;
    int unitId;
    boolean visible;
    static Animation createSprite(int a0, GameScreen a1) {
        return null;
    }
    static void draw(Combatant a0, Graphics a1, Animation a2, int a3, int a4, int a5) {
        
    }
    static int getGroup(int a0, GameScreen a1) {
        return 0;
    }
    static int getKind(int a0, GameScreen a1) {
        return 0;
    }
    static void refreshStats(Combatant a0) {
        
    }
    static void releaseCache(int a0) {
        
    }
    static void resetState(Combatant a0) {
        
    }
    static void startAction(Combatant a0, int a1, boolean a2, int a3) {
        
    }
    static void startDefenseAnim(Combatant a0, int a1) {
        
    }
    static void startEnterAnim(Combatant a0, int a1) {
        
    }
    static void startRecover(Combatant a0) {
        
    }
    static void startSkill(Combatant a0, int a1, Effect2[] a2, int a3, Combatant[] a4) {
        
    }
    static void startWait(Combatant a0) {
        
    }
    static void update(Combatant a0) {
        
    }
}
