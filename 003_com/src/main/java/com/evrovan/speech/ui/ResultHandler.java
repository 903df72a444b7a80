/*
 * Drives the dialog's state on the handler's thread. Each message code sets dialog.state, updates
 * the view and, if a listener is set, notifies it. Final results and quiet quits schedule
 * dismissal, errors also cancel the recognition session, and the end-of-speech message hands the
 * buffered audio to the view. Codes other than 1, 2, 4, 5 and 6 are ignored.
 */
package com.evrovan.speech.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;

@SuppressLint("HandlerLeak")
class ResultHandler extends Handler {
	
	final RecognizerDialog dialog;	
	
	ResultHandler(RecognizerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		// Message 1 carries the final results; it sets state 4 and schedules dismissal.
		case 1:
			dialog.state = 4;
			List<List<String>> results = (List<List<String>>) msg.obj;
			
			if (dialog.listener != null) {
				dialog.listener.onResults(results);
			}
			dialog.scheduleDismiss();
			break;
		case 2:
			// State 3 makes the next click on the state button start recognition again, as
			// StateClickListener handles states 0 and 3 alike.
			dialog.state = 3;
			Bundle bundle = msg.getData();
			int errorCode = bundle.getInt("ERROR");
					
			dialog.dialogView.showError(errorCode);
			
			if (dialog.listener != null) {
				dialog.listener.onError(errorCode);
			}
			if (dialog.recognitionSession != null) {
				dialog.recognitionSession.cancel();
			}
			break;
		case 4:
			dialog.state = 2;
			
			dialog.dialogView.onProcessing();
			
			// The stream is reset right after copying so the next utterance starts from an empty
			// buffer; pendingCount / 2 turns the byte count recorded at speech start into a sample
			// index, so 3200 bytes become sample 1600.
			ShortBuffer shortBuf = ByteBuffer.wrap(dialog.pcmStream.toByteArray())
					.order(ByteOrder.nativeOrder()).asShortBuffer();
			dialog.pcmStream.reset();
			dialog.dialogView.startSpeaking(shortBuf, dialog.pendingCount / 2);
			
			break;
		case 5:
			dialog.state = 1;
			
			List<List<String>> partResults = (List<List<String>>) msg.obj;

			if (dialog.listener != null) {
				dialog.listener.onPartResults(partResults);
			}
			
			break;
		case 6:
			dialog.state = 4;
			int status = msg.getData().getInt("ERROR");

			if (dialog.listener != null) {
				dialog.listener.onQuitQuietly(status);
			}
			dialog.scheduleDismiss();
		}
	}
}
