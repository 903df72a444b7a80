/*
 * Entry point that owns at most one RecognitionWorker and controls it by posting messages to the
 * worker's handler. The constructor checks credentials and context, fetches the telephony and
 * connectivity services, and sets the audio-error file directory once. start2 checks connectivity,
 * ends an active worker with message 8, and starts a fresh one on a new thread. The worker reads
 * the listener set here for every callback.
 */
package com.evrovan.speech.recognition;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.listener.RecognizerCallback;
import com.evrovan.speech.recognizer.NetworkInfoHelper;

public class VoiceRecognizer {
	private String appKey, appSecret;
	private int serviceType, recognitionMode;
	private RecognitionWorker worker;
	private RecognizerCallback listener;
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	private Handler handler;
	private Context context;
	private boolean enableCache = false, enableLog = false;

	public VoiceRecognizer(String appKey, String appSecret, Context context, boolean enableCache, boolean enableLog) {
		
		// Invalid arguments return early and leave every field unset.
		if (appKey == null || appKey.equals("") || appSecret == null
				|| appSecret.equals("") || context == null)
			return;

		// Mode 0 makes the worker capture mono; serviceType 2 becomes the worker's engine mode.
		recognitionMode = 0;
		serviceType = 2;
		this.context = context;
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.enableCache = enableCache;
		this.enableLog = enableLog;

		String logFileDir = Environment.getExternalStorageDirectory()
				.getPath();

		telephonyManager = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// The path is static, so the directory is set only once per process.
		if (CommonUtils.sNetworkAudioErrFilePath == null) {
			CommonUtils.setDirPathForNetworkAudioErrFile(logFileDir, this.context
					.getPackageName());
		}

		if (CommonUtils.sNetworkAudioErrFilePath == null)
			Toast.makeText(this.context, "Please set network_audio_err_file_dir", 0).show();
	}

	public RecognizerCallback getListener() {
		return listener;
	}

	public void setListener(RecognizerCallback listener) {
		this.listener = listener;
	}

	public void cancel() {
		if (worker != null)
		    worker.cancel();
	}

	public void stop() {
		// The handler exists only after the worker's run() has started, so a stop issued before
		// then is not sent.
		if (worker != null && worker.getHandler() != null && worker.isActive()) {
			worker.getHandler().obtainMessage(3).sendToTarget();
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void start2(){
		// Without a network, error 11 goes to the listener and no worker is created, so the
		// listener must be set first.
		if(!NetworkInfoHelper.isNetworkConnected(connectivityManager)){
		    listener.onErrorCode(11);
			return;
		}
				
		// An earlier worker that is still active is ended first, as release ends it.
		if (worker != null && worker.getHandler() != null && worker.isActive()) {
			// Pending messages are cleared so that the release message runs next.
			worker.getHandler().removeCallbacksAndMessages(null);
			worker.getHandler().obtainMessage(8).sendToTarget();
		}
		worker = new RecognitionWorker(appKey, appSecret, this, recognitionMode, serviceType, context, telephonyManager, connectivityManager, enableCache, enableLog);
		
		try{
			new Thread(worker).start();
		} catch (IllegalThreadStateException e) {
			e.printStackTrace();
		}		
	}
	
	public void release(){
		// Posts release without waiting for it, then drops this object's references.
		if (worker != null && worker.getHandler() != null && worker.isActive()){
			worker.getHandler().removeCallbacksAndMessages(null);
			worker.getHandler().obtainMessage(8).sendToTarget();
		}
		
		worker = null;
		handler = null;
		telephonyManager = null;
	}
}
