/*
 * Shows one message in a Swing editor pane and fills the sender, To, Cc and Bcc fields with
 * clickable recipient chips. showMessage picks a rendering path from the message's command code,
 * MIME string and the display mode: a bundled welcome page, a detail pane, RTF, a stored blob,
 * plain text converted to HTML, or prepared HTML. Editable editors get the body rewritten into a
 * reply quote or a forward header. Read-only views get a history marker and a header placeholder
 * spliced in at the BODY tag. The marker starts a HistoryLoader, kept in a bounded list that is
 * locked on every access, and clicks on history blocks load sub-messages in the background behind
 * an overlay. Remote content is blocked per message unless the message was remembered recently or
 * its sender is trusted.
 */
package app.messenger.ui;

import com.uvc.ClientSession;
import com.uvc.data.MessageRecipientData;
import com.uvc.format.html.HtmlEscaper;
import com.uvc.mail.EmailAccount;
import com.uvc.ui.EditableHtml;
import com.uvc.ui.HtmlUtils;
import com.uvc.ui.MessageEditor;
import com.uvc.gui.html.HtmlTagFinder;
import com.uvc.ui.html.InlineImage;
import com.uvc.ui.image.IconScaler;
import com.uvc.ui.layout.OverlayLayout;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.UVCLogger;

import shared.RecipientField;
import client.attachment.Attachment;

import java.awt.Color;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public final class MessengerPanel {
    /**
     * Controller used to look up the account for a message and to check trusted senders; it is
     * also handed to every recipient chip and to the detail pane.
     */
    MessageController model;

    /**
     * Pane whose document every show and insert method rewrites; its isEditable flag chooses
     * between the compose paths (reply, forward) and the read-only paths (history marker, header
     * block).
     */
    HtmlUtils editor;

    ClientSession application;

    /**
     * Kit shared by all renders; showMessage and setEditorText set its plainTextView and
     * blockRemoteContent flags before text is set, and insertAttachments registers inline images
     * with it.
     */
    private MessageEditorKit editorKit;

    /**
     * Loads sender avatars; cancelLoads cancels every pending load through it.
     */
    AvatarLoader avatarLoader;

    /**
     * Hidden as soon as showRecipients is given a message.
     */
    JLabel placeholderLabel;

    /**
     * Shown only for an outbound message whose sender is not a UVC recipient; updateAlwaysShow
     * sets its label.
     */
    private JButton alwaysShowButton;

    /**
     * Holds the single sender chip; showRecipients clears it before adding a new one.
     */
    private RecipientField headerSection;

    /**
     * Each of these fields is hidden, emptied and refilled on every showRecipients call; To is
     * always made visible again afterwards.
     */
    private RecipientField toSection;
    private RecipientField ccSection;
    private RecipientField bccSection;

    /**
     * Body HTML captured before the history marker and header block are spliced in; set only on
     * read-only paths and reset to null at the start of every showMessage.
     */
    private String originalText = null;

    /**
     * Undecorated message string of the last RTF, plain-text or HTML render, kept separate from
     * the HTML actually given to the editor.
     */
    private String rawBody = null;

    /**
     * Gray Dialog style, set up in the constructor, for the header text that showMessage inserts
     * when insertHeader is true.
     */
    private MutableAttributeSet defaultStyle = StyleContext.
            getDefaultStyleContext().addStyle("MessengerPanelDefaultStyle", null);

    private JComponent overlay;
    private JScrollPane scrollPane;

    /**
     * Raw list of HistoryLoader objects; every method that touches it synchronizes on the list
     * itself, because onHistoryClick hands work to a background thread.
     */
    private final ArrayList historyEntries = new ArrayList(11);

    /**
     * Message most recently passed to showMessage; reset and clearHistory set it back to null.
     */
    MessageData currentMessage = null;
    /**
     * Mode of the last showMessage; mode 1 always blocks remote content and is rendered via plain
     * text, and any mode other than 0 can divert HTML mail to the plain-text path.
     */
    int displayMode = 0;

    private Style iconStyle;

    private boolean composeMode;

    // Database codes of remembered messages, oldest first
    private static LinkedList recentDbCodes = new LinkedList();
    /**
     * Compared by reference in showMessage, so a message counts as known only if it is the same
     * object that was remembered, not an equal copy.
     */
    private MessageData lastMessage = null;

    /**
     * Stores the UI parts supplied by the caller, makes the default style gray Dialog, and creates
     * the avatar loader with the arguments 32, 10 and false.
     */
    MessengerPanel(MessageController model, HtmlUtils editor,
            MessageEditorKit editorKit, JScrollPane scrollPane, JComponent overlay,
            JLabel placeholderLabel, JButton alwaysShowButton,
            RecipientField headerSection, RecipientField toSection, RecipientField ccSection, RecipientField bccSection, boolean composeMode, ClientSession app) {
        this.model = model;
        this.editor = editor;
        this.editorKit = editorKit;
        this.scrollPane = scrollPane;
        this.overlay = overlay;
        this.placeholderLabel = placeholderLabel;
        this.alwaysShowButton = alwaysShowButton;
        this.headerSection = headerSection;
        this.toSection = toSection;
        this.ccSection = ccSection;
        this.bccSection = bccSection;
        this.application = app;
        this.composeMode = composeMode;
        StyleConstants.setFontFamily(defaultStyle, "Dialog");
        StyleConstants.setForeground(defaultStyle, Color.gray);
        iconStyle = StyleContext.getDefaultStyleContext().
                addStyle("MessengerPanelIconStyle", null);
        this.avatarLoader = new AvatarLoader(32, 10, false, app);
    }

    /**
     * Empties the history list while holding its lock, then forgets the current message; loaders
     * already running are not cancelled here.
     */
    void clearHistory() {
        synchronized (this.historyEntries) {
            this.historyEntries.clear();
        }
        this.currentMessage = null;
    }

    void cancelLoads() {
        this.avatarLoader.cancelAll();
    }

    /** The base URL of the shown HTML document (null for other text), for printing it. */
    java.net.URL getDocumentBase() {
        javax.swing.text.Document document = this.editor.getDocument();
        return document instanceof javax.swing.text.html.HTMLDocument ? ((javax.swing.text.html.HTMLDocument) document).getBase() : null;
    }

    /**
     * Returns null after editable renders, RTF, blob, detail-pane and welcome renders, because
     * only the read-only HTML and plain-text paths set the field.
     */
    String getOriginalText() {
        return this.originalText;
    }

    /**
     * Rebuilds the recipient fields: it picks a sender for the header chip, sorts every recipient
     * into To, Cc or Bcc by type, and then sets which fields are shown. Any exception is logged,
     * and the visibility step at the end still runs.
     */
    void showRecipients(MessageData emailMessage,
            MessageRecipientData[] allRecipients,
            boolean replySent, boolean lookupUVCNames) {
        try {
            if (emailMessage != null) {
                EmailAccount localAccount = this.model.getAccount(emailMessage);
                this.placeholderLabel.setVisible(false);
                MessageRecipientData senderRecipient;
                // For an outbound message, or when no local account is found, the sender is the
                // first From entry, or an empty type-5 record if From is unset. For an inbound
                // message with an account, the sender is built from that account's own address.
                if (emailMessage.isOutbound() || localAccount == null) {
                    if (emailMessage.isFromUserInfoSet()) {
                        senderRecipient = emailMessage.getFrom()[0];
                    } else {
                        senderRecipient = new MessageRecipientData(5, 0, 0, "");
                    }
                } else {
                    senderRecipient = new MessageRecipientData(5, 0, 0, localAccount.getEmailAddress());
                }
                // Clearing first ensures the header never keeps a chip from the message shown
                // before.
                this.headerSection.setText("");
                RecipientChip senderLink = new RecipientChip(this.model, this.application, replySent);
                senderLink.setFont(this.headerSection.getTextPane().getFont());
                senderLink.setAction(new RecipientAction(senderRecipient, lookupUVCNames, this.application));
                this.headerSection.addRecipient(senderLink, senderRecipient.toString(true));
                // Caret to 0 so a long sender line is scrolled to its start.
                this.headerSection.getTextPane().setCaretPosition(0);
                // The avatar load and the always-show button apply only to outbound messages with
                // a From entry; for every other case the button is hidden.
                if (emailMessage.isOutbound() && emailMessage.isFromUserInfoSet()) {
                    updateAlwaysShow(senderRecipient);
                    MessageData messageData = emailMessage;
                    ContactImage icon = ContactImage.of(senderRecipient);
                    this.avatarLoader.scheduleIconLoad(icon, 200L,
                            new IconUpdateTask(this, messageData, emailMessage, icon));
                } else {
                    this.alwaysShowButton.setVisible(false);
                }
            }
            Document to = this.toSection.getTextPane().getDocument();
            Document cc = this.ccSection.getTextPane().getDocument();
            Document bcc = this.bccSection.getTextPane().getDocument();

            // The fields are hidden while their documents are emptied and refilled, and they are
            // shown again after the try block.
            this.toSection.setFieldVisible(false);
            this.ccSection.setFieldVisible(false);
            this.bccSection.setFieldVisible(false);

            to.remove(0, to.getLength());
            cc.remove(0, cc.getLength());
            bcc.remove(0, bcc.getLength());
            if (allRecipients != null) {
                for (int i = 0; i < allRecipients.length; i++) {
                    // A recipient is skipped only when its type is 0 and its user code is 0 or
                    // below; for example, type 0 with code 0 is dropped, while type 1 with code 0
                    // gets a chip.
                    if ((allRecipients[i].getRecipientType() != 0) ||
                            (allRecipients[i].getUserCode() > 0)) {
                        RecipientChip item = new RecipientChip(this.model, this.application, replySent);
                        item.setFont(this.toSection.getTextPane().getFont());
                        item.setAction(new RecipientAction(allRecipients[i], lookupUVCNames, this.application));
                        // Types 0, 5 and 10 go to To, and types 1, 6 and 11 go to Cc. A record of
                        // any other type gets a chip that is never added.
                        if ((allRecipients[i].getRecipientType() == 0) ||
                                (allRecipients[i].getRecipientType() == 5) ||
                                (allRecipients[i].getRecipientType() == 10)) {
                            // The separator is inserted only before the second and later entries,
                            // so a single recipient has no leading separator.
                            if (to.getLength() > 0) {
                                to.insertString(to.getLength(), RecipientChip.getSeparator(), null);
                            }
                            this.toSection.addRecipient(item, allRecipients[i].toString(true));
                        } else if ((allRecipients[i].getRecipientType() == 1) ||
                                (allRecipients[i].getRecipientType() == 6) ||
                                (allRecipients[i].getRecipientType() == 11)) {
                            if (cc.getLength() > 0) {
                                cc.insertString(cc.getLength(), RecipientChip.getSeparator(), null);
                            }
                            this.ccSection.addRecipient(item, allRecipients[i].toString(true));
                        } else if (((allRecipients[i].getRecipientType() == 2) ||
                                (allRecipients[i].getRecipientType() == 7) ||
                                (allRecipients[i].getRecipientType() == 12)) &&
                                ((replySent) ||
                                (emailMessage == null) ||
                                (emailMessage.getSrcUserIDCode() ==
                                this.application.getGlobalPool().getUserIDCode()))) {
                            if (bcc.getLength() > 0) {
                                bcc.insertString(bcc.getLength(), RecipientChip.getSeparator(), null);
                            }
                            this.bccSection.addRecipient(item, allRecipients[i].toString(true));
                        }
                    }
                }
            }
            // When not replying and a recipient array was given but To and Cc both ended up empty,
            // a localized placeholder is written straight into the To document.
            if (!replySent) {
                if (((allRecipients != null) && (to.getLength() == 0)) &&
                        (cc.getLength() == 0)) {
                    to.insertString(to.getLength(),
                            LocaleUtils.getString("Resources/Messenger/LocaleInfo", "<Undisclosed_Recipients>"), null);
                }
                this.toSection.getTextPane().setCaretPosition(0);
                if (cc.getLength() > 0) {
                    this.ccSection.getTextPane().setCaretPosition(0);
                }
                if (bcc.getLength() > 0) {
                    this.bccSection.getTextPane().setCaretPosition(0);
                }
            }
        } catch (Throwable t) {
            UVCLogger.logError(t, null, true);
        }
        // Cc and Bcc reappear only if they hold recipients, or always when replySent is true, so a
        // reply can be edited with every field visible.
        this.toSection.setFieldVisible(true);
        if ((this.ccSection.getRecipientCount() > 0) || (replySent)) {
            this.ccSection.setFieldVisible(true);
        }
        if ((this.bccSection.getRecipientCount() > 0) || (replySent)) {
            this.bccSection.setFieldVisible(true);
        }
    }

    /**
     * Shows the button for any sender that is not a UVC recipient. An address over 30 characters
     * is shortened to its first 15 and last 15 characters joined by "...": a 40-character address
     * becomes 33 characters. A null address leaves the button's old text in place.
     */
    private void updateAlwaysShow(MessageRecipientData senderRecipient) {
        this.alwaysShowButton.setVisible(!senderRecipient.isUVCRecipient());
        String address = senderRecipient.getEmailAddress();
        if ((!senderRecipient.isUVCRecipient()) &&
                (address != null)) {
            if (address.length() > 30) {
                address = address.substring(0, 15) + "..." +
                        address.substring(address.length() - 15);
            }
            this.alwaysShowButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                    "AlwaysShowContentFrom") + " " + address);
        }
    }

    /**
     * Walks from the element up through its parents and returns false if any of them, itself
     * included, carries the class messagehistoryblock; a null element returns true.
     */
    boolean isOutsideHistory(Element startElem) {
        while (startElem != null) {
            if (startElem.getAttributes().containsAttribute(HTML.Attribute.CLASS,
                    "messagehistoryblock")) {
                return false;
            }
            startElem = startElem.getParentElement();
        }
        return true;
    }

    /**
     * Installs OverlayLayout lazily on the first request to show; hiding only changes visibility.
     * setEditorText can put back a ScrollPaneLayout, and the next show then installs a fresh
     * OverlayLayout.
     */
    void setOverlayVisible(boolean aFlag) {
        if ((aFlag) &&
                (!(this.scrollPane.getLayout() instanceof OverlayLayout))) {
            OverlayLayout overlayLayout = new OverlayLayout();
            this.scrollPane.setLayout(overlayLayout);
            overlayLayout.addLayoutComponent("overlay", this.overlay);
        }
        this.overlay.setVisible(aFlag);
    }

    /**
     * Renders an HTML body in one or two passes. Editable or mode-1 views first apply the reply or
     * forward rewrite; read-only views instead record originalText and add the history marker and
     * header block. Mode 1 then reads back the rendered text and renders it a second time as HTML.
     */
    private void setEditorText(EmailAccount localAccount,
            MessageData emailMessage, String body, int displayMode,
            boolean insertHeader, boolean prepareReply,
            boolean prepareForward) throws Exception {
        // Plain-text view is used only for a read-only editor in mode 1.
        this.editorKit.plainTextView = (
                (!this.editor.isEditable()) && (displayMode == 1));
        this.editor.setEditorKit(this.editorKit);
        // The editor receives the undecorated body as its source before any quote, marker or
        // header is spliced in.
        this.editor.setSourceText(body);
        // In mode 1 a read-only view also takes this branch, so its marker and header are added
        // only in the second pass below.
        if ((this.editor.isEditable()) || (displayMode == 1)) {
            if (prepareReply) {
                body = quoteMessage(emailMessage, localAccount, body, false);
            } else if (prepareForward) {
                body = forwardMessage(emailMessage, localAccount, body, false);
            }
        } else {
            this.originalText = body;
            body = addHistoryMarker(emailMessage, body, false);
            if (insertHeader) {
                body = addHeaderBlock(body, false);
            }
        }
        // Editable bodies are passed through EditableHtml.prepare just before display, after any
        // reply or forward splice.
        if (this.editor.isEditable()) {
            body = EditableHtml.prepare(body);
        }
        this.editor.setText(body);
        // Mode 1 round trip: the document's plain text is read back, the document is emptied, the
        // kit is set again, and the text is converted to HTML and set once more.
        if (displayMode == 1) {
            body = this.editor.getDocument().getText(0,
                    this.editor.getDocument().getLength());
            this.editor.getDocument().remove(0, this.editor.getDocument().getLength());
            this.editor.setEditorKit(this.editorKit);
            body = HtmlUtils.textToHtml(body, true);
            if (!this.editor.isEditable()) {
                this.originalText = body;
                body = addHistoryMarker(emailMessage, body, false);
                if (insertHeader) {
                    body = addHeaderBlock(body, false);
                }
            }
            this.editor.setText(body);
        } else if ((this.editorKit.remoteContentBlocked) &&
                (this.application.isSandboxRestricted())) {
            // When remote content was blocked and the session is sandbox-restricted, the pane
            // returns to a plain ScrollPaneLayout, which drops any overlay layout installed
            // earlier.
            this.scrollPane.setLayout(new ScrollPaneLayout());
        }
        // An editable MessageEditor is told which document is now installed and that its content
        // is loaded.
        if ((this.editor.isEditable()) && ((this.editor instanceof MessageEditor))) {
            ((MessageEditor) this.editor).installDocument(this.editor.getDocument());
            ((MessageEditor) this.editor).setContentLoaded(true);
        }
    }

    /**
     * Clears the shown content and switches the editor to RTF with empty text, so the next HTML
     * render has to set its own kit.
     */
    void reset() {
        this.originalText = null;
        this.currentMessage = null;
        this.editor.setContentType("text/rtf");
        this.editor.setText("");
    }

    /**
     * Always records the message as lastMessage, but adds its database code to the shared static
     * list only when it is non-zero. Trimming happens before adding, so the list tops out at 31:
     * with 31 entries one is removed and one is added.
     */
    void rememberMessage(MessageData emailMessage) {
        this.lastMessage = emailMessage;
        if (emailMessage.getDBCode() == 0) {
            return;
        }
        if (recentDbCodes.size() > 30) {
            recentDbCodes.remove(0);
        }
        recentDbCodes.add(Integer.valueOf(emailMessage.getDBCode()));
    }

    /**
     * Decides whether remote content is blocked, renders the body by one of five paths, then adds
     * header text and an original-message line where needed. Paths that already built the reply or
     * forward clear prepareReply and prepareForward so the plain line is not added twice.
     */
    void showMessage(EmailAccount localAccount,
            MessageData emailMessage, int displayMode,
            boolean insertHeader, boolean prepareReply,
            boolean prepareForward) {
        this.originalText = null;
        this.displayMode = displayMode;
        this.currentMessage = emailMessage;

        // A sender counts as known if this exact object was remembered last or its database code
        // is in the recent list. Otherwise a From entry that is not a UVC recipient is checked
        // with the controller's trusted-sender test.
        boolean isKnownSender = (this.lastMessage == emailMessage) ||
                (recentDbCodes.contains(emailMessage.getDBCode()));
        if ((!isKnownSender) &&
                (emailMessage.isFromUserInfoSet()) &&
                (!emailMessage.getFrom()[0].isUVCRecipient())) {
            isKnownSender = this.model.isTrustedSender(emailMessage.getFrom()[0].getEmailAddress());
        }
        // Unknown senders are blocked by default and mode 1 is always blocked. An unknown sender
        // with a local account, outside a sandbox-restricted session, is blocked only if bit 0x1
        // of the account flags is set.
        this.editorKit.blockRemoteContent = (!isKnownSender);
        if (displayMode == 1) {
            this.editorKit.blockRemoteContent = true;
        } else if ((!isKnownSender) &&
                (localAccount != null) &&
                (!this.application.isSandboxRestricted())) {
            this.editorKit.blockRemoteContent = ((localAccount.flags & 0x1) > 0);
        }
        String body;
        try {
            // Built-in welcome message
            if ((emailMessage.getSrcUserIDCode() == 67) &&
                    (emailMessage.getCmd() == 125)) {
                this.editor.setEditorKit(this.editorKit);
                this.editorKit.blockRemoteContent = false;
                // Read-only views load a localized HTML page from the classpath. Editable views
                // start from an empty HTML body so a reply or forward to the welcome message still
                // gets its quote header.
                if (!this.editor.isEditable()) {
                    this.editor.setPage(getClass().getResource(
                            "/HTMLPages/Welcome/WelcomeMessage" +
                            resources.LocaleBundles.getLocaleSuffix() + ".htm"));
                } else {
                    setEditorText(localAccount, emailMessage,
                            HtmlUtils.textToHtml("",
                            true), displayMode, insertHeader, prepareReply, prepareForward);

                    prepareReply = prepareForward = false;
                }
            } else if ((emailMessage.isCommandMessage()) ||
                    (emailMessage.getCmd() == 120) ||
                    (emailMessage.getCmd() == 7)) {
                // Command messages and commands 120 and 7 are drawn by a MessageDetailPane over
                // the editor in RTF mode. prepareReply and prepareForward stay set here, so the
                // plain original-message line is added later.
                this.editor.setContentType("text/rtf");
                new MessageDetailPane(this.editor, this.application.getGlobalPool(),
                        emailMessage, this.application, this.model);
            } else if ((emailMessage.getMimeString() == null) ||
                    (!emailMessage.getMimeString().startsWith("text/html")) ||
                    ((displayMode != 0) &&
                    (emailMessage.hasPlainTextMarker(1)))) {
                // RTF is detected by a text/rtf MIME string or by a \rtf sequence in string 0.
                // Editable views convert it to HTML; read-only views show the raw RTF with prepare
                // flags left set.
                if (((emailMessage.getMimeString() != null) && (emailMessage.getMimeString().startsWith("text/rtf"))) ||
                        ((emailMessage.getMessageString(0) != null) &&
                        (emailMessage.getMessageString(0).indexOf("\\rtf") != -1))) {
                    if (this.editor.isEditable()) {
                        this.rawBody = emailMessage.getMessageString(0);
                        body = HtmlUtils.rtfToHtml(this.rawBody, this.editorKit);
                        setEditorText(localAccount, emailMessage, body,
                                displayMode, insertHeader,
                                prepareReply, prepareForward);
                        prepareReply = prepareForward = false;
                    } else {
                        this.editor.setContentType("text/rtf");
                        this.rawBody = emailMessage.getMessageString(0);
                        this.editor.setText(this.rawBody);
                    }
                } else if ((displayMode == 0) && (emailMessage.getMessageBlob() != null)) {
                    this.editor.setContentType("text/rtf");
                    ByteArrayInputStream bais =
                            new ByteArrayInputStream(emailMessage.getMessageBlob());
                    this.editor.getEditorKit().read(bais, this.editor.getDocument(), 0);
                    if ((this.editor.isEditable()) &&
                            ((this.editor instanceof MessageEditor))) {
                        ((MessageEditor) this.editor).setContentLoaded(true);
                    }
                } else {
                    // Plain text path: the string for the current display mode is converted to
                    // HTML. A missing string is replaced by a localized not-available text, so the
                    // editor is never given null.
                    this.editorKit.plainTextView = (!this.editor.isEditable());
                    this.rawBody = emailMessage.getMessageString(displayMode);
                    if (this.rawBody == null) {
                        this.rawBody = LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                "DataNotAvailable");
                    }
                    this.editor.setEditorKit(this.editorKit);
                    body = HtmlUtils.textToHtml(this.rawBody, true);
                    this.editor.setSourceText(body);
                    if (!this.editor.isEditable()) {
                        this.originalText = body;
                        body = addHistoryMarker(emailMessage, body, false);
                        if (insertHeader) {
                            body = addHeaderBlock(body, false);
                        }
                    } else if (prepareReply) {
                        prepareReply = prepareForward = false;
                        // In mode 1 the quote and forward builders are asked for their non-HTML
                        // forms: sender as bare address, no blockquote.
                        body = quoteMessage(emailMessage, localAccount, body, displayMode == 1);
                    } else if (prepareForward) {
                        prepareReply = prepareForward = false;
                        body = forwardMessage(emailMessage, localAccount, body, displayMode == 1);
                    }
                    this.editor.setText(body);
                }
            } else {
                this.rawBody = emailMessage.getMessageString(0);
                // HTML mail goes through HtmlTagFinder.prepareHtml before setEditorText decides on
                // the reply, forward or read-only decoration.
                body = HtmlTagFinder.prepareHtml(this.rawBody, false);
                setEditorText(localAccount, emailMessage, body, displayMode,
                        insertHeader, prepareReply, prepareForward);
                prepareReply = prepareForward = false;
            }
            // Header text goes in at the editor's insert offset with the gray default style, after
            // the body render on every path.
            if (insertHeader) {
                body = emailMessage.getHeadersWithoutPlainText(true);
                if (body != null) {
                    int start = this.editor.getInsertOffset();
                    this.editor.getDocument().insertString(start, body, this.defaultStyle);
                }
            }
            // Reached with a flag still set only on the detail-pane, read-only RTF and blob paths.
            // They get a plain-text line with the author (the handle when From is unset) and the
            // sent date.
            if ((prepareReply) || (prepareForward)) {
                String author = "";
                if (!emailMessage.isFromUserInfoSet()) {
                    author = emailMessage.getHandle();
                } else {
                    author = emailMessage.getFrom()[0].toString();
                }
                Date created = emailMessage.getSentDate();
                this.editor.getDocument().insertString(this.editor.getInsertOffset(),
                        "\n\n" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "--------Original_Message--------") + " " +
                        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From:") + " " +
                        author + " - " + created.toString() + "\n\n", this.editor.getInsertAttributes().copyAttributes());
            }
        } catch (Throwable t) {
            // Errors are logged with the message's database code, then the editor is probed for
            // its preferred size. Only if that also fails does the fallback run: it re-inserts the
            // editor's text with a "<Failed to parse>" line in front.
            UVCLogger.logError(t, "Exception in EDT - Message Code: " +
                    emailMessage.getDBCode(), true);
            try {
                this.editor.getPreferredSize();
            } catch (Throwable t1) {
                try {
                    body = this.editor.getText();
                    this.editor.setEditorKit(this.editorKit);
                    StyledDocument doc = this.editor.getStyledDocument();
                    doc.insertString(0, "<Failed to parse>\n", null);
                    doc.insertString(doc.getLength(), body, null);
                } catch (Throwable t2) {
                    UVCLogger.logError(t2, "Exception in EDT - Message Code: " +
                            emailMessage.getDBCode(), true);
                }
            }
        }
    }

    /**
     * Appends image attachments to the end of an HTML document. Each one with a local path is
     * registered with the kit under its array index and referenced by an IMG whose src is
     * "uvcimage:" plus that index, so the third attachment uses key "2".
     */
    void insertAttachments(Attachment[] attachments) {
        for (int i = 0; i < attachments.length; i++) {
            if (attachments[i].getLocalPath() != null) {
                // A linked local file (flag 0x10) whose version stamp differs from the server's is
                // only logged and not shown.
                if (((attachments[i].getFlags() & 0x10) > 0) &&
                        (attachments[i].hasLocalFile()) &&
                        (attachments[i].hasVersionMismatch())) {
                    UVCLogger.log("Local file link has a different version stamp than server: " +
                            attachments[i].hasLocalFile());
                } else {
                    File imageFile = new File(attachments[i].getLocalPath());
                    try {
                        Document doc = this.editor.getDocument();
                        Dimension size = IconScaler.getImageSize(imageFile.toURI().toURL());
                        // Insertion happens only while the editor still uses this panel's kit,
                        // which makes the HTMLDocument cast valid, and only when the image size
                        // could be read.
                        if ((this.editor.getEditorKit() == this.editorKit) && (size != null)) {
                            HTMLDocument htmlDoc = (HTMLDocument) doc;
                            // A newline goes in first so each image starts after the existing
                            // text; the IMG element is carried by a single space character.
                            htmlDoc.insertString(doc.getLength(), "\n", null);

                            this.editorKit.registerImage(Integer.toString(i), new InlineImage(
                                    imageFile, this.scrollPane));

                            SimpleAttributeSet attrs = new SimpleAttributeSet();
                            attrs.addAttribute(StyleConstants.NameAttribute, HTML.Tag.IMG);
                            attrs.addAttribute(HTML.Attribute.SRC, "uvcimage:" + Integer.toString(i));
                            htmlDoc.insertString(doc.getLength(), " ", attrs);
                        }
                    } catch (Throwable localThrowable) {
                    }
                }
            }
        }
    }

    /**
     * Static entry point that lets code holding a panel reference build the sender markup through
     * the private instance method.
     */
    static String getSenderLink(MessengerPanel panel, MessageData emailMessage, EmailAccount localAccount, boolean excludeHtml) {
        return panel.getSenderLink(emailMessage, localAccount, excludeHtml);
    }

    /**
     * Picks the sender as showRecipients does. For email, excludeHtml gives the escaped address
     * alone; otherwise it builds a mailto anchor with the escaped address and the escaped display
     * text. For non-email it gives the escaped first From entry, or an empty string when From is
     * unset.
     */
    private String getSenderLink(MessageData emailMessage,
            EmailAccount localAccount, boolean excludeHtml) {
        String senderLink = "";
        if (emailMessage.isEmail()) {
            MessageRecipientData senderRecipient;
            if (emailMessage.isOutbound() || localAccount == null) {
                if (emailMessage.isFromUserInfoSet()) {
                    senderRecipient = emailMessage.getFrom()[0];
                } else {
                    senderRecipient = new MessageRecipientData(5, 0, 0, "");
                }
            } else {
                senderRecipient = new MessageRecipientData(5, 0, 0, localAccount.getEmailAddress());
            }
            if (excludeHtml) {
                senderLink = HtmlEscaper.escape(senderRecipient.getEmailAddress());
            } else {
                senderLink = "<A href=\"mailto:" + HtmlEscaper.escape(senderRecipient.getEmailAddress()) + "\">" +
                        HtmlEscaper.escape(senderRecipient.toString()) + "</A>";
            }
        } else {
            if (emailMessage.isFromUserInfoSet()) {
                senderLink = HtmlEscaper.escape(emailMessage.getFrom()[0].toString());
            }
        }
        return senderLink;
    }

    /**
     * Joins all non-Bcc recipients (types other than 2, 7 and 12) with "; ". UVC recipients are
     * written as escaped text and all others as mailto anchors.
     */
    private String getRecipientLinks(MessageData emailMessage, EmailAccount localAccount, boolean excludeHtml) {
        MessageRecipientData[] recipients = emailMessage.getRecipients();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < recipients.length; i++) {
            if ((recipients[i].getRecipientType() != 2) &&
                    (recipients[i].getRecipientType() != 7) &&
                    (recipients[i].getRecipientType() != 12)) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                if (recipients[i].isUVCRecipient()) {
                    sb.append(HtmlEscaper.escape(recipients[i].toString()));
                } else {
                    sb.append("<A href=\"mailto:").
                            append(HtmlEscaper.escape(recipients[i].getEmailAddress())).append("\">").
                            append(HtmlEscaper.escape(recipients[i].toString())).append("</A>");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Splices a reply header in at the offset HtmlTagFinder reports for the BODY tag, adding a
     * body tag first if none is found. If the offset is still -1, the body comes back unchanged.
     */
    private String quoteMessage(MessageData emailMessage, EmailAccount localAccount, String body, boolean excludeHtml) {
        int startIndex = HtmlTagFinder.findTag(body, 0, false, true,
                new HTML.Tag[]{HTML.Tag.BODY});
        if (startIndex == -1) {
            body = HtmlUtils.addBodyTag(body);
            startIndex = HtmlTagFinder.findTag(body, 0, false, true,
                    new HTML.Tag[]{HTML.Tag.BODY});
        }
        if (startIndex != -1) {
            int bodyEndIndex = HtmlTagFinder.findTag(body, startIndex + 1, true, false,
                    new HTML.Tag[]{HTML.Tag.BODY});
            String senderLink = getSenderLink(emailMessage, localAccount, excludeHtml);
            Date created = emailMessage.getSentDate();
            // With HTML allowed and a closing BODY offset found, the original content between the
            // two offsets is wrapped in a left-bordered BLOCKQUOTE below two empty paragraphs and
            // the original-message line.
            if ((!excludeHtml) && (bodyEndIndex != -1)) {
                body = body.substring(0, startIndex) +
                        "\r\n<p style=\"margin-top: 0\">\r\n</p>\r\n" +
                        "<p style=\"margin-top: 0\">\r\n</p>\r\n" +
                        "<BLOCKQUOTE dir=ltr style=\"PADDING-RIGHT: 0px; PADDING-LEFT: 5px; MARGIN-LEFT: 5px; BORDER-LEFT: #000000 2px solid; MARGIN-RIGHT: 0px\">" +
                        "\r\n<p style=\"margin-top: 0\">" +
                        "\r\n" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "--------Original_Message--------") +
                        " <b>" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From:") + "</b> " + senderLink + " - " +
                        created.toString() +
                        "</p>\r\n<p style=\"margin-top: 0\">&nbsp;\r\n</p>\r\n" +
                        body.substring(startIndex, bodyEndIndex) +
                        "\r\n</BLOCKQUOTE>\r\n" +
                        body.substring(bodyEndIndex, body.length());
            } else {
                // Without HTML, or without a closing offset, only the header paragraph is inserted
                // and the rest of the body follows unwrapped.
                body = body.substring(0, startIndex) +
                        "\r\n<p style=\"margin-top: 0\">\r\n</p>\r\n" +
                        "<p style=\"margin-top: 0\">" +
                        "\r\n" + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "--------Original_Message--------") +
                        " " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From:") + "</b> " + senderLink + " - " +
                        created.toString() +
                        "</p>\r\n<p style=\"margin-top: 0\">&nbsp;\r\n</p>\r\n" +
                        body.substring(startIndex, body.length());
            }
        }
        return body;
    }

    /**
     * Uses the same BODY splice as quoteMessage, but inserts a rule followed by From, Sent and To
     * lines. Bcc recipients are left out of the To line because getRecipientLinks skips them.
     */
    private String forwardMessage(MessageData emailMessage, EmailAccount localAccount,
            String body, boolean excludeHtml) {
        int startIndex = HtmlTagFinder.findTag(body, 0, false, true,
                new HTML.Tag[]{HTML.Tag.BODY});
        if (startIndex == -1) {
            body = HtmlUtils.addBodyTag(body);
            startIndex = HtmlTagFinder.findTag(body, 0, false, true,
                    new HTML.Tag[]{HTML.Tag.BODY});
        }
        if (startIndex != -1) {
            String recipients = getRecipientLinks(emailMessage, localAccount, excludeHtml);
            Date created = emailMessage.getSentDate();
            body = body.substring(0, startIndex) +
                    "\r\n<p style=\"margin-top: 0\">\r\n</p>\r\n" +
                    "<p style=\"margin-top: 0\">" +
                    "\r\n<hr> </p>\r\n" +
                    "<p style=\"margin-top: 0\"><b>" +
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From:") + "</b> " +
                    getSenderLink(emailMessage, localAccount, excludeHtml) + "</p>\r\n" +
                    "<p style=\"margin-top: 0\"><b>" +
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Sent:") + "</b> " +
                    created.toString() + "</p>\r\n" +
                    "<p style=\"margin-top: 0\"><b>" +
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo", "To:") + "</b> " +
                    recipients +
                    "</p>\r\n<p style=\"margin-top: 0\">&nbsp;\r\n</p>\r\n" +
                    body.substring(startIndex, body.length());
        }
        return body;
    }

    /**
     * Inserts an empty BLOCKQUOTE with class messageheadersblock at the BODY splice point, giving
     * the header view a fixed element to find in the document.
     */
    private String addHeaderBlock(String body, boolean isForEditor) {
        int startIndex = HtmlTagFinder.findTag(body, 0, false, true,
                new HTML.Tag[]{HTML.Tag.BODY});
        if (startIndex == -1) {
            body = HtmlUtils.addBodyTag(body);
            startIndex = HtmlTagFinder.findTag(body, 0, false, true,
                    new HTML.Tag[]{HTML.Tag.BODY});
        }
        if (startIndex != -1) {
            body = body.substring(0, startIndex) +
                    "\r\n<BLOCKQUOTE class=\"messageheadersblock\">" +
                    "\r\n<p style=\"margin-top: 0\">\r\n</p>\r\n</BLOCKQUOTE>\r\n" +
                    body.substring(startIndex);
        }
        return body;
    }

    /**
     * Adds an empty paragraph with id messagehistoryid only when the message has a non-zero item
     * count, a non-empty reference text, or any flag bit in 0x28 set. In that case it also starts
     * the history load unless one is already running.
     */
    private String addHistoryMarker(MessageData emailMessage, String body, boolean isWelcomeMessage) {
        int startIndex = HtmlTagFinder.findTag(body, 0, false, true,
                new HTML.Tag[]{HTML.Tag.BODY});
        if (startIndex == -1) {
            body = HtmlUtils.addBodyTag(body);
            startIndex = HtmlTagFinder.findTag(body, 0, false, true,
                    new HTML.Tag[]{HTML.Tag.BODY});
        }
        if ((startIndex != -1) &&
                ((emailMessage.itemCount != 0) ||
                ((emailMessage.referenceText != null) && (emailMessage.referenceText.length() > 0)) ||
                ((emailMessage.getMessageFlags() & 0x28) > 0))) {
            body = body.substring(0, startIndex) +
                    "\r\n<p id=\"messagehistoryid\" style=\"margin-top: 0\">\r\n</p>\r\n" +
                    body.substring(startIndex);

            // The top-level message is registered with no parent.
            HistoryLoader emailToLoad = findOrCreateHistory(emailMessage, null);
            if (!emailToLoad.loading) {
                emailToLoad.load();
            }
        }
        return body;
    }

    /**
     * Reads the clicked block's ID attribute as a database code, and a code of 0 means nothing is
     * loaded. It then searches each history entry's sub-messages for that code, and the first
     * match is registered with its containing entry as parent.
     */
    void onHistoryClick(Element rootElement) {
        int messageCode = NumberUtils.parseInt(
                (String) rootElement.getAttributes().getAttribute(HTML.Attribute.ID), 0);
        if (messageCode == 0) {
            return;
        }
        HistoryLoader emailToLoad = null;
        synchronized (this.historyEntries) {
            for (HistoryLoader historyEntry : (ArrayList<HistoryLoader>) this.historyEntries) {
                if (historyEntry.subMessages != null) {
                    for (int i = 0; i < historyEntry.subMessages.length; i++) {
                        if (historyEntry.subMessages[i].getDBCode() == messageCode) {
                            emailToLoad = findOrCreateHistory(
                                    historyEntry.subMessages[i], historyEntry);
                            // This break leaves only the inner loop; the check below then ends the
                            // outer loop.
                            break;
                        }
                    }
                }
                if (emailToLoad != null) {
                    break;
                }
            }
        }
        if (emailToLoad == null) {
            return;
        }
        final HistoryLoader finalEmailToLoad = emailToLoad;
        // The overlay is shown on the calling thread before MessageBodyLoader runs on the
        // session's thread pool, so the pane is covered while the body loads.
        setOverlayVisible(true);
        this.application.getThreadPool().invokeInBackground(
                new MessageBodyLoader(this, finalEmailToLoad, rootElement));
    }

    /**
     * Matches existing entries through HistoryLoader's equals via indexOf. A match keeps the
     * existing loader, including its loading state, and only takes the new parent; the temporary
     * loader built for the lookup is then dropped.
     */
    private HistoryLoader findOrCreateHistory(MessageData emailMessage, HistoryLoader emailParent) {
        synchronized (this.historyEntries) {
            HistoryLoader newEntry = new HistoryLoader(this, emailMessage, emailParent);
            int index = this.historyEntries.indexOf(newEntry);
            if (index != -1) {
                newEntry = (HistoryLoader) this.historyEntries.get(index);
                newEntry.parent = emailParent;
            } else {
                // Keeps at most 10 entries, dropping the oldest
                if (this.historyEntries.size() >= 10) {
                    this.historyEntries.remove(0);
                }
                this.historyEntries.add(newEntry);
            }
            return newEntry;
        }
    }

    /**
     * Removes every entry whose message has the same database code, duplicates included. Removing
     * through the iterator avoids a ConcurrentModificationException during the loop.
     */
    void removeHistory(MessageData emailMessage) {
        synchronized (this.historyEntries) {
            Iterator historyIterator = this.historyEntries.iterator();
            while (historyIterator.hasNext()) {
                HistoryLoader historyEntry = (HistoryLoader) historyIterator.next();
                if (historyEntry.message.getDBCode() == emailMessage.getDBCode()) {
                    historyIterator.remove();
                }
            }
        }
    }
}
