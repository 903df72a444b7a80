/*
 * Runs one recognition session on its own looper thread. run() binds a WorkerHandler to that
 * looper, gives it to the client, recorder and encoder, and posts message 0, which starts the
 * recorder and encoder threads and a first HttpUploader. Recorded PCM arrives as message 4 and is
 * passed on to the encoder's handler. Encoded bytes return as message 5 and are cut into 3000-byte
 * segments, each sent by an HttpUploader on an eight-thread pool. Messages 6, 9, 7 and 10 forward
 * result lists or codes to the client's listener, and message 8 releases everything and quits the
 * looper.
 */
package com.evrovan.speech.recognition;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.engine.DeviceInfo;
import com.evrovan.speech.engine.RecognizeResult;
import com.evrovan.speech.recognizer.HttpUploader;
import com.evrovan.speech.recognizer.NetworkInfoHelper;
import com.evrovan.speech.recognizer.RecordTask;
import com.evrovan.speech.recognizer.SpeexEncodeTask;
import com.sohu.inputmethod.voice.encrypt.EncryptIMEInterface;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecognitionWorker implements Runnable {

	private RecordTask recorder;
	private SpeexEncodeTask encodeTask;
	/**
	 * handler is created in run() on the worker thread. encoderHandler stays null until
	 * setEncoderHandler is called, and until then PCM is not forwarded to the encoder.
	 */
	private Handler handler, encoderHandler = null;
	private boolean mono = false;
	private int engineMode;
	private ExecutorService executor = null;
	private VoiceRecognizer client = null;
	private boolean ready = false;
	private Context context;
	private int status = 0;
	private TelephonyManager telephonyManager;
	private NetworkInfoHelper networkState;
	private ConnectivityManager connectivityManager;
	private String networkType;
	/**
	 * Set by setTimeoutMs; stays 0 until that is called.
	 */
	private int timeoutMs = 0;
	private String timestamp;
	private boolean partialResults;
	private int vadMode;
	/**
	 * Count of segments handed to uploaders so far, numbered from 1. The cutting loop caps it at
	 * 29, and the remainder upload can raise it to 30.
	 */
	private int segmentIndex = 0;
	/**
	 * Holds up to 3000 encoded bytes not yet uploaded; bufferLength counts the valid bytes at its
	 * start.
	 */
	private byte[] audioBuffer;
	private int bufferLength;
	/**
	 * active gates every message; running gates result delivery; finalized stops PCM intake;
	 * completed stops encoded intake once the last segment is queued.
	 */
	private boolean running = false, active = false, stopRequested = false, finalized = false, completed = false;
	private String deviceInfo, deviceId;
	private EncryptIMEInterface encryptor = null;
	private byte[] encryptBuffer = new byte[1025];
	private String encryptedParams;
	private RecognizeResult[] segments = new RecognizeResult[30];
	/**
	 * Starts at 1 because segment numbers start at 1.
	 */
	private int nextSegmentDue = 1;
	private boolean partResultsSent = false;
	/**
	 * sessionType is read only when initComponents builds the encoder, so the constructor's
	 * encoder gets 0. setSessionType only affects encoders that ensureReady rebuilds later.
	 */
	private int sessionType, lastSegmentNo = 0;
	private String appKey = "", appSecret = "";

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public int getTimeoutMs() {
		return timeoutMs;
	}

	/**
	 * Maps a type code to a timeout: 0 gives 8000 ms, 2 or 3 give 9000 ms, and any other value
	 * gives 10000 ms.
	 */
	public void setTimeoutMs(int networkType) {
		switch (networkType) {
		case 0:
			timeoutMs = 8000;
			break;
		case 2:
		case 3:
			timeoutMs = 9000;
			break;
		default:
			timeoutMs = 10000;
			break;
		}
	}

	/**
	 * @return the partialResults
	 */
	public boolean isPartialResults() {
		return partialResults;
	}

	/**
	 * @return the segments
	 */
	public RecognizeResult[] getSegments() {
		return segments;
	}

	/**
	 * @return the number of the segment whose results are delivered next
	 */
	public int getNextSegmentDue() {
		return nextSegmentDue;
	}

	/**
	 * @param nextSegmentDue
	 *            the nextSegmentDue to set
	 */
	public void setNextSegmentDue(int nextSegmentDue) {
		this.nextSegmentDue = nextSegmentDue;
	}

	/**
	 * @return whether partial results have been delivered
	 */
	public boolean isPartResultsSent() {
		return partResultsSent;
	}

	/**
	 * @param partResultsSent
	 *            the partResultsSent to set
	 */
	public void setPartResultsSent(boolean partResultsSent) {
		this.partResultsSent = partResultsSent;
	}

	/**
	 * @return the number of the last segment, 0 until it is sent
	 */
	public int getLastSegmentNo() {
		return lastSegmentNo;
	}

	/**
	 * @param lastSegmentNo
	 *            the lastSegmentNo to set
	 */
	public void setLastSegmentNo(int lastSegmentNo) {
		this.lastSegmentNo = lastSegmentNo;
	}

	public int getVadMode() {
		return vadMode;
	}

	public RecognitionWorker(String appKey, String appSecret,
			VoiceRecognizer client, int mode, int serviceType,
			Context context, TelephonyManager telephonyManager,
			ConnectivityManager connectivityManager, boolean enableCache, boolean enableLog) {
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.client = client;
		// Mode 0 means mono capture; VoiceRecognizer always passes 0.
		this.mono = mode == 0;
		this.engineMode = serviceType;
		this.context = context;
		this.telephonyManager = telephonyManager;
		this.connectivityManager = connectivityManager;

		// Create network helper
		networkState = new NetworkInfoHelper(this.telephonyManager,
				this.connectivityManager);
		// Set partial results
		this.partialResults = enableCache;

		// enableLog selects vadMode 1; otherwise vadMode is 0.
		if (enableLog) {
			vadMode = 1;
		} else
			vadMode = 0;

		deviceId = networkState.getDeviceId(this.context);

		for (int i = 0; i < 30; i++) {
			segments[i] = new RecognizeResult();
		}

		initComponents();
		// Fixed once per worker and passed to every HttpUploader, so all uploads of one session
		// share it.
		timestamp = String.valueOf(System.currentTimeMillis());
		bufferLength = 0;
		audioBuffer = new byte[3000];
		Arrays.fill(audioBuffer, (byte) 0);
		segmentIndex = 0;
		active = false;
		status = 0;

		deviceInfo = DeviceInfo.buildDeviceInfo(this.context, telephonyManager);
		// Kept until releaseEncrypt destroys it. encryptParams depends on it being non-null.
		encryptor = EncryptIMEInterface.getInterface();
	}

	// Initialize components
	private void initComponents() {
		recorder = new RecordTask(engineMode, telephonyManager, mono, this, connectivityManager);
		encodeTask = new SpeexEncodeTask(sessionType, this);

		// Pool that runs the segment uploads from processAudioData.
		executor = Executors.newFixedThreadPool(8);
	}

	// Release resources
	private void releaseResources() {
		// requestStop runs before the recorder's references are cleared, so stopRequested is
		// already set when the recorder is dropped.
		if (recorder != null) {
			requestStop();
			recorder.clearReferences();
			recorder = null;
		}

		if (encodeTask != null) {
			// abort marks the session completed and finalized, so any late message 4 or 5 is
			// ignored, and it asks the encoder to stop.
			abort();
			encodeTask = null;
		}

		if (executor != null) {
			// shutdownNow drops queued uploads and interrupts running ones.
			executor.shutdownNow();
			executor = null;
		}

		releaseEncrypt();

		if (client.getListener() != null) {
			client.setListener(null);
		}
	}
	
	// Release the encryptor
	private void releaseEncrypt() {
		if (encryptor != null)
			encryptor.destroy();
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void run() {
		// thread is running
		running = true;
		active = true;

		// Handler bound to this worker thread's looper
		Looper.prepare();
		handler = new WorkerHandler(this, Looper.myLooper());
		client.setHandler(handler);
		recorder.setHandler(handler);
		encodeTask.setHandler(handler);

		// Start recognition
		handler.obtainMessage(0).sendToTarget();
		Looper.loop();
	}

	// Dispatch message
	@SuppressWarnings("unchecked")
	void dispatchMessage(Message msg) {
		// active turns false at message 8, so anything still queued after release is dropped.
		if (!active) {
			return;
		}
		
		switch (msg.what) {
		case 7:
			notifyError(msg.arg1);
			break;
		case 10:
			notifyProgress(msg.arg1);
			break;
		case 6:
			// Results are ignored once stopRecording or abort has cleared running.
			if (!running)
				break;
			notifyResults((List<List<String>>) msg.obj);
			break;
		case 9:
			notifyPartialResults((List<List<String>>) msg.obj);
			break;
		case 0:
			startRecognition();
			break;
		case 1:
			notifyReady();
			break;
		case 2:
			notifyBeginningOfSpeech();
			break;
		case 3:
			stopRecording();
			break;
		case 8:
			active = false;
			releaseResources();
			Looper.myLooper().quit();
			break;
		case 4:
			// PCM from the recorder is dropped once the final chunk was taken or encoding is
			// complete.
			if (!finalized && !completed) {
				if (msg.obj != null) {
					processPcmData(msg.arg1, (short[]) msg.obj);
				}
			}
			break;
		case 5:
			if (!completed) {
				byte[] data = (byte[]) msg.obj;
				if (data == null)
					break;
				processAudioData(msg.arg1, data);
			}
			break;
		default:
			break;
		}
	}

	// Initialize components if needed and start them
	private void ensureReady() {
		// If any one of the three is missing, all of them are rebuilt. Then fresh threads are
		// started on the current recorder and encoder.
		if (recorder == null || encodeTask == null || executor == null) {
			initComponents();
		}
		startThreads();
	}

	private void abort() {
		stopRequested = true;
		completed = true;
		finalized = true;
		running = false;
		if (encoderHandler != null && encodeTask.isRunning()) {
			// Queued PCM (message 0) is removed so the stop message 1 is not left behind stale
			// audio. Message 1 is sent only when no PCM message remains.
			encoderHandler.removeMessages(0);
			if (!encoderHandler.hasMessages(0)) {
				encoderHandler.obtainMessage(1).sendToTarget();
			}
		}
	}

	// Start processing threads
	private void startThreads() {
		new Thread(recorder).start();
		new Thread(encodeTask).start();
	}

	public void setEncoderHandler(Handler encoderHandler) {
		this.encoderHandler = encoderHandler;
	}

	// Set session type
	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	public boolean isActive() {
		return active;
	}
	
	public void requestStop() {
		stopRequested = true;
	}
	
	public void cancel() {
		// Only the first call, or the first after no requestStop, sets the flag and reports
		// onEndSpeech. Any later call returns at once.
		if (stopRequested)
			return;

		stopRequested = true;

		if (client.getListener() != null) {
			client.getListener().onEndSpeech();
		}
	}

	public boolean isStopRequested() {
		return stopRequested;
	}
	
	private void startRecognition() {
		ensureReady();
		
		// Opening request: segment number 0, no audio, with the boolean set to true. It runs on
		// its own thread, not on the pool.
		new Thread(new HttpUploader(appKey, appSecret, deviceId, timestamp, 0,
				0, null, true, this, 0)).start();
	}

	// Notify ready
	private void notifyReady() {
		if (client.getListener() != null)
			client.getListener().onExtras((Bundle) null);
	}

	// Notify beginning of speech
	private void notifyBeginningOfSpeech() {
		if (client.getListener() != null)
			client.getListener().onBeginSpeech();
	}

	// Request recording to stop
	private void stopRecording() {
		// Clearing running and removing queued results means no result reaches the listener once
		// stop is processed. Message 8 then releases everything.
		running = false;
		handler.removeMessages(6);
		handler.obtainMessage(8).sendToTarget();
	}

	// Handle PCM recorded data
	private void processPcmData(int index, short[] data) {
		// After a stop request, the chunk being handled is the last one accepted, because
		// finalized blocks further message 4s.
		if (stopRequested) {
			finalized = true;
		}
		if (client.getListener() != null) {
			client.getListener().onAudioData(data);
			client.getListener().onVolumeChanged(computeLoudness(data));
		}
		if (encoderHandler != null && encodeTask.isRunning()) {
			final Message m = encoderHandler.obtainMessage(0);
			// A positive index is negated to mark the final chunk for the encoder; for example,
			// index 12 after a stop becomes -12.
			if (index > 0 && stopRequested)
				m.arg1 = -index;
			else
				m.arg1 = index;
			m.obj = data;
			m.sendToTarget();
		}
	}

	/**
	 * A negative encodedDataSize marks the final encoded chunk. Example: with bufferLength 1000
	 * and 4500 new bytes, the first pass uploads 1000 buffered bytes plus 2000 new ones. That
	 * leaves curLen 2000, and the remaining 2500 bytes are buffered.
	 */
	private void processAudioData(int encodedDataSize, byte[] data) {
		// return if encoded data is already sent
		if (completed) {
			return;
		}

		// Calculating PCM segments
		int curLen = 0;
		while (bufferLength + data.length - curLen >= 3000) {
			segmentIndex++;
			// Stop, as we've reached maximum segments
			if (segmentIndex > 29) {
				segmentIndex--;
				break;
			}

			// The 29th segment is treated as part of the final chunk, so it, or the remainder
			// after it, is sent as the last segment.
			if ((segmentIndex == 29) && (encodedDataSize > 0)) {
				encodedDataSize = 0 - encodedDataSize;
			}

			boolean lastSegment = false;
			// A segment counts as last only if the final chunk's remaining bytes exactly fill it.
			// Example: bufferLength 0 and 3000 unread bytes give nothing left for the remainder
			// step.
			if (encodedDataSize < 0
					&& bufferLength + data.length - curLen == 3000) {
				lastSegment = true;
			}
			if (lastSegment)
				completed = true;

			byte[] dst = new byte[3000];
			System.arraycopy(audioBuffer, 0, dst, 0, bufferLength);
			System.arraycopy(data, curLen, dst, bufferLength,
					3000 - bufferLength);

			executor.execute(new HttpUploader(appKey, appSecret, deviceId,
					timestamp, lastSegment ? -segmentIndex : segmentIndex,
					3000, dst, false, this, 0));
			// The last segment is queued twice, with the final argument 0 and then 1.
			if (lastSegment)
				executor.execute(new HttpUploader(appKey, appSecret,
						deviceId, timestamp, lastSegment ? -segmentIndex
								: segmentIndex, 3000,
						dst, false, this, 1));

			curLen += 3000 - bufferLength;
			bufferLength = 0;
		}

		// Buffering data
		int dstPos = bufferLength;
		int srcPos = curLen;
		int len = data.length - srcPos;
		// The copy length is clamped to the free space in audioBuffer, so the copy cannot run past
		// its 3000 bytes.
		if (len > 3000 - bufferLength)
			len = 3000 - bufferLength;
		System.arraycopy(data, srcPos, audioBuffer, dstPos, len);
		bufferLength += len;
				
		// upload what's left in the last segment.
		if (bufferLength != 0 && encodedDataSize < 0) {
			completed = true;
			
			int upLength = bufferLength < 3000 ? bufferLength : 3000;
			byte[] buf = new byte[upLength];
			System.arraycopy(audioBuffer, 0, buf, 0, upLength);

			if (segmentIndex <= 29)
				segmentIndex++;
			executor.execute(new HttpUploader(appKey, appSecret, deviceId,
					timestamp, -segmentIndex, bufferLength, buf, false, this, 0));
			executor.execute(new HttpUploader(appKey, appSecret, deviceId,
					timestamp, -segmentIndex, bufferLength, buf, false, this, 1));

			bufferLength = 0;
		}
	}

	// Notify recognition was completed
	private void notifyResults(List<List<String>> results) {
		if (client.getListener() != null) {
			client.getListener().onIntermediateResults(results);
		}
		// A results message ends the session by queuing release. Partial results (message 9) do
		// not end it.
		handler.obtainMessage(8).sendToTarget();
	}

	// Notify error
	private void notifyError(int error) {
		if (client.getListener() != null) {
			client.getListener().onErrorCode(error);
		}
		handler.obtainMessage(8).sendToTarget();
	}

	// Notify partial results
	private void notifyPartialResults(List<List<String>> results) {
		if (client.getListener() != null) {
			client.getListener().onFinalResults(results);
		}
	}

	// Notify recognition status
	private void notifyProgress(int progress) {
		if (client.getListener() != null) {
			client.getListener().onStatus(progress);
		}
		handler.obtainMessage(8).sendToTarget();
	}

	// Compute loudness
	private float computeLoudness(short[] pcm) {
		// Each sample is clamped to 20000. Values under 200 use 2.5e-05·v², so 200 gives 1, while
		// ln(1.1123·200−219.7438) is about 0.999, so the two curves nearly meet. The mean is
		// scaled by 20 over the value at 20000, so a full-scale chunk gives 20. An empty array
		// gives 0/0, which is NaN.
		double sum = 0;
		double level = 0;
		for (short value : pcm) {
			double vAbs = Math.abs(value);
			vAbs = vAbs > 20000 ? 20000
					: vAbs;
			double log1 = vAbs < 200 ? (2.5e-05 * vAbs * vAbs)
					: Math.log(1.1123 * vAbs
							+ -219.7438);
			sum += log1;
		}
		double amplitude = sum / pcm.length;

		// 分贝值
		level = (20 / Math.log(1.1123
				* 20000 + -219.7438))
				* amplitude;
		return (float) level;
	}

	public String getEncryptedParams() {
		return encryptedParams;
	}

	// Encrypt audio params
	public void encryptParams(String params) {
		// Prepends deviceInfo and '&', encrypts into the shared 1025-byte buffer, and keeps the
		// first size characters of the decoded buffer.
		String arg = deviceInfo + "&" + params;
		int size = encryptor.encryptSource(arg.getBytes(), encryptBuffer);
		encryptedParams = new String(encryptBuffer).substring(0, size);
	}

	/**
	 * Synchronized, so concurrent uploader threads calling this each get the result of their own
	 * call.
	 */
	public synchronized String encrypt(String params) {
		encryptParams(params);
		return this.encryptedParams;
	}

	public String getDeviceId() {
		return deviceId;
	}


	public String getTimestamp() {
		return timestamp;
	}
}
