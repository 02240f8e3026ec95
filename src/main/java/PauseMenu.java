/*
 * A two-option pause menu. enter records the player's map, position and facing and sets fastMode.
 * loadMap reloads that map and replays direction commands until the player is back at the saved
 * spot. initOptions fills the options and makes the menu visible, and onKey forwards keys only
 * while it is visible. Choosing exit shows a confirmation until GameScreen.questionConfirmed is
 * set, then clears the map and sends command 37 for the pending dialog.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PauseMenu{
			GameScreen game=null;
	public PauseMenu(GameScreen game){
		this.game=game;
	}
	boolean visible = false;
	boolean active = false;
	String[] options = null;	
	int selected = 0;	
	int savedX = 0, savedY = 0, savedMapId = 0, scrollSpeed = 0;
	/**
	 * Static and shared; exit sends one command for it and then sets it to null.
	 */
	static Command dialog = null;
	String getLabel(){
		return "";
	}
	void initOptions(){
		options=new String[2];
		options[0]="继续游戏";
		options[1]="退出游戏";
	   	selected=0;
		visible=true;
	}
	int savedDirection;
	public void enter(int level){
		int id=level;
		 game.fastMode=true;
		active=true;		
		GameScreen.questionConfirmed=false;
		options = null;		
		selected = 0;	
		visible = false;	
		savedX = game.currentX;
		savedY = game.currentY;
		savedMapId = game.currentMapId;			
		savedDirection=game.currentLocation.direction;
	}
	Animation mapData = null;
	public void loadMap() {
		options = null;		
		game.fastMode=false;
		game.loadMap("/maps/" + savedMapId + ".map", savedMapId, GameScreen.snapToGridY(savedX), GameScreen.snapToGridX(savedY));
		int dx = 0;	
		// Offsets from where the reloaded map put the player back to the saved coordinates.
		if (savedX != game.currentX)
			dx = savedX - game.currentX;
		int dy = 0;
		if (savedY != game.currentY)
			dy = savedY - game.currentY;
		// Replays moves one stepSize step at a time; dx = 48 with a step of 16 sends three -4
		// commands. The loop ends only when the offset is a multiple of the step.
		if (dx > 0) {
			while (dx != 0) {
				game.handleCommand(-4, game. currentLocation);				
				dx = dx - game. stepSize;
			}
		} else if (dx < 0) {
			while (dx != 0) {
				game.handleCommand(-3,  game.currentLocation);				
				dx = dx +  game.stepSize;
			}
		}
		if (dy > 0) {
			while (dy != 0) {
				game.handleCommand(-2,  game.currentLocation);				
				dy = dy -  game.stepSize;
			}
		} else if (dy < 0) {
			while (dy != 0) {
				game.handleCommand(-1,  game.currentLocation);
				dy = dy +  game.stepSize;
			}
		}
		
		 game.currentLocation.direction=savedDirection;
	
		 // Resets column 1 of every row of the game's action table.
		 for (int i=0;i< game.actionTable.length;i++){
			 game.actionTable[i][1]=0;
		 }
		 // Shows the restored facing as an idle pose.
		 Mover.turnAround( game.currentLocation);
	

		game.centerCamera();
	}

	public void update() {
		if (visible) {

			return;
		}
	}		
	public void paint(Graphics g){
			if (visible) {
				// The width comes from the first option plus 40 pixels, and the menu is centred by
				// halving the leftover space.
				int menuW = GameCanvas.font.stringWidth(options[0]) + 40;
				int menuH = options.length * GameCanvas.font.getHeight() + 10;
				int sx = (GameScreen.canvas.getWidth() - menuW) >> 1;
				int sy = (GameScreen.canvas.getHeight() - menuH) >> 1;
				game.drawScrollList(g, options, sx, sy, menuW, menuH, selected);
			}
	}		
//处理按键
	void handleKey(int key){
		// options must already be filled by initOptions, which onKey ensures by acting only while
		// visible.
		switch(key){
		//确认选择
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			handleOption(options[selected]);
			break;
		//取消
		case -7:
			visible = false;			
			break;
		//上	
		case -1:
		case Canvas.KEY_NUM2:
			selected--;
			// Selection wraps: moving up from 0 goes to the last option, and moving down from the
			// last goes to 0.
			if (selected < 0)selected = options.length - 1;
			break;
		//下	
		case -2:
		case Canvas.KEY_NUM8:
			selected++;
			if (selected >= options.length)selected = 0;
			break;		
		}
	}
	void handleOption(String label){
		if (label.equals("继续游戏")) {			
			visible = false;
		}		
		 else if (label.equals("退出游戏")) {
			 
				// While questionConfirmed is false this only shows the confirmation; the exit itself happens
				// only when questionConfirmed is already true.
				if (!GameScreen.questionConfirmed) {
					GameScreen.showMessage("是否确定退出?"
							+"如果强制退出游戏将作为失败处理");
				} else {				
					GameScreen.questionConfirmed = false;
					exit(false);
				}
		
		}	       		
	}
	/**
	 * success picks the dialog's confirmId, otherwise its cancelId; with no pending dialog, only
	 * the map is cleared.
	 */
	void exit(boolean success) {
		game.clearGameMap();
		if (dialog != null) {
			int confirmId = dialog.confirmId;
			int cancelId = dialog.cancelId;

			Command cmd = null;
			if (success)
				cmd = new Command(37, confirmId);
		   else
				cmd = new Command(37, cancelId);
			game.releaseTarget(dialog);		
			dialog = null;
			game.runCommand(cmd);
		}
	}
	
	public void onKey(int key){
		if (visible) {
			handleKey(key);			
			// After each handled key, the game's focus is reset with the same key code.
			game.resetFocus(key);		
			return;
		}
	}
	public Object getResult(){
		return null;
	}
}
