/*
 * Receiving side of the IOfflineService binder. Transaction codes 1 to 7 map onto start, stop,
 * cancel, getVersion, initButterfly, destroyButterfly and decodeWaveFile, which a subclass
 * implements. The client uses asInterface to turn the binder delivered by bindService into an
 * IOfflineService.
 */
package com.evrovan.speech.offlineservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;


public abstract class OfflineServiceStub extends Binder implements IOfflineService
{

	/**
	 * Returns null for a null binder, the in-process implementation when the descriptor matches,
	 * and otherwise an OfflineServiceProxy that forwards calls over the binder.
	 */
	public static IOfflineService asInterface(IBinder obj)
	{
		if (obj == null)
		{
			return null;
		}
		IInterface iin = obj.queryLocalInterface("com.evrovan.speech.offlineservice.IOfflineService");
		if (iin!=null&&iin instanceof IOfflineService)
		{
			return ((IOfflineService)iin);
		}
		return (new OfflineServiceProxy(obj));
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		switch (code)
		{
			case 1:
				{
					data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineService");
					start();
					reply.writeNoException();
					return true;
				}
			case 2:
				{
					data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineService");
					stop();
					reply.writeNoException();
					return true;
				}
			case 3:
				{
					data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineService");
					cancel();
					reply.writeNoException();
					return true;
				}
			case 4:
				{
					data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineService");
					// getVersion is the only call with a result; the result is written after the
					// no-exception marker, so the reader must read the marker first.
					String _result = getVersion();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
			case 5:
				{
					data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineService");
					com.evrovan.speech.offlineservice.IOfflineCallback _arg0;
					// The callback arrives as a binder and is wrapped through
					// OfflineCallbackStub.asInterface, so the service can call the client back
					// across processes.
					_arg0 = com.evrovan.speech.offlineservice.OfflineCallbackStub.asInterface(data.readStrongBinder());
					initButterfly(_arg0);
					reply.writeNoException();
					return true;
				}
			case 6:
				{
					data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineService");
					destroyButterfly();
					reply.writeNoException();
					return true;
				}
			case 7:
			{
				data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineService");
				String param0;
				// A null string written by the sender reads back as null.
				param0 = data.readString();
				decodeWaveFile(param0);
				reply.writeNoException();
				return true;
			}
			case IBinder.INTERFACE_TRANSACTION:
			{
				reply.writeString("com.evrovan.speech.offlineservice.IOfflineService");
				return true;
			}
		}
		return super.onTransact(code, data, reply, flags);
	}

}
