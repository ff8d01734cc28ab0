package client.attachment;

import java.io.File;

/**
 * A file attached to a message: where it is kept (the server's file store, a local file, or the
 * bytes of a fetched mail) and its state.
 */
public class Attachment {

	/** Kind 100: a file of a message. */
	public static final int KIND_MESSAGE_FILE = 100;
	/** Flag 16: the file came with an e-mail. */
	public static final int FLAG_EMAIL = 16;
	/** Flag 32: the file is kept on the server. */
	public static final int FLAG_ON_SERVER = 32;

	private int fileId;
	private int kind;
	private int messageCode;
	private String description;
	private String fileName;
	private long fileSize;
	private String hash;
	private int flags;
	private String contentType;
	private String contentId;
	private String localPath;
	private int ownerCode;
	private String versionStamp;
	private int storageCode;
	private int mode;
	private String localLink;
	private byte[] data;
	private int uploadState;

	public Attachment(int fileId, int kind, int messageCode, String description, String fileName, long fileSize, String hash, int flags,
			String contentType, String contentId, String localPath, int ownerCode, String versionStamp, int storageCode, int mode){
		this.fileId = fileId;
		this.kind = kind;
		this.messageCode = messageCode;
		this.description = description;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.hash = hash;
		this.flags = flags;
		this.contentType = contentType;
		this.contentId = contentId;
		this.localPath = localPath;
		this.ownerCode = ownerCode;
		this.versionStamp = versionStamp;
		this.storageCode = storageCode;
		this.mode = mode;
	}

	/** A file part of a fetched mail: its name, bytes and MIME type. */
	public Attachment(String fileName, byte[] data, String contentType){
		this(0, KIND_MESSAGE_FILE, 0, contentType, fileName, data.length, null, FLAG_EMAIL, contentType, null, null, 0, null, 0, 0);
		this.data = data;
	}

	/** Sets the message and owner the file belongs to once the message is stored. */
	public void assignOwner(String localPath, int messageCode, int ownerCode, int storageCode){
		this.localPath = localPath;
		this.messageCode = messageCode;
		this.ownerCode = ownerCode;
		this.storageCode = storageCode;
	}

	public int getFileId(){
		return fileId;
	}

	public int getKind(){
		return kind;
	}

	public int getMessageCode(){
		return messageCode;
	}

	public void setMessageCode(int messageCode){
		this.messageCode = messageCode;
	}

	public boolean hasMessage(){
		return messageCode != 0;
	}

	public String getDescription(){
		return description;
	}

	public String getMimeType(){
		return contentType;
	}

	public String getContentType(){
		return contentType != null ? contentType : "application/octet-stream";
	}

	public String getContentId(){
		return contentId;
	}

	public String getFileName(){
		return fileName;
	}

	public long getFileSize(){
		return fileSize;
	}

	public long getSize(){
		return fileSize;
	}

	public int getFlags(){
		return flags;
	}

	public boolean isEmail(){
		return (flags & FLAG_EMAIL) != 0;
	}

	public boolean isOnServer(){
		return (flags & FLAG_ON_SERVER) != 0 || fileId != 0;
	}

	public boolean isStored(){
		return fileId != 0;
	}

	public String getLocalPath(){
		return localPath;
	}

	public boolean hasLocalFile(){
		return localPath != null && new File(localPath).isFile();
	}

	public boolean isLocal(){
		return fileId == 0 && hasLocalFile();
	}

	/** A local file that is not yet on the server must be uploaded with its message. */
	public boolean requiresUpload(){
		return !isOnServer() && (hasLocalFile() || data != null);
	}

	public String getLocalLink(){
		return localLink;
	}

	public void setLocalLink(String link){
		localLink = link;
	}

	public int getOwnerCode(){
		return ownerCode;
	}

	public int getStorageCode(){
		return storageCode;
	}

	public String getHash(){
		return hash;
	}

	public void setVersionStamp(String stamp){
		versionStamp = stamp;
	}

	public void setFileId(int fileId){
		this.fileId = fileId;
	}

	/** The file's path here: the local copy, else the file name. */
	public String getPath(){
		return localPath != null ? localPath : fileName;
	}

	/**
	 * Sets where a file without an owner comes from: the item's description, its owner and user,
	 * and its date.
	 */
	public void setSource(String description, int ownerCode, int userCode, java.util.Date date){
		if(this.description == null){
			this.description = description;
		}
		this.ownerCode = ownerCode;
	}

	public String getVersionStamp(){
		return versionStamp;
	}

	/** The local file was changed since the server's copy was stored. */
	public boolean isStampMismatch(){
		return versionStamp != null && hasLocalFile() && !versionStamp.equals(AttachmentStore.getVersionStamp(new File(localPath)));
	}

	public boolean hasVersionMismatch(){
		return isStampMismatch();
	}

	public int getUploadState(){
		return uploadState;
	}

	public void setUploadState(int state){
		uploadState = state;
	}

	public void setMode(int mode){
		this.mode = mode;
	}

	public int getMode(){
		return mode;
	}

	/** The bytes of a file part of a fetched mail, or those of the local file; null if neither. */
	public byte[] getData(){
		if(data == null && hasLocalFile()){
			try{
				return java.nio.file.Files.readAllBytes(new File(localPath).toPath());
			}catch(java.io.IOException e){
				return null;
			}
		}
		return data;
	}

	public String toString(){
		return fileName;
	}
}
