package com.evrovan.speech.offlineservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IOfflineService for a binder that is not local: each call is sent with the
 * transaction code that OfflineServiceStub.onTransact reads.
 */
class OfflineServiceProxy implements IOfflineService
{
	private static final String DESCRIPTOR = "com.evrovan.speech.offlineservice.IOfflineService";
	private final IBinder remote;

	OfflineServiceProxy(IBinder remote)
	{
		this.remote = remote;
	}

	public IBinder asBinder()
	{
		return remote;
	}

	private Parcel begin()
	{
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(DESCRIPTOR);
		return data;
	}

	// Returns the reply's result, or null for a call that has none.
	private String send(int code, Parcel data) throws RemoteException
	{
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0);
			reply.readException();
			return code == 4 ? reply.readString() : null;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	public void start() throws RemoteException
	{
		send(1, begin());
	}

	public void stop() throws RemoteException
	{
		send(2, begin());
	}

	public void cancel() throws RemoteException
	{
		send(3, begin());
	}

	public String getVersion() throws RemoteException
	{
		return send(4, begin());
	}

	public void initButterfly(IOfflineCallback listener) throws RemoteException
	{
		Parcel data = begin();
		data.writeStrongBinder(listener != null ? listener.asBinder() : null);
		send(5, data);
	}

	public void destroyButterfly() throws RemoteException
	{
		send(6, begin());
	}

	public void decodeWaveFile(String waveFileName) throws RemoteException
	{
		Parcel data = begin();
		data.writeString(waveFileName);
		send(7, data);
	}
}
