/*
 * CoreControl keeps the app credentials, the Android telephony and connectivity services and the
 * current RecognitionWorker, and passes recognition events out through an OutsideCallListener.
 * startListening checks the network, ends any worker still running by posting message 8, then
 * builds a new worker and runs it on its own thread. Stop, stop-record and cancel go to whichever
 * worker was built last, and do nothing before the first start. destroy ends a running worker the
 * same way and drops the references.
 */
package com.evrovan.speech.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evrovan.speech.net.NetworkChecker;
import com.evrovan.speech.config.ErrorLogConfig;
import com.evrovan.speech.listener.OutsideCallListener;

public class CoreControl {
    /**
     * These codes are the values handed to OutsideCallListener.onError; in the shown code only
     * ERROR_NETWORK_UNAVAILABLE is raised here.
     */
    public static final int ERROR_NETWORK_TIMEOUT = 1;            // 网络连接超时
    public static final int ERROR_NETWORK_STATUS_CODE = 2;         // 网络连接状态错误
    public static final int ERROR_AUDIO = 3;                       // 音频问题
    public static final int ERROR_SERVER = 4;                      // 服务端错误
    public static final int ERROR_CLIENT = 5;                      // client出错
    public static final int ERROR_SPEECH_TIMEOUT = 6;              // 没有语音输入(speech input timeout)
    public static final int ERROR_NO_MATCH = 7;                    // 没有识别信息
    public static final int ERROR_RECOGNIZER_BUSY = 8;             //sdk busy
    public static final int ERROR_INSUFFICIENT_PERMISSIONS = 9;    // no permission
    public static final int ERROR_PREPROCESS = 10;                 // error occured in preprocess
    public static final int ERROR_NETWORK_UNAVAILABLE = 11;      // no network connection
    public static final int ERROR_NETWORK_PROTOCOL = 12;          // network protocol error
    public static final int ERROR_NETWORK_IO = 13;               // network I/O error
    private int sessionStatus;      // initial session state handed to the worker
    /**
     * Must be set through setRecognizingListener before startListening, since a network failure
     * calls onError on it directly.
     */
    private OutsideCallListener recognizingListener;
    private String appId;
    private String appKey;
    private int maxRetries;             // maximum number of retries
    private Context context;
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    private Handler mainHandler;        // main process handler
    private RecognitionWorker worker;   //recognition worker
    private boolean recordAudio;        //record audio or not
    private boolean enableLog;          //enable logging or not

    public CoreControl(String appId, String appKey,
                       Context context, boolean recordAudio, boolean enableLog) {
        // On a null or empty id or key, or a null context, the constructor returns at once and
        // every field keeps its Java default: null references, 0 and false.
        if (appId == null || appId.equals("") || appKey == null || appKey.equals("")
                || context == null) {
            return;
        }
        this.sessionStatus = 0;
        this.maxRetries = 2;
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
        this.recordAudio = recordAudio;
        this.enableLog = enableLog;

        // The external storage root is only used as the base directory for the error log setup
        // below.
        String D_DIR = Environment.getExternalStorageDirectory().getPath();
        telephonyManager = (TelephonyManager) this.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // ErrorLogConfig.errorDir is static, so only the first CoreControl to run this calls init
        // and later instances reuse its directory.
        if (ErrorLogConfig.errorDir == null) {
            ErrorLogConfig.init(D_DIR, this.context.getPackageName());
        }

        // If init left errorDir null, the user is only shown a short toast; construction still
        // finishes normally.
        if (ErrorLogConfig.errorDir == null) {
            Toast.makeText(this.context, "Please set network_audio_err_file_dir",
                    Toast.LENGTH_SHORT).show();
        }

    }

    public OutsideCallListener getRecognizingListener() {
        return this.recognizingListener;
    }

    public void setRecognizingListener(OutsideCallListener listener) {
        this.recognizingListener = listener;
    }

    public void stopListening() {
        if (worker != null) {
            worker.stop();
        }
    }

    public void stopRecordTask() {
        if (worker != null) {
            worker.stopRecord();
        }
    }
    public void cancelListening() {
        if (worker != null) {
            // Message 3 is posted only while the worker's handler exists and the worker reports
            // itself running, so a cancel before the worker is set up or after it ends does
            // nothing.
            if (worker.getHandler() != null && worker.isRunning()) {
                worker.getHandler().obtainMessage(3).sendToTarget();
            }
        }
    }

    public void setMainProcessHandler(Handler handler) {
        mainHandler = handler;
    }

    public void startListening() {
        if (!NetworkChecker.isNetworkAvailable(connectivityManager)) {
            recognizingListener.onError(ERROR_NETWORK_UNAVAILABLE);
            return;
        }
        // A fresh worker is built per session, so sessionStatus and maxRetries (2) are read at
        // start time. An earlier worker that still runs is ended first, as destroy ends it.
        if (worker != null && worker.getHandler() != null && worker.isRunning()) {
            // Pending messages are cleared first, so message 8 is not queued behind earlier work.
            worker.getHandler().removeCallbacksAndMessages(null);
            worker.getHandler().obtainMessage(8).sendToTarget();
        }
        worker = new RecognitionWorker(appId, appKey, this, sessionStatus, maxRetries, context,
                telephonyManager, connectivityManager, recordAudio, enableLog);

        try {
            new Thread(worker).start();
        } catch (IllegalThreadStateException e1) {
            e1.printStackTrace();
        }
    }


    public void destroy() {
        if (worker != null ) {
            if (worker.getHandler() != null && worker.isRunning()) {
                worker.getHandler().removeCallbacksAndMessages(null);
                worker.getHandler().obtainMessage(8).sendToTarget();
            }
        }
        // The listener, credentials and connectivity manager are kept.
        worker = null;
        mainHandler = null;
        telephonyManager = null;
    }
}
