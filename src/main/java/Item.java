import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Item {
    static String defaultImagePath;
    int itemId;
    Vector items;
    static int SLOT_SIZE;
    static ItemGroup[] slots;
    static int slotSize;
    static int statScale;
    static int findSlot(int a0, GameScreen a1) {
        return 0;
    }
    static int[] getBaseStats(int a0) {
        return null;
    }
    static Effect2 getEffect(Item a0, int a1, GameScreen a2) {
        return null;
    }
    static String getName(Item a0, int a1, GameScreen a2) {
        return null;
    }
    static int[] getStatBonuses(Item a0, int a1, GameScreen a2) {
        return null;
    }
}
