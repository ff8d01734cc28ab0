/*
 * Queries the signed-in user's filter actions (query kind 2, with 100 as an argument) and appends
 * one FilterAction per returned row to the shared list, then marks the callback done. Rows with
 * code 0 are skipped. A row that throws while being read is logged and skipped, and the remaining
 * rows are still read.
 */
package app.messenger.ui;

import rules.FilterAction;
import shared.data.FilterQuery;
import com.uvc.CompletionCallback;
import com.uvc.database.ResultSetInterface;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;

/**
 * loads filter actions for all filters 
 */
class LoadFilterActionsTask implements Runnable {
    final MessageController panel;
    final ArrayList list;
    final CompletionCallback callback;

    LoadFilterActionsTask(MessageController panel, ArrayList list, CompletionCallback callback) {
        this.panel = panel;
        this.list = list;
        this.callback = callback;
    }

    @Override
    public void run() {
        ResultSetInterface rs = new FilterQuery(2,
                panel.session.getUserIDCode(),
                100, panel.application).execute();
        if (rs != null) {
            while (rs.moveNext()) {
                try {
                    int code = rs.getLong(0);
                    int owner = rs.getLong(1);
                    short type = rs.getShort(2);
                    String value = rs.getStringNoNull(3);
                    // Column 4 is read and its value discarded.
                    rs.getShort(4);

                    if (code == 0) {
                        continue;
                    }
                    list.add(new FilterAction(code, owner, type, value));
                } catch (Throwable e) {
                    UVCLogger.logError(e, "SelectUserMessageFilterActions: " + e, false);
                }
            }
            rs.close();
        }
        // Marked done even when the query returned no result set, in which case the list is left
        // unchanged.
        callback.setDone(true);
    }
}
