/**
 * Position and visibility flags for one spawned entity, plus its owner.
 */
public class SpawnInfo extends Identified {
    int posX;
    int posY;

    Enemy owner = null;
    boolean visible = false;
    boolean alive = false;

    SpawnInfo(int code, int x, int y,
              Enemy owner, boolean vis, boolean alv) {
        super(code);
        posX = x;
        posY = y;
        visible = vis;
        alive = alv;
        this.owner = owner;
    }


}
