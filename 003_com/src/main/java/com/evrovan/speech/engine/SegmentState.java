/*
 * Holds the flags and silence timers of one audio segment; AudioSegmenter creates it, reads and
 * updates it in processChunk, and returns this same object to callers.
 */
package com.evrovan.speech.engine;

public class SegmentState {
    final AudioSegmenter owner;
    public boolean ready;
    public boolean speechActive;
    public boolean speechInChunk;
    public boolean speechOnset;
    public boolean forceEnd;
    /**
     * Seconds of silence seen before speech, in steps of framesPerChunk / sampleRate.
     */
    public double silenceTime;
    public double silenceAfterSpeech;

    public SegmentState(AudioSegmenter audioSegmenter) {
        owner = audioSegmenter;
        ready = false;
        speechActive = false;
        speechInChunk = false;
        speechOnset = false;
        forceEnd = false;
        silenceTime = 0.0;
        silenceAfterSpeech = 0.0;
    }
}
