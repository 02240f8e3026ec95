/*
 * Holds a map actor's pixel position, size, layer and waypoint path, plus a list of script vectors
 * that can be looked up by numeric id. setAnimState keeps animState inside the sprite's frame
 * count and restarts animTick only when the state really changes.
 */
import java.util.Vector;

public class Enemy {
    GameScreen game = null;
    int slot = 0;
    int speed;
    Identified entity = null;
    int direction;
    int frameTick = 0;
    boolean alive = true;
    int posX = 0;
    int posY = 0;
    Vector path;
    Vector scripts;
    int width;
    int height;
    int layer;
    int animState = 0;
    int animTick = 0;

    /**
     * Any state at or past the sprite's frame count falls back to state 0 with tick 0. Setting the
     * state it already has keeps animTick, so the running animation carries on where it was.
     */
    void setAnimState(int state, Animation sprite) {
        if (state >= Animation.frameCount(sprite)) {
            animTick = 0;
            animState = 0;
            return;
        }
        if (state != animState) {
            animTick = 0;
        }
        animState = state;
    }

    /**
     * The base argument becomes the actor's layer; the script list stays null until the first
     * addScript.
     */
    public Enemy(GameScreen game, int x, int y, int w, int h, Vector path, int base) {
        this.game = game;
        posX = x;
        posY = y;
        this.path = path;
        width = w;
        height = h;
        layer = base;
    }

    void setPath(Vector p) {
        path = p;
    }

    /**
     * The list is created on first use, so findScript must treat a null list as "no scripts".
     */
    void addScript(Vector s) {
        if (scripts == null) {
            scripts = new Vector();
        }
        scripts.addElement(s);
    }

    /**
     * Linear search that returns the first script whose element 0, parsed as a decimal string,
     * equals id. Null or empty scripts are skipped, a non-numeric first element makes
     * Integer.parseInt throw, and null comes back when nothing matches.
     */
    Vector findScript(int id) {
        if (scripts == null) {
            return null;
        }
        int n = scripts.size();
        for (int i = 0; i < n; i++) {
            Vector v = (Vector) scripts.elementAt(i);
            if (v == null || v.size() == 0) {
                continue;
            }
            int scriptId = Integer.parseInt((String) v.elementAt(0));
            if (scriptId == id) {
                return v;
            }
        }
        return null;
    }
}
