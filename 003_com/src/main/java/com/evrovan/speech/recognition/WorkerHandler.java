/*
 * Forwards each message on the worker's looper to RecognitionWorker.dispatchMessage, printing any
 * exception so the looper keeps running.
 */
package com.evrovan.speech.recognition;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class WorkerHandler extends Handler {
	final RecognitionWorker owner;

	WorkerHandler(RecognitionWorker owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			owner.dispatchMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
