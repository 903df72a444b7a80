/*
 * Dialog that shows a RecognizerLayout and drives a VoiceRecognizer session. show sizes the window
 * and starts a new session with the stored settings and the callback adapter. The package-level
 * start, pause, stop and cancel methods move the state field between 0, 1 and 2, update the layout
 * and stop or release the session. The focus listener, handler and callback adapter are each built
 * with this dialog, and the handler is also passed to the layout.
 */
package com.evrovan.speech.ui;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.evrovan.speech.listener.RecognizerCallback;
import com.evrovan.speech.listener.RecognizerListener;
import com.evrovan.speech.recognition.VoiceRecognizer;

import java.io.ByteArrayOutputStream;

// 对话框
public class RecognizerDialog extends Dialog {

	/**
	 * Both default to true and are handed to each new session when it is created.
	 */
	private boolean autoStop = true, continuous = true;
	private String appId, accessKey;
	private Context context;
	int state = 0;  // IDLE(0), BUSY(1), PAUSED(2);
	/**
	 * Cleared by cancelRecognition.
	 */
	final ByteArrayOutputStream pcmStream = new ByteArrayOutputStream();
	int pendingCount;
	RecognizerListener listener;
	VoiceRecognizer recognitionSession;
	RecognizerLayout dialogView;
	private AudioManager audioManager = null;
	
	OnAudioFocusChangeListener focusListener = new AudioFocusListener(this);
	Handler handler = new ResultHandler(this);
	
	private RecognizerCallback sessionCallback = new RecognizerCallbackAdapter(this);
	
	// 获得音频聚焦
	 final int requestAudioFocus()
	  {
	    if (this.audioManager == null) {
	      return -1;
	    }
	    // Asks for transient focus on the music stream and returns the AudioManager result code,
	    // or -1 when there is no audio manager.
	    return this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	  }
	  // 释放音频聚焦
	 final int abandonAudioFocus()
	  {
	    if (this.audioManager == null) {
	      return -1;
	    }
	    return this.audioManager.abandonAudioFocus(this.focusListener);
	  }

	
	
	public RecognizerDialog(Context context, String appID, String appKey, boolean autoStop, boolean continuous) {
		super(context);
		appId = appID;
		accessKey = appKey;
		this.context = context;
		this.autoStop = autoStop;
		this.continuous = continuous;
		// The layout is built with the dialog's handler before onCreate. requestWindowFeature must
		// run before any content view is set.
		dialogView = new RecognizerLayout(context, handler);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	// 监听器
	public void setlistener(RecognizerListener listener) {
	    this.listener = listener;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}
	
	// 自动停止
	public void setAutoStop(boolean autoStop) {
		this.autoStop = autoStop;
	}
	// 连续识别
	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}
	
	// 创建时设置布局和按钮监听
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(dialogView);
	    // The first listener is for the speak-over button, whose text the layout changes, and the
	    // second is for quit.
	    dialogView.setButtonListeners(new StateClickListener(this), new DismissClickListener(this));
	}	

	protected void onStop() {
	    if (recognitionSession != null)
	      recognitionSession.stop();
	    super.onStop();
	}

	  @SuppressWarnings("deprecation")
	public void show() {
	    super.show();
	    int deviceWidth = ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	    
	    WindowManager.LayoutParams lp = getWindow().getAttributes();
	    // Width is 80% of the display, capped at dpToPx(200). For example, a 1000 px display gives
	    // 800, and a 600 px cap would lower that to 600.
	    int width = (int)(deviceWidth * 0.8D);
	    int maxWidth = DisplayUtils.dpToPx(this.context, 200.0F);
	    if (width <= maxWidth)
	      maxWidth = width;
	    lp.width = maxWidth;
	    getWindow().setAttributes(lp);
	    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    // Every show creates a new session.
	    startRecognition();
	  }
	  
	  // 语音识别开始
	  final void startRecognition() {
		    // The settings are read at this moment, so setter calls made later affect only the
		    // next session.
		    this.recognitionSession = new VoiceRecognizer(this.appId, this.accessKey, getContext(), this.autoStop, this.continuous);
		    this.recognitionSession.setListener(this.sessionCallback);
		    this.state = 1;
		    this.dialogView.onSpeakEnd();
		    this.recognitionSession.start2();
		  }
	  // 暂停语音识别
	  final void pauseRecognition() {
		    // The session reference is kept after cancel.
		    this.state = 2;
		    if (this.recognitionSession != null)
		      this.recognitionSession.cancel();
		  }
	  // 结束语音识别
	  final void stopRecognition() {
		    // Unlike cancelRecognition, this keeps the session reference and leaves the dialog
		    // open, showing the retry prompt.
		    this.state = 0;
		    this.dialogView.onRetry();
		    if (this.recognitionSession != null) {
		      this.recognitionSession.stop();
		      this.recognitionSession.release();
		    }
	  }
	  // 取消语音识别
	  final void cancelRecognition() {
		    this.state = 0;
		    // Drops buffered audio and the session, then closes the dialog if it is still visible.
		    this.pcmStream.reset();
		    if (this.recognitionSession != null) {
		      this.recognitionSession.stop();
		      this.recognitionSession.release();
		      this.recognitionSession = null;
		    }
		    if (isShowing())
		      dismiss();
		  }
	  final void scheduleDismiss() {
		    // Runs DismissTask 500 ms later on the dialog's handler.
		    this.handler.postDelayed(new DismissTask(this), 500L);
		  }

}
