/*
 * Acts on a click according to dialog.state: states 0 and 3 start recognition, 1 pauses, 2 stops,
 * and any other state does nothing.
 */
package com.evrovan.speech.ui;

import android.view.View;

class StateClickListener implements View.OnClickListener {
	final RecognizerDialog dialog;

	StateClickListener(RecognizerDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(View v) {
		switch (dialog.state) {
		case 0:
		case 3:
			dialog.startRecognition();
			break;
		case 1:
			dialog.pauseRecognition();
			break;
		case 2:
			dialog.stopRecognition();
			break;
		}
	}
}
