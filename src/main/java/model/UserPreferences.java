package model;

import accounts.AccountQuota;
import client.attachment.Attachment;
import client.core.GlobalPool;
import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData.DefaultGroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.data.UserInfoData;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.ui.OverlayStyle;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;
import rules.FilterRule;
import rules.FilterType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import javax.swing.JOptionPane;

/**
 * The signed-in user's settings. The local store is a file in the user's folder; the remote store
 * is kept on the server.
 */
public class UserPreferences implements UserPreferenceDataInterface {

	private final PreferenceProperties localProperties = new PreferenceProperties();
	private final PreferenceProperties remoteProperties = new PreferenceProperties();
	private final File localFile;
	private final String userName;
	private GlobalPool pool;
	private int userCode;
	/** The user's level as the server reports it: 0 standard, 1 and more the paid levels. */
	private int level;
	private int messageCount;
	private int fileCount;
	private long fileStoreSpaceUsed;
	private boolean fileSyncPending;
	private int selectedTable = -1;
	private Runnable folderReloader;
	private GroupFolderData[] groupFolders = new GroupFolderData[0];
	private FilterRule[] filterRules = new FilterRule[0];
	private UserAccessEntry[] userAccessEntries = new UserAccessEntry[0];
	private final ArrayList uploadIndex = new ArrayList();
	private final HashMap folderSettings = new HashMap();

	// The settings below are kept in the local store, each under its own name.
	public boolean forceIp;
	public String forcedIpAddress = "";
	public boolean useFixedPorts;
	public int mediaPort = 6950;
	public int connectionType;
	public boolean suppressNotifications;
	public String screenName = "";
	public String displayName = "";
	public String userDisplayName = "";
	public String userHandle = "";
	public String handleName = "";
	public String accountName = "";
	public String accountKind = "";
	public String localUserCode = "";
	public String clientTag = "";
	public int clientVersion = 1;
	public int tabFlags;
	public int sortMode;
	public int mode;
	public int displayNameMode;
	public int displayOptions;
	public int attachmentOption;
	public int popupFlagsStatus56 = 1;
	public int popupFlagsStatus57 = 1;
	public int soundFlagsStatus56 = 1;
	public int soundFlagsStatus57 = 1;
	public boolean showOnlinePopup = true;
	public boolean showChatMessagePopup = true;
	public boolean showMessagePopup = true;
	public boolean showSentPopup;
	public boolean playOnlineSound = true;
	public boolean playChatMessageSound = true;
	public boolean playMessageSound = true;
	public boolean playInstantMessageSound = true;
	public boolean playMessagesSound = true;
	public boolean playRequestSound = true;
	public boolean playAlertSound = true;
	public boolean playSentSound;
	public boolean showOnline = true;
	public boolean showAway = true;
	public boolean suppressApprovalPopups;
	public boolean imAccountsDisabled;
	public int chatFlags;
	public int chatOptions = 1;
	public String chatLineSpec = "";
	public String chatStyleData = "";
	public int spellCheckMode;
	public boolean useScaledFonts;
	public boolean overrideFontSize;
	public int timestampMode = 1;
	public int emoticonMode;
	public int emoticonsSetting;
	public boolean emoticonScaling = true;
	public boolean autoScaleEmoticons = true;
	public int idleMinutes = 10;
	public int chunkSize = 32768;
	public String downloadFolder = System.getProperty("user.home");
	public String downloadDirectory = System.getProperty("user.home");
	public String directory = System.getProperty("user.home");
	public String attachmentFolder = System.getProperty("user.home");
	public String storageKey = "";
	public int editorFlags;
	public int readReceiptDefault;
	public int composeFormatFlags;
	public String composeFontSpec = "";
	public String fontSpec = "";
	public String columnColors = "";
	public OverlayStyle busyOverlayStyle;
	public int defaultLimit = 10 * 1024 * 1024;
	public String countryCode = "";
	public boolean readOnly;
	public int markReadSeconds = 5;
	public int messageOptions;
	public int defaultRecipientCode;
	public boolean suppressNotInBook;
	public boolean hideAddRecipientPrompt;
	public int buddyFontSizeIndex;
	public int messageFontSizeIndex;
	public int gridStyleIndex;
	public int largeTooltipSetting;
	public int sharedUserCode;

	/**
	 * Reads the local store of userName from folder, when it was saved there before.
	 */
	public UserPreferences(File folder, String userName){
		this.userName = userName;
		// The name shown to others starts as the user's handle (readSettings takes one saved locally).
		screenName = userName;
		localFile = new File(folder, userName + ".properties");
		if(localFile.isFile()){
			try(InputStream in = new FileInputStream(localFile)){
				localProperties.load(in);
			}catch(IOException e){
				UVCLogger.log(e, "reading " + localFile, false);
			}
		}
		readSettings();
	}

	/**
	 * Reads the remote store of the signed-in user from the server database of pool. The store is
	 * written to the pool's database of the moment, which a reconnect replaces.
	 */
	public void loadRemoteProperties(GlobalPool pool){
		this.pool = pool;
		userCode = pool.getUserIDCode();
		Connection connection = pool.getRemoteConnection();
		try(PreparedStatement stmt = connection.prepareStatement("SELECT PropertyName, PropertyValue FROM User_Properties WHERE UserCode = ?")){
			stmt.setInt(1, userCode);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				remoteProperties.setProperty(rs.getString(1), rs.getString(2));
			}
		}catch(SQLException e){
			UVCLogger.log(e, "reading the remote properties: " + e, false);
		}
		try(PreparedStatement stmt = connection.prepareStatement("SELECT Level FROM Users WHERE Code = ?")){
			stmt.setInt(1, userCode);
			ResultSet rs = stmt.executeQuery();
			level = rs.next() ? rs.getInt(1) : 0;
		}catch(SQLException e){
			UVCLogger.log(e, "reading the user level: " + e, false);
		}
		try(PreparedStatement stmt = connection.prepareStatement("SELECT COUNT(*) FROM User_Messages WHERE UserCode = ?")){
			stmt.setInt(1, userCode);
			ResultSet rs = stmt.executeQuery();
			messageCount = rs.next() ? rs.getInt(1) : 0;
		}catch(SQLException e){
			UVCLogger.log(e, "counting the messages: " + e, false);
		}
	}

	public PreferenceProperties getUserProperties(StoreType type){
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
			Connection remoteConnection = pool.getRemoteConnection();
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

	/**
	 * Copies the setting fields into the local store, then writes both stores.
	 */
	public void save(){
		for(Field field : getClass().getFields()){
			if(isSetting(field)){
				try{
					Object value = field.get(this);
					localProperties.set(null, field.getName(), value == null ? "" : value.toString());
				}catch(IllegalAccessException e){
					UVCLogger.log(e, null, false);
				}
			}
		}
		saveUserProperties(StoreType.LOCALSTORE);
		if(pool != null){
			saveUserProperties(StoreType.REMOTESTORE);
		}
	}

	private static boolean isSetting(Field field){
		int modifiers = field.getModifiers();
		Class type = field.getType();
		return !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && (type == String.class || type == int.class || type == boolean.class);
	}

	/** Reads the setting fields that the local store holds. */
	private void readSettings(){
		for(Field field : getClass().getFields()){
			String value = localProperties.get(null, field.getName());
			if(value == null || !isSetting(field)){
				continue;
			}
			try{
				if(field.getType() == int.class){
					field.setInt(this, Integer.parseInt(value));
				}else if(field.getType() == boolean.class){
					field.setBoolean(this, Boolean.parseBoolean(value));
				}else{
					field.set(this, value);
				}
			}catch(IllegalAccessException | NumberFormatException e){
				UVCLogger.log(e, "setting " + field.getName(), false);
			}
		}
	}

	/**
	 * True when the user has the paid level (levelName "GOLD1") that the server reports. When not,
	 * and showDialog is set, the user is told so.
	 */
	public boolean isGoldUser(String levelName, boolean showDialog, Object feature, Window parent){
		boolean gold = "GOLD1".equals(levelName) && level >= 1;
		if(!gold && showDialog){
			JOptionPane.showMessageDialog(parent, LocaleUtils.getString("Resources/LocaleInfo", "GoldFeature"));
		}
		return gold;
	}

	/** True when the local setting SharedComputer marks this computer as shared by several users. */
	public boolean isSharedComputer(){
		return localProperties.getInt(null, "SharedComputer", 0) != 0;
	}

	public int getUserCode(){
		return userCode;
	}

	/**
	 * The user's own key (encryption of stored items), kept in the remote store; a new user gets
	 * a random one.
	 */
	public int getPrivateKey(){
		int key = remoteProperties.getInt(null, "PrivateKey", 0);
		if(key == 0){
			key = new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1;
			remoteProperties.setInt(null, "PrivateKey", key);
			if(pool != null){
				saveUserProperties(StoreType.REMOTESTORE);
			}
		}
		return key;
	}

	/** The key that the user's messages are read and written with (see getPrivateKey). */
	public int getSettingValue(){
		return getPrivateKey();
	}

	public int getSearchIndex(){
		return getPrivateKey();
	}

	/** The code of this computer among the user's computers, made once and kept locally. */
	public int getUserLocalMachineCode(){
		int code = localProperties.getInt(null, "LocalMachineCode", 0);
		if(code == 0){
			code = new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1;
			localProperties.setInt(null, "LocalMachineCode", code);
			saveUserProperties(StoreType.LOCALSTORE);
		}
		return code;
	}

	/** The signed-in user as the messenger shows it. */
	public UserInfoData getMyUserInfoData(){
		String name = displayName.length() > 0 ? displayName : userName;
		return new UserInfoData(0, userCode, userName, userName, userHandle, screenName, 0, name, getPrivateKey(), 51);
	}

	/** The stored-message quota (kind 0) and file-store quota (kind 1) of the user. */
	public AccountQuota getQuota(int userCode){
		return new AccountQuota(new int[]{remoteProperties.getInt(null, "MessageLimit", 100000), (int) Math.min(Integer.MAX_VALUE, getFileStoreLimitOnServer())}, new int[]{messageCount, (int) Math.min(Integer.MAX_VALUE, fileStoreSpaceUsed)});
	}

	/** Takes the counts of quota as the user's; the server's figures win at the next sign-in. */
	public void updateQuota(AccountQuota quota, boolean notify){
		messageCount = quota.getUsed(0);
	}

	/** Counts stored messages: delta more (or fewer) for the signed-in user. */
	public void adjustMessageCount(int delta, int userCode, boolean notify){
		if(userCode == this.userCode){
			messageCount += delta;
		}
	}

	/** A message left (removed false: came into) a folder of userCode; kind 1 source, 2 target. */
	public void updateCount(int kind, int userCode, boolean added){
		adjustMessageCount(added ? 1 : -1, userCode, false);
	}

	/** Tells that items of table tableRef of userCode changed on the server. */
	public void notifyUpdate(int tableRef, int userCode, boolean notify){
		if(tableRef == 100 && userCode == this.userCode){
			fileSyncPending = true;
		}
	}

	/**
	 * False (after telling the user, when showDialog is set) when the user's stored-message quota
	 * has no room for count more messages.
	 */
	public boolean checkAvailableSpace(int count, int userCode, boolean notify, boolean showDialog){
		AccountQuota quota = getQuota(userCode);
		boolean room = quota.getLimit(0) - quota.getUsed(0) >= count;
		if(!room && showDialog){
			JOptionPane.showMessageDialog(null, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccountMaintenaceAvailableResourceWarning"));
		}
		return room;
	}

	/** The largest attachment in bytes for the table (100 mail); -1 asks for the general one. */
	public int getFileSizeLimit(int tableRef){
		return remoteProperties.getInt(null, "FileSizeLimit", defaultLimit);
	}

	public long getFileStoreLimitOnServer(){
		return remoteProperties.getInt(null, "FileStoreLimit", 1024 * 1024 * 1024);
	}

	public long getFileStoreSpaceUsed(){
		return fileStoreSpaceUsed;
	}

	/** The largest file sent through the server's tunnel proxy. */
	public long getTunnelProxySizeLimit(){
		return remoteProperties.getInt(null, "TunnelProxySizeLimit", 10 * 1024 * 1024);
	}

	/** The content type of a file, guessed from its name; null when unknown. */
	public String getContentType(String fileName, boolean forUpload){
		return URLConnection.guessContentTypeFromName(fileName);
	}

	/** Counts bytes of the file store as used by an attachment being fetched. */
	public void reserveFileSpace(long bytes){
		fileStoreSpaceUsed += bytes;
	}

	/** Counts an attachment stored for the user. */
	public void addAttachment(Attachment attachment, boolean counted, boolean notify){
		if(counted){
			fileCount++;
		}
	}

	/** Notes an attachment whose file still has to be uploaded. */
	public void indexAttachment(Attachment attachment, boolean notify){
		uploadIndex.add(attachment);
	}

	/** The attachment's file is now available: it leaves the upload index. */
	public void saveAttachment(Attachment attachment, boolean notify, boolean wait){
		uploadIndex.remove(attachment);
	}

	/** Deletes the temporary upload file of the attachment. */
	public void deleteUploadFile(Attachment attachment, boolean wait){
		new File(FileUtils.getTempDirectory(), "uvcupload-" + attachment.getFileName() + "-" + attachment.getFileId()).delete();
	}

	/** The stored files of table tableRef changed: the file store is synchronized again. */
	public void adjustFileCount(int tableRef, int userCode, boolean notify, boolean sync){
		if(sync && userCode == this.userCode){
			scheduleFileSync();
		}
	}

	/** Marks the file store for synchronization with the server. */
	public void scheduleFileSync(){
		fileSyncPending = true;
	}

	/** The users who gave the signed-in user access (kind 0: to their messages). */
	public UserAccessEntry[] getUserAccessEntries(int kind){
		ArrayList entries = new ArrayList();
		for(int i = 0; i < userAccessEntries.length; i++){
			if(userAccessEntries[i].kind == kind){
				entries.add(userAccessEntries[i]);
			}
		}
		return (UserAccessEntry[]) entries.toArray(new UserAccessEntry[entries.size()]);
	}

	public void setUserAccessEntries(UserAccessEntry[] entries){
		userAccessEntries = entries;
	}

	/** Keeps a user-level setting of a folder. */
	public void updateSettings(UserColorsAndSettingsData settings){
		folderSettings.put(settings.getKey(), settings);
	}

	/** The categories of a module, stored remotely as "name\tRRGGBB" entries joined by ';'. */
	public CategoryData[] getCategoryData(CategoryData.ViewType viewType){
		String[] entries = StringUtils.split(remoteProperties.get("Categories", viewType.name()), ';');
		ArrayList categories = new ArrayList();
		for(int i = 0; i < entries.length; i++){
			String[] parts = StringUtils.split(entries[i], '\t');
			if(parts.length > 0 && parts[0].trim().length() > 0){
				categories.add(new CategoryData(parts[0].trim(), parts.length > 1 ? parseColor("#" + parts[1]) : Color.gray));
			}
		}
		return (CategoryData[]) categories.toArray(new CategoryData[categories.size()]);
	}

	/** Keeps the categories of a module in the remote store, as getCategoryData reads them. */
	public void setCategoryData(CategoryData.ViewType viewType, CategoryData[] categories){
		StringBuilder text = new StringBuilder();
		for(int i = 0; i < categories.length; i++){
			text.append(i > 0 ? ";" : "").append(categories[i].name).append('\t').append(String.format("%06X", categories[i].color.getRGB() & 0xFFFFFF));
		}
		remoteProperties.set("Categories", viewType.name(), text.toString());
	}

	/** The group folders the module loaded (see setGroupFolderData). */
	public GroupFolderData[] getGroupFolderData(RecordType recordType, boolean ownOnly){
		ArrayList folders = new ArrayList();
		for(int i = 0; i < groupFolders.length; i++){
			if(groupFolders[i].getRecordType() == recordType && (!ownOnly || groupFolders[i].getUserCode() == userCode)){
				folders.add(groupFolders[i]);
			}
		}
		return (GroupFolderData[]) folders.toArray(new GroupFolderData[folders.size()]);
	}

	public void setGroupFolderData(GroupFolderData[] folders){
		groupFolders = folders;
	}

	/**
	 * The built-in folder of a module for userCode. It holds the module's own permissions
	 * (permission type 1), whatever permission a row shows for it, so it can be shared.
	 */
	public GroupFolderData getDefaultFolder(RecordType recordType, int userCode, int permission){
		return new DefaultGroupFolderData(userCode, LocaleUtils.getString("Resources/LocaleInfo", "Default_" + recordType.name()), recordType, 1);
	}

	/** The filter rules of a kind that the mail module loaded (see setFilterRules). */
	public FilterRule[] getFoldersOfType(FilterType type){
		ArrayList found = new ArrayList();
		for(int i = 0; i < filterRules.length; i++){
			if(filterRules[i].type == type){
				found.add(filterRules[i]);
			}
		}
		return (FilterRule[]) found.toArray(new FilterRule[found.size()]);
	}

	public void setFilterRules(FilterRule[] rules){
		filterRules = rules;
	}

	/** Sets what loads the group folders again (the mail module's folder query). */
	public void setFolderReloader(Runnable reloader){
		folderReloader = reloader;
	}

	/** Chooses the table (module table reference, -1 all) that reload reads again. */
	public void selectTable(int tableRef){
		selectedTable = tableRef;
	}

	/** Loads the group folders again. */
	public void reload(){
		if(folderReloader != null){
			folderReloader.run();
		}
	}

	public void reloadFolders(){
		reload();
	}

	public void refresh(){
		reload();
	}

	/** One folder (by index or key) changed on the server: the folders are loaded again. */
	public void updateItem(int index, String key, boolean reload, boolean notify){
		if(reload){
			reload();
		}
	}

	public void updateItemByCode(int index, int code, boolean reload, boolean notify){
		if(reload){
			reload();
		}
	}

	/**
	 * The sound of event: the file named by the setting "Sound&lt;event&gt;" of the locale
	 * bundle, else /Sounds/&lt;event&gt;.wav; null when sounds are off.
	 */
	public URL getSoundUrl(SoundEvent event, Properties localeInfo, boolean enabled, boolean fallback){
		if(!enabled){
			return null;
		}
		String path = localProperties.get(null, "Sound" + event.name());
		if((path == null || path.length() == 0) && localeInfo != null && localeInfo.getProperty("Sound" + event.name()) != null){
			return UserPreferences.class.getResource(localeInfo.getProperty("Sound" + event.name()));
		}
		if(path != null && path.length() > 0 && new File(path).isFile()){
			try{
				return new File(path).toURI().toURL();
			}catch(IOException e){
				UVCLogger.log(e, null, false);
			}
		}
		return fallback ? UserPreferences.class.getResource("/Sounds/" + event.name().toLowerCase() + ".wav") : null;
	}

	/**
	 * A font written "name,style,size[,#rrggbb]"; the default dialog font for an empty spec.
	 */
	public static Font parseFont(String spec){
		String[] parts = StringUtils.split(spec, ',');
		if(parts.length < 3){
			return new Font("Dialog", Font.PLAIN, 12);
		}
		try{
			return new Font(parts[0], Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
		}catch(NumberFormatException e){
			return new Font("Dialog", Font.PLAIN, 12);
		}
	}

	/** Writes a font spec (see parseFont) of font and the colour rgb; sizeIndex is not stored. */
	public static String formatFontSpec(Font font, int sizeIndex, int rgb){
		return font.getName() + "," + font.getStyle() + "," + font.getSize() + ",#" + String.format("%06x", rgb & 0xffffff);
	}

	public static Font toFont(String spec){
		return parseFont(spec);
	}

	/** The colour "#rrggbb" at the end of a font spec (or alone); black when there is none. */
	public static Color parseColor(String spec){
		if(spec != null){
			int hash = spec.lastIndexOf('#');
			if(hash >= 0){
				try{
					return new Color(Integer.parseInt(spec.substring(hash + 1).trim(), 16));
				}catch(NumberFormatException e){
					// black below
				}
			}
		}
		return Color.black;
	}
}
