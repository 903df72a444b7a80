/*
 * Handles the authorization outcome that ListenTask posts, on the looper of the thread that
 * created CoreControl. Code 0 starts recognition on the bound service and reports
 * onPassedValidation; codes 3 and 4 become the network and validation errors. A pass with no
 * connected or bound service is dropped without a callback, and a failed remote start is only
 * logged.
 */
package com.evrovan.speech.offlineutility;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

class CoreHandler extends Handler {
	final CoreControl control;

	CoreHandler(CoreControl control) {
		this.control = control;
	}

	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		final int checkPassed = 0;
		final int checkNetwork = 3;
		final int checkError = 4;
		switch (msg.what) {
		case checkPassed:
			if (null == control.service || !control.bound) {
				return;
			}

			try {
				control.service.start();
				control.listener.onPassedValidation();
			} catch (RemoteException e) {
				e.printStackTrace();
				return;
			}
			break;
		case checkNetwork:
			control.listener.onError(3);
			break;
		case checkError:
			control.listener.onError(4);
			break;
		}
	}
}
