/*
 * Binder interface the recognition service uses to call the client back: recognition start and
 * end, result pieces, errors with a code, volume meter updates and init completion. Every method
 * can throw RemoteException.
 */
package com.evrovan.speech.offlineservice;

import android.os.IInterface;
import android.os.RemoteException;

public interface IOfflineCallback extends IInterface
{

	public void ibfOnRecognitionStart() throws RemoteException;
	public void ibfOnResult(String res, boolean morePieces) throws RemoteException;
	public void ibfOnRecognitionError(String message, int errorCode) throws RemoteException;
	public void ibfOnSpeechEnd(int speechTime) throws RemoteException;
	public void ibfUpdateMeters(float getVolume) throws RemoteException;
	public void ibfOnFinishInit() throws RemoteException;
	
}
