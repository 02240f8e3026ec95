/**
 * Spawn record with a code passed up to Identified, a position, an owning Enemy, and visible and
 * alive flags set from the constructor arguments.
 */
public class SpawnInfo extends Identified {
    int posX;
    int posY;

    Enemy owner = null;
    boolean visible = false;
    boolean alive = false;

    SpawnInfo(int code, int x, int y,
              Enemy owner, boolean visible, boolean alive) {
        super(code);
        posX = x;
        posY = y;
        this.visible = visible;
        this.alive = alive;
        this.owner = owner;
    }


}
