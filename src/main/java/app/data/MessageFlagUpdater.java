/*
 * Sets or clears one bit mask in the flag columns of messages, and of their per-recipient instance
 * rows, in the local database, for each message whose changed entry is true. The messages, changed
 * and dates arrays are read at the same index, so changed and dates must be at least as long as
 * messages. run opens one pooled connection and prepares four statements only when first needed,
 * then reuses them with cleared parameters and releases them at the end. For each message it
 * records the change date, then rewrites the base row and the matching instance rows only where
 * the bit really changes. A failure on one message is logged, marks its folder as changed and lets
 * the loop go on.
 */
package app.data;

import com.uvc.database.SqlResultSet;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import app.messenger.ui.MessageData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;

/**
 * Task to set the message bit flags
 */
class MessageFlagUpdater implements Runnable{

	final MessageData[] messages;
	final GlobalPoolInterface pool;
	final boolean[] changed;
	final Date[] dates;
	/**
	 * When true the base message row's BitFlags2 column is used instead of BitFlags; instance rows
	 * always use BitFlags.
	 */
	final boolean useSecondaryFlags;
	final int scope;
	final boolean setting; // true will set the flag, false will clear
	
	
	/**
	 * constructor
	 */
	MessageFlagUpdater(
			final MessageData[] messages, 
			final boolean[] changed, 
			final Date[] dates,
			final GlobalPoolInterface pool, 
			final boolean useSecondaryFlags,
			final int scope,
			final boolean setting)
			{
		this.messages = messages;
		this.changed = changed;
		this.dates = dates;
		this.pool = pool;
		this.useSecondaryFlags = useSecondaryFlags;
		this.scope = scope;						
		this.setting = setting;
	}
	
	/**
	 * main run method to set or clear the flags of the changed messages
	 */
	public void run(){
		
		ResultSet rs = null;
		PreparedStatement selectMsgStmt = null;
		PreparedStatement updateMsgStmt = null;
		PreparedStatement selectInsStmt = null;
		PreparedStatement updateInsStmt = null;
		Connection conn = null;
		boolean hasError = false;
		
		// Messages whose changed entry is false are skipped before any connection is taken, so an
		// all-false array never touches the database.
		for(int i = 0;  i < messages.length; i++){
			if(!changed[i]){
				continue;
			}

			Date instanceDate = dates[i];
			if(instanceDate == null){
				// A missing date falls back to the current time, which is then used for both the
				// change record and the row timestamps.
				instanceDate = Calendar.getInstance().getTime();
			}


			if(conn == null){
				conn = pool.getLocalDatabaseManager().getPooledConnection(null, "MessageDb.updateUserMessageFlags");
			}

			try{
				
				FolderInfo.recordChangeDate(conn, instanceDate, Integer.toString(messages[i].getDBCode()));			

				// When online and the user's User_Messages table is marked dirty, the row edits
				// are skipped, but the change date above has already been recorded.
				if(!pool.isWorkingOffline() && pool.getLocalDatabaseManager().getTableManager().isTableDirty(messages[i].getFolderUserCode(), "User_Messages", false)){
					continue;
				}

				// The statements are prepared once, on the first message that gets this far; they
				// depend on useSecondaryFlags, which is fixed for the whole run.
				if(updateMsgStmt == null){
					if(!useSecondaryFlags){
						selectMsgStmt = conn.prepareStatement("SELECT FromUserCode, ToUserCode, MessageFolder, FromMessageFolder, BitFlags FROM User_Messages WHERE Code = ?");
						updateMsgStmt = conn.prepareStatement("UPDATE User_Messages SET BitFlags = ?, LastModifiedDate = ?, localLastModifiedDate = ? WHERE Code = ?");
					}else{
						selectMsgStmt = conn.prepareStatement("SELECT FromUserCode, ToUserCode, MessageFolder, FromMessageFolder, BitFlags2 FROM User_Messages WHERE Code = ?");
						updateMsgStmt = conn.prepareStatement("UPDATE User_Messages SET BitFlags2 = ?, LastModifiedDate = ?, localLastModifiedDate = ? WHERE Code = ?");
					}
					selectInsStmt = conn.prepareStatement("SELECT Code, BitFlags FROM User_MessageInstance WHERE UserMessageCode = ? AND RecipientCode = ? AND MessageGroupCode = ?");
					updateInsStmt = conn.prepareStatement("UPDATE User_MessageInstance SET BitFlags = ?, LastModifiedDate = ?, localLastModifiedDate = ? WHERE Code = ?");
				}else{
					selectMsgStmt.clearParameters();
					selectInsStmt.clearParameters();
					updateMsgStmt.clearParameters();
					updateInsStmt.clearParameters();
				}

				// update the base message first
				selectMsgStmt.setInt(1, messages[i].getDBCode());
				rs = selectMsgStmt.executeQuery();

				// get the bit flag to set or clear
				int bitMask = FolderInfo.getFlagMask(messages[i], useSecondaryFlags, scope, setting);

				if(rs.next()){
					int fromUserCode = rs.getInt(1);
					int toUserCode = rs.getInt(2);
					int msgFolder = rs.getInt(3);
					int fromMsgFolder = rs.getInt(4);
					short bitFlags = rs.getShort(5);

					// is this a sent or received message?
					int folderKind = messages[i].getFolderKind();
					// A nonzero folder code widens the match to kind 255, so the row matches if
					// either its received side or its sent side is in this folder.
					if(messages[i].getFolderCode() != 0){
						// with a folder code set, both the sent and the received side are checked
						folderKind = 255;
					}

					// Kind 0 or 255 matches the received side (ToUserCode and MessageFolder);
					// kinds 1 to 4 or 255 match the sent side (FromUserCode and
					// FromMessageFolder); the row is updated only if the bit would actually
					// change.
					if(((folderKind == 0 
							|| folderKind == 255) 
							&& toUserCode == messages[i].getFolderUserCode() && msgFolder == messages[i].getFolderCode()
							|| (folderKind == 1 
									|| folderKind == 2 
									|| folderKind == 3 
									|| folderKind == 4 
									|| folderKind == 255)						
							&& (fromUserCode == messages[i].getFolderUserCode() && fromMsgFolder == messages[i].getFolderCode()))
							&&	((setting && (bitFlags & bitMask) != bitMask) || (!setting && (bitFlags & bitMask) > 0))	){


						// update this record
						if(setting){
							bitFlags = (short)(bitFlags | bitMask);
						}else{
							// clear the flag
							bitFlags = (short)(bitFlags & (0xFFFF - bitMask));
						}
						
						// In the secondary flags a mask of 8192 also sets 0x4000, whether the bit
						// was being set or cleared.
						if(useSecondaryFlags && bitMask == 8192){
							bitFlags = (short)(bitFlags | 0x4000);
						}

						updateMsgStmt.setShort(1, (short)bitFlags);
						SqlResultSet.setTimestamp(updateMsgStmt, 2, instanceDate, false); 
						// The local modified date carries the change time only when working
						// offline; online it is the epoch, Date(0).
						SqlResultSet.setTimestamp(updateMsgStmt, 3, pool.isWorkingOffline() ? instanceDate : new Date(0), false); 
						updateMsgStmt.setInt(4, messages[i].getDBCode());
						updateMsgStmt.executeUpdate();
					}
				}
				rs.close();



				// now update any instances
				selectInsStmt.setInt(1, messages[i].getDBCode());
				selectInsStmt.setInt(2, messages[i].getFolderUserCode());
				selectInsStmt.setInt(3, messages[i].getFolderCode());
				rs = selectInsStmt.executeQuery();
				// Only instance rows for this message, this recipient and this folder are checked,
				// and each one is updated only if its own bit would change.
				while(rs.next()){
					int insCode = rs.getInt(1);
					short bitFlags = rs.getShort(2);

					// check the flag
					if((setting && (bitFlags & bitMask) != bitMask) || (!setting && (bitFlags & bitMask) > 0)){
						// set the flag
						if(setting){
							bitFlags = (short)(bitFlags | bitMask);
						}else{
							// clear the flag
							bitFlags = (short)(bitFlags & (0xFFFF - bitMask));
						}
						
						if(useSecondaryFlags && bitMask == 8192){
							bitFlags = (short)(bitFlags | 0x4000);
						}

						updateInsStmt.setShort(1, bitFlags);
						SqlResultSet.setTimestamp(updateInsStmt, 2, instanceDate, false);
						SqlResultSet.setTimestamp(updateInsStmt, 3, pool.isWorkingOffline() ? instanceDate : new Date(0), false);
						updateInsStmt.setInt(4, insCode);
						updateInsStmt.executeUpdate();
					}
				}
				rs.close();
			}catch(Throwable t){
				UVCLogger.log(t, null, true);
				hasError = true;

				// mark all within folder as changed
				FolderInfo.markFolderChanged(pool, messages[i].getFolderUserCode()); 

			}
		}
		
		try{
			if(updateMsgStmt != null){
				// Offline changes also stamp both tables' local modified date, and only when
				// statements were prepared, that is, when at least one message got past the dirty
				// check.
				if(pool.isWorkingOffline()){
					// stamp the local change date of both tables
					pool.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_Messages", Calendar.getInstance().getTime());
					pool.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_MessageInstance", Calendar.getInstance().getTime());
				}

				updateMsgStmt.close();
				updateInsStmt.close();
				selectMsgStmt.close();
				selectInsStmt.close();
			}
		}catch(Throwable t){
		}

		if(conn != null){
			// The second argument is false if any message failed.
			pool.getLocalDatabaseManager().releaseConnection(conn, hasError ? false : true);	
		}
		
		
	}// end of run() method


}
