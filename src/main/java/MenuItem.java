/**
 * Menu entry whose constructors pass a parent id up as its Identified id and set a label plus a
 * level, a hint, or an Enemy target. setTarget accepts a Mover there.
 */
public class MenuItem extends Identified {
	String label = "";
	String hint = "";
	Enemy target = null;
	boolean visible = true;
	boolean selected = false;
	int level;


	MenuItem(int parentId, int level, String label) {
		super(parentId);
		this.label = label;
		this.level = level;
	}

	MenuItem(int parentId, String label, Enemy target) {
		super(parentId);
		this.label = label;
		this.target = target;
	}

	MenuItem(int parentId, String label, String desc, int level) {
		super(parentId);
		this.label = label;
		this.hint = desc;
		this.level = level;
	}

	void setTarget(Mover mover) {
		target = mover;
	}
}
