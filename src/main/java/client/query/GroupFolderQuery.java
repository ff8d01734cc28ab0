package client.query;

import com.uvc.ClientSession;
import com.uvc.core.AbstractApplication;
import com.uvc.data.GroupFolderData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * The user's mail folders (rows of Groups with table reference 0) and the permissions granted on
 * folders: reads them from the server or the local cache, and stores and removes folders.
 */
public class GroupFolderQuery extends common.data.BaseQuery{

	private static final String[] RemoteProcedureNames = {"GV_SelectUserGroupFolders_550", "GV_SelectAllGroupPermissions_550"};

	private static final String[] TableNames = {"Groups", "GroupPermissions"};

	private static final String[] queries = {
		"SELECT Code, UserCode, Name, ParentCode, BitFlags, IndexOffset, Description, URL "
		+ "FROM Groups WHERE UserCode = ? AND TableRef = 0 ORDER BY IndexOffset, Code",

		"SELECT Code, GroupCode, PermissionFlags, AllowedModifications, TableRef "
		+ "FROM GroupPermissions WHERE PermissionUserCode = ? ORDER BY Code"
		};

	/** The mail folders of a user. */
	public static final int TYPE_FOLDERS = 0;
	/** The permissions the folders' owners granted to a user (mode 9 of the callers). */
	public static final int TYPE_PERMISSIONS = 1;

	private int queryType;

	/**
	 * mode 9 reads the permissions granted to userRef, any other mode the mail folders of userRef.
	 */
	public GroupFolderQuery(int mode, int folderCode, int userRef, AbstractApplication app){
		super(userRef, app, true, TableNames, RemoteProcedureNames);
		queryType = mode == 9 ? TYPE_PERMISSIONS : TYPE_FOLDERS;
	}

	/** Runs the query; returns the rows or null. The caller closes them. */
	public ResultSetInterface execute(){
		return queryType();
	}

	/**
	 * The mail folders of userCode. Returns an empty array on failure.
	 */
	public static GroupFolderData[] getFolders(AbstractApplication app, int userCode){
		ArrayList list = new ArrayList();
		ResultSetInterface rs = new GroupFolderQuery(0, 0, userCode, app).execute();
		if(rs != null){
			while(rs.moveNext()){
				GroupFolderData folder = readFolder(rs);
				if(folder != null){
					list.add(folder);
				}
			}
			rs.close();
		}
		return (GroupFolderData[]) list.toArray(new GroupFolderData[list.size()]);
	}

	/**
	 * Reads a folder row: Code, UserCode, Name, ParentCode, BitFlags, IndexOffset, Description
	 * (the folder's path on its IMAP server), URL (its IMAP account, or null). A top-level folder
	 * holds its own permissions (permission type 1) and can be shared; a subfolder takes its
	 * parent's (0).
	 */
	public static GroupFolderData readFolder(ResultSetInterface rs){
		try{
			int column = 0;
			int code = rs.getLong(column++);
			int userCode = rs.getLong(column++);
			String name = rs.getString(column++);
			int parentCode = rs.getLong(column++);
			int bitflags = rs.getLong(column++);
			int index = rs.getLong(column++);
			String path = rs.getString(column++);
			String url = rs.getString(column++);
			boolean imap = (bitflags & GroupFolderData.IMAP_FOLDER) != 0;
			GroupFolderData folder = new GroupFolderData(code, userCode, 0, name, imap, false, bitflags, 0, 0, index,
					GroupFolderData.RecordType.INBOX, parentCode, (bitflags & 0x20) != 0, 3, parentCode == 0 ? 1 : 0);
			if(path != null && path.length() > 0){
				folder.setRelativePath(path);
			}
			folder.setURL(url);
			return folder;
		}catch(Throwable t){
			UVCLogger.log(t, "GV_SelectUserGroupFolders_550: " + t, false);
			return null;
		}
	}

	/**
	 * Inserts (code 0) or updates folder through GV_UserGroupFolders_550; a new folder gets its
	 * code. notify marks the cached folder table dirty. Returns false on failure.
	 */
	public static boolean saveFolder(GlobalPoolInterface pool, GroupFolderData folder, boolean insertOnly, boolean notify){
		boolean insert = folder.getFolderCode() == 0;
		RemoteProcedureInterface remoteProc = pool.getRemoteProcedure("GV_UserGroupFolders_550", 9, null);
		remoteProc.setParamValue(0, (short) (insert ? 0 : 1));
		remoteProc.setParamValue(1, folder.getFolderCode());
		remoteProc.setParamValue(2, folder.getUserCode());
		remoteProc.setParamValue(3, folder.getDescription());
		remoteProc.setParamValue(4, folder.getParentCode());
		// bit 0x20: the folder is on the folder bar (as readFolder reads it)
		remoteProc.setParamValue(5, folder.getBitflags() | (folder.isVisibleOnMiniFolderPanel() ? 0x20 : 0));
		remoteProc.setParamValue(6, folder.getIndex());
		remoteProc.setParamValue(7, folder.getRelativePath());
		remoteProc.setParamValue(8, folder.getURL());
		boolean saved;
		if(insert){
			int code = remoteProc.executeSqlWithPKey();
			saved = code != 0;
			if(saved){
				folder.setFolderCode(code);
			}
		}else{
			saved = remoteProc.executeSql(2) == 0;
		}
		remoteProc.close();
		if(notify){
			invalidateCache(pool, folder.getUserCode());
		}
		return saved;
	}

	public static boolean storeFolder(GlobalPoolInterface pool, GroupFolderData folder, boolean insertOnly, boolean notify){
		return saveFolder(pool, folder, insertOnly, notify);
	}

	public static boolean addUpdateGroup(GlobalPoolInterface pool, GroupFolderData folder, boolean insertOnly, boolean notify){
		return saveFolder(pool, folder, insertOnly, notify);
	}

	public static boolean addFolder(ClientSession session, GroupFolderData folder, boolean insertOnly, boolean notify){
		return saveFolder(session.getGlobalPool(), folder, insertOnly, notify);
	}

	/**
	 * Deletes folder and its messages through GV_UserGroupFolders_550. Returns false on failure.
	 */
	public static boolean removeFolder(GlobalPoolInterface pool, GroupFolderData folder, boolean notify){
		RemoteProcedureInterface remoteProc = pool.getRemoteProcedure("GV_UserGroupFolders_550", 9, null);
		remoteProc.setParamValue(0, (short) 2);
		remoteProc.setParamValue(1, folder.getFolderCode());
		remoteProc.setParamValue(2, folder.getUserCode());
		remoteProc.setParamValue(3, folder.getDescription());
		remoteProc.setParamValue(4, folder.getParentCode());
		remoteProc.setParamValue(5, folder.getBitflags());
		remoteProc.setParamValue(6, folder.getIndex());
		remoteProc.setParamValue(7, folder.getRelativePath());
		remoteProc.setParamValue(8, folder.getURL());
		boolean removed = remoteProc.executeSql(2) == 0;
		remoteProc.close();
		if(notify){
			invalidateCache(pool, folder.getUserCode());
		}
		return removed;
	}

	public static boolean removeGroup(GlobalPoolInterface pool, GroupFolderData folder, boolean notify){
		return removeFolder(pool, folder, notify);
	}

	/**
	 * marks the folder tables of the user as dirty
	 */
	public static void invalidateCache(GlobalPoolInterface globalData, int userRef){
		if(globalData.isLocalCachingEnabled()){
			globalData.getLocalDatabaseManager().getTableManager().setTablesDirty(userRef, TableNames);
		}
	}

	public static void refresh(ClientSession session, int userRef){
		invalidateCache(session.getGlobalPool(), userRef);
	}

	/**
	 * queries the local database
	 */
	public ResultSetInterface queryLocal(){
		try{
			PreparedStatement stmt = prepareLocalStatement(queries[queryType]);
			stmt.setInt(1, userCode);
			executeLocalStatement(stmt);
		}catch(Throwable t){
			UVCLogger.log(t, null, true);
			failed = true;
			close();
			return null;
		}
		return this;
	}

	/**
	 * queries the remote database
	 */
	public ResultSetInterface queryRemote(){
		RemoteProcedureInterface remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[queryType], 2, null);
		remoteProc.setParamValue(0, (short) 0);
		remoteProc.setParamValue(1, userCode);
		if(remoteProc.executeQuery(false) != 0){
			UVCLogger.log(null, "getRemoteResultSet failed for: " + remoteProc.toString(), false);
			remoteProc.close();
			return null;
		}
		return remoteProc;
	}

	@Override
	public String toString(){
		return RemoteProcedureNames[queryType];
	}
}
