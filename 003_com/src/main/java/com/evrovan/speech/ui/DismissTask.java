package com.evrovan.speech.ui;

/**
 * Cancels recognition, which dismisses the dialog.
 */
class DismissTask implements Runnable {
	final RecognizerDialog dialog;

	DismissTask(RecognizerDialog dialog) {
		this.dialog = dialog;
	}

	public void run() {
		dialog.cancelRecognition();
	}
}
