package client.attachment;

/**
 * One download of an attachment, with its state.
 */
public class AttachmentTask {

	final Attachment attachment;
	/** 0 to download; the state after: 1 done, -1 failed. */
	volatile int state;
	String targetPath;

	public AttachmentTask(Attachment attachment, int state){
		this.attachment = attachment;
		this.state = state;
	}

	public Attachment getAttachment(){
		return attachment;
	}

	public int getState(){
		return state;
	}
}
