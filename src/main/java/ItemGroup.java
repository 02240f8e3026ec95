import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemGroup {
    int baseValue;
    boolean crafted;
    boolean hidden;
    Image icon;
    String imagePath;
    ItemInfo getInfo(int a0) {
        return null;
    }
}
