public class Sprite {

	GameScreen gs;
	int id;
	int width;
	int height;
	Item animation;
	int offsetX = -1;
	int offsetY = -1;

	/**
	 * The width and height arguments are stored in width and height.
	 */
	Sprite(GameScreen gs,int id, int width, int height, Item animation,
			int offsetX, int offsetY) {
		this.gs = gs;
		this.id = id;
		this.width = width;
		this.height = height;
		this.animation = animation;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
