/*
 * Builds the Messenger message-options preference page and writes its choices back into the shared
 * UserPreferences object. The constructor parses the saved compose font. initializeComponents
 * creates the widgets through createComponents, then fills them from preference fields and
 * remote-store properties. doOk compares the widget state with those preferences, writes back any
 * differences and raises two flags that isModified reports by type. The font button opens a dialog
 * whose FontDialogCallback writes directly into font, fontSizeIndex and fontButton, which doOk
 * later folds into a font spec.
 */
package app.filters.ui;

import model.UserAccessEntry;
import model.UserPreferences;

import com.uvc.ClientSession;
import com.uvc.data.UserInfoData;
import com.uvc.ui.CategoryTable;
import com.uvc.ui.CustomPanel;
import com.uvc.ui.SectionHeader;
import com.uvc.ui.StyledRadioButton;
import com.uvc.gui.font.LoadResult;
import com.uvc.gui.icons.IconLoader;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.html.StyleSheet;

/**
 * Use this class to display Message Options tab.
 */

public class MessageOptionsPanel extends AbstractPreferencePanel
    implements ActionListener {

  /**
   * Set by doOk when any of the six compared preference fields differs and reported by
   * isModified(1); nothing here resets it to false.
   */
  private boolean modified = false;
  /**
   * Set by doOk when the MessageBodyFontSize remote property changes and reported by
   * isModified(2).
   */
  private boolean fontSizeChanged = false;
  private UserPreferences userPrefs;
  private ClientSession module;
  /**
   * Holds the localized None string at index 0, followed by UserInfoData entries; doOk relies on
   * index 0 meaning no default recipient.
   */
  private ArrayList recipientChoices = new ArrayList();

  /**
   * Package-visible so FontDialogCallback can replace it; null when the saved spec yields no font,
   * and formatFontSpec receives it as is.
   */
  Font font;
  /**
   * Index into LoadResult.getSizeLabels(), used for the button label and the saved spec; it stays
   * 0 while font is null.
   */
  int fontSizeIndex = 0;

  private ResourceBundle messengerBundle =
      resources.LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");
  private ResourceBundle mainBundle =
      resources.LocaleBundles.getBundle("Resources/MainPackage/LocaleInfo");

  private ButtonGroup unusedButtonGroup;
  private ButtonGroup viewTypeGroup;
  private JComboBox sharedAddressBookCombo;
  private JPanel fontPanel;
  /**
   * Package-visible because FontDialogCallback rewrites its label after a font is chosen.
   */
  JButton fontButton;
  private JComboBox fontSizeCombo;
  private JLabel markReadLabel;
  private JLabel fontSizeLabel;
  private JLabel secondsLabel;
  private JLabel addressBookLabel;
  private JSpinner markReadSpinner;
  private JPanel contentPanel;
  private JPanel markReadPanel;
  private JPanel fontSizePanel;
  private JPanel gridPanel;
  private JPanel viewTypePanel;
  private JCheckBox readReceiptCheck;
  private JCheckBox showNotInBookCheck;
  private com.uvc.gui.color.ColorButton textColorButton;
  private JRadioButton richTextRadio;
  private JRadioButton normalTextRadio;
  private SectionHeader messageOptionsHeader;
  private SectionHeader composeHeader;

  public MessageOptionsPanel(ClientSession module) {
    this.module = module;
    // The preference data must be a UserPreferences, otherwise this cast throws ClassCastException
    // and the panel is never built.
    this.userPrefs = (UserPreferences) module.getUserPreferenceData();

    font = UserPreferences.parseFont(userPrefs.composeFontSpec);

    if (font != null) {
      // Maps the saved point size back to a size index, so the button label and the dialog both
      // start from the stored size.
      fontSizeIndex = LoadResult.getSizeIndex(font.getSize(), null);
    }
  }

  /**
   * Creates and lays out the panel components.
   */
  private void createComponents() {
    unusedButtonGroup = new ButtonGroup();
    viewTypeGroup = new ButtonGroup();
    contentPanel = new CustomPanel();
    gridPanel = new CustomPanel();
    markReadPanel = new CustomPanel();
    markReadLabel = new JLabel();
    markReadSpinner = new JSpinner();
    secondsLabel = new JLabel();
    messageOptionsHeader = new SectionHeader();
    fontSizePanel = new CustomPanel();
    fontSizeLabel = new JLabel();
    // CategoryTable is assigned to a JComboBox field, so it is a combo box; its model and
    // selection are set later in initializeComponents.
    fontSizeCombo = new CategoryTable();
    composeHeader = new SectionHeader();
    fontPanel = new CustomPanel();
    fontButton = new JButton();
    textColorButton = new com.uvc.gui.color.ColorButton();
    viewTypePanel = new CustomPanel();
    richTextRadio = new StyledRadioButton();
    normalTextRadio = new StyledRadioButton();
    addressBookLabel = new JLabel();
    sharedAddressBookCombo = new CategoryTable();
    readReceiptCheck = new com.uvc.ui.StyledCheckBox();
    showNotInBookCheck = new com.uvc.ui.StyledCheckBox();

    setLayout(new BorderLayout());

    contentPanel.setLayout(new BorderLayout());

    gridPanel.setLayout(new GridBagLayout());

    markReadPanel.setLayout(new FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
    markReadLabel.setLabelFor(markReadSpinner);
    markReadLabel.setText(messengerBundle.getString("Mark_message_as_read_after"));
    markReadPanel.add(markReadLabel);
    markReadPanel.add(markReadSpinner);
    secondsLabel.setText(messengerBundle.getString("sec"));
    markReadPanel.add(secondsLabel);

    // Rows in gridPanel follow gridy values rather than the order of add calls: header 0, font
    // size 2, mark-read 4, address book 5, read receipt 8, not-in-book 9, compose header 15, and
    // view type plus font buttons 16.
    GridBagConstraints g1 = new GridBagConstraints();
    g1.gridx = 0;
    g1.gridy = 4;
    g1.gridwidth = GridBagConstraints.REMAINDER;
    g1.anchor = GridBagConstraints.LINE_START;
    g1.insets = new java.awt.Insets(10, 15, 0, 0);
    gridPanel.add(markReadPanel, g1);

    messageOptionsHeader.setTitle(messengerBundle.getString("Message_Options"));
    GridBagConstraints g2 = new GridBagConstraints();
    g2.gridx = 0;
    g2.gridy = 0;
    g2.gridwidth = GridBagConstraints.REMAINDER;
    g2.fill = GridBagConstraints.HORIZONTAL;
    g2.insets = new java.awt.Insets(15, 10, 0, 10);
    gridPanel.add(messageOptionsHeader, g2);

    fontSizePanel.setLayout(new java.awt.GridBagLayout());
    fontSizeLabel.setLabelFor(fontSizeCombo);
    fontSizeLabel.setText(messengerBundle.getString("MessageBodyFontSize"));
    GridBagConstraints g3 = new GridBagConstraints();
    g3.gridx = 0;
    g3.gridy = 4;
    g3.anchor = GridBagConstraints.LINE_START;
    fontSizePanel.add(fontSizeLabel, g3);
    GridBagConstraints g4 = new GridBagConstraints();
    g4.gridx = 1;
    g4.gridy = 4;
    g4.fill = GridBagConstraints.HORIZONTAL;
    g4.weightx = 0.5D;
    g4.insets = new java.awt.Insets(0, 10, 0, 0);
    fontSizePanel.add(fontSizeCombo, g4);
    GridBagConstraints g5 = new GridBagConstraints();
    g5.gridx = 0;
    g5.gridy = 2;
    g5.gridwidth = GridBagConstraints.REMAINDER;
    g5.fill = GridBagConstraints.HORIZONTAL;
    g5.weightx = 1.0D;
    g5.insets = new java.awt.Insets(10, 20, 0, 10);
    gridPanel.add(fontSizePanel, g5);

    composeHeader.setTitle(messengerBundle.getString("Compose_Message"));
    GridBagConstraints g6 = new GridBagConstraints();
    g6.gridx = 0;
    g6.gridy = 15;
    g6.gridwidth = GridBagConstraints.REMAINDER;
    g6.fill = GridBagConstraints.HORIZONTAL;
    g6.insets = new java.awt.Insets(15, 10, 0, 10);
    gridPanel.add(composeHeader, g6);

    fontButton.setText(messengerBundle.getString("Font"));
    fontPanel.add(fontButton);

    textColorButton.setText(mainBundle.getString("Text_Color"));
    fontPanel.add(textColorButton);
    GridBagConstraints g7 = new GridBagConstraints();
    // Column 1 of row 16 puts the font and color buttons to the right of the view-type radios,
    // which sit in column 0 of the same row.
    g7.gridx = 1;
    g7.gridy = 16;
    g7.gridwidth = GridBagConstraints.REMAINDER;
    g7.anchor = GridBagConstraints.LINE_START;
    g7.insets = new java.awt.Insets(5, 15, 0, 0);
    gridPanel.add(fontPanel, g7);

    viewTypeGroup.add(richTextRadio);
    // Rich text is the default selection; initializeComponents switches to Normal Text when the
    // saved format bits say so.
    richTextRadio.setSelected(true);
    richTextRadio.setText(messengerBundle.getString("Rich_Text"));
    viewTypePanel.add(richTextRadio);
    viewTypeGroup.add(normalTextRadio);
    normalTextRadio.setText(messengerBundle.getString("Normal_Text"));
    viewTypePanel.add(normalTextRadio);
    GridBagConstraints g8 = new GridBagConstraints();
    g8.gridx = 0;
    g8.gridy = 16;
    g8.anchor = GridBagConstraints.LINE_START;
    g8.insets = new java.awt.Insets(5, 15, 0, 0);
    gridPanel.add(viewTypePanel, g8);

    addressBookLabel.setLabelFor(sharedAddressBookCombo);
    addressBookLabel.setText(messengerBundle.getString("AutoCompleteSharedAddressBook"));
    GridBagConstraints g9 = new GridBagConstraints();
    g9.gridx = 0;
    g9.gridy = 5;
    // The label spans columns 0–2, so the combo starts at column 3 and takes the remaining width.
    g9.gridwidth = 3;
    g9.anchor = GridBagConstraints.LINE_START;
    g9.insets = new java.awt.Insets(10, 20, 0, 0);
    gridPanel.add(addressBookLabel, g9);
    GridBagConstraints g10 = new GridBagConstraints();
    g10.gridx = 3;
    g10.gridy = 5;
    g10.gridwidth = GridBagConstraints.REMAINDER;
    g10.fill = GridBagConstraints.HORIZONTAL;
    g10.weightx = 0.5D;
    g10.insets = new java.awt.Insets(10, 10, 0, 10);
    gridPanel.add(sharedAddressBookCombo, g10);

    readReceiptCheck.setText(messengerBundle.getString("ReadReceiptRequestDefault"));
    GridBagConstraints g11 = new GridBagConstraints();
    g11.gridx = 0;
    g11.gridy = 8;
    g11.gridwidth = GridBagConstraints.REMAINDER;
    g11.anchor = GridBagConstraints.LINE_START;
    g11.insets = new java.awt.Insets(10, 20, 0, 0);
    gridPanel.add(readReceiptCheck, g11);

    showNotInBookCheck.setText(messengerBundle.getString("ShowRecipientNotInAddressBookMessage"));
    GridBagConstraints g12 = new GridBagConstraints();
    g12.gridx = 0;
    g12.gridy = 9;
    g12.gridwidth = GridBagConstraints.REMAINDER;
    g12.anchor = GridBagConstraints.LINE_START;
    g12.insets = new java.awt.Insets(10, 20, 0, 0);
    gridPanel.add(showNotInBookCheck, g12);

    contentPanel.add(gridPanel, BorderLayout.NORTH);

    add(contentPanel, BorderLayout.CENTER);

  }

  /**
   * This method is used to set default values and other required
   * settings for the components created in method createComponents().
   */
  protected void initializeComponents() {

    // Every model, value and listener below targets these widgets, so they must be created first.
    createComponents();

    // createComponents added the buttons to fontPanel without setting a layout; this call supplies
    // one.
    fontPanel.setLayout(new com.uvc.ui.layout.FlowPanelLayout(3, 5, 5));

    // The spinner starts at 5 in steps of 1 between 1 and 999; the saved markReadSeconds then
    // replaces the 5.
    SpinnerNumberModel markReadModel =
        new SpinnerNumberModel(5, 1, 999, 1);
    markReadSpinner.setModel(markReadModel);

    fontSizeCombo.setModel(new com.uvc.gui.ChoiceListModel(
        resources.LocaleBundles.getBundle("FontSizeText"), true));
    // Reads the remote MessageBodyFontSize key, or 0 when it is absent; doOk writes the same key
    // back only when the index differs.
    fontSizeCombo.setSelectedIndex(
        userPrefs.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE)
        .getInt(null, "MessageBodyFontSize", 0));

    // The value is boxed to Integer, which the Integer cast in doOk relies on.
    markReadSpinner.setValue(userPrefs.markReadSeconds);

    fontButton.setActionCommand("FontAction");
    fontButton.addActionListener(this);

    // Black stays in place unless a font was parsed and the same spec also yields a color.
    textColorButton.setColor(Color.black, null);

    if (font != null) {
      fontButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Font") + ": " +
                          font.getName() + " " + LoadResult.getSizeLabels()[fontSizeIndex]);

      Color textColor = UserPreferences.parseColor(userPrefs.composeFontSpec);

      if (textColor != null) {
        textColorButton.setRgb(textColor.getRGB());
      }
    }
    else {
      fontButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Font"));
    }

    // the two lowest option bits hold the text format; 1 means plain text
    if ((userPrefs.composeFormatFlags & 3) == 1) {
      normalTextRadio.setSelected(true);
    }

    // Both radios share one command, so either selection refreshes the enabled buttons; the direct
    // call below matches the buttons to the initial selection.
    richTextRadio.setActionCommand("ViewTypeAction");
    richTextRadio.addActionListener(this);
    normalTextRadio.setActionCommand("ViewTypeAction");
    normalTextRadio.addActionListener(this);
    updateFontControls();

    // Position of the saved default recipient in recipientChoices; it stays 0 (None) if that
    // recipient is not listed or the gold check fails.
    int defaultIndex = 0;

    String none = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "None");
    recipientChoices.add(none);

    // Without this check passing, the combo offers only None.
    if (userPrefs.isGoldUser("GOLD1", false, null, null)) {
      UserInfoData[] uInfo = module.getMessengerModule().
          getUserInfoData(MessengerModuleInterface.UserInfoType.UVCLIST);

      UserAccessEntry[] uEntries = userPrefs.getUserAccessEntries(0);
      // Entries are added in access-entry order. defaultIndex is read from size() before each add,
      // so it points at the matching item: with None at 0 and two matches where the second is the
      // default, defaultIndex is 2.
      for (int i = 0; i < uEntries.length; i++) {
        for (int j = 0; j < uInfo.length; j++)
          if (uInfo[j].getUserCode() == uEntries[i].userCode) {
            if (uInfo[j].getUserCode() == userPrefs.defaultRecipientCode) {
              defaultIndex = recipientChoices.size();
            }

            recipientChoices.add(uInfo[j]);
          }
      }
    }

    sharedAddressBookCombo.setModel(new com.uvc.gui.ChoiceListModel(recipientChoices));
    sharedAddressBookCombo.setSelectedIndex(defaultIndex);

    // A stored DefaultReadReceipt key is deleted when the panel opens; the checkbox reads only
    // readReceiptDefault, where any positive value counts as checked.
    if (userPrefs.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE).getProperty(null,
        "DefaultReadReceipt") != null) {
      userPrefs.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE).removeProperty(null,
          "DefaultReadReceipt");
    }
    readReceiptCheck.setSelected(userPrefs.readReceiptDefault > 0);

    // A leftover NOSHOW_AddRecipient key is deleted when the panel opens. The checkbox reads only
    // hideAddRecipientPrompt.
    if (userPrefs.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE).getProperty(null,
        "NOSHOW_AddRecipient") != null) {
      userPrefs.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE).removeProperty(null,
          "NOSHOW_AddRecipient");
    }
    // The checkbox is inverted: checked means the notice is shown, so hideAddRecipientPrompt is false.
    showNotInBookCheck.setSelected(!userPrefs.hideAddRecipientPrompt);

    // Takes the orientation from parentDialog so right-to-left locales lay the page out mirrored.
    applyComponentOrientation(parentDialog.getComponentOrientation());
    validate();
  }

  public boolean doOk(boolean ok) {
    int newMarkReadSeconds;
    int newMessageOptions;
    int newDefaultRecipientCode;
    boolean newSuppressNotInBook;
    int newDefaultReadReceipt;

    // The widgets exist only after createComponents, so nothing is read or saved while
    // bInitialized is false; returning true lets the caller carry on.
    if (!bInitialized) {
      return true;
    }

    newMarkReadSeconds = ( (Integer) markReadSpinner.getValue()).intValue();

    // Only the two low bits change and every other flag bit is kept: flags 6 (binary 110) with
    // Normal Text selected gives 6 & ~3 = 4, then 4 | 1 = 5.
    newMessageOptions = userPrefs.composeFormatFlags;
    newMessageOptions &= ~3;
    if (normalTextRadio.isSelected()) {
      newMessageOptions |= 1;
    }

    newDefaultRecipientCode = 0;
    // Index 0 holds the None string rather than a UserInfoData, so only later indexes are cast;
    // None stores code 0.
    if (sharedAddressBookCombo.getSelectedIndex() > 0) {
      newDefaultRecipientCode =
          ( (UserInfoData) sharedAddressBookCombo.getSelectedItem()).
          getUserCode();
    }

    // The checkbox means "show the notice", so the stored hide flag is its opposite.
    newSuppressNotInBook = ! (showNotInBookCheck.isSelected());
    newDefaultReadReceipt = (readReceiptCheck.isSelected() ? 1 : 0);

    // Font, size index and current color are combined into one spec string, so a change to any of
    // the three shows up as a string mismatch below.
    String newFontSpec = UserPreferences.formatFontSpec(font, fontSizeIndex,
        textColorButton.getColorValue(true));
    // When any field differs, all six are written together, not only the one that changed.
    if (userPrefs.markReadSeconds != newMarkReadSeconds ||
        newMessageOptions != userPrefs.composeFormatFlags ||
        ! (newFontSpec.equals(userPrefs.composeFontSpec)) ||
        newDefaultRecipientCode != userPrefs.defaultRecipientCode ||
        newSuppressNotInBook != userPrefs.hideAddRecipientPrompt ||
        newDefaultReadReceipt != userPrefs.readReceiptDefault) {
      modified = true;
      userPrefs.markReadSeconds = newMarkReadSeconds;
      userPrefs.composeFontSpec = newFontSpec;
      userPrefs.composeFormatFlags = newMessageOptions;
      userPrefs.defaultRecipientCode = newDefaultRecipientCode;
      userPrefs.hideAddRecipientPrompt = newSuppressNotInBook;
      userPrefs.readReceiptDefault = newDefaultReadReceipt;

    }

    // The body font size lives in the remote property store, apart from the six fields above, and
    // has its own change flag.
    int newMessageBodyFontSize =
        fontSizeCombo.getSelectedIndex();

    int oldMessageBodyFontSize =
        userPrefs.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE).getInt(null,
        "MessageBodyFontSize", 0);

    if (newMessageBodyFontSize != oldMessageBodyFontSize) {
      userPrefs.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE).setInt(null,
          "MessageBodyFontSize", newMessageBodyFontSize);
      fontSizeChanged = true;
    }

    return true;
  }

  public java.lang.String getTitle() {
    return messengerBundle.getString("Messenger\\Message_Options");
  }

  public boolean isModified(int type) {
    // Type 1 reports changes to the main preference fields and type 2 the body font size; any
    // other type reports false.
    if (type == 1) {
      return modified;
    }
    else if (type == 2) {
      return fontSizeChanged;
    }
    else {
      return false;
    }
  }

  private void updateFontControls() {

    // Font and color apply only to rich text, so both buttons are disabled while Normal Text is
    // selected.
    fontButton.setEnabled(richTextRadio.isSelected());
    textColorButton.setEnabled(richTextRadio.isSelected());
  }

  /**
   *  Handle action events for this class.
   *  @param aEvent the action event.
   */
  public void actionPerformed(ActionEvent aEvent) {
    String command = aEvent.getActionCommand();

    // These commands are the ones assigned in initializeComponents; any other command is ignored.
    if (command == "FontAction") {
      showFontDialog();
    }
    else if (command == "ViewTypeAction") {
      updateFontControls();
    }
  }

  /**
   * Bring up the font selection dialog to set the
   * default display font.
   */
  private void showFontDialog() {
    StyleSheet stylesheet = new StyleSheet();
    stylesheet.addRule("BASE_SIZE 18");

    Font initialFont = font;
    if (initialFont != null) {
      // StyleSheet.getPointSize takes a 1-based HTML size, so the 0-based index is shifted by one
      // before the point size is derived.
      initialFont = initialFont.deriveFont(stylesheet.getPointSize(fontSizeIndex + 1));
    }

    // parentDialog must be a JDialog here, or the cast throws before the dialog is built.
    LoadResult fontDialog = new LoadResult((JDialog) parentDialog, true, initialFont,
        stylesheet, 36);
    fontDialog.configure(false, null);

    // The chosen font and size reach this panel only through FontDialogCallback.run, not through a
    // return value.
    fontDialog.showDialog(getRootPane(), new FontDialogCallback(this,
                                          fontDialog), false);
  }

  /**
   * Returns the icon that represents this panel
   * @param type the requested icon size
   */
  public ImageIcon getIcon(PluggablePanelInterface.IconType type) {
    // Only the large icon is provided; any other size gets null.
    if (type == PluggablePanelInterface.IconType.LARGE) {
      return IconLoader.loadIcon("SpecialViewMessengerIcon");
    }
    return null;
  }
}
