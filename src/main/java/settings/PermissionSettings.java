package settings;

import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.RemoteProcedureInterface;

import java.util.HashSet;

/**
 * The access a contact has to the signed-in user's information: the contact details it may see
 * and the default permission flags per module.
 */
public class PermissionSettings {

	public int id;
	public int contactId;
	public int groupCode;
	public String name = "";
	public int status;
	public String description = "";
	public int personalAccess;
	public int homeAccess;
	public int businessAccess;
	public int calendar;
	public int contacts;
	public int tasks;
	public int notes;
	public int chat;
	public int projects;
	public int inbox;

	private final HashSet dirtyFields = new HashSet();

	/** Marks the field (by its column name, such as "Status") changed or not. */
	public void setFieldDirty(String field, boolean dirty){
		if(dirty){
			dirtyFields.add(field);
		}else{
			dirtyFields.remove(field);
		}
	}


	/** The number of parameters setParamValues fills. */
	public int getNumFields(){
		return 16;
	}

	/**
	 * Fills the parameters from first on, in the order GV_SelectUserChatContactPermissions_380
	 * returns the columns: id, contact, group, name, status, the three detail masks, the module
	 * flags calendar, contacts, tasks, notes, chat, projects, inbox, then description. The fields
	 * count as saved afterwards.
	 */
	public void setParamValues(RemoteProcedureInterface procedure, int first){
		int i = first;
		procedure.setParamValue(i++, id);
		procedure.setParamValue(i++, contactId);
		procedure.setParamValue(i++, groupCode);
		procedure.setParamValue(i++, name);
		procedure.setParamValue(i++, (short) status);
		int[] flags = {personalAccess, homeAccess, businessAccess, calendar, contacts, tasks, notes, chat, projects, inbox};
		for(int j = 0; j < flags.length; j++){
			procedure.setParamValue(i++, (short) flags[j]);
		}
		procedure.setParamValue(i++, description);
		dirtyFields.clear();
	}

	/** The default permission flags for the folders of a module. */
	public int getPermission(RecordType recordType){
		switch(recordType){
			case PROJECT:
				return projects;
			case CALENDAR:
				return calendar;
			case TASK:
				return tasks;
			case INBOX:
				return inbox;
			case CONTACT:
				return contacts;
			case NOTE:
				return notes;
			default:
				return 0;
		}
	}
}
