/*
 * Loads the rows for a folder node in the background and shows them on the UI thread. For the
 * search folder, run searches message ids with the text wrapped as a LIKE pattern, fetches those
 * messages in one query and keeps the visible ones. For any other folder, the message table
 * supplies the rows and collects messages that still need processing into pending. runSwingUpdate
 * rebuilds the grid only when refresh is set and the target is still the current folder, then
 * restores or picks a selection. In both branches it hands the pending messages to
 * processMessages.
 */
package app.messenger.ui;

import app.data.MessageQuery;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.data.UserInfoData;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.BackgroundTask;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * loads all messages for a folder,
 * then displays them
 */
class MessageListLoader implements BackgroundTask {
    final MessageController panel;
    final FolderNode target;
    final boolean refresh;
    final boolean visible;
    final boolean silent;
    final boolean showAll;
    final int scrollMode;
    /**
     * Stays null until run fills it; runSwingUpdate treats null as an error and shows no rows.
     */
    List results;
    /**
     * Filled only by the message table on the non-search path; the search path leaves it empty.
     */
    ArrayList pending;

    MessageListLoader(MessageController panel, FolderNode target, boolean refresh, boolean visible, boolean silent, boolean showAll, int scrollMode) {
        this.panel = panel;
        this.target = target;
        this.refresh = refresh;
        this.visible = visible;
        this.silent = silent;
        this.showAll = showAll;
        this.scrollMode = scrollMode;
        this.pending = new ArrayList();
    }

    @Override
    public void run() {
        // Waits on the presence callback, with 30000 as the limit, before any query runs.
        panel.presence.waitFor(30000);
        if (target == panel.searchFolder) {
            int userCode = panel.getCurrentUser().getUserCode();
            // The search text is wrapped as a LIKE pattern so it matches anywhere, e.g. "abc"
            // becomes "%abc%". The scope "this folder" searches only the folder shown before.
            FolderNode[] scope = panel.fullTextSearch || panel.searchScope == null ? null : new FolderNode[]{panel.searchScope};
            HashSet ids = panel.getMessageSearch().search(userCode, 0, null, scope, null, true, true, true, "%" + panel.searchText + "%");
            // The ids are joined with commas, so {3, 7} becomes "3,7"; an empty set gives an empty
            // string.
            StringBuilder s = new StringBuilder();
            for (Integer i : (HashSet<Integer>) ids) {
                if (s.length() > 0) {
                    s.append(',');
                }
                s.append(i);
            }
            results = new ArrayList();
            ResultSetInterface rs = new MessageQuery(4, 0, userCode, s.toString(), panel.application).execute();
            if (rs != null) {
                while (rs.moveNext()) {
                    // Rows that fail the visibility check for the messenger module are dropped.
                    MessageData m = MessageData.fromDbRow(rs, null, userCode, 1, null);
                    if (panel.isVisible(ModuleType.MESSENGER, m)) {
                        results.add(new MessageRowStyle(m, null));
                    }
                }
                rs.close();
            }
            panel.searchFolder.setItems((ArrayList)results);
        } else {
            // The refresh flag is passed as true only if the folder has links, the view mode is
            // not 1, or the table already has rows. For example, mode 1 with an empty table and no
            // links passes false.
            results = panel.messageTable.getMessagesForFolder(target, pending, refresh && (target.folderLinks != null || panel.viewMode != 1 || panel.messageTable.getRowCount() > 0), visible);
        }
        // User icons are updated only on a refresh that is not silent. The folder's owner is added
        // only if found, while the folder itself is always added.
        if (refresh && !silent) {
            ArrayList<UserInfoData> users = new ArrayList<UserInfoData>();
            ArrayList folderOwners = new ArrayList();
            UserInfoData newOwner = panel.findUser(target.getFolderData().getUserCode());
            if (newOwner != null) {
                users.add(newOwner);
            }
            folderOwners.add(target.getFolderData());
            panel.updateUserIcons(users, folderOwners, true);
        }

    }

    @Override
    public void runSwingUpdate() {
        if (results == null) {
            //error happened
            results = new ArrayList(0);
        }
        // The current folder may have changed while loading; stale results are then not put into
        // the table.
        if (refresh && panel.currentFolder == target) {
            panel.loadingPanel.setVisible(visible);
            panel.filterButton.setVisible(visible && panel.filterVisible);
            panel.messageTable.setRows(results);
            panel.messageGrid.configure(panel.scrollPane, silent && showAll);
            // The controller stops listening while the selection is cleared and the data reloaded,
            // so the rebuild fires no selection events at it; it listens again below.
            panel.messageGrid.getSelectionModel().removeListSelectionListener(panel);
            panel.messageGrid.clearSelection();
            panel.messageTable.fireTableDataChanged();
            if (!silent) {
                panel.messageGrid.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
            }
            panel.messageGrid.getSelectionModel().addListSelectionListener(panel);
            //select the rows whose message matches the folder's stored code
            boolean selected = false;
            // Code 0 means no stored message. Every row whose message matches is selected, not
            // only the first.
            if (panel.currentFolder.code != 0) {
                int index = 0;
                List<MessageRowStyle> rows = panel.messageTable.getRows();
                for(MessageRowStyle v : rows) {
                    if (v.message.getDBCode() == panel.currentFolder.code) {
                        selected = true;
                        panel.selectRow(index);
                    }
                    index++;
                }
            }
            if (panel.messageTable.getRowCount() == 0) {
                panel.showEmpty();
            } else if (!selected) {
                // With no match, the last row is selected when the table is sorted ascending on
                // column 6, otherwise the first. For example, 10 rows ascending on column 6
                // selects row 9.
                panel.selectRow(panel.messageTable.getSortColumn() == 6 
                        && panel.messageTable.isAscending() ? panel.messageTable.getRowCount() - 1 : 0);
            }
            panel.updateToolbar(panel.currentFolder);
            panel.updateStatus();
            
            // Pending messages are processed only after the grid has been rebuilt and selected.
            if (!pending.isEmpty()) {
                panel.processMessages((MessageData[]) pending.toArray(new MessageData[pending.size()]), target);
            }
            panel.setCursor(null);
            panel.busyIndicator.setVisible(false);
            panel.scrollPane.getViewport().setScrollMode(scrollMode);
        } else { //not current folder
            panel.updateToolbar(target);
            // For a folder that isn't current, only a type 1 folder with folder code 0 updates the
            // view.
            if (target.getFolderData().getType() == 1) {
                if (target.getFolderData().getFolderCode() == 0) {
                    panel.updateView(false);
                }
            }
            if (!pending.isEmpty()) { 
                panel.processMessages((MessageData[]) pending.toArray(new MessageData[pending.size()]), target);
            }
        }
    }
}
