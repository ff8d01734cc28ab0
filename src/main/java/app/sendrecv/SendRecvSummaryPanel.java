/*
 * Shows a send/receive summary: a list of mail accounts, each with a state icon, and the folder
 * messages and progress of the selected account. One shared instance is fed by static calls from
 * any thread. setAccounts builds the entries and list rows, addMessage and setProgress fill
 * per-folder records, and clearMessages removes them. Each of these refreshes through run, which
 * moves onto the Swing event thread, or defers the refresh to componentShown while the panel is
 * hidden. run recalculates every row's icon through computeState and rebuilds the selected
 * account's text through showDetails.
 */
package app.sendrecv;

import com.uvc.data.GroupFolderData;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.MessageDragHandler;
import com.uvc.ui.Dialogs;
import com.uvc.ui.BaseDialog;
import com.uvc.ui.HtmlUtils;
import com.uvc.ui.TitledHeader;
import com.uvc.ui.list.IconListCellRenderer;
import com.uvc.ui.list.IconListItem;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;
import com.uvc.mail.EmailAccount;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;

public class SendRecvSummaryPanel extends JPanel implements ActionListener, ComponentListener, Runnable, ListSelectionListener  {
  /**
   * Created when the class loads, and every static method works on this single instance.
   */
  private static SendRecvSummaryPanel instance = new SendRecvSummaryPanel();
  /**
   * Rows of accountList follow this array by index, because setAccounts builds both in the same
   * order. Static methods lock on accountLock while using it.
   */
  static AccountEntry[] accountEntries = new AccountEntry[0];
  private static final Object accountLock = new Object();
  private Icon successIcon;
  private Icon progressIcon;
  private Icon warningIcon;
  private Icon emptyIcon;
  /**
   * One list item per account, in setAccounts order. run changes their icons in place and
   * reinstalls the same array as list data.
   */
  private IconListItem[] folderStatuses = new IconListItem[0];
  /**
   * Set while list data or the selection is changed from code, so valueChanged ignores the
   * selection events this produces and does not call run again.
   */
  private boolean updating = false;
  private JButton closeButton;
  /**
   * Starts true, so the first componentShown performs a refresh even if no data arrived while
   * hidden.
   */
  private boolean refreshPending = true;
  /**
   * Set by a HoverButton on mouse press and cleared on release. showDetails checks it so a
   * just-pressed button is not rebuilt away.
   */
  HoverButton hoveredButton = null;

  private JScrollPane accountScroll;
  private JList accountList;
  private JPanel detailPanel;
  private JSplitPane splitPane;
  private JScrollPane detailScroll;
  private JTextPane detailText;
  
  private SendRecvSummaryPanel() {
    super();
    
    initComponents();
    successIcon = new ImageIcon(this.getClass().getResource("/Icons/TaskCheck.gif"));
    warningIcon = new ImageIcon(this.getClass().getResource("/Icons/Warn16.gif"));
    emptyIcon = new ImageIcon(this.getClass().getResource("/Icons/empty16.gif"));
    progressIcon = new ImageIcon(this.getClass().getResource("/Icons/refresh.gif"));
    (new TitledHeader(false, null, 
        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Select_email_account"))).install(accountScroll);
    (new TitledHeader(false, null, 
        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Status_Messages"))).install(detailScroll);
    
    accountList.getSelectionModel().addListSelectionListener(this);
    accountList.setCellRenderer(new IconListCellRenderer());
    
    JPanel closePanel = new JPanel();
    closePanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
    closeButton = new JButton();
    closeButton.setText(LocaleUtils.getString("Resources/LocaleInfo", "Close"));
    closeButton.setActionCommand("CancelAction");  //NOI18N
    closeButton.addActionListener(this);
    closePanel.add(closeButton);
    add(closePanel, BorderLayout.SOUTH);
  }
  
  public static SendRecvSummaryPanel getInstance() {
    return instance;
  }
  
  /**
   * Wraps the shared instance in a non-modal dialog. Hiding on close keeps the panel and its data
   * for the next showing, and registering the instance as component listener lets componentShown
   * run any deferred refresh.
   */
  public static BaseDialog createDialog(Frame owner) {
    BaseDialog dialog = new BaseDialog(owner, false);
    dialog.setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Send/Recv_Summary"));
    dialog.getContentPane().setLayout(new BorderLayout());
    dialog.getContentPane().add(instance, BorderLayout.CENTER);
    dialog.setCloseOnEscape(true);
    dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    DialogUtils.position(dialog, true, true);
    dialog.addComponentListener(instance);
    return dialog;
  }
  
  /**
   * Drops all entries and rows. updating is raised around setListData so the selection change it
   * causes does not trigger run.
   */
  public static void clearSummary() {
    accountEntries = new AccountEntry[0];
    instance.folderStatuses = new IconListItem[0];
    instance.updating = true;
    instance.accountList.setListData(instance.folderStatuses);
    instance.updating = false;
  }
  
  /**
   * An entry whose account equals an incoming account is reused, keeping its folder history, and
   * gets the new account object. Entries for accounts no longer passed are dropped. Example:
   * entries [A, B] and accounts [B, C] give [B with its folders, new C]. findAccountEntry locks
   * accountLock again here, which Java monitors allow.
   */
  public static void setAccounts(EmailAccount[] accounts) {
    synchronized(accountLock) {
      AccountEntry[] newEntries = new AccountEntry[accounts.length];
      for (int i = 0; i < newEntries.length; i++) {
        AccountEntry entry = findAccountEntry(accounts[i]);
        if (entry == null) {
          newEntries[i] = new AccountEntry(accounts[i]);
        }
        else {
          newEntries[i] = entry;
          newEntries[i].account = accounts[i];
        }
      }
      accountEntries = newEntries;
    }
    // Rows are rebuilt with the empty icon in the same order as the entries, which keeps the
    // row-to-entry index match.
    instance.folderStatuses = new IconListItem[accounts.length];
    for (int i = 0; i < instance.folderStatuses.length; i++) {
      instance.folderStatuses[i] = new IconListItem(instance.emptyIcon, accounts[i]);
    }
    instance.accountList.setListData(instance.folderStatuses);
    if (accounts.length > 0) {
      // Selecting row 0 fires valueChanged while updating is false, so this leads to run and a
      // first rendering.
      instance.accountList.setSelectedIndex(0);
    }
  }
  
  /**
   * Row i is selected for entry i, relying on the matching order. The selection change then
   * reaches run through valueChanged. An account not found leaves the selection unchanged.
   */
  public static void selectAccount(EmailAccount account) {
    synchronized(accountLock) {
      for (int i = 0; i < accountEntries.length; i++) {
        if (account.equals(accountEntries[i].account)) {
          instance.accountList.setSelectedIndex(i);
          return;
        }
      }
    }
  }
  
  /**
   * A null account clears the folders of every entry. Otherwise only the folder record matching
   * folder is removed from entries whose account equals account, and a null folder removes the
   * record kept for a null folder.
   */
  public static void clearMessages(EmailAccount account, GroupFolderData folder) {
    synchronized(accountLock) {
      for (int i = 0; i < accountEntries.length; i++) {
        if (account == null) {
          synchronized(accountEntries[i].folders) {
            accountEntries[i].folders.clear();
          }
        }
        else if (account.equals(accountEntries[i].account)) {
          accountEntries[i].removeFolder(folder);
        }
      }
    }
    // isShowing is false while the dialog is hidden, so the work waits for componentShown instead
    // of redrawing an unseen panel.
    if (instance.isShowing()) {
      instance.run();
    }
    else {
      instance.refreshPending = true;  // Defer refresh until panel is shown
    }
  }
  
  /**
   * Linear search by equals. Returns null when no entry matches, which makes setProgress and
   * addMessage ignore unknown accounts.
   */
  private static AccountEntry findAccountEntry(EmailAccount account) {
    synchronized(accountLock) {
      for (int i = 0; i < accountEntries.length; i++) {
        if (account.equals(accountEntries[i].account)) {
          return accountEntries[i];
        }
      }
    }
    return null;
  }
  
  /**
   * Performs one refresh that was deferred while hidden and clears the flag, so later showings
   * without new data do no extra work.
   */
  public void componentShown(ComponentEvent e) {
    if (refreshPending) {
      refreshPending = false;
      run();
    }
  }
  
  public void componentMoved(ComponentEvent e) {
  }
  
  public void componentResized(ComponentEvent e) {
  }
  
  public void componentHidden(ComponentEvent e) {
  }
  
  /**
   * The folder record is created on first use through getFolder. done and total are shown as
   * "done/total" by showDetails, and hoverAction becomes the button drawn below the progress line.
   */
  public static void setProgress(EmailAccount account, 
                                 GroupFolderData folder, 
                                 int done, 
                                 int total,
                                 Action hoverAction) {
    
    AccountEntry entry = findAccountEntry(account);
    if (entry == null) {
      return;
    }
    FolderStatus folderStatus = entry.getFolder(folder);
    folderStatus.progressTotal = total;
    folderStatus.progressDone = done;
    folderStatus.progressAction = hoverAction;
    if (instance.isShowing()) {
      instance.run();
    }
    else {
      instance.refreshPending = true;  // Defer refresh until panel is shown
    }
  }
  

  /**
   * Appends a time-stamped message to the folder's list under that list's lock. computeState and
   * showDetails read the list under the same lock.
   */
  public static void addMessage(EmailAccount account, 
                                GroupFolderData folder, 
                                String message, 
                                boolean incoming,
                                boolean error,
                                boolean warning) {
    
    AccountEntry entry = findAccountEntry(account);
    if (entry == null) {
      return;
    }
    FolderStatus folderStatus = entry.getFolder(folder);
    synchronized(folderStatus.messages) {
      folderStatus.messages.add(new StatusMessage(message, incoming, error, warning));
    }
    if (instance.isShowing()) {
      instance.run();
    }
    else {
      instance.refreshPending = true;  // Defer refresh until panel is shown
    }
  }
  /**
   * Implements Runnable so calls from other threads can post this same object with invokeLater and
   * return. The real work only happens on the event dispatch thread.
   */
  public void run() {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this);
      return;
    }
    
    // With no selection, even the row icons are left unchanged until something is selected.
    if (accountList.getSelectedIndex() < 0) {
      // No account selected
      detailText.setText("");
      return;
    }
    // Calculate and display new summary state for all accounts
    for (int i = 0; i < accountList.getModel().getSize(); i++) {
      IconListItem summary = (IconListItem)accountList.getModel().getElementAt(i);
      AccountEntry entry = findAccountEntry((EmailAccount)summary.getValue());
      if (entry != null) {
        SummaryState status = computeState(entry);
        if (status == SummaryState.SUCCESS) {
          summary.setIcon(successIcon);
        }
        else if (status == SummaryState.WARNING) {
          summary.setIcon(warningIcon);
        }
        else if (status == SummaryState.INPROGRESS) {
          summary.setIcon(progressIcon);
        }
        else {
          summary.setIcon(emptyIcon);
        }
      }
    }
    // setListData replaces the model, which clears the selection. The index read just before is
    // restored, and updating keeps those selection changes from re-entering run.
    updating = true;
    int selectedIndex = accountList.getSelectedIndex();
    accountList.setListData(folderStatuses);
    IconListItem selectedAccount = null;
    // The index is also checked against the array length, because the rows may be fewer than
    // before.
    if (selectedIndex != -1 && selectedIndex < folderStatuses.length) {
      accountList.setSelectedIndex(selectedIndex);
      selectedAccount = (IconListItem)accountList.getModel().
        getElementAt(selectedIndex);
    }
    updating = false;
    if (selectedAccount == null) {
      return;
    }
    
    AccountEntry entry = findAccountEntry((EmailAccount)selectedAccount.getValue());
    if (entry != null) {
      showDetails(entry);
    }
  }
  
  /**
   * Reacts only to user selection changes that have settled. Changes made by run or clearSummary
   * are skipped through updating.
   */
  public void valueChanged(ListSelectionEvent e) {
    if (updating || e.getValueIsAdjusting()) {
      return;
    }
    run();
  }
  
  /**
   * First recalculates each folder's flags from its messages. Messages with incoming false set
   * hasOutbound, hasFailure and hasWarning, and incoming ones set hasInbound, hasOutFailure and
   * hasOutWarning. A folder is then NORMAL when empty, WARNING on any error, INPROGRESS when
   * isReceiving or isSending, and SUCCESS otherwise.
   */
  private SummaryState computeState(AccountEntry entry) {
    SummaryState status = SummaryState.NORMAL;
    synchronized(entry.folders) {
      int folderIndex = -1;
      for (FolderStatus folderStatus : (ArrayList<FolderStatus>)entry.folders) {
        SummaryState newStatus = status;
        folderIndex++;
        
        folderStatus.hasWarning = false;
        folderStatus.hasFailure = false;
        folderStatus.hasOutWarning = false;
        folderStatus.hasOutFailure = false;
        folderStatus.hasInbound = false;
        folderStatus.hasOutbound = false;
        int folderSuccessCount = 0;
        boolean isEmpty;
        synchronized(folderStatus.messages) {
          isEmpty = folderStatus.messages.isEmpty();
          for (StatusMessage msg : (ArrayList<StatusMessage>)folderStatus.messages) {
            if (!msg.incoming) {
              folderStatus.hasOutbound = true;
              if (msg.error) {
                folderStatus.hasFailure = true;
              }
              if (msg.warning) {
                folderStatus.hasWarning = true;
              }
            }
            else {
              folderStatus.hasInbound = true;
              if (msg.error) {
                folderStatus.hasOutFailure = true;
              }
              if (msg.warning) {
                folderStatus.hasOutWarning = true;
              }
            }
          }
          // A folder with an outgoing-side warning loses its progress action, so showDetails draws
          // no button for it.
          if (folderStatus.hasWarning) {
            folderStatus.progressAction = null;
          }
        }
        if (isEmpty) {
          folderStatus.state = SummaryState.NORMAL;
        }
        else if (folderStatus.hasFailure || folderStatus.hasOutFailure) {
          folderStatus.state = SummaryState.WARNING;
          // WARNING does not replace an account state already INPROGRESS, and SUCCESS below only
          // replaces NORMAL. INPROGRESS replaces anything, and an empty folder leaves the state as
          // it was.
          if (status != SummaryState.INPROGRESS) {
            newStatus = SummaryState.WARNING;
          }
        }
        else if (folderStatus.isReceiving() || folderStatus.isSending()) {
          folderStatus.state = SummaryState.INPROGRESS;
          newStatus = SummaryState.INPROGRESS;
        }
        else {
          folderStatus.state = SummaryState.SUCCESS;
          if (status == SummaryState.NORMAL) {
            newStatus = SummaryState.SUCCESS;
          }
        }
        
        // Only in-progress folders and the last three in the list affect the account state.
        // Example with three folders that are successful, failed and in progress: NORMAL becomes
        // SUCCESS, then WARNING, then INPROGRESS.
        if (folderStatus.isReceiving()
              || folderStatus.isSending()
              || folderIndex >= entry.folders.size() - 3) {
          
          status = newStatus;
        }
      }
    }
    return status;
  }

  /**
   * Rebuilds the detail text from the folders, using the same selection rule as computeState so
   * the text matches the icon. A new HoverButton is created on every rebuild.
   */
  private void showDetails(AccountEntry entry) {
    if (hoveredButton != null && hoveredButton.isRecentlyPressedFor(entry)) {
      return;  // Keep the current display while its button was just pressed
    }
    Document doc = detailText.getDocument();
    try {
      doc.remove(0, doc.getLength());
      synchronized(entry.folders) {
        int folderIndex = -1;
        for (FolderStatus folderStatus : (ArrayList<FolderStatus>)entry.folders) {
          folderIndex++;
          if (!folderStatus.isReceiving() 
                && !folderStatus.isSending() 
                && folderIndex < entry.folders.size() - 3) {
            
            continue;  // Only display the last 3 folders and those still in progress
          }
          
          synchronized(folderStatus.messages) {
            for (StatusMessage msg : (ArrayList<StatusMessage>)folderStatus.messages) {
              doc.insertString(doc.getLength(),msg.text + '\n', null);
              // When a folder has an error on its incoming-false side, each incoming-false warning
              // message is followed by a failure line naming the account.
              if (!msg.incoming 
                    && msg.warning
                    && folderStatus.hasFailure) {
                
                doc.insertString(doc.getLength(), 
                 LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_receive_from:") 
                     + ' ' + entry.account.toString() 
                     + "\n\n", null);
              }
            }
            if (folderStatus.isReceiving()) {
              // A total of 0 means no count is known, so "..." is shown. Done 3 with total 10
              // shows "3/10".
              if (folderStatus.progressTotal == 0) {
                doc.insertString(doc.getLength(), 
                   LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Processing:") 
                         + " ...\n\n", null);
              }
              else {
                doc.insertString(doc.getLength(), 
                   LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Processing:") + ' ' 
                       + Integer.toString(folderStatus.progressDone)
                       + '/' + Integer.toString(folderStatus.progressTotal)
                       + "\n\n", null);
              }
              if (folderStatus.progressAction != null) {
                HoverButton button = new HoverButton(this, folderStatus.progressAction, entry);
                detailText.insertComponent(button);
                doc.insertString(doc.getLength(), "\n", null);
              }
            }
          }
        }
      }
    }
    catch (Throwable ex) {
      // Any failure while rebuilding, such as BadLocationException from the document, is logged
      // and leaves the text partly built.
      UVCLogger.log(ex, null, true);
    }
  }
  
  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {
    splitPane = new JSplitPane();
    accountScroll = new JScrollPane();
    accountList = new MessageDragHandler();
    detailPanel = new JPanel();
    detailScroll = new JScrollPane();
    detailText = new HtmlUtils();

    // Preferred size 620x350, with the divider at 210 pixels giving the account list that width.
    setPreferredSize(new Dimension(620, 350));
    setLayout(new BorderLayout());

    splitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    splitPane.setDividerLocation(210);
    accountScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    accountScroll.setViewportView(accountList);

    splitPane.setLeftComponent(accountScroll);

    detailPanel.setLayout(new BorderLayout());

    detailText.setEditable(false);
    detailScroll.setViewportView(detailText);

    detailPanel.add(detailScroll, BorderLayout.CENTER);

    splitPane.setRightComponent(detailPanel);

    add(splitPane, BorderLayout.CENTER);

  }

  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand() == "CancelAction") {
      closeDialog();
    }
  }
  
  /**
   * Only hides the enclosing window, and only if it is a JDialog, so the shared instance keeps its
   * data for the next showing.
   */
  public void closeDialog() {
    Window w = Dialogs.getWindow(this);
    if (w instanceof JDialog) {
      w.setVisible(false);
    }
  }
  
}
