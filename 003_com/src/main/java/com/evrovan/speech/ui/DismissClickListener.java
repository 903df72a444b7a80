/*
 * Cancels the dialog's recognition on every click of the view it is attached to.
 */
package com.evrovan.speech.ui;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
	final RecognizerDialog dialog;

	DismissClickListener(RecognizerDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(View v) {
		dialog.cancelRecognition();
	}
}
