/*
 * Receiving side of the IOfflineCallback binder. The service's incoming transactions are unpacked
 * here and dispatched to the abstract callback methods, which a subclass such as CoreCallback
 * implements. asInterface turns a raw IBinder into either the local object or an
 * OfflineCallbackProxy. The codes 1 to 6 must match the codes the sending side writes, and each
 * argument must be read in the order it was written.
 */
package com.evrovan.speech.offlineservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class OfflineCallbackStub extends Binder implements IOfflineCallback
{

	public OfflineCallbackStub()
	{
		// Registers this object under the descriptor so that queryLocalInterface in the same
		// process returns it directly; every transaction checks the same string.
		attachInterface(this, "com.evrovan.speech.offlineservice.IOfflineCallback");
	}
	public static IOfflineCallback asInterface(IBinder obj)
	{
		if (obj == null)
		{
			return null;
		}
		// A non-null result means the caller and the binder share a process, so calls go straight
		// to the object without parcels.
		IInterface iin = obj.queryLocalInterface("com.evrovan.speech.offlineservice.IOfflineCallback");
		if (iin!=null&&iin instanceof IOfflineCallback)
		{
			return ((IOfflineCallback)iin);
		}
		return (new OfflineCallbackProxy(obj));
	}

	public IBinder asBinder()
	{
		return this;
	}
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		switch (code)
		{
		case 3:
			{
				// enforceInterface rejects a parcel whose written descriptor is not this
				// interface's.
				data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineCallback");
				ibfOnRecognitionStart();
				reply.writeNoException();
				return true;
			}
		case 4:
			{
				data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineCallback");
				String _arg0;
				_arg0 = data.readString();
				boolean _arg1;
				// The boolean travels as an int; any non-zero value reads as true.
				_arg1 = (0!=data.readInt());
				ibfOnResult(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
		case 2:
			{
				data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineCallback");
				String _arg0;
				_arg0 = data.readString();
				int _arg1;
				_arg1 = data.readInt();
				ibfOnRecognitionError(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
		case 5:
			{
				data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineCallback");
				int _arg0;
				_arg0 = data.readInt();
				ibfOnSpeechEnd(_arg0);
				reply.writeNoException();
				return true;
			}
		case 6:
			{
				data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineCallback");
				float _arg0;
				_arg0 = data.readFloat();
				ibfUpdateMeters(_arg0);
				reply.writeNoException();
				return true;
			}
		case 1:
			{
				data.enforceInterface("com.evrovan.speech.offlineservice.IOfflineCallback");
				ibfOnFinishInit();
				reply.writeNoException();
				return true;
			}
		// Answers the framework's descriptor query without calling any callback.
		case IBinder.INTERFACE_TRANSACTION:
			{
				reply.writeString("com.evrovan.speech.offlineservice.IOfflineCallback");
				return true;
			}
		}
		// Unknown codes fall through to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
	
}
