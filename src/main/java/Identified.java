/**
 * Base type holding an integer id and a loaded flag that starts false.
 */
public class Identified {

	int id;
	boolean loaded = false;

	public Identified(int id) {
		this.id = id;
		loaded = false;
	}
}
