import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridSpec {
    GridSpec(GameScreen a0) {
    }
    Animation animation;
    int columns;
    boolean flipped;
    String layout;
    int spacing;
    void release() {
        
    }
    void setLayout(String a0) {
        
    }
}
