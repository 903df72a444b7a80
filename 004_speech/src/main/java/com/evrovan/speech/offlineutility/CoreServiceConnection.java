/*
 * Completes the binding started by onInitializeService. It wraps the binder as IOfflineService,
 * registers CoreControl's callback through initButterfly, then reads the service version. bound
 * becomes true only after both remote calls succeed; a failure in either reports error 2.
 */
package com.evrovan.speech.offlineutility;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.evrovan.speech.offlineservice.OfflineServiceStub;

class CoreServiceConnection implements ServiceConnection {
	final CoreControl control;

	CoreServiceConnection(CoreControl control) {
		this.control = control;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		control.service = OfflineServiceStub.asInterface(service);
		try {
			control.log("client register callback");
			control.service.initButterfly(control.callback);
		} catch (RemoteException e) {
			e.printStackTrace();
			control.listener.onError(2);
			return;
		}

		try {
			String versionString = control.service.getVersion();
			control.log("onServiceConnected, versionString:" + versionString);
			control.bound = true;
			control.listener.onServiceConnected(versionString);
		} catch (RemoteException re) {
			re.printStackTrace();
			control.listener.onError(2);
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		// Only the service reference is cleared; bound stays true, so later calls see a null
		// service and return false.
		control.service = null;
	}
}
