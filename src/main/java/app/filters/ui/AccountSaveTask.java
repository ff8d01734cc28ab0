/*
 * Writes edited vacation-responder accounts back and announces each one. For each account in the
 * table that is also in the panel's changed list, run() fills and executes a remote procedure
 * call, then sends an encrypted realtime message through the messenger module. The finally block
 * closes the procedure and signals the panel's wait object even if a step throws. runSwingUpdate
 * requests a screen refresh only when at least one message was sent.
 */
package app.filters.ui;

import com.uvc.database.DatabaseUtils;
import com.uvc.database.RemoteProcedureInterface;

import java.util.Iterator;
import java.util.Locale;

import com.uvc.mail.EmailAccount;
import security.cipher.MessageCipher;

/**
 * BackgroundTask to save changed accounts to the DB
 *
 */
class AccountSaveTask implements com.uvc.ui.BackgroundTask {

	final VacationResponderPanel panel;

	boolean anySent;

	AccountSaveTask(VacationResponderPanel panel) {
		this.panel = panel;
		this.anySent = false;
	}

	public void run() {

		RemoteProcedureInterface remoteProc = panel.application.getGlobalPool().getRemoteProcedure("GV_UserEmailAccounts_730", 55, null);
		try {

		// save all changed accounts and notify the server about each of them
		for (Iterator it = panel.accountTableModel.accounts.iterator(); it.hasNext();) {
			EmailAccount account = (EmailAccount) it.next();
			if (panel.changedAccounts.contains(account)) {
				remoteProc.setParamValue(0, (short) 6);
				AccountManager.setProcedureParams(remoteProc, account);
				remoteProc.executeSql(2);

				// The message is five carriage-return separated fields: the literal V1, the
				// account id, 0, the default locale and the modified date as a DB date string.
				StringBuilder msg = new StringBuilder("V1\r");
				msg.append(account.id).append('\r');
				msg.append(0).append('\r');
				msg.append(Locale.getDefault().toString()).append('\r');
				msg.append(DatabaseUtils.getDbDateString(account.modifiedDate,
						true));

				// Each account's own encryptionKey is used, so every message is encrypted
				// separately.
				String encryptedMsg = MessageCipher.encrypt(msg.toString(),
						account.encryptionKey, 0, 4);
				panel.application.getMessengerModule().sendMessageCmd(
						309374,
						321,
						com.uvc.services.MessengerModuleInterface.MessageType.ENCRYPTEDREALTIMESERVER,
						com.uvc.services.MessengerModuleInterface.MessageStatus.DEFAULT,
						"", encryptedMsg, null, 0, true);

				anySent = true;
			}
		}

		} finally {
		remoteProc.close();
		panel.saveWaitObj.setDone(true);
		}
	}

	public void runSwingUpdate() {
		if (anySent)
			panel.refreshScreen.refreshScreen(com.uvc.core.RefreshScreenInterface.RefreshType.UPDATEPREF2, null);
	}

}
