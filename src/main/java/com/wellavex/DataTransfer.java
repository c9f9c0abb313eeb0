/*
 * Builds and sends GET reports to the server's analytics endpoint, like CyManager but with an
 * enter/exit event parameter and no beacon fields. Call addAAID first, because it writes the '?'
 * that starts the query, while the other add methods append with '&'. Then send issues the request
 * and restores the base URL. The URL is static, so all instances share one string between sends.
 */
package com.wellavex;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

public class DataTransfer {

	private static String url = CyManager.SERVER + "/cy_anl_sdk.php";

    public DataTransfer(){

    }

    private static String encodeParam(String value){
    	try {
    		return URLEncoder.encode(String.valueOf(value), "UTF-8");
    	}
    	catch (UnsupportedEncodingException e) {
    		throw new IllegalStateException(e);
    	}
    }

	// Set advertising id
    public void addAAID(String advertisingID){
    	// Calling this twice before send puts a second '?' into the query, so call it once per
    	// report.
    	url += "?cy_afid=" + encodeParam(advertisingID);
		url += "&cy_sd_id=" + "1";

		long time = (System.currentTimeMillis() / 1000);
    	url += "&cy_unt=" + String.valueOf(time);
    }
	// Set app information
    public void addAppInfo(String packageName, String ver){
    	url += "&cy_pgn=" + encodeParam(packageName);
	   	url += "&sv_app=" + encodeParam(ver);

    	String osVersion = android.os.Build.VERSION.RELEASE;
	  	url += "&sv_os=" + encodeParam(osVersion);
    	url += "&sv_sdk=" + "analytics-sdk-a-v1.0.0";
    }
	// Set the enter/exit event
    public void addEvent(int inOut){
    	// CyBcnService passes the same flag it sends to CyManager as cy_ent.
    	url += "&cy_ba=" + String.valueOf(inOut);
    }
	// Set ip address
    public void addIPaddress(boolean IPv4){
    	try
		{
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				for (InetAddress addr : Collections.list(intf.getInetAddresses()))
				{
					if (!addr.isLoopbackAddress())
					{
						String sAddr = addr.getHostAddress();
						boolean isIPv4 = sAddr.indexOf(':') < 0;
						if (IPv4)
						{
							// Address selection matches CyManager.addIPaddress: IPv4 mode appends
							// every non-loopback address without ':', each as its own nt_ip.
							if (isIPv4) url += "&nt_ip=" + sAddr;
							Log.i("CyManager", "IP == " + sAddr);
						}
						else
						{
							if (!isIPv4)
							{
								int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
								sAddr = delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
								url += "&nt_ip=" + sAddr;
							}
						}
					}
				}
			}
		}
		catch (SocketException e) { e.printStackTrace(); }
    }
	// GET data to server
	public void send() {

		try {
			URL requestUrl = new URL(url);
			HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
			con.setRequestMethod("GET");
            con.setConnectTimeout(3000);
            int responseCode= con.getResponseCode();
            Log.i("GALog:", "ResponceCode" + String.valueOf(responseCode));
            con.disconnect();
		}
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (ProtocolException e) {
        	e.printStackTrace();
        }
        catch (IOException e) {
        	e.printStackTrace();
        }
        finally {
            // Restored in finally, so a failed send drops the appended parameters.
            url = CyManager.SERVER + "/cy_anl_sdk.php";
        }
	}
}
