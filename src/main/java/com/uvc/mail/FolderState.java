package com.uvc.mail;

import com.uvc.core.AbstractApplication;
import com.uvc.data.GroupFolderData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.message.AbstractMessageData;
import com.uvc.services.GlobalPoolInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The log of one folder of an account: the flag changes and removals made here that the server
 * has not yet been told of, and when it was last read.
 */
public class FolderState {

	final EmailAccount account;
	final GroupFolderData folder;
	/** When the log was last read again; null before. */
	public Calendar lastRefresh;
	private boolean loaded;
	private String failure;
	private GlobalPoolInterface globalPool;
	private final ArrayList flagChanges = new ArrayList();
	private final ArrayList deletedEntries = new ArrayList();
	/** The messages of the folder received before, by their UID on the server. */
	private final HashMap entries = new HashMap();

	FolderState(EmailAccount account, GroupFolderData folder){
		this.account = account;
		this.folder = folder;
	}

	public synchronized boolean isLoaded(){
		return loaded;
	}

	/**
	 * Reads the messages received before from this folder of the account (their UIDs) through
	 * GV_SelectUserMessageEmailDetails_630; returns false when they can't be read.
	 */
	public synchronized boolean load(AbstractApplication session){
		if(loaded){
			return true;
		}
		RemoteProcedureInterface remoteProc = session.getGlobalPool().getRemoteProcedure("GV_SelectUserMessageEmailDetails_630", 2, null);
		remoteProc.setParamValue(0, account.id);
		remoteProc.setParamValue(1, folder != null ? folder.getFolderCode() : 0);
		if(remoteProc.executeQuery(false) != 0){
			remoteProc.close();
			return false;
		}
		entries.clear();
		while(remoteProc.moveNext()){
			FlagChange entry = new FlagChange(remoteProc.getString(0), remoteProc.getDate(1), remoteProc.getLong(2), remoteProc.getLong(3));
			entries.put(entry.uid, entry);
		}
		remoteProc.close();
		if(globalPool == null){
			globalPool = session.getGlobalPool();
		}
		loaded = true;
		failure = null;
		return true;
	}

	/** The entry of the message with uid received before, or null. */
	public synchronized FlagChange findEntry(String uid){
		return uid == null ? null : (FlagChange) entries.get(uid);
	}

	/**
	 * Notes that the message with uid was received (stored with messageCode and flags), here and
	 * through GV_UserMessageEmailDetails_630.
	 */
	public synchronized void addEntry(String uid, Date date, int messageCode, int flags){
		entries.put(uid, new FlagChange(uid, date, messageCode, flags));
		store((short) 0, uid, messageCode, flags);
	}

	/** Tells the server of uid: noted (mode 0) or forgotten (mode 2), once this log has its pool. */
	private void store(short mode, String uid, int messageCode, int flags){
		if(globalPool != null){
			RemoteProcedureInterface remoteProc = globalPool.getRemoteProcedure("GV_UserMessageEmailDetails_630", 6, null);
			remoteProc.setParamValue(0, mode);
			remoteProc.setParamValue(1, account.id);
			remoteProc.setParamValue(2, folder != null ? folder.getFolderCode() : 0);
			remoteProc.setParamValue(3, uid);
			remoteProc.setParamValue(4, messageCode);
			remoteProc.setParamValue(5, flags);
			remoteProc.executeSql(2);
			remoteProc.close();
		}
	}

	/** Forgets what was read, so the next load reads it again. */
	public synchronized void clear(){
		loaded = false;
		entries.clear();
	}

	public synchronized void setGlobalPool(GlobalPoolInterface pool){
		globalPool = pool;
	}

	/** Notes that the last receive failed with message. */
	public synchronized void markFailed(String message){
		failure = message;
	}

	public synchronized String getFailure(){
		return failure;
	}

	/** Notes a flag change of the message with uid (code messageCode) to flags. */
	public synchronized void addFlagChange(String uid, Date date, int messageCode, int flags){
		flagChanges.add(new FlagChange(uid, date, messageCode, flags));
	}

	/**
	 * Notes messages that were removed from (or moved out of) the folder on the server here: their
	 * UIDs are forgotten, here and on the server. Null entries are skipped.
	 */
	public synchronized void addMessages(AbstractMessageData[] messages){
		for(int i = 0; i < messages.length; i++){
			if(messages[i] != null){
				entries.remove(messages[i].uid);
				store((short) 2, messages[i].uid, messages[i].getDBCode(), messages[i].getMessageFlags());
			}
		}
	}

	public synchronized FlagChange[] getFlagChanges(){
		return (FlagChange[]) flagChanges.toArray(new FlagChange[flagChanges.size()]);
	}

	/** Drops the flag changes that the server now has. */
	public synchronized void acknowledgeFlagChanges(FlagChange[] changes){
		for(int i = 0; i < changes.length; i++){
			flagChanges.remove(changes[i]);
		}
	}

	public synchronized FlagChange[] getDeletedEntries(){
		return (FlagChange[]) deletedEntries.toArray(new FlagChange[deletedEntries.size()]);
	}

	public synchronized void clearDeletedEntries(){
		deletedEntries.clear();
	}
}
