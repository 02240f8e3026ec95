import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemInfo {
    int baseValue;
    int craftGold;
    int craftItem;
    int craftLimit;
    int craftStone;
    String description;
    Effect2 effect;
    int requiredLevel;
    int[] statBonuses;
    String title;
    boolean usable;
    int weight;
}
