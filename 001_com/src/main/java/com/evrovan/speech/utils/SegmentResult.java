/*
 * Holds the outcome of one segment call: whether it ran, speech started, or ended early.
 */
package com.evrovan.speech.utils;

public class SegmentResult {  
  public SegmentResult(AudioSegmenter audioSegmenter) {
    owner=audioSegmenter;  
    valid=false;
    started=false;
    truncated=false; 
    
	}
final AudioSegmenter owner; 
  public boolean valid, started, truncated; 
}
