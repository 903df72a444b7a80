package com.evrovan.speech.engine;

/**
 * 定义音频片段
 *
 */
public class AudioSegmenter {

	public SegmentState state;

	/**
	 * 片段数据缓冲区
	 */
	private short[] buffer;
	
	/**
	 * frameSize holds the value passed as sampleRate, so dividing frames by it gives seconds.
	 */
	private int frameSize;
    private int readPos;
    private int writePos;

    private int chunkCount;
    private int framesPerChunk;
    private VoiceActivityDetector detector;

	private boolean streaming;
	private boolean finished;
	
	/**
	 * 构造函数
	 * @param maxTime 最大时长
	 */
	public AudioSegmenter(int bitsPerSample, int sampleRate, int sampleRate3, int minSpeechFrames, int framesPerChunk, int allowedDelta, double noiseAlpha1, double noiseBeta1, double noiseGamma1, double gamma, double gamma1, double gamma2, double alpha1, double alpha2, int maxSilenceFrames, int maxNoisyFrames, int maxTime, boolean streaming) {
	    frameSize = sampleRate;
	    this.framesPerChunk = framesPerChunk;
	    this.streaming = streaming;
	    state = new SegmentState(this);
	    detector = new VoiceActivityDetector(sampleRate, sampleRate3, minSpeechFrames, framesPerChunk, allowedDelta, noiseAlpha1, noiseBeta1, noiseGamma1, gamma, gamma1, gamma2, alpha1, alpha2, maxSilenceFrames, maxNoisyFrames, this);
		// Capacity is in 16-bit samples: 16 bits, 16000 Hz and 10 s gives 320000 bytes, shifted
		// right to 160000 shorts.
		buffer = new short[(bitsPerSample * sampleRate / 8 * maxTime) >> 1];
		writePos = 0;
		readPos = 0;
		finished = false;
		chunkCount = 0;
	}
	
	/**
	 * Copies the detector's buffered history into the segment buffer at writePos, so audio before
	 * speech onset is kept.
	 */
	private void skipSilence() {
        int count = detector.readHistory(buffer, writePos);
        writePos += count;
    }

    private void skipFrame() {
        int count = detector.readOutput(buffer, writePos);
        writePos += count;
    }

    /**
     * Feeds one chunk to the detector and moves samples into the buffer according to the resulting
     * state; the same state object is returned every call.
     */
    public SegmentState processChunk(short[] data, int length) {
	    chunkCount += 1;
        detector.feed(data, length, chunkCount);
        if (state.speechActive) {
            if (state.endOfSpeech) {
                if (state.noSpeechTimeout) {
                    skipSilence();
                }
                skipFrame();
            } else {
                // An energyLevel below 1.17 keeps buffering; in streaming mode a higher level
                // marks the segment finished and ready.
                if (state.energyLevel < 1.17) {
                    skipFrame();
                } else if (streaming) {
                    finished = true;
                    state.ready = true;
                    skipFrame();
                }
            }
        } else {
            // Without speech, silence adds framesPerChunk / frameSize seconds per chunk; for
            // example 160 / 16000 adds 0.01 s. At 3 s the segment is force-ended.
            if (state.silenceTime < 3.0) {
                state.silenceTime += (1.0 * framesPerChunk) / frameSize;
            } else {
                finished = true;
                state.ready = true;
                state.forceEnd = true;
            }
        }
        return state;
    }
	
	/**
	 * 读取数据 
	 * @return
	 */
	public short[] readSegment(int frameSize) {
        int chunkSize = 0;
        if (state.speechActive && frameSize > 0) {
            chunkSize = writePos - readPos;
            if (chunkSize < 0) {
                return null;
            }
            if (!finished) {
                // Holds back a partial frame until more audio arrives: 1000 pending samples with a
                // frameSize of 320 returns 960.
                chunkSize -= chunkSize % frameSize;
            }
            if (chunkSize > 0) {
                // Clamps at the buffer end; the clamped length may not be a frame multiple, hence
                // the padding below.
                if (readPos + chunkSize >= buffer.length) {
                    chunkSize = buffer.length - readPos;
                }
                int paddingSize = 0;
                if (chunkSize % frameSize != 0) {
                    paddingSize += frameSize - (chunkSize % frameSize);
                }
                short[] data = new short[chunkSize + paddingSize];
                int i = 0;
                while (i < chunkSize) {
                    data[i] = buffer[readPos + i];
                    i++;
                }
                while (i < data.length) {
                    data[i] = 0;
                    i++;
                }
                readPos += chunkSize;
                return data;
            }
        }
        return null;
	}
}
