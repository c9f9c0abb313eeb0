/*
 * Sends a plain analytics report from the IntentService worker thread, carrying the advertising
 * ID, package name, an empty app version and the device's IPv4 addresses, with no beacon or event
 * fields. Any failure, including a missing Play Store or identifier service, is only printed.
 */
package com.wellavex;

import android.app.IntentService;
import android.content.Intent;

public class DataTransferService extends IntentService
{
    
    public DataTransferService()
	{
		super("CyService");
	}
    
    protected void onHandleIntent(Intent intent)
	{
        try
        {
            String advertisingId = CyManager.getAdvertisingIdInfo(this.getApplicationContext()).getId();
            String pkgName = this.getPackageName();
            DataTransfer dTransfer = new DataTransfer();
            dTransfer.addAAID(advertisingId);
            dTransfer.addAppInfo(pkgName, "");
            dTransfer.addIPaddress(true);
            dTransfer.send();
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
}
