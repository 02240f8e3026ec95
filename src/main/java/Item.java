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
        String text = GameScreen.canvas.readText("/data/items.txt");
        Vector groups = new Vector();
        ItemGroup group = null;
        for(int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if(end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if(line.startsWith("group")) {
                group = new ItemGroup();
                group.crafted = line.charAt(6) == '1';
                group.imagePath = line.length() > 8 ? line.substring(8) : null;
                groups.addElement(group);
            } else if(line.length() > 0 && line.charAt(0) != '#') {
                int[] v = new int[11];
                int at = 0;
                for(int i = 0; i < v.length; i++) {
                    int sp = line.indexOf(' ', at);
                    v[i] = Integer.parseInt(line.substring(at, sp));
                    at = sp + 1;
                }
                ItemInfo info = new ItemInfo();
                info.usable = v[1] == 1;
                info.craftLimit = v[2];
                info.baseValue = v[3];
                info.statBonuses = new int[7];
                System.arraycopy(v, 4, info.statBonuses, 0, 7);
                int sp = line.indexOf(' ', at);
                info.title = line.substring(at, sp);
                info.description = line.substring(sp + 1);
                group.infos[v[0] % slotSize] = info;
            }
        }
        slots = new ItemGroup[groups.size()];
        groups.copyInto(slots);
    }

    static int findSlot(int id, GameScreen gs) {
        return id / slotSize;
    }

    /**
     * The ids of the items in group slot (none past the last group).
     */
    static int[] getBaseStats(int slot) {
        int[] ids = new int[slotSize];
        int n = 0;
        for(int i = 0; slot < slots.length && i < slotSize; i++) {
            if(slots[slot].infos[i] != null) {
                ids[n++] = slot * slotSize + i;
            }
        }
        int[] out = new int[n];
        System.arraycopy(ids, 0, out, 0, n);
        return out;
    }

    static Effect2 getEffect(Item item, int id, GameScreen gs) {
        return new ItemDescriber(gs).getCraftingRecipe(item, id);
    }

    static String getName(Item item, int id, GameScreen gs) {
        return new ItemDescriber(gs).getTitle(item, id);
    }

    static int[] getStatBonuses(Item item, int id, GameScreen gs) {
        return new ItemDescriber(gs).getStatBonuses(item, id);
    }
}
