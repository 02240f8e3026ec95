/**
 * Plain record of a named map object with its Animation and an integer kind.
 */
public class MapObject {
    String name;
    Animation animation;
    int kind;
}
