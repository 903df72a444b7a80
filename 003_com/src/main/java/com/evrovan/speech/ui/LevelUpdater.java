/*
 * Animates the volume meter: each run maps the owner's level to a step from 0 to 8, rebuilds the
 * clipped level image only when the step changes, and reposts itself every 50 ms until it is
 * removed from the handler.
 */
package com.evrovan.speech.ui;

import android.graphics.drawable.ClipDrawable;
import android.view.Gravity;

class LevelUpdater implements Runnable {
	
	final SpeechVolumeView owner;	
	
	LevelUpdater(SpeechVolumeView volumeView) {
		owner = volumeView;
	}
	
	public void run() {
		// Level 0.15 or below gives step 0 and 1.0 gives 8; level 0.6 gives 0.45 / 0.85 * 8 = 4.2,
		// truncated to 4.
		int step = Math.min(Math.max(0, (int)((owner.level - 0.15f) / 0.85f * 8)), 8);
						
		if(step != owner.lastLevel) {
			ClipDrawable volumeImg = new ClipDrawable(
					DrawableLoader.loadScaledDrawable(
							owner.context, "speak_now_level5.png"), Gravity.BOTTOM, 
							ClipDrawable.VERTICAL);
			owner.levelImage.setImageDrawable(volumeImg);
			ClipDrawable clip = (ClipDrawable) owner.levelImage.getDrawable();
			switch(step) {
			case 0:
				clip.setLevel(0);
				break;
			default:
				// ClipDrawable levels run from 0 to 10000, so step 1 shows half the image; step 4
				// gives 5000 + 714 * 3 = 7142 and step 8 gives 9998.
				clip.setLevel(5000 + 714 * (step - 1));
				break;
			}
			owner.lastLevel = step;
		}
		owner.handler.postDelayed(owner.updater, 50);
	}
}
