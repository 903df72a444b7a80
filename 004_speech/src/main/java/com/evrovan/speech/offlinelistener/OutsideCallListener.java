/*
 * Callbacks the client library makes to the app: service lifecycle events, recognition results,
 * volume levels and integer error codes.
 */
package com.evrovan.speech.offlinelistener;

public interface OutsideCallListener {
	void onError(int err);

	void onResults(String res, boolean morePieces);

	void onSpeechEnd();

	void onUpdateVolume(int volume);

	void onRecognitionStart();

	void onPassedValidation();

	void onFinishInit();

	void onServiceConnected(String versionString);
}
