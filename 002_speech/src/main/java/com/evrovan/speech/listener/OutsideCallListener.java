/*
 * Declares the callbacks for one speech capture: readiness, start of speech, volume level, raw
 * buffers, end of speech as a PCM path or PCM bytes, errors, final and partial candidate lists,
 * quiet exit and voice validity.
 */
package com.evrovan.speech.listener;

import android.os.Bundle;

import java.util.List;

public interface OutsideCallListener {
    void onReadyForSpeech(Bundle params);

    void onBeginningOfSpeech();

    void onRmsChanged(float rmsdB);

    void onBufferReceived(short[] buffer);

    void onEndOfSpeech(String pcmFilepath);

    void onEndOfSpeech(byte[] pcmData);

    void onError(int error);

    void onResults(List<List<String>> results);

    void onPartResults(List<List<String>> results);

    void onQuitQuietly(int reason);

    void onValidVoiceDetected(boolean isValid);
}
