/*
 * Declares the events a recognition listener receives: speech begin and end, final and
 * intermediate result lists, an extras bundle, volume, error codes, raw audio and status codes.
 */
package com.evrovan.speech.listener;

import android.os.Bundle;

import java.util.List;

public abstract interface RecognizerCallback {
	public abstract void onBeginSpeech();

	public abstract void onEndSpeech();

	public abstract void onFinalResults(List<List<String>> results);

	public abstract void onExtras(Bundle extras);

	public abstract void onVolumeChanged(float volume);

	public abstract void onIntermediateResults(List<List<String>> results);

	public abstract void onErrorCode(int errorCode);

	public abstract void onAudioData(short[] audio);

	public abstract void onStatus(int status);
}
