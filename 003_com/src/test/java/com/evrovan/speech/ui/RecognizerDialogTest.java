/*
 * Robolectric tests for RecognizerDialog shown over a freshly built Activity, against a local
 * server on wifi. The hint text, speak-over button and quit button are looked up by the numeric
 * view ids used in hint, speakOver and the quit test. Device.runUntil polls a condition while
 * recording and upload go on. shadowOf on the main looper advances time to check when the dialog
 * dismisses itself.
 */
package com.evrovan.speech.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.speech.listener.RecognizerListener;
import com.evrovan.speech.stubs.Device;
import com.evrovan.speech.stubs.ServerStub;
import com.evrovan.speech.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecognizerDialogTest {
	private ServerStub server;
	private RecognizerDialog dialog;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Device.phone();
		Device.network("wifi", 0);
		CommonUtils.sNetworkAudioErrFilePath = null;
		server = ServerStub.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		dialog = new RecognizerDialog(activity, "key", "secret", true, false);
		dialog.setlistener(new RecognizerListener() {
			public void onResults(List<List<String>> results) { events.add("results " + results); }
			public void onPartResults(List<List<String>> results) { events.add("part " + results); }
			public void onError(int errorCode) { events.add("error " + errorCode); }
			public void onQuitQuietly(int time) { events.add("quiet " + time); }
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String hint() {
		return ((TextView) dialog.findViewById(6)).getText().toString();
	}

	private Button speakOver() {
		return dialog.findViewById(4);
	}

	private boolean has(String prefix) {
		return events.stream().anyMatch(event -> event.startsWith(prefix));
	}

	@Test
	public void showRecognizesAndClosesHalfASecondAfterTheResult() throws Exception {
		Device.playLoudStretch(0.3, 1.0);
		dialog.show();
		assertEquals("请开始说话", hint());

		// Once the hint shows the processing text, packet 1's part result has already been
		// recorded.
		assertTrue(events.toString(), Device.runUntil(() -> hint().equals("正在处理"), 20));
		assertTrue(events.contains("part [[packet 1: 3000 bytes]]"));
		assertTrue(events.toString(), Device.runUntil(() -> has("results"), 20));
		assertTrue(events.get(events.size() - 1).matches("results \\[\\[\\d+ packets, \\d+ bytes]]"));
		// runUntil may have run the main looper up to 50 ms past the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Still showing 400 ms later and gone after another 100 ms, which pins the close to about
		// half a second after the result.
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void speakOverButtonPausesStopsAndRestarts() throws Exception {
		Device.playLoudStretch(0.3, 4.0);
		dialog.show();
		assertTrue(events.toString(), Device.runUntil(() -> has("part"), 20));

		// The first click ends speaking early; processing follows, and the button's label changes.
		speakOver().performClick();
		assertTrue(events.toString(), Device.runUntil(() -> hint().equals("正在处理"), 20));
		assertEquals("取消", speakOver().getText().toString());

		// The second click cancels: the hint quotes the button's new restart label, and no results
		// arrive within two seconds.
		speakOver().performClick();
		assertEquals("点击“重新说话”按钮", hint());
		assertEquals("重新说话", speakOver().getText().toString());
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(has("results"));

		events.clear();
		Device.playLoudStretch(0.3, 1.0);
		// The third click restarts listening, with the hint and label back at their starting text,
		// and this time the results arrive.
		speakOver().performClick();
		assertEquals("请开始说话", hint());
		assertEquals("我说完了", speakOver().getText().toString());
		assertTrue(events.toString(), Device.runUntil(() -> has("results"), 20));
	}

	@Test
	public void quitButtonCancelsAndDismisses() throws Exception {
		Device.playLoudStretch(0.3, 4.0);
		dialog.show();
		assertTrue(events.toString(), Device.runUntil(() -> has("part"), 20));

		((Button) dialog.findViewById(5)).performClick();

		// The quit click dismisses the dialog at once, and no results follow later.
		assertFalse(dialog.isShowing());
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(has("results"));
	}

	@Test
	public void errorShowsItsTextAndReachesTheListener() throws Exception {
		Device.network("none", 0);
		dialog.show();

		assertTrue(events.toString(), Device.runUntil(() -> has("error"), 20));
		// Error 11 is the only event. The dialog shows the network error text, and the button
		// offers a restart.
		assertEquals("[error 11]", events.toString());
		assertEquals("网络异常", hint());
		assertEquals("重新说话", speakOver().getText().toString());
	}
}
