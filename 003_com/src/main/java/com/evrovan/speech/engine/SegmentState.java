package com.evrovan.speech.engine;

/**
 * Mutable status shared between AudioSegmenter, which sets the flags in processChunk, and its
 * callers.
 */
public class SegmentState {
    final AudioSegmenter owner;
    public boolean ready;
    public boolean speechActive;
    public boolean endOfSpeech;
    public boolean noSpeechTimeout;
    public boolean forceEnd;
    /**
     * Seconds of silence seen before speech, in steps of framesPerChunk / frameSize.
     */
    public double silenceTime;
    public double energyLevel;

    public SegmentState(AudioSegmenter audioSegmenter) {
        owner = audioSegmenter;
        ready = false;
        speechActive = false;
        endOfSpeech = false;
        noSpeechTimeout = false;
        forceEnd = false;
        silenceTime = 0.0;
        energyLevel = 0.0;
    }
}
