/*
 * Shows a scrollable world map with a cursor over the named points in mapPoints, held in one
 * static instance. open builds the instance, saves the hero's direction and switches screenState.
 * handleKey or the automatic movement in updateMovement moves the cursor; each move recomputes the
 * map offset and the selected point. Leaving either restores the saved direction and screen state
 * (leave) or enters the selected location (enterLocation). Both drop the images and the instance,
 * so the next open builds a fresh screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen {
	/**
	 * Shared by every method here. Indexes stored in selectedIndex and initialIndex refer to this
	 * array.
	 */
	static MapPoint[] mapPoints;
	static MapScreen instance;
	static GameScreen game;
	static int targetIndex;
	
	/**
	 * Tests a 16 by 16 box, starting 8 pixels left of the cursor, against a 10 by 10 box at each
	 * point. The first overlap wins, and selectedIndex stays -1 if none matches.
	 */
	void selectPointAt ( int atx, int aty )
	{
		selectedIndex = -1;
		for ( int i=0; i<mapPoints.length; i++ )
			if ( game.rectsOverlap( atx-8, aty, 16, 16, mapPoints[i].x, mapPoints[i].y, 10, 10 ) )
			{
				selectedIndex = i;
				break;
			}
	}
	
	/** 初始化坐下标, 准备操作 */
	public void initialize( int pointIndex, int targetGrid )
	{
		// In battle mode the cursor moves 1 pixel per step; otherwise it moves 6.
		pathStep = 0;
		speed = 6;
		if ( mode == MODE_BATTLE ) speed = 1;//城市游荡
		// pointIndex carries the starting point index from the constructor. It must be a valid index
		// into mapPoints, or the next lines throw.
		selectedIndex = pointIndex;
		
		initialIndex = selectedIndex;
		centerX = game.canvas.getWidth()/2;
		centerY = game.canvas.getHeight()/2;
		cursorX = mapPoints[selectedIndex].x;
		cursorY = mapPoints[selectedIndex].y;
		
		clampOffset( cursorX, cursorY );
		startX = cursorX;
		startY = cursorY;
		pathActive = false;
		// The selection is recomputed by overlap, so an earlier point in mapPoints that also
		// overlaps the cursor can replace pointIndex.
		selectPointAt( cursorX, cursorY );
	}
	
	/**
	 * Returns the first point whose name appears anywhere inside the given string, so an earlier,
	 * shorter name that is a substring wins. Returns -1 if none appears.
	 */
	int findPointByName ( String name )
	{
		for ( int i=0; i<mapPoints.length; i++ )
			if ( name.indexOf( mapPoints[i].name) != -1 ) return i;
		return -1;
	}
	
	public MapScreen( GameScreen game, int currentGrid, int targetGrid, int mode, int exitTimer, int fromScreen )
	{
		// game is stored first because getBigMap, clampOffset and initialize all read the canvas
		// through it. The centred offsets set here are replaced by clampOffset inside initialize.
		returnScreen=fromScreen;
		MapScreen.game = game;
		pointIcon = DrawUtil.loadImage( pointIcon, "/mappoint.png");
		this.mode = mode;
		if ( mode == MODE_NORMAL ) speed = 6;
		else speed = 6;
		this.exitCountdown = exitTimer;
		offsetX = (game.canvas.getWidth() - getBigMap().getWidth() ) >> 1;
		offsetY = (game.canvas.getHeight() - getBigMap().getHeight() ) >> 1;
		selectedIndex = currentGrid;
		initialize(currentGrid, targetGrid);
	}

	/**
	 * Where the cursor started. In normal mode the hero marker stays drawn here while the
	 * crosshair moves.
	 */
	int startX = 0;
	int startY = 0;
	int initialIndex = 0;
	int pathStep = 0;
	boolean pathActive = false;
	int[][] path = null;
	int offsetX=0;
	int offsetY=0;
	
	
	/** 光标所在地点在 mapPoints 中的索引, -1 表示没有 */
	static int selectedIndex=0;
	
	int stepCount = 0;

	boolean disabled = false;

	/** 普通点选地图模式 */
	public static final int MODE_NORMAL = 0;
	/** 方向键移动主角的模式, 是对普通模式的扩展 */
	public static final int MODE_BATTLE = 1;
	static int mode = MODE_NORMAL;

	/**
	 * -1 means no timed exit. Any other value blocks all keys and counts down in updateMovement.
	 */
	int exitCountdown = -1;
	/**	打开地图前的 GameScreen.screenState, 离开地图界面时恢复. */
	static int returnScreen=-1;
	
	int centerX;
	int centerY;

	int cursorX;
	int cursorY;
	
	/**
	 * -1 on an axis means no automatic target on that axis. While either is set, handleKey accepts
	 * only code -6.
	 */
	int targetX=-1;
	int targetY=-1;
	int speed=4;

	Image bigMap;
	
	/**
	 * The hero's direction when the map opened, restored by leave and enterLocation.
	 */
	static int savedDirection;
	
	/** 根据光标位置计算地图偏移, 并限制在地图范围内 */
	void clampOffset( int x, int y )
	{
		// Offsets are 0 or negative so that drawing at them shifts the map left and up. With a map
		// width of 480, a canvas width of 240 and centerX 120: cursor 300 gives 180, below 240, so
		// offsetX is -180; cursor 400 gives 280, so it clamps to -240; cursor 50 gives -70, so it
		// becomes 0.
		offsetX = x - centerX;
		if ( offsetX <= 0 ) offsetX = 0;
		else if ( offsetX >= getBigMap().getWidth() - game.canvas.getWidth() ) offsetX = -1 * ( getBigMap().getWidth() - game.canvas.getWidth() );
		else offsetX *= -1;
		offsetY = y - centerY; 
		if ( offsetY <= 0 ) offsetY = 0; 
		else if ( offsetY >= getBigMap().getHeight() - game.canvas.getHeight() ) offsetY = -1 * ( getBigMap().getHeight() - game.canvas.getHeight() );
		else offsetY *= -1;
	}
	
	Image pointIcon;
	
	/**
	 * Draws three squares that shrink by one pixel per tick, from 20 back to 1, with phases 0, 15
	 * and 25. At tick 0 the sizes are 20, 5 and 15. The caller's colour is restored at the end.
	 */
	void drawCrosshair(Graphics g, int x, int y) {
		int color = g.getColor();
		
		g.setColor(0, 0, 255);
		int size = 20 - game.globalTick % 20;
		g.drawRect(x - size / 2, y - size / 2, size, size);
		
		g.setColor(255, 0, 0);
		size = 20 - (game.globalTick + 15) % 20;
		g.drawRect(x - size / 2, y - size / 2, size, size);
		
		g.setColor(0, 255, 0);
		size = 20 - (game.globalTick + 25) % 20;
		g.drawRect(x - size / 2, y - size / 2, size, size);
		g.setColor(color);
	}

	void drawMarker(Graphics g, int x, int y) {
		Animation.draw(game.spriteOf(game.currentLocation), g,
			x, y, game.currentLocation.animState,
			game.currentLocation.animTick, DrawUtil.isFlipped(game.currentLocation.direction));
	}
	
	/**
	 * Loaded on first use; releaseImages clears it, so it reloads after that.
	 */
	Image getBigMap()
	{
		if ( bigMap == null ) bigMap = DrawUtil.loadImage( bigMap, "/bigmap.png");
		return bigMap;
	}
	
	void render ( Graphics g )
	{
		int color = g.getColor();
		g.drawImage( getBigMap(), offsetX, offsetY, 0 );
		for ( int i=0; i<mapPoints.length; i++ )
		{
			int x = mapPoints[i].x;
			int y = mapPoints[i].y;
			// The offsets are never positive, so subtracting their absolute value turns map
			// coordinates into screen coordinates.
			int ox = x - Math.abs( offsetX );
			int oy = y - Math.abs( offsetY );
			// Points off screen are skipped, with a 10 pixel margin past the right and bottom
			// edges.
			if ( ox >= 0 && ox < game.canvas.getWidth() + 10 && oy >= 0 && oy < game.canvas.getHeight() + 10 )
				g.drawImage( pointIcon, ox, oy, 0 );	
		}
		if ( mode == MODE_NORMAL ) {
			drawMarker(g, startX - Math.abs( offsetX) + 5, startY - Math.abs(offsetY) + 10);
			drawCrosshair(g,cursorX - Math.abs( offsetX) + 6, cursorY - Math.abs(offsetY) + 6);
		}
		else
		{
			drawMarker(g, cursorX - Math.abs( offsetX), cursorY - Math.abs(offsetY) + 10);
		}
		if ( selectedIndex != -1 )
		{
			String name = mapPoints[selectedIndex].name;
			int nameLen = GameCanvas.font.stringWidth(name) + 10;
			int panH = GameCanvas.font.getHeight();
			// The wrap width leaves room on the right for the name panel. The description panel
			// takes its width from the first wrapped line only.
			String[] description = DrawUtil.wrapText( mapPoints[selectedIndex].description, game.canvas.getWidth() - nameLen - 40, game.canvas );
			int len = GameCanvas.font.stringWidth( description[0] ) + 10; 
			int y = 0;
			int descriptionY = 0;
			// While the cursor is in the upper half, the panels go to the bottom. Otherwise both y
			// and descriptionY stay 0 and the panels sit at the top.
			if ( (cursorY - Math.abs(offsetY) + 6) < game.canvas.getHeight()/2 )
			{
				y = game.canvas.getHeight() - 10 - panH;
				descriptionY = game.canvas.getHeight() - 10 - panH * description.length;
			}
			else y = 0;
			GameScreen.drawPanel( g, 0, descriptionY, len + 10, panH * description.length + 10, 0, 0, 100, -1, -1, 200, 2,2,false );
			GameScreen.drawPanel( g, game.canvas.getWidth() - nameLen - 20, y, nameLen + 10, panH + 10, 0, 0, 100, -1, -1, 200, 2,2,false );
			g.setColor( 255, 255, 255 );
			for ( int i=0; i<description.length; i++ )
				g.drawString( description[i], 10, descriptionY + 5 + panH * i, 0 );
			g.drawString( name, game.canvas.getWidth() - nameLen - 10, y + 5, 0 );
		}
		
		// The cursor icon alternates between frames 0 and 1 every 3 ticks.
		if ( mode == MODE_BATTLE && selectedIndex != -1 )
			DrawUtil.drawSprite(
					game.canvas,
					g,
					instance.game.cursorIcon,
					( game.canvas.getWidth() - 14 ) >> 1,
					game.canvas.getHeight() - 21,
					14,
					21,
					( game.globalTick / 3 ) %2
							);
		g.setColor( color );
		GameScreen.drawScrollArrows( g, true, true );
	}

	void setTarget ( int targetX, int targetY )
	{
		this.targetX = targetX;
		this.targetY = targetY;
	}
	
	/**
	 * The instance is released before the map switch, and the hero's direction and screenState are
	 * restored as leave does. The point's grid cell is snapped to coordinates and passed to
	 * enterMap as y first, then x. The hero then takes the resulting game.currentX and currentY.
	 */
	void enterLocation ()
	{
		String szLoc = mapPoints[selectedIndex].name;
		instance.releaseImages();
		instance = null;
		game.currentLocation.direction = savedDirection;
		Mover.faceDirection( game.currentLocation );
		GameScreen.screenState = returnScreen;
		game.isLoaded = false;
		game.cityId = selectedIndex;
		int tx=0, ty=0;
		
		ty = GameScreen.snapToGridY( mapPoints[selectedIndex].gridY );
		
		tx = GameScreen.snapToGridX( mapPoints[selectedIndex].gridX );
		
		game.enterMap(mapPoints[selectedIndex].mapId,ty,tx,mapPoints[selectedIndex].entryDirection);
		game.currentLocation.posX = game.currentX;
		game.currentLocation.posY = game.currentY;
		GameScreen.setArrivalText();
		game.queueMessage(game.pendingText);
	}	
	
	void openSelected() {
		game.cityId = selectedIndex;
		enterLocation();
	}
	
	public void handleKey ( int keyCode )
	{
		// 自动移动中只响应左软键
		if ( keyCode != -6 && ( targetX != -1 || targetY != -1 ) ) return;
		// While a timed exit counts down, every key is ignored.
		if ( exitCountdown != -1 ) return;
		
		switch ( keyCode )
		{
		// Code -7 leaves only in normal mode, but focus is reset in both modes.
		case -7:
			if ( mode == MODE_NORMAL )
			{
				leave();
			}
			game.resetFocus( keyCode );
			break;
		case -6:
		case -5:
		case 53:
			if ( mode == MODE_BATTLE )
			{
				if ( selectedIndex != -1 )
				{
					// The first press only asks for confirmation. The location opens only when
					// game.questionConfirmed is set, and the flag is cleared first so the next press asks
					// again.
					if ( game.questionConfirmed )
					{
						game.questionConfirmed = false;
						openSelected();
					}
					else
					{
						GameScreen.showMessage( "是否前往 "+mapPoints[selectedIndex].name+ " ?" );
					}
				}
			}
			else
			{
				leave();
			}
			game.resetFocus( keyCode );
			break;
		case -4:
		case 54:
			if (mode == MODE_BATTLE) {
				game.currentLocation.direction = 1;
				Mover.faceDirection(game.currentLocation);
				game.actionCount++;
			}
			// Each move clamps the cursor to the map size minus 15, then recomputes the offset and
			// the selection.
			cursorX += speed;
			if ( cursorX > getBigMap().getWidth() - 15  ) cursorX = getBigMap().getWidth()-15;
			clampOffset( cursorX, cursorY );
			selectPointAt( cursorX, cursorY );
			break;
		case -3:
		case 52:
			if (mode == MODE_BATTLE) {
				game.currentLocation.direction = -1;
				Mover.faceDirection(game.currentLocation);
				game.actionCount++;
			}
			cursorX -= speed;
			if ( cursorX < 0 ) cursorX = 0;
			clampOffset( cursorX, cursorY );
			selectPointAt( cursorX, cursorY );
			break;
		case -2:
		case 56:
			if (mode == MODE_BATTLE) {
				game.currentLocation.direction = 2;
				Mover.faceDirection(game.currentLocation);
				game.actionCount++;
			}
			cursorY += speed;
			if ( cursorY > getBigMap().getHeight() - 15 ) cursorY = getBigMap().getHeight()-15;
			clampOffset( cursorX, cursorY);
			selectPointAt( cursorX, cursorY );
			break;
		case -1:
		case 50:
			if (mode == MODE_BATTLE) {
				game.currentLocation.direction = 0;
				Mover.faceDirection(game.currentLocation);
				game.actionCount++;
			}
			cursorY -= speed;
			if ( cursorY < 0 ) cursorY = 0;
			clampOffset( cursorX, cursorY );
			selectPointAt( cursorX, cursorY );
			break;
		case 48:	
			game.pushSceneAndReset();
			game.resetFocus( keyCode );
			break;
		// In normal mode any unlisted key leaves the map.
		default:
			if ( mode == MODE_NORMAL )
			{
				leave();
			}
				
			break;
		}
	}

	void updateMovement () 
	{
		// Called once per tick. It advances the hero animation, runs the timed exit and steps the
		// cursor toward the target.
		Mover.updateFrame( game.currentLocation );
		
		// A countdown of 3 leaves on the third call.
		if ( exitCountdown != -1 ) 
		{
			exitCountdown--;
			if ( exitCountdown == 0 )
			{
				leave();
			}
		}
		
		if ( targetX != -1 || targetY != -1 )
		{
			Mover.faceDirection( game.currentLocation );
			if ( targetX != -1 )
			{
				// Steps by speed and snaps when the target is reached or passed. With cursorX 100,
				// targetX 110 and speed 6, the cursor goes to 106, then 112, which snaps to 110
				// and clears targetX.
				if ( cursorX < targetX )
				{
					cursorX += speed;
					game.currentLocation.direction = 1;
					if ( cursorX >= targetX )
					{
						cursorX = targetX;
						targetX = -1;
					}
				}
				else if ( cursorX >= targetX )
				{
					cursorX -= speed;
					game.currentLocation.direction = -1;
					if ( cursorX <= targetX )
					{
						cursorX = targetX;
						targetX = -1;
					}
				}
			}
			if ( targetY != -1  )
			{
				if ( cursorY < targetY )
				{
					cursorY += speed;
					game.currentLocation.direction = 2;
					if ( cursorY >= targetY )
					{
						cursorY = targetY;
						targetY = -1;
					}
				}
				else if ( cursorY >= targetY )
				{
					cursorY -= speed;
					game.currentLocation.direction = 0;
					if ( cursorY <= targetY )
					{
						cursorY = targetY;
						targetY = -1;
					}
				}
			}
			game.actionCount++;
			
			clampOffset( cursorX, cursorY );
			// Once both axes arrive and pathActive is set, the next path entry becomes the target.
			// After the last entry, the selected location opens.
			if ( targetY == -1 && targetX == -1 )
				if ( pathActive )
				{
					pathStep++;
					if ( pathStep >= path.length )
					{
						openSelected();
					}
					else
					{
						targetX = path[pathStep][0];
						targetY = path[pathStep][1];
					}
				}
			
		}
	}

	/**
	 * Static, so it can be called without a reference to the instance.
	 */
	static void leave() {
		instance.releaseImages();
		instance = null;

		game.redrawMap(false);
		// 恢复打开地图前的主角方向
		game.currentLocation.direction = savedDirection;
		Mover.faceDirection(game.currentLocation);
		GameScreen.screenState = returnScreen;
	}

	/**
	 * Clears both images and the static instance, so getBigMap and open start fresh next time.
	 */
	void releaseImages ()
	{
		pointIcon = null;
		bigMap = null;
		instance = null;
	}
	
	/**
	 * 打开地图浏览界面。
	 * 
	 * @param currentIndex 初始选中的地点索引
	 * @param targetIndex 传给构造函数的目标索引
	 * @param mapMode MapScreen.MODE_NORMAL/MapScreen.MODE_BATTLE
	 * @param highlightIndex 保存到 MapScreen.targetIndex
	 * @param fromScreen 离开地图界面后恢复的 GameScreen.screenState
	 */
	static void open(GameScreen g, int currentIndex, int targetIndex,
			int mapMode, int highlightIndex, int fromScreen) {
		g.clearBackground(true);
		g.releaseSprites();
		// An existing instance is reused without running the constructor, so the cursor keeps its
		// earlier position and currentIndex is ignored.
		if (instance == null) {
			instance = new MapScreen(g, currentIndex, targetIndex, mapMode, -1,
					fromScreen);
		}
		instance.targetIndex = highlightIndex;
		// Read after the constructor has set MapScreen.game. On the first open the static field is
		// set only there.
		savedDirection = game.currentLocation.direction;
		GameScreen.screenState = 72;
	}
}
