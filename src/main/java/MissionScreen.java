import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MissionScreen — mini-game mission (小游戏).
 *
 * Mechanics:
 *  • The player moves a shooter left and right and fires bullets upward.
 *  • Enemies are spawned at the top of the map and walk downward.
 *  • A bullet that hits an enemy turns into an explosion and damages the enemy.
 *  • Pressing fire after killTarget enemies have been killed completes the mission.
 *  • A countdown timer runs; when it reaches zero the mission is failed.
 *
 * Draw order (paint): background → units (enemies + shooter) → bullets/explosions → HUD.
 */
public class MissionScreen extends PauseMenu {

    // ---- resources ----
    Animation bulletAnim;   // bullet.ani — the rising bullet
    Animation bombAnim;     // bomb.ani  — explosion frames on impact

    // ---- mission state ----
    final int playerType = 10;
    SpriteSlot shooter;     // the player's shooter unit
    Vector units;           // enemy vector: each element is SpriteSlot (enemy units)
    Vector effects;         // FrameState records: [x, curY, state, frame]
    int timeLeft = 0;
    int killTarget = 20;
    int killCount = 0;
    Image ballImage;        // ball.png for HUD
    String introText = null;

    // ---- per-frame counters ----
    int fireCooldown = 0;
    int spawnTimer = 0;
    int frameCount = 0;

    MissionScreen(GameScreen g) {
        super(g);
        introText = null;
        fireCooldown = 0;
        bulletAnim = null;
        bombAnim = null;
        spawnTimer = 0;
        frameCount = 0;
    }

    String getLabel() {
        return introText;
    }

    public void enter(int level) {
        super.enter(level);

        mapData = new Animation("/shanguang.ani");
        bulletAnim = new Animation("/bullet.ani");
        bombAnim  = new Animation("/bomb.ani");
        // Example: level 1 needs 20 kills, level 3 needs 30.
        killTarget = 15 + level * 5;
        introText = "小游戏介绍:&"
                  + "为了掩护同伴撤退，埋伏狙击走过来的敌人，"
                  + "在规定的时间内击毙"
                  + killTarget
                  + "人游戏胜利，否则失败。"
                  + "提示：左右控制人物移动，确认键开火！"
                  + "& &确认键开始游戏!";
        killCount = 0;
        // Measured in update calls, not seconds.
        timeLeft = 600;
        ballImage = DrawUtil.loadImage(ballImage, "/ball.png");

        // use special map for mission
        game.loadMap("/maps/99.map", 20, -99, 350);

        game.centerCamera();

        units = new Vector();
        effects = new Vector();

        // shooter
        Mover shooterM = new Mover(game,
            game.currentX, // X
            game.currentY, // Y
            0,
            4, 91, 1, 2);
        shooter = new SpriteSlot(shooterM, 0);
    }

    /**
     * Frees this mission's animations and sprites before the base class loads its map, so both
     * sets are never held at once.
     */
    public void loadMap() {
        if(mapData != null) {
            Animation.release(mapData);
        }
        mapData = null;

        if(bulletAnim != null) {
            Animation.release(bulletAnim);
        }
        bulletAnim = null;

        if(bombAnim != null) {
            Animation.release(bombAnim);
        }
        bombAnim = null;

        game.releaseSprites();

        System.gc();
        super.loadMap();
    }

    /**
     * The game, its countdown included, is frozen while the pause menu is shown; failure fires
     * only when the countdown lands exactly on zero.
     */
    public void update() {
        if(visible) return;
        timeLeft--;
        if(timeLeft == 0) {
            exit(false);
            GameScreen.showMessage("你失败了!");
            return;
        }
        ++frameCount;
        // Wraps so the bullet frame index at the effects drawing stays a small non-negative value.
        if(frameCount > 1000) {
            frameCount = 0;
        }

        // ---- move enemies ----
        for(int i = 0, cnt = units.size(); i < cnt; i++) {
            SpriteSlot unit = ((SpriteSlot)units.elementAt(i));
            Mover u = unit.sprite;
            u.posY += 2; // walk downward
            Mover.tick(u);
            // A unit whose frame counter has passed the length of animation 0 in mapData counts as
            // a kill, whether or not it was hit.
            if(u.frameTick >= Animation.frameCount(mapData, 0)) {
                // death animation finished — count the kill and remove
                unit.active = false;
                killCount++;
                // Removing shifts later elements down, so i and cnt are stepped back to keep the
                // loop on the next element.
                units.removeElementAt(i);
                --i;
                --cnt;
                game.queueMessage("已干掉了" + killCount + "敌人");
                continue;
            }
            if(!unit.active) continue;
            if(unit.sprite.slot == playerType) continue;
            // remove enemies that moved below the bottom of the map
            if(u.posY > game.map.rows * TileMap.tileHeight) {
                units.removeElementAt(i);
                --i;
                --cnt;
                continue;
            }
        }

        // ---- spawn new enemies ----
        if(spawnTimer > 0) {
            --spawnTimer;
        } else {
            spawnTimer = 10; // delay before the next spawn
            // A random column index scaled to pixels; the last column is never chosen.
            int spawnX = DrawUtil.nextInt(GameScreen.random, game.map.columns - 2 + 1) * TileMap.tileWidth;
            int type = DrawUtil.nextInt(GameScreen.random, 2) == 0 ? 10 : 8;
            Mover eM = new Mover(game, spawnX, 0,
                0, 4, type, 1, 1);
            eM.direction = 2;
            Mover.faceDirection(eM);
            // Starts with 100 health, lowered by each hit at the collision check below.
            units.addElement(new SpriteSlot(eM, 100));
        }

        if(game.hoveredId == -99) {
            // ---- face shooter ----
            shooter.sprite.direction = 0;
            Mover.turnAround(shooter.sprite);
        }

        // ---- fire cooldown ----
        if(fireCooldown > 0) fireCooldown--;

        // ---- update effects ----
        for(int i = 0, cnt = effects.size(); i < cnt; i++) {
            FrameState fx = ((FrameState)effects.elementAt(i));
            if(fx.state == FrameState.STATE_FLYING) {
                // bullet rising
                fx.y -= game.stepSize * 2;
                if(fx.y < 0) {
                    fx.state = FrameState.STATE_DONE; // done
                }
            } else {
                if(fx.state == FrameState.STATE_EXPLODING) {
                    // bomb explosion
                    fx.frameDelay--;
                    if(fx.frameDelay <= 0) fx.state = FrameState.STATE_DONE;
                }
            }
            // A finished effect is removed here, and the collision check below skips it because
            // its index is 2.
            if(fx.state == FrameState.STATE_DONE) {
                effects.removeElementAt(i);
                --i;
                --cnt;
            }

            if(fx.state == FrameState.STATE_FLYING) {
                // check bullet vs enemies
                for(int j = 0, cntu = units.size(); j < cntu; j++) {
                    SpriteSlot unit = (SpriteSlot)units.elementAt(j);
                    Mover e = unit.sprite;
                    if(!unit.active) continue;
                    if(e.slot == playerType) continue;
                    Animation eSprite = game.spriteOf(e);
                    if(eSprite == null) continue;
                    Hitbox eh = Animation.getHitbox(eSprite, e.animState, e.animTick);
                    if(game.rectsOverlap(e.posX + eh.offsetX, e.posY + eh.offsetY,
                            eh.width, eh.height, fx.x, fx.y, 3, 3)) {
                        // bullet hit enemy
                        fx.state = FrameState.STATE_EXPLODING; // start bomb explosion
                        // The health drop is 40 plus a random amount per hit.
                        unit.frame -= DrawUtil.nextInt(GameScreen.random, 20) + 40;
                        if(unit.frame <= 0) {
                            Mover.startCooldown(unit.sprite, null);
                        }
                        break;
                    }
                }
            }
        }
    }

    public void paint(Graphics g) {
        game.drawBackground(g);
        int oldColor = g.getColor();

        // offset of the visible area within the tile grid
        int viewOffsetX = (GameScreen.visibleCols * TileMap.tileWidth - GameScreen.canvas.getWidth()) / 2;
        int viewOffsetY = (GameScreen.visibleRows * TileMap.tileHeight - GameScreen.canvas.getHeight()) / 2;

        // collect units
        int cnt = units.size();
        // A copy with the shooter appended last, so the shooter is drawn over the enemies.
        Vector all = new Vector();
        for(int i = 0; i < cnt; i++) {
            all.addElement(units.elementAt(i));
        }

        // also add shooter
        all.addElement(shooter);
        for(int k = 0, cnt1 = all.size(); k < cnt1; k++) {
            SpriteSlot unit = (SpriteSlot)all.elementAt(k);
            Mover m = unit.sprite;
            int sx = m.posX;
            int sy = m.posY;
            // culling check
            Animation spr = game.spriteOf(m);
            if(spr == null) continue;
            Hitbox b = Animation.getHitbox(spr, m.animState, m.animTick);
            int[] fs = Animation.getFrameSize(spr, m.animState, m.animTick);
            // The frame size is tested on both sides of the position, so a sprite is skipped only
            // when it is wholly outside the view.
            if(sx + fs[0] <= game.camX + viewOffsetX
                    || sx - fs[0] >= game.camX + viewOffsetX + GameScreen.canvas.getWidth()
                    || sy + fs[1] <= game.camY + viewOffsetY
                    || sy - fs[1] >= game.camY + viewOffsetY + GameScreen.canvas.getHeight()) {
                continue;
            }

            int spriteOffX = 0;
            int spriteOffY = 0;
            // Units of playerType are drawn from frame frameTick of mapData instead of their own
            // sprite; -1 is clamped to the first frame.
            if(m.slot == playerType) {
                // death animation
                if(m.frameTick == -1) m.frameTick = 0;
                Animation.draw(mapData, g, sx - game.camX - viewOffsetX + spriteOffX, sy - game.camY - viewOffsetY + spriteOffY, 0, m.frameTick, false);
            }
            else {
                if(unit.active || unit.sprite.slot == playerType) {
                    Animation.draw(spr, g,
                        sx - game.camX - viewOffsetX + spriteOffX,
                        sy - game.camY - viewOffsetY + spriteOffY,
                        m.animState, m.animTick, DrawUtil.isFlipped(m.direction));
                        if(unit != shooter) {
                        }
                }
            }
        }

        // draw effects
        for(int i = 0, cnt2 = effects.size(); i < cnt2; i++) {
            FrameState fx = (FrameState)effects.elementAt(i);
            switch(fx.state) {
                case 0:
                    // rising bullet
                    Animation.draw(bulletAnim, g,
                        fx.x - game.camX - viewOffsetX,
                        fx.y - game.camY - viewOffsetY, 0, frameCount % Animation.frameCount(bulletAnim, 0), true);
                    break;
                case 1:
                    // explosion
                    Animation.draw(bombAnim, g,
                        fx.x - game.camX - viewOffsetX,
                        fx.y - game.camY - viewOffsetY, 0, fx.frameDelay, true);
                    break;
            }
        }

        // ---- HUD overlay ----
        int hudX = 0;
        DrawUtil.drawSprite(GameScreen.canvas, g, ballImage, hudX, 0, 12, 12, 0);
        hudX += 15;
        // draw kill count
        hudX += GameScreen.drawNumber(g, killCount, hudX, 0);

        DrawUtil.drawSprite(GameScreen.canvas, g, GameScreen.digitsImage, hudX, 0, 6, 9, 10);
        hudX += 6;

        String hint = "确认键开火射击";
        g.setColor(255, 0, 0);
        int hintWidth = GameCanvas.font.stringWidth(hint);
        g.drawString(hint, (GameScreen.canvas.getWidth() - hintWidth) / 2, GameScreen.canvas.getHeight() - GameCanvas.font.getHeight(), 0);
        // draw kill target
        hudX += GameScreen.drawNumber(g, killTarget, hudX, 0);

        // scroll arrows
        GameScreen.drawScrollArrows(g, true, true);

        // draw time
        g.setColor(oldColor);
        int timeLabelWidth = GameCanvas.font.stringWidth("时间：");
        g.drawString("时间 :", GameScreen.canvas.getWidth() / 2, 0, 0);
        hudX = GameScreen.canvas.getWidth() / 2 + timeLabelWidth + 5;
        hudX += GameScreen.drawNumber(g, timeLeft, hudX, 0);

        // Drawn last so the pause menu covers the HUD.
        super.paint(g);
    }

    public void onKey(int key) {
        // While the menu is showing, every key goes to it and none reach the game.
        if(visible) {
            super.handleKey(key);
            game.resetFocus(key);
            return;
        }

        switch(key) {
            // -6 and -7 are the soft keys on many MIDP phones; 52, 53 and 54 are the '4', '5' and
            // '6' digit keys.
            case -7:
            case -6:
                initOptions();
                game.resetFocus(key);
                break;
            case -4:
            case 54:
                game.handleCommand(key, shooter.sprite);
                break;
            case -3:
            case 52:
                game.handleCommand(key, shooter.sprite);
                break;
            case -5:
            case 53:
                // fire a bullet upward from the shooter's position
                if(fireCooldown == 0) {
                    // the bullet rises from the shooter and turns into an explosion on impact
                    FrameState fx = new FrameState();
                    fx.x = shooter.sprite.posX;
                    // The bullet starts 30 px above the shooter.
                    fx.y = shooter.sprite.posY - 30;
                    fx.state = FrameState.STATE_FLYING;
                    // Preset to the explosion length so the explosion state has a countdown ready
                    // when the bullet hits.
                    fx.frameDelay = Animation.frameCount(bombAnim, 0);
                    // At least 7 updates between shots.
                    fireCooldown = 7;
                    effects.addElement(fx);
                }

                // The win is checked only when fire is pressed, even if the cooldown blocked the
                // shot; reaching the target alone does not end the mission.
                if(killCount >= killTarget) {
                    exit(true);
                    GameScreen.showMessage("恭喜你,顺利完成任务!");
                }
                break;
        }
    }
}
