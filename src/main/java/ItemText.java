/**
 * Item text lookups through ItemTable.find. The result is dereferenced, so the id must exist.
 */
public class ItemText {

    GameScreen game;

    public ItemText(GameScreen app) {
        game = app;
    }

    String getItemName(int id) {
        Effect e = ItemTable.find(id);
        return e.name;
    }

    int getItemValue(int id) {
        Effect e = ItemTable.find(id);
        int v = e.value;
        return v;
    }

    String getItemDescription(int id) {
        Effect e = ItemTable.find(id);
        String v = e.description;
        return v;
    }
}
