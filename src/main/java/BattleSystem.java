/**
 * The bag's cursor: the page shown (its scene in sceneIds: 0 items used on a general, 1
 * equipment and materials), mode 0 on the page tabs, 1 in the list, 2 choosing the general
 * (field only), index the list row.
 */
public class BattleSystem {
    int index;
    int mode;
    int page;
    int[] sceneIds = {0, 1};
}
