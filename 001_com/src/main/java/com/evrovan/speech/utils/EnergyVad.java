/*
 * Classifies fixed-size frames of 16-bit samples as speech or silence by comparing a smoothed
 * frame energy in decibels with a slowly adapting floor, and separately counts frames with a low
 * zero-crossing rate. processFrames walks a buffer in steps of frameStride and calls isSpeech for
 * each frame, which updates the shared energy state and statistics. It then sets the controller's
 * mode to 1 when at least half the frames were low-crossing, else 0. That mode in turn decides
 * whether the next call restores the saved energies or saves the current ones.
 */
package com.evrovan.speech.utils;

/**
 * 基于帧能量和过零率的VAD
 */
public class EnergyVad {
    
    boolean initialized;
    boolean speechFlag;
    
    double smoothedEnergy;
    double minEnergy;
    /**
     * Snapshot of the two energies, taken at the start of processFrames while the mode is not 1
     * and restored while it is.
     */
    double savedSmoothedEnergy;
    double savedMinEnergy;
    
    int silenceFrames;
    int speechFrames;
    double silenceEnergySum;
    double speechEnergySum;
    
    // 控制参数：
    int frameSize; //每一帧的样本数
    int frameStride; //每一帧的步长
    double adaptRate; //最小能量向当前帧能量靠拢的更新率
    double marginThreshold; //平滑能量与最小能量之间的差值阈值，用来判断是否是语音帧
    double energyThreshold; //(静音阈值)计算能量阈值，用来判断是否是静音帧
    double smoothing; //能量平滑系数
    
    AudioSegmenter controller;
    
    EnergyVad(int frameSize, int frameStride, double adaptRate, double marginThreshold, double energyThreshold, double smoothing, AudioSegmenter controller) {
        this.frameSize = frameSize;
        this.frameStride = frameStride;
        this.adaptRate = adaptRate;
        this.marginThreshold = marginThreshold;
        this.energyThreshold = energyThreshold;
        this.smoothing = smoothing;
        this.controller = controller;
        reset();
    }
    
    void reset() {
        smoothedEnergy = 0;
        // 300 dB lies above any possible frame energy (16-bit samples peak near 90 dB), so the
        // first frame over energyThreshold sets the floor to its own energy.
        minEnergy = 300;
        savedSmoothedEnergy = 0;
        savedMinEnergy = 300;
        initialized = false;
        speechFlag = false;
        resetCounters();
    }
    
    void resetCounters() {
        silenceFrames = 1;
        speechFrames = 1;
        silenceEnergySum = 0;
        speechEnergySum = 0;
    }
    
    /*
     * 这可能可以过滤一些噪音。
     */
    boolean isLowZeroCrossingRate(short[] in, int start, int end) {
        double prev_sample = 0;
        double cur_sample = 0;
        int start_pos = start;
        int last_pos = end;
        int count = 0;
        double zcr_value = 0;
        boolean is_low = false;
        // With nothing counted by the controller, or no buffer, the frame is treated as
        // low-crossing.
        if (controller.getSumCount() == 0 || in == null) {
            return true;
        }
        for (int i = start_pos; i < last_pos; i++) {
            if (i - start_pos < frameSize) {
                cur_sample = in[i];
                // Only strict sign changes count; a zero sample sets prev to 0, so a crossing
                // through an exact zero is not counted.
                if (cur_sample * prev_sample < 0) {
                    count++;
                }
                prev_sample  = cur_sample;
            } else {
                break;
            }
        }
        zcr_value = (double)count / frameSize;
        // With frameSize 160, three crossings give 0.019 and count as low, while four give 0.025
        // and do not.
        if (zcr_value < 0.025) {
            is_low = true;
        }
        
        return is_low;
    }
    
    double computeEnergyDb(short[] in, int start, int end) {
        int start_pos = start;
        int last_pos = end;
        int sample = 0;
        double t2 = 0;
        for (int i = start_pos; i < last_pos; i++) {
            if (i - start_pos < frameSize) {
                sample = in[i];
                t2 += sample * sample;
            } else {
                break;
            }
        }
        // The sum is divided by frameSize even when fewer samples lie before end; means of 1 or
        // less become 1, so the result is never below 0 dB. Example: 160 samples of 100 give a
        // mean of 10000, i.e. 40 dB.
        t2 /= frameSize;
        if (t2 <= 1) {
            t2 = 1;
        }
        return 10*Math.log10(t2);
    }
    
    void accumulateStats(boolean isSpeech) {
        if (isSpeech) {
            speechEnergySum += smoothedEnergy;
            speechFrames++;
        } else {
            silenceEnergySum += minEnergy;
            silenceFrames++;
        }
    }
    
    void updateState(short[] in, int start, int end) {
        double energy = computeEnergyDb(in, start, end);
        speechFlag = false;
        double update_rate = adaptRate;
        if (energy > energyThreshold) {
            // Weighted mean of the old value and the new frame, e.g. smoothing 3, old 40, frame 60
            // gives (120+60)/4 = 45.
            smoothedEnergy = (initialized ? (smoothing * smoothedEnergy + energy) / (smoothing + 1) : energy);
            if (energy < minEnergy) {
                minEnergy = energy;
            } else if (energy > minEnergy) {
                // The floor drops at once to a quieter frame but rises only by adaptRate of the
                // gap, e.g. floor 30, frame 60, rate 0.1 gives 33.
                minEnergy += (energy-minEnergy)*update_rate;
            }
            if (smoothedEnergy < minEnergy) {
                smoothedEnergy = minEnergy;
            }
            if (smoothedEnergy - minEnergy > marginThreshold) {
                speechFlag = true;
            } else {
                speechFlag = false;
            }
        }
        
        // Set after any frame, including one at or below energyThreshold, so the next loud frame
        // is smoothed against whatever smoothedEnergy holds.
        initialized = true;
        
        accumulateStats(speechFlag);
    }
    
    boolean isSpeech(short[] in, int start, int end) {
        updateState(in, start, end);
        return speechFlag;
    }
    
    /*
     * 一个缓冲区按帧步长分成多个帧处理，
     * 返回其中语音帧的数量，并根据低过零率帧的比例设置控制器的模式。
     */
    int processFrames(short[] in, int start, int end, int nFrames) {
        // These locals hide the fields of the same names; the fields change only through isSpeech.
        int speechFrames = 0;
        int silenceFrames = 0;
        int start_pos = start;
        int frameCnt = 0; //低过零率帧的数量
        int flag = 1;
        if (controller.getMode() == 1) {
            smoothedEnergy = savedSmoothedEnergy;
            minEnergy = savedMinEnergy;
        } else {
            savedSmoothedEnergy = smoothedEnergy;
            savedMinEnergy = minEnergy;
        }
        for (int i = 0; i < nFrames; i++) {
            if (isLowZeroCrossingRate(in, start_pos, end)) {
                frameCnt++;
            }
            if (isSpeech(in, start_pos, end)) {
                speechFrames++;
            } else {
                silenceFrames++;
            }
            start_pos += frameStride;
        }
        int t = speechFrames + silenceFrames;
        // t/2 is integer division: with 5 frames, 2 low-crossing frames already give mode 1, and
        // with 0 frames mode is also 1.
        if (frameCnt >= t/2) {
            flag = 1;
        } else {
            flag = 0;
        }
        controller.setMode(flag);
        return speechFrames;
    }
}
