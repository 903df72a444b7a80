/*
 * Captures microphone PCM on its own thread and streams it in chunks to the session's main handler
 * as message 4. In each chunk, arg1 carries a running sequence number that is made negative on the
 * final chunk. The constructor picks the sample rate from the network type and resets per-request
 * state in MainProcess; run() then prepares a recorder, sends the start and stop signals, and
 * loops reading (optionally averaging stereo into mono) until the session stops or the length
 * limit is hit. The AudioRecord is a static field, and run() holds the class lock while it uses
 * it, so tasks record one at a time. Failures are reported as message 7 with arg1 3 and a negative
 * detail code.
 */
package com.evrovan.speech.pipeline;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.framework.MainProcess;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.SampleRateSelector;

public class AudioCaptureTask implements Runnable{
	/**
	 * Shared by all instances; releaseRecorder() on any instance stops and frees it.
	 */
	private static AudioRecord recorder = null;
	private Handler handler;
	private short[] buffer;

	private int readSize;
	private int channelConfig;
	private int sampleRate;
	private int audioFormat;
	private int bufferSize;
	/**
	 * Starts at 30, but the constructor replaces it with session.getBaseFrames(); run() multiplies
	 * it by sampleRate to get the sample limit.
	 */
	private int maxDurationSec;
	private boolean active;
	private boolean disabled;
	private boolean prepared;
	/**
	 * True when the recorder captures stereo and run() averages each left/right pair into one mono
	 * sample.
	 */
	private boolean downmix;

    private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
    private NetworkChecker networkHelper;

	private MainProcess session;

	private int sequenceNo;

	private int recordType;

	public AudioCaptureTask(int recordType, TelephonyManager telephonyManager, boolean stereoRecoder,
			MainProcess session, ConnectivityManager connectivityManager, Context context, boolean chulling) {
		super();
		channelConfig = AudioFormat.CHANNEL_IN_MONO;
		sampleRate = 16000;
		audioFormat = AudioFormat.ENCODING_PCM_16BIT;

		this.active = true;
		this.prepared = false;
		this.downmix = false;

		this.maxDurationSec = 30;

		this.recordType = recordType;
		this.telephonyManager = telephonyManager;
		this.connectivityManager = connectivityManager;
        networkHelper = new NetworkChecker(this.telephonyManager, this.connectivityManager, context);

		this.session = session;
		this.handler = session.getMainHandler();
		this.maxDurationSec = session.getBaseFrames();

		// A false flag selects stereo capture, which prepareRecorder() then downmixes.
		if (!stereoRecoder)
			channelConfig = AudioFormat.CHANNEL_IN_STEREO;

		// Record types 1 and 2 force network codes 2 and 3; any other type asks NetworkChecker for
		// the live status, and the code then selects the sample rate below.
		int wNetworkType = 0;
		if (this.recordType == 1)
			wNetworkType = 2;
		else if (this.recordType == 2)
			wNetworkType = 3;
		else
			wNetworkType = networkHelper.getNetworkStatus();

        String wNetworkTypeName = networkHelper.getNetworkTypeName();

		LogUtil.log("network type:" + wNetworkTypeName);

		this.session.setNetworkType(wNetworkTypeName);
		this.session.setNetworkCode(networkHelper.getNetworkCode(wNetworkTypeName));
		this.session.initSessionId();
		this.session.initRequestTime();
		this.session.resetFrameState();
		this.session.resetResults();

		this.sampleRate = SampleRateSelector.forNetworkType(wNetworkType);

		// Rates other than 16000 and 8000 leave the mode unchanged, and a rate of 0 makes
		// prepareRecorder() fail.
		if (this.sampleRate == 16000) {
			this.session.setSampleRateMode(1);
		} else if (this.sampleRate == 8000) {
            this.session.setSampleRateMode(0);
        }

		this.disabled = chulling;

		// Used only by sendAudio(); run() keeps its own local counter starting at 0.
		this.sequenceNo = 1;

	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void releaseRecorder() {
		if (recorder != null) {
			try {
				// stop() is only called while recording, and release() runs in finally so the
				// native recorder is freed even if stop() throws.
				if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					recorder.stop();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}finally{
				if (recorder != null) {
					recorder.release();
				}
			}
			recorder = null;
		}
	}

	/**
	 * Returns false on any failure and leaves reporting to the caller. A mono request first tries
	 * stereo capture so the two channels can be averaged, falling back to plain mono if the stereo
	 * buffer size is unsupported. An unsupported 16 kHz buffer drops to 8000 Hz. A recorder that
	 * fails to initialize is retried first without downmix and then at 8000 Hz.
	 */
	private boolean prepareRecorder() {
		releaseRecorder();
		if (sampleRate == 0) {
			return false;
		}

		try {
			if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, audioFormat);
				if (bufferSize <= 0) {
					bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat); // 尝试单声道录音
				} else
					downmix = true;
			} else {
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
				downmix = true;
			}

			if (bufferSize <= 0) {
				if (sampleRate == 16000) {
					sampleRate = 8000;
					bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

					if (bufferSize <= 0)
						return false;
				} else
					return false;
			}

			// bufferSize is in bytes and is never below 4480.
			if (bufferSize < 4480)
				bufferSize = 4480;

			if (downmix) {
				// Stereo needs twice the bytes of the mono-sized buffer.
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_STEREO,
						audioFormat, bufferSize * 2);
				if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
					releaseRecorder();
					recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat,
							bufferSize);
					downmix = false;
				}
			} else
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat,
						bufferSize);

			if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {

				if (sampleRate == 16000) {
					releaseRecorder();

					sampleRate = 8000;

					recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat,
							bufferSize);
					if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED)
						return false;
				} else
					return false;
			}

			// Sizes the read buffer in shorts. With bufferSize 4480, downmix gives 4480 shorts
			// (2240 stereo frames from an 8960-byte recorder buffer) and mono gives 2240 shorts,
			// so both yield at most 2240 mono samples per read.
			if (downmix)
				buffer = new short[bufferSize];
			else
				buffer = new short[bufferSize / 2];

		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
			return false;
		}
		return true;
	}

	public void sendAudio(short[] audio, boolean islast){
		// Message 4 carries one chunk; arg1 is the sequence number, negated when islast so the
		// receiver sees the end, e.g. a third chunk sent as last has arg1 -3.
		Message msg = handler.obtainMessage(4);
		msg.arg1 = sequenceNo;
		msg.obj = audio;
		sequenceNo++;

		if (islast) {
			msg.arg1 *= -1;
		}
		msg.sendToTarget();
	}

	@Override
	public void run() {
		if (disabled)
			return;

		// Class lock: only one task at a time prepares and reads the static recorder.
		synchronized (AudioCaptureTask.class) {
			prepared = prepareRecorder();
			LogUtil.log("prepareRecorder:" + prepared);

			if (!prepared && handler != null) {
				sendError(-100);
				releaseRecorder();
				return;
			}

			// Shadows the field; the first chunk read goes out as 1.
			int sequenceNo = 0;
			int data_size = 0;

			if (recorder == null) {
				if (session != null && session.isReady()) {
					sendError(-106);
				}
				return;
			}

			try {
				recorder.startRecording();
			} catch (Exception e2) {
				e2.printStackTrace();
				sendError(-101);
				releaseRecorder();
				return;
			}

			// Both signals go out back to back before the first read; if the session has already
			// stopped, each becomes message 7 instead.
			sendStartSignal();
			sendStopSignal();

			while (session != null && buffer != null && !session.isStopped()) {
				if (recorder == null)
					return;

				readSize = recorder.read(buffer, 0, buffer.length);

				// A non-positive count covers AudioRecord error codes; the loop ends after
				// reporting -100.
				if (buffer == null || readSize <= 0 || readSize > buffer.length) {
					sendError(-100);
					break;
				}

				short[] audio;
				if (downmix) {
					audio = new short[readSize / 2];

					int index = 0;
					for (int i = 0; i < readSize; i += 2) {
						// Summing in int arithmetic avoids short overflow, e.g. left 1000 and
						// right -200 give 400.
						audio[index] = (short) ((buffer[i] + buffer[i + 1]) / 2); // down
																					// mix
																					// stereo
																					// to
																					// mono
						index++;
					}
				} else {
					audio = new short[readSize];
					System.arraycopy(buffer, 0, audio, 0, readSize);
				}

				// Incremented for every read, including chunks dropped below while the session is
				// not ready, so receivers may see gaps.
				sequenceNo++;

				if (handler == null) {
					break;
				}

				Message msg = handler.obtainMessage(4);
				msg.arg1 = sequenceNo;
				msg.obj = audio;
				// data_size counts mono samples delivered.
				if (downmix)
					data_size += (readSize / 2);
				else
					data_size += readSize;

				if (session == null) {
					break;
				}

				// Length limit: with maxDurationSec 30 at 16000 Hz, 480000 samples (30 s) end the
				// capture, and this chunk is sent with a negative arg1 as the last one.
				if (data_size >= maxDurationSec * sampleRate && session.isReady()) {
					session.stopListening();
					msg.arg1 = -msg.arg1;
					msg.sendToTarget();
					break;
				}else if (session.isStopped() && session.isReady()) {
					// Session stopped elsewhere: force arg1 negative so this chunk is marked last.
					msg.arg1 = (msg.arg1 > 0) ? -msg.arg1 : msg.arg1;
					msg.sendToTarget();
					break;
				}

				if (session.isReady()) {
					msg.sendToTarget();
				}
			}

			// Dropping session and handler keeps sendError() and the signal methods from posting
			// after the loop ends.
			releaseRecorder();
			session = null;
			handler = null;
		}
	}

	public void release() {
		releaseRecorder();
		telephonyManager = null;
		networkHelper = null;
	}

	private void sendError(int errorCode) {
		// Posts only when the session is ready; arg1 is always 3 and arg2 the detail code, which
		// is also written to the audio error log with the session id and request time.
		LogUtil.log("AudioTask # sendErrorMsg, errorCode:3, detailcode:" + errorCode);
		if (handler != null && session != null && session.isReady()) {
			Message msg = handler.obtainMessage(7);
			msg.arg1 = 3;
			msg.arg2 = errorCode;

			CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath, msg.arg1, session.getSessionId(),
					session.getRequestTime(), 0, "audioErrorCode=" + msg.arg2);
			msg.sendToTarget();
		}
	}

	private void sendStartSignal() {
		if (handler != null && session != null && session.isReady()) {
			if (session.isStopped())
				handler.obtainMessage(7).sendToTarget();
			else
				handler.obtainMessage(1).sendToTarget();
		}
	}

	private void sendStopSignal() {
		if (handler != null && session != null && session.isReady()) {
			if (session.isStopped())
				handler.obtainMessage(7).sendToTarget();
			else
				handler.obtainMessage(2).sendToTarget();
		}
	}

}
