package store.query;

import com.uvc.core.AbstractApplication;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.utils.UVCLogger;

import common.data.BaseQuery;

/**
 * Reads stored pictures (blobs) of contacts from the server: rows of code, owner code, blob
 * type, blob and status.
 */
public class BlobQuery extends BaseQuery {

	private static final String[] RemoteProcedureNames = {"GV_SelectUserBlobs_420"};

	private final int mode;
	private final int blobKind;
	private final int recipientType;
	private final String ownerCodes;

	/**
	 * mode 0 reads by owner; blobKind 1 the contact pictures; ownerCodes a comma list of the
	 * owners (contacts) whose blobs are read; userRef the user whose book holds them.
	 */
	public BlobQuery(int mode, int blobKind, int recipientType, String ownerCodes, int userRef, AbstractApplication app){
		super(userRef, app, false, new String[0], RemoteProcedureNames);
		this.mode = mode;
		this.blobKind = blobKind;
		this.recipientType = recipientType;
		this.ownerCodes = ownerCodes;
	}

	public ResultSetInterface queryLocal(){
		return queryRemote();
	}

	public ResultSetInterface queryRemote(){
		RemoteProcedureInterface remoteProc = globalPool.getRemoteProcedure(RemoteProcedureNames[0], 6, null);
		remoteProc.setParamValue(0, (short) mode);
		remoteProc.setParamValue(1, (short) blobKind);
		remoteProc.setParamValue(2, (short) recipientType);
		remoteProc.setParamValue(3, ownerCodes);
		remoteProc.setParamValue(4, ",");
		remoteProc.setParamValue(5, userCode);
		if(remoteProc.executeQuery(false) != 0){
			UVCLogger.log(null, "getRemoteResultSet failed for: " + remoteProc.toString(), false);
			remoteProc.close();
			return null;
		}
		return remoteProc;
	}
}
