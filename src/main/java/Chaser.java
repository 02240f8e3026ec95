import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Chaser {
    Chaser(Mover a0, int a1) {
    }
    boolean alive;
    Mover mover;
    int timer;
}
