/*
 * Collects a new IM account: a network from the combo box, a user name, a password and, only for
 * type 3, a server address. The constructor builds the form, lists type 1 and any of types 2 to 4
 * whose client is available, and adds a banner and the button panel. Each network change, whether
 * from the user or from setValues, recomputes whether the server field is enabled. doOk hands off
 * to validateInput, which copies the inputs into the result fields and closes the dialog only when
 * they pass.
 */
package app.filters.ui;

import app.im.AbstractIMClient;

import com.uvc.ui.BaseDialog;
import com.uvc.ui.CategoryTable;
import com.uvc.ui.Dialogs;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.InputTextField;
import com.uvc.ui.MaxLengthDocument;
import com.uvc.ui.WarningLabel;
import com.uvc.ui.panels.BannerPanel;
import com.uvc.ui.dialog.DialogButtonPanel;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import resources.LocaleBundles;

public class NewImAccountDialog extends BaseDialog
{
   /**
    * Result fields, filled by validateInput and complete once the dialog has been accepted.
    */
   String userName;
   String password;
   String serverAddress;
   int selectedType;
   
   /**
    * Field initializers run before the constructor body, so the bundle is ready when
    * initComponents reads its texts.
    */
   private ResourceBundle bundle =
      LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");
   
   private JComboBox networkCombo;
   private JLabel networkLabel;
   private JLabel userNameLabel;
   private JLabel passwordLabel;
   private JPanel panel;
   private JPasswordField passwordField;
   private JTextField serverField;
   private JLabel serverLabel;
   private JTextField userNameField;
   private JLabel warningLabel;

   public NewImAccountDialog(Dialog parent, boolean modal)
   {
      super(parent, modal);
      
      initComponents();

      // Type 1 is always offered, and types 2 to 4 only when isClientAvailable reports a client
      // for them.
      networkCombo.addItem(new NetworkTypeItem(1));
      if (AbstractIMClient.isClientAvailable(getClass(), 2))
      {
         networkCombo.addItem(new NetworkTypeItem(2));
         // initComponents already set the warning text, so it is cleared only when type 2 is
         // available. The checks for types 3 and 4 don't touch it.
         warningLabel.setText("");
      }
      else
      {
         warningLabel.setText(bundle.getString("AIMPluginNotInstalledWarning"));
      }
         if (AbstractIMClient.isClientAvailable(getClass(), 3))
         {
            networkCombo.addItem(new NetworkTypeItem(3));
         }
         if (AbstractIMClient.isClientAvailable(getClass(), 4))
         {
            networkCombo.addItem(new NetworkTypeItem(4));
         }
      
      // The banner goes north and the buttons south, around the form that initComponents placed in
      // the center.
      BannerPanel bp = new BannerPanel(
                  null, bundle.getString("AddPublicNetworkBanner") ,null);
      getContentPane().add(bp,BorderLayout.NORTH);
      bp.setFramed(true);
      
      getContentPane().add(new DialogButtonPanel(this, false), BorderLayout.SOUTH);

      DialogUtils.center(this);    
      DialogUtils.configure(this, true, true);
   }

   public void setValues(int type, String u, String p, String s)
   {
      // The new item matches the existing entry of the same type through equals. The server field
      // state is then recomputed explicitly.
      networkCombo.setSelectedItem(new NetworkTypeItem(type));
      userNameField.setText(u);
      passwordField.setText(p);
      serverField.setText(s);
      
      updateServerFieldState();
   }
   
   private void updateServerFieldState()
   {
      NetworkTypeItem item = (NetworkTypeItem)networkCombo.getSelectedItem();
      // The server field is enabled only for type 3, and disabled when nothing is selected.
      serverField.setEnabled(item != null && item.type == 3);
   }
   
   // Builds the dialog's form.
   private void initComponents()
   {
      panel = new JPanel();
      networkLabel = new JLabel();
      networkCombo = new CategoryTable();
      userNameLabel = new JLabel();
      userNameField = new InputTextField();
      passwordLabel = new JLabel();
      passwordField = new JPasswordField();
      warningLabel = new WarningLabel(2);
      serverLabel = new JLabel();
      serverField = new InputTextField();

      setTitle(bundle.getString("New_IM_Client"));
      panel.setLayout(new GridBagLayout());

      GridBagConstraints gridBagConstraints;

      networkLabel.setLabelFor(networkCombo);
      networkLabel.setText(bundle.getString("IM_Network"));
      
      // The form is a two-column grid, with labels in column 0 and inputs stretching across column
      // 1. Rows are network 0, user name 1, password 2, server 3, and the warning at row 5
      // spanning all columns.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints.insets = new Insets(20, 10, 0, 0);
      panel.add(networkLabel, gridBagConstraints);
      
      // Selection changes in the combo box reach onNetworkChanged through this listener.
      networkCombo.addActionListener(new NetworkComboListener(this));
      
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(20, 20, 0, 10);
      panel.add(networkCombo, gridBagConstraints);

      userNameLabel.setLabelFor(userNameField);
      userNameLabel.setText(bundle.getString("User_Name"));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints.insets = new Insets(10, 10, 0, 0);
      panel.add(userNameLabel, gridBagConstraints);

      userNameField.setColumns(20);
      // Both text inputs use a MaxLengthDocument with a limit of 255.
      userNameField.setDocument(
            new MaxLengthDocument(255, false));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(10, 20, 0, 10);
      panel.add(userNameField, gridBagConstraints);

      passwordLabel.setLabelFor(passwordField);
      passwordLabel.setText(bundle.getString("Password"));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints.insets = new Insets(10, 10, 0, 0);
      panel.add(passwordLabel, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(10, 20, 0, 10);
      panel.add(passwordField, gridBagConstraints);

      warningLabel.setText(bundle.getString("AIMPluginNotInstalledWarning"));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 5;
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints.insets = new Insets(10, 10, 10, 10);
      panel.add(warningLabel, gridBagConstraints);

      serverLabel.setLabelFor(serverField);
      serverLabel.setText(bundle.getString("Server_Address:"));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints.insets = new Insets(10, 10, 0, 0);
      panel.add(serverLabel, gridBagConstraints);

      serverField.setColumns(20);
      serverField.setDocument(
            new MaxLengthDocument(255, false));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(10, 20, 0, 10);
      panel.add(serverField, gridBagConstraints);

      getContentPane().add(panel, java.awt.BorderLayout.CENTER);
   }
   final void onNetworkChanged(ActionEvent event)
   {
      updateServerFieldState();
   }
   
   public boolean validateInput()
   {
      NetworkTypeItem networkObj = (NetworkTypeItem)networkCombo.getSelectedItem();
      // If nothing is selected, selectedType keeps its previous value, which is 0 at first.
      if (networkObj != null)
         selectedType = networkObj.type;
      // The user name is trimmed, the server address is taken as typed, and the password is copied
      // from its char array into a String.
      userName = userNameField.getText().trim();
      password = new String(passwordField.getPassword());
      serverAddress = serverField.getText();
      
      // should not have empty username or password.
      if (userName.length() == 0 || password.length() == 0)
         return false;
      
      // An empty user name or password has already returned false with no message. Here the user
      // name is checked by a client created for the chosen type, and a rejected name shows an
      // error and keeps the dialog open.
      if (!AbstractIMClient.createClient(getClass(),selectedType).acceptsContact(userName))
      {
         Dialogs.showMessage(this, bundle.getString("Invalid_User_Name"), 
               LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), JOptionPane.OK_OPTION, false);
         return false;
      }
      // setAccepted comes before close, so the accepted state is already set when the dialog
      // closes.
      setAccepted(true);
      close();
      return true;
   }

   /**
    * The dialog's OK button checks the entries through validateInput.
    */
   public boolean doOk()
   {
      return validateInput();
   }
}
