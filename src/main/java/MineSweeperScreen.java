/*
 * Timed mine-clearing minigame built on PauseMenu. enter loads a map, scatters mines on random
 * safe cells and creates a walker at the camera position. update first sweeps the camera right,
 * down, left and back to the walker while every mine is shown. It then counts timeLeft down once
 * per update, and finally plays the explosion on the mines left and exits with a win or a loss.
 * onKey steers the walker and defuses the mine under it once the sweep is over, and paint draws
 * the mines, the walker and the counters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MineSweeperScreen extends PauseMenu {

	/**
	 * Walker the player steers; coversCell tests its hitbox against mine cells.
	 */
	Mover mine = null;
	Animation mineSprite = null;
	/**
	 * Counts updates, not seconds: it is set to 1500 on enter and lowered by one per update after
	 * planting.
	 */
	int timeLeft = 0;
	Animation explosionAnim = null;
	/**
	 * True during the opening camera sweep, when keys are ignored and every live mine is drawn.
	 */
	boolean planting = true;
	String introText = null;
	int startX = 0;
	int startY = 0;
	// each entry: column, row, defused flag
	int[][] mineCells = null;
	int animFrame = 0;
	/**
	 * Explosion frames advance once every three updates, timed by this counter.
	 */
	int tickCounter = 3;
	/**
	 * Sweep step: 0 moves right, 1 down, 2 left, 3 back to the walker.
	 */
	int phase = 0;
	/**
	 * Set when animFrame reaches the explosion's frame count; the next update decides win or loss.
	 */
	boolean finished = false;
	
	/**
	 * Paint counter for the flashing fill colour, one cycle per 16 paints.
	 */
	int colorStep = 0;
	int defusedCount = 0;
	int goalCount = 0;

	MineSweeperScreen(GameScreen owner) {
		super(owner);
	}

	String getLabel() {
		return introText;
	}

	public void enter(int level) {
		super.enter(level);
		phase = 0;
		finished = false;
		planting = true;
		tickCounter = 3;
		animFrame = 0;
		defusedCount = 0;
		// Level 0 needs 15 mines and level 1 needs 20; introText quotes the same number, so the
		// rules text matches the win test in update.
		goalCount = 15 + level * 5;
		timeLeft = 1500;
		introText = "小游戏介绍:&敌人埋设的地雷阻挡住了我们前进的道路，在规定的时间拆除敌人埋设的地雷"
				+ goalCount + "颗游戏胜利，否则失败。提示：当人物脚下有地雷时会显示红色，这时按确定键即可拆除地雷。& &确认键开始游戏!";

		// Mine count times (3 - level): level 0 gives 15 * 3 = 45 entries, level 1 gives 20 * 2 =
		// 40.
		mineCells = new int[(15 + level * 5)*(3 - level)][3];
		game.loadMap("/maps/100.map", 33, 120, 100);
		
		// place the mines on random safe cells
		Vector safeSpots = new Vector();
		for (int x = 0; x < game.map.columns; x++) {
			for (int y = 0; y < game.map.rows; y++) {
				if (isSafeCell(x, y)) {
					safeSpots.addElement(new int[] { x, y });
				}
			}
		}
		// Each drawn spot is removed from safeSpots, so no two mines share a cell, and safeSpots
		// must hold at least mineCells.length spots.
		for (int i = 0; i < mineCells.length; i++) {
			int idx = DrawUtil
					.nextInt(GameScreen.random, safeSpots.size());
			int[] spot = (int[]) safeSpots.elementAt(idx);
			safeSpots.removeElementAt(idx);
			mineCells[i][0] = spot[0];
			mineCells[i][1] = spot[1];
		}
		safeSpots.removeAllElements();
		System.gc();
		
		// walker placed at the current camera position
		startX = game.currentX;
		startY = game.currentY;
		mine = new Mover(game, startX, startY, 0, 4, 1, 1,2 );
		mineSprite = game.spriteOf(mine);
		explosionAnim = new Animation("/magic/ex3.ani");
	}

	/**
	 * A cell qualifies only if its layer 0 tile is nonzero and, on every layer, the tile is not
	 * -98 and tileIndexAt gives 0.
	 */
	boolean isSafeCell(int col, int row) {
		for (int layer = 0; layer < game.map.layers.length; layer++) {
			byte tile = game.map.layers[layer][col][row];
			if (layer == 0 && tile == 0 || tile == -98
					|| tile == -98) {
				return false;
			}
			if (game.map.tileIndexAt(tile) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Releases both animations and drops the mines and walker before the parent loads its map, so
	 * paint and onKey must not run until enter builds them again.
	 */
	public void loadMap() {
		if (explosionAnim != null) {
			Animation.release(explosionAnim);
		}
		if (mineSprite != null) {
			Animation.release(mineSprite);
		}
		mineCells = null;
		mine = null;
		game.releaseSprites();
		System.gc();
		super.loadMap();
	}

	public void update() {
		// While visible is set the game is frozen, and onKey routes keys to the menu.
		if (visible) return;
		if (planting) {
			if (phase == 0) {
				if(!game.moveRight(4)){
					phase = 1;
				}
			} else if (phase == 1) {
				if(!game.moveDown(4)){
					phase = 2;
				}
			} else if (phase == 2) {
				if(!game.moveLeft(4)){
					phase = 3;
				}
			} else if (phase == 3) {
				// Arrival is tested before moving, so planting ends on the update after the camera
				// reaches the walker.
				if(mine.posX == game.currentX && mine.posY == game.currentY ){
					planting = false;
				}
				// Gaps under 4 pixels are closed exactly, so the 4-pixel steps below cannot
				// overshoot. For example, a gap of 6 becomes 2 after one step and is closed on the
				// next update.
				if ((Math.abs(mine.posX-game.currentX)<4)&&(mine.posX-game.currentX != 0)) {
					if(game.currentX < mine.posX ){
						game.moveRight(Math.abs(mine.posX-game.currentX));
					}else {
						game.moveLeft(Math.abs(mine.posX-game.currentX));
					}
				}
				if ((Math.abs(mine.posY-game.currentY)<4)&&(mine.posY-game.currentY != 0)) {
					if(game.currentY < mine.posY ){
						game.moveDown(Math.abs(mine.posY-game.currentY));
					}else {
						game.moveUp(Math.abs(mine.posY-game.currentY));
					}
				}

				if (game.currentX < mine.posX) {
					game.moveRight(4);
				} else if (game.currentX > mine.posX) {
					game.moveLeft(4);
				}
				if (game.currentY < mine.posY) {
					game.moveDown(4);
				} else if (game.currentY > mine.posY) {
					game.moveUp(4);
				}
			} 
		} else if (timeLeft != 0) {
			timeLeft--;
		} else {
			// Once the explosion has played through, the goal the rules name wins and anything
			// less loses.
			if (finished) {
				if(defusedCount >= goalCount){
					exit(true);
					GameScreen.showMessage("恭喜你,顺利完成任务!");
				}else{
					exit(false);
					GameScreen.showMessage("你失败了");
				}
				
			} else {
				// Each explosion frame holds for three updates: tickCounter runs 3, 2, 1, then
				// resets as animFrame advances.
				tickCounter--;
				if (tickCounter == 0) {
					tickCounter = 3;
					animFrame++;
					if (animFrame == Animation.frameCount(explosionAnim, 0)) {
						finished = true;
					}
				}
			}
		}
	}

	public void paint(Graphics g) {
		game.drawBackground(g);

		// Centres the tile view on the canvas. For example, a view 256 wide on a 240 canvas gives
		// offX 8, so a mine at column 5 with camX 32 is drawn at 5*16-32-8 = 40.
		int offX = (GameScreen.visibleCols * TileMap.tileWidth - GameScreen.canvas
				.getWidth()) / 2;
		int offY = (GameScreen.visibleRows * TileMap.tileHeight - GameScreen.canvas
				.getHeight()) / 2;

		// Steps 0 to 4 paint red, 5 to 9 pale yellow and 10 to 14 dark red. Step 15 resets to 0
		// and sets no colour that frame.
		if(colorStep < 5){
			g.setColor(0xff0000);
			colorStep++;
		}else if(colorStep < 10){
			g.setColor(0xfafad2);
			colorStep++;
		}else if(colorStep < 15){
			g.setColor(0xee0000);
			colorStep++;
		}else{
			colorStep = 0;
		}
		
		if (planting) {
			for (int i = 0; i < mineCells.length; i++) {
				if (mineCells[i][2] == 0) {
					g.fillRect(
							mineCells[i][0] * 16 - game.camX
									- offX, mineCells[i][1] * 16
									- game.camY - offY, 16,
							16);
				}
			}
		}

		// Once time is up the explosion plays on each undefused mine. Before that, only live mines
		// the walker overlaps are filled, which gives the red hint the rules describe.
		if (!planting && timeLeft == 0) {
			for (int i = 0; i < mineCells.length; i++) {
				if (mineCells[i][2] == 0) {
					Animation.draw(explosionAnim, g, mineCells[i][0]
							* 16 - game.camX - offX,
							mineCells[i][1] * 16 - game.camY
									- offY, 0, animFrame, false);
				}
			}
		} else {
			for (int i = 0; i < mineCells.length; i++) {
				if (mineCells[i][2] == 0
						&& coversCell(mineCells[i][0], mineCells[i][1])) {
					g.fillRect(
							mineCells[i][0] * 16 - game.camX
									- offX, mineCells[i][1] * 16
									- game.camY - offY, 16,
							16);
				}
			}
		}

		Animation.draw(mineSprite, g, mine.posX - game.camX - offX, mine.posY
				- game.camY - offY, mine.animState, mine.animTick, DrawUtil
				.isFlipped(mine.direction));
		
		// Width of the count label, reused as the gap before both the timer value and the defused
		// count.
		int labelWidth = GameCanvas.font.stringWidth("拆弹数：") ;
		
		g.setColor(0x000000);
		if (!planting) {
			g.drawString("时间：", 5, 0, 0);
			GameScreen.drawNumber(g, timeLeft, labelWidth + 5, 0);
		}
		g.drawString("拆弹数 ： ", GameScreen.canvas.getWidth() / 2,
				0, 0);
		GameScreen.drawNumber(g, defusedCount, GameScreen.canvas.getWidth() /2
				+ labelWidth + 5, 0);
		
		super.paint(g);
	}

	public void onKey(int key) {
		if (visible) {
			super.handleKey(key);
			game.resetFocus(key);
		} else if (!planting || timeLeft == 0) {
			switch (key) {
			case -7:
			case -6:
				initOptions();
				game.resetFocus(key);
				break;
			case -5:
			case 53:
				// One press defuses at most one mine, the first live one under the walker, and none
				// once the time is up.
				for (int i = 0; timeLeft != 0 && i < mineCells.length; i++) {
					if (mineCells[i][2] == 0
							&& coversCell(mineCells[i][0], mineCells[i][1])) {
						mineCells[i][2] = 1;
						defusedCount++;
						game.queueMessage("已拆了"+defusedCount+"地雷");
						return;
					}
				}
				break;
			case -4:
			case 54:
			case -3:
			case 52:
			case -2:
			case 56:
			case -1:
			case 50:
				// Codes 50, 52, 54 and 56 are the MIDP number keys 2, 4, 6 and 8, each grouped
				// with a negative code, and they steer the walker through game.handleCommand.
				game.handleCommand(key, mine);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Axis-aligned overlap of the walker's hitbox, offset from posX and posY, with the 16-pixel
	 * cell, using strict comparisons so touching edges don't count. For example, column 3 spans 48
	 * to 64, and a hitbox from 60 of width 10 overlaps it.
	 */
	boolean coversCell(int cellX, int cellY) {
		boolean cov = false;
		Hitbox bounds = Animation.getHitbox(mineSprite, mine.animState,
				mine.animTick);
		if (mine.posY + bounds.offsetY < cellY * 16
				+ 16
				&& mine.posY + bounds.offsetY + bounds.height > cellY
						* 16
				&& mine.posX + bounds.offsetX + bounds.width > cellX
						* 16
				&& mine.posX + bounds.offsetX < cellX * 16
						+ 16) {
			cov = true;
		}
		return cov;
	}
}
