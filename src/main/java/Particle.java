/*
 * Moves and draws one screen particle whose type picks both its motion and its look: white
 * diagonal streaks, swaying light-blue balls, or yellow bars drifting left. A caller advances it
 * with step, which returns true once the particle has passed its off-screen limit, and renders it
 * with draw. TYPE_OTHER neither moves nor draws.
 */
import javax.microedition.lcdui.Graphics;

public class Particle {

    final static int TYPE_DIAGONAL = 0;
    final static int TYPE_WAVE     = 1;
    final static int TYPE_FALL     = 2;
    final static int TYPE_OTHER    = 3;

    int type;

    GameCanvas canvas;

    int originX, originY;
    int posX, posY;
    int speed;
    int size = 0;

    int swing = 0;
    int swingDir = 1;
    int swingLimit = 3;

    public Particle(GameCanvas canvas, int type) {
        this.canvas = canvas;
        this.type = type;
    }

    /**
     * TYPE_OTHER matches no case, so step returns false for it on every call and the particle
     * never finishes.
     */
    boolean step(int x, int y) {

        boolean done = false;

        switch (type) {
            case TYPE_DIAGONAL:
                done = moveDiagonal(x, y);
                break;
            case TYPE_WAVE:
                done = swingStep(x, y);
                break;
            case TYPE_FALL:
                done = fall();
        }

        return done;
    }

    void draw(Graphics g, int offsetX, int offsetY) {

        switch (type) {

            case TYPE_DIAGONAL:
                drawStreak(g, offsetX, offsetY);
                break;
            case TYPE_WAVE:
                drawBall(g, offsetX, offsetY);
                break;
            case TYPE_FALL:
                drawBar(g);
        }
    }

    /**
     * The bar is drawn at its raw position and ignores the draw offsets, unlike the ball.
     */
    void drawBar(Graphics g) {
        // Every draw method saves the Graphics colour and puts it back, so callers keep their own
        // colour.
        int col = g.getColor();
        g.setColor(0xFF, 0xFF, 0);
        g.fillRect(posX, posY, size, 1);
        g.setColor(col);
    }

    void drawBall(Graphics g, int offsetX, int offsetY) {

        int col = g.getColor();
        g.setColor(154, 208, 239);
        // The ball is shifted by how far the offset has moved from the origin, so it stays fixed
        // in world space while the view scrolls.
        g.fillRoundRect(
                posX - (offsetX - originX), posY - (offsetY - originY), size, size, 5, 5);
        g.setColor(col);
    }

    void drawStreak(Graphics g, int offsetX, int offsetY) {
        int col = g.getColor();
        g.setColor(0xFF, 0xFF, 0xFF);
        g.drawLine(posX, posY, posX - size, posY + size);
        g.setColor(col);
    }

    /**
     * Finished once the bar's whole width has slid past the left edge: with size 10 that means
     * posX below -10.
     */
    boolean fall() {
        posX -= speed;
        if (posX < -1 * size) {
            return true;
        }
        return false;
    }

    /**
     * swing changes by 2 each step and reverses when it reaches swingLimit. With limit 3 the x
     * steps run 0, 2, 4, 2, 0, -2, -4, -2, 0, so the ball sways while falling by speed per step.
     * It is finished once its view-relative y is below the canvas bottom.
     */
    boolean swingStep(int offsetX, int offsetY) {
        posX += swing;
        swing += 2 * swingDir;
        if (swing >= swingLimit) {
            swingDir = -1;
        } else if (swing <= -1 * swingLimit) {
            swingDir = 1;
        }
        posY += speed;
        if (posY - (offsetY - originY) > canvas.getHeight()) {
            return true;
        }
        return false;
    }

    boolean moveDiagonal(int x, int y) {

        posX -= speed;
        posY += speed;

        // Both conditions must hold: past the left edge and below the bottom.
        if (posX < 0 && posY > canvas.getHeight()) {
            return true;
        }

        return false;
    }

    /**
     * Only the code -1 counts as done.
     */
    boolean isDone(int code) {
        if (code == -1) {
            return true;
        }
        return false;
    }
}
