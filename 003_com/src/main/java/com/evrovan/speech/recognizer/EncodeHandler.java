/*
 * Runs SpeexEncodeTask.handleMessage for each message on the given looper, and prints and swallows
 * any exception so the looper keeps handling later messages.
 */
package com.evrovan.speech.recognizer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class EncodeHandler extends Handler {
	final SpeexEncodeTask task;

	EncodeHandler(SpeexEncodeTask encodeTask, Looper looper) {
		super(looper);
		this.task = encodeTask;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			this.task.handleMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
