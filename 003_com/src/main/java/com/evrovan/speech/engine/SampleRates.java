/*
 * Maps network type codes to a sample rate: 2 gives 8000, 0 and 3 give 16000, and anything else
 * gives 0.
 */
package com.evrovan.speech.engine;

public class SampleRates {
	
	public static final int toSampleRate(int networkType) {
		int sampleRate = 0;
		switch (networkType) {
		case 2:
			sampleRate = 8000;
			break;
		case 0:
			sampleRate = 16000;
			break;
		case 3:
			sampleRate = 16000;
			break;			
		case -1:
			sampleRate = 0;
			break;		
		default:
			break;
		}
		return sampleRate;
	}
	
}
