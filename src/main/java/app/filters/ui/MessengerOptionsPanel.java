/*
 * Preference page for messenger display and idle options, backed by the UserPreferences object of
 * the client session. initializeComponents builds the widgets with buildLayout and fills them from
 * the preferences. doOk reads the widgets back in the same encodings; when at least one value
 * differs, it writes every field to the preferences and sets optionsChanged, which isModified(1)
 * reports. The idle-minutes spinner is enabled only while its check box is ticked, through
 * IdleCheckListener calling onIdleToggled.
 */
package app.filters.ui;

import model.UserPreferences;

import com.uvc.ClientSession;
import com.uvc.ui.CategoryTable;
import com.uvc.gui.CheckBox;
import com.uvc.gui.ComboModel;
import com.uvc.ui.CustomPanel;
import com.uvc.gui.RadioButton;
import com.uvc.gui.SectionPanel;
import com.uvc.gui.color.ColorChooser;
import com.uvc.gui.layout.SpacedFlowLayout;
import com.uvc.gui.icons.IconLoader;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface.IconType;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

/**
 * This class is that used to created the options panel that appears in the configuration dialog for the Messenger application
 *
 */
@SuppressWarnings("serial")
public class MessengerOptionsPanel extends AbstractPreferencePanel implements ActionListener
{
   /**
    * Set by doOk when any value differed from the stored preferences and reported by
    * isModified(1); once set it stays true, since nothing in this class clears it.
    */
   private boolean optionsChanged = false;
   private boolean layoutChanged = false;

   private ClientSession owner;
   /**
    * Read by initializeComponents and written field by field in doOk.
    */
   private UserPreferences userPrefs;
   private ResourceBundle bundle = resources.LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");

   private SectionPanel messengerOptionsSection;

   private JPanel messageListPanel;
   private JLabel buddyFontLabel;

   /**
    * The font-size and grid-style boxes are CategoryTable instances used through the JComboBox
    * API; their selected indexes are what the preferences store.
    */
   private JComboBox buddyFontSizeBox;
   private JLabel buddyBackgroundLabel;
   /**
    * The three color choosers are saved together as one tab-separated string in columnColors.
    */
   private ColorChooser buddyBackgroundChooser;
   private JLabel messageFontLabel;

   private JComboBox messageFontSizeBox;
   private JLabel gridStyleLabel;
   private JComboBox gridStyleBox;
   private JLabel messageBackgroundLabel;
   private ColorChooser messageBackgroundChooser;
   private ColorChooser gridColorChooser;

   private JCheckBox idleCheckBox;
   private JCheckBox largeTooltipCheckBox;
   private JLabel contactNameLabel;
   private JRadioButton displayNameUserHandleRadio;
   private JRadioButton displayNameRadio;

   /**
    * Holds both display-name radios, so selecting one deselects the other.
    */
   private ButtonGroup styleGroup;
   private ButtonGroup displayNameGroup;

   private JLabel minutesLabel;

   private JSpinner idleMinutesSpinner;

   private JPanel displayNamePanel;
   private JPanel outerPanel;
   private JPanel contentPanel;
   private SectionPanel idleStatusSection;
   private SectionPanel buddyListSection;

	/**
	 * Only fetches the preference object; every widget is created later by buildLayout from
	 * initializeComponents.
	 */
	public MessengerOptionsPanel(ClientSession owner)
	{
      this.owner = owner;
      userPrefs = (UserPreferences)owner.getUserPreferenceData();
	}

   /**
    * Creates every widget and places it in contentPanel's grid. Row 0 holds the options header, 2
    * the message-list block, 7 the buddy-list header, 8 the name mode, 10 the idle header and 11
    * the idle controls; the empty rows between them take no space.
    */
   private void buildLayout()
    {
        styleGroup = new ButtonGroup();
        displayNameGroup = new ButtonGroup();
        outerPanel = new CustomPanel();
        contentPanel = new CustomPanel();
        idleCheckBox = new CheckBox();
        minutesLabel = new JLabel();
        idleMinutesSpinner = new JSpinner();
        buddyListSection = new SectionPanel();
        messengerOptionsSection = new SectionPanel();
        messageListPanel = new CustomPanel();
        buddyFontLabel = new JLabel();
        buddyFontSizeBox = new CategoryTable();
        buddyBackgroundLabel = new JLabel();
        buddyBackgroundChooser = new ColorChooser();
        messageFontSizeBox = new CategoryTable();
        gridStyleBox = new CategoryTable();
        messageBackgroundChooser = new ColorChooser();
        gridStyleLabel = new JLabel();
        messageBackgroundLabel = new JLabel();
        gridColorChooser = new ColorChooser();
        messageFontLabel = new JLabel();
        largeTooltipCheckBox = new CheckBox();
        idleStatusSection = new SectionPanel();
        contactNameLabel = new JLabel();
        displayNamePanel = new CustomPanel();
        displayNameUserHandleRadio = new RadioButton();
        displayNameRadio = new RadioButton();

        setLayout(new BorderLayout());

        outerPanel.setLayout(new BorderLayout());

        contentPanel.setLayout(new GridBagLayout());

        idleCheckBox.setText(bundle.getString("Show_me_as_'Away'_when_I'm_inactive_for:"));
        // The listener keeps the spinner's enabled state tied to this box, including when
        // initializeComponents ticks it programmatically.
        idleCheckBox.addItemListener(new IdleCheckListener(this));


        // Idle row: the check box spans columns 0 to 2, the spinner sits in column 4 and the
        // minutes label runs from column 5 to the row end.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 20, 0, 0);
        contentPanel.add(idleCheckBox, gridBagConstraints);

        minutesLabel.setLabelFor(idleMinutesSpinner);
        minutesLabel.setText(LocaleUtils.getString("Resources/LocaleInfo", "minutes"));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 5;
        gridBagConstraints1.gridy = 11;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(10, 5, 0, 10);
        contentPanel.add(minutesLabel, gridBagConstraints1);

        // Starts disabled; only onIdleToggled enables it, when the box becomes selected.
        idleMinutesSpinner.setEnabled(false);
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 4;
        gridBagConstraints2.gridy = 11;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.insets = new Insets(10, 5, 0, 0);
        contentPanel.add(idleMinutesSpinner, gridBagConstraints2);

        // The section panels act as titled headers; the controls they introduce sit in the grid
        // rows below them.
        buddyListSection.setTitle(bundle.getString("Buddy_List"));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 7;
        gridBagConstraints3.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.insets = new Insets(15, 10, 0, 10);
        contentPanel.add(buddyListSection, gridBagConstraints3);

        messengerOptionsSection.setTitle(bundle.getString("Messenger_Options"));
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 0;
        gridBagConstraints4.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.insets = new Insets(15, 10, 0, 10);
        contentPanel.add(messengerOptionsSection, gridBagConstraints4);

        // Inner grid: labels in column 0, size and style boxes in column 1, color labels in column
        // 4 and choosers in column 6. Row 1 is the buddy list, row 3 the message list, row 5 the
        // grid style and row 6 the tooltip check box.
        messageListPanel.setLayout(new GridBagLayout());

        buddyFontLabel.setLabelFor(buddyFontSizeBox);
        buddyFontLabel.setText(bundle.getString("Buddy_List_Font_Size"));
        GridBagConstraints consts1 = new GridBagConstraints();
        consts1.gridx = 0;
        consts1.gridy = 1;
        consts1.anchor = GridBagConstraints.WEST;
        messageListPanel.add(buddyFontLabel, consts1);
        GridBagConstraints consts2 = new GridBagConstraints();
        consts2.gridx = 1;
        consts2.gridy = 1;
        consts2.fill = GridBagConstraints.HORIZONTAL;
        consts2.weightx = 0.5;
        consts2.insets = new Insets(0, 10, 0, 0);
        messageListPanel.add(buddyFontSizeBox, consts2);
        buddyBackgroundLabel.setText(bundle.getString("Buddy_List_Background_Color:"));
        GridBagConstraints consts3 = new GridBagConstraints();
        consts3.gridx = 4;
        consts3.gridy = 1;
        consts3.anchor = GridBagConstraints.WEST;
        consts3.insets = new Insets(0, 15, 0, 0);
        messageListPanel.add(buddyBackgroundLabel, consts3);
        GridBagConstraints consts4 = new GridBagConstraints();
        consts4.gridx = 6;
        consts4.gridy = 1;
        consts4.insets = new Insets(0, 10, 0, 0);
        messageListPanel.add(buddyBackgroundChooser, consts4);

        GridBagConstraints consts5 = new GridBagConstraints();
        consts5.gridx = 1;
        consts5.gridy = 3;
        consts5.fill = GridBagConstraints.HORIZONTAL;
        consts5.weightx = 0.5;
        consts5.insets = new Insets(10, 10, 0, 0);
        messageListPanel.add(messageFontSizeBox, consts5);
        GridBagConstraints consts6 = new GridBagConstraints();
        consts6.gridx = 1;
        consts6.gridy = 5;
        consts6.gridwidth = 5;
        consts6.fill = GridBagConstraints.HORIZONTAL;
        consts6.weightx = 1.0;
        consts6.insets = new Insets(10, 10, 0, 0);
        // The grid-style box spans columns 1 to 5 and takes all spare width with weightx 1.0,
        // while the font boxes use 0.5.
        messageListPanel.add(gridStyleBox, consts6);
        GridBagConstraints consts7 = new GridBagConstraints();
        consts7.gridx = 6;
        consts7.gridy = 3;
        consts7.insets = new Insets(10, 10, 0, 0);
        messageListPanel.add(messageBackgroundChooser, consts7);
        gridStyleLabel.setText(bundle.getString("Message_List_Grid_Style:"));
        GridBagConstraints consts8 = new GridBagConstraints();
        consts8.gridx = 0;
        consts8.gridy = 5;
        consts8.anchor = GridBagConstraints.WEST;
        consts8.insets = new Insets(10, 0, 0, 0);
        messageListPanel.add(gridStyleLabel, consts8);
        messageBackgroundLabel.setText(bundle.getString("Message_List_Background_Color:"));
        GridBagConstraints constraints9 = new GridBagConstraints();
        constraints9.gridx = 4;
        constraints9.gridy = 3;
        constraints9.anchor = GridBagConstraints.WEST;
        constraints9.insets = new Insets(10, 15, 0, 0);
        messageListPanel.add(messageBackgroundLabel, constraints9);
        GridBagConstraints constraints10 = new GridBagConstraints();
        constraints10.gridx = 6;
        constraints10.gridy = 5;
        constraints10.insets = new Insets(10, 10, 0, 0);
        messageListPanel.add(gridColorChooser, constraints10);
        messageFontLabel.setText(bundle.getString("Message_List_Font_Size"));
        GridBagConstraints constraints11 = new GridBagConstraints();
        constraints11.gridx = 0;
        constraints11.gridy = 3;
        constraints11.anchor = GridBagConstraints.WEST;
        constraints11.insets = new Insets(10, 0, 0, 0);
        messageListPanel.add(messageFontLabel, constraints11);
        largeTooltipCheckBox.setText(bundle.getString("DisableLargeTooltipMessageList"));
        GridBagConstraints constraints12 = new GridBagConstraints();
        constraints12.gridx = 0;
        constraints12.gridy = 6;
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the check box takes the rest of
        // row 6.
        constraints12.gridwidth = 0;
        constraints12.anchor = GridBagConstraints.WEST;
        constraints12.insets = new Insets(10, 0, 0, 0);
        messageListPanel.add(largeTooltipCheckBox, constraints12);
        GridBagConstraints gridbagconstraints13 = new GridBagConstraints();
        gridbagconstraints13.gridx = 0;
        gridbagconstraints13.gridy = 2;
        gridbagconstraints13.gridwidth = 0;
        gridbagconstraints13.fill = GridBagConstraints.HORIZONTAL;
        gridbagconstraints13.weightx = 1.0;
        gridbagconstraints13.insets = new Insets(10, 20, 0, 10);
        // Indented 20 pixels under the options header, with remainder width and horizontal fill so
        // the block spans the page.
        contentPanel.add(messageListPanel, gridbagconstraints13);
        idleStatusSection.setTitle(bundle.getString("Idle_Status"));
        GridBagConstraints gridbagconstraints14 = new GridBagConstraints();
        gridbagconstraints14.gridx = 0;
        gridbagconstraints14.gridy = 10;
        gridbagconstraints14.gridwidth = GridBagConstraints.REMAINDER;
        gridbagconstraints14.fill = GridBagConstraints.HORIZONTAL;
        gridbagconstraints14.insets = new Insets(15, 10, 0, 10);
        contentPanel.add(idleStatusSection, gridbagconstraints14);
        contactNameLabel.setText(bundle.getString("Display_Contact_Name:"));
        GridBagConstraints gridbagconstraints15 = new GridBagConstraints();
        gridbagconstraints15.gridx = 0;
        gridbagconstraints15.gridy = 8;
        gridbagconstraints15.gridwidth = 2;
        gridbagconstraints15.anchor = GridBagConstraints.WEST;
        gridbagconstraints15.insets = new Insets(10, 20, 0, 0);
        contentPanel.add(contactNameLabel, gridbagconstraints15);
        // FlowLayout alignment 3 is FlowLayout.LEADING; initializeComponents later replaces this
        // layout with a SpacedFlowLayout.
        displayNamePanel.setLayout(new FlowLayout(3, 30, 0));
        styleGroup.add(displayNameUserHandleRadio);
        displayNameUserHandleRadio.setText(bundle.getString("Display_Name-User_Handle"));
        // The empty border and zero margin remove the radios' default padding, so only the layout
        // gap separates them.
        displayNameUserHandleRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        displayNameUserHandleRadio.setMargin(new Insets(0, 0, 0, 0));
        displayNamePanel.add(displayNameUserHandleRadio);
        styleGroup.add(displayNameRadio);
        displayNameRadio.setText(bundle.getString("Display_Name"));
        displayNameRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        displayNameRadio.setMargin(new Insets(0, 0, 0, 0));
        displayNamePanel.add(displayNameRadio);
        GridBagConstraints gridbagconstraints16 = new GridBagConstraints();
        gridbagconstraints16.gridx = 2;
        gridbagconstraints16.gridy = 8;
        gridbagconstraints16.gridwidth = GridBagConstraints.REMAINDER;
        gridbagconstraints16.fill = GridBagConstraints.HORIZONTAL;
        gridbagconstraints16.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(displayNamePanel, gridbagconstraints16);
        // At NORTH of outerPanel the grid keeps its preferred height instead of stretching to fill
        // the page.
        outerPanel.add(contentPanel, BorderLayout.NORTH);
        add(outerPanel, BorderLayout.CENTER);
    }

   /**
    * A SELECTED change enables the spinner and a DESELECTED change disables it; the spinner keeps
    * its value, but doOk saves 0 while the box is clear.
    */
   final void onIdleToggled(ItemEvent evt)
   {
      this.idleMinutesSpinner.setEnabled(evt.getStateChange() == ItemEvent.SELECTED);
   }


   /**
    * buildLayout must create the widgets before the models, selections and layout below are
    * applied to them.
    */
   @Override
    protected void initializeComponents()
    {
        buildLayout();
        // Replaces the FlowLayout set in buildLayout with a SpacedFlowLayout, still
        // leading-aligned.
        displayNamePanel.setLayout(new SpacedFlowLayout(FlowLayout.LEADING, 20, 0));
        // The spinner defaults to 15 minutes, allows 1 to 60 and steps by 1; it still shows 15
        // when idle tracking is off.
        SpinnerNumberModel model = new SpinnerNumberModel(15, 1, 60, 1);
        idleMinutesSpinner.setModel(model);
        // The list order defines gridStyleIndex: 0 None, 1 Horizontal, 2 Vertical, 3 Both.
        String[] gridLabels =
        {
            LocaleUtils.getString("Resources/LocaleInfo", "None"),
            LocaleUtils.getString("Resources/LocaleInfo", "Horizontal_Grids"),
            LocaleUtils.getString("Resources/LocaleInfo", "Vertical_Grids"),
            LocaleUtils.getString("Resources/LocaleInfo", "Both")
        };
        // Both font-size boxes take their entries from the FontSizeText bundle, so their indexes
        // mean the same sizes.
        buddyFontSizeBox.setModel(new ComboModel(resources.LocaleBundles.getBundle("FontSizeText"), true));
        messageFontSizeBox.setModel(new ComboModel(resources.LocaleBundles.getBundle("FontSizeText"), true));
        gridStyleBox.setModel(new ComboModel(gridLabels, true));
        // Selections must follow setModel, since the stored indexes refer to entries of these
        // models.
        buddyFontSizeBox.setSelectedIndex(userPrefs.buddyFontSizeIndex);
        messageFontSizeBox.setSelectedIndex(userPrefs.messageFontSizeIndex);
        gridStyleBox.setSelectedIndex(userPrefs.gridStyleIndex);
        // An idleMinutes of 0 means idle tracking is off and leaves the box clear. Any other value
        // ticks the box, which fires IdleCheckListener and enables the spinner, and then the
        // spinner shows the value.
        if(userPrefs.idleMinutes != 0)
        {
            idleCheckBox.setSelected(true);
            idleMinutesSpinner.setValue(userPrefs.idleMinutes);
        }
        // The mapping is inverted: a setting of 0 ticks the check box, and doOk writes 0 back when
        // the box is ticked and 1 when it is not.
        largeTooltipCheckBox.setSelected(userPrefs.largeTooltipSetting == 0);
        // Defaults are applied first, so they remain when no stored colors exist or they fail to
        // parse.
        buddyBackgroundChooser.setColor(Color.white, null);
        messageBackgroundChooser.setColor(Color.white, null);
        gridColorChooser.setColor(UIManager.getColor("Table.gridColor"), null);
        // columnColors holds a three-character prefix and three tab-separated fields, as doOk
        // writes it. For V1, a space, then 10, 20 and 30 separated by tabs, substring(3) drops the
        // prefix and split yields 10, 20 and 30 for the buddy, message and grid choosers in that
        // order.
        if(userPrefs.columnColors != null && userPrefs.columnColors.length() >= 3)
        {
            String substrings[] = StringUtils.split(userPrefs.columnColors.substring(3), '\t');
            try
            {
                buddyBackgroundChooser.setColorValue(Integer.parseInt(substrings[0]));
                messageBackgroundChooser.setColorValue(Integer.parseInt(substrings[1]));
                gridColorChooser.setColorValue(Integer.parseInt(substrings[2]));
            }
            catch(Throwable ex) { }
        }
        // displayNameMode 0 selects the name-and-handle radio; any other value selects the
        // name-only radio, matching doOk's encoding.
        if(userPrefs.displayNameMode == 0)
            displayNameUserHandleRadio.setSelected(true);
        else
            displayNameRadio.setSelected(true);
		// parentDialog is inherited and must be set before this method runs.
		applyComponentOrientation(parentDialog.getComponentOrientation());
        validate();
    }



	/**
	 * Reads each widget into the preference encoding. Only when at least one value differs does it
	 * write all of them back and set optionsChanged; it always returns true.
	 */
	@Override
    public boolean doOk(boolean bApply)
	{
        // Before initializeComponents the widgets do not exist, so an unopened page saves nothing
        // and accepts.
        if (!bInitialized)
			return true;

        int buddyFont = buddyFontSizeBox.getSelectedIndex();
        int messageFont = messageFontSizeBox.getSelectedIndex();
        int grid = gridStyleBox.getSelectedIndex();
        // An unticked idle box saves 0 whatever the spinner shows; the spinner model holds Integer
        // values, hence the cast.
        int idle = 0;
        if(idleCheckBox.isSelected())
            idle = ((Integer)idleMinutesSpinner.getValue()).intValue();
        int tool = 1;
        if(largeTooltipCheckBox.isSelected())
            tool = 0;
        int nameMode = 1;
        if(displayNameUserHandleRadio.isSelected())
            nameMode = 0;
        // Builds the columnColors format that initializeComponents reads back: the V1 prefix and a
        // space, then the three choosers' value texts joined by tabs.
        String colors = "V1 " + buddyBackgroundChooser.getValueText() + '\t';
        colors = colors + messageBackgroundChooser.getValueText() + '\t';
        colors = colors + gridColorChooser.getValueText();
        // A null or differently formatted stored columnColors never equals the new string, so that
        // alone counts as a change.
        if(userPrefs.buddyFontSizeIndex != buddyFont || userPrefs.messageFontSizeIndex != messageFont || userPrefs.idleMinutes != idle || userPrefs.largeTooltipSetting != tool || userPrefs.gridStyleIndex != grid || !colors.equals(userPrefs.columnColors) || nameMode != userPrefs.displayNameMode)
        {
            optionsChanged = true;
            userPrefs.buddyFontSizeIndex = buddyFont;
            userPrefs.messageFontSizeIndex = messageFont;
            userPrefs.idleMinutes = idle;
            userPrefs.largeTooltipSetting = tool;
            userPrefs.gridStyleIndex = grid;
            userPrefs.columnColors = colors;
            userPrefs.displayNameMode = nameMode;
        }

		return true;
	}


	@Override
    public String getTitle()
	{
		return bundle.getString("Messenger\\Messenger_Options");
	}


    /**
     * Page 1 reports the option changes from doOk, page 2 reports layoutChanged, and any other
     * index reports none.
     */
    @Override
    public boolean isModified(int index)
    {
        if(index == 1)
            return optionsChanged;
        if(index == 2)
            return layoutChanged;
        else
            return false;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
    }

    /**
     * Only the large icon type yields an image; every other type returns null.
     */
    @Override
   public ImageIcon getIcon(IconType iconType)
   {
      ImageIcon icon = null;

      if (iconType == IconType.LARGE)
         icon = IconLoader.load("SpecialViewMessengerIcon");
      return icon;
   }

}
