public class FlashEffect {
	int offsetX = 0;
	int originX = 0;
	boolean active = true;
	int originY = 0;

	int frame = 0;
	boolean running = false;

	int tick = 2;

	/**
	 * Starts stopped; restart must be called before update moves anything.
	 */
	public FlashEffect(int spawnY, int spriteIndex) {
		running = false;
		active = true;
		originX = spawnY;

		offsetX = -16;

		originY = spriteIndex;
	}

	public void restart(int spawnY, int spriteIndex) {
		offsetX = -16;
		originX = spawnY;

		active = true;
		running = true;
		originY = spriteIndex;	
	}

	public void stop() {
		active = false;

		frame = 0;
		offsetX = -16;
		running = false;
	}

	public void update(int cycle) {
		if (running) {
			offsetX += 4;


			// A runner wholly past the right edge has escaped: it counts once and stops.
			if (offsetX > GameScreen.canvas.getWidth() + 8) {				
				AmbushGameScreen.escapedCount++;
				running = false;
			}
			if (running) {
				tick--;
				// Frame advances every second update and wraps to 0 on reaching cycle.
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
