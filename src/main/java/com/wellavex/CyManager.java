/*
 * Builds and sends GET reports to the server's beacon endpoint, and fetches the advertising ID by
 * binding directly to the Google Play services identifier service. Call addAAID first, since it
 * writes the first parameter without a leading '&'. Then call any of addAppInfo, addBeacon,
 * addIPaddress and addInNOut, and finally send, which issues the request and resets the URL. The
 * URL is a static field, so every instance appends to one shared string until send runs.
 * getUUIDJson is a separate POST that returns the first line of the server's reply.
 */
package com.wellavex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import java.util.concurrent.LinkedBlockingQueue;

public class CyManager
{
    // The server's address; the "wellavex.server" system property points it elsewhere.
    static final String SERVER = System.getProperty("wellavex.server", "http://203.0.113.10");
    /**
     * Ends with '?', so the first appended parameter must not begin with '&'. send restores
     * exactly this value after each request.
     */
    private static String requestUrl = SERVER + "/cy_btl_sdk.php?";
	/**
	 * Kept across calls, so when a request fails getUUIDJson returns the last stored line, or null
	 * if none was ever read.
	 */
	private static String uuidJson;
	private static String uuidRequestBody = "btl.cy=1";

	public static final class AdInfo
	{
		private final String advertisingId;
		private final boolean limitAdTracking;

		AdInfo(String advertisingId, boolean limitAdTracking, boolean judgeEnterExit)
		{
			this.advertisingId = advertisingId;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() { return this.advertisingId; }

		public boolean isLimitAdTrackingEnabled() { return this.limitAdTracking; }
	}


	/**
	 * Blocks until the bound service hands over its binder, and that binder arrives through a
	 * connection callback run on the main thread, so calling from the main thread would wait
	 * forever; hence the check. getPackageInfo throws when the Play Store package is absent,
	 * ending the call before any binding.
	 */
	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception
	{
		if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Cannot be called on the main thread");
		context.getPackageManager().getPackageInfo("com.android.vending", 0);

		AdvertisingIdConnection connection = new AdvertisingIdConnection();
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		// The finally block unbinds the service whether or not the binder calls succeed.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) throw new IOException("Google Play connection failed");
		try
		{
			AdvertisingIdProxy proxy = new AdvertisingIdProxy(connection.takeBinder());
			return new AdInfo(proxy.getAdvertisingId(), proxy.queryLimitAdTracking(true), false);
		} finally { context.unbindService(connection); }
	}

	public String getUUIDJson(){
		String httpURL = SERVER + "/cy_btl_uuid.php";

		URL url;
		BufferedReader in;
		HttpURLConnection con = null;

		try {
			url = new URL(httpURL);
			con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod("POST");
			con.setUseCaches(false);
			// Both timeouts are 3 seconds; a slow server makes the method return the previous
			// uuidJson.
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);
			con.setDoInput(true);
			con.setDoOutput(true);

			OutputStream os = con.getOutputStream();
			os.write(uuidRequestBody.getBytes());
			os.flush();
			os.close();
			in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			// Only the first line of the reply is kept.
			uuidJson = in.readLine();
			in.close();
		}catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		} finally {
			if (con != null) con.disconnect();
		}

		return uuidJson;
	}



	/**
	 * Passes the binder from the connection callback to the waiting caller through a one-slot
	 * queue. takeBinder works once per connection, and a second call throws IllegalStateException.
	 */
	private static final class AdvertisingIdConnection implements ServiceConnection
	{
        boolean consumed = false;
		private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

        public void onServiceConnected(ComponentName name, IBinder service)
		{
			try
            {
                this.binderQueue.put(service);
            }
			catch (InterruptedException e) {}
		}
		
		public void onServiceDisconnected(ComponentName name) {}

		public IBinder takeBinder() throws InterruptedException
		{
            if(consumed)
                throw new IllegalStateException();
            consumed = true;
            // take() has no timeout; it waits until onServiceConnected has put the binder.
            return this.binderQueue.take();
		}
	}

    /**
     * Talks to the remote service by raw Binder transactions. Code 1 returns the ID string. Code 2
     * takes an int flag and returns an int, where any nonzero value means limit ad tracking is on.
     */
    private static final class AdvertisingIdProxy implements IInterface
	{
		private IBinder remote;

		public AdvertisingIdProxy(IBinder pRemote)
		{
			this.remote = pRemote;
		}
		
		public IBinder asBinder()
		{
			return this.remote;
		}
		
		public String getAdvertisingId() throws RemoteException
		{
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try
			{
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				this.remote.transact(1, data, reply, 0);
				// Rethrows any exception the remote side wrote into the reply, before the result
				// is read.
				reply.readException();
				return reply.readString();
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}
		}
		
		public boolean queryLimitAdTracking(boolean bool) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try
			{
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				data.writeInt(bool ? 1 : 0);
				this.remote.transact(2, data, reply, 0);
				reply.readException();
				return 0 != reply.readInt();
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}	
		}		
    }
    /**
     * String.valueOf turns null into "null" before encoding, so a missing value is sent as that
     * text. UTF-8 is always supported, so the catch only satisfies the checked exception.
     */
    private static String encodeParam(String value)
    {
        try
        {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
    public void addAAID(String aaid)
    {
        requestUrl += "cy_afid=" + encodeParam(aaid);
        requestUrl += "&cy_sd_id=" + "1";
        // Unix time in whole seconds: for example, 5,999 ms since the epoch gives 5.
        long time = (System.currentTimeMillis() / 1000);
        requestUrl += "&cy_unt=" + String.valueOf(time);
    }
    public void addBeacon(String strUuid, int major, int minor)
    {
        requestUrl += "&cy_uuid=" + encodeParam(strUuid);
        requestUrl += "&cy_maj=" + String.valueOf(major);
        requestUrl += "&cy_min=" + String.valueOf(minor);
    }
	// Append the enter/exit flag
	public void addInNOut(int inOut)
	{
		requestUrl += "&cy_ent=" + String.valueOf(inOut);
	}

	// Append package, app, OS and SDK versions
	public void addAppInfo(String packageName, String appVersion)
	{
		requestUrl += "&cy_pgn=" + encodeParam(packageName);
		requestUrl += "&sv_app=" + encodeParam(appVersion);

		String osVersion = android.os.Build.VERSION.RELEASE;
		requestUrl += "&sv_os=" + encodeParam(osVersion);
		requestUrl += "&sv_sdk=" + "analytics-sdk-a-v1.0.0";
	}
	public void addIPaddress(boolean IPv4)
	{
		try
		{
			// Each non-loopback address of the requested family adds its own nt_ip parameter, so
			// two matching addresses send two. An address counts as IPv4 when its text has no ':'.
			// Addresses are appended without encoding.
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
							if (isIPv4) requestUrl += "&nt_ip=" + sAddr;
							// In IPv4 mode this logs every non-loopback address, IPv6 ones
							// included, not only those sent.
							Log.i("CyManager", "IP == " + sAddr);
						}
						else
						{
							if (!isIPv4)
							{
								// For example, "fe80::1%wlan0" becomes "FE80::1".
								int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
								 sAddr = delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
								requestUrl += "&nt_ip=" + sAddr;
							}
						}
					}
				}
			}
		}
		catch (SocketException e) { e.printStackTrace(); }
	}

	
	// data,URL send to server
	public void send() {
		try {
			URL url = new URL(requestUrl);
			Log.i("CyManager:", requestUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(3000);
			// Reading the response code is what sends the request. Only a connect timeout is set,
			// and the body is never read.
			int responseCode = con.getResponseCode();
			Log.i("CyManager:", "ResponceCode" + String.valueOf(responseCode));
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
			// The reset runs even when the request fails, so the appended data is discarded, not
			// retried.
			requestUrl = SERVER + "/cy_btl_sdk.php?";
		}
	}
}
