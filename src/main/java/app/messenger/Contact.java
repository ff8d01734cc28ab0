/*
 * Models one messenger contact: its identity (handle, nickname, display name, ids), a status plus
 * a status code whose low values are presence codes 55 to 60 and whose high byte holds an approval
 * state, bit flags, and a lazily built list of detail entries. The setters for status, handle,
 * nickname and media state call updateStatus or refreshDisplayText, which rebuild the status icon
 * and the cached label that toString returns. Status icons come either from the static defaults
 * set by loadStatusIcons or from the fields of the assigned AbstractIMClient. Avatars load later
 * through IconLoadTask into cachedIcon, which updateStatus clears.
 */
package app.messenger;

import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.EmailInfoData;
import com.uvc.data.UserInfoData;
import com.uvc.text.html.HtmlEncoder;
import com.uvc.ui.EditableItem;
import com.uvc.gui.icons.IconLoader;
import com.uvc.ui.image.IconScaler;
import com.uvc.utils.LocaleUtils;

import app.im.AbstractIMClient;
import app.im.ChatGroup;
import app.messenger.ui.ContactImage;
import app.messenger.ui.AvatarLoader;

import contacts.ContactDetailEntry;
import contacts.ContactEntry;

import java.awt.Font;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class Contact
  implements EditableItem
{
  public static final short FLAG_DETAILS_LOADED = 1;
  public static final short FLAG_EMAIL_PRESENT = 2;
  public static final short FLAG_HIDDEN = 64;
  public static final short FLAG_BLOCKED = 128;
  public static final int LOCATION_MOBILE = 0;
  public static final int LOCATION_HOME = 1;
  public static final int LOCATION_BUSINESS = 2;
  public static final int LOCATION_OTHER = 3;
  public static ImageIcon AVAILABLE_ICON;
  public static ImageIcon AWAY_ICON;
  public static ImageIcon BUSY_ICON;
  public static ImageIcon OFFLINE_ICON;
  /**
   * When true, updateStatus uses the static icons below even if an icon set is assigned, and the
   * offline and contact icons stay null.
   */
  static boolean useDefaultIcons = true;
  /**
   * Fonts that ContactTreeNode picks by status; they stay null until assigned elsewhere.
   */
  static Font onlineFont;
  static Font hiddenFont;
  static Font customFont;
  // indexed by statusCode - 55
  static final String[] PRESENCE_SUFFIXES = { "", "(Away)", "(Busy)", "", "(Away)", "" };
  static final String[] PRESENCE_LABELS = { "(Online)", "(Away)", "(Busy)", "(Invisible)", "(Away_Idle)", "(Custom)" };
  // indexed by the approval state in the high byte of statusCode
  static final String[] APPROVAL_LABELS = { "", "(Requesting_Approval)", "(Denied)", "(Hiding_From)", "(Pre-Approved)", "(Blocked)" };
  private int sourceId;
  /**
   * Presence code in the low range (55 to 60 index PRESENCE_SUFFIXES and PRESENCE_LABELS) combined
   * with an approval state in bits 8 to 15.
   */
  int statusCode;
  private short flags;
  short extraFlags;
  private String handle;
  /**
   * Cached label returned by toString; only refreshDisplayText writes it, so a change that skips
   * that method leaves the label stale.
   */
  private String displayLabel = "";
  private String nickname;
  private short nameType;
  private String displayName;
  private int userId;
  private short groupIndex;
  private int sortIndex;
  /**
   * Created on first add; every access except the tooltip loop locks on the list itself.
   */
  private ArrayList detailEntries;
  private short status;
  private short videoState;
  private short audioState;
  private int connectionCount;
  private Icon currentIcon;
  boolean hasDetailEntries;
  /**
   * Per-location visibility bits read by updateDetails: for mobile, bit 0x2 keeps phones; for home
   * and business, bit 0x1 keeps phones and bit 0x2 keeps the email.
   */
  short mobileFlags;
  short homeFlags;
  short businessFlags;
  short otherFlags;
  /**
   * Holds either an Icon or a SoftReference to one, which the garbage collector may empty;
   * IconLoadTask fills it and updateStatus resets it to null.
   */
  Object cachedIcon;
  /**
   * Supplies the non-default status icons, and a ChatGroup instance here also changes
   * getIdentifier and the tree icon.
   */
  private AbstractIMClient iconSet;
  public static final int STATUS_CUSTOM = 5;
  public static final int STATUS_HIDDEN = 6;

  Contact(String handle, int userId)
  {
    // Flag value 64 is FLAG_HIDDEN, so contacts built here show no status icon until their flags
    // change.
    this(0, userId, handle, "", null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 64, null);
  }

  Contact(String handle, int status, AbstractIMClient client)
  {
    this(0, 0, handle, "", null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, status, 64, client);
  }

  public Contact(String name, String handle, int status, int flags, int extraFlags, AbstractIMClient iconSet)
  {
    this(0, 0, handle, name, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, status, flags, iconSet);
    this.extraFlags = (short)extraFlags;
  }

  public Contact(int sourceId, String handle, String displayName, String nickname, int statusCode, AbstractIMClient iconSet)
  {
    // Status 5 is STATUS_CUSTOM and flags start at zero, so the label takes the form "handle -
    // nickname (presence)".
    this(sourceId, 0, handle, displayName, nickname, 0, statusCode, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, iconSet);
  }

  public Contact(int sourceId, int userId, String handle, String displayName, String nickname, int nameType, int statusCode, int groupIndex, int connectionCount, int videoState, int audioState, int mobileFlags, int homeFlags, int businessFlags, int otherFlags, int status, int flags, AbstractIMClient iconSet)
  {
    this.handle = handle;
    this.nickname = nickname;
    this.nameType = (short)nameType;
    this.displayName = displayName;
    this.sourceId = sourceId;
    this.userId = userId;
    this.groupIndex = (short)groupIndex;
    this.connectionCount = connectionCount;
    this.flags = (short)flags;
    this.videoState = (short)videoState;
    this.audioState = (short)audioState;
    this.mobileFlags = (short)mobileFlags;
    this.homeFlags = (short)homeFlags;
    this.businessFlags = (short)businessFlags;
    this.otherFlags = (short)otherFlags;
    // A null handle becomes empty before updateStatus runs, because getPreferredName calls
    // handle.equals.
    if (this.handle == null)
    {
      this.handle = "";
    }
    this.iconSet = iconSet;
    // Must come last: it reads every field set above to pick the icon and build the label.
    updateStatus(statusCode, status);
  }

  /**
   * Until this runs, the four statics are null, and while default icons are in use updateStatus
   * leaves every contact without an icon, because of the onlineIcon null check.
   */
  public static void loadStatusIcons(Class clazz, int size)
  {
    AVAILABLE_ICON = IconScaler.scale(new ImageIcon(clazz.getResource("/Icons/available.png")), size, size, true);
    AWAY_ICON = IconScaler.scale(new ImageIcon(clazz.getResource("/Icons/away.png")), size, size, true);
    BUSY_ICON = IconScaler.scale(new ImageIcon(clazz.getResource("/Icons/busy.png")), size, size, true);
    OFFLINE_ICON = IconScaler.scale(new ImageIcon(clazz.getResource("/Icons/offline.png")), size, size, true);
  }

  String getContactName()
  {
    ContactEntry contactName = findEntry(ContactInfoNodeData.ContactInfoNodeType.CONTACTNAME);
    // A CONTACTNAME detail entry wins over the nickname and handle rules of getPreferredName.
    String name = contactName != null ? contactName.toString() : getPreferredName();
    return name;
  }

  public UserInfoData toUserInfoData()
  {
    String name = getContactName();
    UserInfoData data = new UserInfoData(0, userId, null, name, getHandle(), getNickname(), getNameType(), getFullDisplayName(), 0, getStatusCode(), getGroupIndex(), getConnectionCount());
    data.setIcon(getCurrentIcon());
    return data;
  }

  Icon getCurrentIcon()
  {
    return currentIcon;
  }

  Icon loadIcon(AvatarLoader panel, int sourceId, Runnable callback)
  {
    // A cached avatar is returned at once; otherwise the load is scheduled with a 200 ms delay and
    // null is returned. IconLoadTask then stores the badged image in cachedIcon and runs the
    // callback, so the caller should ask again from that callback.
    Icon cached = getCachedIcon();
    if (cached != null)
    {
      return cached;
    }
    int iconKey = getUserId();
    // Contacts with the custom status (5) are keyed by the caller's sourceId argument instead of
    // their user id.
    if (getStatus() == 5)
    {
      iconKey = sourceId;
    }
    ContactImage avatar = ContactImage.forUser(iconKey);
    panel.scheduleIconLoad(avatar, 200L, new IconLoadTask(this, avatar, callback));
    return null;
  }

  Icon getCachedIcon()
  {
    return cachedIcon instanceof SoftReference ? (Icon)((SoftReference)cachedIcon).get() : (Icon)cachedIcon;
  }

  boolean isDetailsLoaded()
  {
    return (flags & 1) > 0;
  }

  boolean isEmailPresent()
  {
    return (flags & 2) > 0;
  }

  public int getGroupIndex()
  {
    return groupIndex;
  }

  public void setGroupIndex(int groupIndex)
  {
    this.groupIndex = ((short)groupIndex);
  }

  public int getSortIndex()
  {
    return sortIndex;
  }

  void setSortIndex(int sortIndex)
  {
    this.sortIndex = sortIndex;
  }

  int getConnectionCount()
  {
    return connectionCount;
  }

  public void updateDetails(int type, String prefix, String firstName, String lastName, String label, String phone, String phoneNote, String altPhone, String altPhoneNote, String phoneExtra, int sortOrder, String email, String emailNote, int defaultSortIndex)
  {
    // The details-loaded bit is set even when every value below ends up dropped.
    flags = ((short)(flags | 0x1));
    if ((emailNote != null) && (emailNote.length() == 0))
    {
      emailNote = null;
    }
    // the visibility flags of the location decide which details are kept
    if (((type == 0) && ((mobileFlags & 0x2) == 0)) || ((type == 1) && ((homeFlags & 0x1) == 0)) || ((type == 2) && ((businessFlags & 0x1) == 0)))
    {
      phone = null;
      altPhone = null;
    }
    if (((type == 1) && ((homeFlags & 0x2) == 0)) || ((type == 2) && ((businessFlags & 0x2) == 0)))
    {
      email = null;
    }
    // Home entry types are the default, so location 1 and any type other than 0 or 2 keep them;
    // type 3 is never filtered by the visibility checks above.
    ContactInfoNodeData.ContactInfoNodeType entryType = ContactInfoNodeData.ContactInfoNodeType.HPHONE;
    ContactInfoNodeData.ContactInfoNodeType emailType = ContactInfoNodeData.ContactInfoNodeType.HEMAIL;
    if (type == 0)
    {
      entryType = ContactInfoNodeData.ContactInfoNodeType.MPHONE;
      emailType = ContactInfoNodeData.ContactInfoNodeType.EMAIL;
    }
    else if (type == 2)
    {
      entryType = ContactInfoNodeData.ContactInfoNodeType.BPHONE;
      emailType = ContactInfoNodeData.ContactInfoNodeType.BEMAIL;
    }
    if ((phone != null) && (phone.length() > 0))
    {
      // A non-zero sortOrder is one-based: 3 gives sort index 2, and 0 falls back to
      // defaultSortIndex. Both phones share the same label and sort index.
      addDetailEntry(entryType, label, phone, phoneNote, sortOrder == 0 ? defaultSortIndex : sortOrder - 1);
    }
    if ((altPhone != null) && (altPhone.length() > 0))
    {
      addDetailEntry(entryType, label, altPhone, altPhoneNote, sortOrder == 0 ? defaultSortIndex : sortOrder - 1);
    }
    if ((email != null) && (email.length() > 0))
    {
      addEntry(emailType, email);
      // The email-present bit is set only when an email survived the visibility check and is
      // non-empty.
      flags = ((short)(flags | 0x2));
    }
  }

  public void addEntry(ContactInfoNodeData.ContactInfoNodeType entryType, Object data)
  {
    if (detailEntries == null)
    {
      detailEntries = new ArrayList();
    }
    synchronized (detailEntries)
    {
      // data must be a String; the cast fails for any other type.
      detailEntries.add(new ContactNameEntry(entryType, (String)data));
    }
  }

  public void addDetailEntry(ContactInfoNodeData.ContactInfoNodeType entryType, String fallbackName, Object data, String notification, int sortIndex)
  {
    if (detailEntries == null)
    {
      detailEntries = new ArrayList();
    }
    // Set only here, so plain entries added through addEntry leave it false.
    hasDetailEntries = true;
    synchronized (detailEntries)
    {
      detailEntries.add(new ContactDetailEntry(entryType, fallbackName, data, notification, sortIndex));
    }
  }

  public void setIconSet(AbstractIMClient iconSet)
  {
    this.iconSet = iconSet;
    // Passing -1 for both keeps the current codes and only recomputes the icon and label for the
    // new icon set.
    updateStatus(-1, -1);
  }

  public AbstractIMClient getIconSet()
  {
    return iconSet;
  }

  public void setVideoState(int videoState)
  {
    this.videoState = (short)videoState;
    refreshDisplayText();
  }

  public void setAudioState(int audioState)
  {
    this.audioState = (short)audioState;
    refreshDisplayText();
  }

  public int getVideoState()
  {
    return videoState;
  }

  public int getAudioState()
  {
    return audioState;
  }

  boolean hasAudioOrVideo()
  {
    return (videoState > 0) || (audioState > 0);
  }

  public String getFullDisplayName()
  {
    // For example, status 5, displayName "Room" and nickname "Ann" give "Room - Ann"; for any
    // other status the display name is returned unchanged.
    return (status == 5) && (nickname != null) && (nickname.length() > 0) ? new StringBuilder().append(displayName).append(" - ").append(nickname).toString() : displayName;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public int getSourceId()
  {
    return sourceId;
  }

  public int getUserId()
  {
    return userId;
  }

  public String getIdentifier()
  {
    // Group contacts are identified by their numeric user id, all others by display name.
    return (iconSet instanceof ChatGroup) ? Integer.toString(userId) : displayName;
  }

  // the approval state is kept in the high byte of the status code
  public int getApprovalState()
  {
    return (statusCode & 0x0000FF00) >> 8;
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  public int getStatus()
  {
    return status;
  }

  void setBlocked(boolean blocked)
  {
    if (blocked)
    {
      // Neither branch recomputes the icon or label; updateStatus must follow for the blocked
      // state to show.
      flags = ((short)(flags | 0x80));
    }
    else
    {
      // Masking with 0xFF7F clears only bit 0x80 of the 16-bit flags, leaving the other bits
      // unchanged.
      flags = ((short)(flags & 0xFF7F));
    }
  }

  public boolean isBlocked()
  {
    return (flags & 0x80) > 0;
  }

  boolean isStatusDisplayed()
  {
    // False for the custom and hidden statuses (5 and 6) and for contacts with the hidden flag.
    return (status != 5) && (status != 6) && ((flags & 0x40) == 0);
  }

  public static boolean isPresenceCode(int statusCode)
  {
    // Accepts 55, 56, 57, 59 and 60 and rejects 58, which PRESENCE_LABELS names "(Invisible)".
    return ((statusCode >= 55) && (statusCode <= 57)) || (statusCode == 59) || (statusCode == 60);
  }

  public boolean updateStatus(int statusCode, int status)
  {
    // -1 in either argument keeps the stored value, so a caller can change one field or neither.
    if (statusCode != -1)
    {
      this.statusCode = statusCode;
    }
    if (status != -1)
    {
      this.status = (short)status;
    }
    Icon oldIcon = currentIcon;
    ImageIcon onlineIcon = AVAILABLE_ICON;
    ImageIcon awayIcon = AWAY_ICON;
    ImageIcon busyIcon = BUSY_ICON;
    ImageIcon invisibleIcon = OFFLINE_ICON;
    ImageIcon offlineIcon = null;
    ImageIcon contactIcon = null;
    if ((!useDefaultIcons) && (iconSet != null))
    {
      onlineIcon = iconSet.activeIcon;
      awayIcon = iconSet.awayIcon;
      busyIcon = iconSet.busyIcon;
      invisibleIcon = iconSet.invisibleIcon;
      offlineIcon = iconSet.offlineIcon;
      contactIcon = iconSet.contactIcon;
    }
    // The hidden flag, a missing icon set or a missing online icon all give no icon, before status
    // is looked at.
    if (((flags & 0x40) > 0) || (iconSet == null) || (onlineIcon == null))
    {
      currentIcon = null;
    }
    else if (this.status == 0)
    {
      if (isBlocked())
      {
        currentIcon = invisibleIcon;
      }
      else if ((this.statusCode != 56) && (this.statusCode != 59))
      {
        if (this.statusCode == 57)
        {
          currentIcon = busyIcon;
        }
        else
        {
          currentIcon = onlineIcon;
        }
      }
      else
      {
        currentIcon = awayIcon;
      }
    }
    else if (this.status == 1)
    {
      currentIcon = offlineIcon;
    }
    else if (this.status == 3)
    {
      // 768 is approval state 3 in the high byte (3 << 8); only that state shows the invisible
      // icon, and every other state shows the offline icon.
      currentIcon = (this.statusCode & 0xFF00) == 768 ? invisibleIcon : offlineIcon;
    }
    else if (this.status == 5)
    {
      // Unlike status 0, the custom status maps code 58 to the invisible icon and ignores the
      // blocked flag.
      if ((this.statusCode == 56) || (this.statusCode == 59))
      {
        currentIcon = awayIcon;
      }
      else if (this.statusCode == 57)
      {
        currentIcon = busyIcon;
      }
      else if (this.statusCode == 58)
      {
        currentIcon = invisibleIcon;
      }
      else
      {
        currentIcon = onlineIcon;
      }
    }
    else if (this.status == 6)
    {
      currentIcon = null;
    }
    else
    {
      currentIcon = contactIcon;
    }
    // Dropping the cached avatar makes the next loadIcon rebuild it, so its badge shows the new
    // status icon.
    cachedIcon = null;
    refreshDisplayText();
    // True only when there is an icon and it is a different object from before; a change to no
    // icon returns false.
    return (currentIcon != null) && (currentIcon != oldIcon);
  }

  public void setHandle(String handle)
  {
    this.handle = handle;
    refreshDisplayText();
  }

  public String getNickname()
  {
    return nickname;
  }

  public int getNameType()
  {
    return nameType;
  }

  public void setNicknameWithType(int nameType, String nickname)
  {
    this.nickname = nickname;
    this.nameType = (short)nameType;
    refreshDisplayText();
  }

  public String getHandle()
  {
    return handle;
  }

  /**
   * Nickname is used only for nameType 0 or 1 when it is non-empty. Type 0 appends "-handle" when
   * handle differs from the nickname; for example, nickname "Sam" and handle "s01" give
   * "Sam-s01".
   */
  public String getPreferredName()
  {
    String name = handle;
    if (((nameType == 0) || (nameType == 1)) && (nickname != null) && (nickname.length() > 0))
    {
      name = nickname;
      if ((nameType == 0) && (!handle.equals(nickname)))
      {
        name = new StringBuilder().append(name).append('-').append(handle).toString();
      }
    }
    return name;
  }

  public String getStatusSuffix(boolean includeOffline)
  {
    // The 55 to 60 range returns here even when its suffix is empty, so an offline contact with
    // such a code never gets "(Offline)"; only codes 56, 57 and 59 have non-empty suffixes.
    if ((statusCode >= 55) && (statusCode <= 60))
    {
      if (PRESENCE_SUFFIXES[(statusCode - 55)].length() == 0)
      {
        return "";
      }
      return LocaleUtils.getString("Resources/Messenger/LocaleInfo", PRESENCE_SUFFIXES[(statusCode - 55)]);
    }
    if ((includeOffline) && (status == 1))
    {
      return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "(Offline)");
    }
    return "";
  }

  private void refreshDisplayText()
  {
    // The local copy replaces the handle with the CONTACTNAME entry for status 3; only the
    // approval and plain branches at the end use it.
    String handle = this.handle;
    if (status == 3)
    {
      ContactEntry contactName = findEntry(ContactInfoNodeData.ContactInfoNodeType.CONTACTNAME);
      if (contactName != null)
      {
        handle = contactName.toString();
      }
    }
    // For example, nickname "Sam", handle "s01", nameType 0, code 56 and video and audio both
    // active give "Sam-s01" followed by the localized "(Away)", then "-Video/Audio" with both
    // words localized.
    if (status == 0)
    {
      displayLabel = getPreferredName();
      if ((statusCode >= 55) && (statusCode <= 60) && (PRESENCE_SUFFIXES[(statusCode - 55)].length() > 0))
      {
        displayLabel = new StringBuilder().append(displayLabel).append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", PRESENCE_SUFFIXES[(statusCode - 55)])).toString();
      }
      if (isBlocked())
      {
        displayLabel = new StringBuilder().append(displayLabel).append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "(Blocked)")).toString();
      }
      if ((videoState > 0) || (audioState > 0))
      {
        if (videoState > 0)
        {
          displayLabel = new StringBuilder().append(displayLabel).append('-').append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Video")).toString();
          if (audioState > 0)
          {
            displayLabel = new StringBuilder().append(displayLabel).append('/').append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Audio")).toString();
          }
        }
        else
        {
          displayLabel = new StringBuilder().append(displayLabel).append('-').append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Audio")).toString();
        }
      }
    }
    else if (status == 1)
    {
      displayLabel = getPreferredName();
      if (isBlocked())
      {
        displayLabel = new StringBuilder().append(displayLabel).append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "(Blocked)")).toString();
      }
    }
    else if (status == 5)
    {
      // The custom status always uses the raw handle, adds " - nickname" only when one is set, and
      // ends with a space before the presence label.
      if ((nickname == null) || (nickname.length() <= 0))
      {
        displayLabel = new StringBuilder().append(this.handle).append(' ').toString();
      }
      else
      {
        displayLabel = new StringBuilder().append(this.handle).append(" - ").append(nickname).append(' ').toString();
      }
      if ((statusCode >= 55) && (statusCode <= 60))
      {
        displayLabel = new StringBuilder().append(displayLabel).append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", PRESENCE_LABELS[(statusCode - 55)])).toString();
      }
    }
    else if ((statusCode & 0xFF00) > 0)
    {
      displayLabel = new StringBuilder().append(handle).append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", APPROVAL_LABELS[((statusCode & 0xFF00) >> 8)])).toString();
    }
    else
    {
      displayLabel = handle;
    }
  }

  @Override
  public String toString()
  {
    return displayLabel;
  }

  Icon getStatusButtonIcon()
  {
    AbstractIMClient iconSet = getIconSet();
    if (iconSet == null)
    {
      return null;
    }
    // Offline status 1 is forced to 51, so such contacts always get the invisible button; 56 and
    // 59 give away, 57 gives busy, and every other code gives online.
    int statusCode = this.statusCode;
    if (status == 1)
    {
      statusCode = 51;
    }
    if ((statusCode == 56) || (statusCode == 59))
    {
      return IconLoader.getIcon("Messenger/AwayButton");
    }
    if (statusCode == 57)
    {
      return IconLoader.getIcon("Messenger/BusyButton");
    }
    if (statusCode == 51)
    {
      return IconLoader.getIcon("Messenger/InvisibleButton");
    }
    return IconLoader.getIcon("Messenger/OnlineButton");
  }

  private static void appendTableRow(StringBuilder buffer, String label, String value)
  {
    buffer.append("<tr>");
    // Label and value are HTML-encoded. In right-to-left locales the value cell comes first and
    // both cells are right-aligned, so the label still reads at the leading edge.
    if (LocaleUtils.getOrientation().isLeftToRight())
    {
      buffer.append("<td nowrap><b>").append(HtmlEncoder.DEFAULT.encode(label)).append("</b></td>");
      buffer.append("<td width=\"100%\" nowrap>").append(HtmlEncoder.DEFAULT.encode(value)).append("</td>");
    }
    else
    {
      buffer.append("<td align=\"right\" width=\"100%\" nowrap>").append(HtmlEncoder.DEFAULT.encode(value)).append("</td>");
      buffer.append("<td align=\"right\" nowrap><b>").append(HtmlEncoder.DEFAULT.encode(label)).append("</b></td>");
    }
    buffer.append("</tr>");
  }

  String getTooltipHtml()
  {
    // Statuses 3 and 2 show a fixed localized sentence, and hidden contacts show only their label;
    // all others get an HTML table.
    if (status == 3)
    {
      return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ContactAccessToMeToolTip");
    }
    if (status == 2)
    {
      return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "WaitingAppovalFromToolTip");
    }
    if ((status == 6) || ((flags & 0x40) > 0))
    {
      return displayLabel;
    }
    StringBuilder buffer = new StringBuilder("<html>");
    buffer.append("<font size=-1 color=black>");
    buffer.append("<table width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\">");
    appendTableRow(buffer, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Handle:"), handle);
    // The status row appears only for presence codes 55 to 60. Detail rows follow in list order,
    // so sortEntries should run first for a sorted tooltip.
    if ((statusCode >= 55) && (statusCode <= 60))
    {
      appendTableRow(buffer, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Status:"), LocaleUtils.getString("Resources/Messenger/LocaleInfo", PRESENCE_LABELS[(statusCode - 55)]));
    }
    if (detailEntries != null)
    {
      for (ContactEntry entry : (ArrayList<ContactEntry>)detailEntries)
      {
        appendTableRow(buffer, entry.getLabel(), entry.format(false, false));
      }
    }
    buffer.append("</table>");
    buffer.append("</font></html>");
    return buffer.toString();
  }

  public EmailInfoData createEmailInfo(ContactInfoNodeData.ContactInfoNodeType type, String handle)
  {
    ContactEntry entry = findEntry(type);
    if (entry == null)
    {
      return null;
    }
    // BEMAIL gets the localized "W:" prefix, HEMAIL gets "H:", and other types get none; for
    // example, handle "s01" with a business address gives "s01 - W: address".
    String email = "";
    if (type == ContactInfoNodeData.ContactInfoNodeType.BEMAIL)
    {
      email = new StringBuilder().append(LocaleUtils.getString("Resources/LocaleInfo", "W:")).append(' ').toString();
    }
    if (type == ContactInfoNodeData.ContactInfoNodeType.HEMAIL)
    {
      email = new StringBuilder().append(LocaleUtils.getString("Resources/LocaleInfo", "H:")).append(' ').toString();
    }
    EmailInfoData info = new EmailInfoData(getUserId(), getUserId(), 0, 0, handle, new StringBuilder().append(handle).append(" - ").append(email).append(entry.getName()).toString(), entry.getName());
    // An icon set must be assigned, because its default icon is read here.
    info.setIcon(getIconSet().getDefaultIcon());
    return info;
  }

  ContactEntry findEntry(ContactInfoNodeData.ContactInfoNodeType type)
  {
    if (detailEntries == null)
    {
      return null;
    }
    synchronized (detailEntries)
    {
      // Returns the first match in list order, comparing the enum types by identity.
      for (ContactEntry e : (ArrayList<ContactEntry>)detailEntries)
      {
        if (e.getEntryType() == type)
        {
          return e;
        }
      }
    }
    return null;
  }

  public void sortEntries()
  {
    if (detailEntries == null)
    {
      return;
    }
    synchronized (detailEntries)
    {
      // Sorts by the entries' natural ordering, so every entry in the list must be mutually
      // Comparable.
      Collections.sort(detailEntries);
    }
  }

  public Object getPreferredValue()
  {
    if ((nickname == null) || (nickname.length() == 0))
    {
      return handle;
    }
    return nickname;
  }

  public void setEditedValue(Object value)
  {
    // For hidden contacts (status 6) the edit renames the handle, and empty text is ignored. For
    // all other contacts, text equal to the handle clears the nickname, and any other text becomes
    // the nickname. The value must be non-null and nameType is kept.
    if (status == 6)
    {
      if (value.toString().length() > 0)
      {
        setHandle(value.toString());
      }
    }
    else if (value.toString().equals(getHandle()))
    {
      setNicknameWithType(nameType, "");
    }
    else
    {
      setNicknameWithType(nameType, value.toString());
    }
  }
}
