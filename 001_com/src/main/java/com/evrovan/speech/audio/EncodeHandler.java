/*
 * Forwards each message on the given looper to the owner's handleMessage, printing and swallowing
 * any exception so the message loop keeps running.
 */
package com.evrovan.speech.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class EncodeHandler extends Handler {
	final SpeexEncodeThread owner;

	EncodeHandler(SpeexEncodeThread owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			owner.handleMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
