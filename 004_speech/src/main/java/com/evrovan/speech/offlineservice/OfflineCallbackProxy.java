/*
 * Each IOfflineCallback event goes to the client's binder as a blocking transaction. begin writes
 * the interface token, and the method then writes its arguments in the order the reader expects.
 * send transacts with the event's code, rethrows any exception that the reply carries, and
 * recycles both parcels.
 */
package com.evrovan.speech.offlineservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of IOfflineCallback for a client binder that is not local: each call is sent with
 * the transaction code that OfflineCallbackStub.onTransact reads.
 */
class OfflineCallbackProxy implements IOfflineCallback
{
	private static final String DESCRIPTOR = "com.evrovan.speech.offlineservice.IOfflineCallback";
	private final IBinder remote;

	OfflineCallbackProxy(IBinder remote)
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
		// The receiving side checks this token against its own descriptor before it reads any
		// arguments.
		data.writeInterfaceToken(DESCRIPTOR);
		return data;
	}

	private void send(int code, Parcel data) throws RemoteException
	{
		Parcel reply = Parcel.obtain();
		try {
			// Flags 0 make this a two-way call, so the method returns only after the client has
			// handled the event.
			remote.transact(code, data, reply, 0);
			// An exception that the client wrote into the reply is thrown here as a
			// RemoteException or runtime exception.
			reply.readException();
		} finally {
			reply.recycle();
			// The data parcel is recycled here too, so no caller may touch it after send returns.
			data.recycle();
		}
	}

	public void ibfOnFinishInit() throws RemoteException
	{
		send(1, begin());
	}

	public void ibfOnRecognitionError(String message, int errorCode) throws RemoteException
	{
		Parcel data = begin();
		data.writeString(message);
		data.writeInt(errorCode);
		send(2, data);
	}

	public void ibfOnRecognitionStart() throws RemoteException
	{
		send(3, begin());
	}

	public void ibfOnResult(String res, boolean morePieces) throws RemoteException
	{
		Parcel data = begin();
		data.writeString(res);
		// The boolean goes over as an int, 1 for true and 0 for false.
		data.writeInt(morePieces ? 1 : 0);
		send(4, data);
	}

	public void ibfOnSpeechEnd(int speechTime) throws RemoteException
	{
		Parcel data = begin();
		data.writeInt(speechTime);
		send(5, data);
	}

	public void ibfUpdateMeters(float getVolume) throws RemoteException
	{
		Parcel data = begin();
		data.writeFloat(getVolume);
		send(6, data);
	}
}
