/*
 * Writes the panel's pending changes: signatures that need saving, then deletions, then account
 * rows whose assignment changed, and finally marks the panel's saveWaitObj done. changed records
 * whether any signature was saved or deleted, and runSwingUpdate uses it to ask the refresher for
 * a screen refresh; account updates alone do not set it.
 */
package app.filters.ui;

import com.uvc.core.RefreshScreenInterface;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.mail.EmailAccount;

import app.data.MessageRuleQuery;
import app.messenger.ui.MessageSignature;

import java.util.Iterator;

class SaveSignaturesTask implements BackgroundTask {
   boolean changed; 
   final SignaturesPanel panel;

   SaveSignaturesTask(SignaturesPanel panel) {
      this.panel = panel;
      this.changed = false;
   }

   public void run() {
      Iterator signatures = this.panel.signatureModel.signatures.iterator();

      MessageSignature signature;
      while(signatures.hasNext()) {
         signature = (MessageSignature)signatures.next();
         // Skips signatures with an id that are not flagged isDefault, and ones with id 0 and
         // empty text. Example: id 5 with isDefault false is skipped, id 5 with isDefault true is
         // saved, id 0 with text "Hi" is saved.
         if(!signature.isDefault && signature.signatureId != 0 || signature.signatureId == 0 && signature.signatureText.length() == 0) {
            continue;
         }

         MessageRuleQuery.saveSignature(signature, this.panel.application);
         this.changed = true;
      }

      Object[] deleted = this.panel.signatureModel.deletedSignatures.toArray();
      if(deleted.length > 0) {
         this.changed = true;
      }

      for(int i = 0; i < deleted.length; ++i) {
         signature = (MessageSignature)deleted[i];
         // Deleted rows with id 0 still count as a change but are not passed to deleteSignature.
         if(signature.signatureId != 0) {
            MessageRuleQuery.deleteSignature(signature, this.panel.application);
         }
      }

      RemoteProcedureInterface procedure = this.panel.application.getGlobalPool().getRemoteProcedure("GV_UserEmailAccounts_730", 55, null);
      Iterator accounts = this.panel.accountModel.accounts.iterator();

      while(accounts.hasNext()) {
         EmailAccount account = (EmailAccount)accounts.next();
         // An account ticked for a signature that had id 0 takes that signature's id only if the
         // id is now non-zero, and is then queued just as AccountTableModel.setValueAt does.
         if(this.panel.signatureByAccount.containsKey(account)) {
            signature = (MessageSignature)this.panel.signatureByAccount.get(account);
            if(signature.signatureId != 0) {
               account.signatureId = signature.signatureId;
               if(account.id != 0) {
                  this.panel.accountsToUpdate.put(account, Boolean.valueOf(true));
               }
            }
         }

         if(this.panel.accountsToUpdate.containsKey(account)) {
            procedure.setParamValue(0, (short)7);
            AccountManager.setProcedureParams(procedure, account);
            procedure.executeSql(2);
         }
      }

      this.panel.saveWaitObj.setDone(true);
   }

   public void runSwingUpdate() {
      if(this.changed) {
         this.panel.refresher.refreshScreen(RefreshScreenInterface.RefreshType.UPDATEPREF2, null);
      }

   }
}
