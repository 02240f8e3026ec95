/*
 * Holds an id, a Vector of items and the Enemy they concern.
 */
import java.util.Vector;

public class GroupEvent extends Identified {
	
		Vector items = null;
		Enemy target = null;
		GroupEvent(int id, Vector items, Enemy target) {
			super(id);
			this.items = items;
			this.target = target;
		}
	}
