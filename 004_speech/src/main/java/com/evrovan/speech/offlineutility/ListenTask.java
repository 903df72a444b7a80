/*
 * Runs authorize, which may use the network and preferences, off the calling thread and posts the
 * result to CoreControl's handler: 0 stays 0, -101 becomes 3 and any other code becomes 4.
 */
package com.evrovan.speech.offlineutility;

class ListenTask implements Runnable {
	final CoreControl control;

	ListenTask(CoreControl control) {
		this.control = control;
	}

	@Override
	public void run() {

		int ret = 0;
		ret = control.authorize();
		switch (ret) {
		case 0:
			control.handler.obtainMessage(ret).sendToTarget();
			break;
		case -101:
			control.handler.obtainMessage(3).sendToTarget();
			break;
		default:
			control.handler.obtainMessage(4).sendToTarget();
			break;
		}
	}
}
