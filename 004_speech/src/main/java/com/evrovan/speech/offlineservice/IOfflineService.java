/*
 * Binder interface of the recognition service: start, stop and cancel recognition, read its
 * version, register a callback with initButterfly, release with destroyButterfly, and decode a
 * wave file by name.
 */
package com.evrovan.speech.offlineservice;

import android.os.IInterface;
import android.os.RemoteException;

public interface IOfflineService extends IInterface
{
	public void start() throws RemoteException;
	public void stop() throws RemoteException;
	public void cancel() throws RemoteException;
	public String getVersion() throws RemoteException;
	public void initButterfly(com.evrovan.speech.offlineservice.IOfflineCallback listener) throws RemoteException;
	public void destroyButterfly() throws RemoteException;
	public void decodeWaveFile(String waveFileName) throws RemoteException;
	
}
