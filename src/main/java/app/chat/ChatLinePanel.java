package app.chat;

import model.UserPreferences;
import common.transfer.TransferProgress;

import com.uvc.ClientSession;
import com.uvc.ui.ActionButton;
import com.uvc.gui.ActionFactory;
import com.uvc.ui.CustomPanel;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.Dialogs;
import com.uvc.gui.FileChooser;
import com.uvc.ui.HtmlUtils;
import com.uvc.gui.LocalizedLabel;
import com.uvc.gui.SplitPaneExt;
import com.uvc.gui.StyledScrollPane;
import com.uvc.gui.dialog.DialogMode;
import com.uvc.gui.dialog.FindDialog;
import com.uvc.gui.dialog.ModalDialog;
import com.uvc.gui.dialog.TabContent;
import com.uvc.ui.image.IconScaler;
import com.uvc.gui.util.ScrollTimer;
import com.uvc.gui.util.WindowRegistry;
import com.uvc.gui.widgets.EmoticonPanel;
import com.uvc.gui.widgets.GradientPanel;
import com.uvc.ui.widgets.TokenLabel;
import com.uvc.gui.widgets.TokenStyle;
import com.uvc.utils.LookUtils;
import com.uvc.print.PrintJob;
import com.uvc.services.SpellCheckInstanceInterface;
import com.uvc.services.StatusBarInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NetworkUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import app.messenger.AppController;
import app.messenger.Contact;
import app.messenger.NotificationType;
import app.RegisteredWindow;
import app.broadcast.BroadcastTarget;
import app.messenger.ui.MessageHistoryDialog;
import app.im.AbstractIMClient;
import app.im.ChatGroup;
import app.filetransfer.TransferInfo;

import codec.BinaryWriter;
import client.core.GlobalPool;
import client.ui.BackgroundScrollPane;
import client.ui.EmoticonTheme;

import util.ColorUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public final class ChatLinePanel extends JPanel implements TabContent, ActionListener, KeyListener, MouseListener, DocumentListener
{
  GlobalPool session;
  int userIdCode;
  Contact currentContact;
  UserPreferences userSettings;
  ChatWindow chatHost;
  AppController sessionManager;
  ClientSession appContext;
  private final ArrayList chatLines = new ArrayList();
  StyledDocument outputDocument;
  private StyledDocument inputDocument;
  private long lastTypingTime;
  long typingTimestamp = 0L;
  Style regularStyle;
  private Style handleStyle;
  private Style timeStyle;
  private Style handleParagraphStyle;
  private Style messageParagraphStyle;
  private Style titleHandleStyle;
  private Style titleAddressStyle;
  private Style titleNameStyle;
  UndoManager undoManager = new UndoManager();
  private FindDialog findDialog;
  private boolean inputActive = false;
  EmoticonTheme chatOptions;
  EmoticonPanel emoticonMenu;
  File[] dropFiles;
  private WindowRegistry filePostedWindows = new WindowRegistry("FilePostedWindows");
  private Contact pendingInvite = null;
  ChatSession transport;
  private RequestQueue messageSender;
  String saveFilePath;
  private int messageId = new Random().nextInt(10000);
  private boolean offline = false;
  private ScrollTimer autoScrollTimer;
  private ScrollTimer inputScrollTimer;
  private Timer idleTimer;
  private Timer refreshTimer;
  private DateFormat timeFormat = LocaleUtils.getTimeFormat(2);
  private ArrayList pendingLog = new ArrayList();
  int messageCount = 0;
  Calendar lastMessageTime;
  /** The code of this chat line's history on the server; 0 until it is first saved. */
  int historyId;
  boolean detached;
  Calendar lastRemoteTime;
  Calendar lastLocalTime;
  private ChatLineStyle lastLine = null;
  private ChatLineStyle defaultLineStyle;
  private JLabel sendToLabel;
  private JButton closeButton;
  SpellCheckInstanceInterface spellChecker;
  private static final String forwardingPrefix = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "<Forwarding_Message_For:");
  static final int NOTICE_HEADING = 1;
  private String chatText = "";
  private boolean firstFocus = true;
  private String readyStatus = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Ready");
  private JButton inviteButton;
  private JButton emoticonButton;
  private JTextPane headerPane;
  private JButton historyButton;
  private JLabel warningLabel;
  private JButton preferencesButton;
  private JPanel toolbarPanel;
  private JPanel chatPanel;
  JScrollPane chatScroll;
  private JScrollPane inputScroll;
  private JScrollPane headerScroll;
  private JButton sendButton;
  private JPanel inputPanel;
  JTextPane inputPane;
  private JSplitPane splitPane;
  private JLabel statusLabel;
  private JPanel statusBarPanel;
  private JProgressBar transferProgress;
  JTextPane chatPane;
  private JPanel headerPanel;
  private JPanel warningPanel;

  public ChatLinePanel(ChatWindow service, AppController controller, ClientSession session, GlobalPool pool, UserPreferences settings)
  {
    this.chatHost = service;
    this.sessionManager = controller;
    this.appContext = session;
    this.session = pool;
    this.userSettings = settings;
    this.userIdCode = this.session.getUserIDCode();

    initComponents();

    Calendar cal = Calendar.getInstance();
    this.lastLocalTime = cal;
    this.lastRemoteTime = cal;
    this.lastMessageTime = cal;

    LookUtils.configureScrollPane(this.chatScroll, true, false, true, false, null, 15);

    this.statusBarPanel.setLayout(new BoxLayout(this.statusBarPanel, 2));

    this.sendToLabel = new LocalizedLabel();
    this.sendToLabel.setVerticalAlignment(1);
    this.sendToLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 2));
    this.headerPanel.add(this.sendToLabel, "Before");

    this.closeButton = new TokenLabel(TokenStyle.CLOSE, 0);
    this.closeButton.setText(" x ");
    this.warningPanel.add(this.closeButton, "After");
    this.warningPanel.setVisible(false);
    this.transferProgress.setVisible(false);

    if (SystemUtils.isMacOS())
    {
      this.inputPanel.setBorder(new CompoundBorder(LookUtils.getPanelBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    }

    this.inputPane.getDocument().addUndoableEditListener(new UndoListener(this));
    ((HtmlUtils)this.inputPane).setFormatted(true);

    this.closeButton.setActionCommand("CloseButtonAction");
    this.closeButton.addActionListener(this);

    ((LocalizedLabel)this.sendToLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "Send_message_to:");
    ((LocalizedLabel)this.statusLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "Ready");

    ((LocalizedLabel)this.warningLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "ChatWarningLabel");
    this.inviteButton.setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Invite_to_Chat_Group", "AddAction", this));
    this.emoticonButton.setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Emotions", "EmotionAction", this));
    this.preferencesButton.setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Font/Options", "PreferencesAction", this));
    this.historyButton.setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Chat_History", "HistoryAction", this));
    this.sendButton.setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send", "SendAction", this));

    this.regularStyle = this.chatPane.addStyle("attrSet", null);
    this.handleStyle = this.chatPane.addStyle("handleattrSet", null);
    this.timeStyle = this.chatPane.addStyle("timeattrSet", null);
    this.handleParagraphStyle = this.chatPane.addStyle("handleParagraphattrSet", null);
    this.messageParagraphStyle = this.chatPane.addStyle("messageParagraphattrSet", null);
    this.titleHandleStyle = this.headerPane.addStyle("titleHandleattrSet", null);
    this.titleAddressStyle = this.headerPane.addStyle("titleAddressattrSet", null);
    this.titleNameStyle = this.headerPane.addStyle("titleAddressattrSet", null);
    ((HtmlUtils)this.headerPane).setHyperlinks(true);

    applyFontSettings(true);

    this.chatOptions = ((EmoticonTheme)this.appContext.getEmoticonTheme());
    initStyles(this.chatPane);
    this.outputDocument = this.chatPane.getStyledDocument();
    this.inputDocument = this.inputPane.getStyledDocument();
    this.inputDocument.addDocumentListener(this);
    ((HtmlUtils)this.inputPane).setClient(this.appContext);
    ((HtmlUtils)this.chatPane).setClient(this.appContext);

    DropListener listener = new DropListener(this);
    new DropTarget(this.inputPane, listener);
    new DropTarget(this.chatPane, listener);
    new DropTarget(this, listener);

    this.inputPane.addMouseListener(this);
    this.autoScrollTimer = new ScrollTimer(300, this.chatPane);
    this.inputScrollTimer = new ScrollTimer(300, this.inputPane);
    this.headerPane.addKeyListener(this);
    this.chatPane.addKeyListener(this);

    this.messageSender = new RequestQueue(this);

    ((SplitPaneExt)this.splitPane).loadLayout(settings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE), "ChatLineSplitPaneV2", true);

    startRefreshTimer();
  }

  public void startChat(int port, int userId, BinaryWriter ip, Contact target, boolean wait)
  {
    this.currentContact = target;
    this.transport = new ChatSession(this, this.sessionManager.getActiveClient(), this.appContext);
    this.transport.beginSession(port, userId, ip);

    Calendar cal = Calendar.getInstance();
    this.lastRemoteTime = (this.lastLocalTime = cal);

    if (wait)
    {
      startIdleTimer();
    }
  }

  public void attachTo(RegisteredWindow window)
  {
    this.filePostedWindows.register(window, 0, true);
    window.attachRegistry(this.filePostedWindows);
  }

  public void doLayout()
  {
    super.doLayout();
    if ((SystemUtils.isMacOS()) && (isDisplayable()))
    {
      ((SplitPaneExt)this.splitPane).setDividerLocked(false);
    }
  }

  public synchronized boolean sendToPeer(int port, int userId, BinaryWriter ip, Contact target)
  {
    this.currentContact = target;
    if (!this.transport.tryBeginSession(port, userId, ip))
    {
      return false;
    }

    Calendar cal = Calendar.getInstance();
    this.lastRemoteTime = (this.lastLocalTime = cal);
    if (this.idleTimer != null)
    {
      this.idleTimer.restart();
    }
    this.refreshTimer.restart();

    return true;
  }

  void setChatWindow(ChatWindow service)
  {
    this.chatHost = service;
  }

  public ChatWindow getChatHost()
  {
    return this.chatHost;
  }

  /** Marks the line as out of any chat window (detach) or back in one. */
  void setDetached(boolean detached)
  {
    this.detached = detached;
  }

  public void setOffline(boolean enabled)
  {
    this.offline = enabled;
    this.inviteButton.setEnabled(!enabled);
  }

  public void updateUI()
  {
    super.updateUI();
    if (this.emoticonMenu != null)
    {
      SwingUtilities.updateComponentTreeUI(this.emoticonMenu);
    }
  }

  public void applyComponentOrientation(ComponentOrientation o)
  {
    super.applyComponentOrientation(o);
    if (this.emoticonMenu != null)
    {
      this.emoticonMenu.applyComponentOrientation(o);
    }
  }

  public void applyChatTheme(Properties properties, boolean local)
  {
    Color bkgdColor = ColorUtils.toColor(properties.getProperty("ChatBackgroundColor"));
    int bkgdType = NumberUtils.parseInt(properties.getProperty("ChatBackgroundPos"), 0);

    ((BackgroundScrollPane)this.chatScroll).setBackgroundImage(NetworkUtils.loadImage(local, properties.getProperty("ChatBackground"), getClass()), bkgdType, this.chatPane);
    ((BackgroundScrollPane)this.chatScroll).setBackgroundColor(bkgdColor);

    this.emoticonMenu = new EmoticonPanel(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Emotions"), 0, this.chatOptions.getIconSize(), this.chatOptions.getIconSize(), this.chatOptions.getIconSize(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Select_Emoticon_Theme"));
    this.emoticonMenu.setIcons(this.chatOptions.getEmoticons());
    this.emoticonMenu.addPropertyChangeListener(new ChatPropertyListener(this));

    if ((this.autoScrollTimer != null) && (this.chatOptions.getDelay() != 0))
    {
      this.autoScrollTimer.setInitialDelay(this.chatOptions.getDelay());
      this.autoScrollTimer.setDelay(this.chatOptions.getDelay());
      this.autoScrollTimer.restart();

      this.inputScrollTimer.setInitialDelay(this.chatOptions.getDelay());
      this.inputScrollTimer.setDelay(this.chatOptions.getDelay());
      this.inputScrollTimer.restart();
    }
    else if ((this.autoScrollTimer != null) && (this.chatOptions.getDelay() == 0) && (this.autoScrollTimer.isRunning()))
    {
      this.autoScrollTimer.stop();
      this.inputScrollTimer.stop();
    }
  }

  void applyFontSettings(boolean resetSpellCheck)
  {
    StyleConstants.setBold(this.titleHandleStyle, true);
    StyleConstants.setBold(this.titleNameStyle, true);

    this.defaultLineStyle = ChatLineStyle.parse(this.userSettings.chatLineSpec, true);

    StyleConstants.setFontFamily(this.handleStyle, this.defaultLineStyle.font.getFamily());
    StyleConstants.setBold(this.handleStyle, this.defaultLineStyle.font.isBold());
    StyleConstants.setItalic(this.handleStyle, this.defaultLineStyle.font.isItalic());
    StyleConstants.setFontSize(this.handleStyle, this.defaultLineStyle.font.getSize());
    if (!Color.white.equals(this.defaultLineStyle.background))
    {
      StyleConstants.setBackground(this.handleStyle, this.defaultLineStyle.background);
    }
    else
    {
      this.handleStyle.removeAttribute(StyleConstants.Background);
    }
    StyleConstants.setForeground(this.handleStyle, this.defaultLineStyle.foreground);

    StyleConstants.setFontSize(this.handleParagraphStyle, 14);
    StyleConstants.setFontSize(this.timeStyle, 9);

    if (LocaleUtils.getOrientation().isLeftToRight())
    {
      StyleConstants.setLeftIndent(this.handleParagraphStyle, 0.0F);
      StyleConstants.setLeftIndent(this.messageParagraphStyle, 30.0F);
    }
    else
    {
      StyleConstants.setRightIndent(this.handleParagraphStyle, 0.0F);
      StyleConstants.setRightIndent(this.messageParagraphStyle, 30.0F);
    }

    StyleConstants.setFontFamily(this.regularStyle, this.defaultLineStyle.timestampFont.getFamily());
    StyleConstants.setBold(this.regularStyle, this.defaultLineStyle.timestampFont.isBold());
    StyleConstants.setItalic(this.regularStyle, this.defaultLineStyle.timestampFont.isItalic());
    StyleConstants.setFontSize(this.regularStyle, this.defaultLineStyle.timestampFont.getSize());
    if (!Color.white.equals(this.defaultLineStyle.timestampBackground))
    {
      StyleConstants.setBackground(this.regularStyle, this.defaultLineStyle.timestampBackground);
    }
    else
    {
      this.regularStyle.removeAttribute(StyleConstants.Background);
    }
    StyleConstants.setForeground(this.regularStyle, this.defaultLineStyle.timestampForeground);

    this.inputPane.select(0, 0);
    this.inputPane.setParagraphAttributes(this.regularStyle, true);

    if (!resetSpellCheck)
    {
      if (this.spellChecker != null)
      {
        this.spellChecker.dispose(this.inputPane);
        this.spellChecker = null;
      }
      if ((this.userSettings.spellCheckMode & 0x3) == 0)
      {
        this.spellChecker = this.appContext.getSpellCheck().getSpellCheckAsYouTypeInstance(true);
        this.spellChecker.setSpellCheckAsYouTypeComponent(this.inputPane);
      }

    }

    if ((this.transport != null) && (!resetSpellCheck))
    {
      this.transport.retransmit(this.defaultLineStyle);

      ChatLineStyle[] styles = getLines();
      for (ChatLineStyle style : styles)
      {
        if (this.userSettings.useScaledFonts)
          style.applyStyles(this.chatPane, this.defaultLineStyle.font.getSize(), this.defaultLineStyle.timestampFont.getSize());
        else
          style.applyStyles(this.chatPane, 0, 0);
      }
    }
  }

  private void initStyles(JTextPane chatPane)
  {
    Style def = StyleContext.getDefaultStyleContext().getStyle("default");

    Style reg = chatPane.addStyle("handle", def);
    StyleConstants.setFontFamily(reg, "SansSerif");
    StyleConstants.setForeground(reg, new Color(0, 0, 0));

    Style italic = chatPane.addStyle("regular", def);
    StyleConstants.setFontFamily(def, "SansSerif");
    StyleConstants.setForeground(def, new Color(0, 0, 0));

    if (LocaleUtils.getOrientation().isLeftToRight())
    {
      StyleConstants.setLeftIndent(def, 30.0F);
      StyleConstants.setLeftIndent(reg, 0.0F);
    }
    else
    {
      StyleConstants.setRightIndent(def, 30.0F);
      StyleConstants.setRightIndent(reg, 0.0F);
    }

    Style notify = chatPane.addStyle("notify", italic);
    StyleConstants.setForeground(notify, new Color(128, 128, 64));
  }

  public void setActiveState(boolean active, boolean error)
  {
    if (!this.chatHost.isConversationShowing(this))
    {
      if (this.transferProgress.isVisible())
      {
        this.appContext.getStatusBar().updateTaskbarProgressBarStatus(0L, 100L, StatusBarInterface.ProgressBarState.NONE);
        this.transferProgress.setVisible(false);
      }

      this.chatHost.showConversation(this, active);
      if (this.idleTimer != null)
      {
        this.idleTimer.stop();
      }
      this.refreshTimer.restart();
      if (!error)
        this.chatPane.setText("");
    }
    else
    {
      this.chatHost.showConversation(this, active);
    }
  }

  void insertText(String message)
  {
    try
    {
      this.inputDocument.insertString(this.inputPane.getCaretPosition(), message, this.regularStyle);
    }
    catch (Throwable t)
    {
    }
  }

  public void openSession(AbstractIMClient peer, String ignore)
  {
    this.messageSender.addPending(peer, ignore);
    this.pendingInvite = null;
  }

  public void closeSession(AbstractIMClient peer, String ignore)
  {
    this.messageSender.removePending(peer, ignore);
  }

  public boolean canStartFor(AbstractIMClient service)
  {
    if (this.offline)
    {
      return false;
    }
    if (service == null)
    {
      return this.messageSender.hasPendingFor((AbstractIMClient)null);
    }
    return this.messageSender.hasPendingFor(service);
  }

  boolean hasPendingFor(AbstractIMClient service, String ignore)
  {
    return this.messageSender.findPending(service, ignore) != null;
  }

  public ChatSession getTransport()
  {
    return this.transport;
  }

  AbstractIMClient getCurrentService()
  {
    return this.currentContact.getIconSet();
  }

  Contact getCurrentContact()
  {
    return this.currentContact;
  }

  String getRecipientCode(AbstractIMClient serviceName)
  {
    if ((serviceName != null) && (serviceName != getCurrentService()))
    {
      if ((this.pendingInvite == null) || (this.pendingInvite.getIconSet() != serviceName))
        return null;
      return this.pendingInvite.getFullDisplayName();
    }

    return this.currentContact.getFullDisplayName();
  }

  public void handleFileEvent(AbstractIMClient service, int id, TransferInfo info)
  {
    if (id == AbstractIMClient.EVENT_FILE_TRANSFERRING)
    {
      setStatusText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Transferring..."), false);
      this.transferProgress.setVisible(false);

      TransferProgress localProgressBar = new TransferProgress(info, true, service, this.appContext.getStatusBar());
      this.statusBarPanel.add(localProgressBar);
      this.statusBarPanel.doLayout();
      this.statusBarPanel.validate();
    }
    else if (id == AbstractIMClient.EVENT_FILE_RECEIVING)
    {
      String recvText = "--- " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Receiving_file_from");
      showNotice(recvText + ' ' + info.getSenderName() + " - " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Filename") + ": " + new File(info.getFilePath()).getName() + " ---", 1, service);
      setStatusText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Establishing_file_transfer_connection._Please_wait..."), false);
      this.transferProgress.setVisible(true);
      this.appContext.getStatusBar().updateTaskbarProgressBarStatus(0L, 100L, StatusBarInterface.ProgressBarState.INDETERMINATE);
      if ((service instanceof ChatGroup))
      {
        ((ChatGroup)service).startTransfer(info);

        String approve = "UVCApproveFileCommand " + info.getTransferHandle();
        this.transport.queueMessage(this.currentContact, approve);
        showNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_Send_file_request_sent._Waiting_for_reply..._---"), 1, service);
      }
    }
    else if (id == AbstractIMClient.EVENT_FILE_CANCELED)
    {
      if ((service instanceof ChatGroup) && (this.transport.isBusy()))
      {
        StringBuilder buffer = new StringBuilder("V1\r");
        buffer.append(this.appContext.getMyPeerAddress(null)).append('\r');
        buffer.append(info.getTransferHandle()).append('\r');
        this.transport.sendCommand(null, buffer.toString(), 95, true);
      }
      showNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_File_transfer_canceled_---") + " " + new File(info.getFilePath()).getName(), 1, service);
      setStatusText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Ready"), false);
      this.appContext.getStatusBar().updateTaskbarProgressBarStatus(0L, 100L, StatusBarInterface.ProgressBarState.NONE);
      this.transferProgress.setVisible(false);
      if ((service instanceof ChatGroup))
      {
        ((ChatGroup)service).cancelTransfer(info);
      }
    }
    else if (id == AbstractIMClient.EVENT_FILE_ACCEPTED)
    {
      boolean autoScroll = ((AutoScrollTextPane)this.chatPane).isAtBottom();
      showNotice("--- " + info.getSenderName() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Has_accepted_your_file") + " ---", 1, service);
      insertFileLink(new File(info.getFilePath()));
      setStatusText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Establishing_file_transfer_connection._Please_wait..."), false);
      this.appContext.getStatusBar().updateTaskbarProgressBarStatus(0L, 100L, StatusBarInterface.ProgressBarState.INDETERMINATE);
      this.transferProgress.setVisible(true);
      if (autoScroll)
      {
        ((AutoScrollTextPane)this.chatPane).scheduleScroll();
      }
    }
    else if (id == AbstractIMClient.EVENT_FILE_REJECTED)
    {
      showNotice("--- " + info.getSenderName() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Has_rejected_your_file") + " ---", 1, service);
      setStatusText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Ready"), false);
    }
    else if (id == AbstractIMClient.EVENT_FILE_FAILED)
    {
      showNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_File_transfer_failed_---") + " " + new File(info.getFilePath()).getName(), 1, service);
      setStatusText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Ready"), false);
      this.appContext.getStatusBar().updateTaskbarProgressBarStatus(0L, 100L, StatusBarInterface.ProgressBarState.NONE);
      this.transferProgress.setVisible(false);
      if ((service instanceof ChatGroup))
      {
        if ((info.getTransferHandle() != null) && (info.getTransferHandle().getStatus() == 1))
        {
          File readOnly = new File(this.userSettings.downloadFolder, new File(info.getFilePath()).getName());
          showNotice(LocaleUtils.getString("Resources/LocaleInfo", "UnableToSaveFileReadOnlyWarning") + ' ' + readOnly.getAbsolutePath(), 1, service);
        }
        else if (this.transport.p2pInitializing)
        {
          showNotice(LocaleUtils.getString("Resources/LocaleInfo", "P2PConnectionFailureWarning"), 1, service);
        }
      }
    }
    else if (id == AbstractIMClient.EVENT_FILE_COMPLETED)
    {
      showNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_File_transfer_completed_successfully_---") + " " + new File(info.getFilePath()).getName(), 1, service);
      setStatusText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Ready"), false);
      if (!info.getTransferHandle().isOutgoing())
      {
        boolean autoScroll = ((AutoScrollTextPane)this.chatPane).isAtBottom();
        insertFileLink(info.getTransferHandle().getFile());
        if (autoScroll)
        {
          ((AutoScrollTextPane)this.chatPane).scrollToEnd();
        }
      }
    }
  }

  private void insertFileLink(File localFile)
  {
    try
    {
      MutableAttributeSet attrs = this.chatPane.getInputAttributes();
      attrs.removeAttributes(attrs);

      JButton button = SwingPluggableExtensions.createLinkButton(null);

      ImageIcon icon = IconScaler.thumbnail(localFile, 128, 128);
      if (icon != null)
      {
        button.setIcon(icon);
      }
      else
      {
        try
        {
          button.setIcon(this.appContext.getDesktopExtensions().getNativeFileIcon(localFile, 32));
        }
        catch (Throwable t)
        {
        }
      }

      button.setText(localFile.getName());
      button.setForeground(Color.blue);
      button.addActionListener(new OpenFileTask(this, localFile));
      StyleConstants.setComponent(attrs, button);

      this.outputDocument.insertString(this.outputDocument.getLength(), " ", attrs.copyAttributes());

      if ((SystemUtils.isWindows()) || (SystemUtils.isMacOS()))
      {
        this.outputDocument.insertString(this.outputDocument.getLength(), "  ", this.chatPane.getStyle("regular"));

        button = SwingPluggableExtensions.createLinkButton(null);
        button.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Open_Folder"));
        button.setForeground(Color.blue);
        button.addActionListener(new OpenFileTask(this, localFile.getParentFile()));
        StyleConstants.setComponent(attrs, button);

        this.outputDocument.insertString(this.outputDocument.getLength(), " ", attrs.copyAttributes());
      }
      this.outputDocument.insertString(this.outputDocument.getLength(), "\n", null);

      attrs.removeAttributes(attrs);
    }
    catch (Throwable t)
    {
    }
  }

  void sendFiles(AbstractIMClient service, String peerName, File[] files)
  {
    Random random = new Random();
    for (int i = 0; i < files.length; i++)
    {
      if (!files[i].isDirectory())
      {
        if ((service instanceof ChatGroup))
        {
          this.transport.sendFile(files[i], Integer.toString(this.userIdCode + this.messageId));
        }
        else
        {
          service.onFileSent(this.offline ? getRecipientCode(null) : peerName, files[i], Integer.toString(this.userIdCode + this.messageId));
        }
        this.messageId = random.nextInt(10000);
      }
    }
  }

  int countActiveLines()
  {
    int result = 0;
    synchronized (this.chatLines)
    {
      for (ChatLineStyle line : (ArrayList<ChatLineStyle>)this.chatLines)
      {
        if (line.recipient.getUserId() != 0)
          ++result;
      }
    }
    return result;
  }

  ChatLineStyle getOrCreateLine(AbstractIMClient service, String address, String handle)
  {
    ChatLineStyle line = findLine(0, address);
    if (line == null)
    {
      line = new ChatLineStyle(new Color(255, 255, 255), new Color(0, 0, 128), new Font("Dialog", 0, 14), new Color(255, 255, 255), new Color(0, 0, 128), new Font("Dialog", 0, 14));

      line.recipient = this.sessionManager.findContact(0, handle, address, service);
      if (this.userSettings.useScaledFonts)
        line.applyStyles(this.chatPane, this.defaultLineStyle.font.getSize(), this.defaultLineStyle.timestampFont.getSize());
      else
        line.applyStyles(this.chatPane, 0, 0);

      addLine(line);
    }
    else
    {
      if (!line.recipient.getHandle().equals(handle))
      {
        line.recipient.setHandle(handle);
      }
    }
    return line;
  }

  void refreshContact(Contact target)
  {
    if (target == null)
    {
      for (ChatLineStyle line : (ArrayList<ChatLineStyle>)this.chatLines)
      {
        if (line.recipient.getUserId() == 0) continue;
        Contact fresh = this.sessionManager.findContact(line.recipient.getUserId(), line.recipient.getHandle(), line.recipient.getFullDisplayName(), this.sessionManager.getActiveClient());

        if (fresh != null)
          line.recipient = fresh;
      }
      if (this.currentContact.getUserId() != 0)
      {
        Contact updated = this.sessionManager.findContact(this.currentContact.getUserId(), this.currentContact.getHandle(), this.currentContact.getFullDisplayName(), this.sessionManager.getActiveClient());

        if (updated != null)
          this.currentContact = updated;
      }
      updateHeader(true);
      return;
    }

    if (this.chatLines.size() > 0)
    {
      ChatLineStyle line = findLine(target.getUserId(), target.getFullDisplayName());
      if (line != null)
      {
        if (line.recipient != target)
        {
          line.recipient = target;
        }
        updateHeader(true);
      }

    }
    else if (target.getUserId() == 0)
    {
      if (target.getFullDisplayName().equals(this.currentContact.getFullDisplayName()))
      {
        if (this.currentContact != target)
        {
          this.currentContact = target;
        }
        updateHeader(true);
      }
    }
    else if (target.getUserId() == this.currentContact.getUserId())
    {
      if (this.currentContact != target)
      {
        this.currentContact = target;
      }
      updateHeader(true);
    }
  }

  public void handleEvent(AbstractIMClient source, int event, String userId, String address, String handle, String content, MutableAttributeSet style)
  {
    if (event == 10)
    {
      ChatLineStyle line = getOrCreateLine(source, address, handle);
      if (style != null)
        StyleConstants.setFontSize(style, StyleConstants.getFontSize(this.regularStyle));
      sendLineMessage(line, content, source, true);

      appendMessage(line, content, style, false, source, false);
    }
    else if (event == 13)
    {
      getOrCreateLine(source, address, handle);
      updateHeader(true);
    }
    else if (event == 4)
    {
      ChatLineStyle line = getOrCreateLine(source, address, handle);

      if (this.messageSender.messages.size() > 0)
      {
        setStatusText((String)null, false);
        this.messageSender.flushMessages(source, userId);
      }
      else if (this.chatLines.size() > 0)
      {
        String notice = handle + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Has_Joined_The_Group");
        sendLineMessage(line, notice, source, true);
        showNotice(notice, 1, source);
        updateHeader(true);
      }
    }
    else if (event == 5)
    {
      findLine(0, address);
      removeLine(0, address, handle, source);
    }
    else if ((event == 11) || (event == 12))
    {
      if (event == 11)
      {
        setStatusText(handle + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "is_typing_a_message"), true);
        this.typingTimestamp = System.currentTimeMillis();
      }
      else
      {
        setStatusText((String)null, false);
        this.typingTimestamp = 0L;
      }

      if ((this.transport.isBusy()) && (!this.transport.hasPending()))
      {
        this.transport.sendCommand(null, handle, event == 11 ? 91 : 92, false);
      }
    }
  }

  void updateLineContact(ChatMessage msg, ChatLineStyle line, int userIdCode, String address, String handle)
  {
    line.recipient = this.sessionManager.findContact(userIdCode, address, handle, this.sessionManager.getActiveClient());

    if (this.userSettings.useScaledFonts)
      line.applyStyles(this.chatPane, this.defaultLineStyle.font.getSize(), this.defaultLineStyle.timestampFont.getSize());
    else
    {
      line.applyStyles(this.chatPane, 0, 0);
    }
    if (line.recipient.getUserId() != this.userIdCode)
    {
      addLine(line);
    }
    if ((this.chatLines.size() > 1) || (line.recipient.getUserId() == this.userIdCode))
    {
      String notice1 = line.recipient.getPreferredName() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Has_Joined_The_Group");

      sendLineMessage(line, notice1, this.sessionManager.getActiveClient(), true);
      showNotice(notice1, 1, this.sessionManager.getActiveClient());
    }
    updateHeader(true);
  }

  void handleStatusRequest(ChatMessage msg, ChatLineStyle line)
  {
    this.transport.sendStatus(this.defaultLineStyle, msg.getBuffer().getSrcUserIDCode(), true, false);
    this.transport.flushPending();
  }

  // Reads the member entries that follow the first line of the payload
  void handleContactList(ChatMessage msg, ChatLineStyle line)
  {
    String payload = msg.getText();
    int nextTab = payload.indexOf(13) + 1;
    int tabIdx;
    while ((tabIdx = payload.indexOf(9, nextTab)) != -1)
    {
      int tabIdx2 = payload.indexOf(9, tabIdx + 1);
      int lineEnd = payload.indexOf(13, nextTab + 1);

      ChatLineStyle memberLine = ChatLineStyle.parse(payload.substring(lineEnd + 1), false);
      int userId = NumberUtils.parseInt(payload.substring(nextTab, tabIdx), -1);

      String handle = null;
      String address;
      if ((tabIdx2 == -1) || (tabIdx2 > lineEnd))
      {
        address = payload.substring(tabIdx + 1, lineEnd);
      }
      else
      {
        address = payload.substring(tabIdx + 1, tabIdx2);
        handle = payload.substring(tabIdx2 + 1, lineEnd);
      }

      memberLine.recipient = this.sessionManager.findContact(userId, address, handle, this.sessionManager.getActiveClient());

      memberLine.recipient.setHandle(address);
      if (this.userSettings.useScaledFonts)
        memberLine.applyStyles(this.chatPane, this.defaultLineStyle.font.getSize(), this.defaultLineStyle.timestampFont.getSize());
      else {
        memberLine.applyStyles(this.chatPane, 0, 0);
      }
      if (memberLine.recipient.getUserId() == this.currentContact.getUserId())
      {
        this.currentContact.setDisplayName(memberLine.recipient.getFullDisplayName());
      }

      if (memberLine.recipient.getUserId() != this.userIdCode)
      {
        addLine(memberLine);
      }
      nextTab = payload.indexOf(13, payload.indexOf(13, lineEnd + 1) + 1) + 1;
    }

    updateHeader(true);
    this.transport.flushPending();
  }

  void handleTyping(ChatMessage msg, ChatLineStyle line)
  {
    int event = msg.getBuffer().getCmd();
    String label = msg.getText();

    if (msg.getBuffer().getSrcUserIDCode() != this.userIdCode)
    {
      if ((label.length() == 0) && (line != null))
      {
        label = line.recipient.getPreferredName();
      }
      if (event == 91)
      {
        setStatusText(label + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "is_typing_a_message"), true);
        this.typingTimestamp = System.currentTimeMillis();
      }
      else
      {
        setStatusText((String)null, false);
        this.typingTimestamp = 0L;
      }
      this.messageSender.broadcastFlag(label, event == 92);
    }
  }

  void showNotice(String message, int heading, AbstractIMClient source)
  {
    appendMessage(null, message, this.chatPane.getStyle("notify"), false, null, true);
  }

  void appendMessage(ChatLineStyle line, String text, AttributeSet style, boolean force, AbstractIMClient sender, boolean isNotice)
  {
    if (!this.chatHost.isConversationShowing(this))
    {
      setActiveState(true, false);
      this.chatHost.receiveMessage(this, NotificationType.NEWCHATMESSAGE, getCurrentContact().getPreferredName(), getCurrentContact(), text);
    }
    else if (!this.inputActive)
    {
      this.chatHost.receiveMessage(this, NotificationType.CHATBEEP, "", null, null);
    }
    else
    {
      this.sessionManager.getNotifier().showNotification(NotificationType.CHATUPDATE, "", null, null, null, null);
    }

    int lineStart = this.outputDocument.getLength();

    Calendar now = Calendar.getInstance();
    try
    {
      boolean autoscroll = (force) || (((AutoScrollTextPane)this.chatPane).isAtBottom());

      if ((isNotice) && (line == null))
      {
        if (style == null)
          style = this.chatPane.getStyle("notify");
        this.outputDocument.setParagraphAttributes(this.outputDocument.getLength(), 0, this.handleParagraphStyle, true);
        this.outputDocument.insertString(this.outputDocument.getLength(), text, style);
        this.outputDocument.insertString(this.outputDocument.getLength(), "\n", null);
      }
      else
      {
        boolean forward = false;
        AbstractIMClient serv = getCurrentService();
        String label = serv.getStatusMessage();
        Style timeStyle = this.handleStyle;
        AttributeSet textStyle = this.regularStyle;

        if (text.startsWith(forwardingPrefix))
        {
          int idx = text.indexOf(10);

          label = text.substring(forwardingPrefix.length(), idx - 1);
          text = text.substring(idx + 1);
          forward = true;
        }
        else if (line != null)
        {
          label = line.recipient.getPreferredName();

          timeStyle = line.style;
          textStyle = line.timestampStyle;
        }
        if (style != null)
          textStyle = style;
        boolean showHeader = ((this.userSettings.timestampMode & 0x4) > 0) || (forward) || (isNotice) || (this.outputDocument.getLength() == 0) || (this.lastLine != line);
        if ((!showHeader) && (line != null) && (line.recipient.getUserId() != this.userIdCode))
        {
          showHeader = now.getTimeInMillis() - this.lastRemoteTime.getTimeInMillis() > 60000L;
        }
        else if (!showHeader)
        {
          showHeader = now.getTimeInMillis() - this.lastLocalTime.getTimeInMillis() > 60000L;
        }

        if (showHeader)
        {
          this.outputDocument.setParagraphAttributes(this.outputDocument.getLength(), 0, this.handleParagraphStyle, true);
          if ((this.userSettings.timestampMode & 0x1) > 0)
          {
            this.outputDocument.insertString(this.outputDocument.getLength(), this.timeFormat.format(now.getTime()) + " ", this.timeStyle);
          }
          this.outputDocument.insertString(this.outputDocument.getLength(), label, timeStyle);
          this.outputDocument.insertString(this.outputDocument.getLength(), ": ", timeStyle);

          if ((this.userSettings.timestampMode & 0x2) == 0)
          {
            this.outputDocument.insertString(this.outputDocument.getLength(), "\n", null);
            this.outputDocument.setParagraphAttributes(this.outputDocument.getLength(), 0, this.messageParagraphStyle, true);
          }

          if (!forward)
            this.lastLine = line;
          else {
            this.lastLine = null;
          }
        }
        this.outputDocument.insertString(this.outputDocument.getLength(), text, textStyle);
        this.outputDocument.insertString(this.outputDocument.getLength(), "\n", null);

        if (this.pendingLog.isEmpty())
        {
          this.lastMessageTime = Calendar.getInstance();
        }
        String timestamp = now.get(11) + ":" + now.get(12) + ":" + now.get(13);

        this.pendingLog.add(label + '\u000b' + timestamp + '\u000b' + "0" + '\u000b' + text + '\f');
      }

      if (this.userSettings.emoticonMode == 0)
      {
        int size = 0;
        if (this.userSettings.emoticonScaling)
        {
          size = (line == null) || (line.timestampFont == null) ? this.defaultLineStyle.timestampFont.getSize() : StyleConstants.getFontSize(line.timestampStyle);
        }
        this.chatOptions.applyEmoticons(this.chatPane, null, lineStart, false, false, size, this.autoScrollTimer);
      }
      if (autoscroll)
        ((AutoScrollTextPane)this.chatPane).scrollToEnd();
    }
    catch (Throwable t)
    {
      UVCLogger.log(t, null, true);
    }

    if ((line != null) && (line.recipient.getUserId() != this.userIdCode))
    {
      setStatusText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Last_message_received_:") + ' ' + LocaleUtils.getDateTimeFormat().format(now.getTime()), false);
      this.lastRemoteTime = now;
    }
    else
    {
      this.lastLocalTime = now;
    }
  }

  void sendLineMessage(ChatLineStyle line, String text, AbstractIMClient service, boolean forward)
  {
    String format;
    if ((forward) && (line != null))
    {
      format = forwardingPrefix + line.recipient.getHandle() + ">\n " + text;
    }
    else
    {
      format = text;
    }

    if (this.offline)
    {
      if (service != getCurrentService())
        getCurrentService().sendStyledMessage(this.currentContact.getFullDisplayName(), format, this.regularStyle);
    }
    else
    {
      if (((service == null) || (!(service instanceof ChatGroup))) && (this.transport.isBusy()))
      {
        this.transport.queueMessage(this.currentContact, format);
      }

      this.messageSender.deliver(format, service);
    }
  }

  String getChatText()
  {
    return this.chatText;
  }

  void updateHeader(boolean fromUI)
  {
    StringBuilder newTitle = new StringBuilder();
    ChatLineStyle[] lines = getLines();
    boolean returnToList = false;
    try
    {
      StyledDocument pane = this.headerPane.getStyledDocument();
      pane.remove(0, pane.getLength());
      StringBuilder title = new StringBuilder();
      if (lines.length == 0)
      {
        title.append(this.currentContact.getPreferredName());
        appendHeaderEntry(pane, this.currentContact);
        returnToList = this.currentContact.getStatusCode() != 55;
      }
      else
      {
        for (int i = 0; ; i++)
        {
          ChatLineStyle line = lines[i];

          title.append(line.recipient.getPreferredName());
          appendHeaderEntry(pane, line.recipient);
          if (!returnToList)
          {
            returnToList = line.recipient.getStatusCode() != 55;
          }
          if (i + 1 == lines.length)
            break;
          title.append(';');
          pane.insertString(pane.getLength(), ", ", null);
        }
      }

      newTitle.append(title);
    }
    catch (Throwable t)
    {
      UVCLogger.log(t, null, true);
    }

    this.chatText = newTitle.toString();
    if (fromUI)
    {
      this.chatHost.setTabTitle(this, this.chatText);
    }

    boolean scroll = (returnToList) && (!this.warningPanel.isVisible()) && (((AutoScrollTextPane)this.chatPane).isAtBottom());

    this.warningPanel.setVisible(returnToList);
    if (scroll)
      ((AutoScrollTextPane)this.chatPane).scheduleScroll();
  }

  private void appendHeaderEntry(StyledDocument pane, Contact info)
  {
    try
    {
      MutableAttributeSet attrs = this.headerPane.getInputAttributes();

      pane.insertString(pane.getLength(), info.getPreferredName(), this.titleHandleStyle);
      if (info.getFullDisplayName() != null)
        pane.insertString(pane.getLength(), " <" + info.getFullDisplayName() + '>', this.titleAddressStyle);

      pane.insertString(pane.getLength(), info.getStatusSuffix(true), this.titleNameStyle);
      if ((info.getVideoState() > 0) || (info.getAudioState() > 0))
      {
        attrs.removeAttributes(attrs);
        TokenLabel label = new TokenLabel(TokenStyle.MEDIA, 0);
        String text = "";
        if (info.getVideoState() > 0)
        {
          text = text + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Video");
          if (info.getAudioState() > 0)
            text = text + '/' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Audio");
        }
        else
        {
          text = text + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Audio");
        }

        label.setText(text);
        label.addActionListener(new ResendListener(this, info));
        StyleConstants.setComponent(attrs, label);
        pane.insertString(pane.getLength(), " ", attrs.copyAttributes());

        attrs.removeAttributes(attrs);
      }
    }
    catch (Throwable t)
    {
      UVCLogger.log(t, null, true);
    }
  }

  public ChatLineStyle[] getLines()
  {
    synchronized (this.chatLines)
    {
      return (ChatLineStyle[])this.chatLines.toArray(new ChatLineStyle[this.chatLines.size()]);
    }
  }

  void addLine(ChatLineStyle line)
  {
    boolean removed = false;
    synchronized (this.chatLines)
    {
      Iterator iterator = this.chatLines.iterator();
      while (iterator.hasNext())
      {
        ChatLineStyle existing = (ChatLineStyle)iterator.next();
        if (existing.recipient.getUserId() == 0)
        {
          if (!existing.recipient.getFullDisplayName().equals(line.recipient.getFullDisplayName()))
            continue;
          iterator.remove();
          removed = true;
          break;
        }
        if (existing.recipient.getUserId() != line.recipient.getUserId())
          continue;
        iterator.remove();
        removed = true;
        break;
      }
    }

    if ((!removed) && (this.chatLines.size() > 0))
    {
      flushTypingLog();
    }
    synchronized (this.chatLines)
    {
      this.chatLines.add(line);
    }
    toggleBroadcast(line.recipient.getUserId(), false, false);
  }

  ChatLineStyle findLine(int userIdCode, String address)
  {
    synchronized (this.chatLines)
    {
      for (ChatLineStyle line : (ArrayList<ChatLineStyle>)this.chatLines)
      {
        if (userIdCode == 0)
        {
          if (address.equals(line.recipient.getFullDisplayName()))
            return line;
          continue;
        }
        if (line.recipient.getUserId() == userIdCode)
        {
          return line;
        }
      }

      return null;
    }
  }

  void removeLine(int userIdCode, String address, String handle, AbstractIMClient service)
  {
    flushTypingLog();
    synchronized (this.chatLines)
    {
      for (ChatLineStyle line : (ArrayList<ChatLineStyle>)this.chatLines)
      {
        if (userIdCode == 0)
        {
          if (!address.equals(line.recipient.getFullDisplayName()))
            continue;
          this.chatLines.remove(line);
        }
        else
        {
          if (line.recipient.getUserId() != userIdCode)
            continue;
          this.chatLines.remove(line);
        }

        break;
      }
    }

    updateHeader(true);
    if (this.chatLines.isEmpty())
    {
      closeLine(false);
    }
    else
    {
      if (userIdCode == 0)
      {
        if (address.equals(this.currentContact.getFullDisplayName())) {
          this.currentContact = ((ChatLineStyle)this.chatLines.get(0)).recipient;
        }
      }
      else
      {
        ChatLineStyle replacement = null;
        synchronized (this.chatLines)
        {
          for (ChatLineStyle line : (ArrayList<ChatLineStyle>)this.chatLines)
          {
            if (line.recipient.getUserId() == 0)
              continue;
            replacement = line;
            break;
          }
        }

        if (replacement == null)
        {
          resetLines(false);
          this.currentContact = ((ChatLineStyle)this.chatLines.get(0)).recipient;
        }
        else if (userIdCode == this.currentContact.getUserId())
        {
          this.currentContact = replacement.recipient;
        }
      }
      String send = handle + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Has_Left_The_Group");

      sendLineMessage(null, send, service, true);
      showNotice(send, 1, service);
    }
  }

  public void actionPerformed(ActionEvent e)
  {
    String cmd = e.getActionCommand();
    if (cmd == "SendAction")
      sendMessage();
    else if (cmd == "SaveAction")
      saveChat();
    else if (cmd == "SaveAsAction")
      saveChatAs();
    else if (cmd == "SendFileAction")
      openFile();
    else if (cmd == "CloseAction")
      closeChat();
    else if (cmd == "AddAction")
      openInviteDialog();
    else if (cmd == "PreferencesAction")
      this.chatHost.showPreferences();
    else if (cmd == "HistoryAction")
      showHistory();
    else if (cmd == "EmotionAction")
      onEmoticons(e);
    else if (cmd == "UndoAction")
      onUndo(e);
    else if (cmd == "RedoAction")
      onRedo(e);
    else if (cmd == "CutAction")
      onCut(e);
    else if (cmd == "CopyAction")
      onCopy(e);
    else if (cmd == "PasteAction")
      onPaste(e);
    else if (cmd == "FindAction")
      onFind(e);
    else if (cmd == "BroadcastAction")
      onBroadcast(e);
    else if (cmd == "PrintAction")
      PrintJob.print(new PrintJob(this.chatPane, false));
    else if (cmd == "CloseButtonAction")
      this.warningPanel.setVisible(false);
  }

  private String buildRecipientList()
  {
    boolean init = true;
    StringBuilder targets = new StringBuilder();

    ChatLineStyle[] regular = getLines();
    if (regular.length == 0)
    {
      targets.append(this.currentContact.getUserId());
    }
    else
    {
      for (ChatLineStyle line : regular)
      {
        if (line.recipient.getUserId() == 0)
          continue;
        if (init)
          init = false;
        else {
          targets.append(',');
        }
        targets.append(line.recipient.getUserId());
      }
    }

    return targets.toString();
  }

  private void onBroadcast(ActionEvent e)
  {
    sendBroadcast();
  }

  private boolean isBroadcasting()
  {
    if (this.sessionManager.getBroadcastHolder() == null)
    {
      return false;
    }
    BroadcastTarget group = (BroadcastTarget)this.sessionManager.getBroadcastHolder().get();

    return (group != null) && (group.accepts(this));
  }

  public void sendBroadcast()
  {
    this.appContext.openBroadcast(buildRecipientList(), this);
  }

  private void toggleBroadcast(int slot, boolean locked, boolean close)
  {
    if (this.sessionManager.getBroadcastHolder() == null)
    {
      return;
    }
    BroadcastTarget payload = (BroadcastTarget)this.sessionManager.getBroadcastHolder().get();
    if ((payload == null) || (!payload.accepts(this)))
    {
      return;
    }
    if (close)
    {
      this.sessionManager.getBroadcastHolder().get();
    }
    else
    {
      if (locked)
      {
        this.sessionManager.switchGroup(slot);
      }
      this.appContext.updateBroadcast(buildRecipientList());
    }
  }

  void saveChat()
  {
    if (this.saveFilePath == null)
    {
      saveChatAs();
    }
    else
    {
      try
      {
        FileWriter writer = new FileWriter(this.saveFilePath);
        try
        {
          writer.write(this.chatPane.getText());
        }
        finally
        {
          writer.close();
        }
      }
      catch (Throwable t)
      {
        UVCLogger.log(t, "Chatline doSave: ", true);
      }
    }
  }

  void saveChatAs()
  {
    FileChooser chooser = FileChooser.getInstance(this, false);
    chooser.addActionListener(new FileChooserListener(this, 10));

    chooser.showUVCSaveDialog(getRootPane(), true);
  }

  public void openFile()
  {
    FileChooser dialog = FileChooser.getInstance(this, true);
    dialog.setMultiSelectionEnabled(true);
    dialog.addActionListener(new FileChooserListener(this, 11));

    dialog.showUVCOpenDialog(getRootPane());
  }

  UndoManager getUndoManager()
  {
    return this.undoManager;
  }

  void onUndo(ActionEvent e)
  {
    try
    {
      this.undoManager.undo();
    }
    catch (CannotUndoException ex)
    {
      System.err.println("Unable to undo: " + ex);
    }

    this.chatHost.updateUndoRedoItems();
  }

  private void onRedo(ActionEvent e)
  {
    try
    {
      this.undoManager.redo();
    }
    catch (CannotRedoException ex)
    {
      System.err.println("Unable to redo: " + ex);
    }

    this.chatHost.updateUndoRedoItems();
  }

  private void onFind(ActionEvent e)
  {
    this.chatPane.requestFocus();
    if (this.findDialog == null)
    {
      this.findDialog = new FindDialog(this.chatHost, false, this, false);
    }
    this.findDialog.setVisible(true);
  }

  private void onPressPopup(MouseEvent e)
  {
    if (e.isPopupTrigger())
    {
      Point point = e.getPoint();

      DialogUtils.showPopup(this.chatHost.getToolBarMenu(), this.inputPane, point);
    }
  }

  private void onEmoticons(ActionEvent e)
  {
    Rectangle bounds = this.emoticonButton.getBounds();

    Point point = new Point(bounds.x, bounds.y + bounds.height);

    DialogUtils.showPopup(this.emoticonMenu, this.emoticonButton.getParent(), point);
  }

  private void onReleasePopup(MouseEvent e)
  {
    if (e.isPopupTrigger())
    {
      Point point = e.getPoint();

      DialogUtils.showPopup(this.chatHost.getToolBarMenu(), this.inputPane, point);
    }
  }

  private void onPaste(ActionEvent e)
  {
    this.inputPane.paste();
  }

  private void onCopy(ActionEvent e)
  {
    this.inputPane.copy();
  }

  private void onCut(ActionEvent e)
  {
    this.inputPane.cut();
  }

  void markInputInactive()
  {
    this.inputActive = false;
  }

  void activateInput()
  {
    if (this.firstFocus)
    {
      this.sendButton.setMnemonic(LocaleUtils.getMnemonic("SendMessageAction", ".MNEMONIC"));
      InputMap chatKeyMap = this.inputPane.getInputMap();

      KeyStroke enter = KeyStroke.getKeyStroke(10, 0);
      Object enterKey = chatKeyMap.get(enter);
      if (enterKey != null)
      {
        chatKeyMap.put(KeyStroke.getKeyStroke(10, 2), enterKey);
      }

      chatKeyMap.put(enter, new Object());

      ActionMap chatActionMap = getActionMap();
      AbstractAction closeAction = this.chatHost.getCloseAction();

      chatKeyMap.put(KeyStroke.getKeyStroke(9, 2), closeAction);
      chatActionMap.put(closeAction, closeAction);

      HashSet set = new HashSet(2);
      set.add(KeyStroke.getKeyStroke(9, 0));
      this.inputPane.setFocusTraversalKeys(0, set);

      if ((this.spellChecker == null) && ((this.userSettings.spellCheckMode & 0x3) == 0))
      {
        this.spellChecker = this.appContext.getSpellCheck().getSpellCheckAsYouTypeInstance(true);
        this.spellChecker.setSpellCheckAsYouTypeComponent(this.inputPane);
      }

      this.firstFocus = false;
    }

    this.inputActive = true;

    ((SplitPaneExt)this.splitPane).restoreDivider();
    getRootPane().setDefaultButton(this.sendButton);

    this.inputPane.requestFocusInWindow();
  }

  public void removeUpdate(DocumentEvent event)
  {
    onDocumentChange(event, true);
  }

  public void changedUpdate(DocumentEvent se)
  {
    onDocumentChange(se, false);
  }

  public void insertUpdate(DocumentEvent event)
  {
    onDocumentChange(event, false);
  }

  private void onDocumentChange(DocumentEvent event, boolean remove)
  {
    if (event.getDocument() != this.inputDocument) {
      return;
    }
    if (this.chatOptions.isPaused())
    {
      return;
    }
    boolean dispatch = false;

    if ((System.currentTimeMillis() - this.lastTypingTime > 5000L) && (this.inputDocument.getLength() > 0))
    {
      this.lastTypingTime = System.currentTimeMillis();
      dispatch = true;
    }
    else if ((this.lastTypingTime != 0L) && (this.inputDocument.getLength() == 0))
    {
      this.lastTypingTime = 0L;
      dispatch = true;
    }

    if (dispatch)
    {
      if ((this.transport.isBusy()) && (!this.transport.hasPending()))
      {
        this.transport.sendCommand(null, "", this.lastTypingTime != 0L ? 91 : 92, false);
      }

      if (this.offline)
      {
        getCurrentService().checkPermission(this.currentContact.getFullDisplayName(), this.lastTypingTime == 0L);
      }
      else
      {
        this.messageSender.broadcastFlag(null, this.lastTypingTime == 0L);
      }
    }
    if (this.userSettings.emoticonMode == 0)
    {
      this.chatOptions.applyEmoticons(this.inputPane, null, event.getOffset(), true, remove, this.userSettings.emoticonScaling ? this.defaultLineStyle.timestampFont.getSize() : 0, this.inputScrollTimer);
    }
  }

  void openInviteDialog()
  {
    AddUserDialog addDialog = new AddUserDialog(this.chatHost, false, this.sessionManager, this);

    addDialog.show(getRootPane(), false);
  }

  boolean hasContact(int userIdCode, String address)
  {
    Contact[] contacts = this.sessionManager.getContacts();
    if (contacts == null)
    {
      return false;
    }
    for (int i = 0; i < contacts.length; i++)
    {
      if (userIdCode != 0)
      {
        if (contacts[i].getUserId() == userIdCode)
        {
          return true;
        }
      }
      else if (contacts[i].getFullDisplayName().equals(address))
      {
        return true;
      }
    }

    return false;
  }

  final boolean sendText(String message)
  {
    if (this.offline)
    {
      return getCurrentService().sendStyledMessage(this.currentContact.getFullDisplayName(), message, this.regularStyle);
    }
    boolean sent = false;
    boolean pipesBusy = this.transport.isBusy();
    boolean canSend = canStartFor((AbstractIMClient)null);

    if ((pipesBusy) || (getCurrentService() instanceof ChatGroup))
    {
      if ((!pipesBusy) && (!ensureOnline()))
      {
        return false;
      }
      sent = this.transport.queueMessage(this.currentContact, message);
      if (!canSend)
      {
        return sent;
      }
    }

    if ((canSend) || (!(getCurrentService() instanceof ChatGroup)))
    {
      if ((!canSend) && (!ensureOnline()))
      {
        return false;
      }
      this.messageSender.dispatch(this.currentContact, message);
    }

    return sent;
  }

  private boolean ensureOnline()
  {
    if (!hasContact(this.currentContact.getUserId(), this.currentContact.getFullDisplayName()))
    {
      if ((this.currentContact.getIconSet() instanceof ChatGroup))
      {
        Dialogs.showConfirm(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "User_isn't_currently_online\nWould_you_like_to_send_an_offline_instant_message_instead?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, 3, 1, new FileChooserListener(this), true);
      }
      else
      {
        Dialogs.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "User_isn't_currently_online!"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, true);
      }

      return false;
    }

    if ((getCurrentService() instanceof ChatGroup))
    {
      if (this.session.isDisconnected())
      {
        Dialogs.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "You're_currently_disconnected!"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, true);

        return false;
      }
    }
    else if (!getCurrentService().isConnected())
    {
      Dialogs.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "You're_currently_disconnected!"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, true);

      return false;
    }

    return true;
  }

  synchronized void sendMessage()
  {
    String text = this.inputPane.getText();
    if (text.length() == 0)
    {
      return;
    }
    if (text.length() > 16000)
    {
      text = text.substring(0, 16000);

      Dialogs.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ChatTextTooBig"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, true);
    }

    sendText(text);
    appendMessage(null, text, null, true, null, false);

    this.lastTypingTime = 0L;
    this.inputPane.setText("");
  }

  synchronized boolean inviteContact(Contact info)
  {
    AbstractIMClient serviceName = info.getIconSet();
    if ((serviceName instanceof ChatGroup))
    {
      if (!this.transport.isBusy())
      {
        this.currentContact = info;
      }
      return this.transport.tryInvite(info);
    }

    if (!canStartFor(serviceName))
    {
      if (!this.transport.isBusy())
      {
        this.currentContact = info;
      }
      else if (this.pendingInvite != null)
      {
        Dialogs.showMessage(this, info.getPreferredName() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "could_not_be_invited_at_this_time."), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, true);

        return false;
      }
      else
      {
        this.pendingInvite = info;
      }
    }

    return this.messageSender.respond(info);
  }

  void setStatusText(String status, boolean persist)
  {
    if (status == null)
    {
      this.statusLabel.setText(this.readyStatus);
    }
    else
    {
      this.statusLabel.setText(status);
      if (!persist)
      {
        this.readyStatus = status;
      }
    }
  }

  void showHistory()
  {
    MessageHistoryDialog panel = new MessageHistoryDialog(this.currentContact.getIconSet().getCapabilities(), this.currentContact.getUserId(), this.currentContact.getFullDisplayName(), null, true, this.sessionManager.getMessageArchive(), this.userSettings, this.appContext);

    ModalDialog dialog = new ModalDialog(this.chatHost, false, panel, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MessageHistoryDialog.Form.title"), null, DialogMode.STANDARD);

    DialogUtils.showDialog(dialog, true, true);
    dialog.show(getRootPane(), false);
  }

  void resetLines(boolean deep)
  {
    flushTypingLog();
    if (!deep)
    {
      synchronized (this.chatLines)
      {
        Iterator iterator = this.chatLines.iterator();
        while (iterator.hasNext())
        {
          ChatLineStyle line = (ChatLineStyle)iterator.next();
          if (line.recipient.getUserId() == 0)
            continue;
          iterator.remove();
        }
      }

      updateHeader(true);
    }
    else
    {
      toggleBroadcast(0, true, true);
    }
    if ((this.transport.isBusy()) && (!this.transport.hasPending()))
    {
      this.transport.sendCommand(null, "", 12, false);
    }
    this.transport.reset();
  }

  private void startIdleTimer()
  {
    this.idleTimer = new Timer(75000, new CloseChatListener(this));
    this.idleTimer.setRepeats(false);
    this.idleTimer.start();
  }

  final boolean canClose()
  {
    return (!isBroadcasting()) && (this.filePostedWindows.getWindows().isEmpty()) && (!this.transport.hasPeers());
  }

  private void startRefreshTimer()
  {
    this.refreshTimer = new Timer(5000, new IdleCheckListener(this));
    this.refreshTimer.start();
  }

  private void requestClose()
  {
    if ((!this.session.isSignOutInProgress()) && ((this.transport.hasPending()) || (this.messageSender.hasMessages()) || (this.chatLines.size() == 1)))
    {
      startIdleTimer();
      this.chatPane.setText("");
      this.inputActive = false;
      this.chatHost.removeConversation(this, false);
      return;
    }
    closeLine(true);
  }

  synchronized void closeLine(boolean deep)
  {
    resetLines(deep);
    setStatusText(null, false);
    this.typingTimestamp = 0L;
    this.messageSender.flushPending();

    if ((!this.session.isSignOutInProgress()) && (deep))
    {
      if (this.sessionManager.getBroadcastHolder() != null)
      {
        this.sessionManager.getBroadcastHolder().release(this.chatHost);
      }
      if ((this.autoScrollTimer != null) && (this.autoScrollTimer.isRunning()))
      {
        this.autoScrollTimer.stop();
      }
      if ((this.inputScrollTimer != null) && (this.inputScrollTimer.isRunning()))
      {
        this.inputScrollTimer.stop();
      }
      this.refreshTimer.stop();
      SwingUtilities.invokeLater(new DisposeTask(this));

      this.chatHost.disposeConversation(this);
    }
  }

  void closeChat()
  {
    if (this.sessionManager.getBroadcastHolder() != null)
    {
      BroadcastTarget target = (BroadcastTarget)this.sessionManager.getBroadcastHolder().get();
      if ((target != null) && (target.accepts(this)))
      {
        Dialogs.showConfirm(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "There_is_an_active_audio_or_video_broadcast_attached_to_this_chat_line.\nClosing_the_chat_line_will_also_close_your_broadcast._Do_you_still_want_to_continue?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, 3, 2, new FileChooserListener(this), true);

        return;
      }

    }

    if (this.lastTypingTime != 0L)
    {
      this.lastTypingTime = 0L;
      this.inputPane.setText("");
    }
    requestClose();
    this.refreshTimer.stop();

    if (!this.firstFocus)
      ((SplitPaneExt)this.splitPane).saveDivider();
  }

  private void flushTypingLog()
  {
    if (this.pendingLog.isEmpty())
    {
      return;
    }
    if ((!this.messageSender.hasPendingRequests()) && (!this.transport.isBusy()))
    {
      this.pendingLog.clear();
      return;
    }
    ChatLineStyle[] lines = getLines();

    String recentChat = "";
    for (String line : (ArrayList<String>)this.pendingLog)
    {
      recentChat = recentChat + line;
    }
    this.pendingLog.clear();

    Runnable createLog = new SaveHistoryTask(this, recentChat, lines);

    if (!this.session.isSignOutInProgress())
      this.appContext.getThreadPool().invokeInBackground(createLog);
    else
      createLog.run();
  }

  public void selectRange(int start, int end, boolean pos)
  {
    if (pos)
    {
      this.chatPane.setCaretPosition(end);
      this.chatPane.moveCaretPosition(start);
    }
    else
    {
      this.chatPane.select(start, end);
    }
  }

  public JEditorPane getChatPane()
  {
    return this.chatPane;
  }

  public Document getDocument()
  {
    return this.chatPane.getDocument();
  }

  public void keyPressed(KeyEvent e)
  {
  } public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e)
  {
    if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED)
    {
      this.inputPane.requestFocusInWindow();
      this.inputPane.dispatchEvent(e);
    }
  }

  public void mouseClicked(MouseEvent e)
  {
  } public void mouseEntered(MouseEvent e) {
  }
  public void mouseExited(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e)
  {
    onReleasePopup(e);
  }

  public void mouseReleased(MouseEvent e)
  {
    onReleasePopup(e);
  }

  private void initComponents()
  {
    this.headerPanel = new GradientPanel(new Color(255, 255, 255, 0), Color.white, 0, 20, false, false);
    this.headerScroll = new StyledScrollPane(true);
    this.headerPane = new HtmlUtils(true);
    this.splitPane = new SplitPaneExt(0, false, 100);
    this.chatPanel = new JPanel();
    this.chatScroll = new BackgroundScrollPane();
    this.chatPane = new AutoScrollTextPane(this);
    this.toolbarPanel = new GradientPanel(Color.white, new Color(255, 255, 255, 0), 0, 20, false, false);
    this.inviteButton = SwingPluggableExtensions.createButton((Action)null);
    this.emoticonButton = SwingPluggableExtensions.createButton((Action)null);
    this.preferencesButton = SwingPluggableExtensions.createButton((Action)null);
    this.historyButton = SwingPluggableExtensions.createButton((Action)null);
    this.warningPanel = new CustomPanel(true);
    this.warningLabel = new LocalizedLabel();
    this.inputPanel = new CustomPanel(true);
    this.sendButton = new ActionButton();
    this.inputScroll = new JScrollPane();
    this.inputPane = new HtmlUtils();
    this.statusBarPanel = new JPanel();
    this.statusLabel = new LocalizedLabel();
    this.transferProgress = new JProgressBar();

    setLayout(new BorderLayout());

    this.headerPanel.setLayout(new BorderLayout());

    this.headerScroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    this.headerScroll.setViewportBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    this.headerScroll.setMinimumSize(new Dimension(2, 30));
    this.headerScroll.setPreferredSize(new Dimension(2, 30));

    this.headerPane.setBorder(BorderFactory.createEmptyBorder(5, 1, 1, 1));
    this.headerPane.setEditable(false);
    this.headerScroll.setViewportView(this.headerPane);

    this.headerPanel.add(this.headerScroll, "Center");

    add(this.headerPanel, "North");

    this.splitPane.setOrientation(0);
    this.splitPane.setResizeWeight(1.0);

    this.chatPanel.setLayout(new BorderLayout());

    this.chatScroll.setHorizontalScrollBarPolicy(31);
    this.chatScroll.setVerticalScrollBarPolicy(22);
    this.chatScroll.setViewportBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
    this.chatScroll.setPreferredSize(new Dimension(50, 100));

    this.chatPane.setEditable(false);
    this.chatScroll.setViewportView(this.chatPane);

    this.chatPanel.add(this.chatScroll, "Center");

    this.toolbarPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    this.toolbarPanel.setLayout(new FlowLayout(3));

    this.inviteButton.setIcon(new ImageIcon(getClass().getResource("/Icons/NewItem.gif")));
    this.toolbarPanel.add(this.inviteButton);

    this.emoticonButton.setIcon(new ImageIcon(getClass().getResource("/Icons/Emotions/SmallSmile.gif")));
    this.toolbarPanel.add(this.emoticonButton);

    this.preferencesButton.setIcon(new ImageIcon(getClass().getResource("/Icons/properties.gif")));
    this.toolbarPanel.add(this.preferencesButton);

    this.historyButton.setIcon(new ImageIcon(getClass().getResource("/Icons/history.gif")));
    this.toolbarPanel.add(this.historyButton);

    this.chatPanel.add(this.toolbarPanel, "South");

    this.warningPanel.setBackground(new Color(255, 255, 204));
    this.warningPanel.setBorder(BorderFactory.createCompoundBorder(LookUtils.getPanelBorder(), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
    this.warningPanel.setLayout(new BorderLayout());

    this.warningLabel.setIcon(new ImageIcon(getClass().getResource("/Icons/Messenger16.png")));
    this.warningPanel.add(this.warningLabel, "Center");

    this.chatPanel.add(this.warningPanel, "North");

    this.splitPane.setLeftComponent(this.chatPanel);

    this.inputPanel.setBackground(new Color(255, 255, 255));
    this.inputPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    this.inputPanel.setMinimumSize(new Dimension(10, 45));
    this.inputPanel.setPreferredSize(new Dimension(10, 70));
    this.inputPanel.setLayout(new BorderLayout(5, 0));

    this.sendButton.setRequestFocusEnabled(false);
    this.inputPanel.add(this.sendButton, "East");

    this.inputScroll.setHorizontalScrollBarPolicy(31);
    this.inputScroll.setViewportView(this.inputPane);

    this.inputPanel.add(this.inputScroll, "Center");

    this.splitPane.setRightComponent(this.inputPanel);

    add(this.splitPane, "Center");

    this.statusBarPanel.setBorder(LookUtils.getPanelBorder());
    this.statusBarPanel.setLayout(new BoxLayout(this.statusBarPanel, 2));

    this.statusLabel.setText(" ");
    this.statusLabel.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 10));
    this.statusBarPanel.add(this.statusLabel);

    this.transferProgress.setIndeterminate(true);
    this.transferProgress.setMaximumSize(new Dimension(100, 15));
    this.statusBarPanel.add(this.transferProgress);

    add(this.statusBarPanel, "South");
  }
}
