/*
 * Runs the message query in the background and collects the id in column 0 of each row. It then
 * waits up to 30 seconds for remoteDone, which the local search task signals. It merges its own
 * ids and the shared extraIds list into owner.matchIds, and finally sets localDone, which
 * MessageSearch.search waits on.
 */
package app.messenger.ui;

import app.data.MessageQuery;
import com.uvc.database.ResultSetInterface;
import com.uvc.utils.UVCLogger;

import common.data.BaseQuery;

import java.util.ArrayList;

/**
 * Task to find remote matches in the background
 */
class RemoteMessageSearchTask implements Runnable {
    final FolderNode[] folders;
    final ArrayList filterList;
    final int searchScope;
    final int searchFolderCode;
    final String searchText;
    final boolean includeBody;
    final boolean includeAttachments;
    final boolean includeRemote;
    final String sortOrder;
    /**
     * The same list the local search task fills, so merging it here brings in the local matches.
     */
    final ArrayList extraIds;
    final MessageSearch owner;

    RemoteMessageSearchTask(final MessageSearch messageSearch,
                            FolderNode[] folders, ArrayList filterList,
                            int searchScope, int searchFolderCode,
                            String searchText,
                            boolean includeBody, boolean includeAttachments,
                            boolean includeRemote, String sortOrder,
                            ArrayList extraIds) {
        this.owner = messageSearch;
        this.folders = folders;
        this.filterList = filterList;
        this.searchScope = searchScope;
        this.searchFolderCode = searchFolderCode;
        this.searchText = searchText;
        this.includeBody = includeBody;
        this.includeAttachments = includeAttachments;
        this.includeRemote = includeRemote;
        this.sortOrder = sortOrder;
        this.extraIds = extraIds;
    }

    public void run() {
        ArrayList results = new ArrayList();
        MessageQuery query = new MessageQuery(2,
                folders, filterList,
                searchScope, searchFolderCode,
                searchText, includeBody, includeAttachments,
                includeRemote, sortOrder, false, owner.application);
        ResultSetInterface rsi = query.openResultSet();
        if (rsi != null) {
            //if there is any chance of remote results this will be correct 
            if (query.remoteResults || rsi instanceof BaseQuery) {
                owner.hasRemoteResults = true;
                owner.remoteReady = true;
                owner.hasLocalResults = true;
                owner.partialResults = query.partialFlag;
            }
            while (rsi.moveNext()) {
                try {
                    // A failing row is logged and skipped, so one bad row does not end the scan.
                    results.add(rsi.getLong(0));
                } catch (Throwable t) {
                    //protective catch - handling each iteration independently
                    //log and move on on failure
                    UVCLogger.logException(t, "SearchUserMessages: " + t, true);
                }
            }
            rsi.close();
        } else {
            // A null result set only marks the owner as timed out; the task still waits, merges
            // and signals below.
            this.owner.timedOut = true;
        }

        //wait for the other search task
        owner.remoteDone.waitFor(30000);

        //merge all results
        owner.matchIds.addAll(results);
        owner.matchIds.addAll(this.extraIds);

        owner.searching = false;
        // localDone is set after the merge, so a caller woken by it sees the combined matchIds.
        owner.localDone.setDone(true);
    }
}
