/**
 * Timed move record: target x, y, duration and whether it loops.
 */
public class MoveEvent extends Identified {	
	int x;
	int y;
	int duration;	
	boolean loop = false;

	MoveEvent(int id, int x, int y, int duration, boolean loop) {
		super(id);
		this.x = x;
		this.y = y;
		this.duration = duration;		
		this.loop = loop;
	}
}
