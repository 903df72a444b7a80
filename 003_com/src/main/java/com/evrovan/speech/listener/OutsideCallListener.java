package com.evrovan.speech.listener;

import android.os.Bundle;

import java.util.List;

/**
 * Callbacks for one recognition session; errors carry the CoreControl.ERROR_* codes, and
 * ERROR_NETWORK_UNAVAILABLE is reported before any worker starts.
 */
public interface OutsideCallListener {
    void onReadyForSpeech(Bundle bundle);        // prepare record

    void onBeginningOfSpeech();      // start record

    void onRmsChanged(float rmsdB);  // volume changed

    void onBufferReceived(short[] buffer);  // recorded audio buffer

    void onPartResults(List<List<String>> results);   // partial recognition results

    void onEndOfSpeech(); // end of speech

    void onResults(List<List<String>> results); // final recognition results

    void onError(int errorCode); // error code, see CoreControl.ERROR_*

    void onQuitQuietly(int code);  // task quit quietly
}
