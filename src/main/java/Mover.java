/*
 * A state machine for a moving map actor. The slot field holds the current mode, and speed holds
 * the mode to go back to. The tick function runs once per frame: it updates the animation frame,
 * then dispatches on slot. Mode 1 patrols, modes 2 and STATE_WAIT walk toward a target or a queued
 * path, STATE_CHASE counts down a delay, mode 10 waits for an animation to end, and mode 11 spins
 * in place. The start functions save slot into speed before switching. When a mode ends, it
 * restores slot from speed and, if an entity is attached, releases it and advances the game's
 * dialog. Direction -1 moves left, 1 right, 0 up and 2 down.
 */
import java.util.Vector;

public class Mover extends Enemy {
		
	static final int STATE_IDLE = 0;
	static final int STATE_WALK = 1;
	static final int STATE_WAIT = 3;
	static final int STATE_CHASE = 4;
	static final int STATE_PUSH = 5;

	static final int STATE_TURN = 7;
	/**
	 * Saves the current mode and switches to spin mode 11; tick's case 11 never changes slot, so
	 * another call has to restore it.
	 */
	static void pauseState(Mover ln) {
		ln.speed = ln.slot;
		ln.slot = 11;
	}
	/**
	 * frameTick starts at -1, so the first increment in mode 10 gives frame 0. The mode ends once
	 * frameTick exceeds the animation's frame count.
	 */
	static void startCooldown(Mover ln, Identified entity) {	
		ln.frameTick = -1;
		ln.speed = ln.slot;
		ln.slot = 10;
		if (entity != null)
			ln.entity = entity;
	}
	Vector path2 = new Vector();
	int targetX;	//位置的x坐标
	int targetY;	//位置的y坐标

	/**
	 * A currentStep of 0 or more turns on idleTicks counting in tick.
	 */
	static void setWaitTicks(Mover ln, int n){
		ln.currentStep = n;		
		ln.idleTicks=0;			
	}
	
	int stepSize = 2;
	public Mover (GameScreen game, int x,int y, int state, int stepSize, int width, int height, int layer)
	{
		super(game,x, y, width, height, null, layer);
		this.stepSize = stepSize;
		slot = state;	
		direction = 0;		
		pushing = false;
		
		
	}	
	boolean pushing = false;
	int currentStep = -1;
	int idleTicks = 0;
	int delayTicks = 0;
	
	/**
	 * Left and right share the STATE_TURN animation; a direction outside -1..2 leaves the
	 * animation unchanged.
	 */
	static void faceDirection(Mover ln) {
		switch (ln.direction) {
		case -1:
			ln.setAnimState(Mover.STATE_TURN, ln.game.spriteOf(ln));
			break;
		case 1:
			ln.setAnimState(Mover.STATE_TURN, ln.game.spriteOf(ln));
			break;
		case 0:
			ln.setAnimState(Mover.STATE_CHASE, ln.game.spriteOf(ln));
			break;
		case 2:
			ln.setAnimState(Mover.STATE_PUSH, ln.game.spriteOf(ln));
			break;				
		}
	}
	static void turnAround(Mover ln) {
		switch (ln.direction) {
		case -1:
			ln.setAnimState(Mover.STATE_WAIT, ln.game.spriteOf(ln));
			break;
		case 1:
			ln.setAnimState(Mover.STATE_WAIT, ln.game.spriteOf(ln));
			break;
		case 0:
			ln.setAnimState(Mover.STATE_IDLE, ln.game.spriteOf(ln));
			break;
		case 2:
			ln.setAnimState(Mover.STATE_WALK, ln.game.spriteOf(ln));
			break;				
		}
	}
	/**
	 * The frame changes every 4 global ticks and cycles: globalTick 10 with 3 frames gives
	 * (10/4)%3 = 2. An out-of-range animState falls back to state 0.
	 */
	static void updateFrame(Mover ln) {
		if (ln.animState < ln.game.spriteOf(ln).frames.length)
			ln.animTick = ((GameScreen.globalTick / 4) % ln.game.spriteOf(ln).frames[ln.animState].length);
		else {
			ln.animState = 0;
			ln.animTick = 0;		
		}
	}
	static void finishMove(Mover ln){	
		ln.slot = ln.speed;	
		if (ln.game.mainAnim != null)
			Animation.release(ln.game.mainAnim);
		ln. game.mainAnim = null;
		if (ln.entity != null) {
			ln.game.releaseTarget(ln.entity);
			ln.entity = null;	
			ln.game.advanceDialog();		
		}
	}
	
	
	int stepInterval = 0;
	int frameCounter;
	int pauseTicks = 0;
	static void tick(Mover ln) {
		updateFrame( ln);	
		if (ln.currentStep >= 0) {
			ln.idleTicks++;
			// Past 1000, idleTicks drops back to 4, so it stays above 3 without overflowing.
			if (ln.idleTicks > 3){
				if (ln.idleTicks > 1000) {
					ln.idleTicks = 4;
				}
			}
		}
		switch (ln.slot) {
		case 1:		
			if (GameScreen.screenState != 3 && GameScreen.screenState != 12) {
						
				ln.frameCounter++;
				if (ln.frameCounter == 1000)
					ln.frameCounter = 0;

				// Patrol alternates windows of stepInterval ticks, so stepInterval must be nonzero
				// here. With 20, ticks 0–19 show the idle pose and 20–39 walk 1 pixel per tick,
				// reversing direction at tick 20.
				if ((ln.frameCounter / ln.stepInterval) % 2 == 0) {
					turnAround(ln);
				} else {
					if (ln.frameCounter % ln.stepInterval == 0) {
						if (ln.direction == -1)
							ln.direction = 1;
					    else if (ln.direction == 1)
							ln.direction = -1;
						 else if (ln.direction == 0)
							ln.direction = 2;
					  else if (ln.direction == 2)
							ln.direction = 0;							
					}
					faceDirection(ln);
					if (! tryStep(ln, 1));			
				}
			}
			break;
		case 10:
			// Mode 10 advances on every second global tick against the current scene's animation,
			// or the game's main animation when there is no scene.
			if (GameScreen.globalTick % 2 == 0) {
				ln.frameTick++;
				Animation anim = null;
				if (ln.game.currentScene != null)
					anim = ln.game.currentScene.animation;
				else
					anim = ln.game.getMainAnim();
				if (ln.frameTick > Animation.frameCount(anim, 0))
					finishMove(ln);
			}
			break;
		case 11:
			// Every 5 global ticks the facing rotates -1, 0, 1, 2 and back to -1.
			if (GameScreen.globalTick % 5 == 0) {
				switch (ln.direction) {
				case -1:
					ln.direction = 0;
					turnAround(ln);
					break;
				case 0:
					ln.direction = 1;
					turnAround(ln);
					break;
				case 1:
					ln.direction = 2;
					turnAround(ln);
					break;
				case 2:
					ln.direction = -1;
					turnAround(ln);
					break;
					default:
						break;
				}
			}			
			break;
		case Mover.STATE_CHASE:
			waitStep(ln);
			break;
		case 2:
		case Mover.STATE_WAIT:
			advancePath(ln);
			break;			
		default:
			break;
		}
	}

	//设置对象的移动路径
	static void setTarget(Mover ln, int x, int y) {
		ln.targetX = x;
		ln.targetY = y;
	}

	Vector stepQueue = null;
	/**
	 * Steps are stored in reverse as "x&y" strings, and advancePath takes element 0 first. Path
	 * {{1,2},{3,4}} therefore visits 3,4 before 1,2. A null path leaves the old queue untouched.
	 */
	public static void setPath(Mover ln, int[][] path) {		
		 if (path == null)
			return;
		if (ln.stepQueue == null)
			ln.stepQueue = new Vector();
		else
			ln.stepQueue. removeAllElements();

		for (int i = path.length - 1; i >= 0; --i) {
			String step = "" + path[i][0] + "&" + path[i][1];
			ln.stepQueue.addElement(step);
		}

	}
	
	/**
	 * The game's active sprite only shows its idle pose and reports success. Other movers step
	 * only when checkMove returns 0 and the new spot is inside the map; a pushing mover also calls
	 * the game's matching move. A direction outside -1..2 returns true without moving.
	 */
	static boolean tryStep(Mover ln, int speed) {
		if (ln.game.activeSprite == ln) {
			turnAround(ln);
			return true;
		}
		boolean result = true;
		faceDirection(ln);
		switch (ln.direction) {
		case -1: 
			if (ln. game.checkMove(-1, speed, ln.posX, ln.posY, ln) == 0 && ln. game.isInsideMap(ln.posX - speed, ln.posY)) {
				ln.posX -= speed;	
				if (ln.pushing)
					ln. game.moveLeft(speed);
			} else {
				result = false;
			}
			break;
		case 0: 
			if (ln. game.checkMove(0, speed, ln.posX, ln.posY, ln) == 0 && ln. game.isInsideMap(ln.posX, ln.posY - speed)) {
				ln.posY -= speed;		//上减
				if (ln.pushing)
					ln. game.moveUp(speed);
			} else {
				result = false;
			}
			break;
		case 1: 
			if (ln. game.checkMove(1, speed, ln.posX, ln.posY, ln) == 0 && ln.game.isInsideMap(ln.posX + speed, ln.posY)) {
				ln.posX += speed;//右加
				if (ln.pushing)
					ln. game.moveRight(speed);
			} else {
				result = false;
			}
			break;
		case 2: 
			if ( ln. game.checkMove(2, speed, ln.posX, ln.posY, ln) == 0 && ln.game.isInsideMap(ln.posX, ln.posY + speed)) {
				ln.posY += speed;//下加
				if (ln.pushing)
					ln. game.moveDown(speed);
			} else {
				result = false;
			}
			break;
		}
		return result;
	}
	
	/**
	 * The mode is not re-saved if the mover is already chasing, so a repeated call keeps the
	 * original mode to restore.
	 */
	static void startChase(Mover ln, int stepCount, Identified entity) {
		if (ln.slot != Mover.STATE_CHASE)
			ln.speed = ln.slot;
		ln.delayTicks = stepCount;
		ln.slot = Mover.STATE_CHASE;
		if (entity != null)
			ln.entity = entity;
	}

	
	static void startMove(Mover ln, int targetX, int targetY) {	
		// The same guard stops a second walk from overwriting the saved mode with a walking mode.
		if (ln.slot != Mover.STATE_WAIT && ln.slot != 2)
			ln.speed = ln.slot;
		
		setTarget(ln, targetX, targetY);	//目标位置
		ln.stepSize = 2;	//移动步长
		ln.slot = 2;	//移动状态		
	}

	static void startPush(Mover ln, int targetX, int targetY, Identified entity, boolean pushing) {
	
		if (ln.slot != Mover.STATE_WAIT && ln.slot != 2)
			ln.speed = ln.slot;
		ln.pushing = pushing;
		setTarget(ln, targetX, targetY);
		ln.slot = Mover.STATE_WAIT;
		ln. stepSize = 4;	
		ln.entity = entity;
	}

	static void waitStep(Mover ln) {
		if (ln.delayTicks > 0) {
			ln.delayTicks--;
		} else {
			ln.slot = ln.speed;
			if (ln.entity != null) {
				ln.game.releaseTarget(ln.entity);
				ln.entity = null;
				ln.game.advanceDialog();
			}
		}
	}
	
	static void advancePath(Mover ln) {
		// On reaching the target, the next queued step becomes the new target in tile units. The
		// mode is restored only when the queue is empty, and pushing walks also release their
		// entity and advance the dialog.
		if (ln.posX == ln.targetX && ln.posY == ln.targetY) {
			if ( ln.stepQueue != null && ln.stepQueue. size() > 0) {
				String step = (String)  ln.stepQueue.elementAt(0);
				ln.stepQueue.removeElementAt(0);
				int pos = step.indexOf("&");
				String x = step.substring(0, pos);
				String y = step.substring(pos + 1, step.length());
				setTarget(ln, Integer.parseInt(x)*TileMap.tileWidth,Integer.parseInt(y)*TileMap.tileHeight);	
				return;
			}
			ln.pushing = false;
			turnAround(ln);
			
			
			if (ln.slot == Mover.STATE_WAIT) {
				ln.slot = ln.speed;		
				ln.game.releaseTarget(ln.entity);
				ln.entity = null;
				ln.game.advanceDialog();
			} else {
				ln.slot = ln.speed;		
			}
			
			
			return;
		}

		// x is closed before y, so each leg is L-shaped.
		if (ln.posX < ln.targetX)
			ln.direction = 1; 
		else if (ln.posX > ln.targetX)
			ln.direction = -1; 
		else if (ln.posY < ln.targetY)
			ln.direction = 2; 
		else if (ln.posY > ln.targetY)
			ln.direction = 0; 

		tryStep(ln, ln.stepSize);
	
		// Snapping to the target once it is closer than one step reaches targets off the step
		// grid. With x 0, target 5 and step 2, the mover goes 2, then 4, then snaps to 5.
		if (Math.abs(ln.targetX - ln.posX) < ln.stepSize)
			ln.posX = ln.targetX;
		if (Math.abs(ln.targetY - ln.posY) < ln.stepSize)
			ln.posY = ln.targetY;

	}
	
}
