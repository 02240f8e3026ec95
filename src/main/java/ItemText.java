/**
 * Item text lookups through the item's ItemInfo. The result is dereferenced, so the id must exist.
 */
public class ItemText {

    GameScreen game;

    public ItemText(GameScreen app) {
        game = app;
    }

    String getItemName(int id) {
        ItemInfo e = Item.slots[id / Item.slotSize].getInfo(id);
        return e.title;
    }

    int getItemValue(int id) {
        ItemInfo e = Item.slots[id / Item.slotSize].getInfo(id);
        int v = e.baseValue;
        return v;
    }

    String getItemDescription(int id) {
        ItemInfo e = Item.slots[id / Item.slotSize].getInfo(id);
        String v = e.description;
        return v;
    }
}
