/**
 * Moves a runner right 4 pixels per update, starting off the left edge at x = -16. Past canvas
 * width plus 8 it adds one to AmbushGameScreen.escapedCount and stops. Otherwise its frame
 * advances every second update and wraps to 0 at the given cycle. The constructor leaves it idle;
 * restart starts it.
 */
public class AmbushRunner {
	int posX = 0;
	int posY = 0;
	boolean active = true;
	int spriteIndex = 0;

	int frame = 0;
	boolean running = false;

	int tick = 2;

	public AmbushRunner(int spawnY, int spriteIndex) {
		running = false;
		active = true;
		posY = spawnY;

		posX = -16;

		this.spriteIndex = spriteIndex;
	}

	public void restart(int spawnY, int spriteIndex) {
		posX = -16;
		posY = spawnY;

		active = true;
		running = true;
		this.spriteIndex = spriteIndex;	
	}

	public void stop() {
		active = false;

		frame = 0;
		posX = -16;
		running = false;
	}

	public void update(int cycle) {
		if (running) {
			posX += 4;


			// A runner wholly past the right edge has escaped: it counts once and stops.
			if (posX > GameScreen.canvas.getWidth() + 8) {				
				AmbushGameScreen.escapedCount++;
				running = false;
			}
			if (running) {
				tick--;
				if (tick == 0) {
					tick = 2;
					frame++;
					if (cycle == frame) {
						frame = 0;
					}
				}
			}	
		}

	}
}
