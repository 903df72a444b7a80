/*
 * Bridges recognizer callbacks to the dialog. Audio focus and the wave animation timing are
 * handled directly, and captured samples are appended to the dialog's PCM byte stream. Results,
 * status and errors are posted to the dialog's handler as messages 1, 2, 4, 5 and 6, the codes
 * ResultHandler switches on, so they are handled on that handler's thread.
 */
package com.evrovan.speech.ui;

import android.os.Bundle;
import android.os.Message;

import com.evrovan.speech.listener.RecognizerCallback;

import java.util.List;

class RecognizerCallbackAdapter implements RecognizerCallback {

	final RecognizerDialog dialog;

	RecognizerCallbackAdapter(RecognizerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onExtras(Bundle extras) {
		dialog.requestAudioFocus();
	}

	@Override
	public void onBeginSpeech() {
		// Records how many bytes were buffered before speech began; ResultHandler halves this to a
		// sample count once speech ends.
		dialog.pendingCount = dialog.pcmStream.size();
		dialog.handler.postDelayed(dialog.dialogView.getWaveRunnable(), 50);
	}

	@Override
	public void onVolumeChanged(float volume) {
		dialog.dialogView.setVolume(volume);
	}

	@Override
	public void onAudioData(short[] recordBuffer) {
		for (short b : recordBuffer) {
			try {
				// Each sample is written low byte first, two bytes per sample, so the stream's
				// byte count is twice its sample count.
				dialog.pcmStream.write((byte) (b & 0xFF));
				dialog.pcmStream.write((byte) (b >> 8 & 0xFF));
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onEndSpeech() {
		dialog.abandonAudioFocus();
		dialog.handler.obtainMessage(4).sendToTarget();
		dialog.handler.removeCallbacks(dialog.dialogView.getWaveRunnable());
	}

	@Override
	public void onFinalResults(List<List<String>> nBestWords) {
		// The worker hands partial results to onFinalResults and final ones to
		// onIntermediateResults; they go on as message 5 and message 1.
		dialog.handler.obtainMessage(5, nBestWords).sendToTarget();
	}

	@Override
	public void onIntermediateResults(List<List<String>> nBestWords) {
		dialog.handler.obtainMessage(1, nBestWords).sendToTarget();
	}

	@Override
	public void onStatus(int status) {
		Message msg = dialog.handler.obtainMessage(6);
		Bundle bundle = new Bundle();
		// Uses the same "ERROR" key as onErrorCode; ResultHandler reads the status from it for
		// message 6.
		bundle.putInt("ERROR", status);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void onErrorCode(int code) {
		Message msg = dialog.handler.obtainMessage(2);
		Bundle bundle = new Bundle();
		bundle.putInt("ERROR", code);
		msg.setData(bundle);
		msg.sendToTarget();
	}
}
