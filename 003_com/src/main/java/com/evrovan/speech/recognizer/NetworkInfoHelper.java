/*
 * Reads the device identifier and the current network from a TelephonyManager and a
 * ConnectivityManager, and copes with either being null. getNetworkTypeName condenses the active
 * network into "wifi", "mobile-" plus the telephony type, or "unknown", and getNetworkCode turns
 * such a string into a coarse code. getNetworkClass gives a separate class that RecordTask uses to
 * pick its sample rate.
 */
package com.evrovan.speech.recognizer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Random;
import java.util.regex.Pattern;

public class NetworkInfoHelper {
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;

    public NetworkInfoHelper(TelephonyManager teleManager,
            ConnectivityManager connManager) {
        telephonyManager = teleManager;
        connectivityManager = connManager;
    }

    /**
     * On API 23 and later, the ANDROID_ID setting is returned as is. On older versions the
     * telephony device id is used if it matches an accepted format; otherwise a fresh random
     * 15-digit string is built, so each call can return a different id.
     */
    public String getDeviceId(Context context) {

        if (context == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        String deviceId = null;
        boolean needRandom = false;
        if (telephonyManager == null) {
            needRandom = true;
        } else {

            deviceId = telephonyManager.getDeviceId();
        }
        // fall back to 15 random digits
        if (needRandom || !isValidDeviceId(deviceId)) {
            // Seeding with nanoTime gives a different sequence on each call; each digit comes from
            // a random int taken modulo 10.
            Random rand = new Random(System.nanoTime());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 15; i++) {
                sb.append(String.valueOf(Math.abs(rand.nextInt()) % 10));
            }
            deviceId = sb.toString();
        }

        return deviceId;
    }

    /**
     * The whole string must match one of these: exactly 15 digits, 14 hex characters starting with
     * A-F, 8 hex characters, or 11 digits. The hex forms ignore case. Null and anything else, such
     * as a 16-digit id, are rejected.
     */
    private boolean isValidDeviceId(String id) {
        boolean rc = false;
        if (id != null) {
            Pattern pat = Pattern.compile("\\d{15}");
            rc = pat.matcher(id).matches();
            if (!rc) {
                rc = Pattern.compile("[A-F][0-9A-F]{13}", Pattern.CASE_INSENSITIVE).matcher(id).matches();
                if(!rc) {
                    rc = Pattern.compile("([0-9A-F]{8})|\\d{11}", Pattern.CASE_INSENSITIVE).matcher(id).matches();
                }
            }
        }
        return rc;
    }

    /**
     * Returns 2 for the listed 2G types, 3 for the listed 3G types and 0 when the type is unknown.
     * Any other type, LTE included, gives 2, as does a missing TelephonyManager.
     */
    public int getNetworkClass() {
        if (telephonyManager == null) {
            return 2;
        }
        int networkClass = 0;
        switch (telephonyManager.getNetworkType()) {
        case TelephonyManager.NETWORK_TYPE_GPRS: // 1: 2.5G
        case TelephonyManager.NETWORK_TYPE_EDGE: // 2: 2.5G 2.75G
        case TelephonyManager.NETWORK_TYPE_CDMA: // 4: 2G
            networkClass = 2;
            break;
        case TelephonyManager.NETWORK_TYPE_UMTS: // 3: 3G
        case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5: 3G
        case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6: 3G
        case TelephonyManager.NETWORK_TYPE_HSDPA: // 8: 3.5G
        case TelephonyManager.NETWORK_TYPE_HSUPA: // 9: 3.5G
        case TelephonyManager.NETWORK_TYPE_HSPA: // 10: 3.5G
            networkClass = 3;
            break;
        case TelephonyManager.NETWORK_TYPE_UNKNOWN: // 0
            networkClass = 0;
            break;
        default:
            networkClass = 2;
            break;

        }
        return networkClass;
    }

    /**
     * Raw TelephonyManager network type constant, or 2 (the EDGE constant) when there is no
     * TelephonyManager.
     */
    public int getNetworkType() {
        if (telephonyManager == null) {
            return 2;
        }
        return telephonyManager.getNetworkType();
    }


    /**
     * ConnectivityManager type of the active network; TYPE_MOBILE when there is no manager, and -1
     * when no network is active.
     */
    public int getActiveNetworkType() {
        if (connectivityManager == null) {
            return ConnectivityManager.TYPE_MOBILE;
        }
        if(connectivityManager.getActiveNetworkInfo() != null) {
            return connectivityManager.getActiveNetworkInfo().getType();
        } else {
            return -1;
        }
    }

    /**
     * Only Wi-Fi and mobile are named; e.g. an LTE mobile link gives "mobile-13", while -1 and any
     * other type give "unknown".
     */
    public String getNetworkTypeName() {
        String result = "unknown";
        int activeNetworkType = getActiveNetworkType();

        if (activeNetworkType == ConnectivityManager.TYPE_WIFI) {
            result = "wifi";
        } else if (activeNetworkType == ConnectivityManager.TYPE_MOBILE) {
            int networkType = getNetworkType();
            result = "mobile-" + networkType;
        }
        return result;
    }

    // -1: unknown, 0: wifi, 1: 2G, 2: 3G, 3: 4G
    public int getNetworkCode(String networkTypeName)
    {
        int networkCode = -1;

        if ((networkTypeName == null) || (networkTypeName.length() == 0)
                || (networkTypeName.equals("unknown"))) {
            networkCode = -1;
        } else if (networkTypeName.equals("wifi")) {
            networkCode = 0;// wifi
        } else if ((networkTypeName.length() > 7)
                && (networkTypeName.substring(0, 7).equals("mobile-"))) {
            String code = networkTypeName.substring(7,
                    networkTypeName.length());
            // The suffix must be decimal digits, or NumberFormatException propagates. E.g.
            // "mobile-13" parses to 13 and maps to 3, while "mobile-0" falls to the default 1. A
            // bare "mobile-" has length 7 and stays -1.
            networkCode = Integer.parseInt(code, 10);
            switch (networkCode) {

                case TelephonyManager.NETWORK_TYPE_GPRS: // 1: 2.5G
                case TelephonyManager.NETWORK_TYPE_EDGE: // 2: 2.5G 2.75G
                case TelephonyManager.NETWORK_TYPE_CDMA: // 4: 2G
                case TelephonyManager.NETWORK_TYPE_1xRTT: // 7: 2G
                    networkCode = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS: // 3: 3G
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5: 3G
                case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6: 3G
                case TelephonyManager.NETWORK_TYPE_HSDPA: // 8: 3.5G
                case TelephonyManager.NETWORK_TYPE_HSUPA: // 9: 3.5G
                case TelephonyManager.NETWORK_TYPE_HSPA: // 10: 3.5G
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12: 3G
                case TelephonyManager.NETWORK_TYPE_EHRPD: // 14:
                case TelephonyManager.NETWORK_TYPE_HSPAP: // 15: 3.5G
                    networkCode = 2;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE: // 13: 4G
                    networkCode = 3;
                    break;
                default:
                    networkCode = 1;
                    break;
            }
        }
        return networkCode;
    }
    /**
     * Returns true as soon as any reported network is CONNECTED; a null manager, a null list or
     * any exception from the query gives false.
     */
    public static boolean isNetworkConnected(ConnectivityManager cm) {
        if (cm == null) {
            return false;
        }
        try {
            NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
            if (networkInfo != null) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
