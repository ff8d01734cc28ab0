/*
 * Saves user properties to the local store when requested, then sets auto-reconnect from the
 * refresh flag.
 */
package app.im;

import com.uvc.services.UserPreferenceDataInterface.StoreType;

class SaveSettingsTask implements Runnable
{
	final MsnClient	client;
	final boolean			saveSettings;
	final boolean			refresh;

	SaveSettingsTask(MsnClient client, boolean saveSettings, boolean refresh)
	{
		this.client = client;
		this.saveSettings = saveSettings;
		this.refresh = refresh;
	}

	public void run()
	{
		if (saveSettings)
		{
			client.eventSink.saveUserProperties(StoreType.LOCALSTORE);
		}

		// This runs whether or not the settings were saved.
		client.setAutoReconnect(refresh);
	}
}
