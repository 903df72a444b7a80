package com.evrovan.speech.offlineservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.RemoteException;

import com.evrovan.speech.stubs.Wav;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the separate offline-recognition app (package com.evrovan.speech.offlineservice)
 * that 004's CoreControl binds to. It is not a recognizer: start listens to the microphone (or
 * decodeWaveFile reads a 16-bit mono WAV file) and reports the start, a meter level for each chunk
 * read, the end of speech, and a result whose values it measured in that audio. Speech is a chunk
 * louder than SPEECH_RMS; it ends after END_QUIET_MS of quiet; with no speech the microphone gives
 * a speech timeout and a file no match. Its binder extends OfflineServiceStub, so that calls go
 * through the client's proxy. install() puts it on the Robolectric device, for the tests and the
 * example.
 */
public class OfflineService extends Service {
	public static final String VERSION = "offline-service stand-in 1.0";
	static final String ACTION = "com.evrovan.speech.offlineservice.OfflineService";
	static final int RATE = 16000;
	static final double SPEECH_RMS = 1000;
	static final int END_QUIET_MS = 800;
	static final int NO_SPEECH_MS = 5000;

	private volatile IOfflineCallback callback;
	private volatile boolean stopRequested;
	private volatile boolean cancelRequested;

	private final OfflineServiceStub binder = new OfflineServiceStub() {
		public IBinder asBinder() {
			return this;
		}

		public String getVersion() {
			return VERSION;
		}

		public void initButterfly(IOfflineCallback listener) throws RemoteException {
			callback = listener;
			listener.ibfOnFinishInit();
		}

		public void destroyButterfly() {
			callback = null;
		}

		public void start() {
			listen(null);
		}

		public void decodeWaveFile(String waveFileName) {
			listen(waveFileName);
		}

		public void stop() {
			stopRequested = true;
		}

		public void cancel() {
			cancelRequested = true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Installs the stand-in app with its one service, whose binder bindService hands on. */
	public static void install(Application app) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.evrovan.speech.offlineservice";
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo resolve = new ResolveInfo();
		resolve.serviceInfo = new ServiceInfo();
		resolve.serviceInfo.packageName = info.packageName;
		resolve.serviceInfo.name = OfflineService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), resolve);
		IBinder binder = Robolectric.buildService(OfflineService.class).create().get().onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(info.packageName, resolve.serviceInfo.name), binder);
	}

	private void listen(String waveFileName) {
		stopRequested = false;
		cancelRequested = false;
		new Thread(() -> {
			try {
				if (waveFileName == null) {
					fromMicrophone();
				} else {
					fromFile(waveFileName);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}).start();
	}

	private void fromMicrophone() throws RemoteException {
		int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			error("recorder not initialized", -30001);
			return;
		}
		record.startRecording();
		Speech speech = new Speech();
		short[] buffer = new short[size / 2];
		while (!stopRequested && !cancelRequested && !speech.ended()) {
			int read = record.read(buffer, 0, buffer.length);
			if (read <= 0) {
				record.release();
				error("microphone read failed", -30003);
				return;
			}
			speech.add(Arrays.copyOf(buffer, read));
			if (speech.samples > NO_SPEECH_MS * RATE / 1000 && speech.speechSamples == 0) {
				break;
			}
		}
		record.release();
		finish(speech, 6);
	}

	private void fromFile(String name) throws RemoteException {
		Wav wav;
		try {
			wav = Wav.read(new File(name));
		} catch (IOException e) {
			error("cannot read " + name, -60001);
			return;
		}
		Speech speech = new Speech(wav.rate);
		int chunk = wav.rate / 10;
		for (int at = 0; at < wav.samples.length && !cancelRequested; at += chunk) {
			speech.add(Arrays.copyOfRange(wav.samples, at, Math.min(at + chunk, wav.samples.length)));
		}
		finish(speech, 7);
	}

	/** Reports the end of speech and the result, or the given error when no speech was heard. */
	private void finish(Speech speech, int noSpeechError) throws RemoteException {
		IOfflineCallback cb = callback;
		if (cancelRequested || cb == null) {
			return;
		}
		if (speech.speechSamples == 0) {
			error("no speech", noSpeechError);
			return;
		}
		int ms = (int) (speech.speechSamples * 1000L / speech.rate);
		cb.ibfOnSpeechEnd(ms);
		cb.ibfOnResult(String.format("%d ms of speech, peak %d", ms, speech.peak), false);
	}

	private void error(String message, int code) throws RemoteException {
		IOfflineCallback cb = callback;
		if (cb != null) {
			cb.ibfOnRecognitionError(message, code);
		}
	}

	/** What was heard so far: the start, a meter level for each chunk, and where speech ends. */
	private class Speech {
		final int rate;
		long samples;
		long speechSamples;
		long quietSinceSpeech;
		int peak;

		Speech() {
			this(RATE);
		}

		Speech(int rate) {
			this.rate = rate;
		}

		void add(short[] chunk) throws RemoteException {
			IOfflineCallback cb = callback;
			if (samples == 0 && cb != null) {
				cb.ibfOnRecognitionStart();
			}
			double sum = 0;
			for (short s : chunk) {
				sum += (double) s * s;
				peak = Math.max(peak, Math.abs(s));
			}
			double rms = Math.sqrt(sum / Math.max(1, chunk.length));
			samples += chunk.length;
			if (rms > SPEECH_RMS) {
				speechSamples += chunk.length;
				quietSinceSpeech = 0;
			} else if (speechSamples > 0) {
				quietSinceSpeech += chunk.length;
			}
			if (cb != null) {
				cb.ibfUpdateMeters((float) (20 * Math.log10(Math.max(1, rms))));
			}
		}

		boolean ended() {
			return speechSamples > 0 && quietSinceSpeech >= (long) END_QUIET_MS * rate / 1000;
		}
	}
}
