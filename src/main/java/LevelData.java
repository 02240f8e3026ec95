/**
 * Plain map record: size, tile array, sprites, start position, flags.
 */
public class LevelData {
		int id;
		 int width;
			int height;
			int[] tiles;
			Effect[] sprites;
			int startX;
			int startY;
			Combatant up;
			Combatant down;
			boolean blocked = false;
	}
