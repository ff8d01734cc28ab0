/*
 * Preference panel for chat display settings: handle and message fonts and colors, emoticon,
 * timestamp, line-layout, sound, spell-check and tabbed-window options, and the folder for
 * received files. The constructor reads UserPreferences from the ClientSession and parses its
 * chatLineSpec. initializeComponents then builds the widgets through layoutComponents, loads the
 * stored values into them and draws a sample line in the preview. Button and checkbox events come
 * back through actionPerformed, which opens the font or folder chooser or redraws the preview.
 * doOk checks the folder, packs the widgets back into preference fields and bit flags, and saves
 * through the session only when something differs; isModified reports what changed.
 */
package app.filters.ui;

import model.UserPreferences;

import app.chat.ChatLineStyle;
import com.uvc.ClientSession;
import com.uvc.ui.BrowseListeners;
import com.uvc.ui.CustomCheckBox;
import com.uvc.ui.CustomPanel;
import com.uvc.ui.CustomTextField;
import com.uvc.ui.Dialogs;
import com.uvc.ui.SectionHeader;
import com.uvc.gui.color.ColorButton;
import com.uvc.gui.font.LoadResult;
import com.uvc.ui.layout.FlowPanelLayout;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.SystemUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * This class is a message panel preference panel.
 *
 */
public class ChatPreferencePanel extends AbstractPreferencePanel implements ActionListener {
    
    //	GUI elements.
    private SectionHeader handleTextHeader;
    private SectionHeader chatTextHeader;
    private SectionHeader otherOptionsHeader;
    private JButton handleFontButton;
    private JButton bodyFontButton;
    private ColorButton handleBackgroundColor;
    private ColorButton handleTextColor;
    /**
     * Row holding the handle font button, a spacer and the two handle color buttons; it gets its
     * FlowPanelLayout in initializeComponents.
     */
    private JPanel handleStylePanel;
    private JCheckBox showEmoticonsBox;
    private JCheckBox autoScaleEmoticonsBox;
    private JCheckBox overrideFontSizeBox;
    private JCheckBox mergeLinesBox;    
    private JCheckBox showTimestampBox;
    private JCheckBox playSoundBox;
    private JCheckBox spellCheckBox;
    private JCheckBox sameLineBox;
    private ColorButton bodyBackgroundColor;
    private ColorButton bodyTextColor;
    private JPanel bodySpacerPanel;
    /**
     * Same kind of row as handleStylePanel, for the message body font and colors.
     */
    private JPanel bodyStylePanel;
    /**
     * GridBag container holding every section; it sits in the center of this panel's BorderLayout.
     */
    private JPanel contentPanel;
    private JCheckBox tabbedWindowsBox;
    private JPanel handleSpacerPanel;
    
    /**
     * Stored chat line style, parsed once in the constructor. initializeComponents copies its
     * colors into the four color buttons, and doOk builds a new ChatLineStyle rather than changing
     * this one.
     */
    private ChatLineStyle fontSettings;
    
    /**
     * Character style for the sample message text, created in initializeComponents and refilled on
     * every updatePreview call.
     */
    private Style bodyStyle;
    /**
     * Character style for the sample handle, built from bodyFont and the two handle color buttons.
     */
    private Style handleStyle;
    /**
     * Style of the sample timestamp; updatePreview sets only its size, 9 points.
     */
    private Style timeStyle;
    /**
     * Paragraph style of the first preview line: 14-point size and no indent on the leading side.
     */
    private Style handleParagraphStyle;
    /**
     * Paragraph style for the message when it has its own line, indented 30 points on the leading
     * side.
     */
    private Style messageParagraphStyle;
    /**
     * Preferences taken from the host; doOk writes new values straight into this object before
     * saving.
     */
    private UserPreferences userPrefs;
    private ClientSession host;
    /**
     * Passed unchanged to host.savePreferences in doOk.
     */
    private boolean reloadOnSave;
    /**
     * Messenger bundle for most labels of this panel; mainLocale supplies only the two
     * color-button captions.
     */
    private ResourceBundle messengerLocale;
    private ResourceBundle mainLocale;

    /*
     * SectionHeader / String 리소스의 ID를 가지고 있는 상수값
     */    
    private final static String HandleTextHeader = "Handle_Text";
    private final static String ChatTextHeader = "Chat_Text";
    private final static String OtherOptionsHeader = "Other_Chat_Options";  

    private final static String TextColor = "Text_Color";
    private final static String BackgroundColor = "Background_Color";
        
    private final static String Preview = "Preview";
    
    private final static String ShowEmoticons = "Show_emoticons";
    private final static String AutoscaleEmoticons = "AutoScaleEmoticonToTextSize";
    private final static String OverrideFontSize = "OverrideFontSizeFromOthers";
    private final static String MergeLines = "MergeChatLinesWhenPossible";
    private final static String ShowTabbedWindows = "Enable_tabbed_chat_windows";
    
    private final static String Font = "Font";    
    private final static String SameLine = "Show_handle_and_text_on_same_line";    
    
    private final static String ShowTimestamp = "Show_timestamp";
    private final static String PlaySound = "AlwaysPlaySoundOnNewChatMessages";
    private final static String TestMessage = "Test_Message";
    private final static String MyHandle = "My_Handle";
    private final static String FileTransferHeader = "File_Transfer";
    /**
     * BackgroundAction and ApdateAction are action commands, not bundle keys, and both make
     * actionPerformed redraw the preview.
     */
    private final static String BackgroundAction = "BackgroundAction";
    private final static String ApdateAction = "ApdateAction";
    /**
     * Bundle key returned by getTitle, backslash included.
     */
    private final static String ChatTitle = "Messenger\\Chat_Text";
    private final static String EnableSpellCheck = "EnableChatAutoSpellCheck";
    /**
     * Action command of handleFontButton, checked in actionPerformed.
     */
    private static final String HandleFontButton = "HandleFontAction";
    
    /**
     * Set by doOk when any chat setting differs and is saved; isModified(1) reports it and this
     * class never clears it.
     */
    private boolean settingsModified = false;
    /**
     * Set by doOk when the folder text differs from the stored downloadFolder; isModified(2)
     * reports it.
     */
    private boolean pathModified = false;
    
    //	File transfer.
    private JLabel directoryLabel;
    /**
     * Editable download-folder path, filled from userPrefs and read back and checked in doOk; the
     * directory chooser is handed this field.
     */
    private JTextField directoryField;
    private JButton selectDirectoryButton;
    private SectionHeader fileTransferHeader;
    private JPanel fileTransferPanel;
    /**
     * SelectAction and FontAction are the action commands of the folder button and the message
     * font button.
     */
    private static final String SelectAction = "SelectAction";
    private static final String FontAction = "FontAction";
    /**
     * Empty filler in the last grid row, whose vertical weight shares spare height with the
     * preview.
     */
    private JPanel spacerPanel;
    /**
     * Read-only text pane showing one sample chat line, rebuilt by updatePreview.
     */
    private JTextPane previewPanel;
    private JPanel previewContainer;
    private JLabel previewTitle;
    
    /**
     * Font of the handle text: it is shown on handleFontButton, applied to handleStyle and written
     * into the handle slot of ChatLineStyle in doOk.
     */
    Font bodyFont;
    /**
     * Font of the message text: it is shown on bodyFontButton, applied to bodyStyle and written
     * into the message slot of ChatLineStyle in doOk.
     */
    Font messageFont;
    
    /**
     * Constructor, creates a message panel preference panel.
     */
    public ChatPreferencePanel(ClientSession host, boolean reloadOnSave) {
        // Both bundles must be loaded before layoutComponents or getTitle runs, because both read
        // labels from them.
        messengerLocale =  resources.LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");
        mainLocale =  resources.LocaleBundles.getBundle("Resources/MainPackage/LocaleInfo");
        this.reloadOnSave = reloadOnSave;
        this.host = host;
        // The cast needs the host to return a UserPreferences; any other type throws
        // ClassCastException here.
        userPrefs = (UserPreferences) host.getUserPreferenceData();
        // The parsed style supplies the starting fonts and colors. The fonts are kept in fields
        // that updatePreview and doOk read, and the colors are put into the buttons later in
        // initializeComponents.
        fontSettings = ChatLineStyle.parse(userPrefs.chatLineSpec, true);
        
        // font becomes the handle font and timestampFont the message font, and doOk passes them
        // back in the same constructor slots.
        bodyFont = fontSettings.font;
        messageFont = fontSettings.timestampFont;
    }
    
    /**
     * Creates every widget and places it in contentPanel's grid. initializeComponents calls it
     * before any listener or stored value is set. Rows from the top are: 0 handle header, 1 handle
     * style row, 3 chat header, 4 body style row, 6 preview title, 7 preview, 8 other options
     * header, 9 to 15 checkboxes, 16 file transfer header, 17 folder row, 18 spacer. Unused row
     * numbers take no space.
     */
    private void layoutComponents() {
        contentPanel = new CustomPanel();
        
        previewTitle = new JLabel();
        previewContainer = new CustomPanel();
        previewPanel = new JTextPane();
        showEmoticonsBox = new CustomCheckBox();
        sameLineBox = new CustomCheckBox();
        showTimestampBox = new CustomCheckBox();
        spacerPanel = new CustomPanel();
        autoScaleEmoticonsBox = new CustomCheckBox();
        overrideFontSizeBox = new CustomCheckBox();
        handleTextHeader = new SectionHeader();
        spellCheckBox = new CustomCheckBox();
        tabbedWindowsBox = new CustomCheckBox();
        chatTextHeader = new SectionHeader();
        otherOptionsHeader = new SectionHeader();
        handleStylePanel = new CustomPanel();        
        handleFontButton = new JButton();
        handleSpacerPanel = new CustomPanel();
       
        handleTextColor = new ColorButton();
        handleBackgroundColor = new ColorButton();
    
        bodyStylePanel = new CustomPanel();
        bodyFontButton = new JButton();
        bodySpacerPanel = new CustomPanel();
        bodyTextColor = new ColorButton();
        bodyBackgroundColor = new ColorButton();
        fileTransferHeader = new SectionHeader();
        fileTransferPanel = new CustomPanel();
        directoryLabel = new JLabel();
        directoryField = new CustomTextField();
        selectDirectoryButton = new JButton();
        playSoundBox = new CustomCheckBox();
        mergeLinesBox = new CustomCheckBox();
        
        // This panel uses BorderLayout, with contentPanel as its only child in the center.
        setLayout(new BorderLayout());
        contentPanel.setLayout(new GridBagLayout());
        
        ////////////////////////////////////////////////////////////////////////////////////////////////        
        // Preview
        previewTitle.setText(messengerLocale.getString(Preview));
        GridBagConstraints previewTitleConstraints = new GridBagConstraints();
        previewTitleConstraints.gridx = 0;
        // Row 6, two columns wide, directly above the preview box.
        previewTitleConstraints.gridy = 6;
        previewTitleConstraints.gridwidth = 2;
        previewTitleConstraints.anchor = GridBagConstraints.LINE_START;
        previewTitleConstraints.insets = new Insets(5, 11, 2, 0);
        contentPanel.add(previewTitle, previewTitleConstraints);
        
        previewContainer.setBackground(Color.white);
        previewContainer.setBorder(BorderFactory.createEtchedBorder());
        // The tiny preferred size plus the ipady of 35 set below gives the box a base height of
        // about 15 + 35 = 50 pixels, and its weighty lets it grow with the dialog.
        previewContainer.setPreferredSize(new Dimension(15, 15));        
        previewContainer.setLayout(new BoxLayout(previewContainer, BoxLayout.Y_AXIS));

        // The user only looks at the sample; updatePreview rewrites the whole document each time.
        previewPanel.setEditable(false);
        previewContainer.add(previewPanel);
        
        GridBagConstraints previewContainerConstraints = new GridBagConstraints();
        previewContainerConstraints.gridx = 0;
        previewContainerConstraints.gridy = 7;
        // Six columns wide and filling both ways, so the preview stretches across the content.
        previewContainerConstraints.gridwidth = 6;
        previewContainerConstraints.fill = GridBagConstraints.BOTH;
        previewContainerConstraints.ipady = 35;
        previewContainerConstraints.weightx = 1.0;
        // weighty 0.5 here and 0.5 on the spacer in row 18 split spare height evenly between the
        // two.
        previewContainerConstraints.weighty = 0.5;
      
        previewContainerConstraints.insets = new Insets(0, 10, 0, 10);
        contentPanel.add(previewContainer, previewContainerConstraints);


        ///////////////////////////////////////////////////////////////////////////////////////////////
        showEmoticonsBox.setText(messengerLocale.getString(ShowEmoticons));
        
        GridBagConstraints showEmoticonsConstraints = new GridBagConstraints();
        showEmoticonsConstraints.gridx = 3;
        showEmoticonsConstraints.gridy = 10;
        // gridwidth 0 is GridBagConstraints.REMAINDER, so this box takes the rest of row 10 after
        // the timestamp box's three columns.
        showEmoticonsConstraints.gridwidth = 0;
        showEmoticonsConstraints.anchor = GridBagConstraints.LINE_START;
        showEmoticonsConstraints.insets = new Insets(3, 10, 0, 10);
        contentPanel.add(showEmoticonsBox, showEmoticonsConstraints);
        
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // Show on same line.
        sameLineBox.setText(messengerLocale.getString(SameLine));
        
        GridBagConstraints sameLineConstraints = new GridBagConstraints();
        sameLineConstraints.gridx = 0;
        sameLineConstraints.gridy = 9;
        // REMAINDER width again, so this box is alone in row 9.
        sameLineConstraints.gridwidth = 0;
        sameLineConstraints.anchor = GridBagConstraints.LINE_START;
        sameLineConstraints.insets = new Insets(7, 20, 0, 0);
        contentPanel.add(sameLineBox, sameLineConstraints);
        
        ///////////////////////////////////////////////////////////////////////////////////////////////
        
        // Show time stamp.
        showTimestampBox.setText(messengerLocale.getString(ShowTimestamp));
        
        GridBagConstraints timestampConstraints = new GridBagConstraints();
        timestampConstraints.gridx = 0;
        timestampConstraints.gridy = 10;
        // Covers columns 0 to 2, leaving column 3 for the emoticons box in the same row.
        timestampConstraints.gridwidth = 3;
        timestampConstraints.anchor = GridBagConstraints.LINE_START;
        timestampConstraints.insets = new Insets(3, 20, 0, 0);
        
        contentPanel.add(showTimestampBox, timestampConstraints);
        
        ///////////////////////////////////////////////////////////////////////////////////////////////
        
        GridBagConstraints spacerConstraints = new GridBagConstraints();
        spacerConstraints.gridx = 0;
        // Row 18 is the last row; the spacer takes half the spare height, so the rows above stay
        // packed upward.
        spacerConstraints.gridy = 18;
        spacerConstraints.gridwidth = 0;
        spacerConstraints.weightx = 1.0;
        spacerConstraints.weighty = 0.5;
        contentPanel.add(spacerPanel, spacerConstraints);
        
        ////////////////////////////////////////////////////////////////////////////////////////////////
        // Auto-scale emoticons to the text size.
        autoScaleEmoticonsBox.setText(messengerLocale.getString(AutoscaleEmoticons));
        
        GridBagConstraints autoScaleConstraints = new GridBagConstraints();
        autoScaleConstraints.gridx = 0;
        autoScaleConstraints.gridy = 11;
        // Pairs with the font-size override box in column 3 of row 11.
        autoScaleConstraints.gridwidth = 3;
        autoScaleConstraints.anchor = GridBagConstraints.LINE_START;
        autoScaleConstraints.insets = new Insets(3, 20, 0, 0);
        contentPanel.add(autoScaleEmoticonsBox, autoScaleConstraints);
        
        ///////////////////////////////////////////////////////////////////////////////////////////////
        
        overrideFontSizeBox.setText(messengerLocale.getString(OverrideFontSize));
        
        GridBagConstraints overrideFontSizeConstraints = new GridBagConstraints();
        overrideFontSizeConstraints.gridx = 3;
        overrideFontSizeConstraints.gridy = 11;
        overrideFontSizeConstraints.gridwidth = 0;
        overrideFontSizeConstraints.anchor = GridBagConstraints.LINE_START;
        overrideFontSizeConstraints.insets = new Insets(3, 10, 0, 10);
        contentPanel.add(overrideFontSizeBox, overrideFontSizeConstraints);
        
        ///////////////////////////////////////////////////////////////////////////////////////////////
        
        handleTextHeader.setTitle(messengerLocale.getString(HandleTextHeader));
        
        GridBagConstraints handleHeaderConstraints = new GridBagConstraints();
        handleHeaderConstraints.gridx = 0;
        handleHeaderConstraints.gridy = 0;
        handleHeaderConstraints.gridwidth = 0;
        // Section headers fill horizontally so they stretch across the full content width.
        handleHeaderConstraints.fill = GridBagConstraints.HORIZONTAL;
        handleHeaderConstraints.insets = new Insets(15, 10, 0, 10);
        contentPanel.add(handleTextHeader, handleHeaderConstraints);
        
        ///////////////////////////////////////////////////////////////////////////////////////////////
        // EnableChatAutoSpellCheck
        spellCheckBox.setText(messengerLocale.getString(EnableSpellCheck));
        
        GridBagConstraints spellCheckBoxConstraints = new GridBagConstraints();
        spellCheckBoxConstraints.gridx = 0;
        spellCheckBoxConstraints.gridy = 12;
        // Default width of one column at column 0; tabbedWindowsBox sits at column 3 of the same
        // row.
        spellCheckBoxConstraints.anchor = GridBagConstraints.LINE_START;
        spellCheckBoxConstraints.insets = new Insets(3, 20, 0, 0);
        contentPanel.add(spellCheckBox, spellCheckBoxConstraints);
        
        ////////////////////////////////////////////////////////////////////////////////////////////////
        
        tabbedWindowsBox.setText(messengerLocale.getString(ShowTabbedWindows));
        
        GridBagConstraints heraderTitle = new GridBagConstraints();
        heraderTitle.gridx = 3;
        heraderTitle.gridy = 12;
        heraderTitle.gridwidth = 0;
        heraderTitle.anchor = GridBagConstraints.LINE_START;
        heraderTitle.insets = new Insets(3, 10, 0, 10);
        
        contentPanel.add(tabbedWindowsBox, heraderTitle);
        
        ///////////////////////////////////////////////////////////////////////////////////////////////
        chatTextHeader.setTitle(messengerLocale.getString(ChatTextHeader));
        
        
        GridBagConstraints chatHeaderConstraints = new GridBagConstraints();
        chatHeaderConstraints.gridx = 0;
        chatHeaderConstraints.gridy = 3;
        chatHeaderConstraints.gridwidth = 0;
        chatHeaderConstraints.fill = GridBagConstraints.HORIZONTAL;
        chatHeaderConstraints.insets = new Insets(15, 10, 0, 10);
        contentPanel.add(chatTextHeader, chatHeaderConstraints);
        
        ///////////////////////////////////////////////////////////////////////////////////////////////
        
        otherOptionsHeader.setTitle(messengerLocale.getString(OtherOptionsHeader));
        
        
        
        
        GridBagConstraints otherOptionsConstraints = new GridBagConstraints();
        otherOptionsConstraints.gridx = 0;
        // Row 8 puts this header between the preview and the checkbox rows 9 to 15.
        otherOptionsConstraints.gridy = 8;
        otherOptionsConstraints.gridwidth = 0;
        otherOptionsConstraints.fill = GridBagConstraints.HORIZONTAL;
        otherOptionsConstraints.insets = new Insets(15, 10, 0, 10);
        contentPanel.add(otherOptionsHeader, otherOptionsConstraints);
        
        ///////////////////////////////////////////////////////////////////////////////////////////////
        handleFontButton.setText(messengerLocale.getString(Font));
        // handleStylePanel receives its FlowPanelLayout in initializeComponents, after these
        // children have been added.
        handleStylePanel.add(handleFontButton);
        handleStylePanel.add(handleSpacerPanel);
        
        // Color captions come from mainLocale, unlike the other labels in this method.
        handleTextColor.setText(mainLocale.getString(TextColor));
        handleStylePanel.add(handleTextColor);
        
        handleBackgroundColor.setText(mainLocale.getString(BackgroundColor));
        handleStylePanel.add(handleBackgroundColor);
        
        GridBagConstraints handleStyleConstraints = new GridBagConstraints();
        handleStyleConstraints.gridx = 0;
        handleStyleConstraints.gridy = 1;
        handleStyleConstraints.gridwidth = 0;
        handleStyleConstraints.anchor = GridBagConstraints.LINE_START;
        handleStyleConstraints.insets = new Insets(5, 15, 0, 0);
        contentPanel.add(handleStylePanel, handleStyleConstraints);
        
        ///////////////////////////////////////////////////////////////////////////////////////////////
        bodyFontButton.setText(messengerLocale.getString(Font));
        bodyStylePanel.add(bodyFontButton);
        bodyStylePanel.add(bodySpacerPanel);
        
        bodyTextColor.setText(mainLocale.getString(TextColor));
        bodyStylePanel.add(bodyTextColor);
        
        bodyBackgroundColor.setText(mainLocale.getString(BackgroundColor));
        bodyStylePanel.add(bodyBackgroundColor);
        GridBagConstraints bodyStyleConstraints = new GridBagConstraints();
        bodyStyleConstraints.gridx = 0;
        // Row 4, directly under the chat text header in row 3.
        bodyStyleConstraints.gridy = 4;
        bodyStyleConstraints.gridwidth = 0;
        bodyStyleConstraints.anchor = GridBagConstraints.LINE_START;
        bodyStyleConstraints.insets = new Insets(5, 15, 0, 0);
        contentPanel.add(bodyStylePanel, bodyStyleConstraints);
        
        ///////////////////////////////////////////////////////////////////////////////////////////////        
        
        fileTransferHeader.setTitle(messengerLocale.getString(FileTransferHeader));
        
        GridBagConstraints fileTransferHeaderConstraints = new GridBagConstraints();
        fileTransferHeaderConstraints.gridx = 0;
        fileTransferHeaderConstraints.gridy = 16;
        fileTransferHeaderConstraints.gridwidth = 0;
        fileTransferHeaderConstraints.fill = GridBagConstraints.HORIZONTAL;
        fileTransferHeaderConstraints.insets = new Insets(15, 10, 0, 10);
        contentPanel.add(fileTransferHeader, fileTransferHeaderConstraints);
        // The folder row has its own grid; its row numbers 12 and 13 only place the label above
        // the field.
        fileTransferPanel.setLayout(new GridBagLayout());
        
        directoryLabel.setText(messengerLocale.getString("Put_files_you_receive_from_your_Contacts_in_this_folder:"));
        GridBagConstraints directoryLabelConstraints = new GridBagConstraints();
        directoryLabelConstraints.gridx = 0;
        directoryLabelConstraints.gridy = 12;
        directoryLabelConstraints.gridwidth = 0;
        directoryLabelConstraints.anchor = GridBagConstraints.LINE_START;
        fileTransferPanel.add(directoryLabel, directoryLabelConstraints);
        
        // Fifteen columns set the preferred width; weightx and HORIZONTAL fill then stretch the
        // field over the spare width.
        directoryField.setColumns(15);
        GridBagConstraints directoryFieldConstraints = new GridBagConstraints();
        directoryFieldConstraints.gridx = 0;
        directoryFieldConstraints.gridy = 13;
        // Covers columns 0 to 4, leaving column 5 for the select button beside the field.
        directoryFieldConstraints.gridwidth = 5;
        directoryFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        directoryFieldConstraints.anchor = GridBagConstraints.LINE_START;
        directoryFieldConstraints.weightx = 1.0;
        directoryFieldConstraints.insets = new Insets(5, 0, 0, 0);
         fileTransferPanel.add(directoryField, directoryFieldConstraints);
        
        GridBagConstraints selectButtonConstraints = new GridBagConstraints();
        selectButtonConstraints.gridx = 5;
        selectButtonConstraints.gridy = 13;
        selectButtonConstraints.insets = new Insets(5, 8, 0, 0);
        // The button's text and listener are set later, in initializeComponents.
        fileTransferPanel.add(selectDirectoryButton, selectButtonConstraints);
        
        GridBagConstraints fileTransferPanelConstraints = new GridBagConstraints();
        fileTransferPanelConstraints.gridx = 0;
        // Row 17, directly under the file transfer header in row 16.
        fileTransferPanelConstraints.gridy = 17;
        fileTransferPanelConstraints.gridwidth = 0;
        fileTransferPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        fileTransferPanelConstraints.insets = new Insets(10, 20, 0, 10);
        contentPanel.add(fileTransferPanel, fileTransferPanelConstraints);
        playSoundBox.setText(messengerLocale.getString(PlaySound));
        GridBagConstraints playSoundConstraints = new GridBagConstraints();
        playSoundConstraints.gridx = 0;
        playSoundConstraints.gridy = 15;
        playSoundConstraints.gridwidth = 0;
        playSoundConstraints.anchor = GridBagConstraints.LINE_START;
        playSoundConstraints.insets = new Insets(3, 20, 0, 10);
        contentPanel.add(playSoundBox, playSoundConstraints);
        
        mergeLinesBox.setText(messengerLocale.getString(MergeLines));
        GridBagConstraints mergeLinesConstraints = new GridBagConstraints();
        mergeLinesConstraints.gridx = 0;
        // Row 14 puts this box above playSoundBox in row 15 even though it is added afterwards;
        // grid rows decide placement, not the order of add calls.
        mergeLinesConstraints.gridy = 14;
        mergeLinesConstraints.gridwidth = 0;
        mergeLinesConstraints.anchor = GridBagConstraints.LINE_START;
        mergeLinesConstraints.insets = new Insets(3, 20, 0, 10);
        contentPanel.add(mergeLinesBox, mergeLinesConstraints);

        add(contentPanel, BorderLayout.CENTER);
    }
    
    
    /**
     * Dispatches on the action commands set in initializeComponents. The folder button opens the
     * chooser, the two font buttons open the font dialog, and the timestamp and same-line boxes
     * redraw the preview. Each command is compared with == against the constant itself, so a
     * component's command must be set from these constants.
     */
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if(command == SelectAction) {
            this.openDirectoryChooser(event);
        }
        else if(command == BackgroundAction) {
            this.updatePreview();
        }
        else if(command == FontAction) {
            // false makes openFontDialog start from messageFont, the message font.
            this.openFontDialog(false);
        }
        else if(command == HandleFontButton) {
            // true makes openFontDialog start from bodyFont, the font the handle text uses.
            this.openFontDialog(true);
        }
        else if(command == ApdateAction) {
            this.updatePreview();
        }
    }
    
    /**
     * Opens the font chooser with the font for the chosen part: true gives bodyFont for the
     * handle, false gives messageFont. parentDialog is cast to JDialog, so it must be one. The
     * listener receives this panel, the dialog and the same flag.
     */
    private void openFontDialog(boolean isHandle) {
        LoadResult fontDialog = new LoadResult((JDialog) parentDialog, true, isHandle ? bodyFont : messageFont, null, 36);
        fontDialog.configure(false, null);
        LoadResultTask fontListener = new LoadResultTask(this, fontDialog, isHandle);
        fontDialog.showDialog(getRootPane(), fontListener, false);
    }    
    
    /**
     * Applies the edits when OK is pressed. It returns false and saves nothing when the folder is
     * missing or not writable. Otherwise it packs the widgets into preference values, writes and
     * saves them only when at least one differs from what is stored, and returns true.
     */
    public boolean doOk(boolean closing) {
        if (!bInitialized) {
            // 아직 초기화 중이면 리턴..
            return true;
        }
        
        int modifiedEmoticons = 0;
        int modifiedChatFlags = 0;
        int modifiedTabs = 0;
        
        // The folder is checked first, so a bad path blocks every other change on this OK.
        String newPath = this.directoryField.getText();
        File dir = new File(newPath);
        if(!(dir.exists()) || !(FileUtils.isWritable(dir))) {
            // Focus moves to the field before the message appears, so the path can be corrected
            // right away.
            this.directoryField.requestFocusInWindow();
            Dialogs.showMessage(parentDialog, LocaleUtils.getString("Resources/LocaleInfo", "UnableToSaveFileReadOnlyWarning"), 
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
            return false;
        }
        
        // emoticonMode is 0 when emoticons are shown and 1 when hidden, the same rule
        // initializeComponents reads with emoticonMode == 0.
        if (showEmoticonsBox.isSelected()) {
            modifiedEmoticons = 0;
        } else {
            modifiedEmoticons = 1;
        }
        
        // Bit layout of timestampMode: 1 timestamp, 2 same line, 4 set when merging is off, 8 set
        // when sound is off. Bits 4 and 8 are inverted, as initializeComponents also reads them.
        // Example: timestamp on, same line off, merge on and sound off give 1 | 8 = 9.
        int modifiedChatOptions = 
                (this.showTimestampBox.isSelected() ? 1 : 0)
                | (sameLineBox.isSelected() ? 2 : 0)
                | (!mergeLinesBox.isSelected() ? 4 : 0)
                | (!playSoundBox.isSelected() ? 8 : 0);
        
        boolean autoscaleEmoticons = autoScaleEmoticonsBox.isSelected();
        boolean overrideFontSize = overrideFontSizeBox.isSelected();
        // The mask 0xfd keeps every low-byte bit except 2, which is set when spell check is off.
        // Example: a stored 0x107 with the box unchecked gives 0x107 & 0xfd = 0x05, then 0x05 | 2
        // = 0x07. That differs from 0x107, so it counts as a change.
        modifiedChatFlags = userPrefs.spellCheckMode & 0xfd;
        if(!spellCheckBox.isSelected()) {
            modifiedChatFlags |= 2;  // EnableChatAutoSpellCheck
        }
        
        // Rewrites bit 1, the tabbed-window flag, and keeps the other bits of the low byte. Higher
        // bits are dropped, as with spellCheckMode.
        modifiedTabs = userPrefs.tabFlags & 0xfe;
        if(tabbedWindowsBox.isSelected()) {
            modifiedTabs |= 1;  // Enable_tabbed_chat_windows
        }
        
        // Handle colors pair with bodyFont and body colors with messageFont. The serialized string
        // is compared with the stored chatLineSpec to detect a change.
        ChatLineStyle modifiedLineStyle = new ChatLineStyle(handleBackgroundColor.getColor(false), 
                handleTextColor.getColor(false), this.bodyFont, bodyBackgroundColor.getColor(false), 
                bodyTextColor.getColor(false), this.messageFont);
        String modifiedStyle = modifiedLineStyle.serialize(true);
        
        // Only a path that differs from downloadFolder sets pathModified, and the new path is
        // written into userPrefs at once.
        if(newPath != null && !newPath.equals(this.userPrefs.downloadFolder)) {  //  ref :> UserPreferences.downloadFolder
            this.pathModified = true;
        
            this.userPrefs.downloadFolder = newPath;
        }
        
        // Every chat value is compared; any single difference rewrites all of them and triggers
        // one save.
        if(!modifiedStyle.equals(this.userPrefs.chatLineSpec)
                || modifiedEmoticons != userPrefs.emoticonMode  //  ref :> UserPreferences.emoticonMode
                || modifiedChatOptions != userPrefs.timestampMode  ////  ref :> UserPreferences.timestampMode
                || autoscaleEmoticons != userPrefs.emoticonScaling
                || overrideFontSize != userPrefs.overrideFontSize
                || modifiedChatFlags != userPrefs.spellCheckMode
                || modifiedTabs != userPrefs.tabFlags) {
            this.settingsModified = true;
            
            userPrefs.chatLineSpec = modifiedStyle;
            userPrefs.emoticonMode = modifiedEmoticons;
            userPrefs.timestampMode = modifiedChatOptions;
            userPrefs.emoticonScaling = autoscaleEmoticons;
            userPrefs.overrideFontSize = overrideFontSize;
            userPrefs.spellCheckMode = modifiedChatFlags;
            userPrefs.tabFlags = modifiedTabs;
            
            // One save per OK, made after all fields have been written.
            host.savePreferences(reloadOnSave);
        }
        
        return true;
    }
    
    /**
     * Returns the panel title.
     * @return The panel title.
     */
    public String getTitle() {
        return messengerLocale.getString(ChatTitle);
    }
    
    /**
     * Builds the widgets, wires the listeners, loads the stored values and draws the preview, in
     * that order. layoutComponents creates the fields everything else touches, the styles must
     * exist before updatePreview fills them, and orientation must be applied before updatePreview
     * picks the indent side.
     */
    protected void initializeComponents() {
        this.layoutComponents();
        this.handleStylePanel.setLayout(new FlowPanelLayout(3, 5, 5));
        this.bodyStylePanel.setLayout(new FlowPanelLayout(3, 5, 5));
        this.selectDirectoryButton.setText(LocaleUtils.getString("Resources/LocaleInfo", "Select_Directory"));
        this.selectDirectoryButton.setActionCommand(SelectAction);
        this.selectDirectoryButton.addActionListener(this);
        this.bodyFontButton.setActionCommand(FontAction);
        this.bodyFontButton.addActionListener(this);
        this.handleFontButton.setActionCommand(HandleFontButton);
        this.handleFontButton.addActionListener(this);
        // Only the timestamp and same-line boxes redraw the preview; the other boxes change
        // nothing until doOk.
        this.showTimestampBox.setActionCommand(ApdateAction);
        this.showTimestampBox.addActionListener(this);
        this.sameLineBox.setActionCommand(ApdateAction);
        this.sameLineBox.addActionListener(this);
        // initialize sets a default color and is given this panel; the setColor calls below
        // replace the defaults with the stored colors.
        bodyBackgroundColor.initialize(Color.white, this);
        handleBackgroundColor.initialize(Color.black, this);
        bodyTextColor.initialize(Color.white, this);
        handleTextColor.initialize(Color.black, this);
        // Body buttons take timestampBackground and timestampForeground, and handle buttons take
        // background and foreground; doOk passes them back in matching ChatLineStyle slots.
        bodyBackgroundColor.setColor(fontSettings.timestampBackground.getRGB());
        handleBackgroundColor.setColor(fontSettings.background.getRGB());
        bodyTextColor.setColor(fontSettings.timestampForeground.getRGB());
        handleTextColor.setColor(fontSettings.foreground.getRGB());
        showEmoticonsBox.setSelected(this.userPrefs.emoticonMode == 0);
        // Bits 1 and 2 of timestampMode are set when their option is on, bits 4 and 8 when it is
        // off. Example: a stored value of 6 leaves timestamp unchecked, checks same line, leaves
        // merge lines unchecked and checks sound.
        this.showTimestampBox.setSelected((this.userPrefs.timestampMode & 1) > 0);
        sameLineBox.setSelected((this.userPrefs.timestampMode & 2) > 0);
        mergeLinesBox.setSelected((this.userPrefs.timestampMode & 4) == 0);
        playSoundBox.setSelected((this.userPrefs.timestampMode & 8) == 0);
        autoScaleEmoticonsBox.setSelected(this.userPrefs.emoticonScaling);
        overrideFontSizeBox.setSelected(this.userPrefs.overrideFontSize);
        // The styles must exist before the updatePreview call below writes into them; only the
        // names must differ within the pane.
        bodyStyle = this.previewPanel.addStyle("attrSet", null);
        handleStyle = this.previewPanel.addStyle("handleattrSet", null);
        timeStyle = this.previewPanel.addStyle("timeattrSet", null);
        handleParagraphStyle = this.previewPanel.addStyle("handleParagraphattrSet", null);
        messageParagraphStyle = this.previewPanel.addStyle("messageParagraphattrSet", null);
        // Spell check is on when bit 2 is clear, and tabbed windows are on when bit 1 is set.
        spellCheckBox.setSelected((this.userPrefs.spellCheckMode & 2) == 0);
        tabbedWindowsBox.setSelected((this.userPrefs.tabFlags & 1) > 0);
        directoryField.setText(this.userPrefs.downloadFolder);
        // In a sandbox the folder section is hidden, but its field still holds the stored path.
        if(SystemUtils.isSandboxed) {
            this.fileTransferHeader.setVisible(false);
            this.fileTransferPanel.setVisible(false);
        }
        
        // Must come before updatePreview, which reads the orientation to choose left or right
        // indents.
        this.applyComponentOrientation(this.parentDialog.getComponentOrientation());
        this.updatePreview();
        this.validate();
    }
    
    /**
     * Opens the directory chooser at the field's current text. The browse listener is built around
     * directoryField, and doOk reads the folder back from that field.
     */
    private void openDirectoryChooser(ActionEvent event) {
        SwingPluggableExtensions.showDirectoryChooser(this.directoryField.getText(), this.parentDialog, LocaleUtils.getString("Resources/LocaleInfo", "Select"), null, BrowseListeners.getTextFieldBrowseListener(this.directoryField), ((JDialog)this.parentDialog).getRootPane());
    }
    
    /**
     * Redraws the sample line from the current fonts, color buttons and checkboxes, and refreshes
     * the two font button captions. Called from initializeComponents and actionPerformed.
     */
    final void updatePreview() {
        // The captions pair bodyFontButton with messageFont and handleFontButton with bodyFont,
        // for example "Font: Dialog 12".
        bodyFontButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Font") + ": " + this.messageFont.getName() + ' ' + this.messageFont.getSize());
        handleFontButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Font") + ": " + this.bodyFont.getName() + ' ' + this.bodyFont.getSize());
        StyleConstants.setFontFamily(handleStyle, this.bodyFont.getFamily());
        StyleConstants.setBold(handleStyle, this.bodyFont.isBold());
        StyleConstants.setItalic(handleStyle, this.bodyFont.isItalic());
        StyleConstants.setFontSize(handleStyle, this.bodyFont.getSize());
        StyleConstants.setBackground(handleStyle, handleBackgroundColor.getColor(false));
        StyleConstants.setForeground(handleStyle, handleTextColor.getColor(false));
        // Fixed sizes, whatever fonts are chosen: 14 points for the handle paragraph and 9 for the
        // timestamp.
        StyleConstants.setFontSize(handleParagraphStyle, 14);
        StyleConstants.setFontSize(timeStyle, 9);
        // The message paragraph is indented 30 points on the leading side: left in left-to-right
        // layouts, right otherwise.
        if(this.getComponentOrientation().isLeftToRight()) {
            StyleConstants.setLeftIndent(handleParagraphStyle, 0f);
            StyleConstants.setLeftIndent(messageParagraphStyle, 30f);
        }
        else {
            StyleConstants.setRightIndent(handleParagraphStyle, 0f);
            StyleConstants.setRightIndent(messageParagraphStyle, 30f);
        }
        
        StyleConstants.setFontFamily(bodyStyle, this.messageFont.getFamily());
        StyleConstants.setBold(bodyStyle, this.messageFont.isBold());
        StyleConstants.setItalic(bodyStyle, this.messageFont.isItalic());
        StyleConstants.setFontSize(bodyStyle, this.messageFont.getSize());
        StyleConstants.setBackground(bodyStyle, bodyBackgroundColor.getColor(false));
        StyleConstants.setForeground(bodyStyle, bodyTextColor.getColor(false));
        StyledDocument document = this.previewPanel.getStyledDocument();
        // A null handleName falls back to the localized My_Handle text.
        String handle = this.userPrefs.handleName;
        if(handle == null) {
            handle = messengerLocale.getString(MyHandle);
        }
        
        try {
            // Clearing first makes each call rebuild the sample instead of appending to it. After
            // remove the length is 0, so the paragraph attributes apply to the first line.
            document.remove(0, document.getLength());
            document.setParagraphAttributes(document.getLength(), 0, handleParagraphStyle, true);
            // Example: timestamp on and same line off give "11:35 name: ", then a new paragraph
            // with the test message indented 30 points.
            if(this.showTimestampBox.isSelected()) {
                document.insertString(document.getLength(), "11:35 ", timeStyle);
            }
            
            document.insertString(document.getLength(), handle, handleStyle);
            document.insertString(document.getLength(), ": ", handleStyle);
            if(!this.sameLineBox.isSelected()) {
                // The newline starts a second paragraph, and its attributes are set at the new end
                // of the document, just after the newline.
                document.insertString(document.getLength(), "\n", null);
                document.setParagraphAttributes(document.getLength(), 0, messageParagraphStyle, true);
            }
            
            // The test message always ends the document, in bodyStyle.
            document.insertString(document.getLength(), messengerLocale.getString(TestMessage), bodyStyle);
        }
        catch(Throwable e) {
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.uvc.module.AbstractPreferencePanel#isModified(int)
     */
    public boolean isModified(int changeCode) {
        // Code 1 reports saved chat settings, code 2 a changed download folder, and any other code
        // false. Once doOk sets a flag, it stays set for the life of the panel.
        boolean trueOnly;
        
        if (changeCode == 1) {
            trueOnly = this.settingsModified;
        }
        else if (changeCode == 2) {
            trueOnly = this.pathModified;
        }
        else {
            trueOnly = false;
        }
        return trueOnly;
    }
}
