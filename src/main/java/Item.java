import java.util.Vector;

/**
 * An item held in the bag: its id, how many, and the items forged into it. The static side is
 * the item table read from /data/items.txt: ids are grouped by slotSize into Item.slots.
 */
public class Item {
    static String defaultImagePath = "/items/item.png";
    static int slotSize = 4;
    static int statScale = 10;
    static ItemGroup[] slots;

    int itemId;
    int count;
    Vector items = new Vector();

    Item(int itemId, int count) {
        this.itemId = itemId;
        this.count = count;
    }

    /**
     * A "group crafted [icon]" line opens the next group; each other line is one item:
     * id usable craftLimit baseValue, the 7 stat bonuses, title, description.
     */
    static {
        Vector rows = Combatant.lines("/data/items.txt", 13);
        Vector groups = new Vector();
        ItemGroup group = null;
        for(int r = 0; r < rows.size(); r++) {
            String[] f = (String[])rows.elementAt(r);
            if(f[0].equals("group")) {
                group = new ItemGroup();
                group.crafted = f[1].equals("1");
                group.imagePath = f.length > 2 ? f[2] : null;
                groups.addElement(group);
                continue;
            }
            ItemInfo info = new ItemInfo();
            info.usable = f[1].equals("1");
            info.craftLimit = Integer.parseInt(f[2]);
            info.baseValue = Integer.parseInt(f[3]);
            info.statBonuses = new int[7];
            for(int i = 0; i < 7; i++) {
                info.statBonuses[i] = Integer.parseInt(f[4 + i]);
            }
            info.title = f[11];
            info.description = f[12];
            group.infos[Integer.parseInt(f[0]) % slotSize] = info;
        }
        slots = new ItemGroup[groups.size()];
        groups.copyInto(slots);
    }

    static int findSlot(int id, GameScreen gs) {
        return id / slotSize;
    }

    /**
     * The ids of the items in group slot.
     */
    static int[] getBaseStats(int slot) {
        int[] ids = new int[slotSize];
        int n = 0;
        for(int i = 0; i < slotSize; i++) {
            if(slots[slot].infos[i] != null) {
                ids[n++] = slot * slotSize + i;
            }
        }
        int[] out = new int[n];
        System.arraycopy(ids, 0, out, 0, n);
        return out;
    }

    static Effect getEffect(Item item, int id, GameScreen gs) {
        return new ItemDescriber(gs).getCraftingRecipe(item, id);
    }

    static String getName(Item item, int id, GameScreen gs) {
        return new ItemDescriber(gs).getTitle(item, id);
    }

    static int[] getStatBonuses(Item item, int id, GameScreen gs) {
        return new ItemDescriber(gs).getStatBonuses(item, id);
    }
}
