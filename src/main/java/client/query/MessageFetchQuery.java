package client.query;

import com.uvc.core.AbstractApplication;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import java.sql.PreparedStatement;
import java.util.Date;

/**
 * Reads the file attachments of the user's messages (rows of UserMessageFileAttachments, read by
 * AttachmentStore.fromResultSet): those of listed messages, or those stored since a date.
 */
public class MessageFetchQuery extends common.data.BaseQuery{

	private static final String[] RemoteProcedureNames = {"GV_SelectUserMessageFileAttachments_420"};

	private static final String[] TableNames = {"UserMessageFileAttachments"};

	private static final String COLUMNS = "SELECT Code, Kind, UserMessageCode, Description, FileName, FileSize, Hash, Flags, ContentType, "
		+ "ContentId, LocalPath, UserCode, VersionStamp, StorageCode FROM UserMessageFileAttachments WHERE UserCode = ? ";

	/** Criteria 3: the files of kind whose message codes are listed. */
	private int criteria;
	private int kind = 100;
	private String codes = "";
	private Date startDate;

	public MessageFetchQuery(int userRef, AbstractApplication app, boolean cached){
		super(userRef, app, cached, TableNames, RemoteProcedureNames);
	}

	/** Selects the files of kind (100 = message files) of the messages listed in codes ("3,7"). */
	public void setCriteria(int criteria, int kind, String codes){
		this.criteria = criteria;
		this.kind = kind;
		this.codes = codes;
	}

	/** Selects the files stored since date (null: all). */
	public void setStartDate(Date date){
		startDate = date;
		criteria = 0;
	}

	/** Runs the query; returns the rows or null. The caller closes them. */
	public ResultSetInterface execute(){
		return queryType();
	}

	/** Marks the cached file table of userRef dirty (kind is the kind of files changed). */
	public static void invalidate(GlobalPoolInterface globalData, int userRef, int kind){
		if(globalData.isLocalCachingEnabled()){
			globalData.getLocalDatabaseManager().getTableManager().setTablesDirty(userRef, TableNames);
		}
	}

	/**
	 * queries the local database
	 */
	public ResultSetInterface queryLocal(){
		try{
			String sql = COLUMNS + "AND Kind = ? ";
			String[] list = codes.length() > 0 ? codes.split(",") : new String[0];
			if(criteria == 3){
				StringBuilder in = new StringBuilder();
				for(int i = 0; i < list.length; i++){
					in.append(i == 0 ? "?" : ",?");
				}
				sql += "AND UserMessageCode IN (" + (list.length == 0 ? "NULL" : in.toString()) + ")";
			}else if(startDate != null){
				sql += "AND LastModifiedDate >= ?";
			}
			PreparedStatement stmt = prepareLocalStatement(sql);
			int index = 1;
			stmt.setInt(index++, userCode);
			stmt.setInt(index++, kind);
			if(criteria == 3){
				for(int i = 0; i < list.length; i++){
					stmt.setInt(index++, Integer.parseInt(list[i].trim()));
				}
			}else if(startDate != null){
				stmt.setTimestamp(index++, new java.sql.Timestamp(startDate.getTime()));
			}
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
		RemoteProcedureInterface remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[0], 4, null);
		remoteProc.setParamValue(0, (short) criteria);
		remoteProc.setParamValue(1, kind);
		remoteProc.setParamValue(2, criteria == 3 ? codes : "");
		remoteProc.setParamValue(3, startDate != null ? Long.toString(startDate.getTime()) : "");
		if(remoteProc.executeQuery(false) != 0){
			UVCLogger.log(null, "getRemoteResultSet failed for: " + remoteProc.toString(), false);
			remoteProc.close();
			return null;
		}
		return remoteProc;
	}

	@Override
	public String toString(){
		return RemoteProcedureNames[0];
	}
}
