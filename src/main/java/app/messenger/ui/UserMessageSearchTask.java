/*
 * Searches the local records in the background. Each body read from a BaseQuery row is decrypted
 * and kept only when it matches the search pattern. Matching ids go into the resultIds list shared
 * with RemoteMessageSearchTask, which waits on owner.remoteDone. This task always sets remoteDone
 * once its scan has finished or its query returned nothing.
 */
package app.messenger.ui;

import com.uvc.data.UserInfoData;
import com.uvc.database.DatabaseUtils;
import com.uvc.database.ResultSetInterface;
import com.uvc.utils.UVCLogger;

import app.data.MessageQuery;
import common.data.BaseQuery;
import security.cipher.MessageCipher;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Responsible for searching local cached/results
 */
class UserMessageSearchTask implements Runnable {
    final FolderNode[] folders;
    final ArrayList filterList;
    final int searchScope;
    final int searchFolderCode;
    final String searchText;
    final String searchPattern;
    /**
     * Shared with RemoteMessageSearchTask, which adds it to owner.matchIds after this task signals
     * remoteDone.
     */
    final ArrayList resultIds;
    final MessageSearch owner;

    UserMessageSearchTask(final MessageSearch messageSearch,
                          FolderNode[] folders, ArrayList filterList,
                          int searchScope, int searchFolderCode,
                          String searchText, String searchPattern, ArrayList resultIds) {
        this.owner = messageSearch;
        this.folders = folders;
        this.filterList = filterList;
        this.searchScope = searchScope;
        this.searchFolderCode = searchFolderCode;
        this.searchText = searchText;
        this.searchPattern = searchPattern;
        this.resultIds = resultIds;
    }

    public void run() {
        ResultSetInterface rsi = new MessageQuery(2,
                folders, filterList,
                searchScope, searchFolderCode,
                searchText, true, false, false, searchPattern, true, owner.application).openResultSet();

        if (rsi != null) {
            // compile the filter if searching body
            Pattern searchPattern = DatabaseUtils.getLikePatternHandler(this.searchPattern);
            while (rsi.moveNext()) {
                try {
                    int msgDBCode = rsi.getLong(0);
                    // BaseQuery rows supply a sender code in column 1 and an encrypted body in
                    // column 3. Other users' messages use that user's private key when the user is
                    // found, and the default key otherwise. A null body, before or after
                    // decryption, drops the row. matches requires the whole body to fit the
                    // pattern. Rows of any other result type are added without this check.
                    if (rsi instanceof BaseQuery) {
                        // decrypt the body for local records
                        int srcUser = rsi.getLong(1);
                        String body = rsi.getString(3);
                        if (body != null) {
                            int pk = owner.defaultPrivateKey;
                            if (srcUser != owner.globalPool.getUserIDCode()) {
                                UserInfoData otherUser = owner.userDirectory.getUserInfoDataFromCode(srcUser, null);
                                if (otherUser != null) {
                                    pk = otherUser.getPrivateKey();
                                }

                            }
                            body = MessageCipher.decrypt(body, srcUser, pk, 128);
                            if (body != null && searchPattern.matcher(body).matches()) {
                                this.resultIds.add(msgDBCode);
                            }
                        }
                    } else {
                        //dont need to double check remote results. easier for local
                        this.resultIds.add(msgDBCode);
                    }
                } catch (Throwable t) {
                    //protective catch - handling each iteration independently
                    //log and move on on failure
                    UVCLogger.logException(t, "SearchUserMessages: " + t, true);
                }
            }
            rsi.close();
        }
        // Signalled even when the query returned nothing, so the remote task stops waiting without
        // reaching its 30-second limit.
        owner.remoteDone.setDone(true);
    }
}
