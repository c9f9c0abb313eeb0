/*
 * Watches for Bluetooth beacons whose proximity UUIDs come from a JSON object, and reports them by
 * starting CyBcnService with the last beacon's UUID, major, minor and an event code. start checks
 * permissions and picks an injected or new BeaconManager. Then, on a background thread, it reads
 * the UUID JSON, builds up to five regions, registers monitoring and ranging listeners and
 * connects; monitoring begins only once the service-ready callback fires. Entering a region starts
 * ranging, the first ranged beacon sends code 2, and leaving sends code 3. The last beacon values
 * and the in-region flag are static, so every instance shares them.
 */
package com.core.adnsdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellavex.CyBcnService;
import com.wellavex.CyManager;
import com.wellavex.beacon.Beacon;
import com.wellavex.beacon.BeaconManager;
import com.wellavex.beacon.Region;
import com.wellavex.beacon.utils.L;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class BeaconScanner {
	
	private final String logTag = "CymManager";
	
	private BeaconManager beaconManager;
	private Region monitorRegion1;
	private Region monitorRegion2;
	private Region monitorRegion3;
	private Region monitorRegion4;
	private Region monitorRegion5;

	/**
	 * Filled from the first beacon of each ranging result and sent with every notification,
	 * including the code 1 sent at start, which carries whatever a prior ranging left, or null and
	 * zeros.
	 */
	private static String lastUuid = null;
	private static int lastMajor = 0, lastMinor = 0;
	/**
	 * Gates notifications so code 2 is sent once per entry and code 3 only after a code 2; it is
	 * set after a code 2 and cleared after a code 3.
	 */
	private static boolean inRegion = false;
	private static int keyCount;
	private static ArrayList<String> jsonKeyList;
	private static String[] jsonKeys;

	private Context context;
	private boolean started = false;
	/**
	 * Becomes true after the first notification of any code and is never reset.
	 */
	private boolean eventSent = false;
	/**
	 * When true, start uses the manager given to setBeaconManager instead of creating one, so both
	 * setters must be called before start.
	 */
	private boolean customManager = false;

	/**
	 * Constructor
	 *
	 * @param context App or Activity context
	 */
	BeaconScanner(Context context) {
        this.context = context;
	}

	/**
	 * Returns the state of the start method.
	 *
	 * @return true if already started
	 */
	boolean isStarted() {
		return started;
	}
	
	/**
	 * Method instantiates beacon manager, checks for permissions, setups listeners,
	 * builds region object for known beacons, creates interface used by the system
	 * to connect to beacon service, and waits for callback once service is ready.
	 */

	public void start() {
		// Without both Bluetooth permissions start returns before started is set, so isStarted
		// stays false.
		if (!this.checkPermissions()) {
			return;
		}
		L.initialize(context);
		L.enableDebugLogging(false);

        if (this.usesCustomManager()) {
			beaconManager = this.getCustomManager();

		} else {
			beaconManager = new BeaconManager(context);
		}

		// Set before the worker thread runs, so isStarted reports true even when that thread later
		// stops for lack of network or Bluetooth.
		this.started = true;

		new Thread(new Runnable() {
			
            public void run() {
                if (!isNetworkAvailable()) {
                    return ;
                }
                // Code 1 is sent before the Bluetooth check, so it goes out even on devices
                // without Bluetooth.
                notifyService(1);
                //--check to see if bluetooth is available on device
				if (!beaconManager.hasBluetooth()) {
                    return;
				}
				//--places JSON keys into list
				try {
					CyManager cyManager = new CyManager();
					String jsonData = cyManager.getUUIDJson();
					
					JSONObject jsonObject = new JSONObject(jsonData);
					// An empty object makes names() return null; the resulting
					// NullPointerException is caught below and nothing is monitored.
					keyCount = jsonObject.names().length();
					jsonKeyList = new ArrayList<String>();
					Iterator<String> iteratorObj = jsonObject.keys();
					jsonKeys = new String[keyCount];
	            	
	            	while(iteratorObj.hasNext()) {
	            		String jsonKeyStr = iteratorObj.next();
	            		jsonKeyList.add(jsonKeyStr);
	            	}

	            	//--builds region for monitoring
	            	if (jsonObject.has("cy_id1")) {
		            	monitorRegion1 = new Region(
		    					"monitoring ID0", UUID.fromString(jsonObject.getString("cy_id1")), null, null);
	            	}
		        	
	            	if (jsonObject.has("cy_id2")) {
		            	monitorRegion2 = new Region(
		    					"monitoring ID1", UUID.fromString(jsonObject.getString("cy_id2")), null, null);
	            	}
		        	
	            	if (jsonObject.has("cy_id3")) {
		            	monitorRegion3 = new Region(
		    					"monitoring ID2", UUID.fromString(jsonObject.getString("cy_id3")), null, null);
	            	}
		        	
	            	if (jsonObject.has("cy_id4")) {
		            	monitorRegion4 = new Region(
		    					"monitoring ID3", UUID.fromString(jsonObject.getString("cy_id4")), null, null);
	            	}
		        	
	            	if (jsonObject.has("cy_id5")) {
		            	monitorRegion5 = new Region(
		    					"monitoring ID4", UUID.fromString(jsonObject.getString("cy_id5")), null, null);
	            	}
		        	
		        	//--setup monitoring listener
		        	beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
		     			   
		        		  @Override
		        		  public void onEnteredRegion(Region region) {
		        			  beaconManager.startRanging(region);
		        		  }

		        		  @Override
		        		  public void onExitedRegion(Region region) {
                              // Code 3 is sent only if a code 2 was sent since the last exit and a
                              // network is up; otherwise inRegion stays as it was.
                              if (isNetworkAvailable() && inRegion) {
                                  notifyService(3);
                                  inRegion = false;
                              }
		        		  }

		        	});
		        	
		        	//--setup ranging listener
		        	beaconManager.setRangingListener(new BeaconManager.RangingListener() {
		        		  @Override
		        		  public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
                              try {
		        			  // An empty list throws IndexOutOfBoundsException here, which is
		        			  // caught and printed, leaving the previous beacon values in place.
		        			  Beacon theBeacon = beacons.get(0);
                                  lastUuid = theBeacon.getProximityUUID();
                                  lastMajor = theBeacon.getMajor();
                                  lastMinor = theBeacon.getMinor();

			        			  // Only the first beacon is used; with inRegion already true,
			        			  // later results just refresh the stored values.
			        			  if (lastUuid != null &&
                                          isNetworkAvailable() && !inRegion) {
                                      notifyService(2);
				        			  inRegion = true;
			        			  }

                              } catch (IndexOutOfBoundsException x) {
                                  x.printStackTrace();
                              }
		        		  }

		        	});
			        
			        //--setup for beacon service
			        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {

						@Override
						public void onServiceReady() {
							// Monitoring of each built region starts here, after connect reports
							// the service ready.
							if (monitorRegion1 != null) {
								beaconManager.startMonitoring(monitorRegion1);
				        	}
				        	
				        	if (monitorRegion2 != null) {
								beaconManager.startMonitoring(monitorRegion2);
				        	}
				        	
				        	if (monitorRegion3 != null) {
								beaconManager.startMonitoring(monitorRegion3);
				        	}
				        	
				        	if (monitorRegion4 != null) {
								beaconManager.startMonitoring(monitorRegion4);
				        	}
				        	
				        	if (monitorRegion5 != null) {
								beaconManager.startMonitoring(monitorRegion5);
				        	}
						}
			        	
			        });
			        
	                if (jsonData.isEmpty()) {
	                    Thread.currentThread().interrupt();
	                    Logger.info(logTag, "JSON is empty");
	                }
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
            }
        }).start();
	}

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

	/**
	 * The int is the event code put in the inNout extra: 1 at start, 2 on entering, 3 on leaving.
	 */
	private void notifyService(int inNout) {
		Intent cyIntent = new Intent();
		cyIntent.setClass(context,CyBcnService.class);
		cyIntent.putExtra("UUID", lastUuid);
		cyIntent.putExtra("major", lastMajor);
		cyIntent.putExtra("minor", lastMinor);
		cyIntent.putExtra("inNout", inNout);
		cyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(cyIntent);
        markEventSent();
	}

    private boolean checkPermissions() {
        boolean result = true;
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be held; missing either only logs a warning.
        if (!Utils.hasPermissions(this.context, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})) {
            Logger.warn(logTag, "Permission is missing, we suggest adding BLUETOOTH & BLUETOOTH_ADMIN permission");
            result = false;
        }

        return result;
    }

    private BeaconManager getCustomManager() {
        // Returns whatever setBeaconManager stored, or null if it was never called.
        return this.beaconManager;
    }

    public void setBeaconManager(BeaconManager bm) {
        this.beaconManager = bm;
    }

    private boolean usesCustomManager() {
        return this.customManager;
    }

    public void setCustomManager(boolean val) {
        this.customManager = val;
    }

	private void markEventSent() {
		this.eventSent = true;
	}

	public boolean isEventSent() {
		return this.eventSent;
	}
}
