/*
 * Reloads the history table for a given mode and filter: run() fetches the rows off the Swing
 * thread, and runSwingUpdate() installs them. When the mode differs from the dialog's history
 * type, the table header is swapped for the other mode's header, and that header's saved column
 * layout is restored before the rows are shown.
 */
package app.messenger.ui;

import com.uvc.ui.BackgroundTask;
import com.uvc.services.UserPreferenceDataInterface.StoreType;

import java.util.Date;
import java.util.List;

class HistoryLoadTask implements BackgroundTask
{
    final MessageHistoryDialog owner;
    final int mode;
    final boolean includeAll;
    final boolean includeShared;
    final String searchText;
    boolean changed;
    List rows;

    HistoryLoadTask(MessageHistoryDialog owner, int mode,
                    boolean includeAll, boolean includeShared,
                    String searchText)
    {
        this.owner = owner;
        this.mode = mode;
        this.includeAll = includeAll;
        this.includeShared = includeShared;
        this.searchText = searchText;
    }

    public void run()
    {
        // Computed in run(), before runSwingUpdate uses it. This task does not change historyType
        // itself.
        changed = mode != owner.historyType;
        // Argument order differs from the constructor: includeAll comes before mode.
        rows = owner.tableModel.loadRows(includeAll, mode, includeShared, searchText);
    }

    public void runSwingUpdate()
    {
        if (changed) {
            //clear the old table first
            owner.tableScroll.setViewportView(null);

            if (mode==0) {
                //load new column state after changing mode
                owner.historyTable.setTableHeader(owner.messageHeader);
                // Each mode keeps its column layout in the remote-store user properties under its
                // own key. If the restored layout has no sorted column, column 1 is made visible.
                owner.messageHeader.loadState
                    (owner.userSession.getUserProperties(StoreType.REMOTESTORE), "MessageHistoryColumns"); //$NON-NLS-1$
                if (owner.messageHeader.getSortedColumn() == -1) {
                    owner.messageHeader.setColumnVisible(1, true);
                }
            } else {
                owner.historyTable.setTableHeader(owner.chatlineHeader);
                owner.chatlineHeader.loadState
                    (owner.userSession.getUserProperties(StoreType.REMOTESTORE), "MessageHistoryColumns2"); //$NON-NLS-1$
                if (owner.chatlineHeader.getSortedColumn() == -1) {
                    owner.chatlineHeader.setColumnVisible(1, true);
                }
            }

            owner.tableScroll.setViewportView(owner.historyTable);
            owner.tableScroll.validate();
            // Clears the detail panel so it does not keep showing an item from the previous mode.
            owner.messagePanel.showHistoryMessage(null, "", new Date(), null);
        }

        owner.tableModel.setRows(rows);
        owner.tableModel.fireTableDataChanged();
        owner.setCursor(null);
    }
}
