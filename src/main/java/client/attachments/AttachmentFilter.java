package client.attachments;

import client.attachment.Attachment;

import com.uvc.ClientSession;

import model.UserPreferences;

/**
 * Tells whether an attachment may be fetched to this computer: within the user's file size limit
 * and, when a list of file types is given, of one of them.
 */
public class AttachmentFilter {

	final ClientSession session;
	final UserPreferences preferences;
	/** File name endings allowed, separated by ';' ("" = all). */
	final String types;

	public AttachmentFilter(ClientSession session, UserPreferences preferences, String types){
		this.session = session;
		this.preferences = preferences;
		this.types = types == null ? "" : types;
	}

	public boolean canDownload(Attachment attachment){
		long limit = preferences.getFileSizeLimit(attachment.getKind());
		if(limit > 0 && attachment.getFileSize() > limit){
			return false;
		}
		if(types.length() == 0){
			return true;
		}
		String name = attachment.getFileName() == null ? "" : attachment.getFileName().toLowerCase();
		String[] list = types.toLowerCase().split(";");
		for(int i = 0; i < list.length; i++){
			if(list[i].trim().length() > 0 && name.endsWith(list[i].trim())){
				return true;
			}
		}
		return false;
	}
}
