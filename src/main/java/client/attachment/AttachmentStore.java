package client.attachment;

import client.query.MessageFetchQuery;

import com.uvc.ClientSession;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.utils.FileUtils;
import com.uvc.utils.UVCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * The stored files of messages: reads their rows and tells a file's hash and version.
 */
public class AttachmentStore {

	/**
	 * Reads a row of UserMessageFileAttachments: Code, Kind, UserMessageCode, Description,
	 * FileName, FileSize, Hash, Flags, ContentType, ContentId, LocalPath, UserCode, VersionStamp,
	 * StorageCode (from column first). Returns null when the row can't be read.
	 */
	public static Attachment fromResultSet(ResultSetInterface rs, int first){
		try{
			int column = first;
			return new Attachment(rs.getLong(column++), rs.getShort(column++), rs.getLong(column++), rs.getString(column++),
					rs.getString(column++), rs.getLong(column++), rs.getString(column++), rs.getShort(column++), rs.getString(column++),
					rs.getString(column++), rs.getString(column++), rs.getLong(column++), rs.getString(column++), rs.getLong(column++), 0);
		}catch(Throwable t){
			UVCLogger.log(t, "AttachmentStore.fromResultSet", false);
			return null;
		}
	}

	/** The attachment of the current row of rs (see fromResultSet). */
	public static Attachment load(ResultSetInterface rs, int first){
		return fromResultSet(rs, first);
	}

	/** The stored files of kind of the messages listed in codes ("3,7"). */
	public static Attachment[] loadAll(ClientSession session, int kind, String codes){
		MessageFetchQuery query = new MessageFetchQuery(session.getGlobalPool().getUserIDCode(), session, true);
		query.setCriteria(3, kind, codes);
		ArrayList list = new ArrayList();
		ResultSetInterface rs = query.execute();
		if(rs != null){
			while(rs.moveNext()){
				Attachment attachment = fromResultSet(rs, 0);
				if(attachment != null){
					list.add(attachment);
				}
			}
			rs.close();
		}
		return (Attachment[]) list.toArray(new Attachment[list.size()]);
	}

	/**
	 * Stores the row of attachment (a new one gets its code) through
	 * GV_UserMessageFileAttachments_420. Returns false on failure.
	 */
	public static boolean store(Attachment attachment, ClientSession session, int machineCode, boolean insert, boolean notify){
		boolean isNew = attachment.getFileId() == 0;
		RemoteProcedureInterface remoteProc = session.getGlobalPool().getRemoteProcedure("GV_UserMessageFileAttachments_420", 15, null);
		remoteProc.setParamValue(0, (short) (isNew ? 0 : 1));
		remoteProc.setParamValue(1, attachment.getFileId());
		remoteProc.setParamValue(2, attachment.getOwnerCode() != 0 ? attachment.getOwnerCode() : session.getGlobalPool().getUserIDCode());
		remoteProc.setParamValue(3, attachment.getMessageCode());
		remoteProc.setParamValue(4, (short) attachment.getKind());
		remoteProc.setParamValue(5, attachment.getDescription());
		remoteProc.setParamValue(6, attachment.getFileName());
		remoteProc.setParamValue(7, (int) attachment.getFileSize());
		remoteProc.setParamValue(8, attachment.getHash());
		remoteProc.setParamValue(9, attachment.getFlags());
		remoteProc.setParamValue(10, attachment.getContentType());
		remoteProc.setParamValue(11, attachment.getContentId());
		remoteProc.setParamValue(12, attachment.getLocalPath());
		remoteProc.setParamValue(13, attachment.getVersionStamp());
		remoteProc.setParamValue(14, machineCode);
		boolean stored;
		if(isNew){
			int code = remoteProc.executeSqlWithPKey();
			stored = code != 0;
			if(stored){
				attachment.setFileId(code);
			}
		}else{
			stored = remoteProc.executeSql(2) == 0;
		}
		remoteProc.close();
		if(notify){
			MessageFetchQuery.invalidate(session.getGlobalPool(), session.getGlobalPool().getUserIDCode(), attachment.getKind());
		}
		return stored;
	}

	/** Stores every attachment of list; returns false when one failed. */
	public static boolean saveAll(ClientSession session, int machineCode, Attachment[] list, boolean notify){
		boolean stored = true;
		for(int i = 0; i < list.length; i++){
			stored &= store(list[i], session, machineCode, false, notify);
		}
		return stored;
	}

	/**
	 * Notes that attachment has a local copy at path (of version stamp) on this machine, and
	 * stores that.
	 */
	public static boolean registerLocalFile(Attachment attachment, ClientSession session, int machineCode, String path, String stamp,
			int storageCode, int mode, boolean notify){
		attachment.assignOwner(path, attachment.getMessageCode(), attachment.getOwnerCode(), storageCode);
		attachment.setVersionStamp(stamp);
		return store(attachment, session, machineCode, false, notify);
	}

	/**
	 * Keeps the file of attachment (a part of a fetched mail) in folder, where its account's
	 * downloaded attachments are kept, under a name of its own there; it then has storageCode, the
	 * code of that store. When the file can't be kept its storage code stays.
	 */
	public static void keep(Attachment attachment, String folder, int storageCode){
		File file = FileUtils.getFile(folder, attachment.getFileName(), true);
		try{
			file.getParentFile().mkdirs();
			java.nio.file.Files.move(new File(attachment.getLocalPath()).toPath(), file.toPath());
			attachment.assignOwner(file.getAbsolutePath(), attachment.getMessageCode(), attachment.getOwnerCode(), storageCode);
		}catch(Exception e){
			UVCLogger.log(e, "AttachmentStore.keep " + file, false);
		}
	}

	/**
	 * Gets attachment ready on this machine: its local copy is used when the file is there (and
	 * of the stored version).
	 */
	public static void prepare(Attachment attachment, int machineCode, String storageKey, ClientSession session, boolean download, boolean notify){
		if(attachment.getLocalPath() != null && !attachment.hasLocalFile()){
			attachment.setLocalLink(null);
		}else if(attachment.hasLocalFile()){
			String stamp = attachment.getVersionStamp();
			attachment.setLocalLink(stamp == null || stamp.equals(getVersionStamp(new File(attachment.getLocalPath())))
					? attachment.getLocalPath() : null);
		}
	}

	/** The SHA-1 of file in hex, or null when it can't be read. */
	public static String computeHash(File file){
		try{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			InputStream in = new FileInputStream(file);
			try{
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) > 0;){
					digest.update(buffer, 0, n);
				}
			}finally{
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			byte[] hash = digest.digest();
			for(int i = 0; i < hash.length; i++){
				hex.append(String.format("%02x", hash[i]));
			}
			return hex.toString();
		}catch(Exception e){
			UVCLogger.log(e, "computeHash " + file, false);
			return null;
		}
	}

	/** The version of file: the hash of its content, as the stored files of received and imported mail have it. */
	public static String getVersionStamp(File file){
		return computeHash(file);
	}
}
