/*
 * Runs a timed tank mini-game. enter loads the sprites and resets the counters. Each call to
 * update advances the timer, the snow scroll, spawning, hit effects and the enemy order, and paint
 * draws the scene from that state. The game succeeds when timeLeft reaches zero and fails once
 * escapedCount reaches escapeLimit; the timer is checked first, so it wins a tie. update and onKey
 * leave the game alone while the inherited visible flag is set. loadMap frees everything enter
 * created, so enter must run again before the next update or paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AmbushGameScreen extends PauseMenu {

	String description = null;
	
	Animation[] enemySprites= new Animation[2];
	Animation bloodSprite = null;
	Tank shooter = null;
	/**
	 * A fixed pool of ten runners, reused through restart rather than reallocated.
	 */
	AmbushRunner[] enemies = new AmbushRunner[10];
	Image snowImage = null;
	int scrollX=0;int scrollY=0;
	
	/**
	 * Static, so every instance shares it; enter resets it to 0.
	 */
	static int escapedCount=0;
	int escapeLimit = 100;//成功逃跑人数限制 
	int timeLeft = 500;//剩余游戏时间
	
	/**
	 * Each entry is an int[3] holding the x, y and current frame of one hit effect drawn from
	 * mapData.
	 */
	Vector hitList = new Vector();
	
	static int scrollSpeed=6;
	/**
	 * Counts down from 2, so hit effects advance one frame on every second update.
	 */
	int frameCounter = 2;
	
	boolean bloodShowing = false;
	int bloodFrame= 0;
	
	public AmbushGameScreen( GameScreen g ) {
		super(g);
	}
	
	String getLabel ()
	{
		return description;
	}
	
	public void enter ( int level )
	{
		super.enter(level);
		// level 0 allows 100 escapes and each step lowers the limit by 20. At 5 the limit is 0,
		// so the first update already fails.
		escapeLimit = 100 - 20*level;
		description = "小游戏介绍:&" + "为了掩护同伴撤退，开坦克追杀敌人，右上角显示的是逃跑的敌人，中间显示剩余时间，在规定的时间中敌人逃跑的数量没有超过"+escapeLimit+"个游戏胜利，否则失败。提示：按确定键可以发射炮弹，坦克自身也可以把敌人碾压致死。& &确认键开始游戏!";
		escapedCount = 0;
		scrollSpeed = 6;
		timeLeft = 500;
		scrollX = 0;
		scrollY = 0;
		mapData = new Animation("/shanguang.ani");
		enemySprites[0] = new Animation("/mans/hanjian.ani");
		enemySprites[1] = new Animation("/mans/ribenbing1.ani");
		shooter = new Tank();
		snowImage = DrawUtil.loadImage( snowImage, "/attack/snow.png" );
		bloodSprite = new Animation("/attack/blood.ani");
		for ( int i=0; i<enemies.length; i++ )
		{
			// The second argument becomes spriteIndex, which indexes enemySprites, so it must stay 0
			// or 1.
			enemies[i] = new AmbushRunner( getSpawnY(), DrawUtil.nextInt( game.random, 2 ) );
		}
	}
	
	
	/**
	 * Picks a y in a band of the screen. With a canvas height of 320 the span is 320*7/16-16 = 124
	 * and the base is 120+16 = 136, so y starts at 136 and covers 124 values if nextInt yields 0
	 * to n-1.
	 */
	public int getSpawnY ()
	{
				return DrawUtil.nextInt( game.random, game.canvas.getHeight()* 7/16 - 16 ) + (game.canvas.getHeight()* 3/8) + 16;
	}
	public void loadMap() {
		game.releaseSprites();
		snowImage = null;
		if(enemySprites[0]!=null)
			Animation.release(enemySprites[0]);
		if(enemySprites[1]!=null)
			Animation.release(enemySprites[1]);
		if(mapData!=null)
			Animation.release(mapData);
		if(bloodSprite!=null)
			Animation.release(bloodSprite);
		enemySprites = null;
		enemies = null;
		shooter.release();
		shooter = null;
		System.gc();
		super.loadMap();
	}
	public void update() {
		// While visible is set, nothing advances, the timer included.
		if ( visible ) return;
		timeLeft--;
		if(timeLeft<=0)
		{
			exit(true);
			GameScreen.showMessage("你成功了完成歼灭任务");
			return;
		}
		if(escapedCount>=escapeLimit)
		{
			exit(false);
			GameScreen.showMessage("你放走了"+escapedCount+"敌人,任务失败");
			return;
		}
		
		scrollX += scrollSpeed;
		// paint also draws the image one width to the left, so wrapping at the image width leaves
		// no gap.
		if ( scrollX >= snowImage.getWidth() ) scrollX = 0;
		
		// A spawn is tried only when the draw exceeds 80, and at most one idle runner restarts per
		// update; if all ten are running, none spawns.
		if ( DrawUtil.nextInt(game.random, 100) > 80 ) {
			for ( int i=0; i<enemies.length; i++ )
			{
				if ( !enemies[i].running )
				{
					enemies[i].restart( getSpawnY(), DrawUtil.nextInt( game.random, 2 ) );
					break;
				}
			}
		}
		
		frameCounter--;
		if ( frameCounter == 0 )
		{
			frameCounter = 2;
			for ( int i=0; i<hitList.size(); i++ )
			{
				int[] p = (int[])hitList.elementAt(i);
				p[2]++;
				if ( p[2] == Animation.frameCount(mapData,0) )
				{
					// Removal shifts the later entries down, so i-- keeps the next entry from
					// being skipped.
					hitList.removeElementAt(i);
					i--;
				}
			}
		}
		
		// 更新敌人动画
		for ( int i=0; i<enemies.length; i++ )
		{
			// 判断是否击中敌人
			if ( enemies[i].running )
			{
				// A hit records the runner's position as a new effect at frame 0 and stops the
				// runner. The update below still runs for it.
				if( shooter.hitTest( enemies[i].posX, enemies[i].posY ) )
				{
					int[] p = new int[3];
					p[0] = enemies[i].posX;
					p[1] = enemies[i].posY;
					p[2] = 0;
					hitList.addElement(p);
					enemies[i].stop();
					
				}
			}
			
			// The frame count of action 6 is passed, the same action paint draws for each runner.
			enemies[i].update( Animation.frameCount(enemySprites[enemies[i].spriteIndex], 6) );
		}
		
		// 对敌人按Y坐标，从小到大排序。
        AmbushRunner tempNPC = null;
        // The fixed 9 assumes exactly ten enemies. The order by posY gives the drawing order.
        for ( int i=0; i<9; i++)
        {
            for ( int j=0; j<9-i; j++)
            {
            	if ( enemies[j].posY > enemies[j+1].posY)
            	{
            		tempNPC = enemies[j];
            		enemies[j] = enemies[j+1];
            		enemies[j+1] = tempNPC;
            	}
            }
        }
        
		// Raises the scroll speed by 2 per update back toward 6. paint shows the red flash while
		// it is 4 or less.
		if ( scrollSpeed < 6 ) scrollSpeed += 2;
		else scrollSpeed = 6;
		
		shooter.updateAnimation();
	}

	public void paint(Graphics g) {
		g.setColor( 255, 255, 255 );
		g.fillRect( 0,0,game.canvas.getWidth(), game.canvas.getHeight() );
		
		int shakeX = 0;
		int shakeY = 0;
		
		// While the tank's hit is active, the scene jitters sideways by a random offset.
		if ( shooter.hitActive ) {
			shakeX = DrawUtil.nextInt( game.random, 5 );
			shakeY = 0;
		}
		if(scrollSpeed<=4)
		{
			g.setColor( 0xff0000 );
			g.fillRect( 0,0,game.canvas.getWidth(), game.canvas.getHeight() );
			// Starts the blood animation. It then advances one frame per paint and resets once it
			// reaches the frame count.
			bloodShowing = true;
		}
		else
		{
			g.drawImage( snowImage, scrollX + shakeX, scrollY + shakeY, 0 );
			g.drawImage( snowImage, scrollX - snowImage.getWidth() + shakeX, scrollY + shakeY, 0 );
		}
		if ( hitList.size() != 0 ) {
			int count = hitList.size();
			for ( int i=0; i<count; i++ ) {
				int[] p = (int[])hitList.elementAt( i );
				Animation.draw(mapData, g, p[0] + shakeX, p[1] + shakeY, 0, p[2], false);
			}
		}
		
		// The enemies are sorted by posY, so the tank is drawn just before the first enemy lower
		// than its body, and lower figures overlap it. If no enemy is lower, the tank is drawn
		// last.
		boolean shooterDrawn = false;
		for ( int i=0; i<enemies.length; i++ )
		{
			if( enemies[i].posY > shooter.bodyY && shooterDrawn == false ) {
				shooterDrawn = true;
				shooter.draw( g, shakeX, shakeY );
			}
			Animation.draw( enemySprites[enemies[i].spriteIndex], g, enemies[i].posX + shakeX, enemies[i].posY + shakeY, 6, enemies[i].frame, false );
		}
		if ( !shooterDrawn ) shooter.draw( g, shakeX, shakeY );
		
		

		if(bloodShowing)
		{
			Animation.draw( bloodSprite, g, shooter.bodyX-15 , shooter.bodyY , 0, bloodFrame, false );
			if ( ++bloodFrame == Animation.frameCount(bloodSprite, 0) ) {
				bloodShowing = false;
				bloodFrame = 0;
			}
		}
		// The width of this label sets the x offset of both numbers.
		int timeLen = GameCanvas.font.stringWidth("拆弹数：");
		g.setColor(0);
		g.drawString("时间：", 5, 0, 0);
		game.drawNumber(g, (long) timeLeft, 5 + timeLen, 0);
		
		g.drawString("逃走敌人 ： ", game.canvas.getWidth()/2, 0, 0);
		game.drawNumber(g, (long) escapedCount, game.canvas.getWidth()/2 + timeLen + 10, 0);
		super.paint(g);
	}
	
	public void onKey(int keyCode) {
		if ( visible )
		{
			super.handleKey( keyCode );
			game.resetFocus(keyCode);
			return;
		}
		switch ( keyCode )
		{
		// Codes -7 and -6 open the options. Each later pair maps a direction code and a number key
		// to one action: left and right move the cursor by 6, up and down move the body by 2.
		case -7:
		case -6:
			initOptions();
			game.resetFocus( keyCode );
			break;
		case -5:
		case 53:
			shooter.triggerHit();
			break;
		case -4:
		case 54:
			shooter.moveCursorX( 6 );
			break;
		case -3:
		case 52:
			shooter.moveCursorX( -6 );
			break;
		case -2:
		case 56:
			shooter.moveBodyY( 2 );
			break;
		case -1:
		case 50:
			shooter.moveBodyY( -2 );
			break;
		}
		
	}
}
