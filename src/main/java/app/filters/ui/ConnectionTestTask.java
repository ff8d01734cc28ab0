/*
 * Background job that tests the incoming connection for one account and reports the outcome in a
 * dialog. run fills succeeded and resultMessage and runSwingUpdate reads them, so run must
 * complete first.
 */
package app.filters.ui;

import com.uvc.ui.BackgroundTask;
import com.uvc.ui.Dialogs;
import com.uvc.mail.EmailAccount;
import com.uvc.utils.LocaleUtils;

/**
  *  Contacts the mail servers to verify that the settings are correct
  */

class ConnectionTestTask implements BackgroundTask
{
   final AccountSelection owner;
   final EmailAccount serverSettings;
   String resultMessage;
   boolean succeeded;

   ConnectionTestTask( AccountSelection owner, EmailAccount serverSettings )
   {
      this.owner = owner;
      this.serverSettings = serverSettings;
      this.resultMessage = null;
      this.succeeded = false;
   }

   public void run()
   {
      try
      {
         // protocolIndex 0 selects pop3; any other value selects imap.
         owner.connectionManager.testConnection(
            owner.protocolIndex == 0 ? "pop3" : "imap", true, serverSettings);

         succeeded = true;
         resultMessage = owner.bundle.getString( "EmailConnectionSuccess" ) ;
      }
      catch (Throwable e)
      {
         // Any Throwable lands here with succeeded still false; the message is the warning text, a
         // space and the sanitized error.
         resultMessage = owner.bundle.getString( "EmailFailedWarning" ) + ' ';
         resultMessage += serverSettings.sanitizeMessage(e.toString());
      }
   }

   public void runSwingUpdate()
   {
      // The busy cursor is cleared and the progress indicator hidden before the dialog, whose
      // title is Info on success and Error otherwise.
      this.owner.setCursor(null);
      this.owner.progressIndicator.setVisible(false);

      if (succeeded)
         Dialogs.show(owner, resultMessage, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, true);
      else
         Dialogs.show(owner, resultMessage, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
   }
}
