/*
 * Holds the recognition settings and starts, stops, cancels and destroys a RecognitionTask running
 * on its own thread. The constructor stores the settings, fetches the telephony and connectivity
 * services, sets the static network audio error path if none exists yet and toasts when a path is
 * missing. startListening checks connectivity, ends any live task with message 8, builds a new
 * task from the stored settings and starts it on a new thread. After that, control reaches the
 * task only through messages to its main handler: 3 from cancelListening and 8 from startListening
 * and destroy. The error codes are shared with the encoder thread, which puts them in arg1 of
 * message 7.
 */
package com.evrovan.speech.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evrovan.speech.audio.NetworkInfoHelper;
import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.utils.CommonUtils;

public class CoreControl {

	/**
	 * Codes run from 1 to 15 with no duplicates; ERROR_NETWORK_UNAVAILABLE goes straight to the
	 * listener's onError.
	 */
	public static final int ERROR_NETWORK_TIMEOUT     	 = 1;	//网络连接超时
	public static final int ERROR_NETWORK_STATUS_CODE    = 2;	//网络状态错误
	public static final int ERROR_AUDIO                	 = 3;	//音频错误
	public static final int ERROR_SERVER               	 = 4;	//服务器错误
	public static final int ERROR_CLIENT               	 = 5;	//客户端错误
	public static final int ERROR_SPEECH_TIMEOUT       	 = 6;	//语音超时

	public static final int ERROR_NO_MATCH             	 = 7;   //找不到匹配结果
	public static final int ERROR_RECOGNIZER_BUSY      	 = 8;   //引擎忙
	public static final int ERROR_INSUFFICIENT_PERMISSIONS	= 9;  //权限不足
	public static final int ERROR_PREPROCESS               = 10; //初始化信息错误
	public static final int ERROR_NETWORK_UNAVAILABLE      = 11; //网络不可用
	public static final int ERROR_NETWORK_PROTOCOL         = 12; //网络通信协议错误
	public static final int ERROR_NETWORK_IO               = 13; //网络发送和读取错误
	public static final int ERROR_NETWORK_CONN			   = 14; //网络连接失败
	public static final int ERROR_AUDIO_FORBIDDEN		   = 15; //音频被禁止
	
	private Handler mainProcessHandler;
	private RecognitionTask recognitionTask;
	/**
	 * Must be set before startListening, which calls onError on it without a null check when
	 * offline.
	 */
	private OutsideCallListener recognizingListener;
	
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    
    private Context context;

    /**
     * These settings are copied into each new RecognitionTask.
     */
    private int appId;
    private int channelId;
    private int codecId;
    private int encodeQuality;
    private int encodeComplexity;
    private int encodeFrameSize; 
    private int encodePreset;
    private int realtime;
    private int audioSource;
    
    private String token;
    private boolean stopAtEnd;
    
    private boolean highFrequency;
    private String cacheDir="";
    private int frameCount;
    private boolean saveFile = false;
    private boolean uploadData = true;

    public OutsideCallListener getRecognizingListener() {
		return recognizingListener;
	}
	public void setRecognizingListener(OutsideCallListener recognizingListener) {
		this.recognizingListener = recognizingListener;
	}
	
    /**
     * Asks the current task to finish recording; without a task it does nothing.
     */
    public void stopListening(){
    	if( recognitionTask != null ) recognitionTask.finishRecording();
    }
    /**
     * An unfinished task is told to finish recording, and then the calling thread sleeps for one
     * second before message 3 is sent.
     */
    public void cancelListening(){
    	if( recognitionTask == null || recognitionTask.getMainHandler() == null || !recognitionTask.isAlive())
    		return;
    	if( !recognitionTask.isFinished() ){
    		recognitionTask.finishRecording();
    		try {//强制终止+延时
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	// Checked again because during the sleep the task may stop or destroy may clear the field.
    	if( recognitionTask == null || recognitionTask.getMainHandler() == null || !recognitionTask.isAlive())
    		return; 
    	Message freeSend = recognitionTask.getMainHandler().obtainMessage(3);
    	freeSend.sendToTarget();
    }

	/**
	 * networkAudioErrFileDir only takes effect when the static path is still null, so a later
	 * construction with another directory keeps the first path.
	 */
	public CoreControl(int appId,
			int channelId,
			int codecId,
			int encodeQuality,
			int encodeComplexity,
			int encodeFrameSize,
			int encodePreset,
			int realtime, 
			int audioSource,
			String token,
			Context context,
			boolean stopAtEnd,
			String networkAudioErrFileDir,
			boolean highFrequency,
			String cacheDir,
			int frameCount,
			boolean saveFile, boolean uploadData){
		this.appId = appId;
		this.channelId = channelId;
		this.codecId = codecId;
		this.encodeQuality = encodeQuality;
		this.encodeComplexity = encodeComplexity;
		this.encodeFrameSize = encodeFrameSize;
		this.encodePreset = encodePreset;
		this.realtime = realtime; 
		this.audioSource = audioSource;
		this.token = token;
		this.context = context;
		this.frameCount = frameCount;
		this.saveFile = saveFile;
		this.uploadData = uploadData;
		this.cacheDir = cacheDir;
		// A missing audio path only shows a toast and does not stop construction, so cacheDir may
		// be empty or null later on.
		if( cacheDir == null || cacheDir.length() == 0 ){
			Toast.makeText(this.context, "Please set dirPathOfAudio", Toast.LENGTH_SHORT).show();
		}		
		// Both services are fetched once here and passed into every task.
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( CommonUtils.sNetworkAudioErrFilePath == null){
			CommonUtils.setDirPathForNetworkAudioErrFile(networkAudioErrFileDir,context.getPackageName());
		}
		if(CommonUtils.sNetworkAudioErrFilePath==null){
			Toast.makeText(this.context, "Please set network_audio_err_file_dir", Toast.LENGTH_SHORT).show();
		}
		this.stopAtEnd = stopAtEnd;
		
		this.highFrequency = highFrequency;
	}

	public void setMainProcessHandler(Handler mainProcessHandler) {
		this.mainProcessHandler = mainProcessHandler;
	}
    
    public void startListening(){
    	// When offline, the listener gets error 11 and no task is created.
    	if( !NetworkInfoHelper.isNetworkConnected(connectivityManager) ){
    		recognizingListener.onError(CoreControl.ERROR_NETWORK_UNAVAILABLE);
    		return;
    	}
    	// Each call creates a new task and thread; an earlier task that is still alive is ended
    	// first, as destroy ends it.
    	if (recognitionTask != null && recognitionTask.getMainHandler() != null && recognitionTask.isAlive()) {
    		// Clearing the queue first keeps message 8 from waiting behind earlier work.
    		recognitionTask.getMainHandler().removeCallbacksAndMessages(null);
    		recognitionTask.getMainHandler().obtainMessage(8).sendToTarget();
    	}
    	recognitionTask = new RecognitionTask(this, appId,
				channelId,
				codecId,
				encodeQuality,
				encodeComplexity,
				encodeFrameSize,
				encodePreset,
				realtime, 
				audioSource,
				token,
				context,
				telephonyManager,connectivityManager,
				stopAtEnd,
				highFrequency,
				cacheDir,
				frameCount,saveFile, uploadData);		
		Thread th;
		// If start throws, the exception is printed, no thread runs, and recognitionTask still
		// refers to the new task.
		try{
			th = new Thread(recognitionTask);
			th.start();
		}catch(IllegalThreadStateException e1){
			e1.printStackTrace();
		}
    }
    /**
     * Ends a live task with the same message 8 used by startListening, then drops the task,
     * handler and telephony references; connectivityManager is kept.
     */
    public void destroy(){
		if( recognitionTask != null && recognitionTask.getMainHandler() != null && recognitionTask.isAlive()){
			recognitionTask.getMainHandler().removeCallbacksAndMessages(null);
			Message freeSend = recognitionTask.getMainHandler().obtainMessage(8);
			freeSend.sendToTarget();
		}
		recognitionTask = null;
		mainProcessHandler = null;
		telephonyManager = null;
    }
    
}
