/**
 * Item text lookups through the item's ItemInfo. The result is dereferenced, so the id must exist.
 */
public class ItemText {

    GameScreen game;

    public ItemText(GameScreen app) {
        game = app;
    }

    String getItemName(int id) {
        ItemInfo info = Item.slots[id / Item.slotSize].getInfo(id);
        return info.title;
    }

    int getItemValue(int id) {
        ItemInfo info = Item.slots[id / Item.slotSize].getInfo(id);
        return info.baseValue;
    }

    String getItemDescription(int id) {
        ItemInfo info = Item.slots[id / Item.slotSize].getInfo(id);
        return info.description;
    }
}
