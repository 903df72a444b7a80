/*
 * Passes each message on its looper to MainProcess.dispatchMessage, printing and swallowing any
 * exception so one failing message does not stop the loop.
 */
package com.evrovan.speech.framework;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MainHandler extends Handler{
	final MainProcess mMainProcess;
	MainHandler(MainProcess mp, Looper looper) {
		super(looper);
		mMainProcess = mp;
	}
	
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        try {
        	mMainProcess.dispatchMessage(msg);	
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
};
