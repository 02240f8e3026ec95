/*
 * Runs a staggered grid effect over a set of combatants, driven by a skill's data. init asks
 * SkillText for the skill's layout, then builds columns*skillLevel cells for each combatant, each
 * with a start delay and a position from computeOffset. Once start sets the static phase to
 * STATE_MOVE, each update counts down cell delays, steps every visible cell through the grid
 * animation, and sets game.attacker or game.activeHero before calling Combatant.startRecover or
 * startWait. draw paints the same visible cells. When every cell has finished, phase returns to
 * idle. Because phase is static, all boards share it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class CellBoard {
	static final int STATE_IDLE = 0;
	static final int STATE_MOVE = 1;
	static final int STATE_ATTACK = 2;
	static final int STATE_NONE = 0;
	static final int STATE_ALT = 1;
	static final int STATE_ALT2 = 2;
	static final int STATE_DONE = 3;
	
	
	GameScreen game = null;
	int skillId;
	int tick = 0;	//计数器
	GridSpec grid;
	/**
	 * One cell per column, per skill level, per combatant; null until init.
	 */
	ActorState[] cells = null;
	   
	/**
	 * Only -1 and 1 are swapped on a flipped grid; -1 routes cells to game.attacker, any other
	 * value to game.activeHero.
	 */
	int direction;
	/**
	 * Static, so starting or resetting any board changes it for every board; update and draw act
	 * only in STATE_MOVE.
	 */
	static int phase;
	
	int skillLevel = 1;
	Combatant[] zones = null;

	/**
	 * Each of these helpers builds a SkillText for the canvas and returns one lookup for skillId.
	 */
	static int getTarget(int skillId, GameScreen canvas) {
		int b = 0;
		b = new SkillText(canvas).getTarget(skillId);
		SkillText data = null;
		return b;
	}

	static String getLayout(int skillId, GameScreen canvas) {
		String b = "";
		b = new SkillText(canvas).getLayout(skillId);
		SkillText data = null;
		return b;
	}

 
	static int getChance(int skillId, GameScreen canvas) {
		int b = 20;
		b = new SkillText(canvas).getChance(skillId);
		SkillText data = null;
		return b;
	}

	static String getDescription(int skillId, GameScreen canvas) {
		String b = "";
		b = new SkillText(canvas).describeSkill(skillId);
		SkillText data = null;
		return b;
	}

	static String getName(int skillId, GameScreen canvas) {
		String b = "";
		b = new SkillText(canvas).getName(skillId);
		SkillText data = null;
		return b;
	}	

	static int getManaCost(int skillId, GameScreen canvas) {
		int b = 0;
 return new SkillText(canvas).getManaCost(skillId);
	}	

	
	

	static int getStrength(int skillId, GameScreen canvas) {
		int b = 20;
		b = new SkillText(canvas).getStrength(skillId);
		SkillText data = null;
		return b;
	}

	static int getPower(int skillId, GameScreen canvas) {
		int b = 0;
		b = new SkillText(canvas).getPower(skillId);
		SkillText data = null;
		return b;
	}

	static int getKind(int skillId, GameScreen canvas) {
		int b = 0;
		b = new SkillText(canvas).getKind(skillId);
		SkillText data = null;
		return b;
	}

	static int getDuration(int skillId, GameScreen canvas) {
		return new SkillText(canvas).getDuration(skillId);
	}

	static int getType(int skillId, GameScreen canvas) {
		int b = 0;
		return new SkillText(canvas).getType(skillId);
	}


	/**
	 * The slot term is multiplied by zero, so this returns a unchanged.
	 */
	static int getOffset(int a) {
		return 0* Item.slotSize + a;
	}

	/**
	 * cells and grid stay null until init runs, so init must come before update, draw or release.
	 */
	public CellBoard(GameScreen game,int skillId,int skillLevel){
		 this.game = game;
		 this.skillId = skillId;
		 this.skillLevel = skillLevel;
	}
	void init(int dir, Combatant[] zones) {
		this.zones = zones;
		grid = new GridSpec(game);
		grid.setLayout(getLayout(skillId,game));
		direction = dir;
		// STATE_ATTACK leaves update and draw idle until start switches the phase to STATE_MOVE.
		CellBoard.phase = STATE_ATTACK;
		// Zone j owns the block starting at j*columns*skillLevel; with 4 columns, skill level 1 and 3 zones
		// there are 12 cells and zone 2 starts at 8.
		cells = new ActorState[grid.columns * skillLevel * this.zones.length];
		// 翻转时左右方向互换
		if (grid.flipped) {
			if (direction == -1)
				direction = 1;
			else if (direction == 1)
				direction = -1;
		}
		for (int j = 0; j < this.zones.length; j++) {
			for (int i = 0; i < grid.columns * skillLevel; ++i) {
				ActorState a = new ActorState();				
				// speed is the delay before the cell appears: with spacing 5, cell 3 of each zone
				// waits 15 updates.
				a.speed = i * grid.spacing;
				// Cells of a flipped grid are marked blocked, which sends them down the startWait
				// branch in update.
				a.blocked = grid.flipped;
				a.effect = this.zones[j];
				cells[j * grid.columns * skillLevel + i] = a;
				computeOffset(cells[j * grid.columns * skillLevel + i], this.zones[j]);
				a = null;
			}
		}
	}

	// 按布局方式计算格子位置
	void computeOffset(ActorState cell, Combatant c) {
		int x = 0;
		int y = 0;
		
		// The combatant's attackPower and defensePower act as the origin, and speedPower and
		// luckPower as the area's width and height.
		x = c.attackPower;
		y = c.defensePower;
		int width = c.speedPower;
		int height = c.luckPower;
		
		// "middle" and any unlisted layout keep the combatant's own position; height/3*2 uses integer
		// division, so height = 10 gives 6.
		if (!grid.layout.equals("middle")) {
			if (grid.layout.equals("randomall")) {

				x += DrawUtil.nextInt(GameScreen.random, width);
				y += DrawUtil.nextInt(GameScreen.random, height / 3 * 2);
			} else if (grid.layout.equals("randomTop")) {
				x += DrawUtil.nextInt(GameScreen.random, width);
				y += 0;
			} else if (grid.layout.equals("randomBottom")) {
				x += DrawUtil.nextInt(GameScreen.random, width);
				y += height / 3 * 2;
			} else if (grid.layout.equals("randomMiddle")) {
				x += DrawUtil.nextInt(GameScreen.random, width);
				y += height / 2;
			} else if (grid.layout.equals("randomTopLeft")) {

				// randomTopLeft places the cell on the area's right edge when the direction is -1,
				// otherwise on its left edge; y stays at the origin.
				if (direction == -1)
					x += width;
				else
					x += 0;
			}
		}
		cell.attack = x;
		cell.defense = y;
	}

	void reset() {

		CellBoard.phase = Mover.STATE_IDLE;
	}

	void start() {

		CellBoard.phase = STATE_MOVE;

	}

	

	/**
	 * tick wraps back to 0 once it passes 1000, so the every-third-tick frame cadence skips a beat
	 * at the wrap.
	 */
	void update() {
		tick++;
		
		if (tick > 1000)
			tick = 0;
	
		if (CellBoard.phase != STATE_MOVE)
			return;
		
		for (int i = 0; i < cells.length; ++i) {

			// A stunned cell has finished its animation and is skipped for good.
			if (cells[i].stunned == true)
				continue;
			if (cells[i].speed > 0) {
				cells[i].speed--;
			} else {
				ActorState a = cells[i];
				// maxHp serves as the cell's frame index; the cell plays until it reaches the
				// frame count of animation action 0.
				if (a.maxHp < Animation.frameCount(grid.animation, 0)) {
					Hitbox hitbox = Animation.getHitbox(grid.animation, a.hp,
							a.maxHp);
					// A hitbox with positive speed and width on an unblocked cell triggers
					// startRecover, anything else startWait; either is called on every update
					// while the frame is shown.
					if (hitbox != null && hitbox.speed > 0 && hitbox.width > 0
							&& a.blocked == false) {
						if (direction == -1)
							game.attacker = a.effect;
						else
							game.activeHero = a.effect;
						Combatant.startRecover(a.effect);
					} else {

						if (direction == -1)
							game.attacker = a.effect;
						else
							game.activeHero = a.effect;
						Combatant.startWait(a.effect);
					}
					
					
					// Frames advance only on every third tick, so with 6 frames a cell stays
					// visible for about 18 updates after its delay.
					if (tick % 3 == 0)
						a.maxHp++;
					if (a.maxHp >= Animation.frameCount(grid.animation, 0))
						a.stunned = true;
				}
				a = null;
			}
		}
		// Once every cell is stunned, reset returns the shared phase to idle. An empty cells array
		// also counts as finished, since 0 equals 0.
		if (isFinished())
			reset();
	}

	boolean isFinished() {
		int count = 0;
		for (int i = 0; i < cells.length; ++i) {
			if (cells[i].stunned)
				count++;
		}
		if (count == cells.length)
			return true;
		return false;
	}
	void draw(Graphics g) {
		if (CellBoard.phase != STATE_MOVE)
			return;

		for (int i = 0; i < cells.length; ++i) {
			if (cells[i].stunned == true)
				continue;
			// Only cells whose delay has run out are drawn, matching the cells that update is
			// animating.
			if (cells[i].speed <= 0) {
				ActorState cell = cells[i];
				Animation.draw(grid.animation, g, cell.attack, cell.defense, cell.hp,
						cell.maxHp, DrawUtil.isFlipped(direction));
				cell = null;
			}
		}
	}
	// 收集指定分组的全部取值
	static int[] findValues(int group) {
		int[] data = null;
		Vector items = new Vector();
		for (int i = 0; i < SkillText.skills.length; i++) {
			if (SkillText.skills[i].group == group) {
				String s = "";
				s += SkillText.skills[i].id;
				items.addElement(s);
			}
		}
		int size = items.size();
		if (size > 0) {
			data = new int[size];
			for (int j = 0; j < data.length; j++) {
				String s = (String) items.elementAt(j);
				data[j] = Integer.parseInt(s);
			}
		}
		items = null;
		return data;
	}

	/**
	 * Returns null when no skill has the id, and getEntryValue then throws a NullPointerException.
	 */
	static SkillData findEntry(int id) {
		SkillData d = null;
		for (int i = 0; i < SkillText.skills.length; i++) {
			if (SkillText.skills[i].id == id)
				return SkillText.skills[i];
		}
		return d;
	}
	

	static int getEntryValue(int id) {		
		SkillData d = findEntry(id);		
		return d.group;
	}

	/**
	 * After release, cells and grid are null, so update, draw and isFinished must not be called
	 * again.
	 */
	void release() {
		for (int i = 0; i < cells.length; ++i)
			cells[i] = null;
		cells = null;

		grid.release();
		grid = null;
	}

}
