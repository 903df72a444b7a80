/*
 * Captures microphone PCM on its own thread and posts each chunk to the session's main-thread
 * Handler. The constructor picks a network category and sample rate, stores network details on the
 * session, sizes the session buffers and opens an AudioRecord. One device model opens plain mono;
 * every other model tries stereo with downmixing, then mono, then 8 kHz. run() sends start and
 * speech notices (messages 1 and 2), then reads, converts to mono and posts frames as message 4. A
 * negative frame number marks the last frame. Failures go out as message 7, and run() frees
 * everything when it ends.
 */
package com.evrovan.speech.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.framework.CoreControl;
import com.evrovan.speech.framework.RecognitionTask;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.utils.SampleRateUtils;

public class AudioRecorder implements Runnable {
	private AudioRecord audioRecord; // 录音对象
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO; // 音频通道,单声道
	private int sampleRate = 16000; // 采样率
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 音频格式
	private short[] audioBuffer; // 音频缓冲区
	private int bufferSize; // 录音缓冲区最小大小
	private int readSize; // 录音线程读每次读取的帧数
	private Handler handler; // 主线程的Handler,用于消息通信
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	private int recordType;
	private NetworkInfoHelper networkInfoHelper;
	private RecognitionTask session;
	private boolean enabled = true;
	private boolean micReady = false;
	/**
	 * True when the device records stereo for a mono request; run() then averages each left/right
	 * pair into one sample, halving the sample count.
	 */
	private boolean downmixStereo = false;
	/**
	 * Overwritten with the session's frame count in the constructor and read in run() as seconds:
	 * recording stops once the mono sample total reaches maxDuration × sampleRate, e.g. 30 × 16000
	 * = 480000 samples.
	 */
	private int maxDuration = 30;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 构造函数
	 */
	public AudioRecorder(int recordType,
			TelephonyManager telephonyManager, boolean mono, RecognitionTask session,
			ConnectivityManager connectivityManager, Context context) {
		int networkType;
		this.recordType = recordType;
		this.telephonyManager = telephonyManager;
		this.connectivityManager = connectivityManager;
		networkInfoHelper = new NetworkInfoHelper(this.telephonyManager, this.connectivityManager, context);
		this.session = session;
		this.handler = session.getMainHandler();
		this.maxDuration = session.getFrameCount();
		if (!mono) this.channelConfig = AudioFormat.CHANNEL_IN_STEREO; 

		// recordType 1 and 2 force categories 2 and 3; any other value asks the telephony layer,
		// and the category then chooses the sample rate below.
		if (this.recordType == 1) {
			networkType = 2;
		} else if (this.recordType == 2) {
			networkType = 3;
		} else {
			networkType = networkInfoHelper.getNetworkCategory();
		}

		/**
		 * 0: WIFI | 1: GPRS2G | 2: 2G3G | 3: 3G4G
		 */
		String network = networkInfoHelper.getNetworkName();
		// The code from getNetworkCodeFromName (-1 to 3) is passed to the session's timeout setter
		// as is.
		session.setNetworkType(network);
		session.setTimeoutMs(networkInfoHelper.getNetworkCodeFromName(network));


		session.shrinkChunkForWifi();
		session.expandFramesForWifi();
		session.allocCarryBuffer();
		session.allocFrameBuffers();
		sampleRate = SampleRateUtils.getSampleRate(networkType);
		// One device model takes the plain mono path, with no stereo attempt and no 8 kHz retry;
		// every other device goes through the fallback chain, which may lower sampleRate.
		if (Build.MODEL.equals("GT-I9103")) {
			micReady = initRecorderMinBuffer();
		}
		else {
			micReady = initRecorderWithFallback();
		}
		// The mode is chosen after initialisation because the fallback path can drop sampleRate
		// from 16000 to 8000; any other rate leaves the mode unchanged.
		if (sampleRate == 16000) {
			this.session.setMode(1);
		}
		else if (sampleRate == 8000) {
			this.session.setMode(0);
		}
	}

	/**
	 * 释放录音对象
	 */
	synchronized public void release() {
		// Stops only an active recording, then frees the native recorder; setting the field to
		// null makes later calls do nothing, which run(), clear() and both init paths rely on.
		if (audioRecord != null) { // 释放资源
			try {
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					audioRecord.stop();
				}
				audioRecord.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			audioRecord = null;
		}
	}

	private boolean initRecorderMinBuffer() {
		channelConfig = AudioFormat.CHANNEL_IN_MONO;
		downmixStereo = false;
		release();
		// 根据采样率，采样精度，单双声道来得到frame的大小。
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		// getMinBufferSize returns a negative error code when the rate, channel and format
		// combination is unsupported; a valid size is raised to at least 4480 bytes.
		if (bufferSize <= 0) { // 获取音频录制To最小buffer失败
			notifyError(-100);
			return false;
		} else if (bufferSize < 4480) {
			bufferSize = 4480;
		}
		// 创建AudioRecorder对象
		audioBuffer = new short[bufferSize / 2]; // 用于读取的 audio buffer
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, AudioFormat.CHANNEL_IN_MONO, this.audioFormat, bufferSize);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			notifyError(-100);
			return false;
		}
		// Unlike the fallback path, this one starts recording at once; a start failure reports
		// -101 and frees the recorder.
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			notifyError(-101);
			release();
			return false;
		}
		return true;
	}

	/**
	 * 初始化录音
	 */
	private boolean initRecorderWithFallback() {
		// Any earlier recorder is freed first; a zero sample rate fails at once without touching
		// AudioRecord.
		release();
		boolean result = true;
		if (sampleRate == 0) {
			return false;
		}
		try {
			// A mono request first probes stereo support: if the device gives a stereo buffer
			// size, the recorder is opened in stereo and downmixed; otherwise the mono size is
			// used.
			if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, 
						AudioFormat.CHANNEL_IN_STEREO, audioFormat); 
				if (bufferSize <= 0) {
					// 单声道
					bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
				} else { // 使用双声道转单声道
					downmixStereo = true;
				}
			} else {
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
				downmixStereo = true;
			}
			// If no buffer size came back at 16 kHz, the query is repeated at 8 kHz; any other
			// rate, or a failure at 8 kHz too, ends with false.
			if (bufferSize <= 0) {
				if (sampleRate == 16000) {
					// 8kHz
					sampleRate = 8000;
					bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
					if (bufferSize <= 0) {
						result = false; // 16kHz和8kHz都无法获取缓冲区大小
					}
				} else {
					result = false;
				}	
			}
			if (result) {
				if (bufferSize < 4480) 
					bufferSize = 4480;
				// 创建AudioRecorder对象
				if (downmixStereo) {
					// Stereo gets twice the byte buffer because each frame holds two samples; if
					// the stereo recorder does not initialise, it is replaced by one using
					// channelConfig and downmixing is turned off.
					audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
							AudioFormat.CHANNEL_IN_STEREO, audioFormat, bufferSize * 2); 
					//doble buffer size, 避免 overrun
					if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
						release();
						audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
								channelConfig, audioFormat, bufferSize);
						downmixStereo = false;
					}
				} else {
					audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
							channelConfig, audioFormat, bufferSize); 
				}
				// Last resort: a recorder at 16 kHz that still failed is rebuilt at 8 kHz with the
				// same buffer size; at any other rate the method gives up.
				if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) { 
					//如果为16k,则换8k再试一次
					if (sampleRate != 16000) {
						result = false;
					} else {
						sampleRate = 8000;
						release();
						audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
								channelConfig, audioFormat, bufferSize);
						if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
							result = false;
						}
					}
				}
				if (result) {
					// 创建用于读的buffer
					if (downmixStereo) {
						// Read buffer sizes in shorts: stereo gets bufferSize shorts (bufferSize ×
						// 2 bytes, matching the recorder buffer), mono gets bufferSize / 2; with
						// 4480 that is 4480 or 2240.
						audioBuffer = new short[bufferSize];
					} else {
						audioBuffer = new short[bufferSize / 2];
					}
					
					
				}
			}
		}
		catch (IllegalArgumentException e) { // 部分手机的采样率不支持
			// AudioRecord throws IllegalArgumentException for parameters the device rejects; this
			// is reported only through the false result, with no handler message.
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public void run() {
		// A failed initialisation is reported as -100 before any read, and run() returns with the
		// recorder freed.
		if (!micReady && handler != null) {
			notifyError(-100);
			release();
			return;
		}

		int frameIndex = 0;
		int totalReadSamples = 0;
		// start recoding的时候，会把状态设为STATE_RECORDING
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			notifyError(-101);
			release();
			return;
		}

		// 状态此时从initialized转到recording
		notifyRecordStart();
		// Both notices go out before the first read; if the session has already finished, each one
		// sends message 7 instead.
		notifyBeginningOfSpeech();
		// 循环，直到外部要求停止
		while (session != null && audioBuffer != null && !session.isFinished()) {
			// Each pass reads one buffer, converts it to mono and posts it as message 4, until the
			// session reports finished.
			readSize = audioRecord.read(audioBuffer, 0, audioBuffer.length); // 录音
			// A non-positive count is an AudioRecord error code, and a count above the buffer
			// length cannot be used; both end recording with -100.
			if (audioBuffer == null || readSize <= 0 || readSize > audioBuffer.length) {
				notifyError(-100); // 无法继续录音了
				break;
			}
			short[] data;
			if (downmixStereo) {
				// Averages each interleaved left/right pair in int arithmetic, so the sum cannot
				// overflow a short; 4480 stereo samples become 2240 mono ones.
				data = new short[readSize / 2];
				for (int i = 0, j = 0; i < readSize; i += 2, j++) 
					data[j] = (short) ((audioBuffer[i] + audioBuffer[i + 1]) / 2);
			} else {
				data = new short[readSize];
				// A fresh copy is posted because audioBuffer is reused by the next read.
				System.arraycopy(audioBuffer, 0, data, 0, readSize);
			}
			frameIndex++;
			// 通知handler去处理data
			if (handler == null) break;
			Message msg = handler.obtainMessage(4);
			// arg1 carries the 1-based frame number; the receiver treats a negative arg1 as the
			// final frame.
			msg.arg1 = frameIndex;
			msg.obj = data;
			if (downmixStereo) {
				// Counted in mono samples so the total can be compared with maxDuration ×
				// sampleRate.
				totalReadSamples += (readSize / 2);
			} else {
				totalReadSamples += readSize;
			}
			if (session == null) break;
			
			// Reaching the duration cap finishes the session and sends this frame as the last one.
			// A user stop seen after the read also sends it as last, and an arg1 that is already
			// negative stays negative.
			if (totalReadSamples >= maxDuration * sampleRate && session.isAlive()) {
				session.finishRecording();
				msg.arg1 = -msg.arg1;
				msg.sendToTarget(); // 通知最后一帧
				break;
			} else if (session.isFinished() && session.isAlive()) {
				msg.arg1 = (msg.arg1 > 0) ? -msg.arg1 : msg.arg1; 
				msg.sendToTarget(); // 用户终止时
				break;
			} else {
				// Frames read after the session stops being alive are dropped without being sent.
				if (session.isAlive()) {
					msg.sendToTarget();
				}
			}
		} 
		// end while
		
		
		clear();
		// Runs after every loop exit; with handler null, later notify calls for this finished run
		// post nothing.
		session = null;
		handler = null;
	}

	public void clear() {
		// Frees the recorder and drops the telephony references; handler and session are left as
		// they are.
		release();
		telephonyManager = null;
		networkInfoHelper = null;
	}


	/**
	 * 通知处理（handler）去中断信息
	 * @param audioErrorCode
	 */
	private void notifyError(int audioErrorCode) {
		// Posts message 7 with ERROR_AUDIO in arg1 and the audio code in arg2 (-100 for setup or
		// read failure, -101 for start failure), and writes the same to the error log; nothing
		// happens once the session is not alive.
		if ((handler != null) && session != null && session.isAlive()) {
			Message msg = handler.obtainMessage(7);
			msg.arg1 = CoreControl.ERROR_AUDIO;
			msg.arg2 = audioErrorCode;
			CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath, msg.arg1, session.getDeviceId(), session.getTimestamp(), 0, "audioErrorCode=" + msg.arg2);
			msg.sendToTarget();
		}
	}

	/**
	 * 通知处理去开始录音
	 */
	private void notifyRecordStart() {
		if ((handler != null) && session != null && session.isAlive()) {
			// A session that has already finished gets message 7 with arg1 left at its default 0,
			// instead of message 1.
			if (session.isFinished()) { /** 强制停止录音即用户提前终止录音**/
				handler.obtainMessage(7).sendToTarget();
			} else {
				handler.obtainMessage(1).sendToTarget();
			}
		}
	}

	/**
	 * 通知handler开始说话
	 */
	private void notifyBeginningOfSpeech() {
		if (handler != null && session != null && session.isAlive()) {
			// Same check as notifyRecordStart, but the normal case posts message 2.
			if (session.isFinished()) { /** 强制停止录音即用户提前终止录音**/
				handler.obtainMessage(7).sendToTarget();
			} else {
				handler.obtainMessage(2).sendToTarget();
			}
		}
	}
}
