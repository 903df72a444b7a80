package com.evrovan.speech.ui;

/**
 * Despite the name, it cancels recognition.
 */
class DialogStarter implements Runnable {
	final RecognizerDialog dialog;

	DialogStarter(RecognizerDialog dialog) {
		this.dialog = dialog;
	}

	public void run() {
		dialog.cancelRecognition();
	}
}
