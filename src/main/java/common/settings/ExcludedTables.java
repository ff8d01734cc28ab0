package common.settings;

import client.core.GlobalPool;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stores the user-level settings of folders on the server, in the remote store of the folder's
 * owner.
 */
public class ExcludedTables {

	/**
	 * Writes the setting for userCode, or removes it when remove is set. Returns false on
	 * failure.
	 */
	public static boolean save(GlobalPoolInterface pool, UserColorsAndSettingsData settings, int userCode, boolean remove){
		Connection connection = ((GlobalPool) pool).getRemoteConnection();
		try(PreparedStatement delete = connection.prepareStatement("DELETE FROM User_Properties WHERE UserCode = ? AND PropertyName = ?");
				PreparedStatement insert = connection.prepareStatement("INSERT INTO User_Properties (UserCode, PropertyName, PropertyValue) VALUES (?, ?, ?)")){
			delete.setInt(1, userCode);
			delete.setString(2, settings.getKey());
			delete.executeUpdate();
			if(!remove){
				insert.setInt(1, userCode);
				insert.setString(2, settings.getKey());
				insert.setString(3, settings.getValue());
				insert.executeUpdate();
			}
			return true;
		}catch(SQLException e){
			UVCLogger.log(e, "saving the folder settings: " + e, false);
			return false;
		}
	}

	public static boolean saveColors(GlobalPoolInterface pool, UserColorsAndSettingsData settings, int userCode, boolean remove){
		return save(pool, settings, userCode, remove);
	}
}
