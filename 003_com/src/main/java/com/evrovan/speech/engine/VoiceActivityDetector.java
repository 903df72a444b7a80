/*
 * Splits 16-bit PCM into overlapping frames and marks each frame as speech or quiet from its
 * loudness and from how far its spectrum rises above a tracked noise estimate. Each feed call puts
 * new samples after the samples left over from the last call and runs detectFrames over the
 * buffer. detectFrames windows each frame, runs the FFT, smooths the power spectrum, updates the
 * noise estimates and counts speech and quiet frames. feed then writes the segmenter's shared
 * state flags and copies the processed samples to the output buffer. While speech is not active,
 * it also adds samples to a rolling history buffer. Leftover samples move to the front of the
 * buffer for the next call.
 */
package com.evrovan.speech.engine;

// 语音活动检测（VAD，Voice Activity Detector）
public class VoiceActivityDetector {
	private int fillCount , residualCount , bufferCapacity ,  frameCount ;
	private int historyCount , historySize , outputCount, speechFrames , quietFrames;		//声音数据缓冲和帧数
	private int sampleRate, bin2kHz , bin4kHz , bin6kHz;			//采样率和各频段边界
	private int frameSize , frameStep;		//帧的大小和帧移
	private int fftSize, fftStages, halfSpectrumSize;		//FFT窗口大小、总阶段和半频谱大小
	private int[] bitReversal;		//倒排列数
	private int smoothWidth;						//窗宽
	private double thresholdLow, thresholdMid, thresholdHigh, thresholdTop;
	private double noiseAlpha, noiseBeta, noiseGamma, noiseDelta;
	private short[] pcmBuffer, outputBuffer, historyBuffer;
	private double[] hannWindow,sinTable, cosTable, power, smoothedPower, smoothKernel,
	            noiseFloor, noiseMin, noisePrev, snrRatio,frameReal, spectrumReal, spectrumImag;
	private AudioSegmenter segmenter;						//音频分割
	
	public VoiceActivityDetector(int rate, int frame, int step,
			int  pending,int history, double alpha, double beta, double gamma,
			double delta, double threshLow, double threshMid, double threshHigh,
			double threshTop, int fftLength, int smooth, AudioSegmenter owner) {
		sampleRate = rate;
		frameSize = frame;
		frameStep= step;
		// The leftover from detectFrames is at most frameSize samples, so any chunk of up to
		// pending samples fits after it.
		bufferCapacity = pending + frameSize;
		historySize = history;
		fillCount = 0;
		historyCount = 0;
		frameCount = 0;
		residualCount = 0;
		noiseAlpha = alpha;
		noiseBeta = beta;
		noiseDelta = delta;
		noiseGamma = gamma;
		pcmBuffer = new short[bufferCapacity];
		outputBuffer = new short[bufferCapacity];
		outputCount = 0;
		historyBuffer = new short[historySize];
		hannWindow = new double[frameSize];
		for (int i = 0; i < frameSize; i++)
		{
			// Hamming-shaped window taken at half-sample points (i + 0.5), so it is symmetric
			// across the frame.
			hannWindow[i] = 0.54 - 0.46 * Math.cos((2 * i + 1) * 3.1415926 / frameSize);
		}

		fftSize = fftLength;
		// Bins 0 to fftSize/2 inclusive. For example, fftSize 512 gives 257 bins.
		halfSpectrumSize = fftSize / 2 + 1;
		// Integer division gives the band edges. For example, fftSize 512 at 16000 Hz gives 64,
		// 128 and 192. The band divisors in detectFrames need 1 < bin2kHz < bin4kHz < bin6kHz <
		// halfSpectrumSize - 1.
		bin2kHz = 2000 * fftSize / rate;
		bin4kHz = 4000 * fftSize / rate;
		bin6kHz = 6000 * fftSize / rate;
		thresholdLow = threshLow;
		thresholdMid = threshMid;
		thresholdHigh = threshHigh;
		thresholdTop = threshTop;
		bitReversal = new int[fftSize];
		sinTable = new double[fftSize / 2];
		cosTable = new double[fftSize / 2];
		frameReal = new double[fftSize];
		spectrumReal = new double[fftSize];
		spectrumImag = new double[fftSize];
		power = new double[halfSpectrumSize];
		smoothedPower = new double[halfSpectrumSize];
		noiseFloor = new double[halfSpectrumSize];
		noiseMin = new double[halfSpectrumSize];
		noisePrev = new double[halfSpectrumSize];
		snrRatio = new double[halfSpectrumSize];
		for (int i = 0; i < halfSpectrumSize; i++)
		{
			// Starting the ratio at 1.0 means the first smoothed update blends from a neutral
			// value and not from zero.
			snrRatio[i] = 1.0;
		}

		smoothWidth = smooth;
		// Triangular kernel, not normalised here. For example, smooth 2 gives [1/3, 2/3, 1, 2/3,
		// 1/3], and each smoothed bin is later divided by the sum of the weights it used.
		smoothKernel = new double[2 * smoothWidth + 1];
		double v = 1.0 / (smoothWidth + 1);
		for (int i = 0; i < smoothWidth; i++)
		{
			smoothKernel[i] = (i + 1) * v;
			smoothKernel[2 * smoothWidth - i] = (i + 1) * v;
		}
		smoothKernel[smoothWidth] = 1.0;
		segmenter = owner;
		// 快速傅立叶变换数变换初始化
		initTables();	
	}
	//  快速傅立叶数变换、初始化
	private void initTables() {
		fftStages = 0;
		// Counts log2(fftSize). fftSize must be a power of two, or i never equals it and the loop
		// does not end.
		for (int i = 1; i != fftSize; i*= 2) {
			fftStages++;
		}
		//逆序表和FFT偏移值
		for (int i = 0; i < fftSize; i++) {
			bitReversal[i] = 0;
			int bits = i;
			for (int bit = 0; bit < fftStages; bit++) {
				// Reverses the low fftStages bits of i. For example, with fftSize 8, index 1 (001)
				// maps to 4 (100) and index 3 (011) maps to 6 (110).
				bitReversal[i] = bitReversal[i] << 1 | bits & 1;
				bits >>= 1;
			}
		}
		for (int i = 0; i < fftSize / 2; i++) {
			// Twiddle factors for angles 2πi/fftSize over half a turn, which is all the
			// butterflies index.
			sinTable[i] = Math.sin(6.2831852 * i / fftSize);
			cosTable[i] = Math.cos(6.2831852 * i / fftSize);
		}
	}
	
	/**
	 * Iterative in-place radix-2 FFT of a real input. It scatters the input into bit-reversed
	 * order with zero imaginary parts, then merges blocks stage by stage. p is the half-width of a
	 * block, m is the number of blocks, and the twiddle index j*m gives angle 2πj/(2p).
	 */
	private void fft(double[] input, double[] real, double[] imag) {
		for (int i = 0; i < fftSize; i++) {
			real[bitReversal[i]] = input[i];
			imag[bitReversal[i]] = 0.0;
		}
		int m = fftSize / 2;
		int p = 1;
		int stage;
		for (stage = 1; stage <= fftStages ; stage++) {
			  int m1 = 0;
			  int p1 = m1 + p;
			  for (int i = 0; i < m; i++) {
			     for (int j = 0; j < p; j++) {
			        // Multiplies the second butterfly input by cos - i·sin, which gives the
			        // forward transform.
			        double complexReal = real[p1] * cosTable[j * m] + imag[p1] * sinTable[j * m];
			         double complexImag = imag[p1] * cosTable[j* m] - real[p1] * sinTable[j * m];
			         real[p1] = real[m1] - complexReal;
			         imag[p1] = imag[m1] - complexImag;
			         real[m1] += complexReal;
			         imag[m1] += complexImag;
			         m1++;
			         p1++;
			         }
			     // After p butterflies, p1 points past the block's second half, so m1 jumps there
			     // to begin the next block.
			     m1 = p1;
			     p1 = m1 + p;
			     }
			  m /= 2;
			  p *= 2;
			}
    }
	
    private void detectFrames(int startMode) {
    	int i, j, counter;
    	quietFrames = speechFrames = 0;
    	double[] bandScores = new double[4];
    	double  framePower, frameLevelDb;
    	// The strict '<' leaves a frame ending exactly at fillCount for the next call. For
    	// example, with fillCount 1000, frameSize 400 and step 160, frames start at 0, 160, 320
    	// and 480, and the residual is 1000 - 640 = 360.
    	for (counter = 0; counter + frameSize < fillCount; counter += frameStep) {
    		frameCount++;
    		framePower = 0.0;
    		for(i = 0; i < frameSize; i++) {
    			// Only frameSize entries are written. frameReal must be at least that long, and
    			// its tail past frameSize stays zero and acts as FFT zero-padding.
    			frameReal[i] =  pcmBuffer[i+counter] * hannWindow[i];
				framePower += pcmBuffer[i + counter] * pcmBuffer[i + counter];
    		}
    		// Mean square energy in dB. The tiny constant keeps log10 finite on a silent frame.
    		frameLevelDb = 10.0 * Math.log10(framePower / frameSize + 2.2204E-16);
    		fft(frameReal, spectrumReal, spectrumImag);
    		// The DC bin is dropped so a constant offset adds no power.
    		power[0] = 0.0;
    		for(i = 1; i < halfSpectrumSize; i++) {
    			power[i] = spectrumReal[i] * spectrumReal[i] + spectrumImag[i] * spectrumImag[i];
    		}
			// Bin 0 and the top bin are not written by these three loops and keep their initial
			// zero. The band counts below skip both.
			for (i = 1; i < smoothWidth; i++)
			{
				smoothedPower[i] = 0.0;
				double count = 0.0;
				// At the low edge the kernel is cut off at bin 0. Dividing by the weights actually
				// used keeps the result an average.
				for (j = 0; j <= i + smoothWidth; j++)
				{
					smoothedPower[i] += power[j] * smoothKernel[j - i + smoothWidth];
					count += smoothKernel[j - i + smoothWidth];
				}
				smoothedPower[i] /= count;
			}
			for (i = smoothWidth; i < halfSpectrumSize - 1 - smoothWidth; i++)
			{
				smoothedPower[i] = 0.0;
				double count = 0.0;
				for (j = i - smoothWidth; j <= i + smoothWidth; j++)
				{
					smoothedPower[i] += power[j] * smoothKernel[j - i + smoothWidth];
					count += smoothKernel[j - i + smoothWidth];
				}
				smoothedPower[i] /= count;
			}
			for (i = halfSpectrumSize - 1 - smoothWidth; i < halfSpectrumSize - 1; i++)
			{
				smoothedPower[i] = 0.0;
				double count = 0.0;
				for (j = i - smoothWidth; j < halfSpectrumSize; j++)
				{
					smoothedPower[i] += power[j] * smoothKernel[j - i + smoothWidth];
					count += smoothKernel[j - i + smoothWidth];
				}
				smoothedPower[i] /= count;
			}

			// On a start call, the first frame only seeds the noise estimates with one twentieth
			// of its spectrum, so twenty such frames sum to their mean. That frame is not
			// classified.
			if ((startMode == 1) && (counter == 0))
			{
				for (i = 0; i < halfSpectrumSize; i++)
				{
					noiseFloor[i] += smoothedPower[i] / 20;
					noiseMin[i] += smoothedPower[i] / 20;
					noisePrev[i] += smoothedPower[i] / 20;
				}
			}
			else
			{
				for (i = 0; i < halfSpectrumSize; i++)
					noiseFloor[i] = noiseAlpha * noiseFloor[i] + (1.0 - noiseAlpha) * smoothedPower[i];
				for (i = 0; i < halfSpectrumSize; i++)
				{
					// The minimum drops straight to the floor when the floor falls, and rises only
					// gradually, pulled by a gamma-weighted blend with the previous floor.
					// noiseGamma must not be 1.
					if (noiseMin[i] < noiseFloor[i])
						noiseMin[i] = noiseBeta * noiseMin[i]
								+ (1.0 - noiseBeta)
								* (noiseFloor[i] - noiseGamma * noisePrev[i])
								/ (1.0 - noiseGamma);
					else
						noiseMin[i] = noiseFloor[i];
				}
				for (i = 0; i < halfSpectrumSize; i++)
					snrRatio[i] = noiseDelta
							* snrRatio[i]
							+ (1.0 - noiseDelta)
							* (noiseFloor[i] / (noiseMin[i] + 2.2204E-16));
				for (i = 0; i < 4; i++)
					bandScores[i] = 0.0;
				// Each band counts the bins whose floor-to-minimum ratio reaches that band's
				// threshold. The counts become fractions of the band width below.
				for (i = 1; i < bin2kHz; i++)
				{
					if (snrRatio[i] >= thresholdLow)
						bandScores[0]++;
				}
				for (i = bin2kHz; i < bin4kHz; i++)
				{
					if (snrRatio[i] >= thresholdMid)
						bandScores[1]++;
				}
				for (i = bin4kHz; i < bin6kHz; i++)
				{
					if (snrRatio[i] >= thresholdHigh)
						bandScores[2]++;
				}
				for (i = bin6kHz; i <= halfSpectrumSize - 2; i++)
				{
					if (snrRatio[i] >= thresholdTop)
						bandScores[3]++;
				}
				boolean highBandsPass = false;
				// The 4–8 kHz bands pass together when at least half of their combined bins pass.
				// For example, this is 64 of 128 bins when fftSize is 512 at 16000 Hz.
				if ((bandScores[2] + bandScores[3]) / (halfSpectrumSize - 1 - bin4kHz) >= 0.5)
					highBandsPass = true;
				bandScores[0] = bandScores[0] / (bin2kHz - 1);
				bandScores[1] = bandScores[1] / (bin4kHz - bin2kHz);
				bandScores[2] = bandScores[2] / (bin6kHz - bin4kHz);
				bandScores[3] = bandScores[3] / (halfSpectrumSize - 1 - bin6kHz);
				int bandsPassing = 0;
				for (i = 0; i < 4; i++)
				{
					if (bandScores[i] >= 0.3)
						bandsPassing++;
				}

				// A frame quieter than 55 dB is always quiet. A louder frame is speech if any
				// single band reaches 0.3 or the high bands pass together.
				if (frameLevelDb < 55.0)
				{
					quietFrames = quietFrames + 1;
				} else {
					if ((bandsPassing < 1) && (!highBandsPass)) {
						quietFrames = quietFrames + 1;
					} else {
						speechFrames = speechFrames + 1;
					}
				}

				// Saves this frame's floor as the previous floor for the next frame's minimum
				// update.
				System.arraycopy(noiseFloor, 0, noisePrev, 0, halfSpectrumSize);
			}
    	}
    	residualCount = fillCount - counter;
	}
	
	// 声音处理
	public void feed(short[] data, int length, int startMode) {
		if ((data == null) || (length <= 0)) return;
		fillCount = residualCount + length;
		// When the chunk would overflow, it is dropped. The residual samples stay in place for the
		// next call.
		if (fillCount > bufferCapacity) return;
		System.arraycopy(data, 0, pcmBuffer, residualCount, length);
		speechFrames = quietFrames = 0;
		// 帧探测
		detectFrames(startMode);
		if (!segmenter.state.speechActive) {
			// appendToHistory reads outputBuffer and outputCount, which at this point still hold
			// the previous call's processed samples.
			appendToHistory();
		}
		System.arraycopy(pcmBuffer, 0, outputBuffer, 0, fillCount - residualCount);
		outputCount  = fillCount - residualCount;
		short[] buffer = new short[residualCount];
		System.arraycopy(pcmBuffer, outputCount, buffer, 0, residualCount);
		// The unprocessed tail moves to the start of pcmBuffer, where the next feed appends after
		// it.
		System.arraycopy(buffer, 0, pcmBuffer, 0, residualCount);
		boolean hasSpeech = speechFrames > 0;
		// A call with no speech frames sets silenceAfterSpeech afresh if the previous call had
		// speech, and adds to it otherwise.
		if ((segmenter.state.speechInChunk) && (!hasSpeech)) {
			// Counts frames times 0.01. For example, 30 frames gives 0.3.
			segmenter.state.silenceAfterSpeech = (speechFrames + quietFrames) * 1E-2;
		} else if ((!segmenter.state.speechInChunk) && (!hasSpeech)) {
			segmenter.state.silenceAfterSpeech += (speechFrames + quietFrames) * 1E-2;
		}
		segmenter.state.speechInChunk = hasSpeech;
		// speechOnset is true only on the call where speech first appears.
		if ((segmenter.state.speechInChunk) && (!segmenter.state.speechActive)) {
			// speechActive is only ever set here. This class never clears it.
			segmenter.state.speechOnset = true;
			segmenter.state.speechActive = true;
		} else if ((segmenter.state.speechInChunk) && (segmenter.state.speechActive)) {
			segmenter.state.speechOnset = false;
		}
	}
	
	// 检测结果输出到缓冲区
	private void appendToHistory() {
		// Keeps only the newest historySize samples. For example, with size 1000, count 900 and
		// 300 new samples, the oldest 200 are dropped, 700 shift to the front and the new 300 fill
		// 700 to 1000. outputCount must not exceed historySize.
		if (historyCount + outputCount > historySize) {
			int i = historyCount + outputCount - historySize;
			short[] buffer = new short[historyCount - i];
			System.arraycopy(historyBuffer, i, buffer, 0, historyCount - i);
			System.arraycopy(buffer, 0, historyBuffer, 0, historyCount - i);
			System.arraycopy(outputBuffer, 0, historyBuffer, historySize - outputCount, outputCount);
			historyCount = historySize;
		} else {
			System.arraycopy(outputBuffer, 0, historyBuffer, historyCount, outputCount);
			historyCount += outputCount;
		}
	}
	
	public int readOutput(short[] output, int offset) {
		// The caller's array needs room for offset + outputCount. outputCount is not cleared, so a
		// repeat read returns the same samples again.
		if ((output == null) || (outputCount <= 0)) return 0;
		System.arraycopy(outputBuffer, 0, output, offset, outputCount);
		return outputCount;
	}
	
	public int readHistory(short[] history, int offset) {
		// Copies the whole rolling history. The caller's array must have room for offset +
		// historyCount.
		if ((history == null) || (historyCount <= 0)) return 0;
		System.arraycopy(historyBuffer, 0, history, offset, historyCount);
		return historyCount;
	}

}
