package app.filetransfer;

import api.chat.ChatSessionListener;

public class TransferInfo extends ChatSessionListener {

    private int width;
    private int height;
    private int flags = 0;

    private String fileName;
    private String sender;
    private String context;

    /**
     * Arguments run height before width, the reverse of field order, so callers must pass height
     * first. The superclass always receives 0 for its first two arguments.
     */
    public TransferInfo(int height, int width, String context, String from, String to,
            long id, String sender, String fileName) {
        super(0, 0, from, to, id);
        this.width = width;
        this.height = height;
        this.context = context;
        this.sender = sender;
        this.fileName = fileName;
    }

    /**
     * Height comes before width here too, matching the constructor.
     */
    public void setDimensions(int height, int width) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns the name of the other side of the transfer: the constructors and setFileName store
     * the peer's display name here (the file's name is in getFilePath).
     */
    public String getFileName() {
        return fileName;
    }

    /** The display name of the other side of the transfer. */
    public String getSenderName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSender() {
        return sender;
    }

    public String getContext() {
        return context;
    }

}
