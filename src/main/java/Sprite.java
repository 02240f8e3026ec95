public class Sprite {

	GameScreen gs;
	int id;
	int spriteId;
	int cacheClass;
	Item animation;
	int offsetX = -1;
	int offsetY = -1;

	/**
	 * The width and height arguments are stored in spriteId and cacheClass.
	 */
	Sprite(GameScreen gs,int id, int width, int height, Item animation,
			int offsetX, int offsetY) {
		this.gs = gs;
		this.id = id;
		this.spriteId = width;
		this.cacheClass = height;
		this.animation = animation;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
