/*
 * Client-side controller that binds an app to a separate recognition service and puts a license
 * check in front of each listening session. onInitializeService checks that the service package is
 * installed, resolves the action to exactly one explicit component, and then starts and binds it.
 * CoreServiceConnection later stores the binder, registers the callback and sets bound.
 * startListening runs authorize on a worker thread through ListenTask, which posts the outcome to
 * CoreHandler; CoreHandler starts recognition on success. authorize relies on a token and a use
 * count kept in shared preferences, and fetches a new token online once the count has run out.
 */
package com.evrovan.speech.offlineutility;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.evrovan.speech.offlinelistener.OutsideCallListener;
import com.evrovan.speech.offlineservice.IOfflineCallback;
import com.evrovan.speech.offlineservice.IOfflineService;
import com.sohu.inputmethod.voice.encrypt.EncryptIMEInterface;

import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class CoreControl {
	private Context context;
	private TelephonyManager telephonyManager;
	private String appId;
	private String appKey;

	/**
	 * Error codes as the service reports them to ibfOnRecognitionError; CoreCallback maps them
	 * onto the listener codes below.
	 */
	public static final int DECODER_ERROR = 10;
	public static final int ERROR_AUDIO = 3;
	public static final int ERROR_SPEECH_TIMEOUT = 6;
	public static final int ERROR_NO_MATCH = 7;

	/**
	 * Negative codes also arrive through ibfOnRecognitionError; only the recorder and wave-input
	 * codes map to the audio error.
	 */
	public static final int BF_ERR_DECODER_INIT_FAILED = -10001;
	public static final int BF_ERR_DECODER_START_FAILED = -10002;
	public static final int BF_ERR_DECODER_DECODE_FAILED = -20001;
	public static final int BF_ERR_RECORDER_INITIALIZE_FAIL = -30001;
	public static final int BF_ERR_RECORDER_START_FAIL = -30002;
	public static final int BF_ERR_RECORDER_READ_FAIL = -30003;
	public static final int BF_ERR_RECORDER_STOP_FAIL = -30004;
	public static final int BF_ERR_INPUT_WAV = -60001;
	private final int initialCode = 0;

	/**
	 * Codes passed to OutsideCallListener.onError. CoreCallback, CoreHandler and
	 * CoreServiceConnection use the same numbers as literals.
	 */
	private final int errorNotInstalled = 1;
	private final int errorServiceUnavailable = 2;
	private final int errorNoNetwork = 3;
	private final int errorValidationFailed = 4;
	private final int errorRecognition = 5;
	private final int errorSpeechTimeout = 6;
	private final int errorNoMatch = 7;
	private final int errorAudio = 8;

	/**
	 * A Handler built with no looper argument binds to the constructing thread's looper, so
	 * CoreControl must be created on a thread that has one; authorization outcomes are handled
	 * there.
	 */
	Handler handler = new CoreHandler(this);
	OutsideCallListener listener = null;

	final private ServiceConnection serviceConnection = new CoreServiceConnection(this);

	/**
	 * Set true only after the service has accepted the callback and reported its version;
	 * starting, stopping and cancelling all require it.
	 */
	boolean bound = false;

	/**
	 * While debug is false, log drops every message.
	 */
	private final boolean debug = false;
	private final String logTag = "CoreControl";
	final void log(String msg) {
		if (debug) {
			if (msg != null) {
				Log.d(logTag, msg);
			}
		}
	}

	/**
	 * License state: fetchToken fills encryptedPayload and statusCode, and authorize fills token
	 * and remainingCount.
	 */
	private String encryptedPayload;
	private int statusCode;
	private String packageName;
	private String timestamp;
	private String deviceId;
	private String token;
	/**
	 * Each result piece decrements it; a new token resets it to 1000.
	 */
	private int remainingCount;

	public CoreControl(Context context, TelephonyManager telephonyManager, String appId, String appKey) {
		this.context = context;
		this.telephonyManager = telephonyManager;
		this.appId = appId;
		this.appKey = appKey;
		encryptedPayload = null;
		token = null;
		remainingCount = -1;
		statusCode = -911;
		// The package name, timestamp and device id are fixed here and reused in every payload, so
		// the timestamp is the construction time, not the request time.
		packageName = resolvePackageName();
		timestamp = currentTimestamp();
		deviceId = generateDeviceId();
	}

	private String resolvePackageName() {
		if(null == context){
			return "";
		}
		return context.getPackageName();
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, and the catch turns that
	 * into false.
	 */
	private boolean isServiceInstalled(Context context) {

		if(null == context){
			return false;
		}
		final String serviceName = "com.evrovan.speech.offlineservice";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(serviceName, 0);
			if (null == info) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private ConnectivityManager connectivityManager;

	/**
	 * True as soon as any network from getAllNetworkInfo is CONNECTED; a missing manager, a null
	 * array or an exception gives false.
	 */
	private boolean isNetworkConnected() {
		if(null == context){
			return false;
		}
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == connectivityManager) {
			return false;
		}
		try {
			NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
			if (null != netInfo) {
				for (int i = 0; i < netInfo.length; i++) {
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses the telephony device id when isValidDeviceId accepts it. Otherwise, including when
	 * there is no TelephonyManager, it builds 15 random decimal digits seeded from nanoTime.
	 */
	private String generateDeviceId() {
		boolean generateMockUuid = false;
		String telephonyDeviceId = null;

		if (null != telephonyManager) {
			telephonyDeviceId = telephonyManager.getDeviceId();
		} else {
			generateMockUuid = true;
		}
		if (generateMockUuid || (!isValidDeviceId(telephonyDeviceId))) {
			Random random = new Random(System.nanoTime());
			StringBuffer buffer = new StringBuffer();
			int wantLength = 15;
			for (int i = 0; i < wantLength; i++) {
				buffer.append(String.valueOf(Math.abs(random.nextInt()) % 10));
			}
			telephonyDeviceId = buffer.toString();
		}
		return telephonyDeviceId;
	}

	/**
	 * matches() needs the whole string to fit: exactly 15 digits, 14 hex characters starting with
	 * A to F, 8 hex characters, or 11 digits, in either case. For example "1234567890" has 10
	 * digits, fits none and triggers the random fallback.
	 */
	private boolean isValidDeviceId(String in) {
		boolean isValid = false;
		if (null != in) {
			isValid = Pattern.compile("\\d{15}").matcher(in).matches();
			if (!isValid) {
				isValid = Pattern.compile("[A-F][0-9A-F]{13}", Pattern.CASE_INSENSITIVE).matcher(in).matches();
				if (!isValid) {
					isValid = Pattern.compile("([0-9A-F]{8})|\\d{11}", Pattern.CASE_INSENSITIVE).matcher(in).matches();
				}
			}
		}
		return isValid;
	}

	/**
	 * Also assigns the timestamp field as a side effect.
	 */
	private String currentTimestamp() {
		timestamp = String.valueOf(System.currentTimeMillis());
		return timestamp;
	}

	/**
	 * Joins the credentials and device fields into a query-style string, encrypts it into a
	 * 1025-byte buffer and keeps only the first encryptedLength characters. The encryptor is
	 * released after each call.
	 */
	private String encryptPayload() {
		EncryptIMEInterface encryptor = EncryptIMEInterface.getInterface();
		final int bufferSize = 1025;
		byte[] buffer = new byte[bufferSize];
		final int deviceVersion = 2000;

		String payload = "id=" + appId + "&key=" + appKey + "&name=" + packageName + "&ts=" + timestamp
				+ "&in=" + deviceId + "&v=" + deviceVersion;
		byte[] sourceBytes = payload.getBytes();

		int encryptedLength = encryptor.encryptSource(sourceBytes, buffer);
		encryptedPayload = new String(buffer).substring(0, encryptedLength);
		encryptor.destroy();
		return encryptedPayload;
	}

	/**
	 * Returns the server's sign or null. A negative code from the request or from parsing stops
	 * early and stays in statusCode; otherwise statusCode takes the response's status field.
	 */
	private String fetchToken() {
		encryptedPayload = encryptPayload();
		OverviewFetcher fetcher = new OverviewFetcher(encryptedPayload);
		statusCode = fetcher.requestOverview();
		if (statusCode < 0) {
			return null;
		}

		ResultParser parser = new ResultParser();
		statusCode = parser.parseResponse(fetcher.getResponse());
		if (statusCode < 0) {
			return null;
		}

		statusCode = parser.getStatus();
		return parser.getSign();
	}

	/**
	 * Both preference entries must be non-empty. A count that decodeCount cannot read comes back
	 * as -1, which authorize treats as used up and so goes online.
	 */
	private boolean loadStoredToken() {
		if(null == context){
			return false;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences("sORCSP", Context.MODE_PRIVATE);
		String fetchedToken = sharedPreferences.getString("var1", "");
		String encodedCount = sharedPreferences.getString("var2", "");
		if (fetchedToken.equals("") || encodedCount.equals("")) {
			return false;
		}
		token = fetchedToken;
		SignHelper helper = new SignHelper();
		remainingCount = helper.decodeCount(encodedCount);
		return true;
	}

	/**
	 * commit writes synchronously and reports success. The method returns -1 for an empty token, a
	 * missing context or a failed write.
	 */
	private int storeToken(String token) {
		if (token == null || token.equals("") || context == null) {
			return -1;
		}

		SharedPreferences.Editor editor = context.getSharedPreferences("sORCSP", Context.MODE_PRIVATE).edit();
		editor.putString("var1", token);
		boolean result = editor.commit();
		int ret;
		if (result) {
			ret = 0;
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * The count is stored scrambled by SignHelper.encodeCount and must be read back with
	 * decodeCount.
	 */
	private int storeCount(int count) {
		if(null == context){
			return -1;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences("sORCSP", Context.MODE_PRIVATE);
		String encodedCount = null;
		SignHelper helper = new SignHelper();
		encodedCount = helper.encodeCount(count);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("var2", encodedCount);
		boolean result = editor.commit();
		int ret;
		if (result) {
			ret = 0;
		} else {
			ret = -1;
		}
		return ret;
	}

	// Checks the stored token while uses remain; otherwise fetches and stores a new one online.
	final int authorize() {
		// Offline path: a stored token with uses left passes only if it equals the sign recomputed
		// locally from appId, appKey and package name; otherwise the result is -100.
		boolean getToken = loadStoredToken();
		int ret;
		if (getToken && remainingCount > 0) {
			SignHelper helper = new SignHelper();
			String verifyToken = helper.generateSign(appId, appKey, packageName);
			if (verifyToken == null || !verifyToken.equals(token)) {
				ret = -100;
			} else {
				ret = 0;
			}
		} else {
			// Online path, taken when no token is stored or the count is zero or below. It returns
			// -101 without a network, -102 when no token comes back, -103 when saving fails, and 0
			// after storing the token with 1000 uses.
			boolean networkAvailable = isNetworkConnected();
			if (!networkAvailable) {
				ret = -101;
			} else {
				token = fetchToken();
				if (null == token || 0 == token.length()) {
					ret = -102;
				} else {
					remainingCount = 1000;
					int storeResult = storeToken(token);
					if (storeResult >= 0 && storeCount(remainingCount) >= 0) {
						ret = 0;
					} else {
						ret = -103;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * For example a count of 1 becomes 0 and is stored, so the next authorize fetches a new token
	 * online. The return value tells only whether saving worked.
	 */
	final int decrementCount() {
		remainingCount--;
		int result = 0;
		int storeCount = storeCount(remainingCount);
		if (storeCount < 0) {
			result = -1;
		}
		return result;
	}

	IOfflineService service = null;

	public OutsideCallListener getmListener() {
		return listener;
	}

	/**
	 * onInitializeService and startListening show a toast and return false until a listener is
	 * set.
	 */
	public void setmListener(OutsideCallListener outsideCallListener) {
		this.listener = outsideCallListener;
	}

	/**
	 * Returns null unless exactly one service resolves, so zero matching services and several
	 * matching services both count as unavailable.
	 */
	@SuppressLint("NewApi")
	private Intent resolveServiceIntent(Context context, Intent implicitIntent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
		if (resolveInfo == null || resolveInfo.size() != 1) {
			return null;
		}
		ResolveInfo serviceInfo = resolveInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;


		ComponentName component = new ComponentName(packageName, className);

		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(component);
		return explicitIntent;
	}

	private final String serviceAction = "com.evrovan.speech.offlineservice.OfflineService";

	/**
	 * Returns true only when the bind request is accepted; error 1 or 2 goes to the listener. A
	 * missing context or listener returns false without calling the listener.
	 */
	public boolean onInitializeService() {

		if (null == context) {
			return false;
		}
		if (null == listener) {
			Toast.makeText(context, "Please set listener first", Toast.LENGTH_SHORT).show();
			return false;
		}

		boolean installed = isServiceInstalled(context);
		if (!installed) {
			listener.onError(errorNotInstalled);
			return false;
		}

		Intent intent = new Intent();
		intent.setAction(serviceAction);
		Intent explicitIntent = resolveServiceIntent(context, intent);
		log("client bind service");
		if (explicitIntent == null) {
			listener.onError(errorServiceUnavailable);
			return false;
		}
		try {
			// startService returns null when no such service exists. Starting it before binding
			// keeps it running beyond this binding.
			ComponentName name = context.startService(explicitIntent);
			if (name == null) {
				listener.onError(errorServiceUnavailable);
				return false;
			}

			// Binding completes asynchronously: true here only means the request was accepted, and
			// bound is set later in CoreServiceConnection.
			boolean success = context.bindService(explicitIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
			if (success) {
				return true;
			} else {
				listener.onError(errorServiceUnavailable);
				return false;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			listener.onError(errorServiceUnavailable);
		}

		return false;
	}

	/**
	 * Does nothing when never bound; bound is cleared only if unbindService does not throw.
	 */
	public boolean onDestroyService() {
		if (!bound) {
			return true;
		}
		try {
			context.unbindService(serviceConnection);
			bound = false;
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns true as soon as the worker thread starts; the result reaches the listener later
	 * through the handler. If the service is not bound by then, CoreHandler drops a pass without a
	 * callback.
	 */
	public boolean startListening() {
		if (null == listener) {
			Toast.makeText(context, "Please set listener first", Toast.LENGTH_SHORT).show();
			return false;
		}
		Runnable task = new ListenTask(this);
		new Thread(task).start();
		return true;
	}

	/**
	 * One callback object per controller, registered again on each connection.
	 */
	final IOfflineCallback callback = new CoreCallback(this);

	/**
	 * False when the service reference is null, the connection is not marked bound, or the remote
	 * call fails.
	 */
	public boolean stopListening() {
		if (null != service) {
			if (!bound) {
				return false;
			}
			try {
				service.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Same checks as stopListening, but the service is asked to cancel.
	 */
	public boolean cancelListening() {
		if (null != service) {
			if (!bound) {
				return false;
			}
			try {
				service.cancel();
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
		return true;
	}


}
