package app.filters.ui;

import app.messenger.ui.MessageController;

import com.uvc.ClientSession;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.database.DatabaseUtils;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.icons.IconLoader;
import com.uvc.mail.EmailAccount;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface.IconType;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.ui.CustomPanel;
import com.uvc.utils.LocaleUtils;

import model.UserPreferences;

import resources.LocaleBundles;

import security.cipher.MessageCipher;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Preference page with the user's accounts and domains (GV_SelectUserDomains_730). Mail accounts
 * are added and edited in an AccountSelection dialog and saved through GV_UserEmailAccounts_730
 * when the dialog is confirmed.
 */
public class AccountManager extends AbstractPreferencePanel implements ActionListener, ListSelectionListener
{
   static final short ACTION_INSERT = 0;
   static final short ACTION_UPDATE = 1;
   static final short ACTION_DELETE = 2;

   ClientSession application;
   GlobalPoolInterface database;
   /**
    * The user's code: the user parameter of GV_SelectUserDomains_730 and the key of the
    * encrypted account data.
    */
   int userName;
   UserPreferences settings;
   MessageController folderSource;
   ResourceBundle bundle = LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");

   DomainTableModel domainModel;
   JTable table;

   private EmailAccount[] accounts;
   private boolean loaded = false;
   private boolean modified = false;

   private JButton addButton;
   private JButton addImButton;
   private JButton editButton;
   private JButton removeButton;

   /**
    * @param accounts the accounts the mail module holds
    * @param settings the user's settings; readOnly blocks every change
    * @param owner not used
    */
   public AccountManager(EmailAccount[] accounts, UserPreferences settings, Object owner, ClientSession application, MessageController folderSource)
   {
      this.accounts = accounts;
      this.settings = settings;
      this.application = application;
      this.folderSource = folderSource;
      this.database = application.getGlobalPool();
      this.userName = database.getUserIDCode();
      this.domainModel = new DomainTableModel(this);
   }

   /**
    * Loads the account rows. Called before the page is shown; the page loads them itself
    * otherwise.
    */
   public void initialize()
   {
      if (!loaded && !database.isWorkingOffline())
      {
         domainModel.loadDomains(false);
         loaded = true;
      }
   }

   /**
    * The mail accounts added on this page and not saved yet, for the other pages of the dialog.
    */
   public ArrayList getAccounts()
   {
      ArrayList result = new ArrayList();
      for (int ii = 0; ii < domainModel.getRowCount(); ++ii)
      {
         AccountRow row = domainModel.getRow(ii);
         if (row.account != null && row.account.id == 0)
            result.add(row.account);
      }
      return result;
   }

   /**
    * Fills parameters 1 to 54 of GV_UserEmailAccounts_730 from the account; parameter 0, the
    * action, is set by the caller. Parameter n holds column n - 1 of the account row that
    * EmailAccount.fromResultSet reads; the server sets the last column, the modified date. The
    * passwords are stored encrypted with the user's code.
    */
   public static void setProcedureParams(RemoteProcedureInterface proc, EmailAccount account)
   {
      int p = 1;
      proc.setParamValue(p++, account.id);
      proc.setParamValue(p++, account.userCode);
      proc.setParamValue(p++, account.accountName);
      proc.setParamValue(p++, (short)account.accountType);
      proc.setParamValue(p++, account.address);
      proc.setParamValue(p++, account.displayName);
      proc.setParamValue(p++, account.replyTo);
      proc.setParamValue(p++, account.serverName);
      proc.setParamValue(p++, account.port);
      proc.setParamValue(p++, account.loginName);
      proc.setParamValue(p++, MessageCipher.encrypt(account.password, account.userCode, 0, 2));
      proc.setParamValue(p++, flag(account.ssl));
      proc.setParamValue(p++, account.smtpServer);
      proc.setParamValue(p++, account.smtpPort);
      proc.setParamValue(p++, account.smtpUser);
      proc.setParamValue(p++, MessageCipher.encrypt(account.smtpPassword, account.userCode, 0, 2));
      proc.setParamValue(p++, flag(account.smtpSsl));
      proc.setParamValue(p++, flag(account.useSmtp));
      proc.setParamValue(p++, flag(account.leaveOnServer));
      proc.setParamValue(p++, account.leaveOnServerDays);
      proc.setParamValue(p++, flag(account.isDefault));
      proc.setParamValue(p++, (short)account.flags);
      proc.setParamValue(p++, account.signatureId);
      proc.setParamValue(p++, account.primaryFolder);
      proc.setParamValue(p++, account.primaryIndex);
      proc.setParamValue(p++, account.secondaryFolder);
      proc.setParamValue(p++, account.syncOptions);
      proc.setParamValue(p++, (short)account.syncType);
      proc.setParamValue(p++, account.bitFlags);
      proc.setParamValue(p++, account.encryptionKey);
      proc.setParamValue(p++, flag(account.enabled));
      proc.setParamValue(p++, account.startDate, true);
      proc.setParamValue(p++, account.endDate, true);
      proc.setParamValue(p++, account.subject);
      proc.setParamValue(p++, account.body);
      proc.setParamValue(p++, account.lastSyncDate, true);
      proc.setParamValue(p++, account.lastReceiveDate, true);
      proc.setParamValue(p++, account.lastFolderSync, true);
      proc.setParamValue(p++, account.lastMessageNumber);
      proc.setParamValue(p++, account.lastUid);
      proc.setParamValue(p++, account.checkInterval);
      proc.setParamValue(p++, account.imapPathPrefix);
      proc.setParamValue(p++, account.imapSeparator);
      // The columns after these are not used by this client.
      while (p < 55)
         proc.setParamValue(p++, (String)null);
   }

   private static short flag(boolean value)
   {
      return value ? (short)1 : (short)0;
   }

   @Override
   protected void initializeComponents()
   {
      initialize();
      table = new JTable(domainModel);
      table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.getSelectionModel().addListSelectionListener(this);

      addButton = new JButton(bundle.getString("New"));
      addButton.setActionCommand("NewAction");
      addButton.addActionListener(this);
      addImButton = new JButton(bundle.getString("New_IM_Client"));
      addImButton.setActionCommand("NewImAction");
      addImButton.addActionListener(this);
      editButton = new JButton(LocaleUtils.getString("Resources/LocaleInfo", "Edit"));
      editButton.setActionCommand("EditAction");
      editButton.addActionListener(this);
      removeButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"));
      removeButton.setActionCommand("DeleteAction");
      removeButton.addActionListener(this);

      JPanel buttonPanel = new CustomPanel();
      buttonPanel.setLayout(new GridLayout(0, 1, 0, 5));
      buttonPanel.add(addButton);
      buttonPanel.add(addImButton);
      buttonPanel.add(editButton);
      buttonPanel.add(removeButton);
      JPanel buttonHolder = new CustomPanel();
      buttonHolder.setLayout(new BorderLayout());
      buttonHolder.add(buttonPanel, BorderLayout.NORTH);
      buttonHolder.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

      setLayout(new BorderLayout());
      setBorder(BorderFactory.createEmptyBorder(15, 10, 10, 10));
      add(new JScrollPane(table), BorderLayout.CENTER);
      add(buttonHolder, BorderLayout.LINE_END);

      updateButtonStates();
      applyComponentOrientation(parentDialog.getComponentOrientation());
      validate();
   }

   private void updateButtonStates()
   {
      boolean editable = !settings.readOnly && !database.isWorkingOffline();
      int row = table.getSelectedRow();
      boolean mailRow = row >= 0 && isMailRow(domainModel.getRow(row));
      addButton.setEnabled(editable);
      addImButton.setEnabled(editable);
      editButton.setEnabled(editable && mailRow);
      removeButton.setEnabled(editable && (mailRow || row >= 0 && isImRow(domainModel.getRow(row))));
   }

   /**
    * A copy of the mail module's account with the code, or null; the module's own account changes
    * only when the page is saved.
    */
   private EmailAccount findAccount(int id)
   {
      for (int ii = 0; ii < accounts.length; ++ii)
      {
         if (accounts[ii].id == id)
            return accounts[ii].clone();
      }
      return null;
   }

   private static boolean isMailRow(AccountRow row)
   {
      return row.networkType == 10 || row.networkType == 11 || row.networkType == 12;
   }

   /** An account of a public IM network (1 MSN, 2 AIM, 3 XMPP, 4 Google Talk). */
   private static boolean isImRow(AccountRow row)
   {
      return row.networkType >= 1 && row.networkType <= 9;
   }

   public void valueChanged(ListSelectionEvent event)
   {
      if (!event.getValueIsAdjusting())
         updateButtonStates();
   }

   public void actionPerformed(ActionEvent event)
   {
      String command = event.getActionCommand();
      if (command == "NewAction")
      {
         EmailAccount account = new EmailAccount();
         account.userCode = userName;
         account.encryptionKey = String.valueOf(userName);
         AccountSelection selection = new AccountSelection((Dialog)parentDialog, application, folderSource, 0, account);
         selection.showDialog(new AccountRowUpdater(this, selection, null));
      }
      else if (command == "NewImAction")
      {
         NewImAccountDialog dialog = new NewImAccountDialog((Dialog)parentDialog, true);
         dialog.setVisible(true);
         if (dialog.isAccepted())
         {
            AccountRow row = new AccountRow(this, 0, dialog.userName, dialog.userName, 0, 1, 0, dialog.selectedType, dialog.password, dialog.serverAddress);
            row.modified = true;
            domainModel.addRow(row);
            domainModel.fireTableRowsInserted(domainModel.getRowCount() - 1, domainModel.getRowCount() - 1);
         }
      }
      else if (command == "EditAction")
      {
         int rowIndex = table.getSelectedRow();
         if (rowIndex < 0)
            return;
         AccountRow row = domainModel.getRow(rowIndex);
         // A row that was edited before keeps its account; otherwise a copy of the mail module's
         // account is edited, or the dialog loads it by the row's code.
         AccountSelection selection = new AccountSelection((Dialog)parentDialog, application, folderSource, row.kind, row.account != null ? row.account : findAccount(row.kind));
         selection.showDialog(new AccountRowUpdater(this, selection, row));
      }
      else if (command == "DeleteAction")
      {
         int rowIndex = table.getSelectedRow();
         if (rowIndex < 0)
            return;
         if (JOptionPane.showConfirmDialog(this, bundle.getString("DeleteAccountWarning"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
         {
            domainModel.removeRow(rowIndex);
            updateButtonStates();
         }
      }
   }

   /**
    * Saves the added, edited and removed mail accounts; for each one the server's mail service
    * gets notice 321. The default and enabled flags of a mail row are stored with its account.
    */
   public boolean doOk(boolean bApply)
   {
      if (!bInitialized)
         return true;

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      RemoteProcedureInterface proc = database.getRemoteProcedure("GV_UserEmailAccounts_730", 55, null);
      ArrayList removed = new ArrayList();

      for (Iterator it = domainModel.getRemovedRows().iterator(); it.hasNext();)
      {
         AccountRow row = (AccountRow)it.next();
         if (!isMailRow(row) || row.kind == 0)
            continue;
         EmailAccount account = row.account;
         if (account == null)
            account = findAccount(row.kind);
         if (account == null)
         {
            account = new EmailAccount();
            account.id = row.kind;
         }
         proc.setParamValue(0, ACTION_DELETE);
         setProcedureParams(proc, account);
         proc.executeSql(2);
         sendNotice(account);
         if (account.isImap())
            removed.add(account);
         modified = true;
      }

      for (int ii = 0; ii < domainModel.getRowCount(); ++ii)
      {
         AccountRow row = domainModel.getRow(ii);
         if (!row.modified || !isMailRow(row))
            continue;
         EmailAccount account = row.account;
         // A row whose flags alone changed is loaded first, so that the save keeps its settings.
         if (account == null)
            account = findAccount(row.kind);
         if (account == null)
            account = AccountSelection.loadAccount(application, row.kind);
         if (account == null)
            continue;
         account.isDefault = row.defaultFlag.booleanValue();
         // Bit 1 of the account's flags disables it, as bit 1 of the row's options does.
         account.flags = row.enabledFlag.booleanValue() ? account.flags & ~1 : account.flags | 1;
         if (account.id == 0)
         {
            proc.setParamValue(0, ACTION_INSERT);
            setProcedureParams(proc, account);
            account.id = proc.executeSqlWithPKey();
            row.kind = account.id;
         }
         else
         {
            proc.setParamValue(0, ACTION_UPDATE);
            setProcedureParams(proc, account);
            proc.executeSql(2);
         }
         sendNotice(account);
         row.modified = false;
         modified = true;
      }
      proc.close();
      if (saveImAccounts())
         application.getMessengerModule().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "RefreshAction"));
      domainModel.getRemovedRows().clear();
      setCursor(null);

      if (modified && folderSource != null)
      {
         folderSource.refreshScreen(RefreshScreenInterface.RefreshType.UPDATEPREF2, null);
         // The folders of removed IMAP accounts go too.
         if (!removed.isEmpty())
            new AccountRefreshListener(this, removed).onStatusChanged(AccountRefreshListener.FOLDER_CHECK_CODE, AccountRefreshListener.COMPLETE_CODE);
      }
      return true;
   }

   /**
    * Stores the IM accounts added on this page and drops the removed ones (GV_UserDomains_730);
    * the credentials are kept as typed. Returns whether any changed.
    */
   boolean saveImAccounts()
   {
      boolean changed = false;
      RemoteProcedureInterface proc = database.getRemoteProcedure("GV_UserDomains_730", 4, null);
      for (Iterator it = domainModel.getRemovedRows().iterator(); it.hasNext();)
      {
         AccountRow row = (AccountRow)it.next();
         if (!isImRow(row))
            continue;
         proc.setParamValue(0, ACTION_DELETE);
         proc.setParamValue(1, row.rawName);
         proc.setParamValue(2, (short)row.networkType);
         proc.setParamValue(3, (String)null);
         proc.executeSql(2);
         changed = true;
      }
      for (int ii = 0; ii < domainModel.getRowCount(); ++ii)
      {
         AccountRow row = domainModel.getRow(ii);
         if (!row.modified || !isImRow(row))
            continue;
         proc.setParamValue(0, ACTION_INSERT);
         proc.setParamValue(1, row.rawName);
         proc.setParamValue(2, (short)row.networkType);
         proc.setParamValue(3, row.extra);
         row.kind = proc.executeSqlWithPKey();
         row.modified = false;
         changed = true;
      }
      proc.close();
      return changed;
   }

   /**
    * Tells the server's mail service (user 309374) that the account changed, as the vacation
    * page does.
    */
   private void sendNotice(EmailAccount account)
   {
      StringBuilder msg = new StringBuilder("V1\r");
      msg.append(account.id).append('\r');
      msg.append(0).append('\r');
      msg.append(Locale.getDefault().toString()).append('\r');
      msg.append(DatabaseUtils.getDbDateString(account.modifiedDate, true));
      application.getMessengerModule().sendMessageCmd(309374, 321,
            MessengerModuleInterface.MessageType.ENCRYPTEDREALTIMESERVER,
            MessengerModuleInterface.MessageStatus.DEFAULT,
            "", MessageCipher.encrypt(msg.toString(), account.encryptionKey, 0, 4), null, 0, true);
   }

   public String getTitle()
   {
      return bundle.getString("Messenger\\Accounts");
   }

   public boolean isModified(int type)
   {
      return type == 2 ? modified : false;
   }

   public ImageIcon getIcon(IconType type)
   {
      return type == IconType.LARGE ? IconLoader.getIcon("SpecialViewMessengerIcon") : null;
   }
}
