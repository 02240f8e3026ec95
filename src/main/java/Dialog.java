import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog {
    Dialog() {
    }
    static boolean confirmed;
    static boolean enabled;
    static int selected;
    static String text;
    static boolean visible;
    static boolean waiting;
    void apply(GameScreen a0, int a1, int a2, Combatant a3) {
        
    }
    boolean confirm() {
        return false;
    }
    void draw(Graphics a0) {
        
    }
    void openMenu(GameScreen a0) {
        
    }
}
