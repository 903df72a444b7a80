/*
 * Reacts to audio focus changes by making the dialog abandon audio focus on a permanent loss; any
 * other change, including transient losses, is ignored.
 */
package com.evrovan.speech.ui;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

class AudioFocusListener implements OnAudioFocusChangeListener {
	
	final RecognizerDialog dialog;

	AudioFocusListener(RecognizerDialog dialog) {
		this.dialog = dialog;
	}

	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case (AudioManager.AUDIOFOCUS_LOSS): {
			dialog.abandonAudioFocus();
			break;
		}
		}
	}
}
