package transfer.files;

/**
 * A file from disk to be sent to a contact: its name, full path and how it is to be attached.
 */
public class Attachment {

	private final String name;
	private final String path;
	private final int option;

	public Attachment(String name, String path, int option) {
		this.name = name;
		this.path = path;
		this.option = option;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/** The user's attachment setting when the file was added. */
	public int getOption() {
		return option;
	}
}
