/**
 * A mover of the catching game with the updates it has left; it starts alive.
 */
public class Chaser {
    Chaser(Mover mover, int timer) {
        this.mover = mover;
        this.timer = timer;
    }
    boolean alive = true;
    Mover mover;
    int timer;
}
