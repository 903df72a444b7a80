/*
 * Maps a code to a sample rate in Hz: 0 and 3 give 16000, 2 gives 8000, and any other code gives
 * 0.
 */
package com.evrovan.speech.utils;

public class SampleRateUtils {
    public static final int getSampleRate(int networkType) {
        int sampleRate = 0;
        switch (networkType) {
        case 0:
            sampleRate = 16000;
            break;
        case 2:
            sampleRate = 8000;
            break;
        case 3:
            sampleRate = 16000;
            break;
        }
        return sampleRate;
    }
}
