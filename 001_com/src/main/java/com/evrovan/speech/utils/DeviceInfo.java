/*
 * Gathers app, system, screen, device-identity and network details and joins them into a query
 * string with single-letter keys a through p. buildParams stores the given Context,
 * TelephonyManager and ConnectivityManager in static fields. Every getter that uses the context,
 * telephony or connectivity reads those fields, so buildParams must run before any of them. The
 * SDK level comes from android.os.SystemProperties through reflection, with the class and method
 * looked up once and kept in static fields. appendRandomId adds a time-plus-random r parameter to
 * an already built string.
 */
package com.evrovan.speech.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

/**
 * 收集设备信息，产生相应请求参数的类
 */
public class DeviceInfo {
   
    /**
     * Set only by buildParams; getImei and getImsi treat null as having no telephony data.
     */
    private static TelephonyManager telephonyManager; //这个类提供与手机通信相关的信息，例如电话网络的信息
    private static ConnectivityManager connectivityManager;
    private static Context context; //可以理解为"处于当前环境之中"
    
    /**
     * Both stay null until initSystemPropertiesReflection runs its lookup, which it does only
     * while the class field is still null.
     */
    private static Class<?> systemPropertiesClass = null; //定义为一个类对象，可以用来实例化反射的对象
	private static Method getIntMethod = null; //反射得到的SystemProperties.getInt方法
    /**
     * @func 将手机信息写成特定格式的字符串 
     * @return 返回值为字符串
     * */
    public static String buildParams(
    		Context context_in, 
    		TelephonyManager telephonyManager_in, 			
            ConnectivityManager connectivityManager_in) 	{

        // These assignments replace shared static state, so a later call with other objects
        // changes what every getter reads from then on.
        context = context_in;
        telephonyManager = telephonyManager_in;
        connectivityManager = connectivityManager_in;
        // logMessage does nothing, yet each argument is still built, so the getters used in the
        // string below each run twice per call.
        logMessage("versionName:" + getVersionName());
        logMessage("sdkVersion:" + getSdkVersion());
        logMessage("sysResolution:" + getResolution());
        logMessage("phoneType:" + getPhoneModel());
        logMessage("channel:" + getChannel());
        logMessage("imei:" + getImei());
        logMessage("imsi:" + getImsi());
        logMessage("channelFirstInstalled:" + getChannelFirstInstalled());
        logMessage("networkType:" + getNetworkType());
        logMessage("randomID:" + generateRandomId());
        // Keys d, e, g, m and n carry fixed values; a getter that returns null is appended as the
        // text "null", e.g. a missing version name gives "&c=null".
        StringBuilder sb = new StringBuilder();
		/*表示系统的型号，依次包含：
		应用类型（安卓：2） ，
		包名称，
		版本名称，固定参数，
		系统类型（安卓：Android） ，
		系统版本，语言（固定为中文：zh_CN） ，
		分辨率，
		手机型号，
		渠道，
		手机唯一标识，
		国际移动用户识别码，运营商代码（固定为460），运营商标识码（固定为00），初次安装渠道，网络类型*/
        sb.append("a=" + getAppType())
                .append("&b=" + context.getPackageName())
                .append("&c=" + getVersionName())
                .append("&d=" + "")
                .append("&e=" + "Android")
                .append("&f=" + getSdkVersion())
                .append("&g=" + "zh_CN")
                .append("&h=" + getResolution())
                .append("&i=" + getPhoneModel())
                .append("&j=" + getChannel())
                .append("&k=" + getImei())
                .append("&l=" + getImsi())
                .append("&m=" + "460") //MCC：Mobile Country Code，移动国家码，共3位
                .append("&n=" + "00") //MNC：Mobile Network Code，移动网络码，2位数
                .append("&o=" + getChannelFirstInstalled())
                .append("&p=" + getNetworkType());

        return sb.toString();
    }
    /**
     * @function: 在参数串后追加随机ID
     * */
    public static String appendRandomId(String paramString) {
        // A null input yields an empty string rather than null; e.g. "a=2" becomes "a=2&r="
        // followed by a fresh random ID.
        String str = "";
        if (paramString != null) {
            str = paramString + "&r=" + generateRandomId();
        }
        return str;
    }
    /**
     * @function: 获取应用版本名称
     * 一般显示在“程序”-“管理应用程序”
     * */
    public static String getVersionName() {
        // Stays null if the package lookup fails, and callers then receive null.
        String result = null;
        try {
            /***获取程序版本名*/
        	PackageManager pkManager = context.getPackageManager();
        	//返回包的整体信息。getPackageManager()是Context下的方法。
        	PackageInfo pkg = pkManager.getPackageInfo(context.getPackageName(), 0);
        	//getPackageInfo()是PackageManager的方法，用来获得包的整体结构信息。
        	//参数1：应用程序专属名称；参数2：表示上述信息的范围
        	result = pkg.versionName;
		} catch (NameNotFoundException e) {
			logMessage(e.toString());
		}
        return result;
    }
    /**
     * @function: 获取应用类型
     * @return: 返回应用类型的常数
     * */
    public static String getAppType() {
        return "2";
    }
    /**
     * @function: 获取SDK版本
     * 读取系统属性ro.build.version.sdk，读取失败时返回-1
     * */
    public static int getSdkVersion() {
            // -1 is returned when the reflection lookup or the property read fails.
            return getSystemPropertyInt("ro.build.version.sdk", -1);
    }
    /**
     * @function: 利用反射调用android.os.SystemProperties的方法，获取隐藏的系统属性
     * 
     * */
    public static int getSystemPropertyInt(String prop, int def) {
        initSystemPropertiesReflection();
        //初始化反射设置
        int value = def;
        try {
            // getInt is static, so the class object passed as receiver is ignored; the Integer
            // result is unboxed into value.
            value = (Integer) getIntMethod.invoke(systemPropertiesClass,
                    new Object[] {
                            prop, Integer.valueOf(def)
                    });
            //返回方法"getInt(prop, def)"的结果   反射
        } catch (Exception e) {
            // Any failure, including a null method reference, is caught here and def is returned
            // unchanged.
            e.printStackTrace();
        }
        return value;
    }
    private static void initSystemPropertiesReflection() {
        try {
            if (systemPropertiesClass == null) {
                systemPropertiesClass = Class.forName("android.os.SystemProperties");
                getIntMethod = systemPropertiesClass.getDeclaredMethod("getInt",
                        new Class[] {
                                String.class, int.class
                        });
                /*
                getDeclaredMethod()返回一个该Class的类方法,
                第1个参数为method表示的方法名字符串
                第2个参数为method表示的方法的参数类型
                */
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    
    }
    /**
     * @function: 获取手机分辨率
     * @return: 返回字符“宽x高”，横屏时为“高x宽”
     * */
    public static String getResolution() {
        // Orientation picks the order: in landscape the height comes first, so a screen reporting
        // 1920 wide and 1080 high gives "1080x1920", the same text as in portrait.
        Configuration configuration = context.getResources().getConfiguration();
        /*Context.getResources().getConfiguration()
        [Configuration对象]，封装与设备相关的信息，包括了键盘类型、屏幕、方向和“缩放倍率（默认为1.0）”
        
        [Context.getResources()]
        Resources对象，包括初始化了的该app的各种数据，如：主题、本地化信息、显示衡量标准、资源加载器等*/
        DisplayMetrics metrics =  context.getResources().getDisplayMetrics(); //测量屏幕所能包含的像素点
        /*
        densityDpi	同Density类似，但此属性存储的是数字类型
        density	值为1->160dpi, 1.5->240dpi,2->320dpi,
        xdpi	屏幕x方向物理尺寸，为像素点/英寸
        ydpi	屏幕y方向物理尺寸，为像素点/英寸
        widthPixels	屏幕宽度
        heightPixels	屏幕高度*/
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //Configuration.ORIENTATION_PORTRAIT ： 垂直
            //Configuration.ORIENTATION_LANDSCAPE : 水平
            return Integer.toString(metrics.heightPixels) + "x" + Integer.toString(metrics.widthPixels);
        }else{
            return Integer.toString(metrics.widthPixels) + "x" + Integer.toString(metrics.heightPixels);
        }
    }
    /**
     * @function: 获取手机型号
     * */
    public static String getPhoneModel() {
        return Build.MODEL;
    }
    /**
     * @function: 获取手机IMEI
     * IMEI是International Mobile Equipment Identity（国际移动设备标识）的缩写；
     * IMEI由15位数字组成的"电子串号"，它与每台手机一一对应。
     * 取不到IMEI时改用WIFI的MAC地址；IMEI全为0或取不到WIFI信息时改用ANDROID_ID。
     * */
    public static String getImei() {
        // Fallback order: the telephony device ID; if it is empty or all '0' characters,
        // ANDROID_ID; if there is no device ID, the Wi-Fi MAC address, and without Wi-Fi info,
        // ANDROID_ID.
        String result = null;
        
        if (telephonyManager != null) {
            String imei = telephonyManager.getDeviceId();
            /*getDeviceId()返回用户手机的IMEI，需要<uses-permission android:name="android.permission.READ_PHONE_STATE" />*/
            if (imei != null) {
                result = imei;
            }
        }
        if (result != null) {
            if (isRepeatedChar(result, '0')) {
                /*IMEI全部为'0'时视为无效，改用getAndroidId()*/
                result = getAndroidId();
            }
        } else {
           /*WIFI_SERVICE：提供WIFI的访问
            getSystemService() 根据Context.WIFI_SERVICE 在应用下实例化一个WifiManager*/
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                if (wifiInfo != null) {
                    // Returns at once, so this value skips the all-zero check that the device ID
                    // goes through.
                    return wifiInfo.getMacAddress();
                }
            }
            result = getAndroidId();
        }
        return result;
    }
    /**
     * True when every character equals c; null and empty strings also give true. Example: "000"
     * gives true, while "0010" stops at index 2 and gives false.
     */
    public static boolean isRepeatedChar(String imei, char c) {
        if (imei == null) {
            return true;
        }

        int length = imei.length();
        int i = 0;
        while (true) {
            if (i >= length) {
                return true;
            }
            
            if (imei.charAt(i) != c)
                break;
            i++;
        }

        return false;
    }
    
    public static String getAndroidId() {
        return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
    }
    
    public static String getImsi() {
        // Used as-is when there is no TelephonyManager or it returns no subscriber ID.
        String result = "310260000000000";
        
        if (telephonyManager != null) {
            String imsi = telephonyManager.getSubscriberId();
            if (imsi != null) {
                result = imsi;
            }
        }
        
        return result;
    }
    /**
     * Both channel getters return empty strings, so keys j and o are always sent empty.
     */
    public static String getChannelFirstInstalled() {
        return "";
    }
    
    public static String getChannel() {
        return "";
    }
    /**
     * @function: 获取手机网络类型
     * @return: 返回网络类型；没有ConnectivityManager时返回0，没有活动网络时返回-1
     * */
    public static int getNetworkType() {
        // Three outcomes: 0 when no ConnectivityManager was stored, -1 when there is no active
        // network, otherwise the active network's type code.
        if (connectivityManager == null) {
            return 0;
        }
        //通过ConnectivityManager获取活动的网络信息对象“NetworkInfo info”
        if (connectivityManager.getActiveNetworkInfo() != null) {
            return connectivityManager.getActiveNetworkInfo().getType();
            //返回int，移动网络即为：ConnectivityManager.TYPE_MOBILE，无线网络(指wifi即该值)：TYPE_WIFI
        } else {
            logMessage("getNetworkType error!!!");
        }
        
        return -1;
    }
    /**
     * @function: 生成随机ID
     * */
    public static String generateRandomId() {
    	/*产生一个0到10000（不含）之间的整数，拼接在当前毫秒时间之后*/
    	int num = (int) (Math.random() * 10000);
    	// The random part is not zero-padded, so it adds one to four digits after the millisecond
    	// time; e.g. time 5000 and num 42 give "500042".
    	return String.valueOf(System.currentTimeMillis()) +String.valueOf(num);
    }
    /**
     * @function: 日志输出（空实现）
     * @param: 接收一个字符串
     * @return: 无返回值
     * */
    public static void logMessage(String str) {
    }
}
