/*
 * Preference panel for editing the user's message signatures: a signature list with New, Delete,
 * Rename and move buttons, an editor for the selected signature's text, two flag checkboxes and an
 * account table for assigning it. initializeComponents creates both table models, starts
 * LoadSignaturesTask and builds the widgets. Each selection change first writes the editor back
 * into selectedSignature, then loads the new one. doOk flushes the current edit and starts
 * SaveSignaturesTask. selectedSignature, signatureByAccount and accountsToUpdate are shared with
 * the table models and both tasks.
 */
package app.filters.ui;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.TitledSeparator;
import com.uvc.ui.Dialogs;
import com.uvc.ui.CustomPanel;
import com.uvc.ui.BaseTable;
import com.uvc.ui.MessageEditor;
import com.uvc.gui.CellTextField;
import com.uvc.ui.OrientedToolBar;
import com.uvc.ui.ToolBarSpacer;
import com.uvc.gui.ActionFactory;
import com.uvc.gui.CustomButton;
import com.uvc.ui.CustomCheckBox;
import com.uvc.ui.layout.FlowPanelLayout;
import com.uvc.ui.text.ContentFormat;
import com.uvc.gui.icons.IconLoader;
import com.uvc.CompletionCallback;
import com.uvc.mail.EmailAccount;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.utils.LocaleUtils;

import app.data.MessageRuleQuery;
import app.messenger.ui.MessageSignature;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SignaturesPanel extends AbstractPreferencePanel implements ActionListener, ListSelectionListener {

   MessageEditor editor; 
   AbstractApplication application; 
   RefreshScreenInterface refresher; 
   private boolean modified = false; 
   SignatureTableModel signatureModel; 
   AccountTableModel accountModel; 
   /**
    * Accounts passed to the constructor; getAccounts adds the result of clone() on each to the
    * account list.
    */
   private EmailAccount[] accounts; 
   private AccountManager accountSource; 
   /**
    * Accounts last obtained from accountSource; componentShown compares against this list to
    * detect changes.
    */
   private ArrayList extraAccounts; 

   /**
    * Accounts whose database row must be rewritten on save; only the keys are ever read.
    */
   HashMap accountsToUpdate = new HashMap(); 
   /**
    * Maps an account to the signature ticked for it while that signature had id 0, since no id
    * could yet be stored on the account.
    */
   HashMap signatureByAccount = new HashMap(); 
   ResourceBundle bundle = resources.LocaleBundles.getBundle("Resources/Messenger/LocaleInfo"); 

   /**
    * Signature shown in the editor, or null when no row is selected; storeEditedSignature writes
    * into it.
    */
   MessageSignature selectedSignature = null; 
   private JScrollPane signatureScroll; 
   private JButton deleteButton; 
   private JButton downButton; 
   private JButton renameButton; 
   private JButton newButton; 
   private JCheckBox notOnForwardBox; 
   private JCheckBox notOnReplyBox; 
   private JPanel checkboxPanel; 
   private JPanel buttonPanel; 
   private JPanel listPanel; 
   private JScrollPane editorScroll; 
   private JScrollPane listScroll; 
   JTable signatureTable; 
   private JTable accountTable; 
   private JToolBar toolBar; 
   private JButton upButton; 
   private JPanel moveButtonPanel; 
   private TitledSeparator applyToField;

   public SignaturesPanel(AbstractApplication application, EmailAccount[] accounts, RefreshScreenInterface refresher) {
      this.application = application;
      this.refresher = refresher;
      this.accounts = accounts;
   }

   public void setAccountSource(AccountManager accountSource) {
      this.accountSource = accountSource;
   }

   ArrayList getSignatures() {
      // Before initialization the model does not exist, so signatures are read from the database;
      // afterwards the model's list is returned, including unsaved edits.
      return this.bInitialized?this.signatureModel.signatures:this.loadSignatures();
   }

   final ArrayList loadSignatures() {
      // Returns an empty list when the query yields no result set; rows that fromResultSet turns
      // into null are skipped.
      ArrayList signatures = new ArrayList();
      ResultSetInterface resultSet = (new MessageRuleQuery(0, this.application.getGlobalPool().getUserIDCode(), this.application)).execute();
      if(resultSet != null) {
         while(resultSet.moveNext()) {
            MessageSignature signature = MessageSignature.fromResultSet(resultSet);
            if(signature != null) {
               signatures.add(signature);
            }
         }

         resultSet.close();
      }

      return signatures;
   }

   final ArrayList getAccounts() {
      ArrayList accountList = new ArrayList(this.accounts.length);

      for(int i = 0; i < this.accounts.length; ++i) {
         accountList.add(this.accounts[i].clone());
      }

      // Extra accounts from accountSource are appended after the constructor's accounts and
      // remembered for componentShown.
      if(this.accountSource != null) {
         this.extraAccounts = this.accountSource.getAccounts();
         accountList.addAll(this.extraAccounts);
      }

      return accountList;
   }

   @Override
   public void componentShown() {
      super.componentShown();
      // Runs only after getAccounts has filled extraAccounts. Example: previous [A, B], current
      // [A, C]: sizes match but C is not contained, so A and B are removed from the model and A
      // and C appended at its end.
      if(this.accountSource != null && this.extraAccounts != null) {
         ArrayList currentAccounts = this.accountSource.getAccounts();
         boolean changed = false;
         if(currentAccounts.size() == this.extraAccounts.size()) {
            Iterator iterator = currentAccounts.iterator();

            while(iterator.hasNext()) {
               EmailAccount account = (EmailAccount)iterator.next();
               if(!this.extraAccounts.contains(account)) {
                  changed = true;
                  break;
               }
            }
         } else {
            changed = true;
         }

         if(changed) {
            this.accountModel.accounts.removeAll(this.extraAccounts);
            this.accountModel.accounts.addAll(currentAccounts);
            this.extraAccounts = currentAccounts;
            this.accountModel.fireTableDataChanged();
         }
      }
   }

   protected void initializeComponents() {
      // Models are created before the load task starts because its Swing update assigns their
      // lists; the wait cursor set below is reset by that update.
      this.signatureModel = new SignatureTableModel(this);
      this.accountModel = new AccountTableModel(this);
      this.parentDialog.setCursor(Cursor.getPredefinedCursor(3));
      this.application.getThreadPool().invokeInBackground(new LoadSignaturesTask(this));
      // Widgets must exist before they are configured below; the FlowPanelLayout set next replaces
      // the FlowLayout that buildComponents gives checkboxPanel.
      this.buildComponents();
      this.checkboxPanel.setLayout(new FlowPanelLayout(3, 10, 0));
      this.toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

      this.signatureTable.setModel(this.signatureModel);
      ((BaseTable)this.signatureTable).setColumns(this.signatureModel.columns);
      CellTextField cellField = new CellTextField(this.signatureTable);
      DefaultCellEditor cellEditor = new DefaultCellEditor(cellField);
      // Name cells start editing on a single click instead of the default two.
      cellEditor.setClickCountToStart(1);
      this.signatureTable.getColumnModel().getColumn(0).setCellEditor(cellEditor);
      this.accountTable.setModel(this.accountModel);
      ((BaseTable)this.accountTable).setColumns(this.accountModel.columns);
      ((CustomButton)this.newButton).setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "New", "NewAction", this));
      ((CustomButton)this.deleteButton).setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Delete", "DeleteAction", this));
      ((CustomButton)this.renameButton).setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Rename", "EditAction", this));
      // Up and Down use plain listeners with command strings that actionPerformed compares
      // against.
      this.upButton.setActionCommand("UpAction");
      this.upButton.addActionListener(this);
      this.downButton.setActionCommand("DownAction");
      this.downButton.addActionListener(this);
      // Selection changes drive valueChanged, which loads the chosen signature into the editor.
      this.signatureTable.getSelectionModel().addListSelectionListener(this);
      this.editor = new MessageEditor();
      this.editorScroll.setViewportView(this.editor);
      this.editor.setApplication(this.application);
      this.editor.install(Dialogs.getOwnerWindow(this), this.getRootPane());
      // Editor, account table and checkboxes stay disabled until a signature row is selected.
      this.setEditorEnabled(false);

      Object item;
      Iterator items;
      // The editor's toolbar components are added in the order returned, followed by its extra
      // components.
      for(items = this.editor.getToolBarComponents(false, true).iterator(); items.hasNext(); this.toolBar.add((Component)item)) {
         item = (JComponent)items.next();
      }

      for(items = this.editor.getExtraToolBarComponents(false, false).iterator(); items.hasNext(); this.toolBar.add((Component)item)) {
         item = (JComponent)items.next();
      }

      ToolBarSpacer spacer = new ToolBarSpacer();
      spacer.setOrientation(1);
      this.toolBar.add(spacer, 3);
      this.validate();
   }

   private void setEditorEnabled(boolean enabled) {
      // Keeps account assignment and the flag checkboxes in step with the editor, so they can only
      // change while a signature is selected.
      this.editor.setEnabled(enabled);
      this.accountTable.setEnabled(enabled);
      this.notOnReplyBox.setEnabled(enabled);
      this.notOnForwardBox.setEnabled(enabled);
   }

   private void buildComponents() {
      this.listPanel = new CustomPanel();
      this.editorScroll = new JScrollPane();
      this.toolBar = new OrientedToolBar(3);
      this.listScroll = new JScrollPane();
      this.signatureTable = new BaseTable();
      this.buttonPanel = new CustomPanel();
      this.newButton = new CustomButton();
      this.deleteButton = new CustomButton();
      this.renameButton = new CustomButton();
      this.moveButtonPanel = new CustomPanel();
      this.upButton = new CustomButton();
      this.downButton = new CustomButton();
      this.signatureScroll = new JScrollPane();
      this.accountTable = new BaseTable();
      this.applyToField = new TitledSeparator();
      this.checkboxPanel = new CustomPanel();
      this.notOnReplyBox = new CustomCheckBox();
      this.notOnForwardBox = new CustomCheckBox();
      // A GridBag grid ordered by gridy: the signature list at 7 with the buttons beside it at
      // gridx 1, the separator at 9, the account table at 10, the checkboxes at 12 and the editor
      // at 15. Extra height is shared 0.1, 0.2 and 0.7 between list, accounts and editor.
      this.setLayout(new GridBagLayout());
      this.listPanel.setPreferredSize(new Dimension(50, 50));
      this.listPanel.setLayout(new BorderLayout());
      this.listPanel.add(this.editorScroll, "Center");
      this.toolBar.setFloatable(false);
      this.toolBar.setRollover(true);
      this.listPanel.add(this.toolBar, "North");
      GridBagConstraints editorConstraints = new GridBagConstraints();
      editorConstraints.gridx = 0;
      editorConstraints.gridy = 15;
      // gridwidth 0 is REMAINDER and fill 1 is BOTH, so the editor spans both columns and fills
      // its cell.
      editorConstraints.gridwidth = 0;
      editorConstraints.fill = 1;
      editorConstraints.weightx = 1.0D;
      editorConstraints.weighty = 0.7D;
      editorConstraints.insets = new Insets(5, 10, 10, 10);
      this.add(this.listPanel, editorConstraints);
      this.listScroll.setPreferredSize(new Dimension(25, 25));
      this.listScroll.setViewportView(this.signatureTable);
      GridBagConstraints listConstraints = new GridBagConstraints();
      listConstraints.gridx = 0;
      listConstraints.gridy = 7;
      listConstraints.fill = 1;
      listConstraints.weightx = 1.0D;
      listConstraints.weighty = 0.1D;
      listConstraints.insets = new Insets(20, 10, 0, 0);
      this.add(this.listScroll, listConstraints);
      // Zero rows and one column stack the buttons vertically with 5 pixels between them.
      this.buttonPanel.setLayout(new GridLayout(0, 1, 0, 5));
      this.buttonPanel.add(this.newButton);
      this.buttonPanel.add(this.deleteButton);
      this.buttonPanel.add(this.renameButton);
      this.moveButtonPanel.setLayout(new GridLayout(1, 0));
      this.upButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/arrowup.gif")));
      this.moveButtonPanel.add(this.upButton);
      this.downButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/arrowdown.gif")));
      this.downButton.setHorizontalTextPosition(2);
      this.moveButtonPanel.add(this.downButton);
      this.buttonPanel.add(this.moveButtonPanel);
      GridBagConstraints buttonConstraints = new GridBagConstraints();
      buttonConstraints.gridx = 1;
      buttonConstraints.gridy = 7;
      // Anchor 11 is NORTH, keeping the button stack at the top of its cell.
      buttonConstraints.anchor = 11;
      buttonConstraints.insets = new Insets(20, 5, 0, 10);
      this.add(this.buttonPanel, buttonConstraints);
      this.signatureScroll.setPreferredSize(new Dimension(150, 25));
      this.signatureScroll.setViewportView(this.accountTable);
      GridBagConstraints accountConstraints = new GridBagConstraints();
      accountConstraints.gridx = 0;
      accountConstraints.gridy = 10;
      accountConstraints.fill = 1;
      accountConstraints.weighty = 0.2D;
      // The 60-pixel left inset indents the account table beneath its separator.
      accountConstraints.insets = new Insets(10, 60, 0, 0);
      this.add(this.signatureScroll, accountConstraints);
      this.applyToField.setTitle(this.bundle.getString("Apply_signature_to"));
      GridBagConstraints titleConstraints = new GridBagConstraints();
      titleConstraints.gridx = 0;
      titleConstraints.gridy = 9;
      // fill 2 is HORIZONTAL, stretching the separator across the cell's width only.
      titleConstraints.fill = 2;
      titleConstraints.insets = new Insets(10, 10, 0, 0);
      this.add(this.applyToField, titleConstraints);
      // FlowLayout alignment 3 is LEADING.
      this.checkboxPanel.setLayout(new FlowLayout(3, 10, 0));
      this.notOnReplyBox.setText(this.bundle.getString("SignatureNotOnReply"));
      this.checkboxPanel.add(this.notOnReplyBox);
      this.notOnForwardBox.setText(this.bundle.getString("SignatureNotOnForward"));
      this.checkboxPanel.add(this.notOnForwardBox);
      GridBagConstraints checkboxConstraints = new GridBagConstraints();
      checkboxConstraints.gridx = 0;
      checkboxConstraints.gridy = 12;
      checkboxConstraints.fill = 2;
      checkboxConstraints.insets = new Insets(4, 50, 0, 0);
      this.add(this.checkboxPanel, checkboxConstraints);
   }

   public String getTitle() {
      return this.bundle.getString("Messenger\\Signatures");
   }

   public ImageIcon getIcon(PluggablePanelInterface.IconType type) {
      // Only the large icon is provided; other types get null.
      return type == PluggablePanelInterface.IconType.LARGE?IconLoader.getIcon("SpecialViewMessengerIcon"):null;
   }

   public boolean doOk(boolean closing) {
      // Before initialization nothing was loaded, so there is nothing to save. Always returns
      // true; the save runs in the background and the return does not wait for it.
      if(!this.bInitialized) {
         return true;
      } else {
         this.saveChanges();
         return true;
      }
   }

   private void saveChanges() {
      // Flushes the editor first so the save task sees the latest text and flags.
      if(this.selectedSignature != null) {
         this.storeEditedSignature();
      }

      // Created before the task starts, so the task's setDone always has an object to signal.
      this.saveWaitObj = new CompletionCallback();
      this.application.getThreadPool().invokeInBackground(new SaveSignaturesTask(this));
   }

   public boolean isModified() {
      // Calling this writes the editor's content into selectedSignature first. A pending deletion
      // counts as a change; otherwise the same rule as SaveSignaturesTask.run decides, so true
      // means that task would save at least one signature.
      if(!this.bInitialized) {
         return false;
      } else if(this.signatureModel.deletedSignatures.size() > 0) {
         return true;
      } else {
         if(this.selectedSignature != null) {
            this.storeEditedSignature();
         }

         Iterator iterator = this.signatureModel.signatures.iterator();

         MessageSignature signature;
         do {
            if(!iterator.hasNext()) {
               return false;
            }

            signature = (MessageSignature)iterator.next();
         } while(!signature.isDefault && signature.signatureId != 0 || signature.signatureId == 0 && signature.signatureText.length() == 0);

         return true;
      }
   }

   public boolean isModified(int type) {
      // Returns the modified field only for type 2; every other type gives false.
      return type == 2?this.modified:false;
   }

   // Flag bit 1: not on reply, bit 2: not on forward.
   private void storeEditedSignature() {
      String text = this.editor.getText(8000);
      // Nothing is touched unless the text or either checkbox differs from the stored signature,
      // so merely selecting a row does not mark it.
      if(!text.equals(this.selectedSignature.signatureText) || this.notOnReplyBox.isSelected() != (this.selectedSignature.flags & 1) > 0 || this.notOnForwardBox.isSelected() != (this.selectedSignature.flags & 2) > 0) {
         // -4 clears only the two lowest bits: flags 7 becomes 4, then each ticked box sets its
         // bit again.
         this.selectedSignature.flags &= -4;
         if(this.notOnReplyBox.isSelected()) {
            this.selectedSignature.flags |= 1;
         }

         if(this.notOnForwardBox.isSelected()) {
            this.selectedSignature.flags |= 2;
         }

         this.selectedSignature.signatureText = text;
         // Setting isDefault is what lets SaveSignaturesTask and isModified pick up an edited
         // signature that already has an id.
         this.selectedSignature.isDefault = true;
      }

   }

   final void updateButtonStates() {
      // New needs only an online connection; Delete, Rename, Up and Down also need a selected row.
      boolean enabled = true;
      if(this.signatureTable.getSelectedRow() < 0 || this.application.getGlobalPool().isWorkingOffline()) {
         enabled = false;
      }

      this.newButton.setEnabled(!this.application.getGlobalPool().isWorkingOffline());
      this.deleteButton.setEnabled(enabled);
      this.renameButton.setEnabled(enabled);
      this.upButton.setEnabled(enabled);
      this.downButton.setEnabled(enabled);
   }

   public void valueChanged(ListSelectionEvent event) {
      // Intermediate selection events are ignored.
      if(!event.getValueIsAdjusting()) {
         // selectedSignature still points at the previously selected row here, so its edits are
         // stored before the editor is reloaded.
         if(this.selectedSignature != null) {
            this.storeEditedSignature();
         }

         // The account checkboxes are computed from selectedSignature, so the account table is
         // told to redraw.
         this.accountModel.fireTableDataChanged();
         this.updateButtonStates();
         int selectedRow = this.signatureTable.getSelectedRow();
         if(selectedRow < 0) {
            this.setEditorEnabled(false);
            this.selectedSignature = null;
         } else {
            this.setEditorEnabled(true);
            MessageSignature signature = this.signatureModel.getSignature(selectedRow);
            this.selectedSignature = signature;
            this.editor.setContent(signature.signatureText, null, new ContentFormat());
            this.notOnReplyBox.setSelected((signature.flags & 1) > 0);
            this.notOnForwardBox.setSelected((signature.flags & 2) > 0);
         }
      }

   }

   public void actionPerformed(ActionEvent event) {
      String command = event.getActionCommand();
      // Commands come from the three actions created in initializeComponents and the Up and Down
      // action commands.
      if(command == "NewAction") {
         this.newSignature(event);
      } else if(command == "EditAction") {
         this.editSignature(event);
      } else if(command == "DeleteAction") {
         this.deleteSignature(event);
      } else if(command == "UpAction") {
         this.moveUp(event);
      } else if(command == "DownAction") {
         this.moveDown(event);
      }

   }

   private void editSignature(ActionEvent event) {
      // Starts in-place editing of the name cell, then focuses the editor and selects its text so
      // typing replaces the whole name.
      int selectedRow = this.signatureTable.getSelectedRow();
      if(selectedRow >= 0) {
         this.signatureTable.editCellAt(selectedRow, 0);
         Component editorComponent = this.signatureTable.getEditorComponent();
         editorComponent.requestFocus();
         if(editorComponent instanceof JTextField) {
            ((JTextField)editorComponent).selectAll();
         }

      }
   }

   private void deleteSignature(ActionEvent event) {
      int selectedRow = this.signatureTable.getSelectedRow();
      if(selectedRow >= 0) {
         // Discards an in-progress name edit before the row goes away.
         if(this.signatureTable.isEditing()) {
            this.signatureTable.getCellEditor().cancelCellEditing();
         }

         // Only a signature with an id asks for confirmation; the listener keeps selectedRow and
         // removes it when the dialog reports 0 or 100. One with id 0 is removed at once by
         // calling the listener with result 100.
         if(this.signatureModel.getSignature(selectedRow).signatureId != 0) {
            Dialogs.showOptionDialog(this, this.bundle.getString("DeleteSignatureWarning"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 0, 3, 0, new DeleteSignatureListener(this, selectedRow), true);
         } else {
            (new DeleteSignatureListener(this, selectedRow)).onResult(0, 100);
         }

      }
   }

   private void newSignature(ActionEvent event) {
      // Commits an in-progress name edit before the new row is added.
      if(this.signatureTable.isEditing()) {
         this.signatureTable.getCellEditor().stopCellEditing();
      }

      this.signatureModel.addSignature();
   }

   private void moveDown(ActionEvent event) {
      int selectedRow = this.signatureTable.getSelectedRow();
      // Only a row other than the last can move down. Example: with 5 rows, row 3 swaps with row
      // 4; row 4 stays put.
      if(selectedRow >= 0 && selectedRow < this.signatureModel.getRowCount() - 1) {
         if(this.signatureTable.isEditing()) {
            this.signatureTable.getCellEditor().cancelCellEditing();
         }

         this.signatureModel.swapRows(selectedRow, selectedRow + 1);
         this.signatureModel.fireTableRowsUpdated(selectedRow, selectedRow + 1);
         // Selecting the moved row keeps it highlighted and fires valueChanged, which stores edits
         // and reloads the same signature.
         this.signatureTable.getSelectionModel().setSelectionInterval(selectedRow + 1, selectedRow + 1);
      }
   }

   private void moveUp(ActionEvent event) {
      int selectedRow = this.signatureTable.getSelectedRow();
      // Row 0 cannot move up; any other row swaps with the one above it.
      if(selectedRow > 0) {
         if(this.signatureTable.isEditing()) {
            this.signatureTable.getCellEditor().cancelCellEditing();
         }

         this.signatureModel.swapRows(selectedRow, selectedRow - 1);
         this.signatureModel.fireTableRowsUpdated(selectedRow - 1, selectedRow);
         this.signatureTable.getSelectionModel().setSelectionInterval(selectedRow - 1, selectedRow - 1);
      }
   }
}
