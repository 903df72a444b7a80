/*
 * Cuts a stream of 16-bit PCM chunks into one speech segment using an energy detector. Each
 * segment call puts the unconsumed tail of earlier audio in front of the new chunk, removes a
 * running mean, and feeds frames to EnergyVad in groups. Once a group is mostly voiced, frames go
 * to an output buffer, and every later frame follows until a long silence. Audio from before the
 * speech is kept in a history window so the onset is not lost, and callers pull buffered output
 * with drainOutput. State lasts across calls until reset, and the read position is shared by all
 * instances.
 */
package com.evrovan.speech.utils;

import java.util.ArrayList;

public class AudioSegmenter {
	int sampleRate;
	int bitsPerSample;
	int windowFrames;
	int tailLength;
	int frameLength;
	int frameStride;
	int groupSize;
	double adaptRate;
	double marginThreshold;
	double energyThreshold;
	int smoothing;

	EnergyVad detector;

	int bytesPerSecond;
	int phase;
	int silenceRun;
	int speechCount;
	int voicedBytes;
	int lastStart;
	int lastEnd;
	int lastMark;
	int writePos;
	double level;
	int counter;
	boolean started;
	boolean truncated;
	int bufferBytes;

	int windowSamples;
	short[] outBuffer;
	short[] history;
	int historyLength;
	public static int readPos = 0;

	int sumCount;
	int sum;
	int mode;
	int overlap;

	int startIndex = -1;
	int endIndex = -1;
	boolean finished = false;
	String label = "";
	double gain = 0.0;

	ArrayList<Integer> marks = new ArrayList<Integer>();

	double maxRatio = 2.0;
	private boolean stopAtEnd;
	private boolean suspended;

	public AudioSegmenter(int bitsPerSample, int sampleRate,
			int windowFrames, int tailLength, int frameLength, int frameStride,
			int groupSize, double adaptRate, double marginThreshold,
			double energyThreshold, int smoothing, int bufferFrames,
			boolean stopAtEnd) {
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.windowFrames = windowFrames;
		this.tailLength = tailLength;
		this.frameLength = frameLength;
		this.frameStride = frameStride;
		this.groupSize = groupSize;
		this.adaptRate = adaptRate;
		this.marginThreshold = marginThreshold;
		this.energyThreshold = energyThreshold;
		this.smoothing = smoothing;

		// For example, 16000 Hz at 16 bits gives 32000 bytes per second.
		this.bytesPerSecond = (this.sampleRate * this.bitsPerSample) / 8;
		// The detector gets this instance, so it can read and change segmenter state such as mode.
		this.detector = new EnergyVad(this.frameLength, this.frameStride,
				this.adaptRate, this.marginThreshold, this.energyThreshold,
				this.smoothing, this);
		this.silenceRun = 0;
		this.speechCount = 0;
		this.lastStart = -1;
		this.lastEnd = -1;
		this.lastMark = 0;
		this.writePos = 0;
		this.phase = 2;
		this.level = 0.0;
		this.counter = 0;
		this.started = false;
		this.truncated = false;
		this.voicedBytes = 0;
		// The buffer size is bufferFrames times one second of bytes, and outBuffer holds half that
		// many shorts because each sample is two bytes.
		this.bufferBytes = bufferFrames * this.bytesPerSecond;
		this.outBuffer = new short[this.bufferBytes / 2];
		// This is the span of windowFrames overlapping frames; for example, 10 frames of 400
		// samples with stride 160 give 9*160+400 = 1840 samples.
		this.windowSamples = (this.windowFrames - 1) * this.frameStride
				+ this.frameLength;
		this.history = new short[this.windowSamples];
		this.stopAtEnd = stopAtEnd;
		this.suspended = false;
		// reset must run after the detector exists, because reset also resets the detector.
		this.reset();

	}

	public int getSilenceRun() {
		return silenceRun;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getSumCount() {
		return sumCount;
	}

	/**
	 * Keeps only the history samples after the start of the last whole frame, so no frame is
	 * analysed twice; for example, historyLength 1000, frameLength 400 and stride 160 give n=4 and
	 * 360 samples kept. That count is stored in overlap for removeMean, flushHistory and
	 * appendHistory.
	 */
	public short[] prependHistory(short[] raws, int rawLength) {
		int remainLength;
		if (frameLength > historyLength)
			remainLength = historyLength;
		else {
			int n = (historyLength - frameLength + frameStride) / frameStride;
			remainLength = historyLength - n * frameStride;
		}
		int offset = historyLength - remainLength;
		overlap = remainLength;
		short[] sData = new short[rawLength + remainLength];
		for (int i = 0; i < remainLength; i++)
			sData[i] = history[offset + i];
		for (int i = 0; i < rawLength; i++)
			sData[remainLength + i] = raws[i];
		return sData;
	}

	/**
	 * Only samples after the overlap are added to the running sum, so each sample counts once
	 * across calls. The integer average is then subtracted from every sample, overlap included.
	 */
	public short[] removeMean(short[] raws, int rawsLength) {
		if (rawsLength <= overlap || raws == null || rawsLength > raws.length)
			return null;
		else {
			sumCount = sumCount + (rawsLength - overlap);
			for (int i = overlap; i < rawsLength; i++) {
				sum = sum + raws[i];
			}
			int avg = sum / sumCount;
			short[] sData = new short[rawsLength];
			for (int i = 0; i < rawsLength; i++)
				sData[i] = (short) (raws[i] - avg);
			return sData;
		}
	}

	/**
	 * Before speech starts, history collects up to windowSamples of recent audio for flushHistory;
	 * after speech starts, it keeps only the tail after the last whole frame. For example, 1000
	 * samples with frameLength 400 and stride 160 leave 360.
	 */
	public int appendHistory(short[] sData) {
		int remainLength = 0, n, offset;
		if (!started) {
			remainLength = historyLength + sData.length;
			// A chunk as long as the window replaces history with its last windowSamples samples.
			if (sData.length >= windowSamples) {
				historyLength = windowSamples;
				offset = sData.length - windowSamples;
				for (int i = 0; i < historyLength; i++)
					history[i] = sData[offset + i];
				return 0;
			} else if (remainLength >= windowSamples) {
				n = (historyLength - frameLength + frameStride) / frameStride;
				// sData already begins with history from n*frameStride on, so that part is skipped
				// to avoid duplicates. If the result would pass the window, older history is
				// shifted down so that kept history plus all of sData fills exactly windowSamples.
				if (remainLength - (historyLength - n * frameStride) > windowSamples) {
					remainLength = windowSamples - sData.length;
					offset = n * frameStride - remainLength;

					historyLength = 0;
					for (int i = 0; i < remainLength; i++)
						history[historyLength++] = history[i + offset];
					for (int i = 0; i < sData.length; i++)
						history[historyLength++] = sData[i];

					return 0;
				}
				offset = historyLength - n * frameStride;
				remainLength = sData.length - offset;
				for (int i = 0; i < remainLength; i++)
					history[historyLength++] = sData[offset + i];
				return 0;
			} else {
				n = (historyLength - frameLength + frameStride) / frameStride;
				// offset equals the overlap that prependHistory copied into sData, so only new
				// samples are appended.
				offset = (historyLength != 0) ? historyLength - n * frameStride
						: 0;
				remainLength = sData.length - offset;
				for (int i = 0; i < remainLength; i++)
					history[historyLength++] = sData[offset + i];
				return 0;
			}
		} else {
			// Once speech has started, the earlier audio is already in the output, so only the
			// partial-frame tail is kept.
			n = (sData.length - frameLength + frameStride) / frameStride;
			historyLength = sData.length - n * frameStride;
			int start = sData.length - historyLength;
			for (int i = 0; i < historyLength; i++)
				history[i] = sData[start + i];
			return 0;
		}
	}

	/**
	 * Returns whole multiples of hopSamples unless the segment was truncated; then the remainder is
	 * zero-padded up to a multiple. The read position is static, so it is shared by all instances.
	 */
	public short[] drainOutput(int hopSamples) {
		if (!started || hopSamples <= 0)
			return null;
		// Example: writePos 1000, readPos 200 and hopSamples 320 give 800, which is cut to 640
		// when not truncated; if truncated, 800 real samples are followed by 160 zeros.
		int outputSamples = writePos - readPos;
		if (outputSamples < 0)
			return null;
		if (!truncated)
			outputSamples -= outputSamples % hopSamples;
		if (outputSamples <= 0)
			return null;
		// The read is clamped so it never goes past the end of outBuffer.
		if ((outputSamples + readPos) >= outBuffer.length)
			outputSamples = outBuffer.length - readPos;
		int needSamples = outputSamples;
		int rem = outputSamples % hopSamples;
		if (rem != 0) {
			int pad = hopSamples - rem;
			needSamples += pad;
		}

		short[] data = new short[needSamples];
		int i;
		for (i = 0; i < outputSamples; i++) {
			data[i] = outBuffer[readPos + i];
		}

		for (; i < needSamples; i++)
			data[i] = 0;
		readPos += outputSamples;

		return data;
	}

	/**
	 * Runs only while the output is empty: history is written first, then the raw samples before
	 * the speech. The return value is ignored.
	 */
	boolean flushHistory(short[] raws, int rawsLength) {
		// The first historyLength-overlap history samples are not in sData, so writing them and
		// then sData[0..rawsLength) gives the output one contiguous stretch of audio.
		int nHistory = 0;
		if (writePos != 0)
			return false;
		if (overlap < historyLength) {
			nHistory = historyLength - overlap;
		}
		for (int i = 0; i < nHistory; i++)
			outBuffer[writePos++] = history[i];
		for (int i = 0; i < rawsLength; i++)
			outBuffer[writePos++] = raws[i];
		historyLength = 0;
		return true;
	}

	boolean appendFrames(short[] raws, int rawsOffset, int nFrames) {
		int nSamples = nFrames * frameStride;
		// Samples beyond the buffer end are dropped without notice, so writePos never passes
		// outBuffer.length.
		for (int i = 0; i < nSamples; i++) {
			if (writePos < outBuffer.length)
				outBuffer[writePos++] = raws[rawsOffset + i];
		}

		return true;
	}

	public SegmentResult segment(short[] raws, int rawsLength) {
		SegmentResult sr = new SegmentResult(this);
		// mode, sum and sumCount are saved so they can be restored when the detector switches to
		// mode 1, keeping that batch out of the running mean.
		int saveMode = mode;
		int saveSum = sum;
		int saveCount = sumCount;
		short[] sData = prependHistory(raws, rawsLength);
		int sLength = sData.length;
		short[] centered = removeMean(sData, sLength);
		sr.valid = true;
		sr.truncated = false;
		// Frames of frameLength start every frameStride samples, and they are handled in batches
		// of groupSize; the last batch may be shorter.
		int totalFrames = (sLength - frameLength + frameStride) / frameStride;
		int batchCount = (totalFrames + groupSize - 1) / groupSize;
		int sOffset = 0;
		for (int i = 0; i < batchCount; ++i) {
			int nframes;
			nframes = totalFrames - i * groupSize >= groupSize ? groupSize
					: totalFrames - i * groupSize;
			int voicedFrames = detector.processFrames(centered, sOffset,
					sLength, nframes);
			if (mode == 1) {
				sum = saveSum;
				sumCount = saveCount;
			}
			// A batch counts as speech only if more than half its frames are voiced and mode is 0.
			// Every batch records the write position in bytes in marks.
			if (voicedFrames * 2 > nframes && mode == 0) {
				marks.add(2 * writePos);
				voicedBytes = voicedBytes + nframes * frameStride * 2;

				silenceRun = 0;
				speechCount = speechCount + voicedFrames;
				if (started)
					appendFrames(sData, sOffset, nframes);
				else {
					started = true;
					// History is flushed only if mode was 0 before this batch, and it takes in the
					// samples between the chunk start and this batch.
					if (saveMode == 0)
						flushHistory(sData, sOffset);
					appendFrames(sData, sOffset, nframes);
				}
			} else {
				if (started)
					appendFrames(sData, sOffset, nframes);

				silenceRun = silenceRun + nframes;
				marks.add(2 * writePos);
				if (!isSuspended() && started) {
					// enough silence after speech
					if (silenceRun >= 117) {
						setSuspended(true);
						if (speechCount < 20) {
							started = false;
							int sc = silenceRun;
							sOffset = sOffset + nframes * frameStride;
							int hl = historyLength;
							reset();
							historyLength = hl;
							silenceRun = sc;
							continue;
						} else if (stopAtEnd) {
							sr.truncated = true;
							break;
						}
					}
				}
			}
			sOffset = sOffset + nframes * frameStride;
			saveMode = mode;
		}

		sr.started = started;
		truncated = sr.truncated;
		// History is updated from the whole combined buffer even after a break, so the next call
		// resumes from the right place.
		appendHistory(sData);
		return sr;
	}

	/**
	 * suspended is not cleared here, so a caller must clear it through setSuspended.
	 */
	public void reset() {
		silenceRun = 0;
		speechCount = 0;
		lastStart = -1;
		lastEnd = -1;
		lastMark = 0;
		writePos = 0;
		readPos = 0;
		overlap = 0;
		phase = 2;
		level = 0.0;
		counter = 0;
		historyLength = 0;
		started = false;
		truncated = false;
		startIndex = -1;
		endIndex = -1;
		finished = false;
		sumCount = 0;
		sum = 0;
		mode = 0;
		detector.reset();
	}
}
