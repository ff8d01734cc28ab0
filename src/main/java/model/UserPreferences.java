package model;

import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.services.UserProperties;
import com.uvc.utils.UVCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

/**
 * The signed-in user's settings. The local store is a file in the user's folder; the remote store
 * is kept on the server.
 */
public class UserPreferences implements UserPreferenceDataInterface {

	private final UserProperties localProperties = new UserProperties();
	private final UserProperties remoteProperties = new UserProperties();
	private final File localFile;
	private Connection remoteConnection;
	private int userCode;

	/**
	 * Reads the local store of userName from folder, when it was saved there before.
	 */
	public UserPreferences(File folder, String userName){
		localFile = new File(folder, userName + ".properties");
		if(localFile.isFile()){
			try(InputStream in = new FileInputStream(localFile)){
				localProperties.load(in);
			}catch(IOException e){
				UVCLogger.log(e, "reading " + localFile, false);
			}
		}
	}

	/**
	 * Reads the remote store of the signed-in user from the server database.
	 */
	public void loadRemoteProperties(Connection connection, int userCode){
		remoteConnection = connection;
		this.userCode = userCode;
		try(PreparedStatement stmt = connection.prepareStatement("SELECT PropertyName, PropertyValue FROM User_Properties WHERE UserCode = ?")){
			stmt.setInt(1, userCode);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				remoteProperties.setProperty(rs.getString(1), rs.getString(2));
			}
		}catch(SQLException e){
			UVCLogger.log(e, "reading the remote properties: " + e, false);
		}
	}

	public UserProperties getUserProperties(StoreType type){
		return type == StoreType.REMOTESTORE ? remoteProperties : localProperties;
	}

	public void saveUserProperties(StoreType type){
		if(type == StoreType.LOCALSTORE){
			localFile.getParentFile().mkdirs();
			try(OutputStream out = new FileOutputStream(localFile)){
				localProperties.store(out, null);
			}catch(IOException e){
				UVCLogger.log(e, "writing " + localFile, false);
			}
		}else{
			try(PreparedStatement delete = remoteConnection.prepareStatement("DELETE FROM User_Properties WHERE UserCode = ?");
					PreparedStatement insert = remoteConnection.prepareStatement("INSERT INTO User_Properties (UserCode, PropertyName, PropertyValue) VALUES (?, ?, ?)")){
				delete.setInt(1, userCode);
				delete.executeUpdate();
				for(Iterator it = remoteProperties.entrySet().iterator(); it.hasNext();){
					Map.Entry entry = (Map.Entry) it.next();
					insert.setInt(1, userCode);
					insert.setString(2, (String) entry.getKey());
					insert.setString(3, (String) entry.getValue());
					insert.executeUpdate();
				}
			}catch(SQLException e){
				UVCLogger.log(e, "writing the remote properties: " + e, false);
			}
		}
	}
}
