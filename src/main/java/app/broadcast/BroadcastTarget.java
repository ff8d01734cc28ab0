package app.broadcast;

/**
 * A broadcast of the user's audio or video, started from a chat line.
 */
public class BroadcastTarget {

	private final Object owner;

	public BroadcastTarget(Object owner) {
		this.owner = owner;
	}

	/** True when the broadcast belongs to line. */
	public boolean accepts(Object line) {
		return owner == line;
	}

	public Object getOwner() {
		return owner;
	}
}
