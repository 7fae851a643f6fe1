/*
 * Gathers device, SIM, network, locale, screen and location facts into one JSON object and caches
 * it in the agent's SharedPreferences. collect returns the cached copy if it was written less than
 * cacheDurationMs ago. Otherwise it builds a new object, stores it with the current time and
 * returns it. With no TelephonyManager or IMEI, or on a JSONException or SecurityException, it
 * returns null and leaves the cache unchanged. clientId, channelId, appKey, deviceUid and
 * sessionId are not declared here and come from AnalyzeAgent.
 */
package com.quararex.woa;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoAgent extends AnalyzeAgent
{
	//60seconds
	private long cacheDurationMs = 1000L*60;	
	
	@Override
	public JSONObject collect(Context context) 
	{
		SharedPreferences prefs = this.getPrefs(context);
		long now = System.currentTimeMillis();
		// -1 is the fallback when no collection time is stored. The cacheKey check below already
		// rejects that case.
		long lastCollectTimeMs = -1L;
		lastCollectTimeMs = prefs.getLong(AnalyzeKeys.lastCollectKey, lastCollectTimeMs);
		
		// The cache is used only if it exists and is fresh. At an age of 59999 ms it is returned;
		// at 60000 ms a new collection starts.
		if (prefs.contains(AnalyzeKeys.cacheKey)
				&& now - lastCollectTimeMs < cacheDurationMs) {
			String cacheStr = prefs.getString(AnalyzeKeys.cacheKey, null);
			if (cacheStr != null) {
				try {
					return new JSONObject(cacheStr);
				} catch (Exception e) {
					// A cached string that fails to parse is logged, and collection falls through
					// to a fresh build that overwrites it.
					Logger.error("SDOAnalyzeAgent",e.getMessage());
				}
			}
		}
		
		JSONObject jsonObj = new JSONObject();
		try {
			TelephonyManager telMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// No telephony service, or an empty IMEI, yields null, so no object without an IMEI is
			// ever returned or cached.
			if(telMgr == null)
			{
				Logger.warn("SDOAnalyzeAgent","No IMEI.");
				return null;
			}
			String imei = telMgr.getDeviceId();
			if (TextUtils.isEmpty(imei)) {
				Logger.warn("SDOAnalyzeAgent","No IMEI.");
				return null;
			}

			jsonObj.put(AnalyzeKeys.imeiKey,imei);
			put(jsonObj, AnalyzeKeys.modelKey, Build.MODEL);		
			// The SIM serial falls back to the subscriber id when the serial is null.
			put(jsonObj, AnalyzeKeys.simSerialKey, telMgr.getSimSerialNumber() == null ? telMgr.getSubscriberId()
									: telMgr.getSimSerialNumber());
			put(jsonObj, AnalyzeKeys.phoneKey, telMgr.getLine1Number());
			put(jsonObj, AnalyzeKeys.clientIdKey, clientId);
			put(jsonObj, AnalyzeKeys.channelKey, this.channelId);		
			put(jsonObj, AnalyzeKeys.appKeyKey, this.appKey);
			put(jsonObj, AnalyzeKeys.deviceUidKey, deviceUid);
			put(jsonObj, AnalyzeKeys.sdkVersionKey, "1.1");
			put(jsonObj, AnalyzeKeys.sessionKey, sessionId);		

			// versionName starts empty so that a NameNotFoundException still puts an empty app
			// version.
			String versionName = "";
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// ignore
			}
			put(jsonObj, AnalyzeKeys.appVersionKey, versionName);

			put(jsonObj, AnalyzeKeys.platformKey, AnalyzeKeys.platformValue);
			put(jsonObj, AnalyzeKeys.sdkIntKey, Build.VERSION.SDK);
			put(jsonObj, AnalyzeKeys.releaseKey, Build.VERSION.RELEASE);

			Configuration config = new Configuration();
			config.setToDefaults();
			Settings.System.getConfiguration(context.getContentResolver(), config);
			// 8 is the hour offset used when no locale can be read. The raw offset ignores
			// daylight saving, and integer division truncates, so 19800000 ms gives 5 and
			// -12600000 ms gives -3.
			int timezoneRawOffset = 8;
			if (config != null && config.locale != null) {
				put(jsonObj, AnalyzeKeys.countryKey, config.locale.getCountry());
				put(jsonObj, AnalyzeKeys.localeKey, config.locale.toString());
				Calendar cal = Calendar.getInstance(config.locale);
				if (cal != null) {
					TimeZone timeZone = cal.getTimeZone();
					if (timeZone != null) {
						timezoneRawOffset = timeZone.getRawOffset() / 3600000;
					}
				}
			}
			put(jsonObj, AnalyzeKeys.timezoneKey, timezoneRawOffset);

			try {
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(metrics);
				
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				
				// Height comes first, so a portrait 1080 by 1920 display gives "1920*1080". Any
				// failure here just leaves the screen field out.
				String screen = String.valueOf(height)+"*"+String.valueOf(width);
				put(jsonObj, AnalyzeKeys.screenKey, screen);
			} catch (Exception e) {
			}

			String networkType =  DeviceUtils.getNetworkType(context);
			put(jsonObj, AnalyzeKeys.networkKey,networkType);
			// The IP is added only when getNetworkType reported "Wi-Fi", and it is put as the raw
			// int from WifiInfo, not as dotted text.
			if ("Wi-Fi".equals(networkType)) {
				try {
					WifiManager wifiManager = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					int ipAddress = wifiInfo.getIpAddress();
					put(jsonObj, AnalyzeKeys.ipKey, ipAddress);
				} catch (Exception e) {
				}
			}

			put(jsonObj, AnalyzeKeys.operatorKey, telMgr.getSimOperator());
			try {
				Location location = DeviceUtils.getLastLocation(context);
				if (location != null) {
					put(jsonObj, AnalyzeKeys.latitudeKey, location.getLatitude());
					put(jsonObj, AnalyzeKeys.longitudeKey, location.getLongitude());
				}
			} catch (Exception e) {
			}
			
			put(jsonObj, AnalyzeKeys.cpuKey, DeviceUtils.getCpuModel());
			put(jsonObj, AnalyzeKeys.orientationKey, DeviceUtils.getOrientation(context));
			
			try {
				// A cell location that is not GSM fails the cast, and the catch drops all four
				// cell fields. The operator string is split after three digits, so "46001" gives
				// mcc 460 and mnc 1.
				GsmCellLocation gscLocation = (GsmCellLocation)telMgr.getCellLocation();
				int cid = gscLocation.getCid();
				int lac = gscLocation.getLac();
				if(cid != -1 && lac != -1) {
					String networkOperator = telMgr.getNetworkOperator();
					int mcc = Integer.valueOf(networkOperator.substring(0, 3));
					int mnc = Integer.valueOf(networkOperator.substring(3, (networkOperator.length())));
					put(jsonObj, AnalyzeKeys.cidKey, cid);
					put(jsonObj, AnalyzeKeys.lacKey, lac);
					put(jsonObj, AnalyzeKeys.mccKey, mcc);
					put(jsonObj, AnalyzeKeys.mncKey, mnc);  
				} 
			} catch (Exception e) {
				
			}	
			
			put(jsonObj, AnalyzeKeys.simCountryKey, telMgr.getSimCountryIso());
			
		} catch (JSONException e) {
			return null;
		} catch (SecurityException e) {
			Logger.exception("SDOAnalyzeAgent","Failed to get IMEI. Forget to add permission READ_PHONE_STATE? ",e);
			return null;
		}

		// The text form is cached together with the time of this write, which starts the next
		// 60-second window.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AnalyzeKeys.cacheKey, jsonObj.toString());
		editor.putLong(AnalyzeKeys.lastCollectKey, System.currentTimeMillis());
		editor.commit();	

		return jsonObj;
	}
	
}
