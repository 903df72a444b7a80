/*
 * Runs a looper on its own thread that receives raw PCM chunks, passes them through a voice
 * activity detector, and Speex-encodes the voiced samples for the main handler as message 5. run()
 * registers the task's handler with the session as the listener, so chunks arrive as
 * MSG_RECEIVE_SPEEX_VOICE messages carrying the capture sequence number in arg1. When the detector
 * reports the end of speech or a silence timeout, several things follow: the session is told to
 * stop listening, the outgoing sequence number is made negative, and a finish message quits the
 * looper and releases the native encoder and DSP state.
 */
package com.evrovan.speech.pipeline;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrovan.speech.framework.MainProcess;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.VadDetector;
import com.evrovan.speech.utils.VadResult;
import com.sohu.inputmethod.voice.encode.SpeexIMEInterface;

public class PreprocessTask implements Runnable {
	private int sampleRate;
	private VadDetector vadDetector;
	private VadResult vadResult;
	private int frameSize;
	private boolean voiceEnded;
	private Handler handler;
	private Handler selfHandler;
	private int dspMode;
	/**
	 * True at 8000 Hz; selects narrowband Speex sizing and encoding.
	 */
	private boolean narrowband = false;
	SpeexIMEInterface speex = null;
	private boolean silent = false;
	private boolean dnaFail = false;
	private boolean speexFail = false;
	private MainProcess session;
	private long dsp = 0;
	private long speex_state = 0;

	private boolean running = false;
	/**
	 * Stays true until a chunk with a non-zero sample arrives; while true, the silence threshold
	 * in applyVad() drops from 300 to 100 unvoiced units.
	 */
	private boolean leadingSilence = true;

	byte[] encoderState = new byte[64];
	byte[] dspState = new byte[64];

	private boolean voiced = false;

	public PreprocessTask(int recordType, MainProcess session) {
		this.session = session;
		this.handler = session.getMainHandler();

		speex = new SpeexIMEInterface();

		if (recordType == 0)
			sampleRate = 8000;
		else
			sampleRate = 16000;

		// 20 ms of samples: 160 at 8000 Hz, 320 at 16000 Hz; voiced data is fetched in these
		// units.
		frameSize = (int) (sampleRate * 0.02);
		voiceEnded = false;

		// The 30 ms and 10 ms lengths passed here are 480 and 160 samples at 16 kHz.
		vadDetector = new VadDetector(16, sampleRate, 30, 50, (int) (sampleRate * 0.03), (int) (sampleRate * 0.01), 13,
				0.0025, session.getVolumeGain(), 0.0, 8, session.getBaseFrames(), session.hasNetwork());

		speex_state = speex.open(4, 0, 7, 1, encoderState);
		// dsp mode 1 for 16 kHz audio, 0 for 8 kHz audio
		dspMode = 1;
		if (8000 == sampleRate) {
			dspMode = 0;
			narrowband = true;
		}
		dsp = speex.dspOpen(dspMode, dspState);

		running = false;
	}

	/**
	 * Blocks in Looper.loop() until the finish message quits the looper, so the calling thread
	 * must not already have a looper.
	 */
	public void run() {
		running = true;
		Looper.prepare();
		selfHandler = new PreprocessHandler(this, Looper.myLooper());
		session.setListenerHandler(selfHandler);
		Looper.loop();
	}

	private byte[] preprocessFrame(short[] rawdata) {
		// Flags are reset for each chunk so handleMessage() reports only this chunk's outcome.
		silent = false;
		dnaFail = false;
		speexFail = false;
		byte[] speexdata = null;
		short[] data = null;

		if (rawdata == null)
			return speexdata;

		data = applyVad(rawdata);

		LogUtil.log("preprocess, before vad, rawdata.length:" + rawdata.length + "，after vad , data.length:"
				+ ((data == null || data.length == 0) ? 0 : data.length));

		if (data == null || data.length == 0) {
			silent = true;
			return speexdata;
		}

		speexdata = encodeWithSpeex(data, data.length);

		LogUtil.log("encodeWithSpeex, input.length:" + data.length + ",output.length:"
				+ ((speexdata == null) ? 0 : speexdata.length));

		if (speexdata == null) {
			LogUtil.loge("speexdata == null, set mSpeexFail to true");
			speexFail = true;
		}

		return speexdata;
	}

	private short[] applyVad(short[] data) {

		if (data == null)
			return null;

		short[] data_after_vad = null;

		int len = data.length;

		vadResult = vadDetector.detect(data, len);

		if (vadResult.available) {

			if (vadResult.voiced) {
				voiced = true;
			}

			// An end of speech from the detector stops listening and resets the session's sequence
			// gap.
			voiceEnded = vadResult.ended;

			if (voiceEnded) {
				session.setSequenceGap(0);
				session.stopListening();
			}

			// The silence branch returns no samples. A timeout ends the session with auto retry
			// enabled, and past 300 unvoiced units a silence message is posted.
			if (!vadResult.voiced
					&& (vadDetector.getUnvoicedNum() > 300 || vadDetector.getUnvoicedNum() > 100 && leadingSilence)) {

				if (vadDetector.isSilenceTimeout()) {
					session.setAutoRetry(true);
					voiceEnded = true;
					session.setSequenceGap(0);
					session.stopListening();
				}

				if (vadDetector.getUnvoicedNum() > 300) {
					LogUtil.log("wavVadDetector.getUnvoiced_num()："
							+ vadDetector.getUnvoicedNum() + " > 300, handleSilentSpeexData()");
					handleSilent();
				}
			} else {
				data_after_vad = vadDetector.fetchVoicedData(frameSize);
			}
		}

		return data_after_vad;
	}

	private byte[] encodeWithSpeex(short[] data, int len) {
		if (data == null || len == 0)
			return null;

		byte[] speexdata = null;
		int speexDatalen = 0;
		// The encoder first reports the output size for len samples, then fills the array in
		// place.
		speexDatalen = speex.getDestSize(narrowband, len, encoderState);
		speexdata = new byte[speexDatalen];

		speex.encodeToRaw(data, (byte[]) speexdata, narrowband, encoderState);

		return speexdata;
	}

	private void handleMessage(Message msg) {

		if (!running)
			return;

		switch (msg.what) {
		case PreprocessTask.MSG_RECEIVE_SPEEX_VOICE: {
			if (!voiceEnded) {
				short[] rawdata = (short[]) msg.obj;
				byte[] speexdata = preprocessFrame(rawdata);

				// Checked after preprocessFrame(), so the chunk that first breaks the silence is
				// still judged under the lower 100 threshold.
				if (leadingSilence){
					for (int i = 0; i < rawdata.length; i++){
						if (rawdata[i] != 0){
							leadingSilence = false;
							break;
						}
					}
				}

				if (speexdata != null && handler != null && session != null
						&& session.isReady()) {
					LogUtil.log("PreprocessTask # send msg MSG_RECEIVE_SPEEX_VOICE");
					Message message = handler
							.obtainMessage(5);
					message.obj = speexdata;
					message.arg1 = msg.arg1;
					// Marks the packet that carries the end of speech as the last, using a
					// negative arg1.
					if (message.arg1 > 0 && voiceEnded)
						message.arg1 = -message.arg1;
					message.sendToTarget();
				} else if (silent && msg.arg1 < 0) {
					LogUtil.log("handleSilentLastPacket");
					handleSilent();
				} else if (dnaFail) {
					LogUtil.log("mDNAGCFail, sendErrorMsg(CoreControl.ERROR_SERVER)");
					sendError(4);
				} else if (speexFail) {
					LogUtil.log("mSpeexFail, sendErrorMsg(CoreControl.ERROR_SERVER);");
					sendError(4);
				}

				if (voiceEnded) {
					LogUtil.log("PreprocessTask # voiceEnded is true, recycle resources");
					// Drops queued chunks so nothing is encoded after the end, then finishes on
					// the same looper.
					selfHandler.removeMessages(PreprocessTask.MSG_RECEIVE_SPEEX_VOICE);
					selfHandler.obtainMessage(PreprocessTask.MSG_PREPROCESS_FINISH).sendToTarget();
				}
			}
		}
			break;
		case PreprocessTask.MSG_PREPROCESS_FINISH: {
			// Quitting ends Looper.loop() in run(); resources are then released on this thread.
			Looper.myLooper().quit();
			running = false;
			releaseResources();
		}
			break;
		default:
			break;
		}
	}

	private void releaseResources() {
		vadDetector = null;
		vadResult = null;
		speex.dspClose(dspState);
		dspState = null;
		dsp = 0;
		speex.close(encoderState);
		encoderState = null;
		speex_state = 0;
		speex = null;
		session.setListenerHandler(null);
		session = null;
		handler = null;
		selfHandler = null;
	}

	public void sendError(int errorCode) {
		if (handler != null && session != null && session.isReady()) {
			Message message = handler.obtainMessage(7);
			// arg1 10 marks preprocessing errors, and arg2 carries the detail code.
			message.arg1 = 10;
			message.arg2 = errorCode;
			message.sendToTarget();
		}
	}

	private void handleSilent() {
		LogUtil.log("handleSilentSpeexData");

		if (handler != null && session != null
				&& session.isReady()) {
			Message message = handler.obtainMessage(7);
			// Message 7 with arg1 6 reports silence to the main handler.
			message.arg1 = 6;
			message.sendToTarget();
		}
	}

	public boolean isVoiced() {
		return voiced;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public boolean isRunning(){
		return running;
	}

	static final int MSG_RECEIVE_SPEEX_VOICE = 0;
	private static final int MSG_PREPROCESS_FINISH = 1;
}
