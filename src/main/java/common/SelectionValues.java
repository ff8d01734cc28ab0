package common;

/**
 * The result of a selection dialog for one item.
 */
public interface SelectionValues {

	/** True when the user closed the dialog with OK. */
	public boolean isReady();

	/** The selection of the item, as text. */
	public String getValue();
}
