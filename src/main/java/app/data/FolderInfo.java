package app.data;

import com.uvc.database.SqlResultSet;
import com.uvc.services.GlobalPoolInterface;

import app.messenger.ui.MessageData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

/**
 * Helpers of the local message cache used while message flags are written into it.
 */
class FolderInfo{

	private static final String[] MessageTables = {"User_Messages", "User_MessageInstance"};

	/**
	 * Stamps the change date of the messages whose codes are listed in codes ("3,7").
	 */
	static void recordChangeDate(Connection conn, Date date, String codes) throws SQLException{
		String[] list = codes.split(",");
		PreparedStatement stmt = conn.prepareStatement("UPDATE User_Messages SET LastModifiedDate = ? WHERE Code = ?");
		try{
			for(int i = 0; i < list.length; i++){
				SqlResultSet.setTimestamp(stmt, 1, date, false);
				stmt.setInt(2, Integer.parseInt(list[i].trim()));
				stmt.executeUpdate();
			}
		}finally{
			stmt.close();
		}
	}

	/**
	 * The bits of the stored flags that the flag scope changes for message: the flag bits
	 * themselves, except the read flag (128) of a message's sender side, which is stored as 0x100
	 * (MessageData.fromDbRow reads 0x80 on the receiver's side and 0x100 elsewhere).
	 */
	static int getFlagMask(MessageData message, boolean useSecondaryFlags, int scope, boolean setting){
		if(!useSecondaryFlags && scope == 128 && !message.isFromOtherUser()){
			return 0x100;
		}
		return scope & 0xFFFF;
	}

	/**
	 * Marks the cached message tables of userCode dirty, so they are read again from the server.
	 */
	static void markFolderChanged(GlobalPoolInterface pool, int userCode){
		pool.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode, MessageTables);
	}
}
