package app.im;

import api.chat.IMEventListener;
import com.uvc.ClientSession;
import com.uvc.data.UserInfoData;
import com.uvc.gui.icons.IconLoader;
import com.uvc.utils.UVCLogger;

import app.messenger.AppController;
import app.messenger.ContactListPresenter;
import app.messenger.LoginDialog;
import app.filetransfer.TransferInfo;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.ImageObserver;
import java.io.File;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.text.AttributeSet;

/**
 * Abstract class to handle a connection to an IM server for a particular user.
 * 
 */
public abstract class AbstractIMClient implements IMEventListener {

    /**
     * Protocol ids accepted by createClient and isClientAvailable. Any other value yields null or
     * false.
     */
    public static final int PROTOCOL_MSN = 1;
    public static final int PROTOCOL_AIM = 2;
    public static final int PROTOCOL_XMPP = 3;
    public static final int PROTOCOL_GOOGLE_TALK = 4;

    /**
     * Event codes passed as the second argument of listener callbacks. MsnEventListener passes
     * literal 5 on contact leave, the same value as EVENT_CONTACT_LEAVE, and also passes literals
     * 1, 2 and 4.
     */
    public static final int EVENT_CONTACT_LEAVE = 5;
    public static final int EVENT_MESSAGE = 10;
    public static final int EVENT_TYPING = 11;
    public static final int EVENT_12 = 12;
    public static final int EVENT_13 = 13;
    public static final int EVENT_FILE_OFFERED = 20;
    public static final int EVENT_FILE_ACCEPTED = 21;
    public static final int EVENT_FILE_REJECTED = 22;
    public static final int EVENT_FILE_RECEIVING = 23;
    public static final int EVENT_FILE_CANCELED = 24;
    public static final int EVENT_FILE_TRANSFERRING = 25;
    public static final int EVENT_FILE_COMPLETED = 26;
    public static final int EVENT_FILE_FAILED = 27;

    protected int protocol;
    protected String accountId;
    protected String displayName;
    protected String statusMessage;

    protected int statusCode;
    protected String statusText;

    protected String server;

    protected Frame parentFrame;

    protected AppController eventSink;

    protected ClientSession connection;

    public ImageIcon defaultIcon;
    public ImageIcon contactIcon;
    public ImageIcon activeIcon;
    public ImageIcon offlineIcon;
    public ImageIcon awayIcon;
    public ImageIcon busyIcon;
    public ImageIcon invisibleIcon;

    public AbstractIMClient() {
        this(null, null);
    }

    /**
     * The display name starts as the account id, which may be null from the no-arg constructor.
     * The leading slash makes the resource path absolute, so subclasses in other packages resolve
     * the same icon.
     */
    public AbstractIMClient(String accountId, String statusMessage) {
        this.accountId = accountId;
        this.statusMessage = statusMessage;
        this.displayName = this.accountId;

        defaultIcon = new ImageIcon(getClass().getResource("/Icons/Basic/UVBuddy16.png"));
    }

    public int getMaxLength() {
        return 720;
    }


    // -------------------------------------------------------------------------
    // Login

    public void login(Frame parentFrame, String accountId, String password, AppController eventSink,
            ContactListPresenter listener, ClientSession delegate) {
        // Delegates with no proxy, proxy type 0, status 0 and an empty status text, so protocol is
        // left at 0 afterwards.
        initialize(parentFrame, null, 0, accountId, password, 0, "", eventSink, listener, delegate);
    }

    /**
     * The proxy is stored as server and proxyType as protocol. The statusMessage argument goes to
     * statusText, not to the statusMessage field. The display name is reset to the account id,
     * replacing any earlier setDisplayName.
     */
    public void initialize(Frame parentFrame, String proxy, int proxyType, String accountId,
            String password, int status, String statusMessage, AppController eventSink,
            ContactListPresenter listener, ClientSession delegate) {
        this.parentFrame = parentFrame;

        this.eventSink = eventSink;
        this.connection = delegate;

        this.accountId = accountId;
        this.server = proxy;
        this.protocol = proxyType;
        this.displayName = this.accountId;
        this.statusCode = status;
        this.statusText = statusMessage;
    }

    /**
     * Returns the basic capabilities of the client.
     */
    public int getCapabilities() {
        return 0;
    }

    // -------------------------------------------------------------------------

    /**
     * Create a MSN, AIM, XMPP or other IM client
     */
    public static AbstractIMClient createClient(Class applicationClass, int protocol) {
        // MSN is constructed directly. The other protocols are loaded by name through the
        // application class's loader, so their classes are resolved only at run time.
        boolean available = isClientAvailable(applicationClass, protocol);
        if (!available) {
            return null;
        }

        try {
            Class clientClass = null;
            if (protocol == PROTOCOL_MSN) {
                return new MsnClient();

            } else if (protocol == PROTOCOL_AIM) {
                clientClass = applicationClass.getClassLoader().loadClass(
                        "com.uvc.plugin.im.AIMClient");

            } else if (protocol == PROTOCOL_XMPP) {
                clientClass = applicationClass.getClassLoader().loadClass(
                        "com.uvc.plugin.im.XMPPClient");

            } else if (protocol == PROTOCOL_GOOGLE_TALK) {
                clientClass = applicationClass.getClassLoader().loadClass(
                        "com.uvc.plugin.im.GoogleTalkClient");
            }

            // Reached only for an unknown protocol, which leaves clientClass null.
            if (clientClass == null) {
                return null;
            }

            // The loaded class needs a public no-arg constructor and must extend AbstractIMClient.
            // Any failure, including an Error such as NoClassDefFoundError, is logged and turned
            // into null.
            AbstractIMClient imClient = (AbstractIMClient) clientClass.newInstance();
            return imClient;

        } catch (Throwable t) {
            UVCLogger.logException(t, "getIMClient: " + t, false);
            return null;
        }
    }

    /**
     * For MSN and AIM this probes a class from the third-party library. For XMPP and Google Talk
     * it probes the plugin class itself. Unknown protocols and any load failure give false.
     */
    public static boolean isClientAvailable(Class applicationClass, int protocol) {
        try {
            if (protocol == PROTOCOL_MSN) {
                applicationClass.getClassLoader().loadClass("net.sf.jml.MsnMessenger");
                return true;

            } else if (protocol == PROTOCOL_AIM) {
                applicationClass.getClassLoader().loadClass("net.kano.joscar.JoscarTools");
                return true;

            } else if (protocol == PROTOCOL_XMPP) {
                applicationClass.getClassLoader().loadClass("com.uvc.plugin.im.XMPPClient");
                return true;

            } else if (protocol == PROTOCOL_GOOGLE_TALK) {
                applicationClass.getClassLoader().loadClass("com.uvc.plugin.im.GoogleTalkClient");
                return true;
            }

            return false;

        } catch (Throwable t) {
            // class not found
            return false;
        }
    }

    protected void showLoginDialog(String accountId, String password) {
        // The password is passed in two argument positions. The dialog is registered with the
        // event sink before it is shown.
        final LoginDialog dialog = new LoginDialog(parentFrame, false, eventSink, this, accountId,
                password, 0, password);
        eventSink.registerDialog(dialog);
        dialog.setVisible(true);
    }

    public boolean acceptsContact(String remoteId) {
        return true;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * The lifecycle hooks below do nothing by default. isConnected reports false while isReady
     * reports true until a subclass overrides them.
     */
    public void reset() {
    }

    public void clearState() {
    }

    /**
     * Returns true if this client is connected.
     */
    public boolean isConnected() {
        return false;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Returns the current display name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the display name.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAccountId() {
        return accountId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatus(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusText = statusMessage;
    }

    public void setAutoReconnect(boolean autoReconnect) {
    }

    // -------------------------------------------------------------------------
    // Icon

    public void loadIcons(Properties iconProperties, boolean loadImages, int tracker,
            ImageObserver observer) {

        // The default icon is reloaded at size 16, even though the constructor already loaded the
        // same resource.
        String size = "16";
        defaultIcon = new ImageIcon(this.getClass().getResource(
                "/Icons/Basic/UVBuddy" + size + ".png"));

        contactIcon = IconLoader.loadIcon("MessengerIconContact", getClass(), iconProperties, loadImages);
        activeIcon = IconLoader.loadIcon("MessengerIconActive", getClass(), iconProperties, loadImages);
        offlineIcon = IconLoader.loadIcon("MessengerIconOffline", getClass(), iconProperties, loadImages);
        busyIcon = IconLoader.loadIcon("MessengerIconBusy", getClass(), iconProperties, loadImages);
        awayIcon = IconLoader.loadIcon("MessengerIconAway", getClass(), iconProperties, loadImages);
        invisibleIcon = IconLoader
                .loadIcon("MessengerIconInvisible", getClass(), iconProperties, loadImages);

        // tracker only works as an on/off switch. When it is nonzero, all six icons are
        // dereferenced, so every IconLoader lookup must have produced an icon.
        if (tracker != 0) {
            contactIcon.setImageObserver(observer);
            activeIcon.setImageObserver(observer);
            offlineIcon.setImageObserver(observer);
            busyIcon.setImageObserver(observer);
            awayIcon.setImageObserver(observer);
            invisibleIcon.setImageObserver(observer);
        }
    }

    /**
     * Returns the presence icon for a status code (56/59 away, 57 busy, 51 offline).
     */
    public URL getIconUrl(int status) {
        // Any other code, including unknown ones, falls back to the plain buddy icon.
        if (status == 56 || status == 59) {
            return (this.getClass().getResource("/Icons/Basic/UVBuddyAway.png"));
        } else if (status == 57) {
            return (this.getClass().getResource("/Icons/Basic/UVBuddyBusy.png"));
        } else if (status == 51) {
            return (this.getClass().getResource("/Icons/Basic/UVBuddyOffline.png"));
        }
        return (this.getClass().getResource("/Icons/Basic/UVBuddy.png"));
    }

    public ImageIcon getDefaultIcon() {
        return defaultIcon;
    }

    /**
     * Return an icon for the specified contact.
     */
    public ImageIcon getIconFor(String accountId) {
        return null;
    }

    public URL getHomepageUrl() {
        return null;
    }

    // -------------------------------------------------------------------------
    // Protocol methods

    public boolean confirmAccount(String accountId, Window parentWindow) {
        // The protocol methods below are defaults for a client lacking the feature: they return
        // false, null or an empty string. Subclasses override what their protocol supports.
        return false;
    }

    public UserInfoData requestUserInfo(String accountId, String viewUrl, Window parentWindow) {
        return null;
    }

    public boolean sendInvite(String accountId, String subtype,
            boolean requireResponse) {
        return false;
    }

    public boolean removeContact(String contactId, String groupName) {
        return false;
    }

    public boolean addContact(String contactId, String groupName) {
        return false;
    }

    public boolean sendFile(String contactId, String sessionId, String fileName,
            String comment) {
        return false;
    }

    public boolean receiveFile(String contactId, String sessionId, String fileName,
            String comment) {
        return false;
    }

    public boolean sendMessage(String contactId, String sessionId, String prefix, String message,
            String suffix, String context) {
        return false;
    }

    /**
     * Typing and voice default to supported while file transfer defaults to unsupported, so a
     * subclass must opt in to transfers.
     */
    public boolean supportsTyping() {
        return true;
    }

    public boolean supportsFileTransfer() {
        return false;
    }

    public boolean supportsVoice() {
        return true;
    }

    public String getStatusLabel(String accountId, int status) {
        return "";
    }

    public boolean sendRequest(String sessionId, String accountId, String type,
            int action) {
        return false;
    }

    public boolean renameContact(String accountId, String groupName) {
        return false;
    }

    public boolean updateGroups(String[] oldStr, String[] newStr, boolean ready) {
        return false;
    }

    public boolean moveContact(String oldContactId, String sessionId) {
        return false;
    }

    public boolean changeGroup(String accountId, String oldGroup, String newGroup) {
        return false;
    }

    public void setPersonalMessage(String msg) {
    }

    public boolean checkPermission(String permission, boolean deny) {
        return false;
    }

    public boolean hasPermission(String accountId, String permission, boolean deny) {
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public boolean sendStyledMessage(String sessionId, String contactId, AttributeSet style) {
        return false;
    }

    public boolean sendStyledReply(String sessionId, String contactId, AttributeSet style) {
        return false;
    }

    // -------------------------------------------------------------------------
    // Protocol events

    public void onFileAccepted(TransferInfo transferInfo, File file) {
    }

    public void onFileRequest(TransferInfo transferInfo) {
    }

    public void onFileSent(String accountId, File file, String statusText) {
    }

    public boolean supportsStatus() {
        return true;
    }

    public boolean supportsPresence() {
        return true;
    }

    public void onStatusUpdate(String status) {
    }

    public void onFileOffered(TransferInfo transfer) {
        
    }

    public void onFileAccepted(TransferInfo transfer) {
        
    }

    public void onFileRejected(TransferInfo transfer) {
        
    }

}
