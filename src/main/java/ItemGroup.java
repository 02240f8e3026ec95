import javax.microedition.lcdui.Image;

/**
 * One group of Item.slotSize item ids that share the crafted flag and the icon.
 */
public class ItemGroup {
    int baseValue;
    boolean crafted;
    boolean hidden;
    Image icon;
    String imagePath;
    ItemInfo[] infos = new ItemInfo[Item.slotSize];

    ItemInfo getInfo(int id) {
        return infos[id % Item.slotSize];
    }
}
