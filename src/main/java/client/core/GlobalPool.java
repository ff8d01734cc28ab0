package client.core;

import com.uvc.database.LocalDatabaseManager;
import com.uvc.database.RemoteProcedure;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

/**
 * The session with the groupware server. Signing in opens the realtime connection, which answers
 * with the user's code and the server database; the server's procedures are then called over
 * that database connection.
 */
public class GlobalPool implements GlobalPoolInterface {

	private int userIDCode;
	private Connection remoteConnection;
	private RealtimeConnection connection;
	private LocalDatabaseManager localDatabase;
	private volatile boolean signedIn;
	private volatile boolean disconnected;
	private volatile boolean signingOut;
	private String serverAddress;
	private String userName;
	private String password;
	private long serverTimeOffset;

	/**
	 * Signs userName in at serverAddress ("host:port"). With cacheFolder given, the local cache
	 * is kept in it. Throws with a message for the user when the server can't be reached or
	 * refuses the name or password.
	 */
	public void signIn(String serverAddress, String userName, String password, File cacheFolder) throws IOException{
		this.serverAddress = serverAddress;
		this.userName = userName;
		this.password = password;
		int colon = serverAddress.lastIndexOf(':');
		String host = serverAddress.substring(0, colon);
		Socket socket;
		try{
			socket = new Socket(host, Integer.parseInt(serverAddress.substring(colon + 1)));
		}catch(IOException e){
			throw new IOException("No groupware server answers at " + serverAddress + " (" + e.getMessage() + ")");
		}
		connection = new RealtimeConnection(socket, this);
		try{
			connection.getOutput().writeUTF(userName);
			connection.getOutput().writeUTF(password);
			connection.getOutput().flush();
			userIDCode = connection.getInput().readInt();
		}catch(IOException e){
			connection.close();
			throw e;
		}
		if(userIDCode == 0){
			connection.close();
			throw new IOException("The groupware server refused the user name or password.");
		}
		try{
			remoteConnection = openDatabase(host, connection);
		}catch(SQLException e){
			connection.close();
			throw new IOException("The groupware server's database can't be opened (" + e.getMessage() + ")");
		}catch(IOException e){
			connection.close();
			throw e;
		}
		if(cacheFolder != null){
			localDatabase = new LocalDatabaseManager(new File(cacheFolder, "cache").getPath(), remoteConnection);
		}
		signedIn = true;
		connection.startReading();
	}

	/**
	 * Opens the database that the sign-in answer on connection names, and takes the server's
	 * clock from it.
	 */
	private Connection openDatabase(String host, RealtimeConnection answer) throws IOException, SQLException{
		int databasePort = answer.getInput().readInt();
		String databaseName = answer.getInput().readUTF();
		String databaseUser = answer.getInput().readUTF();
		String databasePassword = answer.getInput().readUTF();
		serverTimeOffset = answer.getInput().readLong() - System.currentTimeMillis();
		return DriverManager.getConnection("jdbc:h2:tcp://" + host + ":" + databasePort + "/" + databaseName, databaseUser, databasePassword);
	}

	/** The server database, for the stores of the session that are kept there. */
	public Connection getRemoteConnection(){
		return remoteConnection;
	}

	public RealtimeConnection getConnection(){
		return connection;
	}

	void connectionLost(RealtimeConnection source){
		if(signedIn && source == connection){
			disconnected = true;
			UVCLogger.log("The connection to the groupware server was lost.");
		}
	}

	/**
	 * Opens the realtime connection again after it was lost, with the name and password of the
	 * sign-in; the listeners move to the new connection. Returns false when that fails.
	 */
	public synchronized boolean reconnect(){
		if(!signedIn || !disconnected){
			return true;
		}
		int colon = serverAddress.lastIndexOf(':');
		RealtimeConnection fresh = null;
		try{
			fresh = new RealtimeConnection(new Socket(serverAddress.substring(0, colon), Integer.parseInt(serverAddress.substring(colon + 1))), this);
			fresh.getOutput().writeUTF(userName);
			fresh.getOutput().writeUTF(password);
			fresh.getOutput().flush();
			if(fresh.getInput().readInt() != userIDCode){
				fresh.close();
				return false;
			}
			// The server may have been started again: the database of its answer replaces the
			// lost one.
			Connection database;
			try{
				database = openDatabase(serverAddress.substring(0, colon), fresh);
			}catch(SQLException e){
				fresh.close();
				return false;
			}
			try{
				remoteConnection.close();
			}catch(SQLException e){
			}
			remoteConnection = database;
			if(localDatabase != null){
				localDatabase.getTableManager().setRemoteConnection(database);
			}
			fresh.takeListeners(connection);
			connection = fresh;
			disconnected = false;
			fresh.startReading();
			UVCLogger.log("The connection to the groupware server is open again.");
			return true;
		}catch(IOException e){
			if(fresh != null){
				fresh.close();
			}
			return false;
		}
	}

	public boolean isSignOutInProgress(){
		return signingOut;
	}

	/** True once the session ends, as the application exits or signs out. */
	public boolean isFullExitInProgress(){
		return signingOut;
	}

	/** 0 while connected to the server, 1 while offline or disconnected. */
	public int getStatus(){
		return isWorkingOffline() || disconnected ? 1 : 0;
	}

	/** A time of the server's clock on this computer's clock. */
	public Calendar convertServerTimeToLocalTime(Date serverTime){
		Calendar local = Calendar.getInstance();
		local.setTimeInMillis(serverTime.getTime() - serverTimeOffset);
		return local;
	}

	public int getUserIDCode(){
		return userIDCode;
	}

	public boolean isSignedIn(){
		return signedIn;
	}

	public boolean isDisconnected(){
		return disconnected;
	}

	/** Not signed in; a dropped connection counts apart (isDisconnected) while it is made again. */
	public boolean isWorkingOffline(){
		return !signedIn;
	}

	public RemoteProcedureInterface getRemoteProcedure(String name, int paramCount, Object owner){
		return new RemoteProcedure(remoteConnection, name, paramCount);
	}

	public boolean isLocalCachingEnabled(){
		return localDatabase != null;
	}

	public LocalDatabaseManager getLocalDatabaseManager(){
		return localDatabase;
	}

	/** Ends the session: the realtime connection, the database and the cache. */
	public void signOut(){
		signingOut = true;
		signedIn = false;
		connection.close();
		try{
			remoteConnection.close();
		}catch(SQLException e){
			UVCLogger.log(e, null, false);
		}
		if(localDatabase != null){
			localDatabase.close();
		}
	}
}
