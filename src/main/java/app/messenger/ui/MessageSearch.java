package app.messenger.ui;

import app.messenger.AppController;
import com.uvc.CompletionCallback;
import com.uvc.core.AbstractApplication;
import com.uvc.ui.BackgroundTask;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Core code to orchestrate the message search, pulling results from both local and
 * remote
 */
public class MessageSearch implements BackgroundTask {
    /**
     * Runs a local and a remote search task in parallel and merges their message ids into
     * matchIds. The set is live: search() returns it and reset() clears it.
     */
    AbstractApplication application;
    GlobalPoolInterface globalPool;
    int defaultPrivateKey;
    AppController userDirectory;
    private boolean waitForResults;
    HashSet matchIds = new HashSet();
    CompletionCallback localDone = new CompletionCallback();
    CompletionCallback remoteDone = new CompletionCallback();
    boolean enabled = true;
    boolean hasRemoteResults = false;
    boolean hasLocalResults = false;
    boolean remoteReady = false;
    boolean partialResults = false;
    boolean timedOut = false;
    boolean tookTooLong = false;
    boolean searching = false;

    /**
     * Constructor
     * @param app
     */
    MessageSearch(AbstractApplication app, AppController userDirectory,int pk, boolean wait) {
        this.application = app;
        this.globalPool = app.getGlobalPool();
        this.defaultPrivateKey = pk;
        this.userDirectory = userDirectory;
        this.waitForResults = wait;
    }

    /**
     * Determine if a message id is a match
     * @param msgDBCode id of message
     * @return true if it is in the matchset
     */
    boolean isMatch(Integer msgDBCode) {
        return matchIds.contains(msgDBCode);
    }

    /**
     * Reset state - clear results
     */
    void reset() {
        matchIds.clear();
        this.localDone.setDone(false);
        this.remoteDone.setDone(false);
        this.partialResults = false;
        this.remoteReady = false;
        this.hasLocalResults = false;
        this.hasRemoteResults = false;
        this.searching = false;
        this.tookTooLong = false;
        this.timedOut = false;
    }

    /**
     * Part 1 of search - find results
     * @param sortFilter type of search
     * @param datePeriod date period code
     * @param searchString text to look up
     * @param folders array of folders to search within
     * @param unreadFolders additional folder list
     * @param includeBody whether the body should be searched
     * @param includeAttachments whether attachment names should be included
     * @param includeRecipients whether recipients should be included
     * @param sqlSearchString pattern used to match message text
     * @return collection of database ids of messages that match
     */
    HashSet search(int sortFilter, int datePeriod, String searchString,
                   FolderNode[] folders, ArrayList unreadFolders,
                   boolean includeBody, boolean includeAttachments,
                   boolean includeRecipients, String sqlSearchString) {
        // each search starts from no results
        reset();
        ArrayList searchResults = new ArrayList();
        this.searching = true;
        if (unreadFolders != null || folders != null) {
            // Both tasks share searchResults. UserMessageSearchTask appends to it, and
            // RemoteMessageSearchTask merges it into matchIds.
            this.application.getThreadPool().invokeInBackground(new UserMessageSearchTask(this,
                    folders, unreadFolders, sortFilter, datePeriod,
                    searchString, sqlSearchString, searchResults));
        } else {
            // With no folder lists the local task never starts. remoteDone is set here so
            // RemoteMessageSearchTask does not wait its full 30 seconds.
            remoteDone.setDone(true);
        }
        this.application.getThreadPool().invokeInBackground(new RemoteMessageSearchTask(this,
                folders, unreadFolders, sortFilter, datePeriod,
                searchString, includeBody, includeAttachments,
                includeRecipients, sqlSearchString, searchResults));


        if (waitForResults) {
            // localDone is signalled by RemoteMessageSearchTask after the merge. After 30 seconds,
            // an empty set is returned.
            if (!this.localDone.waitFor(30000)) {
                return new HashSet(0);
            }
        } else if (!localDone.waitFor(10000)) {
            this.tookTooLong = true;
            UVCLogger.logAtLevel(UVCLogger.WARNING, "Search taking too long. returning partial results.");
            // This runs again in the background, and run() keeps waiting for the merge. The caller
            // gets an empty set for now; matchIds fills later.
            application.getThreadPool().invokeInBackground(this);

            return new HashSet(0);
        }

        return matchIds;
    }

    /**
     * Phase 2 - handle fallout
     */
    public void run() {
        // A second timeout here suppresses the view refresh in runSwingUpdate.
        if (!localDone.waitFor(30000)) {
            timedOut = true;
        }
        searching = false;
    }

    /**
     * Update view with changes
     */
    public void runSwingUpdate() {
        // timedOut is also set when the remote query returns no result set.
        if (!timedOut) {
            userDirectory.refreshScreen(com.uvc.core.RefreshScreenInterface.RefreshType.NORMAL, null);
        }
    }
}
