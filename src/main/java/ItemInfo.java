/**
 * One item's row of the item table: title, text, stat bonuses (体力, 内力, 武力, 智力, 防御, 敏捷,
 * 爆击), whether it is a forging material (usable), how often it can be forged, its value.
 */
public class ItemInfo {
    int baseValue;
    int craftGold;
    int craftItem;
    int craftLimit;
    int craftStone;
    String description;
    Effect effect;
    int requiredLevel;
    int[] statBonuses;
    String title;
    boolean usable;
    int weight;
}
