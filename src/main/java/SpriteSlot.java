/**
 * Pairs a Mover with a frame number and an active flag; the constructor sets frame to 1 and active
 * to true.
 */
public class SpriteSlot {
    Mover sprite;
    int frame;
    boolean active = true;

    public SpriteSlot(Mover mover, int f) {
        sprite = mover;
        frame = 1;
        active = true;
    }
}
