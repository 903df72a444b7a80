/*
 * Drives the offline CoreControl under Robolectric on a phone with wifi and a running server stub,
 * recording each listener callback as a short string in events. Tests that need the service bind
 * first. They then trigger a call and tick the main looper with Device.runUntil until the expected
 * event shows up. Finally they assert on the event list, the server's received lines or the sORCSP
 * preferences. add and has are synchronized so the listener's calls and the polling test share one
 * list.
 */
package com.evrovan.speech.offlineutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.evrovan.speech.offlinelistener.OutsideCallListener;
import com.evrovan.speech.offlineservice.OfflineService;
import com.evrovan.speech.stubs.Device;
import com.evrovan.speech.stubs.ServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreControlTest {
	private Application app;
	private ServerStub server;
	private CoreControl control;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = Device.phone();
		Device.network("wifi", 0);
		server = ServerStub.start();
		control = new CoreControl(app, (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE), "app-id", "app-key");
		control.setmListener(new OutsideCallListener() {
			public void onError(int err) { add("error " + err); }
			public void onResults(String res, boolean morePieces) { add("results " + res + " " + morePieces); }
			public void onSpeechEnd() { add("speech end"); }
			public void onUpdateVolume(int volume) { if (volume > 50) add("loud"); }
			public void onRecognitionStart() { add("start"); }
			public void onPassedValidation() { add("passed"); }
			public void onFinishInit() { add("init"); }
			public void onServiceConnected(String versionString) { add("connected " + versionString); }
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private synchronized void add(String event) {
		// Volume updates arrive repeatedly, so "loud" is kept once, and a run gives a fixed order
		// such as [passed, start, loud, speech end].
		if (!event.equals("loud") || !events.contains(event)) {
			events.add(event);
		}
	}

	private synchronized boolean has(String prefix) {
		return events.stream().anyMatch(event -> event.startsWith(prefix));
	}

	/**
	 * Marks the service installed and requires onInitializeService to succeed. It then ticks the
	 * looper for up to 15 s until "connected" arrives, with the events so far as the failure
	 * message.
	 */
	private void bind() throws InterruptedException {
		OfflineService.install(app);
		assertTrue(control.onInitializeService());
		assertTrue(events.toString(), Device.runUntil(() -> has("connected"), 15));
	}

	/**
	 * Decodes var2 from sORCSP with SignHelper; a missing value reads as "" and decodes to -1.
	 */
	private int storedCount() {
		return new SignHelper().decodeCount(app.getSharedPreferences("sORCSP", Context.MODE_PRIVATE).getString("var2", ""));
	}

	@Test
	public void initializeServiceBindsAndReportsTheVersion() throws Exception {
		bind();

		assertEquals("[init, connected " + OfflineService.VERSION + "]", events.toString());
	}

	@Test
	public void initializeServiceWithoutTheAppReportsError1() {
		assertFalse(control.onInitializeService());

		assertEquals("[error 1]", events.toString());
	}

	@Test
	public void initializeServiceWhoseActionFindsNoServiceReportsError2() {
		// Registers only a package with that name and no service in it, so the test expects error
		// 2 rather than the error 1 of an empty device.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.evrovan.speech.offlineservice";
		shadowOf(app.getPackageManager()).installPackage(info);

		assertFalse(control.onInitializeService());
		assertEquals("[error 2]", events.toString());
	}

	@Test
	public void initializeServiceWithoutListenerShowsToast() {
		control.setmListener(null);

		assertFalse(control.onInitializeService());
		assertEquals("Please set listener first", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startListeningIsRefusedByTheLicenceServer() throws Exception {
		bind();

		// true means only that the request was made; the refusal arrives later as the last event.
		assertTrue(control.startListening());

		assertTrue(events.toString(), Device.runUntil(() -> has("error"), 15));
		assertEquals("error 4", events.get(events.size() - 1));
		// The server must have logged a licence check answered 403, and after the refusal var1
		// stays empty.
		assertTrue(server.received().contains("op.speech.evrovan.com/index.cgi licence check [403]"));
		assertEquals("", app.getSharedPreferences("sORCSP", Context.MODE_PRIVATE).getString("var1", ""));
	}

	@Test
	public void startListeningWithoutNetworkReportsError3() throws Exception {
		bind();
		// The network is dropped after binding, so only startListening meets it.
		Device.network("none", 0);

		control.startListening();

		assertTrue(events.toString(), Device.runUntil(() -> has("error"), 15));
		assertEquals("error 3", events.get(events.size() - 1));
	}

	@Test
	public void behindTheCheckTheServiceRecognizesAndEachUseLowersTheCount() throws Exception {
		bind();
		for (int use = 1; use <= 2; use++) {
			// Clearing each round makes subList(0, 4) start at this use's events.
			events.clear();
			Device.playLoudStretch(0.3, 1.0);

			// Posts message 0 to control's handler instead of calling startListening, which in the
			// refusal test ends in error 4.
			control.handler.obtainMessage(0).sendToTarget();

			assertTrue(events.toString(), Device.runUntil(() -> has("results"), 15));
			assertEquals("[passed, start, loud, speech end]", events.subList(0, 4).toString());
			// The stand-in measures about the second of loud audio that it heard.
			assertTrue(events.get(4), events.get(4).matches("results 1[01]\\d\\d ms of speech, peak \\d+ false"));
			// -1 - use: the first use expects -2 and the second -3.
			assertEquals(-1 - use, storedCount());
		}
	}

	@Test
	public void serviceErrorCodesMapToListenerErrors() throws Exception {
		// Each code goes straight into the callback, without binding. Paired in order, 3 and the
		// five codes from -60001 to -30004 give error 8, 6 and 7 stay 6 and 7, and -10001, -20001
		// and 10 give 5.
		int[] codes = {3, -60001, -30001, -30002, -30003, -30004, 6, 7, -10001, -20001, 10};
		for (int code : codes) {
			control.callback.ibfOnRecognitionError("", code);
		}

		assertEquals("[error 8, error 8, error 8, error 8, error 8, error 8, error 6, error 7, error 5, error 5, error 5]",
				events.toString());
	}

	@Test
	public void stopAndCancelReachTheServiceOnceBoundAndDestroyUnbinds() throws Exception {
		// Before binding, both calls return false.
		assertFalse(control.stopListening());
		assertFalse(control.cancelListening());
		bind();

		// Five loud seconds keep speech going when stop arrives.
		Device.playLoudStretch(0.3, 5.0);
		control.handler.obtainMessage(0).sendToTarget();
		assertTrue(events.toString(), Device.runUntil(() -> has("loud"), 15));
		assertTrue(control.stopListening());
		assertTrue(events.toString(), Device.runUntil(() -> has("results"), 15));
		// A result starting "results 5" would mean about 5000 ms were measured, so stop must have
		// ended the recording early.
		assertFalse(events.get(events.size() - 1).startsWith("results 5"));

		events.clear();
		Device.playLoudStretch(0.3, 5.0);
		control.handler.obtainMessage(0).sendToTarget();
		assertTrue(events.toString(), Device.runUntil(() -> has("loud"), 15));
		assertTrue(control.cancelListening());
		// Waits a second after cancel, during which no results event may appear.
		Thread.sleep(1000);
		assertFalse(has("results"));

		assertTrue(control.onDestroyService());
		// Robolectric's shadow must record exactly one unbound connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
