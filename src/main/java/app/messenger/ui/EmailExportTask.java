/*
 * Writes the messages of one folder whose sent date lies within a range into a single file,
 * loading each full message and writing it through the owner's exporter between separator lines.
 * run does the file work and records in exported whether the loop finished. runSwingUpdate then
 * reports success in an information dialog and restores the dialog's cursor and state. The
 * attachment warning appears at most once per task because of the warned flag.
 */
package app.messenger.ui;

import com.uvc.data.GroupFolderData;
import com.uvc.ui.BackgroundTask;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.Dialogs;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Iterator;

import javax.swing.JOptionPane;

class EmailExportTask implements BackgroundTask
{
  public void run()
  {
    // listMessages is called before the try, so a failure there is not caught in this method.
    Iterator iter = owner.messageManager.listMessages(folder, false)
        .iterator();
    BufferedOutputStream fos = null;
    try
    {
      fos = new BufferedOutputStream(new FileOutputStream(target));
      while (iter.hasNext())
      {
        MessageData prevHeaders = (MessageData)iter.next();
        Date d = prevHeaders.getSentDate();
        // Both bounds are inclusive: a message sent exactly at fromDate or at toDate is kept, and
        // only dates strictly outside the range are skipped.
        if (d.before(fromDate) || d.after(toDate)) continue;

        MessageData fullMessage = owner.messageManager.loadFullMessage(
            prevHeaders, true);
        // warn only once about attachments that cannot be exported
        if (!owner.messageManager.canAccessAttachments(fullMessage, true)
            && !warned)
        {
          warned = true;
          DialogUtils
            .showMessage(owner, LocaleUtils
              .getString("Resources/Messenger/LocaleInfo",
                "EmailAttachmentsNotAvailableForExportDueToLoginPermissions"),
              LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"),
              0);
        }

        // A failure on one message is logged and the loop moves on to the next, so exported can
        // still become true with some messages missing from the file.
        try
        {
          // Each message is preceded by a "From - " line and followed by an empty line, in the
          // mbox style.
          fos.write("From - \r\n".getBytes());
          owner.exporter.getWriter().write(fos, fullMessage);
          fos.write("\r\n".getBytes());
          fullMessage.setMessageString(null, false);
        }
        catch (Throwable ex)
        {
          UVCLogger.log(ex, null, true);
        }
      }

      // Reached only when the whole loop finishes. A failure opening the file leaves exported
      // false.
      exported = true;
    }
    catch (Throwable ex)
    {
      UVCLogger.log(ex, null, true);
    }
    finally
    {
      try
      {
        // A close failure is logged and resets exported.
        if (fos != null) fos.close();
      }
      catch (Throwable ex)
      {
        exported = false;
        UVCLogger.log(ex, null, true);
      }
    }
  }

  public void runSwingUpdate()
  {
    // Nothing is shown on failure, because run only logged the errors.
    if (exported)
      Dialogs
        .showMessage(owner.frame, LocaleUtils.getString("Resources/MainPackage/LocaleInfo",
          "Export_completed..."), LocaleUtils
          .getString("Resources/MainPackage/LocaleInfo", "Info"),
          JOptionPane.INFORMATION_MESSAGE, false);

    owner.setCursor(null);
    owner.setBusy(true);
    owner.refreshState();
  }

  final GroupFolderData folder;
  final Date fromDate, toDate;
  final File target;
  /**
   * exported is written in run and read in runSwingUpdate; warned limits the attachment warning to
   * one per task.
   */
  boolean exported, warned;

  final ExportDialog owner;

  EmailExportTask(ExportDialog owner0, GroupFolderData folder, File target,
                  Date fromDate, Date toDate)
  {
    owner = owner0;
    this.folder = folder;
    this.target = target;
    this.fromDate = fromDate;
    this.toDate = toDate;
    exported = false;
    warned = false;
  }
}
