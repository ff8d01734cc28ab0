package shared;

/**
 * An event about one item (a message) of a module.
 */
public interface ItemOwner {

	public Object getMessage();
}
