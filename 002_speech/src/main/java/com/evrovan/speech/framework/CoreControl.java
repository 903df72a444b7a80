/*
 * Runs one speech recognition session at a time on behalf of the caller. It keeps the engine,
 * encoder, timeout and storage settings passed to the constructor, and startListening copies them
 * into a new MainProcess that runs on its own thread. Stop is called on that task directly. Cancel
 * and quit are posted as messages 3 and 8 to the task's main handler, and only when the task has a
 * handler and reports itself ready. Audio supplied by the caller enters through feedExAudio and
 * goes to the current task, and destroy ends the task and drops the references.
 */
package com.evrovan.speech.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.pipeline.NetworkChecker;
import com.evrovan.speech.utils.AudioSaver;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CoreControl {

    /**
     * Integer error codes reported through the listener's onError; startListening reports
     * ERROR_NETWORK_UNAVAILABLE when the connectivity check fails.
     */
    public static final int ERROR_NETWORK_TIMEOUT = 1;
    public static final int ERROR_NETWORK_STATUS_CODE = 2;
    public static final int ERROR_AUDIO = 3;
    public static final int ERROR_SERVER = 4;
    public static final int ERROR_CLIENT = 5;
    public static final int ERROR_SPEECH_TIMEOUT = 6;
    public static final int ERROR_NO_MATCH = 7;
    public static final int ERROR_RECOGNIZER_BUSY = 8;
    public static final int ERROR_INSUFFICIENT_PERMISSIONS = 9;

    public static final int ERROR_PREPROCESS = 10;
    public static final int ERROR_NETWORK_UNAVAILABLE = 11;  // 无网络
    public static final int ERROR_NETWORK_PROTOCOL = 12;
    public static final int ERROR_NETWORK_IO = 13;
    public static final int ERROR_NETWORK_CONN = 14;
    public static final int ERROR_AUDIO_FORBIDDEN = 15;

    private String appKey;
    private int engineType;
    private int audioSource;
    private int channelCount;
    private int encodeQuality;
    private int encodeComplexity;
    private int encodeFrameSize;
    private int encodePreset;
    private int silenceTimeoutMs;
    private int serverTimeoutMs;

    private Context context;

    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;

    private OutsideCallListener recognizingListener;

    private Handler mainProcessHandler;
    private MainProcess listeningTask;

    private boolean useVad;

    private boolean useNetworkAudio;
    private final String networkAudioErrDir;

    private final String sessionId;

    private double gain;

    /**
     * Always zero, and passed to each new MainProcess as its start offset.
     */
    private final int startOffset = 0;

    /**
     * Gates the short-array feedExAudio: while it is false, fed audio is dropped before it reaches
     * the task. It is also copied into each new MainProcess.
     */
    private boolean feedingEnabled = false;

    private int retryCount;

    private boolean enablePunctuation = false;

    private boolean enableVoiceDetect = true;


    /**
     * Read only in startListening, so a change affects the next session and not the one already
     * running.
     */
    private boolean saveRawAudio = false;

    private String dirPathOfAudio = "";

    public OutsideCallListener getRecognizingListener() {
        return recognizingListener;
    }

    public void setRecognizingListener(OutsideCallListener recognizingListener) {
        this.recognizingListener = recognizingListener;
    }


    /**
     * Does nothing before the first startListening or after destroy, because the task reference is
     * null then.
     */
    public void stopListening() {
        LogUtil.log("CoreControl # stopListening");
        if (listeningTask != null) {
            listeningTask.stopListening();
        }
    }

    /**
     * The task is stopped first if it is still running, and cancel message 3 follows. Nothing
     * happens unless the task has a handler and reports ready.
     */
    public void cancelListening() {
        LogUtil.log("CoreControl # cancelListening");
        if (listeningTask != null && listeningTask.getMainHandler() != null && listeningTask.isReady()) {
            if (!listeningTask.isStopped()) {
                listeningTask.stopListening();
            }
            // The check is repeated after stopListening, so the cancel message is posted only
            // while the task still has a handler and is still ready.
            if (listeningTask != null && listeningTask.getMainHandler() != null && listeningTask.isReady()) {
                // 3: 取消识别
                final Message msg = listeningTask.getMainHandler().obtainMessage(3);
                msg.sendToTarget();
            }
        }
    }

    public void setMainProcessHandler(Handler handler) {
        this.mainProcessHandler = handler;
    }

    /**
     * A listener must be set before this call, because a failed network check calls onError on it
     * and then returns without building a task.
     */
    public void startListening() {
        LogUtil.log("CoreControl#startlistening");
        if (!NetworkChecker.isNetworkAvailable(connectivityManager)) {
            recognizingListener.onError(CoreControl.ERROR_NETWORK_UNAVAILABLE);
            return;
        }
        if (saveRawAudio) {
            AudioSaver.init(context);
        }
        // Each call builds a new task and replaces the reference. An earlier task that is still
        // ready is ended first, as destroy ends it.
        if (listeningTask != null && listeningTask.getMainHandler() != null && listeningTask.isReady()) {
            listeningTask.getMainHandler().removeCallbacksAndMessages(null);
            listeningTask.getMainHandler().obtainMessage(8).sendToTarget();
        }
        // Every setting is passed by value here, so setters called later only take effect on the
        // next startListening.
        this.listeningTask = new MainProcess(this, engineType, audioSource, channelCount, encodeQuality, this.encodeComplexity, encodeFrameSize, encodePreset, silenceTimeoutMs, serverTimeoutMs,
                                             appKey, context, telephonyManager, connectivityManager, useVad, useNetworkAudio, dirPathOfAudio, retryCount, enablePunctuation, enableVoiceDetect, networkAudioErrDir, sessionId, startOffset, feedingEnabled, saveRawAudio, gain);
        try {
            //把Runnable对象放入Thread执行任务
            final Thread thread = new Thread(this.listeningTask);// 启动新线程
            thread.start();//开启线程
        } catch (final IllegalThreadStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing audio directory or error-file directory only shows a Toast; construction still
     * completes.
     */
    public CoreControl(int engineType, int audioSource, int channelCount, int encodeQuality, int encodeComplexity,
            int encodeFrameSize, int encodePreset, int silenceTimeoutMs, int serverTimeoutMs, String appKey,
            Context context, boolean useVad, String lastErrorAudioFolderPath, boolean useNetworkAudio, String dirPathOfAudio, int retryCount, boolean enablePunctuation, boolean enableVoiceDetect, String networkAudioErrDir, String sessionId, double gain) {
        this.engineType = engineType;
        this.audioSource = audioSource;
        this.channelCount = channelCount;
        this.encodeQuality = encodeQuality;
        this.encodeComplexity = encodeComplexity;
        this.encodeFrameSize = encodeFrameSize;
        this.encodePreset = encodePreset;
        this.silenceTimeoutMs = silenceTimeoutMs;
        this.serverTimeoutMs = serverTimeoutMs;
        this.appKey = appKey;
        this.context = context;
        this.retryCount = retryCount;
        this.enablePunctuation = enablePunctuation;
        this.enableVoiceDetect = enableVoiceDetect;
        this.dirPathOfAudio = dirPathOfAudio;
        if (dirPathOfAudio == null || dirPathOfAudio.length() == 0) {
            Toast.makeText(this.context, "Please set dirPathOfAudio", Toast.LENGTH_SHORT).show();
        }
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The error-file path is static in CommonUtils and shared by every instance in the
        // process, so only the first instance to find it null sets it.
        if (CommonUtils.sNetworkAudioErrFilePath == null) {
            CommonUtils.setDirPathForNetworkAudioErrFile(lastErrorAudioFolderPath, this.context.getPackageName());
        }
        if (CommonUtils.sNetworkAudioErrFilePath == null) {
            Toast.makeText(this.context, "Please set network_audio_err_file_dir", Toast.LENGTH_SHORT).show();
        }

        this.useVad = useVad;
        this.useNetworkAudio = useNetworkAudio;
        this.networkAudioErrDir = networkAudioErrDir;
        this.sessionId = sessionId;
        feedingEnabled = false;
        this.gain = gain;
    }

    /**
     * Two bytes become one 16-bit sample in the device's native byte order. For example, on a
     * little-endian device the bytes 0x01,0x00 give the sample 1. With an odd length such as 5
     * bytes, 2 samples are made and the last byte is ignored.
     */
    public void feedExAudio(byte[] data, boolean finished) {
        // 外部传入音频
        if (data == null || data.length == 0) {
            return;
        }
        // A stopped task gets no more audio. When there is no task at all, the samples are still
        // converted, and the short overload then drops them.
        if (listeningTask != null && listeningTask.isStopped()) {
            return;
        }
        short[] short_data = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer().get(short_data);
        feedExAudio(short_data, finished);
    }

    public void feedExAudio(short[] data, boolean finished) {
        // 外部传入音频
        if (data == null || data.length == 0) {
            return;
        }
        // Audio reaches the task only while feeding is enabled and a task exists; otherwise it is
        // discarded without notice.
        if (!feedingEnabled || listeningTask == null) {
            return;
        }
        LogUtil.log(String.format("SogouAsrSemEngine # feedExAudio, data.length:%d", data == null ? 0 : data.length));
        listeningTask.feedExAudio(data, finished);
    }

    /**
     * Pending messages are cleared before quit message 8 is posted, so queued work such as a
     * cancel does not run ahead of the quit.
     */
    public void destroy() {
        LogUtil.log("CoreControl # destroy");
        if (listeningTask != null && listeningTask.getMainHandler() != null && listeningTask.isReady()) {
            listeningTask.getMainHandler().removeCallbacksAndMessages(null);

            // 8: 退出
            final Message msg = listeningTask.getMainHandler().obtainMessage(8);
            LogUtil.log("CoreControl # msg - MSG_QUIT, hascode:" + msg.hashCode() + "message.tostring:" + msg
                    .toString());
            msg.sendToTarget();
        }
        // With these references cleared, later calls to stopListening, cancelListening and
        // feedExAudio have no task to act on.
        this.listeningTask = null;
        this.mainProcessHandler = null;
        this.telephonyManager = null;
    }

    public boolean ismSaveRawAudio() {
        return saveRawAudio;
    }

    /**
     * Call this before startListening: that call initialises AudioSaver and copies the flag into
     * the new task.
     */
    public void setSaveRawAudio(boolean saveRawAudio) {
        this.saveRawAudio = saveRawAudio;
    }

}
