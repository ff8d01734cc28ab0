/*
 * Holds one messenger message for the UI. It can be built from user input, from a stored database
 * row (fromDbRow, loadMessage) or copied from another message. On load it decrypts and splits the
 * content; submitToServer and sendInstantMessage rebuild and encrypt it. Body and headers are held
 * either as a String or as a SoftReference. When a reference has been cleared, getMessageString
 * and getMessageHeaders refill it through persistMessage and MessageQuery. Recipients load lazily:
 * getRecipients, then loadRecipients, then loadRecipientsFromDb, then assignRecipients. The static
 * application field is read by most constructors and loaders, so it must be assigned before they
 * run.
 */
package app.messenger.ui;

import model.UserPreferences;
import client.attachment.Attachment;
import com.uvc.core.AbstractApplication;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;
import com.uvc.database.ResultSetInterface;
import com.uvc.message.AbstractMessageData;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.TimeZoneUtils;
import com.uvc.utils.UVCLogger;
import app.data.MessageQuery;
import client.core.GlobalPool;
import protocol.MessageBuffer;
import security.cipher.MessageCipher;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

public final class MessageData
  extends AbstractMessageData
  implements com.uvc.mail.Message
{
  public static final int FLAG_PLAIN_TEXT_A = 1;
  public static final int FLAG_PLAIN_TEXT_B = 2;
  public static final int FLAG_ENCRYPTED = 128;
  public static final int FLAG_SIGNED = 8;
  public static final int FLAG_BIT_5 = 32;
  public static final int FLAG_BIT_7 = 128;
  public static final int FLAG_BIT_9 = 512;
  public static final int FLAG_BIT_10 = 1024;
  public static final int FLAG_BIT_11 = 2048;
  /** Messages carrying flag bit 1 that were sent before this date are treated as read. */
  private static final GregorianCalendar cutoffCalendar = new GregorianCalendar(2011, 10, 1);
  /**
   * Set through setFolder by every constructor except the public one. getFolderKind,
   * getFolderUserCode and assignRecipients dereference it without a null check.
   */
  protected GroupFolderData folder;
  /**
   * Binary payload kept beside the text. setContent decrypts it when message flag bit 0x200 is
   * set. When flag bit 0x10 is set, isContentMissing treats a null value as missing content.
   */
  private byte[] messageBlob;
  /**
   * Derived in fromDbRow from flag bit 0x80 or 0x100, or from a recipient row in applyFlags. The
   * constructors that take no flag leave it false.
   */
  private boolean unread;
  /**
   * True only when the row had an expiry date and extended flag bit 0x8 was clear.
   */
  public boolean hasExpiry = false;
  public int itemCount;
  /** The e-mail account the message came by or goes out by; 0 for none. */
  public int accountId;
  /** Sizes in bytes of the mail as received and of its attachments. */
  public int bodySize;
  public int attachmentSize;
  /** The text a search finds the message by (body and headers), kept while it is held. */
  private String searchText;
  /**
   * Changed only through setDeleted; nothing shown here clears it on its own.
   */
  private boolean deleted;
  /** Whether the body may be dropped from memory once stored (it is read again when shown). */
  public boolean cacheBody;
  /**
   * Raw string taken from the row in fromDbRow, with null read as empty.
   */
  String categoryLinks;
  /**
   * When followUpFlags is nonzero and this note is still null, isContentMissing reports the
   * content as missing, so the note is loaded with the rest.
   */
  public String followUpNote;
  private Date m_FollowUpDate;
  /**
   * One shared folder instance used by every message that the stored-data constructor receives
   * without a folder.
   */
  static GroupFolderData defaultFolder = new GroupFolderData(0, 0, 0, "", 0, GroupFolderData.RecordType.DEFAULT);
  /**
   * The single destination user read from the row's destination code. getDestUserIDCode uses it
   * when recipients is null, and assignRecipients puts it first in the list.
   */
  private MessageRecipientData singleRecipient = null;
  /**
   * Must be assigned before any package constructor, fromDbRow, loadMessage or recipient loading
   * runs, since they all call through it.
   */
  static AbstractApplication application;

  /**
   * Passes everything to the base class and uses the value argument as bodySize. Folder stays null
   * here, so setFolder must be called before any folder-dependent method.
   */
  public MessageData(String subject, int messageFlags, int priority, String text1, String text2, int value, String text3, String text4, String text5, Date date1, Date date2, String text6, MessageRecipientData[] recipients1, MessageRecipientData[] recipients2, MessageRecipientData[] recipients3, Attachment[] attachments)
  {
    super(subject, messageFlags, priority, text1, text2, value, text3, text4, text5, date1, date2, text6, recipients1, recipients2, recipients3, attachments);
    this.folder = null;
    this.bodySize = value;
  }

  /**
   * Builds a new message authored by the current user. The sender is taken from the preference
   * data, and the sent date is the moment of construction.
   */
  MessageData(String subject, int cmd, int messageFlags, int priority, GroupFolderData folderData, String messageString, byte[] blob, MessageRecipientData[] recipients, int statusFlags)
  {
    this.subject = subject;
    this.messageFlags = messageFlags;
    this.priority = (byte)priority;
    this.cmd = cmd;
    this.sentDate = Calendar.getInstance().getTime();
    UserInfoData myUserInfoData = application.getUserPreferenceData().getMyUserInfoData();
    this.srcUserIDCode = myUserInfoData.getUserCode();
    this.from = new MessageRecipientData[] { new MessageRecipientData(0, myUserInfoData) };
    // Without a folder, a type-2 folder owned by the current user is made. setFolder then copies
    // its code, 0, into folderCode.
    if (folderData == null)
      folderData = new GroupFolderData(0, application.getGlobalPool().getUserIDCode(), 2, "", 0, GroupFolderData.RecordType.DEFAULT);
    this.recipients = recipients;
    // Stored as given, with no prefix stripping, decryption or MIME split, unlike setContent.
    setMessageString(messageString, false);
    this.statusFlags = statusFlags;
    setFolder(folderData);
    setMessageBlob(blob);
    // For command messages the given subject is discarded and a localized one chosen from cmd.
    if (isCommandMessage())
      assignSubjectFromCmd();
  }

  /**
   * Builds a message from stored data. from and srcUserIDCode are assigned before the subject is
   * decrypted, because resolveKey reads both to choose the key.
   */
  MessageData(String subject, int messageFlags, int priority, int cmd, int dbCode, Date sentDate, int srcUserIDCode, MessageRecipientData[] from, GroupFolderData folderData, String messageString, byte[] blob, MessageRecipientData[] recipients, int statusFlags, boolean unread, int followUpFlags)
  {
    this.messageFlags = messageFlags;
    this.priority = (byte)priority;
    this.cmd = cmd;
    this.DBCode = dbCode;
    this.sentDate = sentDate;
    this.srcUserIDCode = srcUserIDCode;
    this.from = from;
    this.recipients = recipients;
    this.statusFlags = statusFlags;
    this.unread = unread;
    this.followUpFlags = followUpFlags;
    if (folderData == null)
      folderData = defaultFolder;
    setFolder(folderData);
    if (isCommandMessage())
      assignSubjectFromCmd();
    else if ((messageFlags & 0x200) > 0)
    {
      // An empty subject is kept as it is instead of being passed to the cipher.
      if (subject.length() > 0)
        this.subject = MessageCipher.decryptString(subject, getSrcUserIDCode(), resolveKey(), 128);
      else
        this.subject = subject;
    }
    else
      this.subject = subject;
    // fromDbRow passes null here, so body, headers and blob stay empty until persistMessage loads
    // them.
    if (messageString != null)
      setContent(messageString, null, blob, false);
  }

  MessageData(String subject, int messageFlags, int destUserCode, String destName, int cmd, int dbCode, Date sentDate, int srcUserIDCode, MessageRecipientData[] from, GroupFolderData folderData, String messageString, byte[] blob, int statusFlags, boolean unread)
  {
    // Delegates with priority 0, no recipient array and follow-up flags 0.
    this(subject, messageFlags, 0, cmd, dbCode, sentDate, srcUserIDCode, from, folderData, messageString, blob, null, statusFlags, unread, 0);
    // Codes -1 and 0 both mean no single destination, so singleRecipient stays null.
    if ((destUserCode != -1) && (destUserCode != 0))
      this.singleRecipient = new MessageRecipientData(0, application.getMessengerModule().getUserInfoDataFromCode(destUserCode, destName));
  }

  /**
   * Maps the command code to a localized subject. Codes 102 and 105 share one text, and any code
   * outside 100 to 105 gets the generic request text; for example cmd 103 yields the
   * cancel-instance text.
   */
  private void assignSubjectFromCmd()
  {
    if (getCmd() == 100) {
      this.subject = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Add_Contact_Request");
    } else if (getCmd() == 101) {
      this.subject = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Add_Appointment_Request");
    } else if ((getCmd() == 102) || (getCmd() == 105)) {
      this.subject = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Change/Move_Appointment_Request");
    } else if (getCmd() == 103) {
      this.subject = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Cancel_Appointment_Instance_Request");
    } else if (getCmd() == 104) {
      this.subject = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Cancel_Appointment_Request");
    } else {
      this.subject = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message_Request");
    }
  }

  /**
   * Copy constructor. Arrays such as from, recipients, attachments and replyTo are shared by
   * reference, while the blob is copied byte by byte so each message owns its payload.
   */
  MessageData(MessageData source)
  {
    this.subject = source.subject;
    this.srcUserIDCode = source.srcUserIDCode;
    this.sentDate = source.sentDate;
    this.messageFlags = source.messageFlags;
    this.cmd = source.cmd;
    this.DBCode = source.DBCode;
    this.priority = source.priority;
    this.from = source.from;
    this.statusFlags = source.statusFlags;
    this.unread = source.unread;
    this.threadCode = source.threadCode;
    this.commandArgument = source.commandArgument;
    this.linkedCode = source.linkedCode;
    this.followUpFlags = source.followUpFlags;
    this.followUpNote = source.followUpNote;
    this.m_FollowUpDate = source.m_FollowUpDate;
    this.folder = source.folder;
    this.folderCode = source.folderCode;
    // The source text is already decrypted and split, so it goes straight to setMessageString. The
    // source's cached state is kept; reading it may first reload a cleared soft reference on the
    // source.
    setMessageString(source.getMessageString(0), source.isBodyCached());
    this.mimeString = source.mimeString;
    if (source.getMessageBlob() != null)
    {
      this.messageBlob = new byte[source.messageBlob.length];
      System.arraycopy(source.messageBlob, 0, this.messageBlob, 0, this.messageBlob.length);
    }
    this.recipients = source.recipients;
    this.attachments = source.attachments;
    this.replyTo = source.replyTo;
    this.extendedFlags = source.extendedFlags;
    this.receivedDate = source.receivedDate;
    this.extraData = source.extraData;
    this.singleRecipient = source.singleRecipient;
  }

  public void copyFrom(MessageData source)
  {
    // Flags are set first. The source text is already decrypted and split, so it is taken as is.
    // This message keeps its own headers and blob.
    setMessageFlags(source.getMessageFlags());
    // A null source body leaves this message's current body in place.
    if (source.getMessageString(0) != null)
      setMessageString(source.getMessageString(0), true);
    this.mimeString = source.mimeString;
    this.attachments = source.attachments;
    this.extendedFlags = source.extendedFlags;
    this.receivedDate = source.receivedDate;
    this.threadCode = source.threadCode;
    this.commandArgument = source.commandArgument;
  }

  @Override
  public String toString()
  {
    // Lists that render messages through toString show the subject.
    return getSubject();
  }

  /**
   * Returns the key used to decrypt this message's subject and content.
   */
  private int resolveKey()
  {
    // Starts from the current user's own private key.
    int key = ((UserPreferences)application.getUserPreferenceData()).getPrivateKey();
    // The sender's key is used only when the first sender has a real user code and the message did
    // not come from the current user. For example, a sender with code 42 while the current user is
    // 7 makes from[0]'s key the result.
    if ((this.from != null) && (this.from.length > 0) && (this.from[0].getUserCode() != -1) && (getSrcUserIDCode() != application.getGlobalPool().getUserIDCode()))
      key = this.from[0].getPrivateKey();
    return key;
  }

  /**
   * Prepares raw stored content before storing it. First the fixed prefix is stripped, then text
   * and blob are decrypted under bit 0x200, then the MIME header is split off under bit 0x400;
   * decryption must come before the split.
   */
  public void setContent(String messageString, String headers, byte[] blob, boolean cached)
  {
    String text = messageString;
    byte[] data = blob;
    if ((messageString != null) && (messageString.startsWith("MSGR10 ")))
      text = messageString.substring("MSGR10 ".length());
    if (((getMessageFlags() & 0x200) > 0) && (text != null))
    {
      text = MessageCipher.decryptString(text, getSrcUserIDCode(), resolveKey(), 128);
      // The blob is decrypted only when text is non-null, because this block runs only then.
      if (data != null)
        data = MessageCipher.decryptBytes(data, getSrcUserIDCode(), resolveKey(), 128);
    }
    // The MIME header precedes the body, separated by a carriage return
    if (((getMessageFlags() & 0x400) > 0) && (text != null))
    {
      // For example, "hdr\rbody" gives mimeString "hdr" and body "body". With no carriage return,
      // the whole text stays as the body and mimeString keeps its earlier value.
      int separator = text.indexOf(13);
      if (separator != -1)
      {
        this.mimeString = text.substring(0, separator);
        text = text.substring(separator + 1);
      }
    }
    // headers, like the text, is stored with the given cached choice, so a null argument also
    // replaces existing headers.
    setMessageString(text, cached);
    setMessageHeaders(headers, cached);
    setMessageBlob(data);
  }

  void setSourceUserCode(int srcUserIDCode)
  {
    this.srcUserIDCode = srcUserIDCode;
  }

  /**
   * A null folder throws at the type check.
   */
  public void setFolder(GroupFolderData folder)
  {
    this.folder = folder;
    // Type-5 folders keep the existing folderCode; fromDbRow and assignRecipients set it for them
    // instead.
    if (folder.getType() != 5)
      this.folderCode = folder.getFolderCode();
  }

  public GroupFolderData getFolder()
  {
    return this.folder;
  }

  public Date getFollowUpDate()
  {
    return this.m_FollowUpDate;
  }

  public void setFollowUpDate(Date followUpDate)
  {
    this.m_FollowUpDate = followUpDate;
  }

  Date getDisplayDate()
  {
    // Messages with no received date fall back to their sent date.
    if (this.receivedDate == null)
      return getSentDate();
    return this.receivedDate;
  }

  boolean isBodyCached()
  {
    // A body held as a plain String counts as not cached, and so does a null body.
    return (this.messageBody != null) && ((this.messageBody instanceof SoftReference));
  }

  public void setUnread(boolean unread)
  {
    this.unread = unread;
  }

  public boolean isUnread()
  {
    return this.unread;
  }

  public String getCategoryLinks()
  {
    return this.categoryLinks;
  }

  @Override
  public int getDestUserIDCode()
  {
    // A loaded recipient array takes precedence over the single recipient. -1 means no destination
    // is known.
    if (this.recipients != null)
      return super.getDestUserIDCode();
    if (this.singleRecipient != null)
      return this.singleRecipient.getUserCode();
    return -1;
  }

  public boolean isFromOtherUser()
  {
    // An outside sender (code -1) in an IMAP folder with a known sender is judged by address. In
    // the IMAP inbox it always counts as from another user; elsewhere only when the sender address
    // differs, ignoring case, from the folder URL.
    if ((getSrcUserIDCode() == -1) && (isFromUserInfoSet()) && (this.folder != null) && (this.folder.isIMAPFolder()))
      return (this.folder.isIMAPInboxFolder()) || (!getFrom()[0].getEmailAddress().equalsIgnoreCase(this.folder.getURL()));
    // Otherwise it counts as received when the sender is not the folder owner, or when it was sent
    // to the sender's own code. For example, sender 7, owner 7 and destination 7 gives true, while
    // destination 9 gives false.
    return (getSrcUserIDCode() != getFolderUserCode()) || (getSrcUserIDCode() == getDestUserIDCode());
  }

  /**
   * Returns the kind of folder the message sits in, used for queries and status bits.
   */
  public int getFolderKind()
  {
    // An explicit folder type always wins over the status bits.
    if (this.folder.getType() != 0)
      return this.folder.getType();
    if (!isFromOtherUser())
    {
      // For the user's own messages, the kind comes from status bits 0x300. For example,
      // statusFlags 0x2A0 masked with 0x300 is 0x200, which returns 3; with neither bit set the
      // result is 2. Received messages return 0.
      if ((this.statusFlags & 0x300) == 512)
        return 3;
      if ((this.statusFlags & 0x300) == 768)
        return 4;
      if ((this.statusFlags & 0x300) == 256)
        return 1;
      return 2;
    }
    return 0;
  }

  public boolean isOutbound()
  {
    // Any message from an outside sender (code -1) returns true here before the folder is looked
    // at.
    if (getSrcUserIDCode() == -1)
      return true;
    // Otherwise this needs folder kind 0 together with either folder code 0 or a message from
    // another user.
    return (getFolderKind() == 0) && ((getFolderCode() == 0) || (isFromOtherUser()));
  }

  public int getFolderUserCode()
  {
    return this.folder.getUserCode();
  }

  public boolean hasPlainTextMarker(int part)
  {
    // Only part 1 is checked for the marker; every other part reports true.
    if (part == 1)
    {
      String headers = getMessageHeaders();
      if ((headers != null) && (headers.indexOf("MSGR Plain-Text Message: ") != -1))
        return true;
      return false;
    }
    return true;
  }

  /**
   * Returns the text for the requested part, reloading it if its soft reference was cleared.
   */
  public String getMessageString(int part)
  {
    // Extended flag bit 0x8 suppresses content for every part.
    if ((this.extendedFlags & 0x8) > 0)
      return null;
    if ((isCommandMessage()) && (part == 2))
      return "";
    String text;
    // Part 1 prefers the plain text that follows the marker in the headers. For example, headers
    // ending in the marker then "hi" give "hi"; without the marker it falls through to the body.
    if (part == 1)
    {
      text = getMessageHeaders();
      if (text != null)
      {
        int markerIndex = text.indexOf("MSGR Plain-Text Message: ");
        if (markerIndex != -1)
          return text.substring(markerIndex + "MSGR Plain-Text Message: ".length());
      }
    }
    // The body is either a String or a SoftReference to one, so any non-String value is cast as a
    // reference.
    if ((this.messageBody != null) && (!(this.messageBody instanceof String)))
    {
      text = (String)((SoftReference)this.messageBody).get();
      if (text == null)
      {
        System.out.println("getMessageString SoftReference is Null. Attempting to retreive value again...");
        // After the reload, the method calls itself again only when content is no longer missing.
        // Otherwise the null read from the cleared reference is returned.
        persistMessage(part, false, false);
        if (!isContentMissing(part, false))
          return getMessageString(part);
      }
      return text;
    }
    return (String)this.messageBody;
  }

  public String getHeadersWithoutPlainText(boolean stripPlainText)
  {
    String headers = getMessageHeaders();
    // Everything from the marker on is cut away, so the plain-text copy kept in the headers is
    // dropped.
    if ((headers != null) && (stripPlainText))
    {
      int markerIndex = headers.indexOf("MSGR Plain-Text Message: ");
      if (markerIndex != -1)
        return headers.substring(0, markerIndex);
    }
    return headers;
  }

  /** The message as stored, as View Source shows it: its header lines, a blank line, its body. */
  public String getMessageSource()
  {
    String headers = getHeadersWithoutPlainText(true);
    // Without headers the body is returned alone.
    return headers == null ? getMessageString(0) : headers + "\r\n" + getMessageString(0);
  }

  /**
   * Follows the same scheme as getMessageString: extended bit 0x8 hides the headers, and a cleared
   * reference triggers a header reload before a single retry.
   */
  public String getMessageHeaders()
  {
    if ((this.extendedFlags & 0x8) > 0)
      return null;
    if ((this.messageHeaders != null) && (!(this.messageHeaders instanceof String)))
    {
      String headers = (String)((SoftReference)this.messageHeaders).get();
      if (headers == null)
      {
        System.out.println("m_MessageHeaders SoftReference is Null. Attempting to retreive value again...");
        persistMessage(0, true, false);
        if (!isContentMissing(0, true))
          return getMessageHeaders();
      }
      return headers;
    }
    return (String)this.messageHeaders;
  }

  /**
   * Reads recipients packed by a sender's buildRecipientStrings. It decrypts with the same key 0
   * and mode 4 that sendInstantMessage uses to encrypt the packed blob.
   */
  void parseRecipientBlob(byte[] blob)
  {
    if (blob == null)
      return;
    byte[] decrypted = MessageCipher.decryptBytes(blob, getSrcUserIDCode(), 0, 4);
    ArrayList recipientList = new ArrayList();
    String[][] entriesByType = new String[10][];
    // Only types 0, 1, 5 and 6 are extracted, and they are added in ascending type order.
    entriesByType[0] = MessageBuffer.extractStrings(0, decrypted);
    entriesByType[1] = MessageBuffer.extractStrings(1, decrypted);
    entriesByType[5] = MessageBuffer.extractStrings(5, decrypted);
    entriesByType[6] = MessageBuffer.extractStrings(6, decrypted);
    for (int type = 0; type < entriesByType.length; type++)
      if (entriesByType[type] != null)
        for (int index = 0; index < entriesByType[type].length; index++)
        {
          // Types below 5 hold "userCode<TAB>name" and resolve to messenger users. The others hold
          // "userCode<TAB>contactCode<TAB>name". Non-numeric codes parse as 0, so "42<TAB>Ann" of
          // type 1 gives user 42.
          String[] fields = StringUtils.split(entriesByType[type][index], '\t');
          MessageRecipientData recipient;
          if (type < 5)
            recipient = new MessageRecipientData(type, application.getMessengerModule().getUserInfoDataFromCode(NumberUtils.parseInt(fields[0], 0), fields[1]));
          else
            recipient = new MessageRecipientData(type, NumberUtils.parseInt(fields[0], 0), NumberUtils.parseInt(fields[1], 0), fields[2]);
          recipientList.add(recipient);
        }
    // Replaces any recipients already set.
    setRecipients((MessageRecipientData[])recipientList.toArray(new MessageRecipientData[recipientList.size()]));
  }

  public void loadRecipients()
  {
    // When flag bit 0x40 is clear and a destination exists, the single recipient suffices and no
    // query runs; otherwise recipients come from the database. A null singleRecipient leaves
    // recipients unchanged.
    if (((getMessageFlags() & 0x40) <= 0) && (getDestUserIDCode() != -1))
    {
      if (this.singleRecipient != null)
        setRecipients(new MessageRecipientData[] { this.singleRecipient });
    }
    else
      loadRecipientsFromDb();
  }

  public MessageRecipientData[] getRecipients()
  {
    // Loads recipients lazily, and only for stored messages (nonzero DBCode).
    if (this.recipients == null)
    {
      if (getDBCode() != 0)
        loadRecipients();
      // If loading found nothing, an empty array is stored so callers never receive null and the
      // load is not retried.
      if (this.recipients == null)
        this.recipients = new MessageRecipientData[0];
      else
        UVCLogger.log("getRecipients was Null. retreived value again... " + getDBCode());
    }
    return this.recipients;
  }

  private void loadRecipientsFromDb()
  {
    ArrayList records = new ArrayList();
    // Query mode 1 selects the recipient rows for this message's code within its folder kind,
    // folder and owner.
    ResultSetInterface resultSet = new MessageQuery(1, getFolderKind(), getFolderCode(), getFolderUserCode(), false, Integer.toString(getDBCode()), application).execute();
    // A null result set still reaches assignRecipients with an empty list. That leaves only the
    // single recipient, or nothing for outside senders.
    if (resultSet != null)
    {
      while (resultSet.moveNext())
      {
        RecipientRecord record = RecipientRecord.fromResultSet(resultSet);
        if (record != null)
          records.add(record);
      }
      resultSet.close();
    }
    assignRecipients(records);
  }

  public byte[] getMessageBlob()
  {
    return this.messageBlob;
  }

  void setMessageBlob(byte[] messageBlob)
  {
    this.messageBlob = messageBlob;
  }

  @Override
  public boolean isContentMissing(int part, boolean headers)
  {
    // Content counts as missing in three cases: follow-up data is set but the note is absent, flag
    // bit 0x10 expects a blob that is null, or the base class reports missing text.
    return ((this.followUpFlags != 0) && (this.followUpNote == null)) || ((this.messageBlob == null) && ((getMessageFlags() & 0x10) > 0)) || (super.isContentMissing(part, headers));
  }

  /**
   * Passes this message to MessageQuery.loadInto to refill its stored content. getMessageString
   * and getMessageHeaders rely on this before they recheck isContentMissing.
   */
  public void persistMessage(int part, boolean headers, boolean forceReload)
  {
    // The modes are 1 for a forced reload, 2 for a server message when headers or part 1 are
    // wanted, and 0 otherwise.
    int mode = 0;
    if (forceReload)
      mode = 1;
    else if ((isServerMessage()) && ((headers) || (part == 1)))
      mode = 2;
    new MessageQuery(mode, getDBCode(), getFolderUserCode(), getFolderCode(), isServerMessage(), application).loadInto(this);
  }

  /** The replied bit (8) of the message flags: nonzero once the message was answered. */
  int getReplyStatus()
  {
    return getMessageFlags() & 0x8;
  }

  int getFollowUpStatus()
  {
    // The low three bits are the status index; buildFollowUpLabel uses the same index into its
    // status texts.
    return this.followUpFlags & 0x7;
  }

  boolean isFollowUpDue()
  {
    // Bit 0x80 makes the follow-up due regardless of date. Otherwise it is due only when the flags
    // equal exactly 1 and the date has passed. For example, 0x81 is always due, while 2 is never
    // due.
    return ((this.followUpFlags & 0x80) > 0) || ((this.followUpFlags == 1) && (this.m_FollowUpDate != null) && (this.m_FollowUpDate.before(Calendar.getInstance().getTime())));
  }

  /**
   * Builds an HTML label from status text, encoded note and date, laid out right-aligned for
   * right-to-left locales. It returns an empty string when followUpFlags is zero or negative.
   */
  String buildFollowUpLabel()
  {
    if (this.followUpFlags > 0)
    {
      StringBuilder builder = new StringBuilder("<html>");
      if (LocaleUtils.getComponentOrientation().isLeftToRight())
        builder.append("<p>");
      else
        builder.append("<p align=\"right\">");
      // Status indexes past the end of the localized array are left out instead of throwing.
      if ((this.followUpFlags & 0x7) < resources.LocaleBundles.getStringArray("FollowUpStatusText").length)
        builder.append(resources.LocaleBundles.getStringArray("FollowUpStatusText")[(this.followUpFlags & 0x7)]);
      if ((this.followUpNote != null) && (this.followUpNote.length() > 0))
        builder.append(": ").append(com.uvc.text.html.HtmlEncoder.encode(this.followUpNote));
      if (this.m_FollowUpDate != null)
      {
        // Fields 11 and 12 are hour of day and minute; their test chooses between a date-only
        // format and a date-time format.
        Calendar calendar = new GregorianCalendar(1970, 1, 1);
        calendar.setTime(this.m_FollowUpDate);
        DateFormat format;
        // A follow-up at midnight is shown as a date only
        if ((calendar.get(11) == 0) && (calendar.get(12) == 0))
          format = LocaleUtils.getDateFormat(0);
        else
          format = LocaleUtils.getDateTimeFormat(0);
        builder.append("<br>").append(LocaleUtils.getString("Resources/LocaleInfo", "Follow_up_date:")).append(" <b>").append(format.format(this.m_FollowUpDate)).append("</b>");
      }
      builder.append("</p></html>");
      return builder.toString();
    }
    return "";
  }

  /**
   * Loads one stored message by code for a user, or returns null when no row matches or the row
   * fails to parse.
   */
  static MessageData loadMessage(MessageController controller, int messageCode, int userCode)
  {
    MessageData message = null;
    // Query mode 4 selects the message row by code; only the first row is used.
    ResultSetInterface resultSet = new MessageQuery(4, 0, userCode, Integer.toString(messageCode), application).execute();
    if (resultSet != null)
    {
      if (resultSet.moveNext())
      {
        // Load mode 1 is passed, but fromDbRow ignores that argument and receives no folder, so it
        // makes a plain one for the row's folder code.
        message = fromDbRow(resultSet, null, userCode, 1, null);
        if (message != null)
        {
          message.loadRecipients();
          // The body is fetched only when none is held and extended bit 0x8 does not mark the
          // content as withheld.
          if ((message.messageBody == null) && ((message.extendedFlags & 0x8) == 0))
            message.persistMessage(0, false, false);
        }
      }
      resultSet.close();
      // Folder code 0 skips the lookup. When the controller knows the folder, its full data
      // replaces the placeholder built by fromDbRow.
      if ((message != null) && (controller != null) && (message.getFolderCode() != 0))
      {
        FolderNode folderInfo = controller.findFolder(userCode, message.getFolderCode());
        if (folderInfo != null)
          message.setFolder(folderInfo.getFolderData());
      }
    }
    return message;
  }

  /**
   * Builds recipients and reply-to addresses from recipient rows. Matching rows are removed from
   * the shared list, so one list can serve several messages in turn.
   */
  void assignRecipients(ArrayList records)
  {
    ArrayList recipientList = new ArrayList();
    ArrayList replyToList = new ArrayList();
    // The single recipient goes first, except for outside senders (code -1).
    if ((getSrcUserIDCode() != -1) && (this.singleRecipient != null))
      recipientList.add(this.singleRecipient);
    Iterator iterator = records.iterator();
    while (iterator.hasNext())
    {
      RecipientRecord record = (RecipientRecord)iterator.next();
      // Rows belonging to other messages are left in the list for their own message.
      if (record.recordId != getDBCode())
        continue;
      iterator.remove();
      // For messages from another user, rows of types 2, 7 and 12 are dropped entirely.
      if ((isFromOtherUser()) && (((record.recipientType == 2) || (record.recipientType == 7) || (record.recipientType == 12))))
        continue;
      // In type-5 folders, the owner's own user row supplies the folder code. In other folders,
      // the owner's row for this folder supplies the per-user read and status bits through
      // applyFlags.
      if (this.folder.getType() == 5)
      {
        if ((record.recipientType < 5) && (record.contactCode == this.folder.getUserCode()))
          setFolderCode(record.userCode);
      }
      else if ((record.contactCode == this.folder.getUserCode()) && (record.userCode == this.folder.getFolderCode()))
        applyFlags(record.typeFlags);
      // The destination user is already present as the single recipient and is not added twice.
      if ((record.recipientType < 5) && (record.contactCode == getDestUserIDCode()))
        continue;
      // Bit 0x10000 marks messages with more than the single recipient. submitToServer maps it to
      // 64 and sendInstantMessage uses it to include recipient strings.
      this.messageFlags |= 65536;
      if (record.recipientType < 5)
      {
        UserInfoData userInfoData = application.getMessengerModule().getUserInfoDataFromCode(record.contactCode, record.name);
        MessageRecipientData userRecipient = new MessageRecipientData(record.recipientType, userInfoData);
        // contains relies on MessageRecipientData equality, so duplicate rows add one entry.
        if (!recipientList.contains(userRecipient))
          recipientList.add(userRecipient);
      }
      else
      {
        MessageRecipientData addressRecipient = new MessageRecipientData(record.recipientType, record.rowFlags, record.contactCode, record.name);
        // Type 15 rows are reply-to addresses, kept apart from recipients.
        if (record.recipientType == 15)
        {
          if (!replyToList.contains(addressRecipient))
            replyToList.add(addressRecipient);
        }
        else if (!recipientList.contains(addressRecipient))
          recipientList.add(addressRecipient);
      }
    }
    // Sorting uses the recipients' natural order.
    if (recipientList.size() > 1)
      Collections.sort(recipientList);
    setRecipients((MessageRecipientData[])recipientList.toArray(new MessageRecipientData[recipientList.size()]));
    if (replyToList.size() > 0)
      setReplyTo((MessageRecipientData[])replyToList.toArray(new MessageRecipientData[replyToList.size()]));
  }

  /**
   * Builds a message from one row. Columns are read strictly in select order, so this sequence
   * must match the query's column list; loadMode is never read.
   */
  public static MessageData fromDbRow(ResultSetInterface resultSet, GroupFolderData folderData, int userCode, int loadMode, MessageRecipientData knownRecipient)
  {
    try
    {
      int column = 0;
      int messageCode = resultSet.getLong(column++);
      int sourceUserCode = resultSet.getLong(column++);
      int destUserCode = resultSet.getLong(column++);
      int command = resultSet.getLong(column++);
      Date sentDate = resultSet.getDate(column++);
      String subject = resultSet.getStringNoNull(column++);
      String senderNames = resultSet.getStringNoNull(column++);
      short rawFlags = resultSet.getShort(column++);
      short statusFlags = resultSet.getShort(column++);
      int folderCode = resultSet.getLong(column++);
      short priority = resultSet.getShort(column++);
      int linkedCode = resultSet.getLong(column++);
      String sourceReference = resultSet.getString(column++);
      String categoryLinks = resultSet.getStringNoNull(column++);
      // This column is read only to advance the index and is discarded.
      resultSet.getStringNoNull(column++);
      int threadCode = resultSet.getLong(column++);
      int commandArgument = resultSet.getLong(column++);
      short extendedFlags = resultSet.getShort(column++);
      Date receivedDate = resultSet.getDate(column++);
      int itemCount = resultSet.getLong(column++);
      Date expiryDate = resultSet.getDate(column++);
      short followUpFlags = resultSet.getShort(column++);
      String referenceText = resultSet.getString(column++);
      short recipientFlags = resultSet.getShort(column++);
      String externalReference = resultSet.getString(column++);
      Date serverDate = resultSet.getDate(column++);
      String destName = resultSet.getStringNoNull(column++);
      int accountCode = resultSet.getLong(column++);
      // A user code of 0 means the row carries the owner's code in one extra trailing column.
      if (userCode == 0)
        userCode = resultSet.getLong(column++);
      int flags = 0;
      // Raw bit 0x40 becomes bit 0x10000 (several recipients); submitToServer maps it back.
      if ((rawFlags & 0x40) > 0)
        flags |= 65536;
      // Raw bit 1 on a message sent before the cutoff adds bit 0x80, so such messages load as
      // read. For example, raw 0x41 on an old message gives 0x100C1.
      if (((rawFlags & 0x1) > 0) && (sentDate.before(cutoffCalendar.getTime())))
        flags |= 128;
      flags |= rawFlags;
      GregorianCalendar calendar = new GregorianCalendar();
      // Dates stored in GMT are shifted to the local time zone
      if ((flags & 0x2000) > 0)
      {
        calendar.setTime(sentDate);
        // Field 12 is minutes, so the date moves by the local offset from GMT at that moment.
        calendar.add(12, TimeZoneUtils.getOffsetMinutes(TimeZone.getDefault().getID(), "GMT", calendar));
        sentDate = calendar.getTime();
      }
      if (receivedDate != null)
      {
        // Received dates are always shifted, whatever bit 0x2000 says.
        calendar.setTime(receivedDate);
        calendar.add(12, TimeZoneUtils.getOffsetMinutes(TimeZone.getDefault().getID(), "GMT", calendar));
        receivedDate = calendar.getTime();
      }
      else if (sourceUserCode != userCode)
      {
        // A message from someone else with no received date takes the server's date converted to
        // local time.
        receivedDate = application.getGlobalPool().convertServerTimeToLocalTime(serverDate).getTime();
      }
      if (folderData == null)
      {
        folderData = new GroupFolderData(0, userCode, 0, "", 0, GroupFolderData.RecordType.DEFAULT);
        folderData.setFolderCode(folderCode);
      }
      MessageRecipientData[] senders;
      // When both codes are real users, a single sender is resolved. knownRecipient is reused when
      // its code matches, which avoids another lookup.
      if ((sourceUserCode != -1) && (destUserCode != -1))
      {
        senders = new MessageRecipientData[] { (knownRecipient != null) && (sourceUserCode == knownRecipient.getUserCode()) ? knownRecipient : new MessageRecipientData(0, application.getMessengerModule().getUserInfoDataFromCode(sourceUserCode, senderNames)) };
      }
      else
      {
        // Otherwise the sender names are split on semicolons into address senders of type 5. An
        // empty name string still gives one blank sender.
        String[] names = StringUtils.split(senderNames, ';');
        if (names.length == 0)
          names = new String[] { "" };
        senders = new MessageRecipientData[names.length];
        for (int index = 0; index < names.length; index++)
          senders[index] = new MessageRecipientData(5, 0, 0, names[index]);
      }
      // Content arrives as null, so the body stays unloaded until persistMessage runs.
      MessageData message = new MessageData(subject, flags, priority, command, messageCode, sentDate, sourceUserCode, senders, folderData, null, null, null, statusFlags, false, followUpFlags);
      if ((destUserCode != -1) && (destUserCode != 0))
        message.singleRecipient = ((knownRecipient != null) && (destUserCode == knownRecipient.getUserCode()) ? knownRecipient : new MessageRecipientData(0, application.getMessengerModule().getUserInfoDataFromCode(destUserCode, destName)));
      // A type-5 folder keeps its own folder code, so the row's code is set directly.
      if (folderData.getType() == 5)
        message.folderCode = folderCode;
      message.accountId = accountCode;
      message.categoryLinks = categoryLinks;
      message.linkedCode = linkedCode;
      message.sourceReference = sourceReference;
      message.uid = externalReference;
      message.threadCode = threadCode;
      message.commandArgument = commandArgument;
      message.extendedFlags = extendedFlags;
      message.receivedDate = receivedDate;
      message.itemCount = itemCount;
      message.referenceText = referenceText;
      message.hasExpiry = ((expiryDate != null) && ((extendedFlags & 0x8) == 0));
      // Type-5 folders carry no follow-up flags.
      if (folderData.getType() == 5)
        message.followUpFlags = 0;
      else if ((sourceUserCode == userCode) || (destUserCode == userCode))
      {
        // In an inbox-like folder (type 0, and code 0 or a received message), only messages
        // received by this user in that same folder get an unread state, taken from bit 0x80. Own
        // messages there stay marked read.
        if ((folderData.getType() == 0) && ((folderData.getFolderCode() == 0) || (message.isFromOtherUser())))
        {
          if ((message.isFromOtherUser()) && (destUserCode == userCode) && (message.getFolderCode() == folderData.getFolderCode()))
            message.unread = ((message.getMessageFlags() & 0x80) == 0);
        }
        else
          message.unread = ((message.getMessageFlags() & 0x100) == 0);
      }
      else
        message.applyFlags(recipientFlags);
      // When the user is neither sender nor destination, the row's per-recipient flags decide the
      // read and status bits.
      return message;
    }
    catch (Throwable throwable)
    {
      // Any failure while reading the row is logged, and the method returns null.
      UVCLogger.logError(throwable, "MessageData.parseDbData: " + throwable, true);
    }
    return null;
  }

  private void applyFlags(int flags)
  {
    // Unread means bit 0x80 is clear, except old messages with bit 1, which count as read.
    this.unread = ((flags & 0x80) == 0);
    if ((this.unread) && ((flags & 0x1) > 0) && (getSentDate().before(cutoffCalendar.getTime())))
      this.unread = false;
    // -41 clears message bits 8 and 32, and -3585 clears extended bits 0x200, 0x400 and 0x800. The
    // lines below copy those bits from flags, so afterwards they match flags exactly.
    this.messageFlags &= -41;
    this.extendedFlags &= -3585;
    if ((flags & 0x8) > 0)
      this.messageFlags |= 8;
    if ((flags & 0x20) > 0)
      this.messageFlags |= 32;
    if ((flags & 0x200) > 0)
      this.extendedFlags |= 512;
    if ((flags & 0x400) > 0)
      this.extendedFlags |= 1024;
    if ((flags & 0x800) > 0)
      this.extendedFlags |= 2048;
  }

  /** An e-mail: from an outside sender, or going out by an e-mail account. */
  public boolean isEmail()
  {
    return (this.srcUserIDCode == -1) || (this.accountId != 0);
  }

  public boolean isDeleted()
  {
    return this.deleted;
  }

  public void setDeleted(boolean deleted)
  {
    this.deleted = deleted;
  }

  /** True when every attachment of the message is in a file on this computer. */
  public boolean hasLocalAttachments()
  {
    // A message without attachments returns false.
    if ((this.attachments == null) || (this.attachments.length == 0))
      return false;
    for (int i = 0; i < this.attachments.length; i++)
      if ((this.attachments[i].getLocalPath() == null) || (!new java.io.File(this.attachments[i].getLocalPath()).exists()))
        return false;
    return true;
  }

  /** Sets (or, with append, extends) the text a search finds the message by. */
  public void updateSearchText(String text, boolean append)
  {
    if (text == null)
      return;
    // Text is lowercased, and with append it joins the earlier text after a newline. For example,
    // "Foo" followed by "BAR" appended gives "foo\nbar". Null input changes nothing.
    this.searchText = (append) && (this.searchText != null) ? this.searchText + '\n' + text.toLowerCase() : text.toLowerCase();
  }

  /** Adds the headers to the text a search finds the message by. */
  public void indexHeaders(String headers, boolean append)
  {
    updateSearchText(headers, append);
  }

  /**
   * Stores the message through MessageQuery.submit. It returns false when the submit fails, and
   * also when anything throws, since the error is logged instead of propagated.
   */
  public boolean submitToServer(GlobalPoolInterface globalPool, boolean markSent, boolean notify, int key)
  {
    boolean result = false;
    try
    {
      getMessageBlob();
      String subject = getSubject();
      // Command messages go out with an empty subject; the receiver rebuilds it from cmd.
      if (isCommandMessage())
        subject = "";
      String messageString = getMessageString(0);
      // Rejoins the MIME header and body with a carriage return, the reverse of the split in
      // setContent.
      if ((getMessageFlags() & 0x400) > 0)
        messageString = this.mimeString + '\r' + messageString;
      if ((getMessageFlags() & 0x200) > 0)
      {
        // Uses the caller's key with mode 0, whereas loading decrypts with mode 128.
        subject = MessageCipher.encryptString(subject, globalPool.getUserIDCode(), key, 0);
        messageString = MessageCipher.encryptString(messageString, globalPool.getUserIDCode(), key, 0);
      }
      int flags = getMessageFlags();
      if ((flags & 0x10000) > 0)
        flags |= 64;
      // Only status bits 0x10 and 0x20 survive. With bits 0x300 cleared, getFolderKind now takes
      // kinds 1, 3 and 4 only from the folder type.
      this.statusFlags &= 48;
      if (getFolderKind() == 3)
        this.statusFlags |= 512;
      else if (getFolderKind() == 4)
        this.statusFlags |= 768;
      else if (getFolderKind() == 1)
        this.statusFlags |= 256;
      // markSent adds bit 256 unless the folder kind is 3 or 4.
      if ((markSent) && (getFolderKind() != 3) && (getFolderKind() != 4))
        flags |= 256;
      // A DBCode of 0 marks the message as new to the database.
      result = MessageQuery.submit(globalPool, this, subject, messageString, flags, getDBCode() == 0, notify, false);
    }
    catch (Throwable throwable)
    {
      UVCLogger.logError(throwable, "UserMessage failed: " + throwable, false);
    }
    return result;
  }

  public void setFlagged(boolean flagged)
  {
    // Flagging uses bit 2 unless isOutbound returns true, which selects bit 4. -3 and -5 clear
    // those bits. isFlagged reads whichever bit matches isOutbound at the moment it is called.
    if (flagged)
    {
      if (!isOutbound())
        this.statusFlags |= 2;
      else
        this.statusFlags |= 4;
    }
    else if (!isOutbound())
      this.statusFlags &= -3;
    else
      this.statusFlags &= -5;
  }

  public boolean isFlagged()
  {
    if (!isOutbound())
      return (this.statusFlags & 0x2) > 0;
    return (this.statusFlags & 0x4) > 0;
  }

  /**
   * Packs recipients into one array of strings per type, the layout that parseRecipientBlob reads
   * back. Recipient types must fall in 0 to 14.
   */
  String[][] buildRecipientStrings()
  {
    int[] countByType = new int[15];
    // The first pass counts valid recipients per type, so each row can be sized exactly. This
    // reads the field directly, so recipients must be non-null.
    for (int i = 0; i < this.recipients.length; i++)
      if (this.recipients[i].isValidRecipient())
        countByType[this.recipients[i].getRecipientType()] += 1;
    String[][] entriesByType = new String[15][];
    for (int i = 0; i < 15; i++)
      entriesByType[i] = new String[countByType[i]];
    int[] filledByType = new int[15];
    for (int i = 0; i < this.recipients.length; i++)
      if (this.recipients[i].isValidRecipient())
      {
        int type = this.recipients[i].getRecipientType();
        // Messenger users are written as "code<TAB>name", and other recipients as
        // "code<TAB>contactCode<TAB>text".
        if (this.recipients[i].isUVCRecipient())
          entriesByType[type][filledByType[type]] = (Integer.toString(this.recipients[i].getUserCode()) + '\t' + this.recipients[i].getName());
        else
          entriesByType[type][filledByType[type]] = (Integer.toString(this.recipients[i].getUserCode()) + '\t' + Integer.toString(this.recipients[i].getContactCode()) + '\t' + this.recipients[i].toString(true));
        filledByType[type] += 1;
      }
    return entriesByType;
  }

  /**
   * Sends the message as a live packet with command 200 over the pool's connection. It is
   * encrypted with the current user's own private key when flag bit 0x200 is set.
   */
  public boolean sendInstantMessage(GlobalPool globalPool, UserPreferences preferences, int extraFlags)
  {
    byte[] blob = getMessageBlob();
    String subject = getSubject();
    if (isCommandMessage())
      subject = "";
    String messageString = getMessageString(0);
    if ((getMessageFlags() & 0x400) > 0)
      messageString = this.mimeString + '\r' + messageString;
    if ((getMessageFlags() & 0x200) > 0)
    {
      subject = MessageCipher.encryptString(subject, globalPool.getUserIDCode(), preferences.getPrivateKey(), 0);
      messageString = MessageCipher.encryptString(messageString, globalPool.getUserIDCode(), preferences.getPrivateKey(), 0);
      // The blob is encrypted with mode 2, unlike the text, which uses mode 0.
      if (blob != null)
        blob = MessageCipher.encryptBytes(blob, globalPool.getUserIDCode(), preferences.getPrivateKey(), 2);
    }
    // The mask clears flag bits 0 to 8 before extraFlags is added. For example, flags 0x10389 with
    // extra 1 gives 0x10201.
    int flags = getMessageFlags() & 0xFFFFFE00 | extraFlags;
    // Extended bit 2 is carried as packet bit 0x40000.
    if ((this.extendedFlags & 0x2) > 0)
      flags |= 262144;
    // Only status bits 0x30 travel in the packet.
    MessageBuffer packet = new MessageBuffer(subject, preferences.displayName, globalPool.getUserIDCode(), getDestUserIDCode(), getCmd(), this.commandArgument, (byte)getPriority(), (byte)(this.statusFlags & 0x30), flags, 16);
    packet.setMessageCode(getDBCode());
    if ((getMessageFlags() & 0x10000) > 0)
    {
      packet.setRecipientStrings(buildRecipientStrings());
      // The recipients blob is encrypted with key 0 and mode 4, matching the decryption in
      // parseRecipientBlob.
      if (packet.recipientsBlob != null)
        packet.recipientsBlob = MessageCipher.encryptBytes(packet.recipientsBlob, getSrcUserIDCode(), 0, 4);
      else
        UVCLogger.log("MessagePacket.RecipientsBlob = null in sendInstantMessage!");
    }
    boolean sent;
    // A blob selects the send call that carries the payload and its length.
    if (blob != null)
      sent = globalPool.getConnection().sendMessageWithBlob(200, messageString, false, blob, blob.length, packet, true);
    else
      sent = globalPool.getConnection().sendMessage(200, messageString, false, packet, true);
    return sent;
  }
}
