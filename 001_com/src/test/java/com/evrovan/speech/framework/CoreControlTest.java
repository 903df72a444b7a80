/*
 * Robolectric tests that run full CoreControl listening sessions against a local server started
 * for each test. Each test first sets the device's network and microphone audio. start registers
 * Events as the listener before startListening. The tests then wait for callback lines, which
 * Events records in arrival order, and check them against what the server received. The first key
 * of server.audioPackets() is read as the negative number of the last packet. Whether the
 * recognition thread is alive is found by scanning every thread's stack.
 */
package com.evrovan.speech.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.stubs.Callbacks;
import com.evrovan.speech.stubs.Device;
import com.evrovan.speech.stubs.ServerStub;
import com.evrovan.speech.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoreControlTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private ServerStub server;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		app = Device.phone();
		Device.network("wifi", 0);
		// Clears the shared static so a path from an earlier test cannot carry over; the tests
		// read it again right after start has run.
		CommonUtils.sNetworkAudioErrFilePath = null;
		server = ServerStub.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * save chooses the audio folder: true gives a folder under the temporary root, and false gives
	 * an empty path, so nothing is saved. The log folder is always under the temporary root.
	 */
	private CoreControl start(boolean save) throws Exception {
		CoreControl control = new CoreControl(1001, 5, 0, 7, 2, 0, 0, 0, 0, "token", app, true,
				folder.getRoot() + "/log", false, save ? folder.getRoot() + "/audio" : "", 30, save, true);
		control.setRecognizingListener(events);
		control.startListening();
		return control;
	}

	/**
	 * Returns true while any live thread has a RecognitionTask.run frame anywhere in its stack.
	 */
	private static boolean recognitionThreadRuns() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(RecognitionTask.class.getName()) && frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void recognizesSpeechInWifiPackets() throws Exception {
		Device.playLoudStretch(0.3, 1.0);
		start(false);

		String results = events.await("results", 20);
		List<String> lines = events.lines();
		assertEquals("ready", lines.get(0));
		assertEquals("beginning", lines.get(1));
		// buffers, rms and audioBytes are only updated by their callbacks and never become lines,
		// so the line order checked here stays fixed.
		assertTrue(events.buffers > 0 && events.rms > 0);
		assertTrue(lines.contains("part [[packet 1: 3000 bytes]]"));
		// "end null" means onEndOfSpeech got a null path, since start(false) saves no audio. It
		// must come before the results line.
		assertTrue(lines.indexOf("end null") < lines.indexOf(results));
		assertTrue(events.audioBytes > 0);
		// On wifi the first two 1500-byte chunks go as packet 1, then one chunk a packet, the
		// tail last with a negative number.
		Map<Integer, Integer> packets = server.audioPackets();
		// The first key is the tail's negative number; for example, with keys {-5, 1, 2, 3, 4}
		// last is -5.
		int last = packets.keySet().iterator().next();
		int total = 0;
		for (Map.Entry<Integer, Integer> packet : packets.entrySet()) {
			int number = packet.getKey();
			// A negative key may hold any size, so its value is compared with itself. Packet 1
			// must be 3000 bytes and every other packet 1500.
			assertEquals(number < 0 ? packet.getValue() : number == 1 ? 3000 : 1500, (int) packet.getValue());
			total += packet.getValue();
		}
		// This reduces to size == -last: with last -5 there are exactly five entries, so no number
		// is missing.
		assertEquals(packets.size() - 1, -last - 1);
		// The results text echoes the packet count and byte total the server received; for
		// example, [[5 packets, 6000 bytes]].
		assertEquals("results [[" + -last + " packets, " + total + " bytes]]", results);
	}

	@Test
	public void numbersMobilePacketsOneChunkEach() throws Exception {
		Device.network("mobile", TelephonyManager.NETWORK_TYPE_HSDPA);
		Device.playLoudStretch(0.3, 1.5);
		start(false);

		events.await("results", 20);
		Map<Integer, Integer> packets = server.audioPackets();
		int last = packets.keySet().iterator().next();
		// On mobile, packets 1 through -last-1 each carry exactly 3000 bytes, and only the tail is
		// shorter.
		assertEquals(packets.size(), -last);
		for (int number = 1; number < -last; number++) {
			assertEquals(3000, (int) packets.get(number));
		}
		assertTrue(packets.get(last) < 3000);
	}

	@Test
	public void stopListeningSendsTheAudioSoFarAsLastPacket() throws Exception {
		Device.playLoudStretch(0.3, 4.0);
		CoreControl control = start(false);
		events.await("part", 10);

		int before = events.lines().size();
		control.stopListening();

		String results = events.await("results", 20);
		// The first line added after stopListening must be "end null", so no further part result
		// comes in between.
		assertEquals("end null", events.lines().get(before));
		// The results line must count every packet the server received, the early tail included.
		assertTrue(results.startsWith("results [[" + (-server.audioPackets().keySet().iterator().next()) + " packets"));
		// Capture stops with the session, so the 4-second stretch never delivers 20 buffers.
		assertTrue(events.buffers < 20);
	}

	@Test
	public void cancelListeningEndsWithoutResults() throws Exception {
		Device.playLoudStretch(0.3, 4.0);
		CoreControl control = start(false);
		events.await("part", 10);

		control.cancelListening();

		// Waits for the recognition thread to exit, then two more seconds so that a late results
		// callback would already have been recorded.
		while (recognitionThreadRuns()) {
			Thread.sleep(50);
		}
		Thread.sleep(2000);
		assertTrue(events.lines().contains("end null"));
		assertFalse(events.lines().toString().contains("results"));
	}

	@Test
	public void destroyEndsTheWorkerThread() throws Exception {
		Device.playLoudStretch(0.3, 4.0);
		CoreControl control = start(false);
		events.await("part", 10);
		assertTrue(recognitionThreadRuns());

		control.destroy();

		// Polls up to 40 times at 50 ms, two seconds in all, before requiring that the thread is
		// gone.
		for (int i = 0; i < 40 && recognitionThreadRuns(); i++) {
			Thread.sleep(50);
		}
		assertFalse(recognitionThreadRuns());
	}

	@Test
	public void savesTheEncodedAudio() throws Exception {
		Device.playLoudStretch(0.3, 1.0);
		start(true);

		events.await("results", 20);
		// substring(4) strips the "end " prefix and leaves the saved file's path.
		String path = events.lines().stream().filter(l -> l.startsWith("end /")).findFirst().get().substring(4);
		// The name must be the expected device id, an underscore, digits and .spx, inside the
		// audio folder.
		assertTrue(path.matches(folder.getRoot() + "/audio/356938035643809_\\d+\\.spx"));
		// The file may be longer than the byte array passed to onEndOfSpeech, but not shorter.
		assertTrue(events.audioBytes > 0 && new File(path).length() >= events.audioBytes);
	}

	@Test
	public void stereoCaptureReachesTheListenerAsMono() throws Exception {
		Device.playLoudStretch(0.3, 1.0);
		// Differs from start(false) only in the eighth argument, 1 instead of 0, which this test
		// uses for stereo capture.
		CoreControl control = new CoreControl(1001, 5, 0, 7, 2, 0, 0, 1, 0, "token", app, true,
				folder.getRoot() + "/log", false, "", 30, false, true);
		control.setRecognizingListener(events);
		control.startListening();

		events.await("results", 20);
		short[] buffer = events.firstBuffer;
		int repeated = 0;
		// Counts equal neighbour pairs; a 2048-sample buffer has 1024 pairs and passes with at
		// most 255 equal ones.
		for (int i = 0; i + 1 < buffer.length; i += 2) {
			repeated += buffer[i] == buffer[i + 1] ? 1 : 0;
		}
		assertTrue(repeated + " of " + buffer.length, repeated < buffer.length / 8);
	}

	@Test
	public void noNetworkStartsNothing() throws Exception {
		Device.network("none", 0);
		start(false);

		// Error 11 must arrive within a second. After 300 ms more it must still be the only line,
		// and the server must have seen no request.
		assertEquals("error 11", events.await("error", 1));
		Thread.sleep(300);
		assertEquals(1, events.lines().size());
		assertTrue(server.received().isEmpty());
	}

	@Test
	public void quietRoomGivesSpeechTimeout() throws Exception {
		// A loud stretch of length 0 means no speech ever reaches the recognizer.
		Device.playLoudStretch(5, 0);
		start(false);

		assertEquals("error 6", events.await("error", 10));
	}

	@Test
	public void allZeroAudioGivesAudioForbidden() throws Exception {
		// An empty sample array at 16000 Hz.
		Device.play(new short[0], 16000);
		start(false);

		assertEquals("error 15", events.await("error", 10));
	}

	@Test
	public void unreachableServerGivesErrorAndLogLine() throws Exception {
		// Stopping the server before start makes every upload fail.
		server.stop();
		Device.playLoudStretch(0.3, 1.0);
		start(false);

		assertEquals("error 14", events.await("error", 10));
		// The uploader reports the error first and writes its log line after.
		File log = new File(CommonUtils.sNetworkAudioErrFilePath);
		// Waits up to one second for the log file to appear.
		for (int i = 0; i < 20 && !log.exists(); i++) {
			Thread.sleep(50);
		}
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("err=14 id=356938035643809"));
	}

	@Test
	public void uploadsALargeErrorLogAfterResultsOnWifi() throws Exception {
		Device.playLoudStretch(0.3, 1.0);
		start(false);
		// Appends 10240 bytes to the error log right after start has set its path; a log that
		// large is uploaded once the results are in on wifi.
		byte[] log = new byte[10240];
		Arrays.fill(log, (byte) 'x');
		Files.write(new File(CommonUtils.sNetworkAudioErrFilePath).toPath(), log, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);

		events.await("results", 20);
		// The log is deleted after a successful upload; this waits up to five seconds for that.
		for (int i = 0; i < 50 && new File(CommonUtils.sNetworkAudioErrFilePath).exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(new File(CommonUtils.sNetworkAudioErrFilePath).exists());
		assertTrue(server.received().contains("speech.example/index.cgi error log: 10240 bytes [200]"));
	}

	/**
	 * Records the timing-independent callbacks as lines through Callbacks.add, and keeps counters
	 * for buffer, rms and audio-size callbacks.
	 */
	static class Events extends Callbacks implements OutsideCallListener {
		volatile int buffers;
		volatile float rms;
		volatile int audioBytes;
		volatile short[] firstBuffer;

		public void onPartResults(List<List<String>> results) { add("part " + results); }
		public void onResults(List<List<String>> results) { add("results " + results); }
		public void onBufferReceived(short[] buffer) {
			// The post-increment is 0 only on the first call, and that buffer is copied so later
			// writes to the passed array cannot change it.
			if (buffers++ == 0) {
				firstBuffer = buffer.clone();
			}
		}
		public void onRmsChanged(float rmsdB) { rms = Math.max(rms, rmsdB); }
		public void onBeginningOfSpeech() { add("beginning"); }
		public void onEndOfSpeech(String path) { add("end " + path); }
		/**
		 * Keeps only the byte count; null counts as 0.
		 */
		public void onEndOfSpeech(byte[] audio) { audioBytes = audio == null ? 0 : audio.length; }
		public void onQuitQuietly(int count) { add("quit " + count); }
		public void onError(int error) { add("error " + error); }
		public void onReadyForSpeech(Bundle params) { add("ready"); }
	}
}
