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

/**
 * The signed-in user's settings. The local store is a file in the user's folder; the remote store
 * is kept on the server.
 */
public class UserPreferences implements UserPreferenceDataInterface {

	private final UserProperties localProperties = new UserProperties();
	private final UserProperties remoteProperties = new UserProperties();
	private final File localFile;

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
		}
	}
}
