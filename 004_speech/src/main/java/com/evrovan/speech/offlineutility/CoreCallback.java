/*
 * Forwards the service's binder callbacks to the app's OutsideCallListener held by CoreControl,
 * logging each one. On the way it maps the service's error codes onto the listener's smaller code
 * set and converts the float meter level to an int. It also spends one stored use each time a
 * result piece arrives. Every method reads control.listener without a null check and relies on the
 * listener set before onInitializeService.
 */
package com.evrovan.speech.offlineutility;

import android.os.RemoteException;

import com.evrovan.speech.offlineservice.OfflineCallbackStub;

class CoreCallback extends OfflineCallbackStub {
	final CoreControl control;

	CoreCallback(CoreControl control) {
		this.control = control;
	}

	@Override
	public void ibfOnFinishInit() throws RemoteException {
		control.log("ibfOnFinishInit");
		control.listener.onFinishInit();
	}

	@Override
	public void ibfOnRecognitionError(String message, int errorCode) throws RemoteException {
		control.log("ibfOnRecognitionError, msg:" + message + ", code:" + errorCode);
		// Audio, recorder and wave-input failures become 8, timeout becomes 6 and no match becomes
		// 7. Anything else, including the decoder codes and DECODER_ERROR, becomes 5.
		switch (errorCode) {
		case CoreControl.ERROR_AUDIO:
		case CoreControl.BF_ERR_INPUT_WAV:
		case CoreControl.BF_ERR_RECORDER_INITIALIZE_FAIL:
		case CoreControl.BF_ERR_RECORDER_START_FAIL:
		case CoreControl.BF_ERR_RECORDER_READ_FAIL:
		case CoreControl.BF_ERR_RECORDER_STOP_FAIL:
			control.listener.onError(8);
			break;
		case CoreControl.ERROR_SPEECH_TIMEOUT:
			control.listener.onError(6);
			break;
		case CoreControl.ERROR_NO_MATCH:
			control.listener.onError(7);
			break;
		default:
			control.listener.onError(5);
		}
	}

	@Override
	public void ibfOnRecognitionStart() throws RemoteException {
		control.log("ibfOnRecognitionStart");
		control.listener.onRecognitionStart();
	}

	@Override
	public void ibfOnResult(String res, boolean morePieces) throws RemoteException {
		control.log("ibfOnResult, res:" + res + ", isLast:" + morePieces);
		// Each result piece, final or not, spends one use of the stored count before the listener
		// sees it.
		control.decrementCount();
		control.listener.onResults(res, morePieces);
	}

	@Override
	public void ibfOnSpeechEnd(int speechTime) throws RemoteException {
		control.log("ibfOnSpeechEnd, speechTime:" + speechTime);
		control.listener.onSpeechEnd();
	}

	@Override
	public void ibfUpdateMeters(float level) throws RemoteException {
		// The cast truncates toward zero, so a level of 7.9 is reported as 7.
		int volume = (int) level;
		control.log("ibfUpdateMeters, getVolume:" + volume);
		control.listener.onUpdateVolume(volume);
	}
}
