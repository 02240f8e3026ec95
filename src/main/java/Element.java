/**
 * An attack's element: kind 160 to 163 (BattleController.rollHit).
 */
public class Element {
    int kind;
}
