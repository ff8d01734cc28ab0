package app.messenger.ui;

import app.filters.ui.SignaturesPanel;
import app.messenger.print.MessagePrintPanel;
import security.cipher.MessageCipher;
import com.uvc.ClientSession;
import com.uvc.CompletionCallback;
import com.uvc.mail.EmailAccount;
import com.uvc.core.ApplicationInterface;
import com.uvc.data.CategoryData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.data.ModuleItemData;
import com.uvc.data.UserInfoData;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.module.ModuleActionComponentsInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.SpellCheckInstanceInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.services.WindowMenuInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.ui.AccountComboModel;
import com.uvc.gui.ActionFactory;
import com.uvc.gui.ContextMenu;
import com.uvc.ui.EncryptToggleButton;
import com.uvc.ui.LocaleTextField;
import com.uvc.ui.MaxLengthDocument;
import com.uvc.ui.OrientedToolBar;
import com.uvc.ui.ToolBarButton;
import com.uvc.ui.ToolBarSpacer;
import com.uvc.ui.layout.OverlayLayout;
import com.uvc.ui.image.IconScaler;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.LookUtils;
import com.uvc.utils.NetworkUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;
import resources.LocaleBundles;
import util.ColorUtils;
import shared.RecipientField;
import shared.RecipientParser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;

public final class MessageDetailPanel extends AbstractDetailPanel implements ActionListener, DocumentListener {
   private int editorMode;
   private Style titleStyle;
   private Style recipientNameStyle;
   Object[] userArray;
   private List originalRecipients = null;
   ArrayList recipientList = null;
   List addressBook;
   client.core.GlobalPool globalPool = null;
   model.UserPreferences userSettings;
   MessageData currentMessage = null;
   MessageData replyToMessage = null;
   MessageData loadedMessage;
   boolean warnOnMixedRecipients = true;
   int messageIndex = 0;
   Date sentDate;
   String fromText;
   shared.SendLaterOptions sendLaterOptions = new shared.SendLaterOptions();
   byte priority = 1;
   private byte encodingIndex = 0;
   JComponent busyGlass;
   MessengerPanel contentFiller;
   MessageController messageActions = null;
   private MessageHistoryDialog navigator = null;
   private client.chat.UndoManager undoManager;
   private Properties chatProperties;
   boolean isReply;
   boolean isForward;
   boolean isResend;
   boolean isDraftReply;
   boolean isDraftForward;
   com.uvc.ui.ActionButton sendAction;
   com.uvc.ui.ActionButton saveDraftAction;
   private com.uvc.ui.ActionButton attachAction;
   private com.uvc.ui.ActionButton spellCheckAction;
   private com.uvc.ui.ActionButton nextAction;
   private com.uvc.ui.ActionButton previousAction;
   private com.uvc.ui.ActionButton placeholderAction;
   private com.uvc.ui.ActionButton deleteAction;
   private shared.CategoryMenuAction categoryAction;
   private com.uvc.ui.ActionButton followUpAction;
   private com.uvc.ui.MenuButton priorityButton;
   private com.uvc.ui.ActionButton replyAction;
   private com.uvc.ui.ActionButton replyAllAction;
   private com.uvc.ui.ActionButton forwardAction;
   private com.uvc.ui.ActionButton headerAction;
   private com.uvc.ui.ActionButton printAction;
   private com.uvc.ui.ActionButton findAction;
   private AbstractButton htmlViewButton;
   private AbstractButton plainViewButton;
   private AbstractButton allHeadersButton;
   private WindowMenuInterface windowMenu;
   ClientSession applicationInterface;
   MessageEditorKit bodyEditorKit = new MessageEditorKit();
   private com.uvc.gui.util.ScrollTimer scrollRunner;
   private MutableAttributeSet defaultStyle = StyleContext.getDefaultStyleContext()
         .addStyle("MessengerPanelDefaultStyle", null);
   private RecipientField fromField;
   RecipientField toRecipientField;
   RecipientField ccRecipientField;
   RecipientField bccRecipientField;
   private JLabel senderLabel;
   JComboBox senderCombo;
   private JTextField subjectField;
   HtmlPasteEditor bodyEditor;
   AttachmentFileList attachmentPanel;
   private MessageSignature currentSignature;
   private SpellCheckInstanceInterface spellCheckInstance;
   private SpellCheckInstanceInterface spellCheckAsYouType;
   // 0 = compose, 1 = history view, 2 = read view
   private int mode;
   private boolean initialized = false;
   private float[] fontScales = new float[]{1.0F, 1.3F, 1.6F};
   private com.uvc.ui.CustomPanel pluggablePanelHolder = null;
   private PluggablePanelInterface[] pluggablePanels = null;
   private com.uvc.ui.MenuGroup menuGroup;
   private com.uvc.ui.RadioMenuItem richTextItem;
   private com.uvc.ui.RadioMenuItem plainTextItem;
   private com.uvc.ui.CheckMenuItem encryptToggle;
   private com.uvc.ui.CheckMenuItem readReceiptToggle;
   private com.uvc.ui.MenuItem fontAction;
   private com.uvc.ui.MenuItem paragraphAction;
   private com.uvc.ui.MenuItem hyperlinkAction;
   private com.uvc.ui.MenuItem horizontalLineAction;
   private com.uvc.ui.MenuGroup signatureMenu;
   private com.uvc.ui.MenuItem sendItem;
   private com.uvc.ui.MenuItem sendLaterItem;
   boolean firstShow = true;
   /** Signing or attaching was asked for the reply being written (the attachments then stay). */
   boolean signRequested = false;
   boolean attachRequested = false;
   /** The reply being written is of an encrypted message that was decrypted for it. */
   boolean decryptRequested = false;
   /** The message whose attachments the content was last filled for. */
   MessageData lastShownMessage;
   private boolean suppressFormatEvents = false;
   private JButton showAllButton;
   private JButton approveButton;
   private JLabel attachmentLabel;
   private JPanel attachmentRow;
   private JButton bccButton;
   private JLabel bccLabel;
   private JScrollPane bccScroll;
   private JScrollPane historyBccScroll;
   private JPanel blockedImageLinks;
   private JLabel blockedImagesLabel;
   private JPanel footerPanel;
   private JPanel cardPanel;
   private JButton categoryLink;
   private JLabel categoriesLabel;
   private JPanel categoryRow;
   private JButton ccButton;
   private JLabel ccLabel;
   JPanel ccBccPanel;
   private JScrollPane ccScroll;
   private JScrollPane historyCcScroll;
   private JButton declineButton;
   private JPanel headerGrid;
   private JToggleButton encryptButton;
   private JLabel followUpLabel;
   private JPanel followUpRow;
   private JComboBox senderComboBox;
   private JComboBox historySenderCombo;
   private JLabel fromLabel;
   private JLabel accountLabel;
   private JLabel historyFromLabel;
   private JScrollPane historyFromScroll;
   private JPanel bodyPanel;
   private JPanel mainPanel;
   private JPanel ccBccRows;
   private JPanel noticeColumn;
   private JPanel readReceiptButtons;
   private JLabel placeholderLabel;
   private JLabel highPriorityLabel;
   private JPanel priorityRow;
   private JLabel readReceiptLabel;
   private JPanel readReceiptRow;
   private JLabel sentLabel;
   private JLabel sentDateLabel;
   private JButton showContentLink;
   private JButton ccBccToggleButton;
   private JLabel subjectLabel;
   private JTextField subjectTextField;
   private JTextField historySubjectField;
   private JScrollPane bodyScrollPane;
   private OrientedToolBar formatToolbar;
   JButton toButton;
   private JLabel historyToLabel;
   private JScrollPane toRecipientScroll;
   private JScrollPane historyRecipientScroll;
   private JPanel headerPanel;
   private JPanel historyPanel;
   private JPanel blockedImagesRow;

   MessageDetailPanel(model.UserPreferences userSettings, MessageController messageActions, ClientSession applicationInterface) {
      this.applicationInterface = applicationInterface;
      this.globalPool = (client.core.GlobalPool)this.applicationInterface.getGlobalPool();
      this.messageActions = messageActions;
      this.userSettings = userSettings;
      this.mode = 2;
      this.initComponents();
   }

   MessageDetailPanel(model.UserPreferences userSettings, MessageController messageActions, List recipients, ClientSession applicationInterface) {
      this.applicationInterface = applicationInterface;
      this.messageActions = messageActions;
      this.globalPool = (client.core.GlobalPool)this.applicationInterface.getGlobalPool();
      this.userSettings = userSettings;
      this.mode = 0;
      this.initComponents();
      if (recipients != null) {
         this.originalRecipients = recipients;
         this.recipientList = new ArrayList(recipients.size());
         this.recipientList.addAll(recipients);
      }

   }

   MessageDetailPanel(MessageHistoryDialog navigator, model.UserPreferences userSettings, MessageController messageActions, ClientSession applicationInterface) {
      this.applicationInterface = applicationInterface;
      this.messageActions = messageActions;
      this.navigator = navigator;
      this.globalPool = (client.core.GlobalPool)this.applicationInterface.getGlobalPool();
      this.userSettings = userSettings;
      this.mode = 1;
      this.initComponents();
      this.ccButton.setVisible(false);
      this.ccScroll.setVisible(false);
      this.bccButton.setVisible(false);
      this.bccScroll.setVisible(false);
      this.encryptButton.setVisible(false);
      this.setupComponents();
   }

   @Override
   public void initialize(Window window, Object data) {
      super.initialize(window, data);
      if (!this.initialized) {
         this.initialized = true;
         this.setupComponents();
      }
   }

   @Override
   public void applyComponentOrientation(ComponentOrientation orientation) {
      super.applyComponentOrientation(orientation);
      if (this.previousAction != null) {
         if (orientation.isLeftToRight()) {
            this.previousAction.setIconKey("Previous");
            this.nextAction.setIconKey("Next");
         } else {
            this.previousAction.setIconKey("Next");
            this.nextAction.setIconKey("Previous");
         }
      }

   }

   private void hideNoticeRows() {
      this.blockedImagesRow.setVisible(false);
      this.categoryRow.setVisible(false);
      this.followUpRow.setVisible(false);
      this.priorityRow.setVisible(false);
      this.readReceiptRow.setVisible(false);
   }

   private void setupComponents() {
      this.blockedImageLinks.add(Box.createHorizontalStrut(10), 1);
      this.bodyScrollPane.setLayout(new OverlayLayout());
      this.bodyScrollPane.setBorder(new com.uvc.borders.SideBorder(true, false, true, false, null));
      this.bodyEditor = new HtmlPasteEditor(this);
      this.bodyScrollPane.setViewportView(this.bodyEditor);
      this.busyGlass = com.uvc.ui.OverlayFactory.createOverlay(com.uvc.ui.OverlayStyle.SMALL, false);
      this.busyGlass.setBounds(0, 0, 40, 40);
      this.busyGlass.setVisible(false);
      this.bodyScrollPane.add(this.busyGlass, "overlay", 0);
      this.bodyEditorKit.install(this.blockedImagesRow, this.mainPanel, this.applicationInterface.getThreadPool(), true, this.applicationInterface.isSandboxRestricted());
      this.hideNoticeRows();
      ((com.uvc.ui.LocaleLabel)this.blockedImagesLabel).setTextKey("Resources/Messenger/LocaleInfo", "BlockedImagesWarning");
      this.showContentLink.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "ShowContent", "BlockRemoteImagesAction ", this));
      this.showAllButton.setActionCommand("ShowAllAction");
      this.showAllButton.addActionListener(this);
      ((EncryptToggleButton)this.encryptButton).setToolTipKey("Resources/Messenger/LocaleInfo", "Message_Not_Encrypted");
      ((com.uvc.ui.LocaleLabel)this.subjectLabel).setTextKey("Resources/Messenger/LocaleInfo", "Subject:");
      ((com.uvc.ui.LocaleLabel)this.fromLabel).setTextKey("Resources/Messenger/LocaleInfo", "From:");
      ((com.uvc.ui.LocaleLabel)this.categoriesLabel).setTextKey("Resources/MainPackage/LocaleInfo", "Linked_Categories:");
      ((com.uvc.ui.LocaleLabel)this.highPriorityLabel).setTextKey("Resources/Messenger/LocaleInfo", "This_message_is_High_Priority");
      this.toButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "To:", "ToSelectAction", this));
      this.ccButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Cc:", "CcSelectAction", this));
      this.bccButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Bcc:", "BccSelectAction", this));
      this.highPriorityLabel.setIcon(com.uvc.gui.icons.IconLoader.getIcon("Messenger/HighPriority"));
      this.approveButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Approve", "ApproveButtonAction", this));
      this.declineButton.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Decline", "DeclineButtonAction", this));
      ((com.uvc.ui.LocaleLabel)this.historyFromLabel).setTextKey("Resources/Messenger/LocaleInfo", "From:");
      ((com.uvc.ui.LocaleLabel)this.historyToLabel).setTextKey("Resources/Messenger/LocaleInfo", "To:");
      ((com.uvc.ui.LocaleLabel)this.ccLabel).setTextKey("Resources/Messenger/LocaleInfo", "Cc:");
      ((com.uvc.ui.LocaleLabel)this.bccLabel).setTextKey("Resources/Messenger/LocaleInfo", "Bcc:");
      ((com.uvc.ui.LocaleLabel)this.accountLabel).setTextKey("Resources/Messenger/LocaleInfo", "Account:");
      ((com.uvc.ui.LocaleLabel)this.attachmentLabel).setTextKey("Resources/MainPackage/LocaleInfo", "Attachments:");
      this.ccLabel.setVisible(false);
      this.historyCcScroll.setVisible(false);
      this.bccLabel.setVisible(false);
      this.historyBccScroll.setVisible(false);
      this.fromField = (RecipientField)this.historyFromScroll;
      if (this.mode == 0) {
         this.toRecipientField = (RecipientField)this.toRecipientScroll;
         this.ccRecipientField = (RecipientField)this.ccScroll;
         this.bccRecipientField = (RecipientField)this.bccScroll;
         this.senderLabel = this.fromLabel;
         this.senderCombo = this.senderComboBox;
         this.subjectField = this.subjectTextField;
      } else {
         ((CardLayout)this.cardPanel.getLayout()).show(this.cardPanel, "card2");
         this.toRecipientField = (RecipientField)this.historyRecipientScroll;
         this.ccRecipientField = (RecipientField)this.historyCcScroll;
         this.bccRecipientField = (RecipientField)this.historyBccScroll;
         this.senderLabel = this.accountLabel;
         this.senderCombo = this.historySenderCombo;
         this.subjectField = this.historySubjectField;
         this.subjectLabel.setVisible(false);
         this.subjectTextField.setVisible(false);
      }

      this.categoryLink.setActionCommand("CategoryAction");
      this.categoryLink.addActionListener(this);
      StyleConstants.setFontFamily(this.defaultStyle, "Dialog");
      StyleConstants.setForeground(this.defaultStyle, Color.gray);
      this.recipientNameStyle = this.toRecipientField.getTextPane().addStyle("recipientNameAttrSet", null);
      this.titleStyle = this.bodyEditor.addStyle("titleHandleattrSet", null);
      StyleConstants.setForeground(this.titleStyle, Color.blue);
      int fontSizeIndex = this.userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE).getInt(null, "MessageBodyFontSize", 0);
      float scale = this.fontScales[fontSizeIndex];
      if (this.mode == 0) {
         scale = this.fontScales[0];
      }

      this.bodyEditor.setBodyFont(null, scale, null);
      this.bodyEditorKit.setFontScale(scale);
      Font labelFont = UIManager.getFont("Label.font");
      Font baseFont;
      if (labelFont == null) {
         baseFont = new Font("Dialog", 0, 10);
      } else {
         baseFont = labelFont.deriveFont(0);
      }

      if (LookUtils.isCompactLook()) {
         baseFont = baseFont.deriveFont(0, baseFont.getSize() * 0.9F);
      }

      Font boldFont = baseFont.deriveFont(1);
      this.historyFromLabel.setFont(boldFont);
      this.historyToLabel.setFont(boldFont);
      this.ccLabel.setFont(boldFont);
      this.bccLabel.setFont(boldFont);
      this.attachmentLabel.setFont(boldFont);
      Font subjectFont = boldFont.deriveFont(1, (float)(boldFont.getSize() * 1.3));
      this.historySubjectField.setFont(subjectFont);
      this.contentFiller = new MessengerPanel(this.messageActions, this.bodyEditor, this.bodyEditorKit, this.bodyScrollPane, this.busyGlass, this.placeholderLabel, this.showAllButton, this.fromField, this.toRecipientField, this.ccRecipientField, this.bccRecipientField, false, this.applicationInterface);
      this.bodyEditorKit.setContentFiller(this.contentFiller);
      this.scrollRunner = new com.uvc.gui.util.ScrollTimer(300, this.bodyEditor);
      this.undoManager = (client.chat.UndoManager)this.applicationInterface.getUndoManager();
      this.bodyEditor.setEditorKit(this.bodyEditorKit);
      this.bodyEditor.setSession(this.applicationInterface);
      this.bodyEditor.setWindowContext(com.uvc.ui.Dialogs.getWindowForComponent(this), this.applicationInterface.getDesktopExtensions().getGlassPaneParent(this));
      this.bodyEditor.markUnmodified();
      this.attachmentRow.setVisible(false);
      this.attachmentRow.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
      this.attachmentPanel = new AttachmentFileList(this);
      this.attachmentPanel.setListBorder(BorderFactory.createEmptyBorder());
      this.attachmentRow.add(this.attachmentPanel, "Center");
      this.attachmentPanel.setReadOnly(this.mode != 0);
      this.attachmentPanel.setCompactView(this.mode != 0);
      this.attachmentPanel.registerComponent(this, false);
      this.attachmentPanel.registerComponent(this.bodyEditor, true);
      this.ccBccToggleButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ShowCcBcc"));
      this.ccBccToggleButton.setActionCommand("ShowHideCcBccAction");
      this.ccBccToggleButton.addActionListener(this);
      this.ccBccToggleButton.setVisible(this.mode == 0);
      ((com.uvc.ui.widgets.CollapsiblePanel)this.ccBccPanel).setExpanded(false);
      ArrayList items = new ArrayList();
      if (this.mode == 0) {
         this.updateTitle();
         this.bodyEditor.setSpellCheck(this.applicationInterface.getSpellCheck());
         this.spellCheckAsYouType = this.applicationInterface.getSpellCheck().getSpellCheckAsYouTypeInstance(true);
         this.spellCheckAsYouType.setSpellCheckAsYouTypeComponent(this.subjectTextField);
         this.footerPanel.setLayout(new BorderLayout());
         this.footerPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
         this.headerPanel.setBorder(BorderFactory.createEmptyBorder(5, 1, 1, 1));
         this.sendAction = new ToolBarButton();
         this.sendAction.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Send", "Send", "SendAction", this, true, false, false));
         this.sendAction.setIconKey("Messenger/SendMessage");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.sendAction));
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, new ToolBarSpacer()));
         this.saveDraftAction = new ToolBarButton();
         this.saveDraftAction.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Save_as_Draft", "Save_as_Draft", "SaveAction", this, true, false, false));
         this.saveDraftAction.setIconKey("Messenger/Save");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.saveDraftAction));
         this.printAction = new ToolBarButton();
         this.printAction.putClientProperty("hideActionText", Boolean.TRUE);
         this.printAction.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Print", "Print...", "PrintAction", this, true, false, false));
         this.printAction.setIconKey("Messenger/Print");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.printAction));
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, new ToolBarSpacer()));

         for (JComponent component : (List<JComponent>)this.bodyEditor.getToolbarComponents(true, false)) {
            items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, component));
         }

         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, new ToolBarSpacer()));
         this.attachAction = new ToolBarButton();
         this.attachAction.putClientProperty("hideActionText", Boolean.TRUE);
         this.attachAction.setAction(ActionFactory.create("Resources/LocaleInfo", "Attach", "Attach", "AttachAction", this.attachmentPanel));
         this.attachAction.setIconKey("Messenger/Attach");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.attachAction));
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, new ToolBarSpacer()));
         ContextMenu priorityMenu = new ContextMenu();
         priorityMenu.addPopupMenuListener(new PriorityMenuListener(this, priorityMenu));
         ActionFactory priorityActionItem = ActionFactory.create("Resources/MainPackage/LocaleInfo", "Priority", "Priority", "PriorityAction", this);
         priorityActionItem.setIconName("Messenger/Priority");
         this.priorityButton = new com.uvc.ui.MenuButton(priorityActionItem);
         this.priorityButton.setPopupMenu(priorityMenu);
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.priorityButton));
         this.spellCheckAction = new ToolBarButton();
         this.spellCheckAction.putClientProperty("hideActionText", Boolean.TRUE);
         this.spellCheckAction.setAction(ActionFactory.create("Resources/LocaleInfo", "Spell_Check", "Spell_Check", "SpellCheckAction", this));
         this.spellCheckAction.setIconKey("Messenger/SpellCheck");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.spellCheckAction));
         this.categoryAction = new shared.CategoryMenuAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Categories...", "Categories...", "CategoryAction", this), "CategoryTypeAction", this, this.applicationInterface, CategoryData.ViewType.INBOX);
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.categoryAction));
         this.followUpAction = new ToolBarButton();
         this.followUpAction.putClientProperty("hideActionText", Boolean.TRUE);
         this.followUpAction.setAction(ActionFactory.create("Resources/LocaleInfo", "Follow_Up", "Follow_Up", "FollowUpAction", this));
         this.followUpAction.setIconKey("Messenger/FollowUp");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.followUpAction));
         this.subjectField.setDocument(new MaxLengthDocument(100, false));
         this.subjectField.getDocument().addDocumentListener(this);
      } else if (this.mode == 1) {
         this.printAction = new ToolBarButton();
         this.printAction.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Print", "Print...", "PrintAction", this));
         this.printAction.setIconKey("Messenger/Print");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.printAction));
         this.findAction = new ToolBarButton();
         this.findAction.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Find", "Find", "FindAction", this.bodyEditor));
         this.findAction.setIconKey("Messenger/Find");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.findAction));
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, new ToolBarSpacer()));
         this.previousAction = new ToolBarButton();
         this.previousAction.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Previous_Message", "Previous_Message", "PreviousAction", this));
         this.previousAction.setIconKey("Previous");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.previousAction));
         this.nextAction = new ToolBarButton();
         this.nextAction.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Next_Message", "Next_Message", "NextAction", this));
         this.nextAction.setIconKey("Next");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.nextAction));
      } else if (this.mode == 2) {
         this.replyAction = new ToolBarButton();
         this.replyAction.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Reply", "Reply...", "ReplyAction", this));
         this.replyAction.setIconKey("Messenger/Reply");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.replyAction));
         this.replyAllAction = new ToolBarButton();
         this.replyAllAction.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Reply_All", "Reply_All...", "ReplyAllAction", this));
         this.replyAllAction.setIconKey("Messenger/ReplyAll");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.replyAllAction));
         this.forwardAction = new ToolBarButton();
         this.forwardAction.setAction(ActionFactory.create("Resources/Messenger/LocaleInfo", "Forward", "Forward...", "ForwardAction", this));
         this.forwardAction.setIconKey("Messenger/Forward");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.forwardAction));
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, new ToolBarSpacer()));
         this.printAction = new ToolBarButton();
         this.printAction.putClientProperty("hideActionText", Boolean.TRUE);
         this.printAction.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Print", "Print...", "PrintAction", this));
         this.printAction.setIconKey("Messenger/Print");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.printAction));
         this.deleteAction = new ToolBarButton();
         this.deleteAction.putClientProperty("hideActionText", Boolean.TRUE);
         this.deleteAction.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Delete", "Delete...", "DeleteAction", this));
         this.deleteAction.setIconKey("Messenger/Delete");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.deleteAction));
         ActionFactory toolsActionItem = ActionFactory.create("Resources/LocaleInfo", "Tools", "Tools", "ToolsMenuAction", this);
         toolsActionItem.setIconName("Messenger/EmailSync");
         com.uvc.ui.MenuButton toolsButton = new com.uvc.ui.MenuButton(toolsActionItem, null, false);
         toolsButton.setIcon(IconScaler.scale(new ImageIcon(this.getClass().getResource("/Icons/Preferences32.png")), 24, 24, true));
         toolsButton.setPopupMenu(new MessagePopupMenu(this));
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, toolsButton));
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, new ToolBarSpacer()));
         this.categoryAction = new shared.CategoryMenuAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Categories...", "Categories...", "CategoryAction", this), "CategoryTypeAction", this, this.applicationInterface, CategoryData.ViewType.INBOX);
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.categoryAction));
         this.followUpAction = new ToolBarButton();
         this.followUpAction.putClientProperty("hideActionText", Boolean.TRUE);
         this.followUpAction.setAction(ActionFactory.create("Resources/LocaleInfo", "Follow_Up", "Follow_Up", "FollowUpAction", this));
         this.followUpAction.setIconKey("Messenger/FollowUp");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.followUpAction));
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, new ToolBarSpacer()));
         this.findAction = new ToolBarButton();
         this.findAction.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Find", "Find", "FindAction", this.bodyEditor));
         this.findAction.setIconKey("Messenger/Find");
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.findAction));
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, (JComponent)Box.createHorizontalStrut(10)));
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, (JComponent)Box.createHorizontalGlue()));
         ButtonGroup viewGroup = new ButtonGroup();
         this.htmlViewButton = SwingPluggableExtensions.createToggleButton(ActionFactory.create("Resources/Messenger/LocaleInfo", "ShowHTML", "ShowAutoAction", this));
         this.plainViewButton = SwingPluggableExtensions.createToggleButton(ActionFactory.create("Resources/Messenger/LocaleInfo", "ShowPlain", "ShowPlainAction", this));
         this.allHeadersButton = SwingPluggableExtensions.createToggleButton(ActionFactory.create("Resources/Messenger/LocaleInfo", "ShowAllHeader", "ShowAllHeadersAction", this));
         viewGroup.add(this.htmlViewButton);
         viewGroup.add(this.plainViewButton);
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.htmlViewButton));
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.plainViewButton));
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MAIN_TOOLBAR, -1, this.allHeadersButton));
         if (this.userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).getInt(null, "MessageViewTextType", 0) == 0) {
            this.htmlViewButton.setSelected(true);
         } else {
            this.plainViewButton.setSelected(true);
         }

         this.allHeadersButton.setSelected(this.userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).getInt(null, "MessageViewTextHeaders", 0) == 1);
         this.addPluggablePanels();
      }

      if (this.parentInterface != null) {
         this.parentInterface.setToolbarItems((ModuleActionComponentData[])items.toArray(new ModuleActionComponentData[items.size()]));
      } else {
         OrientedToolBar toolBar = new OrientedToolBar();
         toolBar.setRollover(true);
         this.add(toolBar, "North");

         for (ModuleActionComponentData data : (ArrayList<ModuleActionComponentData>)items) {
            toolBar.add(data.getComponent());
         }
      }

      this.updateAccounts();
      this.encryptButton.putClientProperty("JButton.buttonType", "toolbar");
      this.encryptButton.setSelectedIcon(new ImageIcon(this.getClass().getResource("/Icons/Lock.png")));
      if (!this.applicationInterface.isSandboxRestricted() && this.parentInterface instanceof com.uvc.ui.BaseDialog) {
         this.windowMenu = ((com.uvc.ui.BaseDialog)this.parentInterface).createWindowMenu(this.applicationInterface.getMenuBuilder(), false, false);
      }

      if (this.mode != 0) {
         this.subjectTextField.setEditable(false);
         this.fromField.setEditable(false);
         this.toRecipientField.setEditable(false);
         this.ccRecipientField.setEditable(false);
         this.bccRecipientField.setEditable(false);
         this.bodyEditor.setEditable(false);
         this.toButton.setEnabled(false);
         this.ccButton.setEnabled(false);
         this.bccButton.setEnabled(false);
         this.senderCombo.setEnabled(false);
         this.formatToolbar.setVisible(false);
      } else {
         this.loadUserArray();
         this.setupMenus();
      }

      if (this.mode != 0 || !this.userSettings.isGoldUser("GOLD1", false, null, null)) {
         this.encryptButton.setDisabledIcon(new ImageIcon(this.getClass().getResource("/Icons/OpenLock16.png")));
         this.encryptButton.setDisabledSelectedIcon(new ImageIcon(this.getClass().getResource("/Icons/Lock.png")));
         this.encryptButton.setEnabled(false);
         if (this.encryptToggle != null) {
            this.encryptToggle.setEnabled(false);
         }
      }

      if (this.parentInterface != null) {
         this.parentInterface.setupWindowLocation(true, 0);
      }

   }

   private void addPluggablePanels() {
      this.pluggablePanels = this.applicationInterface.getPluggablePanels(ApplicationInterface.PluggablePanelType.MESSAGEDETAIL);
      if (this.pluggablePanels != null && this.pluggablePanels.length != 0) {
         this.pluggablePanelHolder = new com.uvc.ui.CustomPanel();
         this.pluggablePanelHolder.setLayout(new BoxLayout(this.pluggablePanelHolder, 1));
         this.bodyPanel.add(this.pluggablePanelHolder, "After");

         for (int i = 0; i < this.pluggablePanels.length; ++i) {
            this.pluggablePanelHolder.add(this.pluggablePanels[i].getPanel());
         }

      }
   }

   private void loadUserArray() {
      this.applicationInterface.getThreadPool().invokeInBackground(new ContactLoader(this));
   }

   private void updateAttachmentRow(boolean force) {
      if (force || this.attachmentPanel.getAttachmentCount() > 0 ^ this.attachmentRow.isVisible()) {
         if (this.attachmentPanel.getAttachmentCount() > 0) {
            this.attachmentRow.setVisible(true);
         } else {
            this.attachmentRow.setVisible(false);
         }
      }

   }

   public void applyChatBackground(Properties chatProperties, boolean local) {
      this.chatProperties = chatProperties;
      Color color = ColorUtils.toColor(chatProperties.getProperty("ChatBackgroundColor"));
      int position = NumberUtils.parseInt(chatProperties.getProperty("ChatBackgroundPos"), 0);
      ((client.ui.BackgroundScrollPane)this.bodyScrollPane).setBackgroundImage(NetworkUtils.loadImage(local, chatProperties.getProperty("ChatBackground"), this.getClass()), position, this.bodyEditor);
      ((client.ui.BackgroundScrollPane)this.bodyScrollPane).setBackgroundColor(color);
   }

   public void onDeactivated() {
   }

   public int getEditorMode() {
      return this.editorMode;
   }

   boolean isCurrentMessage(MessageData message, boolean skipDerived) {
      if (skipDerived && (this.isReply || this.isForward)) {
         return false;
      } else {
         return this.currentMessage != null && this.currentMessage.getDBCode() == message.getDBCode();
      }
   }

   void saveDraftIfNeeded() {
      if (this.currentMessage != null && this.currentMessage.getDBCode() < 0 && this.currentMessage.getDBCode() > -1000000 && (this.isDraftReply || this.isDraftForward)) {
         if (this.isModified(0)) {
            this.sendMessage(false, this.isDraftForward, false, true);
         }

         this.close(false);
      }

   }

   public void updateSignatureMenu() {
      if (this.signatureMenu == null) {
         this.signatureMenu = new com.uvc.ui.MenuGroup("Resources/Messenger/LocaleInfo", "Signature", null, false);
      } else {
         this.signatureMenu.removeAll();
      }

      MessageSignature[] signatures = this.messageActions.getSignatures();

      for (int i = 0; i < signatures.length; ++i) {
         com.uvc.ui.MenuItem item = new com.uvc.ui.MenuItem(ActionFactory.createPlain(null, signatures[i].displayName, "SignatureAction" + i, this));
         this.signatureMenu.add(item);
      }

      this.signatureMenu.add(new com.uvc.ui.MenuSeparator());
      com.uvc.ui.MenuItem editItem = new com.uvc.ui.MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo", "Signature", "SignatureAction", this));
      this.signatureMenu.add(editItem);
      this.signatureMenu.validate();
   }

   public void updateAccounts() {
      EmailAccount[] accounts = this.messageActions.getAccounts();
      this.senderCombo.setModel(new AccountComboModel(accounts, true));
      this.senderLabel.setVisible(accounts.length > 1);
      this.senderCombo.setVisible(accounts.length > 1);

      for (int i = 0; i < accounts.length; ++i) {
         if (accounts[i].isDefault()) {
            this.senderCombo.setSelectedIndex(i);
            break;
         }
      }

      if (accounts.length > 0 && this.sendAction != null && !this.sendAction.isEnabled()) {
         this.sendAction.setEnabled(true);
         this.sendItem.setEnabled(true);
         this.sendLaterItem.setEnabled(true);
      }

   }

   public void showHistoryMessage(String history, String recipients, Date date, UserInfoData[] users) {
      this.setWindowTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Chatline_History") + ": " + LocaleUtils.getTimestampFormat(0).format(date));
      if (this.attachmentPanel.getAttachments() != null && this.attachmentPanel.getAttachments().length > 0) {
         this.attachmentPanel.load(0, 0, 0);
      }

      this.ccLabel.setVisible(false);
      this.bccLabel.setVisible(false);
      this.ccRecipientField.setVisible(false);
      this.bccRecipientField.setVisible(false);
      this.senderLabel.setVisible(false);
      this.senderCombo.setVisible(false);
      this.historyFromLabel.setVisible(false);
      this.fromField.setVisible(false);
      this.sentLabel.setVisible(false);
      this.sentDateLabel.setVisible(false);
      this.hideNoticeRows();
      this.subjectField.setVisible(false);
      this.subjectField.setText("");
      this.historyToLabel.setText(LocaleUtils.getString("Resources/LocaleInfo", "Recipients") + ":");
      this.toRecipientField.setText(recipients);
      if (history == null) {
         this.bodyEditor.setText("");
         return;
      }

      boolean encrypted = true;
      String[] lines = StringUtils.split(history, '\f');

      try {
         this.bodyEditor.setChangeTracking(false);
         this.bodyEditor.setContentType("text/rtf");
         StyledDocument document = this.bodyEditor.getStyledDocument();
         document.remove(0, document.getLength());

         for (int i = 0; i < lines.length; ++i) {
            String[] parts = StringUtils.split(lines[i], '\u000b');
            if (parts.length >= 4) {
               int flags = Integer.parseInt(parts[2], 16);
               int userCode = 0;
               if ((flags & 4) > 0) {
                  userCode = Integer.parseInt(parts[0], 16);
                  if (userCode != this.globalPool.getUserIDCode()) {
                     for (int j = 0; j < users.length; ++j) {
                        if (users[j].getUserCode() == userCode) {
                           document.insertString(document.getLength(), users[j].getPreferredDisplayName() + " ", null);
                           break;
                        }
                     }
                  } else {
                     document.insertString(document.getLength(), this.userSettings.displayName + " ", null);
                  }
               } else {
                  document.insertString(document.getLength(), parts[0] + " ", null);
               }

               document.insertString(document.getLength(), parts[1] + "GMT: ", null);
               if ((flags & 0x200) > 0) {
                  parts[3] = MessageCipher.decrypt(parts[3], userCode, 0, 128);
               } else {
                  encrypted = false;
               }

               document.insertString(document.getLength(), parts[3] + "\n", this.titleStyle);
            }
         }
      } catch (Throwable e) {
         UVCLogger.logException(e, null, true);
      }

      if ((this.userSettings.editorFlags & 1) == 0) {
         this.undoManager.process(this.bodyEditor, this.bodyEditor.getBodyStart(), 0, this.bodyEditor.isEditable(), false, 0, this.scrollRunner);
      }

      this.bodyEditor.setCaretPosition(0);
      this.encryptButton.setSelected(encrypted);
      this.syncEncryption(new ActionEvent(this.encryptButton, 1001, this.encryptButton.getActionCommand()));
   }

   public void showLoading(int messageCode, int position, int groupCode) {
      this.setCursor(Cursor.getPredefinedCursor(3));
      this.busyGlass.setVisible(true);
      this.applicationInterface.getThreadPool().invokeInBackground(new MessageLoadTask(this, groupCode, messageCode));
   }

   public void showMessage(MessageData message) {
      this.recipientList = null;
      this.historyFromLabel.setVisible(true);
      this.subjectField.setVisible(true);
      this.sentLabel.setVisible(true);
      this.sentDateLabel.setVisible(true);
      ((com.uvc.ui.LocaleLabel)this.historyToLabel).setTextKey("Resources/Messenger/LocaleInfo", "To:");
      this.setMessage(message, false, false, null);
      String subject = message.getSubject();
      if (subject.length() == 0) {
         subject = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Untitled");
      }

      if (message.getFolder() != null && message.getFolder().toString().length() > 0) {
         subject = subject + " - " + message.getFolder().toString();
      }

      this.setWindowTitle(subject + " - " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message"));
      this.sentLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Sent:"));
      this.sentDateLabel.setText(LocaleUtils.getDefaultDateFormat().format(message.getSentDate()));
      this.ccLabel.setVisible(this.ccRecipientField.getRecipientCount() > 0);
      this.ccRecipientField.setVisible(this.ccRecipientField.getRecipientCount() > 0);
      this.bccLabel.setVisible(this.bccRecipientField.getRecipientCount() > 0 && message.getSrcUserIDCode() == this.globalPool.getUserIDCode());
      this.bccRecipientField.setVisible(this.bccRecipientField.getRecipientCount() > 0 && message.getSrcUserIDCode() == this.globalPool.getUserIDCode());
      this.historyFromLabel.setVisible(true);
      this.fromField.setVisible(true);
      this.senderLabel.setVisible(message.isEmail() && this.senderCombo.getItemCount() > 1);
      this.senderCombo.setVisible(message.isEmail() && this.senderCombo.getItemCount() > 1);
      if (this.replyAction != null) {
         boolean canReply = this.messageActions.canReply(message);
         this.replyAction.setEnabled(canReply);
         this.replyAllAction.setEnabled(canReply);
         this.forwardAction.setEnabled(this.messageActions.canForward(message));
         this.deleteAction.setEnabled(this.messageActions.canModify(message));
         this.followUpAction.setEnabled(this.messageActions.canModify(message));
         this.categoryAction.setEnabled(this.messageActions.canModify(message));
         if (this.pluggablePanels != null) {
            for (int i = 0; i < this.pluggablePanels.length; ++i) {
               this.pluggablePanels[i].setItemData(new ModuleItemData(message.getFolderUserCode(), message.getFolderUserCode(), message.getFolderCode(), message.getDBCode(), 0), message);
            }
         }
      }

      if (this.parentInterface != null) {
         this.bodyEditor.requestFocusInWindow();
      }

   }

   public void setMessage(MessageData message, boolean replyOrForward, boolean resend, MessageData replyTo) {
      this.loadedMessage = null;
      this.currentMessage = message;
      this.isResend = resend;
      this.replyToMessage = replyTo;
      String prefix = "";
      if (this.recipientList == null) {
         this.recipientList = new ArrayList();
      }

      if (replyOrForward) {
         if (this.recipientList.size() > 0) {
            this.isReply = true;
            if (message.getSubject().indexOf(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Re:Re:Re:")) == -1) {
               prefix = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Re:");
            }
         } else {
            this.isForward = true;
            prefix = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Fw:");
         }
      }

      this.isDraftReply = !replyOrForward && message.getFolderKind() == 3;
      this.isDraftForward = !replyOrForward && message.getFolderKind() == 4;
      EmailAccount account = null;
      if (message.isEmail()) {
         for (int i = 0; i < this.senderCombo.getItemCount(); ++i) {
            EmailAccount item = (EmailAccount)this.senderCombo.getItemAt(i);
            if (item.id == message.accountId) {
               this.senderCombo.setSelectedIndex(i);
               account = item;
               break;
            }
         }
      }

      if (account == null && message.getDBCode() == 0 && this.senderCombo.getItemCount() > 0) {
         account = (EmailAccount)this.senderCombo.getSelectedItem();
      }

      if (replyTo == null || replyTo.getSubject().length() <= 0) {
         this.subjectField.setText(prefix + message.getSubject());
      } else {
         this.subjectField.setText(replyTo.getSubject());
      }

      if (account != null && !this.applicationInterface.isSandboxRestricted()) {
         String accountAttachment = this.messageActions.getAccountAttachment(account);
         if (accountAttachment != null) {
            this.attachmentPanel.processAttachments(accountAttachment);
         }
      }

      this.loadContent(account);
      if (!this.isReply && !this.isForward && this.recipientList.isEmpty()) {
         MessageRecipientData[] recipients = message.getRecipients();
         this.recipientList.addAll(Arrays.asList(recipients));
      }

      this.contentFiller.showRecipients(message, (MessageRecipientData[])this.recipientList.toArray(new MessageRecipientData[this.recipientList.size()]), this.toRecipientField.getTextPane().isEditable(), false);
      this.updateAttachments(account);
      if (this.ccScroll == this.ccRecipientField && this.ccRecipientField.getTextPane().getText().length() > 0 || this.bccRecipientField.getTextPane().getText().length() > 0) {
         this.ccBccToggleButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "HideCcBcc"));
         ((com.uvc.ui.widgets.CollapsiblePanel)this.ccBccPanel).setExpanded(true);
      }

      if (this.bodyEditor.isEditable() && this.prefersPlainText()) {
         this.suppressFormatEvents = true;
         this.plainTextItem.setSelected(true);
         this.suppressFormatEvents = false;
      }

      if (this.bodyEditor.isEditable()) {
         if ((message.extendedFlags & 2) > 0) {
            this.readReceiptToggle.setSelected(true);
         } else if (!resend && !this.isDraftReply && !this.isDraftForward && this.userSettings.readReceiptDefault > 0) {
            this.readReceiptToggle.setSelected(true);
         }

         if (this.readReceiptToggle.isSelected()) {
            this.updateReadReceiptRow(2);
         }
      }

      this.encryptButton.setVisible(false);
      this.encryptButton.setSelected((message.getMessageFlags() & 0x200) > 0);
      this.syncEncryption(new ActionEvent(this.encryptButton, 1001, this.encryptButton.getActionCommand()));
   }

   private void updateAttachments(EmailAccount account) {
      if (this.isReply && this.bodyEditor.getEditorKit() == this.bodyEditorKit && (this.currentMessage.getMessageFlags() & 0x1000) > 0) {
         this.bodyEditorKit.scanInlineImages();
         if (this.bodyEditorKit.hasInlineImages) {
            ArrayList inlineAttachments = new ArrayList();
            if (this.currentMessage.getFileAttachments() == null) {
               this.messageActions.loadAttachments(this.currentMessage, account);
            }

            client.attachment.Attachment[] fileAttachments = this.currentMessage.getFileAttachments();
            if (fileAttachments != null) {
               for (int i = 0; i < fileAttachments.length; ++i) {
                  if (this.bodyEditorKit.inlineImageIds.contains(fileAttachments[i].getContentId())) {
                     inlineAttachments.add(fileAttachments[i]);
                  }
               }

               this.attachmentPanel.setAttachments(0, this.currentMessage.getMessageId(), (client.attachment.Attachment[])inlineAttachments.toArray(new client.attachment.Attachment[inlineAttachments.size()]));
            }
         }
      } else if (!this.isReply) {
         client.attachment.Attachment[] fileAttachments = this.currentMessage.getFileAttachments();
         if (!this.bodyEditor.isEditable() && this.bodyEditor.getEditorKit() == this.bodyEditorKit && (this.currentMessage.getMessageFlags() & 0x1000) > 0) {
            this.bodyEditorKit.scanInlineImages();
            if (fileAttachments != null && this.bodyEditorKit.hasInlineImages) {
               ArrayList visibleAttachments = new ArrayList();

               for (int i = 0; i < fileAttachments.length; ++i) {
                  if (!this.bodyEditorKit.inlineImageIds.contains(fileAttachments[i].getContentId())) {
                     visibleAttachments.add(fileAttachments[i]);
                  }
               }

               fileAttachments = (client.attachment.Attachment[])visibleAttachments.toArray(new client.attachment.Attachment[visibleAttachments.size()]);
            }
         }

         if (fileAttachments != null && (this.currentMessage.getDBCode() == 0 || !this.bodyEditor.isEditable())) {
            this.attachmentPanel.setAttachments(this.currentMessage.getDBCode(), this.currentMessage.getMessageId(), fileAttachments);
         } else if (this.currentMessage.getDBCode() != 0) {
            if ((this.currentMessage.getMessageFlags() & 0x1000) > 0) {
               this.attachmentPanel.load(this.currentMessage.getDBCode(), this.currentMessage.getMessageId(), 0);
            } else {
               this.attachmentPanel.load(0, 0, 0);
            }
         }
      } else if (this.replyToMessage != null && (this.replyToMessage.getMessageFlags() & 0x1000) > 0) {
         if (this.replyToMessage.getFileAttachments() != null) {
            this.attachmentPanel.setAttachments(this.replyToMessage.getDBCode(), this.currentMessage.getMessageId(), this.replyToMessage.getFileAttachments());
         } else {
            this.attachmentPanel.load(this.replyToMessage.getDBCode(), this.currentMessage.getMessageId(), 0);
         }
      }
   }

   private boolean prefersPlainText() {
      if (!this.isDraftReply && !this.isDraftForward) {
         if ((this.userSettings.composeFormatFlags & 3) == 1) {
            return true;
         }

         if ((this.userSettings.composeFormatFlags & 4) > 0 && this.isReply && this.currentMessage.getMimeString() != null && !this.currentMessage.getMimeString().startsWith("text/html")) {
            return true;
         }
      } else if (this.currentMessage.getMimeString() != null && !this.currentMessage.getMimeString().startsWith("text/html")) {
         return true;
      }

      return false;
   }

   private void loadContent(EmailAccount account) {
      this.blockedImagesRow.setVisible(false);
      this.priorityRow.setVisible(this.currentMessage.getPriority() == 2);
      this.updateReadReceiptRow(this.currentMessage.extendedFlags);
      this.categoryRow.setVisible(this.currentMessage.categoryLinks != null && this.currentMessage.categoryLinks.length() > 0);
      this.categoryLink.setText(this.currentMessage.categoryLinks);
      this.categoryLink.setIcon(CategoryData.getIcon(CategoryData.getCagoriesFromString(this.applicationInterface.getUserPreferenceData().getCategoryData(CategoryData.ViewType.INBOX), this.currentMessage.categoryLinks, false), 60, 16));
      this.followUpRow.setVisible(this.currentMessage.followUpFlags > 0);
      this.followUpLabel.setText(this.currentMessage.buildFollowUpLabel());
      this.bodyEditorKit.reset();
      this.bodyEditorKit.attachments = this.replyToMessage != null ? this.replyToMessage.getFileAttachments() : this.currentMessage.getFileAttachments();
      this.priority = (byte)this.currentMessage.getPriority();
      int textType = 0;
      boolean showHeaders = false;
      if (this.bodyEditor.isEditable()) {
         if (this.prefersPlainText()) {
            textType = 1;
         }
      } else if (this.htmlViewButton != null) {
         textType = this.htmlViewButton.isSelected() ? 0 : 1;
      }

      if (this.allHeadersButton != null) {
         showHeaders = this.allHeadersButton.isSelected();
      }

      if ((this.currentMessage.extendedFlags & 8) > 0) {
         UVCLogger.log(UVCLogger.INFO, "BITFLAGS2_EMAILBODYNOTFETCHED set on EDT for: " + this.currentMessage.getDBCode());
      } else if (this.currentMessage.getDBCode() != 0) {
         this.messageActions.loadBody(this.currentMessage, textType, showHeaders);
      }

      this.bodyEditor.setChangeTracking(false);
      this.contentFiller.showMessage(account, this.currentMessage, textType, showHeaders, this.isReply, this.isForward);
      this.bodyEditor.setMargins(10, 10);
      int bodyStart = this.bodyEditor.getBodyStart();
      this.bodyEditor.setCaretPosition(bodyStart);
      if (this.bodyEditor.isEditable() && textType != 1) {
         Font font = model.UserPreferences.toFont(this.userSettings.composeFontSpec);
         if (font != null) {
            this.bodyEditor.setBodyFont(font, this.fontScales[0], model.UserPreferences.toFont(this.userSettings.composeFontSpec));
         }
      }

      if (this.replyToMessage != null) {
         this.messageActions.loadBody(this.replyToMessage, textType, showHeaders);
         this.bodyEditor.insertHtml(this.replyToMessage.getMessageString(0));
         this.bodyEditor.setCaretPosition(bodyStart);
      } else if (!this.isDraftReply && !this.isDraftForward && !this.isResend && this.bodyEditor.isEditable() && account != null && account.signatureId != 0) {
         MessageSignature[] signatures = this.messageActions.getSignatures();

         for (int i = 0; i < signatures.length; ++i) {
            if (signatures[i].signatureId == account.signatureId) {
               // bit 1 skips the signature on replies, bit 2 on forwards
               if (this.isReply && (signatures[i].status & 1) > 0 || this.isForward && (signatures[i].status & 2) > 0) {
                  break;
               }

               this.insertSignature(i);
               this.bodyEditor.setCaretPosition(bodyStart);
               break;
            }
         }
      }

      this.bodyEditor.markUnmodified();
   }

   void applyFieldChange(int field, String value) {
      if (field == 150) {
         this.categoryRow.setVisible(value != null && value.length() > 0);
         this.categoryLink.setText(value);
         this.categoryLink.setIcon(CategoryData.getIcon(CategoryData.getCagoriesFromString(this.applicationInterface.getUserPreferenceData().getCategoryData(CategoryData.ViewType.INBOX), value, false), 60, 16));
      }

      if (field == 152) {
         this.priorityRow.setVisible(value != null && "2".equals(value));
      }

   }

   void updateFollowUpRow(MessageData message) {
      if (message == null) {
         this.followUpRow.setVisible(this.messageIndex > 0);
         this.followUpLabel.setText(this.fromText);
      } else {
         this.followUpRow.setVisible(message.followUpFlags > 0);
         this.followUpLabel.setText(message.buildFollowUpLabel());
      }

   }

   void updateReadReceiptRow(int flags) {
      if ((flags & 2) > 0) {
         this.readReceiptRow.setVisible(true);
         if (!this.isComposeMode() && this.currentMessage.getFolderKind() == 0) {
            this.approveButton.setVisible((flags & 0x600) == 0);
            this.declineButton.setVisible((flags & 0x600) == 0);
            if ((flags & 0x200) > 0) {
               this.readReceiptLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptApproved"));
            } else if ((flags & 0x400) > 0) {
               this.readReceiptLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptDeclined"));
            } else {
               this.readReceiptLabel.setText("<html>" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ReadReceiptMessage") + "</html>");
            }
         } else {
            this.approveButton.setVisible(false);
            this.declineButton.setVisible(false);
            this.readReceiptLabel.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "RequestReadReceipt"));
         }
      } else {
         this.readReceiptRow.setVisible(false);
      }

   }

   private void setupMenus() {
      com.uvc.ui.MenuGroup fileMenu = new com.uvc.ui.MenuGroup("Resources/MainPackage/LocaleInfo", "File", "FileMenuAction", true);
      this.sendItem = new com.uvc.ui.MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo", "Send", "Send", "SendAction", this, true, false, false));
      fileMenu.add(this.sendItem);
      this.sendLaterItem = new com.uvc.ui.MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo", "Send_Later", "SendLaterAction", this));
      fileMenu.add(this.sendLaterItem);
      fileMenu.add(new com.uvc.ui.MenuSeparator());
      fileMenu.add(new com.uvc.ui.MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo", "Save_as_Draft", "Save_as_Draft", "SaveAction", this, true, false, false)));
      fileMenu.add(new com.uvc.ui.MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo", "Save_as_Template", "SaveAsTemplateAction", this)));
      fileMenu.add(new com.uvc.ui.MenuSeparator());
      DialogItemListener formatListener = new DialogItemListener(this);
      ButtonGroup formatGroup = new ButtonGroup();
      this.plainTextItem = new com.uvc.ui.RadioMenuItem(ActionFactory.createPlain("Resources/Messenger/LocaleInfo", "Normal_Text", null, null));
      this.richTextItem = new com.uvc.ui.RadioMenuItem(ActionFactory.createPlain("Resources/Messenger/LocaleInfo", "Rich_Text", null, null));
      this.richTextItem.setSelected(true);
      formatGroup.add(this.plainTextItem);
      formatGroup.add(this.richTextItem);
      this.plainTextItem.addItemListener(formatListener);
      this.richTextItem.addItemListener(formatListener);
      fileMenu.add(this.plainTextItem);
      fileMenu.add(this.richTextItem);
      fileMenu.add(new com.uvc.ui.MenuSeparator());
      this.readReceiptToggle = new com.uvc.ui.CheckMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo", "RequestReadReceipt", "StatusAction", this));
      fileMenu.add(this.readReceiptToggle);
      this.encryptToggle = new com.uvc.ui.CheckMenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo", "Encrypted_Message", "EncryptToggleButtonAction", this));
      fileMenu.add(new com.uvc.ui.MenuSeparator());
      fileMenu.add(new com.uvc.ui.MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Print_Preview...", "PrintPreviewAction", this)));
      fileMenu.add(new com.uvc.ui.MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Print...", "Print...", "PrintAction", this, true, false, false)));
      fileMenu.add(new com.uvc.ui.MenuSeparator());
      fileMenu.add(new com.uvc.ui.MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Close", "CloseAction", this)));
      ArrayList items = new ArrayList();
      items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MENUBAR, -1, fileMenu));
      items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MENUBAR, -1, this.bodyEditor.getEditMenu()));
      JMenu formatMenu = this.bodyEditor.createFormatMenu(false, true, !SystemUtils.isMacOS(), true);
      formatMenu.add(new com.uvc.ui.MenuSeparator());
      com.uvc.ui.MenuGroup encodingMenu = new com.uvc.ui.MenuGroup("Resources/Messenger/LocaleInfo", "Encoding", null, false);
      formatMenu.add(encodingMenu);
      ButtonGroup encodingGroup = new ButtonGroup();
      com.uvc.ui.RadioMenuItem defaultEncodingItem = new com.uvc.ui.RadioMenuItem(ActionFactory.create(null, LocaleBundles.getStringArray("MessageEncodingText")[0], "EncodingAction0", this));
      encodingGroup.add(defaultEncodingItem);
      defaultEncodingItem.setSelected(true);
      encodingMenu.add(defaultEncodingItem);
      com.uvc.ui.RadioMenuItem alternateEncodingItem = new com.uvc.ui.RadioMenuItem(ActionFactory.create(null, LocaleBundles.getStringArray("MessageEncodingText")[1], "EncodingAction1", this));
      encodingGroup.add(alternateEncodingItem);
      encodingMenu.add(alternateEncodingItem);
      this.updateSignatureMenu();
      formatMenu.add(this.signatureMenu);
      items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MENUBAR, -1, formatMenu));
      this.formatToolbar.setFloatable(false);

      for (JComponent component : (List<JComponent>)this.bodyEditor.getFormatComponents(true, true)) {
         this.formatToolbar.add(component);
      }

      JPopupMenu popupMenu = this.bodyEditor.getPopupMenu();
      popupMenu.add(new com.uvc.ui.MenuSeparator());
      this.hyperlinkAction = new com.uvc.ui.MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Hyperlink", "HyperlinkAction", this.bodyEditor), "...");
      this.horizontalLineAction = new com.uvc.ui.MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Horizontal_Line", "HorizontalLineAction", this.bodyEditor));
      this.fontAction = new com.uvc.ui.MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo", "Font", "FontAction", this));
      this.fontAction.setIcon(new ImageIcon(this.getClass().getResource("/Icons/Text/font16.gif")));
      this.paragraphAction = new com.uvc.ui.MenuItem(ActionFactory.create("Resources/Messenger/LocaleInfo", "Paragraph", "ParagraphAction", this));
      this.paragraphAction.setIcon(new ImageIcon(this.getClass().getResource("/Icons/empty16.gif")));
      popupMenu.add(this.hyperlinkAction);
      popupMenu.add(this.horizontalLineAction);
      popupMenu.add(this.fontAction);
      if (this.attachmentPanel != null) {
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MENUBAR, -1, this.attachmentPanel.getMenu()));
      }

      if (this.windowMenu != null) {
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MENUBAR, -1, this.windowMenu.getWindowMenu()));
      }

      if (this.parentFrame != null && !this.applicationInterface.isSandboxRestricted()) {
         items.add(new ModuleActionComponentData(ModuleActionComponentsInterface.ParentType.MENUBAR, -1, this.applicationInterface.getMenuBuilder().getHelpMenu()));
      }

      this.parentInterface.setMenuItems((ModuleActionComponentData[])items.toArray(new ModuleActionComponentData[items.size()]));
      this.encryptButton.setActionCommand("EncryptToggleButtonAction");
      this.encryptButton.addActionListener(this);
   }

   private void initComponents() {
      this.mainPanel = new JPanel();
      this.headerPanel = new JPanel();
      this.cardPanel = new com.uvc.ui.CustomPanel();
      this.headerGrid = new com.uvc.ui.CustomPanel();
      this.subjectLabel = new com.uvc.ui.LocaleLabel();
      this.subjectTextField = new LocaleTextField();
      this.encryptButton = new EncryptToggleButton();
      this.toButton = new PreferredWidthPanel(this);
      this.toRecipientScroll = new RecipientDropTarget(false, true, this.applicationInterface);
      this.fromLabel = new com.uvc.ui.LocaleLabel();
      this.senderComboBox = new com.uvc.ui.CategoryTable();
      this.ccBccPanel = new com.uvc.ui.widgets.CollapsiblePanel(true, true);
      this.ccBccRows = new JPanel();
      this.ccButton = new PreferredWidthPanel(this);
      this.ccScroll = new RecipientDropTarget(false, true, this.applicationInterface);
      this.bccButton = new PreferredWidthPanel(this);
      this.bccScroll = new RecipientDropTarget(false, true, this.applicationInterface);
      this.ccBccToggleButton = new com.uvc.ui.widgets.TokenLabel(com.uvc.gui.widgets.TokenStyle.LINK, 16);
      this.historyPanel = new com.uvc.ui.CustomPanel();
      this.historySubjectField = new com.uvc.ui.widgets.TokenField();
      this.placeholderLabel = new JLabel();
      this.historyFromScroll = new RecipientDropTarget(true, false, this.applicationInterface);
      this.historyRecipientScroll = new RecipientDropTarget(true, false, this.applicationInterface);
      this.historySenderCombo = new com.uvc.ui.CategoryTable();
      this.historyCcScroll = new RecipientDropTarget(true, false, this.applicationInterface);
      this.historyBccScroll = new RecipientDropTarget(true, false, this.applicationInterface);
      this.historyFromLabel = new com.uvc.ui.LocaleLabel(13);
      this.bccLabel = new com.uvc.ui.LocaleLabel(13);
      this.historyToLabel = new com.uvc.ui.LocaleLabel(13);
      this.ccLabel = new com.uvc.ui.LocaleLabel(13);
      this.accountLabel = new com.uvc.ui.LocaleLabel();
      this.sentLabel = new com.uvc.ui.LocaleLabel();
      this.sentDateLabel = new com.uvc.ui.LocaleLabel();
      this.noticeColumn = new com.uvc.ui.CustomPanel();
      this.categoryRow = new com.uvc.ui.CustomPanel();
      this.categoriesLabel = new com.uvc.ui.LocaleLabel();
      this.categoryLink = new com.uvc.ui.widgets.TokenLabel();
      this.followUpRow = new com.uvc.ui.CustomPanel(true);
      this.followUpLabel = new JLabel();
      this.priorityRow = new com.uvc.ui.CustomPanel(true);
      this.highPriorityLabel = new com.uvc.ui.LocaleLabel();
      this.readReceiptRow = new com.uvc.ui.CustomPanel(true);
      this.readReceiptLabel = new com.uvc.ui.LocaleLabel();
      this.readReceiptButtons = new com.uvc.ui.CustomPanel(false);
      this.approveButton = new com.uvc.ui.ActionButton();
      this.declineButton = new com.uvc.ui.ActionButton();
      this.blockedImagesRow = new com.uvc.ui.CustomPanel(true);
      this.blockedImagesLabel = new com.uvc.ui.LocaleLabel();
      this.blockedImageLinks = new com.uvc.ui.CustomPanel();
      this.showContentLink = new com.uvc.ui.widgets.TokenLabel(com.uvc.gui.widgets.TokenStyle.LINK, 32);
      this.showAllButton = new com.uvc.ui.widgets.TokenLabel(com.uvc.gui.widgets.TokenStyle.LINK, 32);
      this.attachmentRow = new JPanel();
      this.attachmentLabel = new com.uvc.ui.LocaleLabel(13);
      this.bodyPanel = new JPanel();
      this.formatToolbar = new OrientedToolBar(2);
      this.bodyScrollPane = new client.ui.BackgroundScrollPane();
      this.footerPanel = new com.uvc.gui.widgets.GradientPanel(Color.white, UIManager.getColor("control"), 0, 20, false, true);
      this.setMinimumSize(new Dimension(50, 50));
      this.setLayout(new BorderLayout());
      this.mainPanel.setLayout(new BorderLayout());
      this.headerPanel.setBorder(BorderFactory.createEmptyBorder(5, 1, 5, 1));
      this.headerPanel.setLayout(new BoxLayout(this.headerPanel, 1));
      this.cardPanel.setLayout(new CardLayout());
      this.headerGrid.setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 6;
      constraints.insets = new Insets(3, 5, 0, 0);
      this.headerGrid.add(this.subjectLabel, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 2;
      constraints.gridy = 6;
      constraints.gridwidth = 4;
      constraints.fill = 2;
      constraints.weightx = 1.0D;
      constraints.insets = new Insets(3, 5, 0, 5);
      this.headerGrid.add(this.subjectTextField, constraints);
      this.encryptButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/OpenLock16.png")));
      this.encryptButton.setFocusable(false);
      this.encryptButton.setMargin(new Insets(1, 1, 1, 1));
      constraints = new GridBagConstraints();
      constraints.gridx = 6;
      constraints.gridy = 6;
      constraints.insets = new Insets(3, 0, 0, 5);
      this.headerGrid.add(this.encryptButton, constraints);
      this.toButton.setFocusable(false);
      constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 2;
      constraints.fill = 2;
      constraints.insets = new Insets(0, 5, 0, 0);
      this.headerGrid.add(this.toButton, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 2;
      constraints.gridy = 2;
      constraints.gridwidth = 2;
      constraints.fill = 2;
      constraints.weightx = 1.0D;
      constraints.insets = new Insets(0, 5, 0, 5);
      this.headerGrid.add(this.toRecipientScroll, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 4;
      constraints.gridy = 2;
      constraints.insets = new Insets(0, 5, 0, 0);
      this.headerGrid.add(this.fromLabel, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 5;
      constraints.gridy = 2;
      constraints.gridwidth = 0;
      constraints.fill = 2;
      constraints.insets = new Insets(0, 5, 0, 5);
      this.headerGrid.add(this.senderComboBox, constraints);
      this.ccBccPanel.setLayout(new BorderLayout());
      this.ccBccRows.setLayout(new GridBagLayout());
      this.ccButton.setFocusable(false);
      constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 3;
      constraints.fill = 2;
      constraints.insets = new Insets(2, 5, 0, 0);
      this.ccBccRows.add(this.ccButton, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 2;
      constraints.gridy = 3;
      constraints.gridwidth = 0;
      constraints.fill = 2;
      constraints.weightx = 1.0D;
      constraints.insets = new Insets(2, 5, 0, 5);
      this.ccBccRows.add(this.ccScroll, constraints);
      this.bccButton.setFocusable(false);
      constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 4;
      constraints.fill = 2;
      constraints.insets = new Insets(2, 5, 0, 0);
      this.ccBccRows.add(this.bccButton, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 2;
      constraints.gridy = 4;
      constraints.gridwidth = 0;
      constraints.fill = 2;
      constraints.weightx = 1.0D;
      constraints.insets = new Insets(2, 5, 0, 5);
      this.ccBccRows.add(this.bccScroll, constraints);
      this.ccBccPanel.add(this.ccBccRows, "North");
      constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 4;
      constraints.gridwidth = 0;
      constraints.fill = 1;
      this.headerGrid.add(this.ccBccPanel, constraints);
      this.ccBccToggleButton.setForeground(Color.blue);
      this.ccBccToggleButton.setFocusable(false);
      constraints = new GridBagConstraints();
      constraints.gridx = 2;
      constraints.gridy = 3;
      constraints.gridwidth = 0;
      constraints.anchor = 21;
      constraints.insets = new Insets(0, 5, 0, 0);
      this.headerGrid.add(this.ccBccToggleButton, constraints);
      this.cardPanel.add(this.headerGrid, "card1");
      this.historyPanel.setLayout(new GridBagLayout());
      constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.gridwidth = 0;
      constraints.fill = 2;
      constraints.weightx = 1.0D;
      constraints.insets = new Insets(0, 5, 0, 5);
      this.historyPanel.add(this.historySubjectField, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.gridheight = 2;
      constraints.anchor = 21;
      constraints.insets = new Insets(5, 9, 0, 0);
      this.historyPanel.add(this.placeholderLabel, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 2;
      constraints.gridy = 1;
      constraints.gridwidth = 3;
      constraints.fill = 2;
      constraints.insets = new Insets(7, 5, 0, 5);
      this.historyPanel.add(this.historyFromScroll, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 2;
      constraints.gridy = 2;
      constraints.gridwidth = 3;
      constraints.fill = 2;
      constraints.weightx = 1.0D;
      constraints.insets = new Insets(2, 5, 0, 5);
      this.historyPanel.add(this.historyRecipientScroll, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 6;
      constraints.gridy = 2;
      constraints.gridwidth = 0;
      constraints.fill = 2;
      constraints.insets = new Insets(2, 5, 0, 5);
      this.historyPanel.add(this.historySenderCombo, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 2;
      constraints.gridy = 4;
      constraints.gridwidth = 0;
      constraints.fill = 2;
      constraints.weightx = 1.0D;
      constraints.insets = new Insets(2, 5, 0, 5);
      this.historyPanel.add(this.historyCcScroll, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 2;
      constraints.gridy = 5;
      constraints.gridwidth = 0;
      constraints.fill = 2;
      constraints.weightx = 1.0D;
      constraints.insets = new Insets(2, 5, 0, 5);
      this.historyPanel.add(this.historyBccScroll, constraints);
      this.historyFromLabel.setForeground(Color.gray);
      constraints = new GridBagConstraints();
      constraints.gridx = 1;
      constraints.gridy = 1;
      constraints.anchor = 22;
      constraints.insets = new Insets(5, 9, 0, 0);
      this.historyPanel.add(this.historyFromLabel, constraints);
      this.bccLabel.setForeground(Color.gray);
      constraints = new GridBagConstraints();
      constraints.gridx = 1;
      constraints.gridy = 5;
      constraints.anchor = 22;
      constraints.insets = new Insets(0, 9, 0, 0);
      this.historyPanel.add(this.bccLabel, constraints);
      this.historyToLabel.setForeground(Color.gray);
      constraints = new GridBagConstraints();
      constraints.gridx = 1;
      constraints.gridy = 2;
      constraints.anchor = 22;
      constraints.insets = new Insets(0, 9, 0, 0);
      this.historyPanel.add(this.historyToLabel, constraints);
      this.ccLabel.setForeground(Color.gray);
      constraints = new GridBagConstraints();
      constraints.gridx = 1;
      constraints.gridy = 4;
      constraints.anchor = 22;
      constraints.insets = new Insets(0, 9, 0, 0);
      this.historyPanel.add(this.ccLabel, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 5;
      constraints.gridy = 2;
      constraints.anchor = 22;
      constraints.insets = new Insets(2, 5, 0, 0);
      this.historyPanel.add(this.accountLabel, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 5;
      constraints.gridy = 1;
      constraints.anchor = 22;
      constraints.insets = new Insets(5, 5, 0, 0);
      this.historyPanel.add(this.sentLabel, constraints);
      constraints = new GridBagConstraints();
      constraints.gridx = 6;
      constraints.gridy = 1;
      constraints.gridwidth = 0;
      constraints.anchor = 21;
      constraints.insets = new Insets(5, 5, 0, 5);
      this.historyPanel.add(this.sentDateLabel, constraints);
      this.cardPanel.add(this.historyPanel, "card2");
      this.headerPanel.add(this.cardPanel);
      this.noticeColumn.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
      this.noticeColumn.setLayout(new BoxLayout(this.noticeColumn, 1));
      this.categoryRow.setBorder(BorderFactory.createEmptyBorder(0, 4, 3, 0));
      this.categoryRow.setLayout(new BorderLayout(10, 0));
      this.categoriesLabel.setForeground(Color.gray);
      this.categoryRow.add(this.categoriesLabel, "West");
      this.categoryLink.setForeground(Color.blue);
      this.categoryLink.setHorizontalAlignment(10);
      this.categoryRow.add(this.categoryLink, "Center");
      this.noticeColumn.add(this.categoryRow);
      this.followUpRow.setBackground(new Color(255, 255, 204));
      this.followUpRow.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
      this.followUpRow.setLayout(new FlowLayout(3));
      this.followUpRow.add(this.followUpLabel);
      this.noticeColumn.add(this.followUpRow);
      this.priorityRow.setBackground(new Color(255, 255, 204));
      this.priorityRow.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
      this.priorityRow.setLayout(new FlowLayout(3));
      this.priorityRow.add(this.highPriorityLabel);
      this.noticeColumn.add(this.priorityRow);
      this.readReceiptRow.setBackground(new Color(255, 255, 204));
      this.readReceiptRow.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
      this.readReceiptRow.setLayout(new BorderLayout());
      this.readReceiptLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
      this.readReceiptRow.add(this.readReceiptLabel, "Center");
      this.readReceiptButtons.add(this.approveButton);
      this.readReceiptButtons.add(this.declineButton);
      this.readReceiptRow.add(this.readReceiptButtons, "East");
      this.noticeColumn.add(this.readReceiptRow);
      this.blockedImagesRow.setBackground(new Color(255, 255, 204));
      this.blockedImagesRow.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
      this.blockedImagesRow.setLayout(new BorderLayout(5, 0));
      this.blockedImagesLabel.setIcon(new ImageIcon(this.getClass().getResource("/Icons/Warn16.png")));
      this.blockedImagesLabel.setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 4));
      this.blockedImagesLabel.setIconTextGap(6);
      this.blockedImagesRow.add(this.blockedImagesLabel, "North");
      this.blockedImageLinks.setBorder(BorderFactory.createEmptyBorder(2, 27, 4, 4));
      this.blockedImageLinks.setLayout(new BoxLayout(this.blockedImageLinks, 2));
      this.showContentLink.setForeground(new Color(0, 0, 255));
      this.showContentLink.setHorizontalAlignment(10);
      this.blockedImageLinks.add(this.showContentLink);
      this.showAllButton.setForeground(new Color(0, 0, 255));
      this.blockedImageLinks.add(this.showAllButton);
      this.blockedImagesRow.add(this.blockedImageLinks, "Center");
      this.noticeColumn.add(this.blockedImagesRow);
      this.headerPanel.add(this.noticeColumn);
      this.attachmentRow.setLayout(new BorderLayout(10, 0));
      this.attachmentRow.add(this.attachmentLabel, "Before");
      this.headerPanel.add(this.attachmentRow);
      this.mainPanel.add(this.headerPanel, "North");
      this.bodyPanel.setLayout(new BorderLayout());
      this.formatToolbar.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 0));
      this.formatToolbar.setRollover(true);
      this.formatToolbar.setFocusCycleRoot(true);
      this.bodyPanel.add(this.formatToolbar, "North");
      this.bodyScrollPane.setVerticalScrollBarPolicy(22);
      this.bodyScrollPane.setPreferredSize(new Dimension(800, 300));
      this.bodyPanel.add(this.bodyScrollPane, "Center");
      this.mainPanel.add(this.bodyPanel, "Center");
      this.footerPanel.setLayout(new FlowLayout(2));
      this.mainPanel.add(this.footerPanel, "South");
      this.add(this.mainPanel, "Center");
   }

   public void componentShown() {
      if (!this.firstShow || this.parentFrame == null || this.parentFrame.getState() != 1) {
         if (this.firstShow) {
            if (this.toButton != null) {
               this.toButton.setMnemonic(LocaleUtils.getMnemonic("ToSelectAction", ".MNEMONIC"));
               this.ccButton.setMnemonic(LocaleUtils.getMnemonic("CcSelectAction", ".MNEMONIC"));
               this.bccButton.setMnemonic(LocaleUtils.getMnemonic("BccSelectAction", ".MNEMONIC"));
            }

            if (this.toRecipientField.getRecipientCount() > 0) {
               this.bodyEditor.requestFocusInWindow();
            } else {
               this.toRecipientField.getTextPane().requestFocusInWindow();
            }

            if (this.mode == 2 && this.currentMessage != null && this.currentMessage.isUnread() && this.currentMessage.getDBCode() != 0) {
               this.messageActions.markMessages(new MessageData[]{this.currentMessage}, false, true, 128, false, false);
            }

            this.updateAttachmentRow(true);
            this.firstShow = false;
         }

      }
   }

   private void showPrintDialog(boolean preview) {
      if (this.currentMessage != null) {
         PluggablePanelInterface[] panels = new PluggablePanelInterface[]{new MessagePrintPanel(this.applicationInterface, this.userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE), this.bodyEditor.createPrintDocument(new MessageEditorKit(), this.contentFiller.getDocumentBase(), true), this.subjectField.getText(), MessageRecipientData.getRecipientStr(this.currentMessage.getFrom(), true), LocaleUtils.getDateTimeFormat(0, 2).format(this.currentMessage.getSentDate()), LocaleUtils.getDateTimeFormat(0, 2).format(this.currentMessage.getDisplayDate()), MessageRecipientData.getRecipientStr(this.currentMessage.getRecipients(), true), true)};
         this.applicationInterface.showPrintDialog(com.uvc.ui.Dialogs.getFrameForComponent(this), panels, preview, null);
      }

   }

   final void toggleCcBcc() {
      if (this.ccBccPanel.isVisible()) {
         this.ccBccToggleButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ShowCcBcc"));
      } else {
         this.ccBccToggleButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "HideCcBcc"));
      }

      ((com.uvc.ui.widgets.CollapsiblePanel)this.ccBccPanel).setVisible(!this.ccBccPanel.isVisible());
   }

   public void actionPerformed(ActionEvent event) {
      String command = event.getActionCommand();
      if (command == "FontAction") {
         this.bodyEditor.showFontDialog(event);
      } else if (command == "ShowHideCcBccAction") {
         this.toggleCcBcc();
      } else if (command == "ParagraphAction") {
         this.bodyEditor.showParagraphDialog(event);
      } else if (command == "SpellCheckAction") {
         if (this.spellCheckInstance == null) {
            this.spellCheckInstance = this.applicationInterface.getSpellCheck().getSpellCheckInstance(true);
         }

         this.subjectField.select(0, 0);
         this.spellCheckInstance.check(new JTextComponent[]{this.subjectField, this.bodyEditor});
      } else if (command == "DeleteAction") {
         this.delete(event);
      } else if (command == "ReplyAction") {
         this.reply(command);
      } else if (command == "ReplyAllAction") {
         this.reply(command);
      } else if (command == "ReplyTemplateAction") {
         this.reply(command);
      } else if (command == "ForwardAction") {
         this.forward(command);
      } else if (command == "ForwardAsAttachmentAction") {
         this.forward(command);
      } else if (command == "ResendAction") {
         this.resend();
      } else if (command == "ReplyAndDeleteAction") {
         this.replyAndDelete(event);
      } else if (command == "MoveAction" || command == "CopyAction") {
         this.messageActions.moveOrCopy(new MessageData[]{this.currentMessage}, com.uvc.ui.Dialogs.getFrameForComponent(this), this.applicationInterface.getDesktopExtensions().getGlassPaneParent(this), command == "CopyAction");
      } else if (command == "ViewDetailsAction") {
         this.messageActions.showDetails(com.uvc.ui.Dialogs.getFrameForComponent(this), this.currentMessage.isEncrypted() ? "" : this.currentMessage.getMessageSource(), this.currentMessage.getSubject());
      } else if (command == "CloseAction") {
         this.close(true);
      } else if (command == "ApproveButtonAction" || command == "DeclineButtonAction") {
         this.messageActions.answerReadReceipt(this.currentMessage, command == "ApproveButtonAction");
      } else if (command == "EncryptToggleButtonAction") {
         this.syncEncryption(event);
      } else if (command == "StatusAction") {
         this.updateReadReceiptRow(this.readReceiptToggle.isSelected() ? 2 : 0);
      } else if (command == "SendAction") {
         this.sendMessage(true, false, this.globalPool.isWorkingOffline(), false);
      } else if (command == "SendLaterAction") {
         this.sendMessage(true, false, true, false);
      } else if (command == "SaveAction") {
         this.sendMessage(false, false, true, false);
      } else if (command == "SaveAsTemplateAction") {
         this.sendMessage(false, true, true, false);
      } else if (command == "SaveAsAction") {
         this.messageActions.saveAs(new MessageData[]{this.currentMessage}, this);
      } else if (command == "PreviousAction") {
         this.showPrevious(event);
      } else if (command == "NextAction") {
         this.showNext(event);
      } else if (command != "RecipientAction" && command != "ToSelectAction" && command != "CcSelectAction" && command != "BccSelectAction") {
         if (command == "PrintAction") {
            this.showPrintDialog(false);
         } else if (command == "PrintPreviewAction") {
            this.showPrintDialog(true);
         } else if (command == "CategoryAction") {
            this.editCategories();
         } else if (command.startsWith("CategoryTypeAction")) {
            this.toggleCategory(command.substring("CategoryTypeAction".length()));
         } else if (command == "FollowUpAction") {
            this.editFollowUp();
         } else if (command.startsWith("PriorityAction")) {
            if (command == "PriorityAction") {
               this.priority = this.priority == 2 ? (byte)1 : (byte)(this.priority + 1);
            } else if (command.endsWith("2")) {
               this.priority = 2;
            } else if (command.endsWith("1")) {
               this.priority = 1;
            } else {
               this.priority = 0;
            }

            this.applyFieldChange(152, Integer.toString(this.priority));
         } else if (command.startsWith("EncodingAction")) {
            if (command.endsWith("1")) {
               this.encodingIndex = 1;
            } else {
               this.encodingIndex = 0;
            }
         } else if (command.startsWith("SignatureAction")) {
            if (command == "SignatureAction") {
               SignaturesPanel signaturesPanel = new SignaturesPanel(this.applicationInterface, this.messageActions.getAccounts(), this.messageActions);
               PluggablePanelInterface[] panels = new PluggablePanelInterface[]{signaturesPanel};
               this.applicationInterface.showPreferenceDialog(com.uvc.ui.Dialogs.getFrameForComponent(this), panels, null);
               return;
            }

            this.insertSignature(Integer.parseInt(command.substring("SignatureAction".length())));
         } else if (command == "BlockRemoteImagesAction ") {
            this.contentFiller.rememberMessage(this.currentMessage);
            this.loadContent((EmailAccount)this.senderCombo.getSelectedItem());
         } else if (command == "ShowAllAction") {
            this.messageActions.allowRemoteContent(this.currentMessage.getFrom()[0].getEmailAddress());
            this.contentFiller.rememberMessage(this.currentMessage);
            this.loadContent((EmailAccount)this.senderCombo.getSelectedItem());
         } else if (command == "ShowAutoAction" || command == "ShowPlainAction" || command == "ShowAllHeadersAction") {
            this.userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).setInt(null, "MessageViewTextType", this.plainViewButton.isSelected() ? 1 : 0);
            if (this.allHeadersButton != null) {
               this.userSettings.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).setInt(null, "MessageViewTextHeaders", this.allHeadersButton.isSelected() ? 1 : 0);
            }

            this.loadContent((EmailAccount)this.senderCombo.getSelectedItem());
         }
      } else {
         this.selectRecipients(event);
      }
   }

   private void editCategories() {
      if (!this.isReply && !this.isForward && !this.isResend && this.currentMessage != null && this.currentMessage.getDBCode() != 0) {
         this.messageActions.showCategoryDialog(new MessageData[]{this.currentMessage}, com.uvc.ui.Dialogs.getFrameForComponent(this), this.applicationInterface.getDesktopExtensions().getGlassPaneParent(this));
      } else {
         String categories = "";
         if (this.categoryRow.isVisible()) {
            categories = this.categoryLink.getText();
         }

         shared.SelectionValues dialog = new shared.SelectionValues(com.uvc.ui.Dialogs.getFrameForComponent(this), false, CategoryData.ViewType.INBOX, new String[]{categories}, this.applicationInterface);
         StatusUpdateTask listener = new StatusUpdateTask(this, dialog);
         dialog.showDialog(this.applicationInterface.getDesktopExtensions().getGlassPaneParent(this), listener, false);
      }

   }

   private void toggleCategory(String category) {
      String categoryLinks = this.currentMessage.getCategoryLinks();
      if (this.categoryRow.isVisible()) {
         categoryLinks = this.categoryLink.getText();
      }

      String updatedLinks = shared.SelectionValues.toggleCategory(categoryLinks, category);
      if (!this.isReply && !this.isForward && !this.isResend && this.currentMessage != null && this.currentMessage.getDBCode() != 0) {
         this.messageActions.updateField(new MessageData[]{this.currentMessage}, updatedLinks, 150);
      } else {
         this.applyFieldChange(150, updatedLinks);
      }

   }

   private void editFollowUp() {
      if (!this.isReply && !this.isForward && !this.isResend && this.currentMessage != null && this.currentMessage.getDBCode() != 0) {
         this.messageActions.showFollowUpDialog(this.currentMessage, com.uvc.ui.Dialogs.getFrameForComponent(this), this.applicationInterface.getDesktopExtensions().getGlassPaneParent(this));
      } else {
         shared.EditResult dialog = new shared.EditResult(com.uvc.ui.Dialogs.getFrameForComponent(this), false, 0, 100, 0, 0, this.subjectField.getText(), this.applicationInterface);
         dialog.setFollowUp(this.messageIndex, this.sentDate, this.fromText, this.sendLaterOptions);
         SettingsUpdateTask listener = new SettingsUpdateTask(this, dialog);
         dialog.showDialog(this.applicationInterface.getDesktopExtensions().getGlassPaneParent(this), listener, false);
      }

   }

   private void insertSignature(int index) {
      com.uvc.ui.MessageEditor editor = new com.uvc.ui.MessageEditor();

      try {
         if (this.currentSignature != null) {
            editor.setContent(this.currentSignature.signatureText);
            String oldSignature = editor.getDocument().getText(0, editor.getDocument().getLength());
            int position = this.bodyEditor.getDocument().getText(0, this.bodyEditor.getDocument().getLength()).indexOf(oldSignature);
            if (position != -1) {
               this.bodyEditor.setCaretPosition(position);
               this.bodyEditor.getDocument().remove(position, oldSignature.length());
            }
         }

         this.bodyEditor.getCaretPosition();
         this.currentSignature = this.messageActions.getSignatures()[index];
         this.bodyEditor.insertHtml(this.currentSignature.signatureText);
      } catch (Throwable e) {
         UVCLogger.logException(e, null, true);
      }

   }

   final boolean parseRecipients() {
      this.recipientList.clear();
      String toText = this.toRecipientField.getTextPane().getText();
      String ccText = this.ccRecipientField.getTextPane().getText();
      String bccText = this.bccRecipientField.getTextPane().getText();
      Object[] users = this.userArray;
      if (users == null) {
         SystemUtils.sleep(1500L);
         UVCLogger.log(UVCLogger.WARNING, "Timed out waiting for userArray in MessageDetailPanel.");
         users = this.userArray;
      }

      if (users == null) {
         users = this.applicationInterface.getMessengerModule().getUserInfoData(MessengerModuleInterface.UserInfoType.UVCLIST);
      }

      StringBuilder invalid = new StringBuilder();
      this.recipientList.addAll(Arrays.asList(RecipientParser.parse(StringUtils.split(toText, ';'), 0, invalid, this.addressBook, this.originalRecipients, users, this.globalPool.getUserIDCode())));
      this.recipientList.addAll(Arrays.asList(RecipientParser.parse(StringUtils.split(ccText, ';'), 1, invalid, this.addressBook, this.originalRecipients, users, this.globalPool.getUserIDCode())));
      this.recipientList.addAll(Arrays.asList(RecipientParser.parse(StringUtils.split(bccText, ';'), 2, invalid, this.addressBook, this.originalRecipients, users, this.globalPool.getUserIDCode())));
      if (invalid.length() > 0) {
         com.uvc.ui.Dialogs.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "The_following_recipients_are_invalid:") + "\n" + invalid.toString(), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, true);
      }

      return invalid.length() == 0;
   }

   private void selectRecipients(ActionEvent event) {
      int recipientType = 0;
      if (event.getActionCommand() == "CcSelectAction") {
         recipientType = 1;
      } else if (event.getActionCommand() == "BccSelectAction") {
         recipientType = 2;
      }

      shared.RecipientDialog dialog = new shared.RecipientDialog(com.uvc.ui.Dialogs.getFrameForComponent(this), false, recipientType, this.globalPool, this.userSettings, this.applicationInterface);
      dialog.init(this.userArray, this.recipientList, this.toRecipientField.getTextPane().getText(), this.ccRecipientField.getTextPane().getText(), this.bccRecipientField.getTextPane().getText());
      ComposeRefreshTask listener = new ComposeRefreshTask(this, dialog);
      dialog.showDialog(this.applicationInterface.getDesktopExtensions().getGlassPaneParent(this), listener, false);
   }

   private void syncEncryption(ActionEvent event) {
      if (this.encryptToggle != null) {
         if (event.getSource() == this.encryptButton) {
            this.encryptToggle.setSelected(this.encryptButton.isSelected());
         } else {
            this.encryptButton.setSelected(this.encryptToggle.isSelected());
         }
      }

      if (this.encryptButton.isSelected()) {
         ((EncryptToggleButton)this.encryptButton).setToolTipKey("Resources/Messenger/LocaleInfo", "EncryptedToolTip");
      } else {
         ((EncryptToggleButton)this.encryptButton).setToolTipKey("Resources/Messenger/LocaleInfo", "NotEncryptedToolTip");
      }

   }

   private void showNext(ActionEvent event) {
      this.navigator.selectNextRow();
   }

   private void showPrevious(ActionEvent event) {
      this.navigator.selectPreviousRow();
   }

   private void replyAndDelete(ActionEvent event) {
      this.messageActions.reply(this.currentMessage, false, null, true);
      this.messageActions.delete(this.currentMessage);
      this.close(false);
   }

   private void reply(String command) {
      if (command == "ReplyTemplateAction") {
         this.messageActions.replyWithTemplate(this.currentMessage);
      } else {
         this.messageActions.reply(this.currentMessage, command == "ReplyAllAction", null, true);
      }

      this.close(false);
   }

   private void forward(String command) {
      if (command == "ForwardAsAttachmentAction") {
         this.messageActions.forwardAsAttachment(new MessageData[]{this.currentMessage});
      } else {
         this.messageActions.forward(this.currentMessage, null, true);
      }

      this.close(false);
   }

   private void resend() {
      this.messageActions.resend(this.currentMessage);
      this.close(false);
   }

   private void delete(ActionEvent event) {
      this.messageActions.delete(this.currentMessage);
      this.close(false);
   }

   private void formatChanged(ItemEvent event) {
      if (event.getStateChange() == 1) {
         boolean richText = (JRadioButtonMenuItem)event.getItem() == this.richTextItem;
         if (!this.suppressFormatEvents) {
            this.switchFormat(richText);
         }

         this.bodyEditor.setRichText(richText);
         this.fontAction.setEnabled(richText);
         this.paragraphAction.setEnabled(richText);
      }

   }

   private void switchFormat(boolean richText) {
      boolean wasModified = this.bodyEditor.isTextModified();
      String text = null;

      try {
         text = this.bodyEditor.getDocument().getText(0, this.bodyEditor.getDocument().getLength());
         this.bodyEditor.getDocument().remove(0, this.bodyEditor.getDocument().getLength());
      } catch (BadLocationException e) {
      }

      this.bodyEditor.setEditorKit(this.bodyEditorKit);
      this.blockedImagesRow.setVisible(false);
      if (text != null) {
         this.bodyEditor.setBodyText(text);
         this.bodyEditor.setCaretPosition(this.bodyEditor.getBodyStart());
         this.bodyEditor.setChangeTracking(false);
         if (!wasModified) {
            this.bodyEditor.markUnmodified();
         }
      }

   }

   private String cleanHtml(String html, boolean hasEmailRecipients) {
      if (hasEmailRecipients) {
         html = html.replaceAll("<p style=\"margin-top: 0", "<p style=\"margin: 0").replaceAll("<font [^>]*>[ \\n\\r]*</font>", "").replaceAll("<b>[ \\n\\r]*</b>", "").replaceAll("<i>[ \\n\\r]*</i>", "").replaceAll("<b>[ \\n\\r]*</b>", "").replaceAll("<font [^>]*>[ \\n\\r]*</font>", "").replaceAll("<p [^>]*>[ \\n\\r]*</p>", "<p style=\"margin: 0.0\">&nbsp;</p>");
      }

      String spaced = html.replaceAll("  ", "&nbsp;&nbsp;");
      return this.attachmentPanel.processAttachments(spaced);
   }

   final void resolveRecipientNames() {
      String toText = this.toRecipientField.getTextPane().getText();
      String ccText = this.ccRecipientField.getTextPane().getText();
      String bccText = this.bccRecipientField.getTextPane().getText();

      for (MessageRecipientData recipient : (ArrayList<MessageRecipientData>)this.recipientList) {
         if (!recipient.isUVCRecipient()) {
            continue;
         }

         UserInfoData userInfo = this.messageActions.getUserDirectory().getUserInfoDataFromCode(recipient.getUserCode(), null);
         if (userInfo == null) {
            continue;
         }

         contacts.ContactEntry contact = (contacts.ContactEntry)this.applicationInterface.getAddressBookModule().getContactItemDetail(userInfo, ContactInfoNodeData.ContactInfoNodeType.EMAIL, 0);
         if (contact == null) {
            contact = (contacts.ContactEntry)this.applicationInterface.getAddressBookModule().getContactItemDetail(userInfo, ContactInfoNodeData.ContactInfoNodeType.BEMAIL, 0);
         }

         if (contact == null) {
            continue;
         }

         toText = StringUtils.replace(toText, recipient.toString(true), contact.getName());
         ccText = StringUtils.replace(ccText, recipient.toString(true), contact.getName());
         bccText = StringUtils.replace(bccText, recipient.toString(true), contact.getName());
      }

      this.toRecipientField.setText(toText);
      this.ccRecipientField.setText(ccText);
      this.bccRecipientField.setText(bccText);
      if (!this.ccBccPanel.isVisible() && (this.ccRecipientField.getRecipientCount() > 0 || this.bccRecipientField.getRecipientCount() > 0)) {
         this.toggleCcBcc();
      }

      if (this.parseRecipients()) {
         this.contentFiller.showRecipients(this.currentMessage, (MessageRecipientData[])this.recipientList.toArray(new MessageRecipientData[this.recipientList.size()]), this.toRecipientField.getTextPane().isEditable(), false);
      }

   }

   private MessageData buildMessage(boolean send, boolean template, boolean outbox) {
      byte[] data = null;
      String body = "";
      String contentType = "";
      MessageRecipientData[] recipients = (MessageRecipientData[])this.recipientList.toArray(new MessageRecipientData[this.recipientList.size()]);
      boolean hasEmailRecipients = MessageRecipientData.hasRecipientType(recipients, true);
      boolean hasUserRecipients = MessageRecipientData.hasRecipientType(recipients, false);
      if (this.richTextItem.isSelected()) {
         this.editorMode = 1;
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         if (this.bodyEditor.getEditorKit() instanceof HTMLEditorKit) {
            this.bodyEditor.getHtmlWriter().prepare();
         }

         try {
            contentType = this.bodyEditor.getContentType();
            this.bodyEditor.getEditorKit().write(stream, this.bodyEditor.getStyledDocument(), 0, this.bodyEditor.getStyledDocument().getLength());
         } catch (Throwable e) {
            UVCLogger.logException(e, null, true);
         }

         if (this.bodyEditor.getEditorKit() instanceof HTMLEditorKit) {
            body = this.cleanHtml(stream.toString(), hasEmailRecipients);
         }
      } else {
         this.editorMode = 0;

         try {
            int bodyStart = this.bodyEditor.getBodyStart();
            body = this.bodyEditor.getText(bodyStart, this.bodyEditor.getDocument().getLength() - bodyStart);
         } catch (Throwable e) {
            UVCLogger.logException(e, null, true);
         }
      }

      boolean hasAttachments = this.attachmentPanel.getAttachmentCount() > 0;
      int folderType = 2;
      if (template) {
         folderType = 4;
      } else if (!send) {
         folderType = 3;
      } else if (hasEmailRecipients || hasAttachments || outbox) {
         folderType = 1;
      }

      String subject = this.subjectField.getText().trim();
      int flags = 8192;
      if (this.encryptToggle.isSelected()) {
         flags |= 0x200;
      }

      if (contentType != null && contentType.length() > 0) {
         flags |= 0x400;
      }

      if (hasUserRecipients && (recipients.length > 1 || recipients[0].getRecipientType() != 0)) {
         flags |= 0x10000;
      }

      if (hasAttachments) {
         flags |= 0x1000;
      }

      GroupFolderData folder = new GroupFolderData(0, this.globalPool.getUserIDCode(), folderType, "", 0, GroupFolderData.RecordType.DEFAULT);
      MessageData message = new MessageData(subject, 0, flags, this.priority, folder, body, data, recipients, 0);
      message.attachmentSize = (int)this.attachmentPanel.getTotalSize();
      if (hasEmailRecipients && this.senderCombo.getItemCount() > 0 && ((EmailAccount)this.senderCombo.getSelectedItem()).smtpHost.length() > 0) {
         EmailAccount account = (EmailAccount)this.senderCombo.getSelectedItem();
         message.accountId = account.id;
         message.setFromAddress(account.getFromAddress());
      }

      message.bodySize = body.length();
      message.attachmentSize = (int)this.attachmentPanel.getTotalSize();
      message.extendedFlags = this.encodingIndex == 1 ? 4 : 0;
      if (this.readReceiptToggle.isSelected()) {
         message.extendedFlags |= 2;
      }

      message.setMimeString(contentType);
      if (this.categoryRow.isVisible()) {
         message.categoryLinks = this.categoryLink.getText();
      }

      if (this.isReply) {
         message.threadCode = this.currentMessage.threadCode;
         message.itemCount = this.currentMessage.getDBCode();
      } else if (this.isForward) {
         message.itemCount = this.currentMessage.getDBCode();
         message.extendedFlags |= 0x8000;
      }

      if (this.isDraftReply) {
         message.setOriginalCode(this.currentMessage.getDBCode());
         message.followUpFlags = this.currentMessage.followUpFlags;
         message.setFollowUpDate(this.currentMessage.getFollowUpDate());
         message.followUpNote = this.currentMessage.followUpNote;
         message.threadCode = this.currentMessage.threadCode;
         message.itemCount = this.currentMessage.itemCount;
      } else if (folderType == 4) {
         message.setOriginalCode(this.currentMessage.getDBCode());
      } else {
         message.followUpFlags = this.messageIndex;
         message.setFollowUpDate(this.sentDate);
         message.followUpNote = this.fromText;
      }

      return message;
   }

   boolean sendMessage(boolean send, boolean template, boolean outbox, boolean wait) {
      if (!this.parseRecipients()) {
         return false;
      } else if (send && (this.recipientList == null || this.recipientList.isEmpty())) {
         com.uvc.ui.Dialogs.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Please_select_a_recipient_first..."), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, true);
         return false;
      } else {
         MessageData message = this.buildMessage(send, template, outbox);
         if (message.getMessageString(0).length() <= 300000 && (this.userSettings.isGoldUser("GOLD1", false, null, null) || message.getMessageString(0).length() <= 64000)) {
            if (template && message.getSubject().length() == 0) {
               com.uvc.ui.Dialogs.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "TemplateNoSubject"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
               return false;
            } else if (message.getSubject().length() == 0 && message.getMessageString(0).length() == 0 && (message.getMessageFlags() & 0x1000) == 0) {
               com.uvc.ui.Dialogs.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message_is_empty."), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
               return false;
            } else if (message.getFolderKind() == 1 && message.accountId == 0 && MessageRecipientData.hasRecipientType(message.getRecipients(), true)) {
               this.sendAction.setEnabled(false);
               this.sendItem.setEnabled(false);
               this.sendLaterItem.setEnabled(false);
               com.uvc.ui.Dialogs.showConfirm(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmailSetupNeededInfo"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 0, 3, 3, new DialogResultHandler(this, message, send, template, outbox), true);
               return false;
            } else if (this.warnOnMixedRecipients && MessageRecipientData.hasRecipientType(message.getRecipients(), false) && MessageRecipientData.hasRecipientType(message.getRecipients(), true)) {
               com.uvc.ui.Dialogs.showConfirm(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MixedUVCAndEmailRecipientsWarning"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 0, 3, 5, new DialogResultHandler(this, message, send, template, outbox), true);
               return false;
            } else {
               this.sendAction.setEnabled(false);
               this.saveDraftAction.setEnabled(false);
               boolean[] result = new boolean[1];
               CompletionCallback callback = new CompletionCallback();
               JComponent glassPane = com.uvc.ui.OverlayFactory.createOverlay(this.userSettings.busyOverlayStyle, false);
               this.parentInterface.setGlassPane(glassPane);
               glassPane.setVisible(true);
               this.applicationInterface.getThreadPool().invokeInBackground(new SaveMessageTask(this, callback, message, send, result, glassPane, outbox));
               if (wait) {
                  callback.waitFor(30000);
                  return result[0];
               } else {
                  return true;
               }
            }
         } else {
            com.uvc.ui.Dialogs.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message_exceeds_maximum_character_length._Please_shorten_your_message..."), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
            return false;
         }
      }
   }

   public boolean isComposeMode() {
      return this.sendAction != null;
   }

   public boolean confirmClose() {
      if (!this.isModified(0)) {
         return true;
      } else {
         this.parentInterface.activate();
         int choice = JOptionPane.showConfirmDialog(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MessageDialogCloseWindowWarning"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 1);
         if (choice == 2) {
            return false;
         } else if (choice == 0) {
            return this.sendMessage(false, false, false, true);
         } else {
            return true;
         }
      }
   }

   private void close(boolean askToSave) {
      if (this.parentInterface != null) {
         this.parentInterface.doClose(askToSave);
      } else if (this.componentClosing(askToSave)) {
         com.uvc.ui.Dialogs.getWindowForComponent(this).dispose();
      }

   }

   public boolean componentClosing(boolean askToSave) {
      if (this.scrollRunner != null && this.scrollRunner.isRunning()) {
         this.scrollRunner.stop();
      }

      this.attachmentPanel.cleanup();
      if (!this.globalPool.isFullExitInProgress()) {
         if (askToSave && this.isModified(0)) {
            com.uvc.ui.Dialogs.showConfirm(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MessageDialogCloseWindowWarning"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 20, 3, 1, new DialogResultHandler(this), true);
            return false;
         }

         if (this.spellCheckInstance != null) {
            this.spellCheckInstance.dispose(null);
         }

         if (this.spellCheckAsYouType != null) {
            this.spellCheckAsYouType.dispose(this.subjectTextField);
         }

         this.spellCheckInstance = null;
         this.spellCheckAsYouType = null;
         this.bodyEditor.releaseResources();
      }

      return true;
   }

   public void removeUpdate(DocumentEvent event) {
      if (event.getDocument() == this.subjectField.getDocument()) {
         this.updateTitle();
      } else {
         this.documentChanged(event, true);
      }

   }

   public void insertUpdate(DocumentEvent event) {
      if (event.getDocument() == this.subjectField.getDocument()) {
         this.updateTitle();
      } else {
         this.documentChanged(event, false);
      }

   }

   public void changedUpdate(DocumentEvent event) {
      if (event.getDocument() == this.subjectField.getDocument()) {
         this.updateTitle();
      } else {
         this.documentChanged(event, false);
      }

   }

   private void documentChanged(DocumentEvent event, boolean removed) {
      if (!this.undoManager.isBusy()) {
         if ((this.userSettings.editorFlags & 2) <= 0) {
            if (event.getDocument() == this.bodyEditor.getDocument()) {
               if (this.bodyEditor.isEditable()) {
                  this.undoManager.process(this.bodyEditor, this.bodyEditor.getBodyStart(), event.getOffset(), true, removed, 0, this.scrollRunner);
               } else {
                  this.undoManager.process(this.bodyEditor, this.bodyEditor.getBodyStart(), 0, false, removed, 0, this.scrollRunner);
               }
            }

         }
      }
   }

   public String getTitle() {
      String title = this.subjectField.getText();
      if (title.length() == 0) {
         title = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Untitled");
      }

      return title + " - " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message");
   }

   private void setWindowTitle(String title) {
      if (this.parentInterface != null) {
         this.parentInterface.setTitle(title);
      }

   }

   private void updateTitle() {
      this.setWindowTitle(this.getTitle());
   }

   public ImageIcon getIcon(PluggablePanelInterface.IconType type) {
      return type == PluggablePanelInterface.IconType.SMALL ? new ImageIcon(this.getClass().getResource("/Icons/SendMessage16.png")) : new ImageIcon(this.getClass().getResource("/Icons/SendMessage24.png"));
   }

   public boolean doOk(boolean closing) {
      this.sendMessage(false, false, true, false);
      return true;
   }

   public boolean isModified(int reason) {
      if (!this.isComposeMode()) {
         return false;
      } else if (this.bodyEditor.isTextModified()) {
         return true;
      } else if (this.currentMessage != null && this.recipientList != null) {
         if (!this.subjectField.getText().equals(this.currentMessage.getSubject())) {
            return true;
         } else if (this.userArray != null) {
            this.parseRecipients();
            return this.recipientList.size() != this.currentMessage.getRecipients().length;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   static void onFormatItemChanged(MessageDetailPanel panel, ItemEvent event) {
      panel.formatChanged(event);
   }

   static void closeWindow(MessageDetailPanel panel, boolean askToSave) {
      panel.close(askToSave);
   }

   static void refreshAttachmentRow(MessageDetailPanel panel, boolean force) {
      panel.updateAttachmentRow(force);
   }

   static void reloadContent(MessageDetailPanel panel, EmailAccount account) {
      panel.loadContent(account);
   }

   static void reloadAttachments(MessageDetailPanel panel, EmailAccount account) {
      panel.updateAttachments(account);
   }
}
