package common.attachment;

import javax.swing.event.TableModelEvent;

/**
 * Told by an AttachmentListBase when its attachments change.
 */
public interface AttachmentListener {

	/** lastRow: the change is the last of a series. */
	public void onAttachmentsChanged(TableModelEvent event, boolean lastRow);
}
