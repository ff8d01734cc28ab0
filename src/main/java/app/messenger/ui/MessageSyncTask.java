/*
 * Serves both as a sync callback for one account folder and as a background task that pushes a
 * flagged or marked state for one message. As a callback it starts a batch sync when new messages
 * arrive and drops deferred messages reported as removed. As a task, run looks up the message in
 * the folder and updates its flags, and runSwingUpdate afterwards refreshes it in the view.
 * runSwingUpdate does nothing unless run found the message and the update succeeded.
 */
package app.messenger.ui;

import app.data.MessageQuery;

import com.uvc.mail.EmailAccount;
import com.uvc.mail.SyncCallback;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.UVCLogger;

import java.util.Iterator;
import java.util.List;

class MessageSyncTask implements SyncCallback, BackgroundTask
  {
    private EmailAccount account;
    private GroupFolderData folder;
    /**
     * Numeric uid of the message whose flags run updates. It stays 0 with the short constructor,
     * and because run skips uid 0, such a task updates nothing.
     */
    private long messageId;
    private boolean flagged;
    private boolean marked;
    private boolean junk;
    private MessageData matchedMessage;

    final EmailSyncManager owner;


    MessageSyncTask(EmailSyncManager _owner, EmailAccount _account, GroupFolderData _folder)
    {
      this.owner = _owner;
      this.account=_account;
      this.folder=_folder;
    }

    MessageSyncTask(EmailSyncManager _owner, EmailAccount _account, GroupFolderData _folder,long eMailMsg,
        boolean isFlagged,boolean isMarked,boolean isJunk)
    {
      this.owner = _owner;
      this.account=_account;
      this.folder=_folder;
      this.messageId=eMailMsg;
      this.flagged=isFlagged;
      this.marked=isMarked;
      this.junk=isJunk;
    }

    public void onMessagesReceived(int messageCount)
    {
      UVCLogger.log("messagesReceived: "+messageCount);
      // A batch sync runs only when at least one message arrived and the shared pool is not
      // disconnected.
      if(messageCount>0&&!owner.globalPool.isDisconnected())
        owner.runBatchSync(account,folder,false,false);
    }

    /** Drops the deferred message with the given id, or logs it when none matches. */
    public void removeMessage(long eMailMsg,boolean removedFromServer,boolean allFolders,boolean latestFirst)
    {
        // While holding the list's lock, removes only the first deferred message whose uid parses
        // to the given id. Uids that fail to parse become 0 and never match.
        synchronized (owner.deferredMessages)
        {
          Iterator i = owner.deferredMessages.iterator();
          while (i.hasNext())
          {
            long id = NumberUtils.toLong(((MessageData) i.next()).uid,0);
            if(id!=0&&eMailMsg==id)//remove deferred message
            {
                i.remove();
                return;
            }
          }
        }

      UVCLogger.log("message Changed externally: "+eMailMsg);
    }

    public void run()
    {
      List messages=owner.accountManager.getMessages(folder,false);
      for(int i=0;i<messages.size();i++)
      {
        MessageData msg=(MessageData)messages.get(i);
        long id=NumberUtils.toLong(msg.uid,0);
        if(id==0) continue;

        int flags=0;
        boolean newValue=false;
        if(messageId==id)
        {
          // Builds a mask of the bits to change: 0x80 when the wanted flagged state differs from
          // the message, and 8 when the marked state differs. With no difference the mask stays 0
          // and updateFlags is still called.
          if(flagged!=(msg.getMessageFlags()&0x80)>0)
          {flags|=0x80;newValue=flagged;}

          if(marked!=(msg.getMessageFlags()&8)>0)
          {flags|=8;newValue=marked;}

          if(MessageQuery.updateFlags(owner.serviceHost,new MessageData[]{msg},false,newValue,flags,false))
            this.matchedMessage=msg;
          // Stops at the first matching uid whether or not the update succeeded.
          return;
        }
      }
    }

    public void runSwingUpdate()
    {
      if(matchedMessage==null) return;
      owner.accountManager.refreshMessage(matchedMessage);
    }
  }
