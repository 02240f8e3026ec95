/**
 * Bundles a count, a name and an Animation; it has no behavior.
 */
public class ItemSlot {
	int count;
	String name;
	Animation info;
}
