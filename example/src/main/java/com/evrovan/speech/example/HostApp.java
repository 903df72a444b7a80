package com.evrovan.speech.example;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.speech.framework.CoreControl;
import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.listener.RecognizerCallback;
import com.evrovan.speech.listener.RecognizerListener;
import com.evrovan.speech.offlineservice.OfflineService;
import com.evrovan.speech.recognition.VoiceRecognizer;
import com.evrovan.speech.ui.RecognizerDialog;
import com.evrovan.speech.stubs.Device;
import com.evrovan.speech.stubs.ServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * What an app does with the SDK, on a phone on wifi with the phone-state permission granted. It
 * prints every listener callback, and at the end what the server stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class HostApp {
	private List<String> args;
	private volatile boolean ended;

	private String option(String name) {
		int at = args.indexOf(name);
		return at < 0 ? null : args.get(at + 1);
	}

	/** The word after the WAV file, unless it is an option. */
	private String action() {
		return args.size() > 2 && !args.get(2).startsWith("--") ? args.get(2) : "";
	}

	private static void print(String line) {
		System.out.println(line);
	}

	@Test
	public void run() throws Exception {
		args = Arrays.asList(System.getProperty("example.args").split("\n"));
		Application app = Device.phone();
		Device.network(args.contains("--no-network") ? "none" : "wifi", 0);
		ServerStub server = ServerStub.start();
		if (args.contains("--no-server")) {
			server.stop();
		}
		if (args.size() > 1 && !args.get(1).startsWith("--")) {
			Device.playWav(new File(args.get(1)));
		}
		if (args.get(0).equals("online")) {
			online(app);
		} else if (args.get(0).equals("recognizer")) {
			recognizer(app);
		} else if (args.get(0).equals("dialog")) {
			dialog();
		} else if (args.get(0).equals("offline")) {
			offline(app);
		}
		for (String line : server.received()) {
			print("server received: " + line);
		}
		server.stop();
	}

	private void online(Application app) throws InterruptedException {
		String save = option("--save");
		String errlog = option("--errlog");
		String action = action();
		// The values in the order that RecognitionTask reads them: app id, channel id, codec
		// id, encoder quality, complexity, frame size and preset, 0 for realtime, 0 to pick the
		// audio source from the network, token, context, stop at the end of speech, error-log
		// folder, high frequency, audio folder, 30 s at most, save the audio, upload it.
		CoreControl control = new CoreControl(1001, 5, 0, 7, 2, 0, 0, 0, 0, "example-token", app, true,
				errlog, false, save == null ? "" : save, 30, save != null, true);
		final int[] buffers = new int[1];
		final float[] rms = new float[1];
		control.setRecognizingListener(new OutsideCallListener() {
			boolean acted;

			public void onReadyForSpeech(Bundle params) { print("onReadyForSpeech(" + params + ")"); }
			public void onBeginningOfSpeech() { print("onBeginningOfSpeech()"); }
			public void onBufferReceived(short[] buffer) { buffers[0]++; }
			public void onRmsChanged(float rmsdB) { rms[0] = Math.max(rms[0], rmsdB); }
			public void onEndOfSpeech(String path) { print("onEndOfSpeech(" + path + ")"); }
			public void onEndOfSpeech(byte[] audio) {
				print("onEndOfSpeech(" + (audio == null ? "null" : audio.length + " bytes") + ")");
			}
			public void onQuitQuietly(int count) { print("onQuitQuietly(" + count + ")"); }
			public void onError(int error) { print("onError(" + error + ")"); ended = error == 11 || ended; }
			public void onResults(List<List<String>> results) { print("onResults(" + results + ")"); }

			public void onPartResults(List<List<String>> results) {
				print("onPartResults(" + results + ")");
				if (!acted && !action.isEmpty()) {
					acted = true;
					print(action.equals("destroy") ? "destroy()" : action + "Listening()");
					new Thread(() -> {
						if (action.equals("stop")) control.stopListening();
						if (action.equals("cancel")) control.cancelListening();
						if (action.equals("destroy")) control.destroy();
					}).start();
				}
			}
		});
		control.startListening();
		// The session has ended once it has released the listener.
		while (!ended && control.getRecognizingListener() != null) {
			Thread.sleep(50);
		}
		print("onBufferReceived: " + buffers[0] + " buffers; onRmsChanged: at most " + rms[0]);
	}

	private void recognizer(Application app) throws InterruptedException {
		String action = action();
		VoiceRecognizer recognizer = new VoiceRecognizer("example-key", "example-secret", app, true, false);
		final int[] buffers = new int[1];
		final float[] volume = new float[1];
		recognizer.setListener(new RecognizerCallback() {
			boolean acted;

			public void onExtras(Bundle extras) { print("onExtras(" + extras + ")"); }
			public void onBeginSpeech() { print("onBeginSpeech()"); }
			public void onAudioData(short[] audio) { buffers[0]++; }
			public void onVolumeChanged(float v) { volume[0] = Math.max(volume[0], v); }
			public void onEndSpeech() { print("onEndSpeech()"); }
			public void onIntermediateResults(List<List<String>> results) { print("onIntermediateResults(" + results + ")"); }
			public void onErrorCode(int errorCode) { print("onErrorCode(" + errorCode + ")"); ended = errorCode == 11 || ended; }
			public void onStatus(int status) { print("onStatus(" + status + ")"); }

			public void onFinalResults(List<List<String>> results) {
				print("onFinalResults(" + results + ")");
				if (!acted && !action.isEmpty()) {
					acted = true;
					print(action + "()");
					if (action.equals("cancel")) recognizer.cancel();
					if (action.equals("stop")) recognizer.stop();
					if (action.equals("release")) recognizer.release();
				}
			}
		});
		recognizer.start2();
		// The session has ended once it has released the listener.
		while (!ended && recognizer.getListener() != null) {
			Thread.sleep(50);
		}
		print("onAudioData: " + buffers[0] + " buffers; onVolumeChanged: at most " + volume[0]);
	}

	/**
	 * Shows the dialog from an activity and runs the main looper in step with real time, as a
	 * device does, until the dialog closes. It writes a PNG of the dialog while it processes the
	 * speech, just before a button is pressed at the first partial result, or when it shows an
	 * error.
	 */
	private void dialog() throws Exception {
		String press = option("--press");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecognizerDialog dialog = new RecognizerDialog(activity, "example-key", "example-secret", true, false);
		final boolean[] partial = new boolean[1];
		dialog.setlistener(new RecognizerListener() {
			public void onResults(List<List<String>> results) { print("onResults(" + results + ")"); }
			public void onPartResults(List<List<String>> results) { print("onPartResults(" + results + ")"); partial[0] = true; }
			public void onError(int errorCode) { print("onError(" + errorCode + ")"); ended = true; }
			public void onQuitQuietly(int time) { print("onQuitQuietly(" + time + ")"); }
		});
		dialog.show();
		TextView hint = dialog.findViewById(6);
		boolean shot = false;
		// The dialog closes after a result; after an error it stays open, showing the error.
		for (int i = 0; i < 1200 && dialog.isShowing() && !ended; i++) {
			Device.tick();
			boolean pressNow = press != null && partial[0];
			if (!shot && (pressNow || hint.getText().toString().equals("正在处理"))) {
				shot = true;
				writePng(dialog, new File(args.get(2)));
			}
			if (pressNow) {
				print("press " + press + ": " + ((Button) dialog.findViewById(press.equals("quit") ? 5 : 4)).getText());
				dialog.findViewById(press.equals("quit") ? 5 : 4).performClick();
				press = null;
			}
		}
		if (!shot) {
			writePng(dialog, new File(args.get(2)));
		}
		print("hint: " + hint.getText() + "; dialog showing: " + dialog.isShowing());
	}

	/**
	 * Binds 004's client to the offline service stand-in, which the package manager reports
	 * installed unless --not-installed, then calls each public method and prints what it returns.
	 */
	private void offline(Application app) throws InterruptedException {
		if (!args.contains("--not-installed")) {
			OfflineService.install(app);
		}
		com.evrovan.speech.offlineutility.CoreControl control = new com.evrovan.speech.offlineutility.CoreControl(app,
				(TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE), "example-app-id", "example-app-key");
		final boolean[] connected = new boolean[1];
		control.setmListener(new com.evrovan.speech.offlinelistener.OutsideCallListener() {
			int volumes;

			public void onServiceConnected(String versionString) { print("onServiceConnected(" + versionString + ")"); connected[0] = true; }
			public void onFinishInit() { print("onFinishInit()"); }
			public void onPassedValidation() { print("onPassedValidation()"); }
			public void onRecognitionStart() { print("onRecognitionStart()"); }
			public void onUpdateVolume(int volume) { if (volumes++ == 0) print("onUpdateVolume(" + volume + ") ..."); }
			public void onSpeechEnd() { print("onSpeechEnd()"); }
			public void onResults(String res, boolean morePieces) { print("onResults(" + res + ", " + morePieces + ")"); }
			public void onError(int err) { print("onError(" + err + ")"); ended = true; }
		});
		print("onInitializeService() = " + control.onInitializeService());
		for (int i = 0; i < 100 && !connected[0] && !ended; i++) {
			Device.tick();
		}
		ended = false;
		print("startListening() = " + control.startListening());
		for (int i = 0; i < 600 && !ended; i++) {
			Device.tick();
		}
		print("stopListening() = " + control.stopListening());
		print("cancelListening() = " + control.cancelListening());
		print("onDestroyService() = " + control.onDestroyService());
	}

	private static void writePng(Dialog dialog, File file) throws IOException {
		View view = dialog.getWindow().getDecorView();
		int width = dialog.getWindow().getAttributes().width;
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print("wrote " + file);
	}
}
