/*
 * Reads telephony and connectivity state to give the recorder and session a device identifier, a
 * coarse network category, a network name and a numeric code derived from that name. getDeviceId
 * tries the IMEI first, then a platform identifier, then a random 15-digit string, and records
 * that last case in fallbackFlag. getNetworkName and getNetworkCodeFromName work as a pair: the
 * name embeds the raw telephony type, and the code maps it back to a class from 0 to 3, or -1.
 */
package com.evrovan.speech.audio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkInfoHelper {
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	private Context context;
	/**
	 * Set to 1 only when getDeviceId has to generate a random identifier; nothing here resets it
	 * to 0.
	 */
	private int fallbackFlag = 0;
	
	public NetworkInfoHelper(TelephonyManager tel, ConnectivityManager cm, Context context) {
		this.telephonyManager = tel;
		this.connectivityManager = cm;
		this.context = context;
	}
	
	public int getFallbackFlag() {
		return fallbackFlag;
	}
	
	public String getDeviceId() {
		boolean hasTelephony = false;
		String deviceId = null;
		if (this.telephonyManager != null) {
			deviceId = this.telephonyManager.getDeviceId();
			hasTelephony = true; 
		}
		
		// An IMEI that fails isValidImei is discarded. Devices at or below API level 8 then use
		// ANDROID_ID; newer ones read Build.SERIAL through reflection, and any reflection failure
		// leaves the id null.
		if (!hasTelephony || !isValidImei(deviceId)) {
			deviceId = null;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				try {
					 Class<?> c = Class.forName("android.os.Build"); 
					 Field f = c.getField("SERIAL"); 
					 deviceId = (String) f.get(c);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}

			// A null or empty result, or the one hard-coded identifier rejected here, is replaced
			// by 15 random decimal digits from a clock-seeded generator, and the flag is set.
			if (deviceId == null || deviceId.length() == 0 || deviceId.equalsIgnoreCase("9774d56d682e549c")) {
				Random r = new Random(System.nanoTime());
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < 15; i++)
					sb.append(String.valueOf(Math.abs(r.nextInt()) % 10));
				deviceId = sb.toString();
				fallbackFlag = 1;
			}
		}
		return deviceId;
	}
	
	/**
	 * Accepts four shapes, with hex matched case-insensitively: 15 decimal digits, 14 hex
	 * characters whose first is A-F, 8 hex characters, or 11 decimal digits. A 14-character string
	 * of only digits matches none of them; null is rejected too.
	 */
	private boolean isValidImei(String imei) {
		if (imei != null) {
			Pattern p = Pattern.compile("\\d{15}"); // 15 digits, DECIMAL NUMBER
			Matcher m = p.matcher(imei);
			boolean valid = m.matches();
			if (!valid) {
				p = Pattern.compile("[A-F][0-9A-F]{13}", Pattern.CASE_INSENSITIVE); // 14 digits, hexadecimal number
				m = p.matcher(imei);
				valid = m.matches();
				if (!valid) {
					p = Pattern.compile("([0-9A-F]{8})|\\d{11}", Pattern.CASE_INSENSITIVE); // 8 hex or 11 digits
					m = p.matcher(imei);
					valid = m.matches();
				}
			}
			return valid;
		}
		else return false;
	}
	
	/***
	 * 根据移动网络类型返回网络等级
	 * @return
	 */
	public int getNetworkCategory() {
		// With no telephony manager, class 2 is assumed.
		if (telephonyManager == null) { 
			return 2;
		}

		int netType = telephonyManager.getNetworkType();
		// EDGE, GPRS and CDMA map to 2; UMTS, EVDO and HSPA variants map to 3; UNKNOWN maps to 0;
		// every other type, newer ones included, maps to 2.
		switch (netType) {
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_CDMA:
			netType = 2;
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
			netType = 3;
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			netType = 0;
			break;
		default:
			netType = 2;
		}
		return netType;
	}
	
	public int getNetworkType() {
		// Returns the raw TelephonyManager constant; a missing manager yields 2, which
		// getNetworkCodeFromName maps to 1.
		if (this.telephonyManager == null) { // UNKNOWN
			return 2;
		}
		return this.telephonyManager.getNetworkType();
	}
	
	public int getActiveNetworkType() {

		// A missing manager returns 0, which equals ConnectivityManager.TYPE_MOBILE, so
		// getNetworkName then reports a mobile network; no active network returns -1.
		if (this.connectivityManager == null) {
			return 0;
		} else if (this.connectivityManager.getActiveNetworkInfo() != null) { 
			return this.connectivityManager.getActiveNetworkInfo().getType();
		} else return -1;
	}
	
	public String getNetworkName() {
		int cat = getActiveNetworkType();
		// For a mobile connection with telephony type 13 the name is "mobile-13"; anything that is
		// neither wifi nor mobile becomes "unknown".
		if (cat == ConnectivityManager.TYPE_WIFI) return "wifi";
		else if (cat == ConnectivityManager.TYPE_MOBILE) {
			return "mobile-" + getNetworkType(); // mobile网络
		}
		else return "unknown"; // The network type is not handled by this API .
	}
	
	public int getNetworkCodeFromName(String netName) {
		int ret;
		int len = 0;
		// null, empty and "unknown" give -1, and "wifi" gives 0. For "mobile-N", 13 gives 3, the
		// listed types give 2 and any other number gives 1, so "mobile-2" gives 1 and "mobile-8"
		// gives 2. "mobile-" alone gives -1, and a suffix that is not a decimal number throws
		// NumberFormatException to the caller.
		if (netName == null || (len = netName.length()) == 0 
				|| netName.equals("unknown")) ret = -1;
		else if (netName.equals("wifi")) ret = 0;
		else if (len > "mobile-".length() && netName.substring(0, 7).equals(
				"mobile-")) {
			int type = Integer.parseInt(
					netName.substring(7 , netName.length()), 10);
			switch (type) {
			case 13:
				ret = 3;
				break;
			case 3:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 12:
			case 14:
			case 15:
				ret = 2;
				break;
			default:
				ret = 1;
			}
		}
		else ret = -1;
		return ret;
	}
	
	public static boolean isNetworkConnected(ConnectivityManager cm) {
		// Returns true as soon as any reported network is CONNECTED; a null manager, a null list
		// or any exception from the query yields false.
		if (cm == null) return false;
		try {
	        NetworkInfo[] netinfo = cm.getAllNetworkInfo();
	        if (netinfo != null) {
	        	for (int i = 0; i < netinfo.length; i++){
	                if (netinfo[i].getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }
	            }	
	        }
		} catch (Exception e) {
			return false;
		}
		return false;
    }

}
