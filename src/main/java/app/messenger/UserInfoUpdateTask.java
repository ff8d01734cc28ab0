package app.messenger;

import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.UserInfoData;
import com.uvc.utils.LocaleUtils;

import app.im.AbstractIMClient;

import java.awt.Color;
import java.util.Enumeration;

class UserInfoUpdateTask implements Runnable {
   final UserInfoResult update;
   final AppController panel;

   UserInfoUpdateTask(AppController panel, UserInfoResult update) {
      this.panel = panel;
      this.update = update;
   }

   /**
    * A non-zero user code with status 1 is placed under its account node. Anything else forces a
    * full refresh, and a non-zero code with status 4 is also passed on as status 100.
    */
   public void run() {
      UserInfoData info = this.update.getUserInfo();
      AbstractIMClient client = this.update.getClient();
      if(info.getUserCode() != 0 && info.getStatus() == 1) {
         ContactTreeNode node = null;
         Enumeration children = this.panel.rootNode.children();

         // If no child matches, node stays null.
         while(children.hasMoreElements()) {
            ContactTreeNode child = (ContactTreeNode)children.nextElement();
            if(client == ((Contact)child.getUserObject()).getIconSet()) {
               node = child;
               break;
            }
         }

         if(node != null) {
            // At most one waiting-approval child (kind 2) per account node. The model is told of
            // the insert so the tree redraws it.
            if(this.panel.findChildNode(node, 2, null) == null) {
               Contact waiting = new Contact(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Waiting_approval"), 2, client);
               ContactTreeNode waitingNode = new ContactTreeNode(waiting, Color.gray);
               node.add(waitingNode);
               int[] indices = new int[]{node.getIndex(waitingNode)};
               this.panel.treeModel.nodesWereInserted(node, indices);
            }

            this.panel.updateNodeStatus(node, true, info.getUserCode(), 1);
            return;
         }
      } else {
         this.panel.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);
         if(info.getUserCode() != 0 && info.getStatus() == 4) {
            this.panel.handleStatus(100, info.getUserCode(), null);
         }
      }

   }
}
