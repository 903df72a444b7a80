/*
 * Robolectric tests for VoiceRecognizer and the RecognitionWorker thread it runs, against a local
 * server on wifi. start registers Events before start2, and callbacks are recorded as lines in
 * arrival order, except volume and audio-buffer counts. The encode helper skips capture: it runs a
 * worker in a quiet room and posts encoded chunks straight to the worker's handler. This lets
 * packet numbering and the order of delivered results be checked exactly.
 */
package com.evrovan.speech.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.evrovan.speech.engine.ErrorLogUploader;
import com.evrovan.speech.listener.RecognizerCallback;
import com.evrovan.speech.stubs.Callbacks;
import com.evrovan.speech.stubs.Device;
import com.evrovan.speech.stubs.ServerStub;
import com.evrovan.speech.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceRecognizerTest {
	private Application app;
	private ServerStub server;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		app = Device.phone();
		Device.network("wifi", 0);
		// Clears the shared log path; constructing a VoiceRecognizer sets it again, as
		// failedErrorLogUploadClosesTheLog relies on.
		CommonUtils.sNetworkAudioErrFilePath = null;
		server = ServerStub.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private VoiceRecognizer start() {
		VoiceRecognizer recognizer = new VoiceRecognizer("key", "secret", app, true, false);
		recognizer.setListener(events);
		recognizer.start2();
		return recognizer;
	}

	/**
	 * Polls up to 40 times at 50 ms. Returns false as soon as no stack holds a
	 * RecognitionWorker.run frame, and true if one is still there after two seconds.
	 */
	private static boolean workerThreadRuns() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			boolean runs = false;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					runs |= frame.getClassName().equals(RecognitionWorker.class.getName()) && frame.getMethodName().equals("run");
				}
			}
			if (!runs) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	@Test
	public void recognizesSpeech() throws Exception {
		Device.playLoudStretch(0.3, 1.0);
		start();

		String results = events.await("intermediate", 20);
		List<String> lines = events.lines();
		// "extras null" must come first, before "begin".
		assertEquals("extras null", lines.get(0));
		assertEquals("begin", lines.get(1));
		assertTrue(events.buffers > 0 && events.volume > 0);
		// On this path the final lines carry each packet's text, and the intermediate line carries
		// the session totals.
		assertEquals("final [[packet 1: 3000 bytes]]", lines.get(2));
		assertTrue(lines.indexOf("end") < lines.indexOf(results));
		Map<Integer, Integer> segments = server.audioPackets();
		int last = segments.keySet().iterator().next();
		int total = 0;
		for (int size : segments.values()) {
			total += size;
		}
		// The packet count comes from the tail's negative number; for example, -4 gives 4 packets.
		assertEquals("intermediate [[" + -last + " packets, " + total + " bytes]]", results);
	}

	@Test
	public void cancelEndsRecordingAndResultsFollow() throws Exception {
		Device.playLoudStretch(0.3, 4.0);
		VoiceRecognizer recognizer = start();
		events.await("final", 10);

		// cancel ends recording, but the session still finishes: "end" is recorded and the
		// intermediate results follow.
		recognizer.cancel();

		assertTrue(events.await("intermediate", 10).contains("packets"));
		assertTrue(events.lines().contains("end"));
		assertTrue(events.buffers < 20);
	}

	@Test
	public void stopQuitsTheSession() throws Exception {
		Device.playLoudStretch(0.3, 4.0);
		VoiceRecognizer recognizer = start();
		events.await("final", 10);

		// stop ends the worker, and no intermediate result arrives within the next two seconds.
		recognizer.stop();

		assertFalse(workerThreadRuns());
		Thread.sleep(2000);
		assertFalse(events.lines().toString().contains("intermediate"));
	}

	@Test
	public void releaseEndsTheWorkerThread() throws Exception {
		Device.playLoudStretch(0.3, 4.0);
		VoiceRecognizer recognizer = start();
		events.await("final", 10);

		recognizer.release();

		assertFalse(workerThreadRuns());
	}

	@Test
	public void startingAgainEndsTheEarlierWorker() throws Exception {
		Device.playLoudStretch(0.3, 8.0);
		VoiceRecognizer recognizer = start();
		events.await("final", 10);

		// A second start2 while a worker runs must not leave any worker alive once release has
		// been called.
		recognizer.start2();
		Thread.sleep(500);
		recognizer.release();

		assertFalse(workerThreadRuns());
	}

	@Test
	public void emptyKeyGivesNetworkError() {
		VoiceRecognizer recognizer = new VoiceRecognizer("", "secret", app, true, false);
		recognizer.setListener(events);

		recognizer.start2();

		// With an empty key, error 11 is already recorded when start2 returns, and it is the only
		// line.
		assertEquals(Arrays.asList("error 11"), events.lines());
	}

	@Test
	public void uploadsALargeErrorLogAfterResultsOnWifi() throws Exception {
		Device.playLoudStretch(0.3, 1.0);
		start();
		byte[] log = new byte[10240];
		Arrays.fill(log, (byte) 'x');
		File file = new File(CommonUtils.sNetworkAudioErrFilePath);
		Files.write(file.toPath(), log, StandardOpenOption.CREATE, StandardOpenOption.APPEND);

		events.await("intermediate", 20);
		for (int i = 0; i < 50 && file.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(file.exists());
		// The server records the host, the byte count and the reply code of the upload.
		assertTrue(server.received().contains("op.speech-service.example/index.cgi error log: 10240 bytes [200]"));
	}

	/** A worker for this recognizer, not yet running. */
	private RecognitionWorker worker(VoiceRecognizer recognizer) {
		// Built directly with the test's key and the app's telephony and connectivity services; it
		// does nothing until run on a thread.
		return new RecognitionWorker("key", "secret", recognizer, 0, 2, app,
				(TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE),
				(ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE), true, false);
	}

	@Test
	public void failedErrorLogUploadClosesTheLog() throws Exception {
		VoiceRecognizer recognizer = new VoiceRecognizer("key", "secret", app, true, false);
		// Only the constructor has run here, and it has already set the log path.
		File file = new File(CommonUtils.sNetworkAudioErrFilePath);
		Files.write(file.toPath(), new byte[10240], StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		server.stop();

		// run is called on this thread, so the upload has finished, failing against the stopped
		// server, before the checks start.
		new ErrorLogUploader(file.getPath(), worker(recognizer)).run();

		assertTrue(file.exists());
		// Resolves every open descriptor of this process. None may point at the log, so the failed
		// upload closed its stream while the file itself stays.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				assertNotEquals(file.getCanonicalPath(), Files.readSymbolicLink(fd.toPath()).toString());
			} catch (java.nio.file.NoSuchFileException gone) {
				// closed while listing
			}
		}
	}

	/** Runs a worker in a quiet room and hands it encoded audio of these sizes, as the encoder does. */
	private void encode(int... sizes) throws InterruptedException {
		VoiceRecognizer recognizer = new VoiceRecognizer("key", "secret", app, true, false);
		recognizer.setListener(events);
		Device.playLoudStretch(3, 0);
		RecognitionWorker worker = worker(recognizer);
		new Thread(worker).start();
		// The handler exists only once the worker thread is running, so posting waits for it.
		while (worker.getHandler() == null) {
			Thread.sleep(10);
		}
		for (int i = 0; i < sizes.length; i++) {
			// Numbers count from 1, and a negative size marks the tail, which is posted as -(i+1)
			// with the absolute size in bytes. For example, sizes 4500, 4500, -1000 post 1, 2 and
			// -3.
			worker.getHandler().obtainMessage(5, sizes[i] < 0 ? -(i + 1) : i + 1, 0, new byte[Math.abs(sizes[i])])
					.sendToTarget();
		}
		events.await("intermediate", 10);
	}

	@Test
	public void sendsTheTailAsTheLastSegment() throws Exception {
		encode(4500, 4500, -1000);

		// Chunks are regrouped into 3000-byte packets: 4500 + 4500 + 1000 = 10000 bytes gives
		// three full packets and a 1000-byte tail numbered -4.
		assertEquals("{-4=1000, 1=3000, 2=3000, 3=3000}", server.audioPackets().toString());
	}

	@Test
	public void sendsAFullLastSegmentAsTheLast() throws Exception {
		encode(4500, -1500);

		// 4500 + 1500 = 6000 bytes gives two full packets, and the second is sent as the last one,
		// -2.
		assertEquals("{-2=3000, 1=3000}", server.audioPackets().toString());
	}

	@Test
	public void endsAtTwentyNineSegmentsAndDeliversPartsInOrder() throws Exception {
		// 31 full chunks with no tail: the session stops at 29 packets, the 29th sent as the last,
		// and the 28 final lines must arrive in packet order.
		int[] sizes = new int[31];
		Arrays.fill(sizes, 3000);
		encode(sizes);

		Map<Integer, Integer> segments = server.audioPackets();
		assertEquals(29, segments.size());
		assertEquals(-29, (int) segments.keySet().iterator().next());
		List<String> parts = new ArrayList<>();
		for (int i = 1; i <= 28; i++) {
			parts.add("final [[packet " + i + ": 3000 bytes]]");
		}
		List<String> delivered = new ArrayList<>();
		for (String line : events.lines()) {
			if (line.startsWith("final")) {
				delivered.add(line);
			}
		}
		assertEquals(parts, delivered);
	}

	/**
	 * Records callbacks as lines in order; volume keeps the maximum seen and buffers only counts.
	 */
	static class Events extends Callbacks implements RecognizerCallback {
		volatile int buffers;
		volatile float volume;

		public void onBeginSpeech() { add("begin"); }
		public void onEndSpeech() { add("end"); }
		public void onFinalResults(List<List<String>> results) { add("final " + results); }
		public void onExtras(Bundle extras) { add("extras " + extras); }
		public void onVolumeChanged(float v) { volume = Math.max(volume, v); }
		public void onIntermediateResults(List<List<String>> results) { add("intermediate " + results); }
		public void onErrorCode(int errorCode) { add("error " + errorCode); }
		public void onAudioData(short[] audio) { buffers++; }
		public void onStatus(int status) { add("status " + status); }
	}
}
