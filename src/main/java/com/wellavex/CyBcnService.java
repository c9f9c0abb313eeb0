/*
 * Handles a beacon enter/exit intent on the IntentService worker thread. It copies the beacon
 * identity and enter/exit flag from the intent's extras into static fields, then fetches the
 * advertising ID. It reports the event twice: once through CyManager with the beacon values, and
 * once through DataTransfer with the flag sent as an event. Both reports share the advertising ID,
 * package name, an empty app version and the IPv4 addresses.
 */
package com.wellavex;

import android.app.IntentService;
import android.content.Intent;

public class CyBcnService extends IntentService
{
	private static String beaconUuid;
	private static int beaconMajor;
	private static int beaconMinor;
	private static int inOut;

	public static void setUuid(final String strUuid)
	{
		CyBcnService.beaconUuid = strUuid;
	}

	public static void setMajor(final int intMajor)
	{
		CyBcnService.beaconMajor = intMajor;
	}

	public static void setMinor(final int intMinor)
	{
		CyBcnService.beaconMinor = intMinor;
	}

	public static void setInNout(final int intInNout)
	{
		CyBcnService.inOut = intInNout;
	}
	/**
	 * Running on the worker thread satisfies getAdvertisingIdInfo's refusal to run on the main
	 * thread.
	 */
	protected void onHandleIntent(Intent intent)
	{
		// These reads overwrite whatever the static setters stored. An absent "UUID" gives null,
		// which encodeParam sends as the text "null", and an absent int key gives 0.
		CyBcnService.beaconUuid = intent.getExtras().getString("UUID");
		CyBcnService.beaconMajor = intent.getExtras().getInt("major");
		CyBcnService.beaconMinor = intent.getExtras().getInt("minor");
		CyBcnService.inOut = intent.getExtras().getInt("inNout");

		try
        {
			String advertisingId = CyManager.getAdvertisingIdInfo(this.getApplicationContext()).getId();
			CyManager cManager = new CyManager();
			cManager.addAAID(advertisingId);

			String packageName = this.getPackageName();
			String appVersion = "";
			cManager.addAppInfo(packageName, appVersion);
            cManager.addBeacon(CyBcnService.beaconUuid, CyBcnService.beaconMajor, CyBcnService.beaconMinor);

			boolean ipv4 = true;
			cManager.addIPaddress(ipv4);
			cManager.addInNOut(CyBcnService.inOut);
			cManager.send();

			DataTransfer dManager = new DataTransfer();
			dManager.addAAID(advertisingId);
			dManager.addAppInfo(packageName, appVersion);
			dManager.addEvent(CyBcnService.inOut);
			dManager.addIPaddress(ipv4);
			dManager.send();
        }
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
	}
	public CyBcnService()
	{
		super("CyBcnService");
	}
}
