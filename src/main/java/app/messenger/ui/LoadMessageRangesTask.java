/*
 * Reads the message-filter and group folders from settings into the controller, stores the latest
 * lastLoaded date among the filter folders, and attaches each filter action in list to the filter
 * folder whose code equals the action's owner code. callback1 is given a longer wait before
 * linking, and callback2 is marked done at the end. list is read once here, so it must already
 * hold the actions when run starts.
 */
package app.messenger.ui;

import rules.FilterAction;
import rules.FilterType;
import com.uvc.CompletionCallback;

import java.util.ArrayList;
import java.util.Date;

/**
 * loads the filter folders and links the filter actions to them
 */
 
class LoadMessageRangesTask implements Runnable {
    final MessageController panel;
    final CompletionCallback callback1;
    final ArrayList list;
    final CompletionCallback callback2;

    LoadMessageRangesTask(MessageController panel, CompletionCallback callback1, ArrayList list, CompletionCallback callback2) {
        this.panel = panel;
        this.callback1 = callback1;
        this.list = list;
        this.callback2 = callback2;
    }

    @Override
    public void run() {
        panel.folderInfos = panel.settings.getFoldersOfType(FilterType.MESSAGE_FILTER);
        panel.otherFolders = panel.settings.getFoldersOfType(FilterType.GROUP_FOLDER);

        //find latest date
        Date latestDate = null;
        for (int i = 0; i < panel.folderInfos.length; i++) {
            // With no filter folders, latestDate stays null.
            if (latestDate == null ||
                    latestDate.before(panel.folderInfos[i].lastLoaded)) {
                latestDate = panel.folderInfos[i].lastLoaded;
            }
        }
        panel.latestDate = latestDate;
        //update timeout
        callback1.waitFor(5000 * 9);
        //link filters to filter folders
        for (int i = 0; i < panel.folderInfos.length; i++) {
            // A fresh list per folder means repeated runs don't attach the same action twice.
            panel.folderInfos[i].actions = new ArrayList();
            for(FilterAction j : (ArrayList<FilterAction>)list) {
                // An action whose owner code matches no filter folder is not attached anywhere.
                if (j.ownerCode == panel.folderInfos[i].code) {
                    panel.folderInfos[i].actions.add(j);
                }
            }
        }
        callback2.setDone(true);
    }
}
