/*
 * Models a tank target on the right of the screen: an animated body moves vertically within a
 * band, a cursor moves horizontally and follows the body's height, and a hit effect plays at the
 * cursor. hitTest checks the body hitbox and, while the hit effect runs, a box around the cursor.
 * triggerHit starts body sequence 1, and updateAnimation returns to sequence 0 when the tick
 * wraps.
 */
import javax.microedition.lcdui.Graphics;

public class Tank {

    /**
     * The body's size and hitbox are read from frame 0 of sequence 0 and then kept fixed.
     */
    Animation bodyAnim = null;
    int bodyX = 0;
    int bodyY = 0;
    int bodyWidth = 0;
    int bodyHeight = 0;
    Hitbox bodyBox = null;

    int bodyFrame = 0;
    int bodyTick = 0;

    Animation cursorAnim = null;
    int cursorX = 0;
    int cursorY = 0;

    int shadowOffset = 0;

    Animation hitAnim = null;
    boolean hitActive = false;

    /**
     * Vertical placement: a 208-pixel canvas and a hitbox height of 20 give bodyY = 20 + 208 * 3 /
     * 8 = 98.
     */
    public Tank() {
        bodyAnim = new Animation("/monster/tank.ani");
        bodyWidth = Animation.getFrameSize(bodyAnim, 0, 0)[0];
        bodyHeight = Animation.getFrameSize(bodyAnim, 0, 0)[1];
        bodyBox = Animation.getHitbox(bodyAnim, 0, 0);
        bodyX = GameScreen.canvas.getWidth() - 8;
        bodyY = bodyBox.height + GameScreen.canvas.getHeight() * 3 / 8;
        cursorAnim = new Animation("/magic/center.ani");
        // The cursor starts at its right-hand limit, canvas width minus body width.
        cursorX = GameScreen.canvas.getWidth() - bodyWidth;
        cursorY = bodyY + bodyBox.offsetY + 8;
        hitAnim = new Animation("/magic/ex3.ani");
    }

    /**
     * Clamped to [0, width - bodyWidth]: with a 176-pixel canvas and a 40-pixel body, a step
     * taking x to 150 is cut back to 136.
     */
    public void moveCursorX(int step) {
        cursorX += step;
        if (cursorX < 0) {
            cursorX = 0;
        } else if (cursorX > GameScreen.canvas.getWidth() - bodyWidth) {
            cursorX = GameScreen.canvas.getWidth() - bodyWidth;
        }
    }


    /**
     * Clamped between the starting height and 13/16 of the canvas height, which is 169 on a
     * 208-pixel canvas. cursorY is then recomputed so the cursor follows the body.
     */
    public void moveBodyY(int step) {
        bodyY += step;
        if (bodyY < bodyBox.height + GameScreen.canvas.getHeight() * 3 / 8) {
            bodyY = bodyBox.height + GameScreen.canvas.getHeight() * 3 / 8;
        } else if (bodyY > GameScreen.canvas.getHeight() * 13 / 16) {
            bodyY = GameScreen.canvas.getHeight() * 13 / 16;
        }
        cursorY = bodyY + bodyBox.offsetY + 8;
    }

    /**
     * Strict comparisons mean points on a box edge miss. A body hit also sets
     * AmbushGameScreen.scrollSpeed to 0.
     */
    public boolean hitTest(int x, int y) {
        if (x > bodyX + bodyBox.offsetX
                && x < (bodyX + bodyBox.offsetX + bodyBox.width)
                && y > bodyY + bodyBox.offsetY
                && y < (bodyY + bodyBox.offsetY + bodyBox.height)) {
            AmbushGameScreen.scrollSpeed = 0;
            return true;
        }
        if (hitActive) {
            // While the hit effect is active, a 60-by-75 area around the cursor also counts as a
            // hit, spanning cursorY - 35 to cursorY + 40.
            if (x > cursorX - 30 && x < cursorX + 30
                    && y > cursorY - 35 && y < cursorY + 40) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both branches wrap bodyTick at the frame count of sequence 0. In the hit branch the wrap
     * also ends the effect and returns to sequence 0.
     */
    public void updateAnimation() {
        if (bodyFrame == 0) {
            bodyTick++;
            if (bodyTick == Animation.frameCount(bodyAnim, 0)) {
                bodyTick = 0;
            }
        } else {
            bodyTick++;
            if (bodyTick == Animation.frameCount(bodyAnim, 0)) {
                bodyTick = 0;
                hitActive = false;
                bodyFrame = 0;
            }
        }
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        Animation.draw(bodyAnim, g,
                bodyX + offsetX, bodyY + offsetY,
                bodyFrame, bodyTick, false);
        // The cursor switches between frames 0 and 1 every 5 global ticks.
        Animation.draw(cursorAnim, g,
                cursorX + offsetX,
                cursorY + offsetY,
                0, GameScreen.globalTick / 5 % 2 == 0 ? 0 : 1, false);
        if (hitActive) {
            // The hit effect is drawn flipped, 10 pixels left of and below the cursor, sharing
            // bodyTick with the body.
            Animation.draw(hitAnim, g,
                    cursorX + offsetX - 10, cursorY
                            + offsetY + 10, 0, bodyTick, true);
        }
    }

    public void triggerHit() {
        // A hit that arrives while one is already playing is ignored, so each effect runs to its
        // end.
        if (!hitActive) {
            hitActive = true;
            bodyFrame = 1;
            bodyTick = 0;
        }
    }

    /**
     * Releases all three animations and drops the hitbox, so the Tank cannot be drawn or
     * hit-tested after this.
     */
    public void release() {
        bodyBox = null;
        if (bodyAnim != null)
            Animation.release(bodyAnim);

        if (cursorAnim != null)
            Animation.release(cursorAnim);

        if (hitAnim != null)
            Animation.release(hitAnim);

        System.gc();
    }
}
