/*
 * Runs the encrypted half of a chatline text search on a worker thread for
 * HistoryTableModel.searchMessageIds. It adds the matching ids to the caller's list, then marks
 * the owner's waitCursor done so the waiting caller can merge them.
 */
package app.messenger.ui;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;

class ChatlineSearchTask implements Runnable {
   final int direction;
   final String searchText;
   final String userAddress;
   final ArrayList foundIds;
   final HistoryTableModel owner;

   ChatlineSearchTask(HistoryTableModel model, int direction, String searchText, String userAddress, ArrayList foundIds) {
      this.owner = model;
      this.direction = direction;
      this.searchText = searchText;
      this.userAddress = userAddress;
      this.foundIds = foundIds;
   }

   public void run() {
      // Unlike the foreground call, parameter 0 is 1 here and the search text has no % wrapping.
      RemoteProcedureInterface procedure = this.owner.owner.globalPool.getRemoteProcedure("GV_SearchChatlineHistory_420", 5, null);
      procedure.setRecordReqCount(200);
      procedure.setParamValue(0, (short)1);
      // direction holds the user code given by searchMessageIds, so zero sets parameter 1 to 1.
      if(this.direction == 0) {
         procedure.setParamValue(1, (short)1);
      } else {
         procedure.setParamValue(1, (short)0);
      }

      procedure.setParamValue(2, this.searchText);
      procedure.setParamValue(3, this.direction);
      procedure.setParamValue(4, this.userAddress);
      procedure.executeFindEncrypted(false);

      while(procedure.moveNext()) {
         try {
            int id = procedure.getLong(0);
            this.foundIds.add(Integer.valueOf(id));
         } catch (Throwable e) {
            UVCLogger.logError(e, "GV_SearchChatlineHistory_420: " + e, false);
         }
      }

      procedure.close();
      // Set last so the list is complete before the waiting caller reads it.
      this.owner.waitCursor.setDone(true);
   }
}
