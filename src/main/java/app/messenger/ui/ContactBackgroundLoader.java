/*
 * Runs a second contact pass for the contact loader. Off the UI thread, it fetches a further set
 * of address-book emails and merges them, plus the extra addresses, into the loader's shared
 * lists. It then refreshes the completion models on the Swing thread.
 */
package app.messenger.ui;

import com.uvc.data.EmailInfoData;
import com.uvc.data.MessageRecipientData;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.StringUtils;

class ContactBackgroundLoader implements BackgroundTask
{
	final ContactLoader loader;

	ContactBackgroundLoader( final ContactLoader loader )
	{
		this.loader = loader;
	}

	public void run()
	{
		final EmailInfoData[] emails = loader.dialog.applicationInterface.getAddressBookModule().getContactEmails(loader.dialog.globalPool.getUserIDCode(), -100, false, 0);
		loader.normalizeNames(emails);
		// Blocks until the loader's first Swing update marks the refresher done, so the shared
		// address set and contact list are not changed while the first pass is still filling them.
		loader.refresher.waitFor(45000);
		for (int i = 0; i < emails.length; ++i)
		{
			final String email = emails[i].getEmail().toLowerCase();
			if (!loader.seenAddresses.contains(email))
			{
				loader.seenAddresses.add(email);
				loader.contacts.add(emails[i]);
				// Each new address is added twice, once as the email record and once as its
				// lowercased address string.
				loader.contacts.add(email);
			}
		}
		final String[] extraAddrs = loader.extraAddresses;
		for (int j = 0; j < extraAddrs.length; ++j)
		{
			// Duplicates are judged on the lowercased email part only; the stored entry keeps the
			// original text with semicolons turned into spaces.
			final String email2 = MessageRecipientData.splitNameEmail(extraAddrs[j])[1].toLowerCase();
			if (!loader.seenAddresses.contains(email2))
			{
				loader.seenAddresses.add(email2);
				final String e = StringUtils.replace(extraAddrs[j], ";", " ");
				loader.contacts.add(e);
			}
		}
	}

	public void runSwingUpdate()
	{
		loader.refreshModel();
	}
}
