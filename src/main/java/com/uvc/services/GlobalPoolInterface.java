package com.uvc.services;

import com.uvc.database.LocalDatabaseManager;
import com.uvc.database.RemoteProcedureInterface;

import client.core.RealtimeConnection;

import java.util.Calendar;
import java.util.Date;

/**
 * The signed-in session with the groupware server: who the user is, the server's procedures and
 * the local cache.
 */
public interface GlobalPoolInterface {

	public int getUserIDCode();

	public boolean isSignedIn();

	public boolean isDisconnected();

	public boolean isWorkingOffline();

	/** A new call of the named server procedure with paramCount parameters. */
	public RemoteProcedureInterface getRemoteProcedure(String name, int paramCount, Object owner);

	public boolean isLocalCachingEnabled();

	public LocalDatabaseManager getLocalDatabaseManager();

	public Calendar convertServerTimeToLocalTime(Date serverTime);

	/** The realtime channel to the groupware server. */
	public RealtimeConnection getConnection();

	/** True from the start of signing out. */
	public boolean isSignOutInProgress();
}
