/*
 * Builds the completion list for the To, Cc and Bcc fields. A first pass collects messenger users
 * and the user's contact emails, plus that user's contacts when a shared user code is set. It
 * rewrites their display names as "name <address>" and records each lowercased address once. It
 * also queues a background loader that adds more addresses, but only after this pass's Swing
 * update signals the refresher. The contact list, seen-address set and extra addresses are shared
 * with that loader.
 */
package app.messenger.ui;

import com.uvc.CompletionCallback;
import com.uvc.data.EmailInfoData;
import com.uvc.data.UserInfoData;
import com.uvc.ui.BackgroundTask;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

class ContactLoader implements BackgroundTask
{
	/**
	 * Mixed list of user records, email records and plain address strings, in the order they are
	 * found; it feeds the completion models.
	 */
	ArrayList contacts;
	String[] extraAddresses;
	CompletionCallback refresher;
	/**
	 * Lowercased addresses already listed, so the same address in a different case appears only
	 * once.
	 */
	HashSet seenAddresses;
	final MessageDetailPanel dialog;
	/**
	 * Holds -1 until the first refresh, then the item count from that first refresh.
	 */
	private int lastCount;

	ContactLoader( MessageDetailPanel dialog )
	{
		this.dialog = dialog;
		contacts = new ArrayList();
		extraAddresses = new String[0];
		refresher = new CompletionCallback();
		seenAddresses = new HashSet();
		lastCount = -1;
	}

	/**
	 * The first call installs the list in all three fields with an empty char array and records
	 * the count. Later calls store the array on the dialog and reinstall completions only when the
	 * count differs from that first count. For example, a first count of 40 followed by 40 again
	 * leaves the models untouched.
	 */
	final void refreshModel() {
		Object[] userList = contacts.toArray();
		if (lastCount == -1) {
			lastCount = userList.length;
			dialog.toRecipientField.getCompletionModel().setCompletions(Arrays.asList(userList), new char[0]);
			dialog.ccRecipientField.getCompletionModel().setCompletions(Arrays.asList(userList), new char[0]);
			dialog.bccRecipientField.getCompletionModel().setCompletions(Arrays.asList(userList), new char[0]);
			return;
		}
		dialog.userArray = userList;
		if (lastCount == userList.length)
			return;
		dialog.toRecipientField.getCompletionModel().setCompletions(Arrays.asList(userList));
		dialog.ccRecipientField.getCompletionModel().setCompletions(Arrays.asList(userList));
		dialog.bccRecipientField.getCompletionModel().setCompletions(Arrays.asList(userList));
	}

	public void run() {
		// The background pass is queued first but waits inside its run until this task's Swing
		// update completes.
		dialog.applicationInterface.getThreadPool().invokeInBackground(new ContactBackgroundLoader(this));
		final UserInfoData[] uvc = dialog.applicationInterface.getMessengerModule().getUserInfoData(MessengerModuleInterface.UserInfoType.UVCLIST);
		EmailInfoData[] emails = dialog.applicationInterface.getAddressBookModule().getContactEmails(dialog.globalPool.getUserIDCode(), -1, true, 0);
		contacts.addAll(Arrays.asList(uvc));
		contacts.addAll(Arrays.asList(emails));
		if (dialog.userSettings.sharedUserCode != 0) {
			final EmailInfoData[] sharedEmails = dialog.applicationInterface.getAddressBookModule().getContactEmails(dialog.userSettings.sharedUserCode, -1, false, 0);
			// Own and shared emails are merged so that the name rewrite and the address dedupe
			// below cover both.
			final EmailInfoData[] all = new EmailInfoData[emails.length + sharedEmails.length];
			System.arraycopy(emails, 0, all, 0, emails.length);
			System.arraycopy(sharedEmails, 0, all, emails.length, sharedEmails.length);
			emails = all;
			contacts.addAll(Arrays.asList(sharedEmails));
		}
		for (int i = 0; i < uvc.length; ++i) {
			// Semicolons and angle brackets become spaces so they cannot break the "name
			// <address>" form built next.
			final String name = "" + StringUtils.replace(StringUtils.replace(StringUtils.replace(uvc[i].getFullName(), ";", " "), "<", " "), ">", " ");
			final String str = name + " <" + uvc[i].getUVAddress() + ">";
			uvc[i].setName(str);
		}
		normalizeNames(emails);
		for (int i = 0; i < emails.length; ++i) {
			final String email = emails[i].getEmail().toLowerCase();
			if (!seenAddresses.contains(email)) {
				seenAddresses.add(email);
				contacts.add(email);
			}
		}
		extraAddresses = (String[]) dialog.messageActions.getExtraAddresses().toArray(new String[0]);
	}

	public void runSwingUpdate()
	{
		refreshModel();
		// Releases the background loader that is waiting on the refresher.
		refresher.setDone(true);
	}

	final void normalizeNames( final EmailInfoData[] emails )
	{
		for (int i = 0; i < emails.length; ++i)
		{
			final String name = StringUtils.replace(StringUtils.replace(StringUtils.replace(emails[i].getContactName(), ";", " "), "<", " "), ">", " ");
			final String email = StringUtils.replace(StringUtils.replace(StringUtils.replace(emails[i].getEmail(), ";", " "), "<", " "), ">", " ");
			emails[i].setName(name + " <" + email + ">");
		}
	}

}
