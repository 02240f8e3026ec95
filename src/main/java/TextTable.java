import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextTable {
    static String getLabel(int a0, GameScreen a1) {
        return null;
    }
}
