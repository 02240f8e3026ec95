import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect2 {
    Effect2() {
    }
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
    static String describe(Effect2 a0) {
        return null;
    }
}
