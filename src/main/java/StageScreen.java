/*
 * Runs a timed catching stage on top of PauseMenu. enter sets up the map, the player's hunter and
 * the catch goal. update counts down the clock and spawns, moves and expires chasers. paint draws
 * everything and records which chaser the hunter overlaps, and onKey turns a catch press on that
 * chaser into progress. The target field links paint to onKey, and while the inherited menu is
 * visible update does nothing and keys go to the menu. Reaching goalCount wins the stage and the
 * clock reaching zero loses it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageScreen extends PauseMenu {
    /**
     * The player's Chaser, steered through game.handleCommand; it is kept out of chasers, so its
     * timer is never counted down.
     */
    Chaser hunter = null;
    /**
     * update clears this and paint sets it, so a catch press counts only a chaser that the last
     * paint since the last update found overlapping the hunter.
     */
    Chaser target = null;
    /**
     * Spawned chasers; one is dropped once it is not alive and its mover's slot is no longer 10.
     */
    Vector chasers = null;
    /**
     * Counts down once per update that runs while the menu is hidden.
     */
    int timeLeft = 0;
    int goalCount = 20;
    int caughtCount = 0;
    Image ballImage;
    String rules = null;

    StageScreen(GameScreen game) {
        super(game);
    }

    String getLabel() {
        return this.rules;
    }

    /**
     * The order matters: the rules text needs goalCount, and the hunter is built from
     * game.currentX and currentY after the map is loaded and the camera centred.
     */
    public void enter(int level) {
        super.enter(level);
        // mapData is inherited and here holds the animation drawn for chasers whose mover is in
        // slot 10.
        this.mapData = new Animation("/shanguang.ani");
        // Level 2 gives 15 + 10 = 25 catches needed.
        goalCount = 15 + level * 5;
        rules = "";
        rules += "规则介绍:&汉奸满天飞，";
        rules += "在规定的时间内抓住" + goalCount + "个汉奸游戏胜利，否则失败。提示：汉奸出现后头上有消失的计数，在数字变为0之前抓住他！& &确认键开始游戏!";
        caughtCount = 0;
        // 1600 updates of play time.
        timeLeft = 1600;
        ballImage = DrawUtil.loadImage(ballImage, "/ball.png");
        this.game.loadMap("/maps/15.map", 20, -99, -99);
        this.game.centerCamera();
        chasers = new Vector();
        Mover self = new Mover(this.game, this.game.currentX,
                this.game.currentY, 0, 4, 1, 1, 2);
        // The hunter starts with timer 0 and is never added to chasers.
        hunter = new Chaser(self, 0);
    }

    /**
     * Releases this stage's animation, ball image, hunter and game sprites, and asks for garbage
     * collection before PauseMenu's own loadMap runs.
     */
    public void loadMap() {
        if (mapData != null) {
            Animation.release(mapData);
        }
        mapData = null;
        ballImage = null;
        hunter = null;
        this.game.releaseSprites();
        System.gc();
        super.loadMap();
    }

    public void update() {
        // The game, its countdown included, is frozen while the menu is shown. The loss fires
        // only when the value is exactly zero.
        if (visible) {
            return;
        }
        // Decrementing before the test makes the 1600th running update the losing one.
        timeLeft--;
        if (timeLeft == 0) {
            exit(false);
            GameScreen.showMessage("你失败了!");
            return;
        }
        target = null;
        // A new chaser spawns on an update where nextInt with bound 10 returns 0.
        if (DrawUtil.nextInt(GameScreen.random, 10) == 0) {
            int cx = DrawUtil.nextInt(GameScreen.random,
                    this.game.map.columns);
            int cy = DrawUtil.nextInt(GameScreen.random,
                    this.game.map.rows);
            // Random tiles are re-drawn until game.isInsideMap accepts one.
            while (!this.game.isInsideMap(cx, cy)) {
                cx = DrawUtil.nextInt(GameScreen.random,
                        this.game.map.columns);
                cy = DrawUtil.nextInt(GameScreen.random,
                        this.game.map.rows);
            }
            // Tile to pixel coordinates for the new sprite.
            int spawnX = cx * this.game.TILE_W;
            int spawnY = cy * this.game.TILE_H;
            Mover sprite = new Mover(this.game, spawnX, spawnY,
                    0, 4, 8, 3, 1);
            Mover.startCooldown(sprite, null);
            // Timer 100 gives the chaser 100 updates; paint shows (timer / 20) + 1, so it counts
            // down from 6 to 1.
            Chaser chaser = new Chaser(sprite, 100);
            chasers.addElement(chaser);
        }
        int n = chasers.size();
        for (int i = 0; i < n; i++) {
            Chaser c = (Chaser) chasers.elementAt(i);
            // On removal, i and n both step back so the element that slid into index i is checked
            // next.
            if (!c.alive && c.mover.slot != 10) {
                chasers.removeElementAt(i);
                i--;
                n--;
            } else {
                Mover.tick(c.mover);
                // Chasers in slot 10 never turn. Otherwise a random pick maps 0, 1, 2, 3 to
                // directions 0, 2, -1 and 1 before turnAround applies it.
                if (c.mover.slot != 10 &&
                        DrawUtil.nextInt(
                                GameScreen.random, 10) == 0) {
                    int direction = -1;
                    switch (DrawUtil.nextInt(
                            GameScreen.random, 4)) {
                        case 0:
                            direction = 0;
                            break;
                        case 1:
                            direction = 2;
                            break;
                        case 2:
                            direction = -1;
                            break;
                        case 3:
                            direction = 1;
                            break;
                    }
                    c.mover.direction = direction;
                    Mover.turnAround(c.mover);
                }
                if (c.alive) {
                    c.timer--;
                    // On expiry the mover gets a cooldown and the chaser stops being alive;
                    // removal waits for the check at the top of the loop.
                    if (c.timer <= 0) {
                        Mover.startCooldown(c.mover, null);
                        c.alive = false;
                    }
                }
            }
        }
    }

    /**
     * Draws the background, every chaser and then the hunter, culled to the view. While drawing it
     * sets target, then draws the score row, and finally calls PauseMenu's paint so the menu sits
     * on top.
     */
    public void paint(Graphics g) {
        this.game.drawBackground(g);
        // Half the gap between the visible tile area and the canvas: 15 columns of 16 pixels on a
        // 176-pixel canvas gives (240 - 176) / 2 = 32.
        int offsetX = (GameScreen.visibleCols * this.game.TILE_W
                - GameScreen.canvas.getWidth()) / 2;
        int offsetY = (GameScreen.visibleRows * this.game.TILE_H
                - GameScreen.canvas.getHeight()) / 2;
        int n = chasers.size();
        // The list is a copy with the hunter appended last, so the hunter is drawn over the
        // chasers.
        Vector list = new Vector();
        for (int j = 0; j < n; j++) {
            list.addElement(chasers.elementAt(j));
        }
        list.addElement(hunter);
        int nn = list.size();
        for (int i = 0; i < nn; i++) {
            Chaser e = (Chaser) list.elementAt(i);
            Mover s = e.mover;
            int sx = s.posX;
            int sy = s.posY;
            Animation sprite =
                    this.game.spriteOf(s);
            // Movers with no sprite are neither drawn nor tested for overlap.
            if (sprite == null) {
                continue;
            }
            Hitbox h = Animation.getHitbox(
                    sprite, s.animState,
                    s.animTick);
            int[] size = Animation.getFrameSize(
                    sprite, s.animState,
                    s.animTick);
            // The view rectangle is widened by the frame size on each side, so sprites partly on
            // screen are still drawn.
            if (sx + size[0] > this.game.camX + offsetX &&
                    sx - size[0] < this.game.camX + offsetX +
                            GameScreen.canvas.getWidth() &&
                    sy + size[1] > this.game.camY + offsetY &&
                    sy - size[1] < this.game.camY + offsetY +
                            GameScreen.canvas.getHeight()) {
                int ox = 0;
                int oy = 0;
                // A mover in slot 10 draws sequence 0 of mapData at its frameTick, with -1 first
                // reset to 0.
                if (s.slot == 10) {
                    if (s.frameTick == -1) {
                        s.frameTick = 0;
                    }
                    Animation.draw(
                            mapData, g,
                            sx - this.game.camX -
                                    offsetX + ox,
                            sy - this.game.camY -
                                    offsetY + oy,
                            0,
                            s.frameTick,
                            false);
                } else if (e.alive) {
                    Animation.draw(sprite, g,
                            sx - this.game.camX -
                                    offsetX + ox, sy -
                                    this.game.camY -
                                    offsetY + oy,
                            s.animState,
                            s.animTick,
                            DrawUtil.isFlipped(s.direction));

                    // Only real chasers get a countdown and the overlap test against the hunter.
                    if (e != hunter) {
                        int[] frameSize = Animation.getFrameSize(
                                sprite, s.animState,
                                s.animTick);
                        // The countdown sits half a frame to the left of the sprite's anchor and
                        // 10 pixels above its frame.
                        GameScreen.drawNumber(g,
                                (e.timer / 20) + 1, sx -
                                        this.game.camX -
                                        offsetX + ox -
                                        frameSize[0] / 2, sy -
                                        this.game.camY -
                                        offsetY + oy -
                                        frameSize[1] - 10);
                        // Both hitboxes are placed in world pixels before rectsOverlap compares
                        // them.
                        Hitbox hh = Animation.getHitbox(this.game.spriteOf(hunter.mover),
                                hunter.mover.animState, hunter.mover.animTick);
                        if (this.game.rectsOverlap(
                                hunter.mover.posX +
                                        hh.offsetX,
                                hunter.mover.posY +
                                        hh.offsetY,
                                hh.width, hh.height,
                                sx + h.offsetX, sy +
                                        h.offsetY,
                                h.width, h.height)) {
                            // If several chasers overlap the hunter, the last one in list order
                            // becomes the target.
                            target = e;
                            // A cursor icon appears at the bottom centre, and globalTick / 3 % 2
                            // switches its frame every 3 ticks.
                            DrawUtil.drawSprite(
                                    GameScreen.canvas,
                                    g,
                                    this.game.cursorIcon,
                                    (GameScreen.canvas.getWidth() - 14) >> 1,
                                    GameScreen.canvas.getHeight() - 21,
                                    14,
                                    21,
                                    GameScreen.globalTick / 3 % 2);
                        }
                    }
                }
            }
            // Draws the time label at the canvas centre and the remaining count just after it.
            int labelWidth = GameCanvas.font.stringWidth("时间：");
            g.drawString("时间 :",
                    GameScreen.canvas.getWidth() / 2,
                    0, 0);
            GameScreen.drawNumber(g, timeLeft,
                    GameScreen.canvas.getWidth() / 2 + labelWidth + 5, 0);
            sprite = null;
            size = null;
        }
        // Score row: ball icon, caught count, glyph 10 of digitsImage, goal count. x starts at 0
        // and moves to 15 after the 12-pixel icon; drawNumber returns the width it drew, so if the
        // caught count is 12 pixels wide the separator goes at 27 and the goal at 33.
        int x = 0;
        int y = 0;
        DrawUtil.drawSprite(GameScreen.canvas, g, ballImage,
                x, y, 12, 12, 0);
        x += 15;
        x += GameScreen.drawNumber(g, caughtCount, x, y);
        DrawUtil.drawSprite(GameScreen.canvas, g, GameScreen.digitsImage,
                x, y, 6, 9, 10);
        x += 6;
        GameScreen.drawNumber(g, goalCount, x, y);
        GameScreen.drawScrollArrows(g, true, true);
        super.paint(g);
    }

    /**
     * While the menu is visible every key goes to it. 53 is key 5, and 50, 52, 54 and 56 are keys
     * 2, 4, 6 and 8 in MIDP numbering, each paired with a negative code that has the same meaning.
     */
    public void onKey(int key) {
        if (visible) {
            super.handleKey(key);
            game.resetFocus(key);
        } else {
            switch (key) {
                case -7:
                case -6:
                    initOptions();
                    game.resetFocus(key);
                    break;
                case -5:
                case 53:
                    // Nothing happens unless the last paint found an overlapping chaser.
                    if (target != null) {
                        caughtCount++;
                        chasers.removeElement(target);
                        target = null;
                        game.queueMessage("抓住一个!");
                        boolean finished = false;
                        // The stage is won as soon as the caught count reaches the goal.
                        if (caughtCount >= goalCount) {
                            finished = true;
                        }
                        if (finished) {
                            exit(true);
                            GameScreen.showMessage("恭喜你,顺利完成任务!");
                        }
                    }
                    break;
                case -4:
                case 54:
                    game.handleCommand(key, hunter.mover);
                    break;
                case -3:
                case 52:
                    game.handleCommand(key, hunter.mover);
                    break;
                case -2:
                case 56:
                    game.handleCommand(key, hunter.mover);
                    break;
                case -1:
                case 50:
                    game.handleCommand(key, hunter.mover);
                    break;
                default:
                    break;
            }
        }
    }
}
