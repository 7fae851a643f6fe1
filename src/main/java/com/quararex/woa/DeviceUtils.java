/*
 * Static helpers that read device facts: CPU name, network type, screen orientation, last known
 * location and phone model. cacheInfo reads IMEI, IMSI and SIM serial into static fields shared by
 * the whole process. getDeviceId repeats that read while its value is null, but getSimInfo and
 * getSimSerial only return what an earlier read stored. The methods that query the system swallow
 * their exceptions and fall back to null, -1 or "Unknown".
 */
package com.quararex.woa;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

public class DeviceUtils {
	
	/**
	 * Keys are Configuration orientation constants in string form; getOrientation parses the
	 * values back to int.
	 */
	private static HashMap orientationMap = new HashMap();
	
	static {
		orientationMap.put(String.valueOf(Configuration.ORIENTATION_LANDSCAPE), "0");
		orientationMap.put(String.valueOf(Configuration.ORIENTATION_PORTRAIT), "1");
		orientationMap.put(String.valueOf(Configuration.ORIENTATION_PORTRAIT), "2");
		orientationMap.put(String.valueOf(Configuration.ORIENTATION_LANDSCAPE), "3");
	}
	
	public static String getCpuModel() {
		String cpuInfo = new String();
		try {
			FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader bufferedReader = fr != null ? new BufferedReader(fr, 1024) : null;
			// Only the first line of /proc/cpuinfo is read. If the file can't be opened the string
			// stays empty; if readLine returns null the text becomes "null", which has no colon.
			cpuInfo = cpuInfo + bufferedReader.readLine();
			bufferedReader.close();
			fr.close();
		} catch (Exception e) {
		}
		
		if (!TextUtils.isEmpty(cpuInfo)) {
			// The part after the first colon is returned trimmed, so "Processor : ARMv7 rev 3"
			// gives "ARMv7 rev 3". A line without a colon gives null.
			String[] parts = cpuInfo.split(":");
			if (parts.length >= 2) {
				return parts[1].trim();
			}
		}
		return null;
	}

	public static String getNetworkType(Context context)
    {
        String networkType = "Unknown";
        try
        {
            // Without ACCESS_NETWORK_STATE no query is made and the result stays "Unknown".
            int proceesPermission = context.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName());
            if(proceesPermission == PackageManager.PERMISSION_GRANTED)
            {
            	// Wi-Fi is tested before mobile, so a device connected to both reports "Wi-Fi". A
            	// null mobile NetworkInfo throws, and the catch returns "Unknown".
            	ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            	if (connMgr == null) 
            	{
            		networkType = AnalyzeKeys.unknownNetworkValue;
            	}
     		   	else if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
     		   	{
     		   		networkType = "Wi-Fi";
     		   	}
     		   	else if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
     		   	{
     		   		networkType = "2G/3G";
     		   	}
     		   	else
     		   	{
     		   		networkType = "Unknown";
     		   	}
            }

        }
        catch(Exception e)
        {
            return networkType;
        }
        return networkType;
    }
	
	public static int getOrientation(Context context) {
		// -1 is returned for an orientation absent from the map or when the configuration can't be
		// read.
		int orientation = -1;	
		try {
			Configuration config = context.getResources().getConfiguration();
			if (orientationMap.containsKey(String.valueOf(config.orientation))) {
				orientation = Integer.parseInt((String) orientationMap.get(String.valueOf(config.orientation)));
			}
		} catch (Exception e) {
			
		}
		
		return orientation;
	}
	
	/**
	 * Returns the last known fix of the best enabled provider and never requests a new one.
	 * Any failure returns null.
	 */
	public static Location getLastLocation(Context context) {
		Location location = null;
		try {
            LocationManager locationManager = (LocationManager)context.getSystemService("location");
            String bestProvider = null;
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // With true only enabled providers are considered. If none is found the provider is
            // null, getLastKnownLocation throws, and the catch keeps location null.
            bestProvider = locationManager.getBestProvider(criteria, true);
            location = locationManager.getLastKnownLocation(bestProvider);
            locationManager.setTestProviderEnabled("gps", false);
        }
        catch(Exception e) {
        	
        }
        return location;
	}

	/**
	 * Written only by cacheInfo and shared by every caller; each stays null until a read of it
	 * succeeds.
	 */
	private static String deviceId;
	private static String imsi;
	private static String simSerial;

	/**
	 * Reads the IMEI, IMSI and SIM serial ahead of a login. What the system refuses (API 29 and
	 * later, or no READ_PHONE_STATE) stays null.
	 */
	public static void cacheInfo(Context context) {
		try {
			TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telMgr.getDeviceId();
			imsi = telMgr.getSubscriberId();
			simSerial = telMgr.getSimSerialNumber();
		} catch (Exception e) {
		}
	}

	public static String getDeviceId(Context context) {
		// A null deviceId triggers a fresh read on every call, which also refreshes imsi and
		// simSerial.
		if (deviceId == null) cacheInfo(context);
		return deviceId;
	}

	/** Only the key "imsi" is known. */
	public static String getSimInfo(Context context, String key) {
		// Returns the stored IMSI without reading it, so it is null until cacheInfo or getDeviceId
		// has run.
		return "imsi".equals(key) ? imsi : null;
	}

	public static String getSimSerial(Context context) {
		return simSerial;
	}

	public static String getPhoneModel(Context context) {
		return Build.MODEL;
	}
}
