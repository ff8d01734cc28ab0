/*
 * Dialog callback that removes the signature at the row captured on construction from the panel's
 * model when the result is 0 or 100 (PROGRESS_DONE).
 */
package app.filters.ui;

import com.uvc.gui.DialogResultListener;

class DeleteSignatureListener implements DialogResultListener {

   private int row; 
   private boolean confirmed;
   static final int PROGRESS_DONE = 100;
   final SignaturesPanel panel;

   DeleteSignatureListener(SignaturesPanel panel, int row) {
      this.panel = panel;
      this.confirmed = false;
      this.row = row;
   }

   public void onResult(int option, int result) {
      if(result == 0 || result == 100) {
         this.panel.signatureModel.removeSignature(this.row);
      }

   }

}
