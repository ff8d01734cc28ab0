/*
 * Builds a preference page for media network settings: forcing a local IP address, using fixed
 * ports, and choosing a connection type, plus a button that opens media help pages.
 * initializeComponents creates the widgets, copies values from the shared UserPreferences into
 * them, and sets which fields are enabled. The three listener classes route checkbox and button
 * clicks back here. doOk copies the widgets back into the same preferences object and raises the
 * flag that isModified reports. The ending port is never edited directly; it is recomputed as the
 * starting port plus 20 on every edit.
 */
package app.filters.ui;

import model.UserPreferences;

import resources.LocaleBundles;

import com.uvc.ui.CategoryTable;
import com.uvc.ui.CustomPanel;
import com.uvc.widgets.ListComboModel;
import com.uvc.widgets.MultiLineLabel;
import com.uvc.ui.SectionHeader;
import com.uvc.ui.StyledCheckBox;
import com.uvc.widgets.StyledTextField;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.utils.NumberUtils;

import help.HelpDialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MediaOptionsPanel extends AbstractPreferencePanel
        implements DocumentListener
{

    /**
     * defaultAddress fills the IP field when force-IP is turned on while that field is empty; the
     * widgets are created later, in initializeComponents.
     */
    public MediaOptionsPanel(UserPreferences mediaPlayerPreferences, String s)
    {
        modified = false;
        localeBundle = LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");
        preferences = mediaPlayerPreferences;
        defaultAddress = s;
    }

    /**
     * Rows follow gridy, not the order of the adds: 0 header, 1 force IP, 2 fixed ports, 3 and 4
     * start and end ports, 5 connection type, 7 help text, 8 FAQ button. Anchor 21 is
     * GridBagConstraints.LINE_START, so alignment follows component orientation.
     */
    private void createComponents()
    {
        mainPanel = new CustomPanel();
        gridPanel = new CustomPanel();
        forceIpCheck = new StyledCheckBox();
        forceIpField = new StyledTextField();
        startPortLabel = new JLabel();
        startPortField = new StyledTextField();
        endPortLabel = new JLabel();
        endPortField = new JTextField();
        unsureLabel = new MultiLineLabel(2);
        faqButton = new JButton();
        useFixedPorts = new StyledCheckBox();
        connectionTypeLabel = new JLabel();
        connectionTypeBox = new CategoryTable();
        firewallHeader = new SectionHeader();
        setLayout(new BorderLayout());
        // Axis 2 is BoxLayout.LINE_AXIS.
        mainPanel.setLayout(new BoxLayout(mainPanel, 2));
        gridPanel.setLayout(new GridBagLayout());
        forceIpCheck.setText(localeBundle.getString("Force_IP:"));
        forceIpCheck.addActionListener(new ForceIpListener(this));
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        gridbagconstraints.gridx = 0;
        ((GridBagConstraints) (gridbagconstraints)).gridy = 1;
        ((GridBagConstraints) (gridbagconstraints)).gridwidth = 2;
        ((GridBagConstraints) (gridbagconstraints)).anchor = 21;
        ((GridBagConstraints) (gridbagconstraints)).insets = new Insets(10, 20, 0, 0);
        gridPanel.add(forceIpCheck, gridbagconstraints);
        forceIpField.setColumns(10);
        // Starts disabled; updateFieldStates enables it to match the force-IP checkbox.
        forceIpField.setEnabled(false);
        gridbagconstraints = new GridBagConstraints();
        ((GridBagConstraints) (gridbagconstraints)).gridx = 2;
        ((GridBagConstraints) (gridbagconstraints)).gridy = 1;
        ((GridBagConstraints) (gridbagconstraints)).anchor = 21;
        ((GridBagConstraints) (gridbagconstraints)).insets = new Insets(10, 10, 0, 10);
        gridPanel.add(forceIpField, gridbagconstraints);
        startPortLabel.setLabelFor(startPortField);
        startPortLabel.setText(localeBundle.getString("Starting_port_number:"));
        gridbagconstraints = new GridBagConstraints();
        ((GridBagConstraints) (gridbagconstraints)).gridx = 0;
        ((GridBagConstraints) (gridbagconstraints)).gridy = 3;
        ((GridBagConstraints) (gridbagconstraints)).gridwidth = 2;
        ((GridBagConstraints) (gridbagconstraints)).anchor = 21;
        ((GridBagConstraints) (gridbagconstraints)).insets = new Insets(11, 40, 0, 0);
        gridPanel.add(startPortLabel, gridbagconstraints);
        startPortField.setColumns(5);
        startPortField.setEnabled(false);
        gridbagconstraints = new GridBagConstraints();
        ((GridBagConstraints) (gridbagconstraints)).gridx = 2;
        ((GridBagConstraints) (gridbagconstraints)).gridy = 3;
        ((GridBagConstraints) (gridbagconstraints)).anchor = 21;
        ((GridBagConstraints) (gridbagconstraints)).insets = new Insets(10, 10, 0, 10);
        gridPanel.add(startPortField, gridbagconstraints);
        endPortLabel.setLabelFor(endPortField);
        endPortLabel.setText(localeBundle.getString("Ending_port_number:"));
        gridbagconstraints = new GridBagConstraints();
        ((GridBagConstraints) (gridbagconstraints)).gridx = 0;
        ((GridBagConstraints) (gridbagconstraints)).gridy = 4;
        ((GridBagConstraints) (gridbagconstraints)).gridwidth = 2;
        ((GridBagConstraints) (gridbagconstraints)).anchor = 21;
        ((GridBagConstraints) (gridbagconstraints)).insets = new Insets(10, 40, 0, 0);
        gridPanel.add(endPortLabel, gridbagconstraints);
        endPortField.setColumns(5);
        // Read-only and disabled; its text comes only from updateEndPort and initializeComponents,
        // and nothing here enables it.
        endPortField.setEditable(false);
        endPortField.setEnabled(false);
        gridbagconstraints = new GridBagConstraints();
        ((GridBagConstraints) (gridbagconstraints)).gridx = 2;
        ((GridBagConstraints) (gridbagconstraints)).gridy = 4;
        ((GridBagConstraints) (gridbagconstraints)).anchor = 21;
        ((GridBagConstraints) (gridbagconstraints)).insets = new Insets(10, 10, 0, 10);
        gridPanel.add(endPortField, gridbagconstraints);
        unsureLabel.setText(localeBundle.getString("If_you're_unsure_about_the_settings_in_this_panel_please"));
        gridbagconstraints = new GridBagConstraints();
        ((GridBagConstraints) (gridbagconstraints)).gridx = 0;
        ((GridBagConstraints) (gridbagconstraints)).gridy = 7;
        ((GridBagConstraints) (gridbagconstraints)).gridwidth = 3;
        ((GridBagConstraints) (gridbagconstraints)).anchor = 21;
        ((GridBagConstraints) (gridbagconstraints)).insets = new Insets(10, 20, 0, 10);
        gridPanel.add(unsureLabel, gridbagconstraints);
        faqButton.setText(localeBundle.getString("click_here_for_Media_FAQ"));
        faqButton.setMargin(new Insets(1, 7, 1, 7));
        faqButton.addActionListener(new FaqListener(this));
        // gridwidth 0 is GridBagConstraints.REMAINDER, so the button takes the rest of its row.
        gridbagconstraints = new GridBagConstraints();
        ((GridBagConstraints) (gridbagconstraints)).gridx = 0;
        ((GridBagConstraints) (gridbagconstraints)).gridy = 8;
        ((GridBagConstraints) (gridbagconstraints)).gridwidth = 0;
        ((GridBagConstraints) (gridbagconstraints)).anchor = 21;
        ((GridBagConstraints) (gridbagconstraints)).insets = new Insets(4, 20, 0, 0);
        gridPanel.add(faqButton, gridbagconstraints);
        useFixedPorts.setText(localeBundle.getString("Use_Fixed_Ports"));
        useFixedPorts.addActionListener(new FixedPortsListener(this));
        gridbagconstraints = new GridBagConstraints();
        ((GridBagConstraints) (gridbagconstraints)).gridx = 0;
        ((GridBagConstraints) (gridbagconstraints)).gridy = 2;
        ((GridBagConstraints) (gridbagconstraints)).anchor = 21;
        ((GridBagConstraints) (gridbagconstraints)).insets = new Insets(10, 20, 0, 0);
        gridPanel.add(useFixedPorts, gridbagconstraints);
        connectionTypeLabel.setLabelFor(connectionTypeBox);
        connectionTypeLabel.setText(localeBundle.getString("Connection_Type"));
        gridbagconstraints = new GridBagConstraints();
        ((GridBagConstraints) (gridbagconstraints)).gridx = 0;
        ((GridBagConstraints) (gridbagconstraints)).gridy = 5;
        ((GridBagConstraints) (gridbagconstraints)).anchor = 21;
        ((GridBagConstraints) (gridbagconstraints)).insets = new Insets(10, 20, 0, 0);
        gridPanel.add(connectionTypeLabel, gridbagconstraints);
        // fill 2 is HORIZONTAL, stretching the combo box across its cell.
        gridbagconstraints = new GridBagConstraints();
        ((GridBagConstraints) (gridbagconstraints)).gridx = 2;
        ((GridBagConstraints) (gridbagconstraints)).gridy = 5;
        ((GridBagConstraints) (gridbagconstraints)).fill = 2;
        ((GridBagConstraints) (gridbagconstraints)).anchor = 21;
        ((GridBagConstraints) (gridbagconstraints)).insets = new Insets(10, 10, 0, 10);
        gridPanel.add(connectionTypeBox, gridbagconstraints);
        firewallHeader.setTitle(localeBundle.getString("Firewall_(Advanced)"));
        // The header spans the whole row, stretches horizontally, and takes all extra width
        // through weightx 1.0.
        gridbagconstraints = new GridBagConstraints();
        ((GridBagConstraints) (gridbagconstraints)).gridx = 0;
        ((GridBagConstraints) (gridbagconstraints)).gridy = 0;
        ((GridBagConstraints) (gridbagconstraints)).gridwidth = 0;
        ((GridBagConstraints) (gridbagconstraints)).fill = 2;
        ((GridBagConstraints) (gridbagconstraints)).weightx = 1.0D;
        ((GridBagConstraints) (gridbagconstraints)).insets = new Insets(15, 10, 0, 10);
        gridPanel.add(firewallHeader, gridbagconstraints);
        mainPanel.add(gridPanel);
        // Placed in the BorderLayout's north so the grid keeps its preferred height.
        add(mainPanel, "North");
    }

    final void onFixedPortsChanged(ActionEvent actionevent)
    {
        updateFieldStates();
    }

    /**
     * Creates the help dialog once, owned by the inherited parentDialog, then reuses it: a hidden
     * dialog is shown again and a visible one is brought to the front.
     */
    final void showFaq(ActionEvent actionEvent)
    {
        if(helpDialog == null)
            helpDialog = new HelpDialog((JDialog) parentDialog, false, "/HTMLPages/MediaPlayer/", localeBundle.getString("Help"), true);
        if(!helpDialog.isVisible())
            helpDialog.setVisible(true);
        else
            helpDialog.toFront();
    }

    final void onForceIpChanged(ActionEvent actionEvent)
    {
        updateFieldStates();
    }

    /**
     * Shared by both checkbox listeners and by initializeComponents. Turning force-IP on with an
     * empty address first fills in defaultAddress. The address field then follows the force-IP
     * box, and the starting port field follows the fixed-ports box.
     */
    private void updateFieldStates()
    {
        if(forceIpCheck.isSelected() && forceIpField.getText().length() == 0)
            forceIpField.setText(defaultAddress);
        forceIpField.setEnabled(forceIpCheck.isSelected());
        startPortField.setEnabled(useFixedPorts.isSelected());
    }

    /**
     * createComponents must run first, since every widget field is null until then.
     */
    protected void initializeComponents()
    {
        createComponents();
        ListComboModel combomodel = new ListComboModel(LocaleBundles.getStringArray("ConnectionSpeedText"), true);
        connectionTypeBox.setModel(combomodel);
        // Registered before the starting port text is set, so that setText already fires
        // updateEndPort; the line after it writes the same start plus 20.
        startPortField.getDocument().addDocumentListener(this);
        try
        {
            // A failure in either setText is swallowed, leaving the fields as they are.
            startPortField.setText(Integer.toString(preferences.mediaPort));
            endPortField.setText(Integer.toString(preferences.mediaPort + 20));
        }
        catch(Throwable t) { }
        forceIpCheck.setSelected(preferences.forceIp);
        useFixedPorts.setSelected(preferences.useFixedPorts);
        forceIpField.setText(preferences.forcedIpAddress);
        connectionTypeBox.setSelectedIndex(preferences.connectionType);
        // Runs after the checkboxes are loaded, so enabled states match the saved preferences.
        updateFieldStates();
        // Copies the dialog's orientation onto this panel and its children, which the LINE_START
        // anchors follow.
        applyComponentOrientation(parentDialog.getComponentOrientation());
        validate();
    }

    /**
     * Always returns true, and before initialization reads nothing. Otherwise all five values are
     * written back whenever any one differs; for example, a stored 6970 with 7000 typed sets
     * modified and writes 7000. An unparsable port reads as 6970. The flag is never cleared here.
     */
    public boolean doOk(boolean flag)
    {
        if(!bInitialized)
            return true;
        int initialPort = NumberUtils.parseInt(startPortField.getText(), 6970);
        boolean forceIp = forceIpCheck.isSelected();
        boolean fixedPorts = useFixedPorts.isSelected();
        String myIpAddress = null;
        // With force-IP off the address stays null, so the address comparison is skipped and null
        // is stored.
        if(forceIp)
            myIpAddress = forceIpField.getText();
        int connectionTypeIndex = connectionTypeBox.getSelectedIndex();
        if(preferences.mediaPort != initialPort || preferences.useFixedPorts != fixedPorts || preferences.forceIp != forceIp || preferences.connectionType != connectionTypeIndex || myIpAddress != null && !myIpAddress.equals(preferences.forcedIpAddress))
        {
            modified = true;
            preferences.mediaPort = initialPort;
            preferences.useFixedPorts = fixedPorts;
            preferences.forceIp = forceIp;
            preferences.forcedIpAddress = myIpAddress;
            preferences.connectionType = connectionTypeIndex;
        }
        return true;
    }

    public String getTitle()
    {
        return localeBundle.getString("Media\\Media_Options");
    }

    /**
     * Start port plus 20: "7000" shows "7020", and unparsable text such as "abc" falls back to
     * 6970 and shows "6990".
     */
    private void updateEndPort()
    {
        int port = NumberUtils.parseInt(startPortField.getText(), 6970);
        endPortField.setText(Integer.toString(port + 20));
    }

    /**
     * All three document callbacks do the same thing, so every edit of the starting port
     * recomputes the ending port.
     */
    public void removeUpdate(DocumentEvent dde)
    {
        updateEndPort();
    }

    public void insertUpdate(DocumentEvent dde)
    {
        updateEndPort();
    }

    public void changedUpdate(DocumentEvent dde)
    {
        updateEndPort();
    }

    /**
     * Reports the flag only for argument 2; any other argument gives false.
     */
    public boolean isModified(int i)
    {
        if(i == 2)
            return modified;
        else
            return false;
    }

    /**
     * Only the LARGE icon type has an image, loaded from the classpath on each call; other types
     * get null.
     */
    public ImageIcon getIcon(PluggablePanelInterface.IconType _icontype)
    {
        if(_icontype == PluggablePanelInterface.IconType.LARGE)
            return new ImageIcon(getClass().getResource("/Icons/WebCam24.png"));
        else
            return null;
    }

    private UserPreferences preferences;
    private String defaultAddress;
    /**
     * Set by doOk when a value changes and read by isModified; nothing in this class clears it.
     */
    private boolean modified;
    private ResourceBundle localeBundle;
    /**
     * Created on the first FAQ click and reused afterwards.
     */
    private HelpDialog helpDialog;
    private JComboBox connectionTypeBox;
    private JTextField endPortField;
    private JCheckBox useFixedPorts;
    private JCheckBox forceIpCheck;
    private JTextField forceIpField;
    private JLabel unsureLabel;
    private JLabel startPortLabel;
    private JLabel endPortLabel;
    private JLabel connectionTypeLabel;
    private JButton faqButton;
    private JPanel mainPanel;
    private JPanel gridPanel;
    private JTextField startPortField;
    private SectionHeader firewallHeader;
}
