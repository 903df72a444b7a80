/*
 * Builds a query-style string of subscriber id, model, app version and SDK level. buildDeviceInfo
 * stores its context and telephony manager in static fields before calling the getters, so
 * getAppVersion and getImei depend on it having run first.
 */
package com.evrovan.speech.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DeviceInfo {
	private static Context context;
	private static TelephonyManager telephonyManager;
	private static Class<?> reflectClass = null;
	private static Method reflectMethod = null;

	/**
	 * 拼接设备信息
	 * @param context
	 * @param telephonyManager
	 * @return
	 */
	public static String buildDeviceInfo(Context context, TelephonyManager telephonyManager) {
		DeviceInfo.context = context;
		DeviceInfo.telephonyManager = telephonyManager;
		StringBuilder deviceInfo = new StringBuilder();
		// Output takes the form im=…&pt=…&pn=…&sv=…, with values appended without encoding.
		deviceInfo.append("im=").append(getImei()).append("&")
				.append("pt=").append(getModel()).append("&")
				.append("pn=").append(getAppVersion()).append("&")
				.append("sv=").append(getSdkVersion());
		return deviceInfo.toString();
	}

	public static void logError(String error) {
	}

	/**
	 * 获取app版本信息
	 * 
	 * @return
	 */
	public static String getAppVersion() {
		String verName = null;
		try {
			verName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			logError(e.toString());
		}
		// Returns null when the package manager does not know this package.
		return verName;
	}
	
	/**
	 * 获取SDK级数
	 * @return
	 */
	public static int getSdkVersion() {
		int sdkVersion = 0;
		try {
			// A non-numeric SDK string leaves the result at 0.
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		 } catch (NumberFormatException e) {
		 }
		return sdkVersion;
	}
	
	/**
	 * 获取设备型号
	 * @return
	 */
	public static String getModel() {
		return Build.MODEL;
	}	
	
	/**
	 * 获取用户识别码（SubscriberId），API 23及以上返回默认值
	 * @return
	 */
	public static String getImei() {
		String imei = "310260000000000";
		// On API 23 and above, the fixed default is returned without querying the telephony
		// manager; below that, a null manager or a null subscriber id also leaves the default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return imei;
		}
		if (telephonyManager != null) {
			String tmp = telephonyManager.getSubscriberId();
			if (tmp != null) {
				imei = tmp;
			}
		}
		return imei;
	}

}
