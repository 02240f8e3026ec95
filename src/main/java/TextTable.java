/**
 * Labels of the positions inside an item group: the grade of the item.
 */
public class TextTable {
    static String[] labels = {"初级", "中级", "高级", "特级"};

    static String getLabel(int position, GameScreen gs) {
        return labels[position];
    }
}
