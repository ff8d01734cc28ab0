/*
 * Edits one mail account in a modal dialog and writes the fields back into the account only when
 * OK passes its checks. The constructor builds the General and Folders tabs. showDialog either
 * shows the given account through refreshView or starts DataLoader in the background, and then
 * blocks until the dialog closes. Background tasks (connection test, SMTP detection, folder
 * loading) always get a copy from copyOfFields, so the edited account stays unchanged until OK.
 * findServer, probeHost and applyServerSettings do the network lookups for those tasks. Each of
 * them reads protocolIndex to choose host prefixes or ports.
 */
package app.filters.ui;

import app.data.EmailAccountQuery;
import app.messenger.ui.MessageController;

import com.uvc.ClientSession;
import com.uvc.database.ResultSetInterface;
import com.uvc.mail.EmailAccount;
import com.uvc.mail.MailClient;
import com.uvc.mail.MailTransport;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.ui.CustomPanel;
import com.uvc.ui.Dialogs;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;

import resources.LocaleBundles;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

/**
 * The settings dialog of one mail account: name, address, POP3 or IMAP server, SMTP server,
 * login and check interval, with SMTP detection, a connection test and, for IMAP, the choice of
 * the primary and secondary folder. isSelected tells whether it was confirmed.
 */
public class AccountSelection extends JDialog implements ActionListener
{
   int accountId;
   EmailAccount account;
   ClientSession session;
   GlobalPoolInterface userInfo;
   ResourceBundle bundle = LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");
   MailClient connectionManager;
   MailTransport mailTransport;
   /** Holds the cached IMAP folders; cacheMode is nonzero when they may be read. */
   MessageController folderCache;
   /**
    * Set to 1 in the constructor only when a folder cache was passed and local caching is enabled
    * for the user; otherwise 0.
    */
   int cacheMode;

   /** 0 POP3, 1 IMAP, 2 Gmail (IMAP); the account type has the same values. */
   int protocolIndex;
   /**
    * Reset to true by handleOwnerChange before each folder load starts.
    */
   boolean loadSucceeded = true;
   /**
    * Cleared whenever the protocol changes, so the folder tab loads again when next shown; OK
    * copies folder selections into the account only while this is true.
    */
   boolean foldersLoaded = false;
   /**
    * Becomes true only on the OK path, after the address and folder checks pass.
    */
   private boolean selected = false;

   /**
    * Built as GroupFolderPanel(0) and placed under the primary-folder label.
    */
   GroupFolderPanel folderTreePanel;
   /**
    * Built as GroupFolderPanel(1) and placed under the secondary-folder label.
    */
   GroupFolderPanel folderTableView;
   /**
    * An indeterminate progress bar, hidden at first, shown when a connection test or a server
    * lookup starts.
    */
   JComponent progressIndicator;

   private JTextField nameField;
   private JTextField addressField;
   private JComboBox protocolBox;
   JTextField incomingHostField;
   JTextField incomingPortField;
   JCheckBox incomingSslBox;
   private JTextField loginField;
   private JPasswordField passwordField;
   private JTextField intervalField;
   JRadioButton useDefaultSmtpBox;
   JRadioButton useSmtpBox;
   JTextField smtpHostField;
   JTextField smtpPortField;
   JCheckBox smtpSslBox;
   private JTabbedPane tabs;

   /**
    * @param accountId the code of a saved account that is loaded when account is null
    * @param account the account to edit, or null
    */
   public AccountSelection(Dialog parent, ClientSession session, MessageController folderCache, int accountId, EmailAccount account)
   {
      // Modal, so the setVisible(true) in showDialog blocks until dispose.
      super(parent, true);
      this.session = session;
      this.userInfo = session.getGlobalPool();
      this.connectionManager = session.getMailClient();
      this.mailTransport = session.getMailTransport();
      this.folderCache = folderCache;
      // Folder cache reads are enabled only when both conditions hold; a null folderCache always
      // gives 0.
      this.cacheMode = folderCache != null && userInfo.isLocalCachingEnabled() ? 1 : 0;
      this.accountId = accountId;
      this.account = account;
      setTitle(bundle.getString("Email_Account_Settings"));
      buildLayout();
      // Packed after buildLayout so the size fits the finished tabs.
      pack();
      setLocationRelativeTo(parent);
   }

   /**
    * Shows the dialog, loading the account first when needed; onClose runs after it closes.
    */
   void showDialog(Runnable onClose)
   {
      // With no account, the fields are not filled here; DataLoader runs on the thread pool while
      // the dialog opens.
      if (account == null)
      {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         session.getThreadPool().invokeInBackground(new DataLoader(this));
      }
      else
         refreshView();
      // Blocks until OK, Cancel or window close disposes the dialog, so onClose can read
      // isSelected and getAccount.
      setVisible(true);
      onClose.run();
   }

   boolean isSelected()
   {
      return selected;
   }

   EmailAccount getAccount()
   {
      return account;
   }

   /**
    * The saved account with the code, or null when there is none.
    */
   static EmailAccount loadAccount(ClientSession session, int id)
   {
      EmailAccount result = null;
      // Queries by the account code and the user's code. Only the first row is used, and the
      // result set is closed whenever it is not null.
      ResultSetInterface resultSet = new EmailAccountQuery(0, id, session.getGlobalPool().getUserIDCode(), 0, session).getResultSet();
      if (resultSet != null)
      {
         if (resultSet.moveNext())
         {
            result = new EmailAccount();
            result.load(resultSet);
         }
         resultSet.close();
      }
      return result;
   }

   private void buildLayout()
   {
      nameField = new JTextField(25);
      addressField = new JTextField(25);
      // The item order must match protocolIndex and the account type (0 POP3, 1 IMAP, 2 Gmail),
      // because refreshView selects by that index.
      protocolBox = new JComboBox(new String[] {"POP3", "IMAP", "Gmail"});
      incomingHostField = new JTextField(20);
      incomingPortField = new JTextField(5);
      incomingSslBox = new JCheckBox("SSL");
      loginField = new JTextField(20);
      passwordField = new JPasswordField(20);
      intervalField = new JTextField(5);
      useDefaultSmtpBox = new JRadioButton(bundle.getString("UseDefaultSMTPServer"));
      useSmtpBox = new JRadioButton(bundle.getString("UseThisSMTPServer"));
      // The group makes the two SMTP choices exclusive.
      ButtonGroup smtpGroup = new ButtonGroup();
      smtpGroup.add(useDefaultSmtpBox);
      smtpGroup.add(useSmtpBox);
      smtpHostField = new JTextField(20);
      smtpPortField = new JTextField(5);
      smtpSslBox = new JCheckBox("SSL");

      // Leaving the address field looks up the servers of its domain.
      addressField.addFocusListener(new FocusLossListener(this));
      protocolBox.addActionListener(this);
      // actionPerformed compares commands with ==, so each command string must stay the very
      // literal set here and in actionPerformed.
      protocolBox.setActionCommand("ProtocolAction");

      JPanel general = new CustomPanel();
      general.setLayout(new GridBagLayout());
      general.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      // Rows 0 to 6 hold the labelled fields, 7 and 8 the SMTP choices, 9 the outgoing server.
      int row = 0;
      addRow(general, row++, bundle.getString("Account_Name"), nameField, null);
      addRow(general, row++, bundle.getString("Email_Address"), addressField, null);
      addRow(general, row++, bundle.getString("Protocol"), protocolBox, null);
      addRow(general, row++, bundle.getString("Incoming_Server"), incomingHostField, portPanel(incomingPortField, incomingSslBox));
      addRow(general, row++, bundle.getString("User_Name"), loginField, null);
      addRow(general, row++, bundle.getString("Password"), passwordField, null);
      addRow(general, row++, bundle.getString("Check_Interval"), intervalField, new JLabel(LocaleUtils.getString("Resources/LocaleInfo", "minutes")));
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = row++;
      // The radio buttons span all columns instead of sitting in the label column.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.LINE_START;
      c.insets = new Insets(10, 0, 0, 0);
      general.add(useDefaultSmtpBox, c);
      // The clone keeps gridx, gridwidth and anchor; only the row and the top inset change.
      c = (GridBagConstraints)c.clone();
      c.gridy = row++;
      c.insets = new Insets(2, 0, 0, 0);
      general.add(useSmtpBox, c);
      addRow(general, row++, bundle.getString("Outgoing_Server"), smtpHostField, portPanel(smtpPortField, smtpSslBox));

      // The Folders tab added below has index 1; updateFolderTab, handleOwnerChange and the OK
      // check all rely on that index.
      folderTreePanel = new GroupFolderPanel(0);
      folderTableView = new GroupFolderPanel(1);
      JPanel folders = new CustomPanel();
      folders.setLayout(new GridLayout(1, 2, 10, 0));
      folders.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      JPanel primary = new CustomPanel();
      primary.setLayout(new BorderLayout());
      primary.add(new JLabel(bundle.getString("Primary_Folder")), BorderLayout.NORTH);
      primary.add(folderTreePanel, BorderLayout.CENTER);
      JPanel secondary = new CustomPanel();
      secondary.setLayout(new BorderLayout());
      secondary.add(new JLabel(bundle.getString("Secondary_Folder")), BorderLayout.NORTH);
      secondary.add(folderTableView, BorderLayout.CENTER);
      folders.add(primary);
      folders.add(secondary);

      tabs = new JTabbedPane();
      tabs.addTab(bundle.getString("General"), general);
      tabs.addTab(bundle.getString("Folders"), folders);
      // Showing the folder tab loads the IMAP folders.
      tabs.addChangeListener(new OwnerChangeListener(this));

      JProgressBar progress = new JProgressBar();
      progress.setIndeterminate(true);
      progress.setVisible(false);
      progressIndicator = progress;

      JButton testButton = new JButton(bundle.getString("Test_Settings"));
      testButton.setActionCommand("TestAction");
      testButton.addActionListener(this);
      JButton okButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
      okButton.setActionCommand("OkAction");
      okButton.addActionListener(this);
      JButton cancelButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
      cancelButton.setActionCommand("CancelAction");
      cancelButton.addActionListener(this);
      JPanel buttons = new CustomPanel();
      buttons.setLayout(new FlowLayout(FlowLayout.TRAILING));
      buttons.add(progressIndicator);
      buttons.add(testButton);
      buttons.add(okButton);
      buttons.add(cancelButton);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(tabs, BorderLayout.CENTER);
      getContentPane().add(buttons, BorderLayout.SOUTH);
      // Enter in any field triggers the OK checks.
      getRootPane().setDefaultButton(okButton);
   }

   private static JPanel portPanel(JTextField portField, JCheckBox sslBox)
   {
      JPanel panel = new CustomPanel();
      panel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 0));
      panel.add(portField);
      panel.add(sslBox);
      return panel;
   }

   /**
    * Lays out one grid row: the label in column 0, the field in column 1 (the only column that
    * stretches, with weightx 1), and the optional extra in column 2.
    */
   private static void addRow(JPanel panel, int row, String label, JComponent field, JComponent extra)
   {
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = row;
      c.anchor = GridBagConstraints.LINE_START;
      c.insets = new Insets(4, 0, 0, 10);
      JLabel labelComponent = new JLabel(label);
      labelComponent.setLabelFor(field);
      panel.add(labelComponent, c);
      c = new GridBagConstraints();
      c.gridx = 1;
      c.gridy = row;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      c.insets = new Insets(4, 0, 0, 0);
      panel.add(field, c);
      if (extra != null)
      {
         c = new GridBagConstraints();
         c.gridx = 2;
         c.gridy = row;
         c.anchor = GridBagConstraints.LINE_START;
         c.insets = new Insets(4, 5, 0, 0);
         panel.add(extra, c);
      }
   }

   /**
    * Shows the account in the fields.
    */
   void refreshView()
   {
      // A null account is replaced, so later OK has a target for applyFields.
      if (account == null)
         account = new EmailAccount();
      nameField.setText(account.accountName);
      addressField.setText(account.address);
      protocolIndex = account.accountType;
      protocolBox.setSelectedIndex(protocolIndex);
      incomingHostField.setText(account.serverName);
      // Port 0 shows as an empty field; applyFields turns an empty field back into 0 through the
      // fallback given to parseInt.
      incomingPortField.setText(account.port == 0 ? "" : Integer.toString(account.port));
      incomingSslBox.setSelected(account.ssl);
      loginField.setText(account.loginName);
      passwordField.setText(account.password);
      intervalField.setText(Integer.toString(account.checkInterval));
      useSmtpBox.setSelected(account.useSmtp);
      // Both radio buttons are set so the group never shows neither chosen.
      useDefaultSmtpBox.setSelected(!account.useSmtp);
      smtpHostField.setText(account.smtpServer);
      smtpPortField.setText(account.smtpPort == 0 ? "" : Integer.toString(account.smtpPort));
      smtpSslBox.setSelected(account.smtpSsl);
      // Runs after protocolIndex is set, so the folder tab matches the account type.
      updateFolderTab();
   }

   /**
    * Copies the fields into target.
    */
   private void applyFields(EmailAccount target)
   {
      target.accountName = nameField.getText().trim();
      target.address = addressField.getText().trim();
      // Taken from protocolIndex, which tracks the combo box through ProtocolAction and
      // refreshView.
      target.accountType = protocolIndex;
      target.serverName = incomingHostField.getText().trim();
      target.port = NumberUtils.parseInt(incomingPortField.getText().trim(), 0);
      target.ssl = incomingSslBox.isSelected();
      target.loginName = loginField.getText().trim();
      // The password is copied untrimmed, unlike the text fields.
      target.password = new String(passwordField.getPassword());
      target.checkInterval = NumberUtils.parseInt(intervalField.getText().trim(), 0);
      target.useSmtp = useSmtpBox.isSelected();
      target.smtpServer = smtpHostField.getText().trim();
      target.smtpPort = NumberUtils.parseInt(smtpPortField.getText().trim(), 0);
      target.smtpSsl = smtpSslBox.isSelected();
   }

   private EmailAccount copyOfFields()
   {
      // The account is still loading until DataLoader is done.
      EmailAccount copy = account != null ? account.clone() : new EmailAccount();
      applyFields(copy);
      return copy;
   }

   private void updateFolderTab()
   {
      // Index 1 (IMAP) and index 2 (Gmail) both enable the folder tab; only 0 (POP3) disables it.
      boolean imap = protocolIndex != 0;
      tabs.setEnabledAt(1, imap);
      folderTreePanel.setTreeEnabled(imap);
      folderTableView.setTreeEnabled(imap);
   }

   public void actionPerformed(ActionEvent event)
   {
      String command = event.getActionCommand();
      if (command == "ProtocolAction")
      {
         protocolIndex = protocolBox.getSelectedIndex();
         // Folders loaded for the old protocol no longer apply, so the next visit to the tab loads
         // them again.
         foldersLoaded = false;
         updateFolderTab();
      }
      else if (command == "TestAction")
      {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         progressIndicator.setVisible(true);
         // The test works on a snapshot, so Cancel afterwards leaves the account unchanged.
         session.getThreadPool().invokeInBackground(new ConnectionTestTask(this, copyOfFields()));
      }
      else if (command == "OkAction")
      {
         // An empty address keeps the dialog open and moves focus to that field.
         if (addressField.getText().trim().length() == 0)
         {
            addressField.requestFocusInWindow();
            return;
         }
         // Both folder panels must report a valid selection; otherwise the Folders tab is brought
         // forward with an error.
         if (!folderTreePanel.hasValidSelection() || !folderTableView.hasValidSelection())
         {
            tabs.setSelectedIndex(1);
            Dialogs.show(this, bundle.getString("SelectFolderWarning"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
            return;
         }
         applyFields(account);
         // Without a load this session, the account keeps whatever folder choice it already had.
         if (foldersLoaded)
         {
            folderTreePanel.applySelection(account);
            folderTableView.applySelection(account);
         }
         // Set before dispose so the caller's onClose sees it.
         selected = true;
         dispose();
      }
      else if (command == "CancelAction")
         dispose();
   }

   /**
    * Looks up the servers of the address's domain when the incoming server is still empty.
    */
   static void handleFocusLost(AccountSelection owner, FocusEvent event)
   {
      String address = owner.addressField.getText().trim();
      // Needs at least one character before '@': "@example.com" gives index 0 and "user" gives -1,
      // so both return. An incoming server the user already entered is never replaced.
      if (address.indexOf('@') <= 0 || owner.incomingHostField.getText().trim().length() > 0)
         return;
      owner.progressIndicator.setVisible(true);
      // The task reads an SMTP server other than null as the one it chose.
      EmailAccount settings = owner.copyOfFields();
      settings.smtpServer = null;
      owner.session.getThreadPool().invokeInBackground(new SmtpAutoDetectTask(owner, address, settings));
   }

   /**
    * Loads the IMAP folders the first time the folder tab is shown.
    */
   static void handleOwnerChange(AccountSelection owner, ChangeEvent event)
   {
      // Loads only when the Folders tab (index 1) is selected, the protocol is IMAP or Gmail, and
      // no load has been done since the last protocol change.
      if (owner.tabs.getSelectedIndex() != 1 || owner.protocolIndex == 0 || owner.foldersLoaded)
         return;
      owner.loadSucceeded = true;
      // Both panels show their overlay while the background task runs.
      owner.folderTreePanel.setOverlayVisible(true);
      owner.folderTableView.setOverlayVisible(true);
      owner.session.getThreadPool().invokeInBackground(new FolderLoadTask(owner, owner.copyOfFields()));
   }

   /**
    * The incoming server of the domain: the first of the usual host names for the protocol that
    * is known, or null.
    */
   String findServer(String domain)
   {
      // For domain example.com with IMAP or Gmail, imap.example.com is tried first, then
      // mail.example.com. With POP3 the order is pop., pop3., mail.
      String[] prefixes = protocolIndex == 0 ? new String[] {"pop.", "pop3.", "mail."} : new String[] {"imap.", "mail."};
      for (int ii = 0; ii < prefixes.length; ++ii)
      {
         // With false, probeHost only checks that the name resolves; it makes no connection.
         if (probeHost(prefixes[ii] + domain, false) != null)
            return prefixes[ii] + domain;
      }
      return null;
   }

   /**
    * With mailExchanger set, the domain's preferred mail exchanger; otherwise the host itself
    * when its name is known. Null when neither is found.
    */
   String probeHost(String host, boolean mailExchanger)
   {
      if (!mailExchanger)
      {
         try
         {
            // A plain address resolution; any name that resolves counts as found.
            InetAddress.getByName(host);
            return host;
         }
         catch (UnknownHostException e)
         {
            return null;
         }
      }
      DirContext context = null;
      try
      {
         Hashtable env = new Hashtable();
         // Uses the JDK's JNDI DNS provider with its default server settings.
         env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
         context = new InitialDirContext(env);
         Attributes attributes = context.getAttributes(host, new String[] {"MX"});
         Attribute records = attributes.get("MX");
         if (records == null)
            return null;
         String best = null;
         int bestPreference = Integer.MAX_VALUE;
         // Each record is "preference host."; the lowest preference wins.
         for (int ii = 0; ii < records.size(); ++ii)
         {
            // Example: records "10 mx1.example.com." and "5 mx2.example.com." give mx2.example.com
            // with preference 5. An unreadable preference counts as Integer.MAX_VALUE and wins
            // only when no other record is kept first. Among equal preferences the first record
            // stays, because the test is strictly less.
            String[] parts = ((String)records.get(ii)).trim().split("\\s+");
            int preference = NumberUtils.parseInt(parts[0], Integer.MAX_VALUE);
            if (parts.length > 1 && (best == null || preference < bestPreference))
            {
               best = parts[1];
               bestPreference = preference;
            }
         }
         // DNS returns fully qualified names with a trailing dot, which is cut off here.
         if (best != null && best.endsWith("."))
            best = best.substring(0, best.length() - 1);
         return best;
      }
      catch (Exception e)
      {
         // Any lookup error, including a domain with no DNS answer, ends in null.
         return null;
      }
      finally
      {
         if (context != null)
         {
            try
            {
               // A failure while closing is ignored, so it cannot replace the result already
               // returned.
               context.close();
            }
            catch (NamingException e)
            {
            }
         }
      }
   }

   /**
    * Tries the server of settings with SSL on the protocol's SSL port, then without SSL on its
    * plain port, and keeps the first that answers. The user's login is not needed for this. False
    * when neither answers.
    */
   boolean applyServerSettings(EmailAccount settings)
   {
      // POP3 tries 995 and then 110; IMAP and Gmail try 993 and then 143.
      int[] ports = protocolIndex == 0 ? new int[] {995, 110} : new int[] {993, 143};
      for (int ii = 0; ii < ports.length; ++ii)
      {
         // Only the first port of each pair is tried with SSL.
         boolean ssl = ii == 0;
         try (Socket socket = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket())
         {
            // Each connect waits at most 10 seconds, and try-with-resources closes the socket
            // after each attempt.
            socket.connect(new InetSocketAddress(settings.serverName, ports[ii]), 10000);
            if (ssl)
               ((SSLSocket)socket).startHandshake();
            // settings changes only on success; when both ports fail, its port and ssl stay as
            // they were.
            settings.port = ports[ii];
            settings.ssl = ssl;
            return true;
         }
         catch (IOException e)
         {
         }
      }
      return false;
   }
}
