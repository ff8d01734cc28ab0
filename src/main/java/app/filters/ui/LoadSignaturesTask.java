/*
 * Loads the signature and account lists for the panel in two phases. run reads the offline flag
 * and, when online, fetches both lists into fields. runSwingUpdate then installs them in the two
 * table models, refreshes both tables, resets the cursor set while loading and updates the
 * buttons.
 */
package app.filters.ui;

import com.uvc.ui.Dialogs;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.LocaleUtils;

import java.util.ArrayList;

class LoadSignaturesTask implements BackgroundTask {

   private ArrayList signatures; 
   private ArrayList accounts; 
   private boolean workingOffline;
   final SignaturesPanel panel;

   LoadSignaturesTask(SignaturesPanel panel) {
      this.panel = panel;
   }

   public void run() {
      this.workingOffline = this.panel.application.getGlobalPool().isWorkingOffline();
      if(!this.workingOffline) {
         this.signatures = this.panel.loadSignatures();
         this.accounts = this.panel.getAccounts();
      }

   }

   public void runSwingUpdate() {
      if(this.workingOffline) {
         Dialogs.showMessage(this.panel, LocaleUtils.getString("Resources/LocaleInfo", "ModuleNotAvailableOffline"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
      } else {
         this.panel.signatureModel.signatures = this.signatures;
         this.panel.accountModel.accounts = this.accounts;
      }

      this.panel.signatureModel.fireTableDataChanged();
      this.panel.accountModel.fireTableDataChanged();
      this.panel.parentDialog.setCursor(null);
      this.panel.updateButtonStates();
      // When online, an empty result gets one new signature; otherwise the first row is selected,
      // which fires the panel's selection handler and loads that signature into the editor.
      if(!this.workingOffline) {
         if(this.signatures.isEmpty()) {
            this.panel.signatureModel.addSignature();
         } else {
            this.panel.signatureTable.setRowSelectionInterval(0, 0);
         }
      }

   }
}
