package app.sendrecv;

import com.uvc.mail.EmailAccount;
import com.uvc.data.GroupFolderData;

import java.util.Calendar;

/**
 * Key of an EmailAccount and an optional folder; also matches FolderRecord entries
 */
public class AccountFolderKey
{
	protected final EmailAccount account;
	protected GroupFolderData folder;			// optional folder, null for the main inbox folder
    public Calendar createdAt;		// creation time of the key
	
	/**
	 * EmailAccount can never be null, GroupFolderData can be
	 */
	public AccountFolderKey(EmailAccount account, GroupFolderData folder)
	{
        createdAt = Calendar.getInstance();
		this.account = account;
		this.folder = folder;
	}

	public boolean equals(Object obj)
	{
		// A FolderRecord matches when parentId is this account's code and flags equals the folder
		// code, 0 for no folder; flags 0 also matches an IMAP inbox folder.
		if  ( obj instanceof FolderRecord)
		{
			FolderRecord folderRecord = (FolderRecord) obj; // the folder rule
			int uniqueFolderCode = 0;
			if (folder != null)
				uniqueFolderCode = folder.getFolderCode();
			if ( folderRecord.parentId == account.accountCode && folderRecord.flags == uniqueFolderCode)
				return true;
			if ( folderRecord.flags == 0 && folderRecord.parentId == account.accountCode 
					&& folder != null && folder.isIMAPInboxFolder())
			{
				return true;
			}
			return false;
		}
		if ( !(obj instanceof AccountFolderKey))
			return false;
		else
		{
			if ( !account.equals( ((AccountFolderKey)obj).account)) // return false
				return false;
			// same folder, where null is the main inbox folder
            if ( folder == ((AccountFolderKey)obj).folder )
                return true;
            //check that if a 'sub' folder of IMAP inbox, that we check the correct one
            if (account.isIMAP())
            {
                // Identical folders, including both null, returned true above, so at most one
                // folder is null in these first two checks. Non-IMAP accounts need the identical
                // folder object.
                if ( folder == null && ((AccountFolderKey)obj).folder.isIMAPInboxFolder())
                    return true;
                if ( ((AccountFolderKey)obj).folder == null && folder.isIMAPInboxFolder())
                    return true;
               
                if ( (folder != null && ((AccountFolderKey)obj).folder != null)
                        && folder.equals(((AccountFolderKey)obj).folder))
                    return true;
            }
            return false;
		}
	
	}
	
	public String toString()
	{
		return account.toString();
	}
}
