/*
 * Buffers a speech segment out of a stream of audio chunks. processChunk passes each chunk to a
 * VoiceActivityDetector built with this segmenter, then reads the shared SegmentState flags to
 * decide whether the detector's history and output are copied into buffer at writePos or silence
 * time is counted. readSegment hands out what lies between readPos and writePos, so it is meant to
 * follow processChunk calls. The state returned by processChunk tells the caller when the segment
 * is ready.
 */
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
	
	private int sampleRate;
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
	public AudioSegmenter(int bitsPerSample, int sampleRate, int frameSize, int frameStep, int framesPerChunk, int historySize, double noiseAlpha, double noiseBeta, double noiseGamma, double noiseDelta, double thresholdLow, double thresholdMid, double thresholdHigh, double thresholdTop, int fftSize, int smoothWidth, int maxTime, boolean streaming) {
	    this.sampleRate = sampleRate;
	    this.framesPerChunk = framesPerChunk;
	    this.streaming = streaming;
	    state = new SegmentState(this);
	    detector = new VoiceActivityDetector(sampleRate, frameSize, frameStep, framesPerChunk, historySize, noiseAlpha, noiseBeta, noiseGamma, noiseDelta, thresholdLow, thresholdMid, thresholdHigh, thresholdTop, fftSize, smoothWidth, this);
		// Buffer length in 16-bit samples is bytes per second times maxTime, halved: 16 bits at
		// 16000 Hz with maxTime 10 gives 320000 bytes, so 160000 samples.
		buffer = new short[(bitsPerSample * sampleRate / 8 * maxTime) >> 1];
		writePos = 0;
		readPos = 0;
		finished = false;
		chunkCount = 0;
	}
	
	private void copyHistory() {
        // The detector writes into buffer starting at writePos and returns how many samples it
        // wrote, and that count advances writePos.
        int count = detector.readHistory(buffer, writePos);
        writePos += count;
    }

    private void copyOutput() {
        int count = detector.readOutput(buffer, writePos);
        writePos += count;
    }

    public SegmentState processChunk(short[] data, int length) {
	    chunkCount += 1;
        detector.feed(data, length, chunkCount);
        if (state.speechActive) {
            if (state.speechInChunk) {
                if (state.speechOnset) {
                    // On onset the history is copied before the current output, so the detector's
                    // history precedes this chunk's output in buffer.
                    copyHistory();
                }
                copyOutput();
            } else {
                // Less than 1.17 s of silence after speech keeps buffering; in streaming mode a
                // longer silence marks the segment finished and ready.
                if (state.silenceAfterSpeech < 1.17) {
                    copyOutput();
                } else if (streaming) {
                    finished = true;
                    state.ready = true;
                    copyOutput();
                }
            }
        } else {
            // Without speech, silence adds framesPerChunk / sampleRate seconds per chunk; for
            // example 160 / 16000 adds 0.01 s. At 3 s the segment is force-ended.
            if (state.silenceTime < 3.0) {
                state.silenceTime += (1.0 * framesPerChunk) / sampleRate;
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
                // Until the segment is finished, only whole frames are handed out: 1000 pending
                // samples with frameSize 320 give 960, leaving 40 for a later call.
                chunkSize -= chunkSize % frameSize;
            }
            if (chunkSize > 0) {
                // The read is clamped at the end of buffer.
                if (readPos + chunkSize >= buffer.length) {
                    chunkSize = buffer.length - readPos;
                }
                // Once the segment is finished, the remainder is returned too, zero-padded to a
                // whole frame: 1000 samples become 1280, with 280 zeros.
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
