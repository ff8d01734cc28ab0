/*
 * A Swing action that opens the settings window of the MessageController it holds and, when built
 * with an EmailAccount, also selects that account in SendRecvSummaryPanel.
 */
package app.sendrecv;

import app.messenger.ui.MessageController;
import com.uvc.mail.EmailAccount;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AccountSettingsAction extends javax.swing.AbstractAction
{
  EmailAccount connection;
  MessageController account;

  public AccountSettingsAction(MessageController account)
  {
    this(account, null);
  }

  public AccountSettingsAction(MessageController account,
                               EmailAccount connection)
  {
    this.account = account;
    this.connection = connection;
  }

  public void actionPerformed(ActionEvent e)
  {
    account.getSettingsWindow().setVisible(true);
    // The one-argument constructor leaves connection null, so then only the settings window is
    // shown.
    if (connection != null)
    {
      SendRecvSummaryPanel.selectAccount(connection);
    }
  }
}
