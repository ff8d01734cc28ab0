/*
 * Applies a field change to a set of messages as an undoable background edit; only action 150,
 * which writes categoryLinks, is handled. The constructor can show a wait cursor. run calls
 * execute, which saves the old values when undo is recorded and then writes the new ones through
 * MessageQuery.updateField. runSwingUpdate cancels any grid cell edit, pushes the values into
 * messages, open windows, folder rows and the visible table, and clears the cursor. Undo and redo
 * queue fresh copies of the edit on the thread pool, and those copies do not record undo.
 */
package app.messenger.ui;

import com.uvc.services.WindowInterface;
import com.uvc.utils.LocaleUtils;

import java.awt.Cursor;
import java.util.ArrayList;

import javax.swing.undo.AbstractUndoableEdit;

import app.data.MessageQuery;
import com.uvc.ui.BackgroundTask;

class CategoryEdit
  extends AbstractUndoableEdit
  implements BackgroundTask
{
  final MessageController view;
  
  private MessageData[] messages;
  
  private String[] values;
  
  /**
   * Filled by execute only when recordUndo is set; undo replays these values.
   */
  private String[] oldValues;
  
  private int action;
  
  private boolean recordUndo;
  
  private boolean showWaitCursor;
  
  /**
   * Set by execute from the database update result; runSwingUpdate applies values to the UI only
   * when this is true.
   */
  private boolean succeeded = false;
  
  CategoryEdit(MessageController controller, MessageData[] messages, String[] values, int action, boolean recordUndo, boolean showWaitCursor)
  {
    view = controller;
    
    this.messages = messages;
    this.values = values;
    this.action = action;
    this.recordUndo = recordUndo;
    this.showWaitCursor = showWaitCursor;
    if (showWaitCursor)
    {
      // 3 is Cursor.WAIT_CURSOR; runSwingUpdate resets the cursor with setCursor(null) when
      // showWaitCursor is set.
      int cursorType = 3;
      controller.setCursor(Cursor.getPredefinedCursor(cursorType));
    }
  }
  
  public void run()
  {
    execute();
  }
  
  final boolean execute()
  {
    // The snapshot is taken before updateField overwrites the field, and it reads messages[i] for
    // each index of values. Entries stay null for any action other than 150.
    if (recordUndo)
    {
      oldValues = new String[values.length];
      for (int i = 0; i < oldValues.length; i++)
      {
        switch (action)
        {
        case 150: 
          oldValues[i] = messages[i].categoryLinks;
        }
      }
    }
    succeeded = MessageQuery.updateField(view.currentUser, action, messages, values, true);
    
    return succeeded;
  }
  
  public void runSwingUpdate()
  {
    // Any open cell editor is cancelled before the rows beneath it change.
    if (view.messageGrid.isEditing()) {
      view.messageGrid.getCellEditor().cancelCellEditing();
    }
    if (succeeded) {
      applyValues(messages, values, action);
    }
    if (showWaitCursor) {
      view.setCursor(null);
    }
  }
  
  private void applyValues(MessageData[] targets, String[] newValues, int fieldAction)
  {
    // The edit reaches the undo manager only after a successful update, so a failed write leaves
    // nothing to undo.
    if (recordUndo) {
      view.application.getUndoManager().addEdit(this);
    }
    // The change is reported once, using the folder code of the first target only.
    view.notifyFolderChanged(1, 0, targets[0].getFolderUserCode());
    for (int index = 0; index < targets.length; index++)
    {
      // Resolves the controller's own instance of the message, so the new value lands on the
      // object the UI holds.
      MessageData message = view.findMessage(targets[index]);
      switch (fieldAction)
      {
      case 150: 
        message.categoryLinks = newValues[index];
      }
      Object rows;
      WindowInterface window;
      if ((window = view.findMessageWindow(message)) != null)
      {
        ((MessageDetailPanel)window.getDetailPanel()).applyFieldChange(fieldAction, newValues[index]);
      }
      FolderNode[] folders;
      int folderCount = (folders = view.getFoldersContaining(message)).length;
      for (int folderIndex = 0; folderIndex < folderCount; folderIndex++)
      {
        FolderNode folder;
        // Each folder's item list is read under that folder's lock; the matching row drops its
        // cached rendering so it redraws with the new value.
        synchronized (folder = folders[folderIndex])
        {
          rows = folder.getItems();
          int rowIndex;
          if ((rowIndex = MessageController.indexOfMessage((ArrayList)rows, message)) != -1) {
            ((MessageRowStyle)((ArrayList)rows).get(rowIndex)).clearCache();
          }
        }
      }
      // The visible table is updated when all messages are shown, when the filter has criteria, or
      // when the filter matches the message.
      if ((view.currentFilter == view.allMessagesFilter) || (view.currentFilter.criteria != null) || (view.currentFilter.matches(message)))
      {
        rows = view.tableModel.getRows();
        int rowIndex;
        if ((rowIndex = MessageController.indexOfMessage((ArrayList)rows, message)) != -1)
        {
          MessageRowStyle row = (MessageRowStyle)((ArrayList)rows).get(rowIndex);
          // The table row may wrap a different instance of the same message; categoryLinks is
          // copied onto it so it shows the new value.
          if (row.message != message) {
            row.message.categoryLinks = message.categoryLinks;
          }
          row.clearCache();
          view.tableModel.fireTableRowsUpdated(rowIndex, rowIndex);
        }
      }
      if (message == view.previewedMessage) {
        view.refreshPreview(true);
      }
    }
  }
  
  @Override
  public void undo()
  {
    // super.undo checks and flips the undoable state, throwing CannotUndoException if undo is not
    // allowed. Only then is the reversing edit queued, and because it passes recordUndo false it
    // adds no new undo entry.
    super.undo();
    view.application.getThreadPool().invokeInBackground(new CategoryEdit(view, messages, oldValues, action, false, showWaitCursor));
  }
  
  @Override
  public void redo()
  {
    super.redo();
    view.application.getThreadPool().invokeInBackground(new CategoryEdit(view, messages, values, action, false, showWaitCursor));
  }
  
  @Override
  public String getPresentationName()
  {
    String title = "";
    String subject = (messages != null) && (messages[0] != null) ? "\"" + messages[0].toString() + "\"" : "";
    String bundle;
    switch (action)
    {
    case 150: 
      // The title is the localized Categories label followed by the quoted first message; for any
      // other action the title stays empty.
      bundle = "Resources/MainPackage/LocaleInfo";title = LocaleUtils.getString(bundle, "Categories") + " " + subject;
      break;
    }
    // Long titles are cut: a 60-character title becomes its first 50 characters plus an ellipsis,
    // 53 in all.
    if (title.length() > 50) {
      title = title.substring(0, 50) + "...";
    }
    return title;
  }
}
