package com.evrovan.speech.engine;

public class SampleRates {
	
	/**
	 * Codes 0 and 3 both map to 16000 Hz and 2 maps to 8000 Hz; -1 and unknown codes give 0.
	 */
	public static final int toSampleRate(int sampleRate1) {
		int sampleRate2 = 0;
		switch (sampleRate1) {
		case 2:
			sampleRate2 = 8000;
			break;
		case 0:
			sampleRate2 = 16000;
			break;
		case 3:
			sampleRate2 = 16000;
			break;			
		case -1:
			sampleRate2 = 0;
			break;		
		default:
			break;
		}
		return sampleRate2;
	}
	
}
