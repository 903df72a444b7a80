/*
 * Unit tests for AudioSegmenter as segmenter() builds it. They feed chunks of Gaussian noise at
 * chosen levels and check when speech starts, when silence truncates the segment, and what
 * drainOutput returns. The Random has a fixed seed, so every run sees the same samples.
 */
package com.evrovan.speech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class AudioSegmenterTest {
	private final Random random = new Random(3);

	/** The segmenter as the encoder thread sets it up at 16 kHz. */
	private static AudioSegmenter segmenter(boolean stopAtEnd) {
		// stopAtEnd decides whether a long silence after speech truncates the segment or leaves
		// the segmenter suspended.
		return new AudioSegmenter(16, 16000, 30, 50, 480, 160, 13, 0.0025, 10, 0, 8, 30, stopAtEnd);
	}

	/** Feeds chunks of 2048 samples of the given level and returns the last result. */
	private SegmentResult feed(AudioSegmenter segmenter, double seconds, double level) {
		SegmentResult result = null;
		// Feeds whole 2048-sample chunks until the length is covered. For example, 0.5 s is 8000
		// samples, which takes four chunks or 8192 samples. Feeding stops early at the first
		// truncated result.
		for (int fed = 0; fed < seconds * 16000; fed += 2048) {
			short[] chunk = new short[2048];
			for (int i = 0; i < chunk.length; i++) {
				chunk[i] = (short) (random.nextGaussian() * level);
			}
			result = segmenter.segment(chunk, chunk.length);
			if (result.truncated) {
				break;
			}
		}
		return result;
	}

	@Test
	public void startsOnLoudAudioAndEndsAfterASecondOfSilence() {
		AudioSegmenter segmenter = segmenter(true);
		assertFalse(feed(segmenter, 0.3, 30).started);
		// Before speech has started there is nothing to drain.
		assertNull(segmenter.drainOutput(320));

		assertTrue(feed(segmenter, 0.5, 6000).started);
		// Drained output comes in whole multiples of the requested 320-sample frame.
		assertEquals(0, segmenter.drainOutput(320).length % 320);

		// One second of silence, 16384 samples, does not truncate; half a second more does.
		assertFalse(feed(segmenter, 1.0, 0).truncated);
		assertTrue(feed(segmenter, 0.5, 0).truncated);
		assertEquals(0, segmenter.drainOutput(320).length % 320);
	}

	@Test
	public void keepsListeningAfterSilenceWithoutStopAtEnd() {
		AudioSegmenter segmenter = segmenter(false);
		feed(segmenter, 0.3, 30);
		feed(segmenter, 0.5, 6000);

		SegmentResult result = feed(segmenter, 2.0, 0);

		assertFalse(result.truncated);
		assertTrue(result.started);
		assertTrue(segmenter.isSuspended());
	}

	@Test
	public void dropsASpeechStartShorterThanTwentyFrames() {
		AudioSegmenter segmenter = segmenter(true);
		feed(segmenter, 0.3, 30);
		// 0.1 s is a single 2048-sample chunk, enough to start but dropped by the silence that
		// follows.
		assertTrue(feed(segmenter, 0.1, 6000).started);

		SegmentResult result = feed(segmenter, 2.0, 0);

		assertFalse(result.started);
		assertFalse(result.truncated);
		assertTrue(segmenter.getSilenceRun() > 117);
	}

	@Test
	public void speechStartingMidCallFollowsTheEarlierAudioWithoutAGap() {
		AudioSegmenter segmenter = segmenter(true);
		List<Short> input = new ArrayList<>();
		for (int i = 0; i < 3 * 2048 + 4096; i++) {
			// Indices below 3*2048+2500 = 8644 are quiet, so the last 10240 - 8644 = 1596 samples
			// are loud.
			input.add((short) (random.nextGaussian() * (i < 3 * 2048 + 2500 ? 30 : 6000)));
		}
		short[] samples = new short[input.size()];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = input.get(i);
		}
		for (int fed = 0; fed < 3 * 2048; fed += 2048) {
			assertFalse(segmenter.segment(Arrays.copyOfRange(samples, fed, fed + 2048), 2048).started);
		}
		assertTrue(segmenter.segment(Arrays.copyOfRange(samples, 3 * 2048, samples.length), 4096).started);

		List<Short> output = new ArrayList<>();
		for (short sample : segmenter.drainOutput(1)) {
			output.add(sample);
		}
		assertTrue(output.size() > 4096);
		// The output must be one contiguous run of the input, so audio kept from before the start
		// joins the new chunk with no gap or reordering.
		assertNotEquals(-1, Collections.indexOfSubList(input, output));
	}
}
