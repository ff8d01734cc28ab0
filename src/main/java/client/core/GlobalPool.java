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
	private long serverTimeOffset;

	/**
	 * Signs userName in at serverAddress ("host:port"). With cacheFolder given, the local cache
	 * is kept in it. Throws with a message for the user when the server can't be reached or
	 * refuses the name or password.
	 */
	public void signIn(String serverAddress, String userName, String password, File cacheFolder) throws IOException{
		int colon = serverAddress.lastIndexOf(':');
		String host = serverAddress.substring(0, colon);
		Socket socket;
		try{
			socket = new Socket(host, Integer.parseInt(serverAddress.substring(colon + 1)));
		}catch(IOException e){
			throw new IOException("No groupware server answers at " + serverAddress + " (" + e.getMessage() + ")");
		}
		connection = new RealtimeConnection(socket, this);
		connection.getOutput().writeUTF(userName);
		connection.getOutput().writeUTF(password);
		connection.getOutput().flush();
		userIDCode = connection.getInput().readInt();
		if(userIDCode == 0){
			connection.close();
			throw new IOException("The groupware server refused the user name or password.");
		}
		int databasePort = connection.getInput().readInt();
		String databaseName = connection.getInput().readUTF();
		String databaseUser = connection.getInput().readUTF();
		String databasePassword = connection.getInput().readUTF();
		serverTimeOffset = connection.getInput().readLong() - System.currentTimeMillis();
		try{
			remoteConnection = DriverManager.getConnection("jdbc:h2:tcp://" + host + ":" + databasePort + "/" + databaseName, databaseUser, databasePassword);
		}catch(SQLException e){
			connection.close();
			throw new IOException("The groupware server's database can't be opened (" + e.getMessage() + ")");
		}
		if(cacheFolder != null){
			localDatabase = new LocalDatabaseManager(new File(cacheFolder, "cache").getPath(), remoteConnection);
		}
		signedIn = true;
		connection.startReading();
	}

	/** The server database, for the stores of the session that are kept there. */
	public Connection getRemoteConnection(){
		return remoteConnection;
	}

	public RealtimeConnection getConnection(){
		return connection;
	}

	void connectionLost(){
		if(signedIn){
			disconnected = true;
			UVCLogger.log("The connection to the groupware server was lost.");
		}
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

	public boolean isWorkingOffline(){
		return !signedIn || disconnected;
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
