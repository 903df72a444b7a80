package com.evrovan.speech.example;

import android.app.Application;
import android.os.Bundle;

import com.evrovan.speech.framework.CoreControl;
import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.stubs.Device;
import com.evrovan.speech.stubs.ServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * What an app does with the SDK, on a phone on wifi with the phone-state permission granted. It
 * prints every listener callback, and at the end what the server stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {
	private List<String> args;
	private volatile boolean ended;

	private String option(String name) {
		int at = args.indexOf(name);
		return at < 0 ? null : args.get(at + 1);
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
		Device.playWav(new File(args.get(1)));
		if (args.get(0).equals("online")) {
			online(app);
		}
		for (String line : server.received()) {
			print("server received: " + line);
		}
		server.stop();
	}

	private void online(Application app) throws InterruptedException {
		String save = option("--save");
		String errlog = option("--errlog");
		String action = args.size() > 2 && !args.get(2).startsWith("--") ? args.get(2) : "";
		// The values in the order that RecognitionTask reads them: app id, result amount, cancel
		// flag, encoder quality, complexity, frame size and preset, 0 for realtime, 0 to pick the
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
}
