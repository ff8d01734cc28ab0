/*
 * Connects the application's generic IM client interface to the MSN protocol through the jml
 * library's MsnMessenger, which initialize creates and every later call uses. A completed login
 * leads to onLoggedIn, which captures the owner and rebuilds the contact list from the server's
 * forward, reverse and pending lists before handing it to the presenter. Most contact, block and
 * group operations are single messenger calls whose errors are logged rather than thrown. Chat
 * sessions are switchboards looked up by their attachment. File transfers are kept as
 * FileTransferInfo objects in the switchboards list and negotiated with MSNSLP requests and
 * responses wrapped in P2P messages, each taking the next value of a shared identifier counter,
 * and onSessionEnded maps each transfer's outcome to a presenter event and closes its output file.
 */
package app.im;

import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.data.UserInfoData;
import com.uvc.gui.DialogUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import app.messenger.AppController;
import app.messenger.Contact;
import app.messenger.ContactListPresenter;
import app.filetransfer.TransferInfo;
import api.chat.ChatSessionListener;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import net.sf.jml.Email;
import net.sf.jml.MsnContact;
import net.sf.jml.MsnGroup;
import net.sf.jml.MsnList;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnOwner;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.MsnUserStatus;
import net.sf.jml.impl.MsnMessengerFactory;
import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.message.MsnEmailInitEmailData;
import net.sf.jml.message.MsnInstantMessage;
import net.sf.jml.message.p2p.MsnP2PAckMessage;
import net.sf.jml.message.p2p.MsnP2PByeMessage;
import net.sf.jml.message.p2p.MsnP2PInvitationMessage;
import net.sf.jml.message.p2p.MsnP2PMessage;
import net.sf.jml.protocol.msnslp.MsnslpRequest;
import net.sf.jml.protocol.msnslp.MsnslpResponse;
import net.sf.jml.util.Charset;
import net.sf.jml.util.NumberUtils;
import net.sf.jml.util.StringHolder;

import com.uvc.ClientSession;
import com.uvc.codec.ByteCodec;
import codec.binary.BinaryWriter;

/**
 * Final MSN implementation of AbstractIMClient that keeps one MsnMessenger, created in initialize,
 * so initialize must run before login or any other call that touches messenger.
 */
public final class MsnClient extends AbstractIMClient {


	// Variables
	private MsnMessenger messenger;
	/**
	 * Stays null until onLoggedIn copies it from the messenger. setStatus checks for null, but
	 * setStatusMessage dereferences it directly, so that call needs a finished login.
	 */
	private MsnOwner owner = null;
    ContactListPresenter listener;	
	MutableAttributeSet clientStyle;
	/**
	 * Although it is a raw list, it holds FileTransferInfo entries. onFileSent adds them, and
	 * onFileRequest and onSessionEnded remove them by equality. findTransfer casts every element,
	 * so any other type placed here makes findTransfer throw ClassCastException.
	 */
	ArrayList switchboards;

	private String password;
	/**
	 * Shared by all instances and used only to build the numeric part of new switchboard ids in
	 * moveContact.
	 */
	static Random random = new Random();
	ScheduledFuture reconnectTask = null;
	String personalMessage;
	
	/**
	 * Set to true by reset and cleared again by login.
	 */
	boolean loggingOut = false;
	boolean ready = false;
	long lastUpdateTime = 0;
	Calendar sessionStart;
	int statusIndex;
	MsnEmailInitEmailData emailInitData;
	StringHolder cookies;
	/**
	 * isConnected requires this to be false and ready to be true, and login sets this to true.
	 */
	boolean connecting = false;
	
	/**
	 * Starts at a random int and is pre-incremented by nextIdentifier for every outgoing P2P
	 * message, so the identifiers one client sends are consecutive.
	 */
	private int identifierCounter = NumberUtils.getIntRandom();
	
	/**
	 * Overwritten with a fresh random int before each outgoing invitation or BYE and written into
	 * that message's field 7.
	 */
	private int p2pSeed = 0;
	
	public MsnClient() {
		clientStyle = StyleContext.getDefaultStyleContext().addStyle("MSNClientStyle", null);
		switchboards = new ArrayList();
		sessionStart = Calendar.getInstance();
		statusIndex = 0;
		owner = null;
	}
	
	@Override
	public final int getMaxLength() {
		return 720;
	}

	@Override
    public final void initialize(Frame f, String user, int status,
			    		         String s1, String pwd, int port, String s2,
			    		         AppController appctrl, ContactListPresenter listener,
			    		         ClientSession session) {
		// The base class receives an empty string in place of pwd, so the real password goes only
		// to this field and the messenger factory. The port argument is treated as a status code:
		// toMsnStatus(58) gives HIDE, and 0 or 50 give ONLINE.
		super.initialize(f, user, status, s1, "", port, s2, appctrl, listener, session);
		this.listener = listener;
		password = pwd;
		messenger = MsnMessengerFactory.createMsnMessenger(s1, pwd);
		messenger.getOwner().setInitStatus(toMsnStatus(port));
		messenger.addListener(new MsnEventListener(this));
	}

	
	@Override
    public final URL getHomepageUrl() {
		// Returns null until emailInitData has been set. Otherwise the URL is built from its post
		// URL, and a malformed value is logged and yields null instead of throwing.
		if (emailInitData == null) {
			return null;
		}
		if (cookies != null) {
			System.out.println("kv=" + cookies.getProperty("kv"));
			System.out.println("sl=" + cookies.getProperty("LoginTime"));
		}

		try {
		    return new URL(emailInitData.getPostURL());
		} catch(Throwable e) {
		    UVCLogger.logError(e,null,true);
		    return null;
		}
	}
	

	
	/**
	 * Scans the messenger's active switchboards and compares each attachment with id by reference
	 * (==), not equals. Callers must therefore pass the very String object stored as the
	 * attachment, because an equal but distinct string finds nothing. Returns null when nothing
	 * matches.
	 */
	private MsnSwitchboard findSwitchboard(String id) {
		MsnSwitchboard switchboards[] = messenger.getActiveSwitchboards();
		for (int i = 0; i < switchboards.length; i++) {
			if (switchboards[i].getAttachment() == id) {
				return switchboards[i];
			}
		}
		return null;
	}

	/**
	 * Linear search of the switchboards list that calls equals on each entry's session id. Returns
	 * the first match or null, and every entry must have a non-null session id for the call to
	 * succeed.
	 */
	final FileTransferInfo findTransfer(String id) {
		FileTransferInfo ftinfo;
		Iterator iter = switchboards.iterator();
		while (iter.hasNext()) {
			ftinfo = (FileTransferInfo) iter.next();
			if (ftinfo.getSessionId().equals(id)) {
				return ftinfo;
			}
		}
		return null;
	}

	@Override
    public final int getCapabilities() {
		return 1;
	}
	

	@Override
    public final void clearState() {
	    // Delegates to login, which clears loggingOut and marks the client as connecting.
	    login(2000);
	}
	

	/**
	 * loggingOut is cleared and connecting raised before the messenger is asked to log in.
	 */
	public final void login(int delayMs) {
		loggingOut = false;
		connecting = true;
		messenger.login();
	}
	

	@Override
	public final void reset() {
		// Marks the logout as deliberate before asking the messenger to log out; a later login
		// clears the flag again.
		loggingOut = true;
		messenger.logout();
	}
	

	final void flush() {
	}
	

	/**
	 * Runs after login completes. It captures the owner and mirrors the owner's display name and
	 * initial status into the base class through the super methods, so nothing is sent back to the
	 * server through owner. It then restarts the session clock and rebuilds the whole contact list
	 * with setAutoReconnect(true).
	 */
	final void onLoggedIn() {
		owner = messenger.getOwner();
		super.setStatusMessage(owner.getDisplayName());
		super.setStatus(toStatusCode(owner.getInitStatus()), "");
		sessionStart = Calendar.getInstance();
		setAutoReconnect(true);
	}

	@Override
    public void loadIcons(Properties props, boolean useStatusIcons, 
	                      int defaultSize, ImageObserver observer) {
		// Each icon field is loaded from a classpath resource, and invisibleIcon reuses the
		// offline image.
		defaultIcon = new ImageIcon(getClass().getResource("/Icons/MSN/MSN16.png"));
		contactIcon = new ImageIcon(getClass().getResource("/Icons/MSN/MSNLogo.gif"));
		activeIcon = new ImageIcon(getClass().getResource("/Icons/MSN/MSNLogo.gif"));
		offlineIcon = new ImageIcon(getClass().getResource("/Icons/MSN/MSNOffline.gif"));
		busyIcon = new ImageIcon(getClass().getResource("/Icons/MSN/MSNBusy.gif"));
		awayIcon = new ImageIcon(getClass().getResource("/Icons/MSN/MSNAway.gif"));
		invisibleIcon = new ImageIcon(getClass().getResource("/Icons/MSN/MSNOffline.gif"));
	}
	
	@Override
    public URL getIconUrl(int resid) {
		// Codes 56, 57 and 51 get the away, busy and offline images. Every other code, including
		// 55 and 58, falls through to the logo.
		if (resid == 56) {
			return getClass().getResource("/Icons/MSN/MSNAway.gif");
		} else if (resid == 57) {
			return getClass().getResource("/Icons/MSN/MSNBusy.gif");
		} else if (resid == 51) {
			return getClass().getResource("/Icons/MSN/MSNOffline.gif");
		} else {
		    return getClass().getResource("/Icons/MSN/MSNLogo.gif");
		}
	}

	/**
	 * Maps a library status to the integer codes used throughout this class. IDLE and every
	 * unmatched status both give 56, and toMsnStatus(56) gives AWAY, so an IDLE status converted
	 * and converted back becomes AWAY. ONLINE round-trips as 55.
	 */
	final int toStatusCode(MsnUserStatus status) {
		if (status.equals(MsnUserStatus.ONLINE)) {
			return 55;
		} else if (status.equals(MsnUserStatus.IDLE)) {
			return 56;
		} else if (status.equals(MsnUserStatus.HIDE)) {
			return 58;
		} else if (status.equals(MsnUserStatus.BUSY)) {
			return 57;
		} else if (status.equals(MsnUserStatus.OFFLINE)) {
			return 51;
		} else {
			return 56;
		}
	}

	/**
	 * Reverse of toStatusCode, except that 0 and 50 also give ONLINE and every unlisted code, such
	 * as 56, gives AWAY.
	 */
	MsnUserStatus toMsnStatus(int id) {
		if (50 == id || id == 0) {
			return MsnUserStatus.ONLINE;
		} else if (55 == id) {
			return MsnUserStatus.ONLINE;
		} else if (58 == id) {
			return MsnUserStatus.HIDE;
		} else if (57 == id) {
			return MsnUserStatus.BUSY;
		} else if (51 == id) {
			return MsnUserStatus.OFFLINE;
		} else {
			return MsnUserStatus.AWAY;
		}
	}

	@Override
	public boolean acceptsContact(String id) {
	    // Accepts any id that contains both '@' and '.' anywhere, in either order, so a value with
	    // an '@' but no dot is rejected. A null id throws NullPointerException from indexOf.
	    if (id.indexOf('@') == -1 || id.indexOf('.') == -1)
	    	return false;
	    return true;
	}

	@Override
    public boolean isConnected() {
		return !connecting && ready;
	}
	


	/**
	 * Runs RefreshTask directly when already on the Swing event thread and otherwise queues it
	 * with invokeLater, so the task always runs on that thread.
	 */
	final void scheduleRefresh() {
		RefreshTask refreshTask = new RefreshTask(this);

		if (SwingUtilities.isEventDispatchThread()) {
			refreshTask.run();
		} else {
			SwingUtilities.invokeLater(refreshTask);
		}
	}



	void notifyContactsChanged(boolean firstLogin, boolean resetUnreadCounts) {

		// SaveSettingsTask receives the flags in the order resetUnreadCounts, firstLogin, which is
		// the reverse of this method's parameter order. It is dispatched to the Swing event thread
		// the same way as in scheduleRefresh.
		SaveSettingsTask cu = new SaveSettingsTask(this, resetUnreadCounts, firstLogin);
		if (SwingUtilities.isEventDispatchThread()) {
			cu.run();
		} else {
			SwingUtilities.invokeLater(cu);
		}
	}
	

	/**
	 * Rebuilds the full contact snapshot from the messenger's lists and pushes it to eventSink and
	 * the presenter. Server groups become Contact entries, forward-list contacts form the main
	 * list, and reverse-list and pending contacts go to a separate list. setForever only decides
	 * whether pending contacts raise dialogs.
	 */
	@Override
    public void setAutoReconnect(boolean setForever) {

		ArrayList _contactGroups = new ArrayList();
		MsnGroup groups[] = messenger.getContactList().getGroups();
		for (int i = 0; i < groups.length; i++) {
			_contactGroups.add(new Contact(groups[i].getGroupId(), groups[i].getGroupName(), 6, 0, 0, this));
		}

		// _privContacts and _privContactOwners are parallel lists: the contact at index k belongs
		// to the group id at index k. They must always be appended together to stay aligned.
		ArrayList _privContacts = new ArrayList();
		ArrayList _privContactOwners = new ArrayList();
		ArrayList _otherContacts = new ArrayList();

		try {
			MsnContact ci;
			Contact ui;
			MsnContact[] contacts = messenger.getContactList().getContactsInList(MsnList.FL);
			for (int i = 0; i < contacts.length; i++) {
				ci = contacts[i];

				int status = toStatusCode(ci.getStatus());
				
				int flags = 2;
				String email = ci.getEmail().toString();
				boolean blocked = ci.isInList(MsnList.BL);
				
				// Example: a blocked contact gets flags 2 | 0x80 = 130, while an unblocked one
				// keeps 2.
				if (blocked) {
					flags = flags | 0x80;
				}

				// The next-to-last argument is 1 when the contact's status maps to 51 and 0
				// otherwise.
				ui = new Contact(0, 0, ci.getFriendlyName(), email, null, 0, status, 0, 0, 0, 0, 0, 0, 0, 0, status == 51?1:0, flags, this);
				ui.createEmailInfo(ContactInfoNodeType.EMAIL, email);

				boolean userAdded = false;
				MsnGroup[] privacyGroups = ci.getBelongGroups();
				// A contact in two groups is appended twice, once for each group id, so the same
				// Contact object can appear more than once in the list.
				for (int j = 0; j < privacyGroups.length; j++) {
					_privContacts.add(ui);
					_privContactOwners.add(privacyGroups[j].getGroupId());
					userAdded = true;
				}

				// If ci doesn't belong to any groups, add it to the default group
				if (!userAdded) {
					_privContacts.add(ui);
					_privContactOwners.add(messenger.getContactList().getDefaultGroup().getGroupId());
				}
			}

			// Reverse-list contacts go to _otherContacts. If such a contact is also blocked, its
			// status code is OR-ed with 0x300, so 55 becomes 0x337 = 823.
			contacts = messenger.getContactList().getContactsInList(MsnList.RL);
			for (int i = 0; i < contacts.length; i++) {
				ci = contacts[i];

				int status = toStatusCode(ci.getStatus());
				String email = ci.getEmail().toString();
				
				if (ci.isInList(MsnList.BL)) {
					status = status | 0x300;
				}
				
				ui = new Contact(0, 0, ci.getFriendlyName(), email, null, 0, status, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, this);
				ui.createEmailInfo(ContactInfoNodeType.EMAIL, email);

				_otherContacts.add(ui);
			}

			// Pending-list contacts also go to _otherContacts with the same fixed arguments as
			// reverse-list ones, but without the blocked bit.
			contacts = messenger.getContactList().getContactsInList(MsnList.PL);
			for (int i = 0; i < contacts.length; i++) {
				ci = contacts[i];
				int status = toStatusCode(ci.getStatus());
				String email = ci.getEmail().toString();
				
				ui = new Contact(0, 0, ci.getFriendlyName(), email, null, 0, status, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, this);
				ui.createEmailInfo(ContactInfoNodeType.EMAIL, email);				
				
				_otherContacts.add(ui);
				// Pending contacts reach showLoginDialog only when setForever is true and they
				// are not blocked. onLoggedIn passes true.
				if (setForever && !ci.isInList(MsnList.BL)) {
					showLoginDialog(email, ci.getFriendlyName());
				}
			}
		} catch (Throwable t) {
			// A failure while reading the lists is only logged. The lists built so far are still
			// sent below, so the presenter may receive a partial snapshot.
			UVCLogger.logError(t,null,true);
		}

		// The same array goes to both eventSink and the presenter, and the owner ids are passed as
		// an Object array aligned with it by index.
		Contact[] __privContacts = (Contact[]) _privContacts.toArray(new Contact[_privContacts.size()]);
		eventSink.updateContacts(getCapabilities(), __privContacts);
		listener.updateGroup(this,
				 (Contact[]) _contactGroups.toArray(new Contact[_contactGroups.size()]),
				 __privContacts,
				 _privContactOwners.toArray(),
				 (Contact[]) _otherContacts.toArray(new Contact[_otherContacts.size()]));
	    // After every rebuild, unread counts are reset using the current display name and
	    // statusIndex.
	    listener.updateUnreadCounts(0, getDisplayName(), statusIndex, 0, 0);
	}


	@Override
    public void setStatusMessage(String statusMessage) {
		// Updates the base state first and then pushes the name to the server through owner, which
		// must be non-null, meaning onLoggedIn must already have run.
		super.setStatusMessage(statusMessage);
    	owner.setDisplayName(statusMessage);
	}

	@Override
    public void setStatus(int status, String statusLabel) {

		int oldStatus = statusCode;

    	super.setStatus(status, statusLabel);

    	// Before login, owner is null and only the base-class status changes. After login the code
    	// is converted by toMsnStatus, so 57 becomes BUSY, and sent to the server.
    	MsnUserStatus aStatus = toMsnStatus(status);
    	if (owner != null) {
	    	owner.setStatus(aStatus);
	    }
	}

	@Override
    public boolean confirmAccount(String loginId, Window activeWindow) {
		// Validation relies only on acceptsContact. A rejected id shows a localized error dialog
		// over activeWindow and returns false.
		if (!acceptsContact(loginId)) {
			DialogUtils.showMessage(activeWindow,
							LocaleUtils.getString("Resources/Messenger/LocaleInfo","Invalid_User_Name"),
							LocaleUtils.getString("Resources/MainPackage/LocaleInfo","Error"),
							JOptionPane.ERROR_MESSAGE);
			return false;
		} else {
			return true;
		}
	}

	@Override
    public UserInfoData requestUserInfo(String name, String instanceId, Window activeWindow) {
		try {
		    // Sends an add request that uses name both as the parsed address and as the friendly
		    // name. If parsing or sending fails, the error is logged and null is returned instead
		    // of a record.
		    messenger.addFriend(Email.parseStr(name), name);
		} catch(Throwable t) {
		    UVCLogger.logError(t,null,true);
		    return null;
		}
		// The returned record repeats name in every text field and is built locally, not from a
		// server reply.
		return new UserInfoData(0, 0, name, name, name, null, 0, name, 0, 0);
	}

	@Override
    public boolean sendInvite(String instanceId, String id, boolean showingOfflineContacts) {
		try {
			// Removes the parsed id from the friend list, passing true to removeFriend. The result
			// is true even when the call throws, because the error is only logged.
			messenger.removeFriend(Email.parseStr(id),true);
		} catch(Throwable e) {
		    UVCLogger.logError(e,null,true);
		}
		return true;
	}


	@Override
    public boolean updateGroups(String groupNames[], String ids[], boolean removeContact) {
		// Each non-null id is unblocked when removeContact is true and blocked otherwise. A
		// failure on one id is logged and the loop moves on, and the method returns true in every
		// case.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != null) {
				try {
				    if (removeContact) {
                        messenger.unblockFriend(Email.parseStr(ids[i]));
                    } else {
                        messenger.blockFriend(Email.parseStr(ids[i]));
                    }
                } catch(Throwable e) {
					UVCLogger.logError(e,null,true);
				}
			}
		}
		return true;
	}



	@Override
    public boolean removeContact(String instanceId, String id) {
		try {
			// Adds the parsed id as a friend, with the id as its friendly name. Errors are logged
			// and true is returned regardless.
			messenger.addFriend(Email.parseStr(id),id);
		} catch(Throwable e) {
		    UVCLogger.logError(e,null,true);
		}
		return true;
	}

    @Override
    public boolean addContact(String instanceId, String id) {
		try {
			// Blocks the parsed id. Errors are logged and true is returned regardless.
			messenger.blockFriend(Email.parseStr(id));
		} catch(Throwable t) {
		    UVCLogger.logError(t,null,true);
		}
        return true;
    }

    @Override
    public String getStatusLabel(String statusLabel, int capabilities) {
		try {
		    // Creates a server group named statusLabel and returns an empty string whether or not
		    // addGroup succeeded.
		    messenger.addGroup(statusLabel);
		} catch(Throwable t) {
			UVCLogger.logError(t,null,true);
		}
		return "";
	}

    @Override
    public boolean sendRequest(String requestMessage, String contactName, String oldName, int reqType) {
		try {
		    // Passes requestMessage and oldName, in that order, to renameGroup. Errors are logged
		    // and true is returned regardless.
		    messenger.renameGroup(requestMessage, oldName);
		} catch(Throwable t) {
			UVCLogger.logError(t,null,true);
		}
		return true;
    }

    @Override
    public boolean renameContact(String contactName, String newName) {
		try {
		    // Removes the group named by contactName. Errors are logged and true is returned
		    // regardless.
		    messenger.removeGroup(contactName);
		} catch(Throwable t) {
			UVCLogger.logError(t,null,true);
		}
		return true;
    }

    @Override
    public boolean sendMessage(String instanceId, String recipient, String contactName, String newName, String className, String requestMessage) {
		try {
	    	// Passes the parsed recipient plus contactName and newName, in that order, to
	    	// moveFriend. Failures are logged and true is still returned.
	    	messenger.moveFriend(Email.parseStr(recipient),contactName,newName);
		} catch(Throwable e) {
		    UVCLogger.logError(e,null,true);
		}
	    return true;
    }

    @Override
    public boolean receiveFile(String instanceId, String recipient, String id, String requestMessage) {
		try {
	    	// Calls the two-argument removeFriend with the parsed recipient and id. Errors are
	    	// logged and true is returned.
	    	messenger.removeFriend(Email.parseStr(recipient),id);
		} catch(Throwable e) {
		    UVCLogger.logError(e,null,true);
		}
	    return true;
    }

    @Override
    public boolean sendFile(String instanceId, String recipient, String contactName, String newName) {
		try {
	    	// Calls copyFriend with the parsed recipient and contactName. Errors are logged and
	    	// true is returned.
	    	messenger.copyFriend(Email.parseStr(recipient),contactName);
		} catch(Throwable e) {
		    UVCLogger.logError(e,null,true);
		}
	    return true;
    }

	@Override
    public boolean moveContact(String contactName, String recipient) {
		try {
		    // Opens a new switchboard tagged with an id such as "UVCID42:" followed by the
		    // recipient, where the number is drawn from 0 to 999998. True means the request was
		    // issued without throwing; false means it threw.
		    messenger.newSwitchboard("UVCID" + Integer.toString(random.nextInt(999999)) + ':' + recipient);
	    	return true;
		} catch (Throwable e) {
			UVCLogger.logError(e,null,true);
		}
	    return false;
    }



	@Override
    public boolean changeGroup(String sessionName, String sessionMessage, String contactName) {
		// Returns false when no switchboard matches sessionName or when the invite throws. Returns
		// true only after inviteContact returns normally.
		MsnSwitchboard sb = findSwitchboard(sessionName);
		if (sb == null) {
		    return false;
		}
		try {
			sb.inviteContact(Email.parseStr(contactName));
		} catch (Throwable e) {
		    UVCLogger.logError(e,null,true);
		    return false;
		}
		return true;
	}

	@Override
    public void setPersonalMessage(String sessionName) {
		// Closes the matching switchboard if one exists. A missing switchboard is ignored, and
		// errors from close are dropped silently.
		MsnSwitchboard sb = findSwitchboard(sessionName);
		if (sb != null) {
			try {
				sb.close();
			} catch(Throwable e) {
			}
		}
	}

	@Override
    public boolean hasPermission(String sessionName, String senderName, boolean sendingTypingNotification) {
		// Returns true whenever the switchboard exists, even if sending fails. A typing notice
		// naming senderName, or the display name when senderName is null, is sent only when
		// sendingTypingNotification is false.
		MsnSwitchboard sb = findSwitchboard(sessionName);
		if (sb != null) {
			if (senderName == null) {
			    senderName = getDisplayName();
		    }
			MsnControlMessage msg = new MsnControlMessage();
			try {
				if (!sendingTypingNotification) {
					msg.setTypingUser(senderName);
					sb.sendMessage(msg);
				}
		    } catch(Throwable e) {
		    }
			return true;
	    }
		return false;
	}

	@Override
    public boolean sendStyledReply(String id, String message, AttributeSet aset) {
 		// Copies the font family, colour and the four style flags from aset into the message. The
 		// StyleConstants getters fall back to their defaults for any attribute aset lacks.
 		MsnInstantMessage msg = new MsnInstantMessage();
		msg.setContent(message);
		msg.setFontName(StyleConstants.getFontFamily(aset));
		msg.setFontRGBColor(StyleConstants.getForeground(aset).getRGB());
		msg.setBold(StyleConstants.isBold(aset));
		msg.setItalic(StyleConstants.isItalic(aset));
		msg.setStrikethrough(StyleConstants.isStrikeThrough(aset));
		msg.setUnderline(StyleConstants.isUnderline(aset));

		// If no switchboard matches id, sb is null. The resulting NullPointerException from
		// sendMessage is caught, logged and turned into false.
		MsnSwitchboard sb = findSwitchboard(id);
		try {
			sb.sendMessage(msg);
			return true;
		} catch (Throwable e) {
    		UVCLogger.logError(e,null,true);
		}
		return false;
	}

	/**
	 * Pre-increments the shared counter, so after Integer.MAX_VALUE int arithmetic wraps the next
	 * value to Integer.MIN_VALUE.
	 */
	final int nextIdentifier() {
		// The first identifier is identifier + 1
		return ++identifierCounter;
	}

	@SuppressWarnings("unused")
    private int currentIdentifier() {
		return identifierCounter;
	}

	/**
	 * Builds a brace-wrapped string from a fixed prefix followed by the hex form of a random int.
	 * The result serves as a Via branch and as the two generated names of an outgoing transfer.
	 */
	private String generateGuid() {
		String randomString = NumberUtils.toHexValue(NumberUtils.getIntRandom());
		return "{2B073406-65D8-A7B2-5B13-B287" + randomString + "}";
	}

	/**
	 * Builds a BYE request that closes the transfer session and sends it to the transfer's sender,
	 * wrapped in a P2P message on sb. The second setBody, carrying the session id and two fixed
	 * properties, replaces the first.
	 */
	void sendByeMessage(MsnSwitchboard sb, FileTransferInfo ftinfo) {
		MsnslpRequest request = new MsnslpRequest();
		MsnP2PByeMessage byeMsg = new MsnP2PByeMessage();

		byeMsg.setSlpMessage(request);

		// A fresh seed is drawn for every message and written into field 7 below.
		p2pSeed = NumberUtils.getIntRandom();
		byeMsg.setP2PDest(ftinfo.getSender());
		byeMsg.setSessionId(0);
		byeMsg.setIdentifier(nextIdentifier());
		byeMsg.setFlag(0);
		byeMsg.setField7(p2pSeed);
		byeMsg.setField8(0);
		byeMsg.setField9(0L);

		request.setRequestMethod("BYE");
		request.setRequestURI("MSNMSGR:" + ftinfo.getSender());
		request.setTo("<msnmsgr:" + ftinfo.getSender() + ">");
		request.setFrom("<msnmsgr:" + getAccountId() + ">");
		request.setVia("MSNSLP/1.0/TLP ;branch=" + generateGuid());
		request.setCSeq(0);
		request.setCallId(ftinfo.remoteName);
		request.setMaxForwards(0);
		request.setContentType("application/x-msnmsgr-sessionclosebody");
		request.setBody("\r\n\0");

		StringHolder sh = new StringHolder();
		sh.setProperty("SessionID", ftinfo.getSessionId());
		sh.setProperty("SChannelState", "0");
		sh.setProperty("Capabilities-Flags", "1");

		request.setBody(sh.toString() + "\r\n" + "\0");

		// Total and current length are both the byte length of the fully encoded request, so the
		// whole request travels in one chunk. This must be computed only after the body is final.
		int msgLen = Charset.encodeAsByteArray(request.toString()).length;
		byeMsg.setTotalLength(msgLen);
		byeMsg.setCurrentLength(msgLen);

		sb.sendMessage(byeMsg);
	}

	/**
	 * Acknowledges msg to the transfer's sender using the next identifier. The session id is
	 * copied from msg only when includeSessionId is true; otherwise setSessionId is not called.
	 */
	void sendAck(MsnSwitchboard sb, FileTransferInfo ftinfo, MsnP2PMessage msg, boolean includeSessionId) {
		MsnP2PAckMessage ack = new MsnP2PAckMessage(nextIdentifier(),
		        ftinfo.getSender(), msg);
		if (includeSessionId) {
			ack.setSessionId(msg.getSessionId());
		}
		sb.sendMessage(ack);
	}

	/**
	 * Rejects an invitation with a 603 transreqbody response carrying the transfer's session id.
	 * fileName becomes the Via branch, and the call id comes from remoteName.
	 */
	void sendDeclineInvitation(MsnSwitchboard sb, FileTransferInfo ftinfo, String fileName) {
		p2pSeed = NumberUtils.getIntRandom();
		MsnslpResponse response = new MsnslpResponse();
		MsnP2PInvitationMessage inviteMsg = new MsnP2PInvitationMessage();

		inviteMsg.setSlpMessage(response);
		inviteMsg.setP2PDest(ftinfo.getSender());
		inviteMsg.setSessionId(0);
		inviteMsg.setIdentifier(nextIdentifier());
		inviteMsg.setFlag(0);
		inviteMsg.setField7(p2pSeed);
		inviteMsg.setField8(0);
		inviteMsg.setField9(0L);

		response.setStatusCode(603);
		response.setTo("<msnmsgr:" + ftinfo.getSender() + ">");
		response.setFrom("<msnmsgr:" + getAccountId() + ">");
		response.setVia("MSNSLP/1.0/TLP ;branch=" + fileName);
		response.setCSeq(1);
		response.setCallId(ftinfo.remoteName);
		response.setMaxForwards(0);
		response.setContentType("application/x-msnmsgr-transreqbody");

		StringHolder sh = new StringHolder();
		sh.setProperty("SessionID", ftinfo.getSessionId());

		response.setBody(sh.toString() + "\r\n" + "\0");

		int msgLen = Charset.encodeAsByteArray(response.toString()).length;
		inviteMsg.setTotalLength(msgLen);
		inviteMsg.setCurrentLength(msgLen);

		sb.sendMessage(inviteMsg);
	}

	/**
	 * Accepts a transfer by answering with status 200 on the switchboard named by the transfer's
	 * context, then marks the transfer as running and opens the target file. Nothing happens if
	 * that switchboard no longer exists. tinfo must be a FileTransferInfo, otherwise the cast
	 * fails and the error is logged.
	 */
	@Override
    public void onFileAccepted(TransferInfo tinfo, File file) {
		MsnSwitchboard sb = findSwitchboard(tinfo.getContext());
		if (sb == null) {
			return;
		}
		try {
		    FileTransferInfo ftinfo = (FileTransferInfo)tinfo;
			ftinfo.file = file;

			p2pSeed = NumberUtils.getIntRandom();
			MsnslpResponse response = new MsnslpResponse();
			MsnP2PInvitationMessage inviteMsg = new MsnP2PInvitationMessage();


			inviteMsg.setSlpMessage(response);
			inviteMsg.setP2PDest(tinfo.getSender());
			inviteMsg.setSessionId(0);
			inviteMsg.setIdentifier(nextIdentifier());
			inviteMsg.setFlag(0);
			inviteMsg.setField7(p2pSeed);
			inviteMsg.setField8(0);
			inviteMsg.setField9(0L);

			response.setStatusCode(200);
			response.setTo("<msnmsgr:" + tinfo.getSender() + ">");
			response.setFrom("<msnmsgr:" + getAccountId() + ">");
			response.setVia("MSNSLP/1.0/TLP ;branch=" + ftinfo.fileName2);
			response.setCSeq(1);
			response.setCallId(ftinfo.remoteName);
			response.setMaxForwards(0);
			response.setContentType("application/x-msnmsgr-sessionreqbody");

			StringHolder sh = new StringHolder();
			sh.setProperty("SessionID", tinfo.getSessionId());

			response.setBody(sh.toString() + "\r\n" + "\0");


			int msgLen = Charset.encodeAsByteArray(response.toString()).length;
			inviteMsg.setTotalLength(msgLen);
			inviteMsg.setCurrentLength(msgLen);

			sb.sendMessage(inviteMsg);

			try {
			    // The status attachment is set before the stream is opened. If opening fails, the
			    // catch can then mark it stopped, and a non-successful end of the session is
			    // reported as failed.
			    tinfo.setAttachment(new FileTransferStatus(this,ftinfo));
			    listener.scheduleUpdate(this, EVENT_FILE_TRANSFERRING, tinfo);
	           // Passing false for append truncates any existing file at that path.
	           ftinfo.output = new FileOutputStream(ftinfo.file,false);
	        } catch(Throwable t) {
	            UVCLogger.logError(t,null,true);
	            FileTransferStatus fts = (FileTransferStatus)tinfo.getAttachment();
	            fts.stopped = true;
	        }
		} catch(Throwable e) {
		    UVCLogger.logError(e,null,true);
		}
	}



	/**
	 * Declines a transfer by answering its invitation with status 603 on the context's
	 * switchboard. Apart from the status code, the response matches the one built in
	 * onFileAccepted.
	 */
	@Override
    public void onFileRequest(TransferInfo tinfo) {
		// The transfer is dropped from the tracked list first, even when no switchboard is found
		// afterwards.
		switchboards.remove(tinfo);
		MsnSwitchboard sb = findSwitchboard(tinfo.getContext());
		if (sb == null) {
			return;
		}
		try {
		    FileTransferInfo ftinfo = (FileTransferInfo)tinfo;
			p2pSeed = NumberUtils.getIntRandom();
			MsnslpResponse response = new MsnslpResponse();
			MsnP2PInvitationMessage inviteMsg = new MsnP2PInvitationMessage();


			inviteMsg.setSlpMessage(response);
			inviteMsg.setP2PDest(tinfo.getSender());
			inviteMsg.setSessionId(0);
			inviteMsg.setIdentifier(nextIdentifier());
			inviteMsg.setFlag(0);
			inviteMsg.setField7(p2pSeed);
			inviteMsg.setField8(0);
			inviteMsg.setField9(0L);

			response.setStatusCode(603);
			response.setTo("<msnmsgr:" + tinfo.getSender() + ">");
			response.setFrom("<msnmsgr:" + getAccountId() + ">");
			response.setVia("MSNSLP/1.0/TLP ;branch=" + ftinfo.fileName2);
			response.setCSeq(1);
			response.setCallId(ftinfo.remoteName);
			response.setMaxForwards(0);
			response.setContentType("application/x-msnmsgr-sessionreqbody");

			StringHolder sh = new StringHolder();
			sh.setProperty("SessionID", tinfo.getSessionId());

			response.setBody(sh.toString() + "\r\n" + "\0");


			int msgLen = Charset.encodeAsByteArray(response.toString()).length;
			inviteMsg.setTotalLength(msgLen);
			inviteMsg.setCurrentLength(msgLen);

			sb.sendMessage(inviteMsg);
		} catch (Throwable e) {
		    UVCLogger.logError(e,null,true);
		}
	}

	/**
	 * Starts an outgoing transfer. It builds a FileTransferInfo for the first contact on the
	 * switchboard, records it so replies can be matched with findTransfer, and sends an INVITE
	 * whose body describes the file. A missing switchboard is only logged.
	 */
	@Override
    public void onFileSent(String sessionName, File f, String message) {
		MsnSwitchboard sb = findSwitchboard(sessionName);
		if (sb == null) {
		    UVCLogger.log("sendFile failed. Invalid sessionID " + sessionName);
		    return;
		}

		try {
	        // If the switchboard has no contacts, getAllContacts()[0] throws before the transfer
	        // is recorded; the catch logs it and nothing is sent. Two freshly generated strings
	        // fill the last two constructor arguments.
	        FileTransferInfo ftinfo = new FileTransferInfo(this,sessionName, message, f.getAbsolutePath(), f.length(),
	                     sb.getAllContacts()[0].getEmail().toString(), sb.getAllContacts()[0].getFriendlyName(),
	                     generateGuid(), generateGuid());
	        ftinfo.file = f;
	        ftinfo.finished = true;
            switchboards.add(ftinfo);

	        p2pSeed = NumberUtils.getIntRandom();
	        MsnslpRequest request = new MsnslpRequest();
	        MsnP2PInvitationMessage inviteMsg = new MsnP2PInvitationMessage();

	        inviteMsg.setSlpMessage(request);
	        inviteMsg.setP2PDest(ftinfo.getSender());
	        inviteMsg.setSessionId(0);
	        inviteMsg.setIdentifier(nextIdentifier());
	        inviteMsg.setFlag(0);
	        inviteMsg.setField7(p2pSeed);
	        inviteMsg.setField8(0);
	        inviteMsg.setField9(0L);

	        request.setRequestMethod("INVITE");
	        request.setRequestURI("MSNMSGR:" + ftinfo.getSender());
	        request.setTo("<msnmsgr:" + ftinfo.getSender() + ">");
	        request.setFrom("<msnmsgr:" + getAccountId() + ">");
	        request.setVia("MSNSLP/1.0/TLP ;branch=" + ftinfo.fileName2);
	        request.setCSeq(0);
	        request.setCallId(ftinfo.remoteName);
	        request.setMaxForwards(0);
	        request.setContentType("application/x-msnmsgr-sessionreqbody");

	        StringHolder sh = new StringHolder();
	        // The fixed EUF-GUID value and AppID 2 are sent as they are, together with the session
	        // id.
	        sh.setProperty("EUF-GUID", "{5D3E02AB-6190-11D3-BBBB-00C04F795683}");
	        sh.setProperty("SessionID", ftinfo.getSessionId());
	        sh.setProperty("AppID", 2);

	        // Binary context block with the file size and the UTF-16LE file name
	        int offset = 0;
	        // Layout as written: the buffer length 574 as an int, then 2, then the file size as a
	        // long, then 0, then the UTF-16LE name at the offset reached so far. Each write
	        // advances offset by the count the writer returns.
	        byte[] dest = new byte[574];
	        offset += BinaryWriter.writeInt(dest, offset, 574);
	        offset += BinaryWriter.writeInt(dest, offset, 2);
	        offset += BinaryWriter.writeLong(dest, offset,f.length());
	        offset += BinaryWriter.writeInt(dest, offset, 0);
	        // A name whose encoded bytes do not fit after the header makes arraycopy throw; the
	        // catch logs it and no invite is sent. A name that reaches the last three bytes has
	        // them overwritten by the -1 values below.
	        byte b[] = f.getName().getBytes("UTF-16LE");
	        System.arraycopy(b, 0, dest, offset, b.length);
	        offset += b.length;
	        dest[571] = -1;
	        dest[572] = -1;
	        dest[573] = -1;

	        // The finished block is encoded with ByteCodec, with false as the second argument, and
	        // carried as the Context property.
	        sh.setProperty("Context", ByteCodec.encode(dest,false));
	        request.setBody(sh.toString() + "\r\n" + "\0");

	        int msgLen = Charset.encodeAsByteArray(request.toString()).length;
	        inviteMsg.setTotalLength(msgLen);
	        inviteMsg.setCurrentLength(msgLen);

	        sb.sendMessage(inviteMsg);
		} catch(Throwable t) {
			UVCLogger.logError(t,null,true);
		}
	}


	/**
	 * Sends a transreqbody INVITE that offers the listed bridges and fixed connection properties
	 * for the transfer's session, using a fresh generated Via branch. Any failure is logged rather
	 * than thrown.
	 */
	private void sendBridgeInvite(MsnSwitchboard sb, FileTransferInfo ftinfo) {
		try {
	        p2pSeed = NumberUtils.getIntRandom();
	        MsnslpRequest request = new MsnslpRequest();
	        MsnP2PInvitationMessage inviteMsg = new MsnP2PInvitationMessage();

	        inviteMsg.setSlpMessage(request);
	        inviteMsg.setP2PDest(ftinfo.getSender());
	        inviteMsg.setSessionId(0);
	        inviteMsg.setIdentifier(nextIdentifier());
	        inviteMsg.setFlag(0);
	        inviteMsg.setField7(p2pSeed);
	        inviteMsg.setField8(0);
	        inviteMsg.setField9(0L);

	        request.setRequestMethod("INVITE");
	        request.setRequestURI("MSNMSGR:" + ftinfo.getSender());
	        request.setTo("<msnmsgr:" + ftinfo.getSender() + ">");
	        request.setFrom("<msnmsgr:" + getAccountId() + ">");
	        request.setVia("MSNSLP/1.0/TLP ;branch=" + generateGuid());
	        request.setCSeq(0);
	        request.setCallId(ftinfo.remoteName);
	        request.setMaxForwards(0);
	        request.setContentType("application/x-msnmsgr-transreqbody");

	        StringHolder sh = new StringHolder();
	        sh.setProperty("Bridges", "TCPv1 SBBridge");
	        sh.setProperty("NetID", "0");
	        sh.setProperty("Conn-Type", "Firewall");
	        sh.setProperty("UPnPNat", "false");
	        sh.setProperty("ICF", "false");
	        sh.setProperty("SessionID", ftinfo.getSessionId());
	        sh.setProperty("SChannelState", "0");
	        sh.setProperty("Capabilities-Flags", "1");

	        request.setBody(sh.toString() + "\r\n" + "\0");

	        int msgLen = Charset.encodeAsByteArray(request.toString()).length;
	        inviteMsg.setTotalLength(msgLen);
	        inviteMsg.setCurrentLength(msgLen);

	        sb.sendMessage(inviteMsg);
		} catch(Throwable t) {
			UVCLogger.logError(t,null,true);
		}
	}

	@Override
    public void onStatusUpdate(String sessionName) {
		// For each contact on the matching switchboard, schedules message update 13 with that
		// contact's address and friendly name. No matching switchboard means no updates are
		// scheduled.
		MsnSwitchboard sb = findSwitchboard(sessionName);
		if (sb != null) {
			MsnContact[] contacts = sb.getAllContacts();
			for (int i=0; i<contacts.length;++i) {
		    	listener.scheduleMessageUpdate(this, 13, sessionName,
		    							   contacts[i].getEmail().toString(),
		    							   contacts[i].getFriendlyName(), 
		    							   null, null);
			}
		}
	}


	/**
	 * Forwards the offer to the presenter as EVENT_FILE_OFFERED without sending anything to the
	 * network.
	 */
	@Override
    public void onFileOffered(TransferInfo tinfo) {
			listener.scheduleUpdate(this, EVENT_FILE_OFFERED, tinfo);
	}


	@Override
	public boolean supportsPresence() {
		return true;
	}


	@Override
	public boolean supportsStatus() {
		return false;
	}

	@Override
    public void onFileAccepted(TransferInfo tinfo) {
		listener.scheduleUpdate(this, EVENT_FILE_ACCEPTED, tinfo);
	}

	@Override
    public void onFileRejected(TransferInfo tinfo) {
			listener.scheduleUpdate(this, EVENT_FILE_REJECTED, tinfo);
	}

    public void onSessionOpened(ChatSessionListener session) {
	}

    public void onSessionIdle(ChatSessionListener session) {
	}

    /**
     * Marks the session's FileTransferStatus as stopped so that onSessionEnded reports failure.
     * The attachment must already be set, as onFileAccepted does, or the field access throws
     * NullPointerException.
     */
    public void onSessionError(ChatSessionListener session, Throwable t) {
			FileTransferStatus fts = (FileTransferStatus)session.getAttachment();
			fts.stopped = true;
	}


    public void onSessionProgress(ChatSessionListener session, int percent) {
	}

    /**
     * Removes the transfer from the tracked list, chooses the event to report and closes any open
     * output stream. success true gives EVENT_FILE_CANCELED, plus a BYE when the switchboard still
     * exists. success false with an attachment that is not stopped and a transfer not cancelled
     * gives EVENT_FILE_COMPLETED; every other case gives EVENT_FILE_FAILED.
     */
    public void onSessionEnded(ChatSessionListener session, boolean success) {
		switchboards.remove(session);
	    String sessionName = ((TransferInfo)session).getContext();
	    // A transfer without a context returns here, before any event is scheduled or the stream
	    // is closed.
	    if (sessionName == null) {
	        return;
	    }
		if (success) {
			listener.scheduleUpdate(this, EVENT_FILE_CANCELED, (TransferInfo)session);
			MsnSwitchboard sb = findSwitchboard(sessionName);
			if (sb != null) {
				sendByeMessage(sb, (FileTransferInfo)session);
			}
		} else if (session.getAttachment() != null &&
				   !((FileTransferStatus)session.getAttachment()).stopped &&
				   !((FileTransferInfo)session).cancelled) {
				   	listener.scheduleUpdate(this, EVENT_FILE_COMPLETED, (TransferInfo)session);
		} else {
			listener.scheduleUpdate(this, EVENT_FILE_FAILED, (TransferInfo)session);
		}
		FileTransferInfo ftinfo = (FileTransferInfo)session;
		// Close errors are ignored, and the field is nulled so a later end of the same transfer
		// skips the close.
		if (ftinfo.output != null) {
			try {
				ftinfo.output.close();
			} catch(Throwable t) {
			}
			ftinfo.output = null;
		}
	}
}
