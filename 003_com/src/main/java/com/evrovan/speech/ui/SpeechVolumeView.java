/*
 * Stacks a volume level image, a progress spinner and a waveform image in one RelativeLayout. The
 * volume arrives through setLevel and is drawn by a LevelUpdater that, once posted to the shared
 * handler, reads it every 50 ms; the other update methods switch which of the three views shows.
 */
package com.evrovan.speech.ui;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.nio.ShortBuffer;

public class SpeechVolumeView extends RelativeLayout {
	
	Context context;
	/**
	 * Handler the LevelUpdater reposts itself on, supplied by the creator.
	 */
	Handler handler;
	
	ImageView levelImage;
	private ProgressBar progressBar;

	private ImageView waveImage;
	
	private final float levelFloor = 0.15f;

	private final float levelCeil = 1.0f;
	private final int levelSteps = 8;
	
	/**
	 * Latest volume; LevelUpdater reads it on each run, so a change shows within about 50 ms.
	 */
	public float level = 0;
	
	/**
	 * Step drawn last; LevelUpdater compares against it to skip rebuilding an unchanged level.
	 */
	int lastLevel = 0;
	
	/**
	 * Created during field initialization with this as owner; it reads the owner's handler only
	 * when run, by which time the constructor has set it.
	 */
	public Runnable updater = new LevelUpdater(this);
	
	public SpeechVolumeView(Context context, Handler handler) {
		super(context);
		this.context = context;
		this.handler = handler;
		
		initLevelImage();
		initProgressBar();
		initWaveImage();
		addViews();
		
		initLayout();
	}

	private void initLevelImage() {
		levelImage = new ImageView(context);
		// Id 2 is referenced by the wave image's ALIGN_TOP and ALIGN_BOTTOM rules, so the two must
		// stay in step.
		levelImage.setId(2);
		levelImage.setBackgroundDrawable(DrawableLoader.loadScaledDrawable(context, "speak_now_level0.png"));
		
		RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		levelImage.setLayoutParams(params);
	}
	
	private void initProgressBar() {
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
		progressBar.setId(3);
	
		RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(params);
	}
	
	private void initWaveImage() {
		waveImage = new ImageView(context);
		waveImage.setId(1);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,  
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The wave spans the full width and takes its top and bottom from the level image, so its
		// height follows that image.
		params.addRule(RelativeLayout.ALIGN_TOP, 2);
		params.addRule(RelativeLayout.ALIGN_BOTTOM, 2);
		waveImage.setLayoutParams(params);
	}
	
	private void initLayout() {
		this.setBackgroundDrawable(DrawableLoader.loadNinePatch(context, "dialog_wave_bg.9.png"));
		
		int paddingLeft = DisplayUtils.dpToPx(context, 6);
		int paddingRight = DisplayUtils.dpToPx(context, 6);
		this.setPadding(paddingLeft, 
				DisplayUtils.dpToPx(context, 5),
				paddingRight, 
				DisplayUtils.dpToPx(context, 5));
		
		// LinearLayout params, so these margins take effect when this view sits in a LinearLayout.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				 LinearLayout.LayoutParams.FILL_PARENT, 
				 LinearLayout.LayoutParams.WRAP_CONTENT);
		int top = DisplayUtils.dpToPx(context, 3);
		int bottom = DisplayUtils.dpToPx(context, 2);
		params.setMargins(DisplayUtils.dpToPx(context, 2), top, DisplayUtils.dpToPx(context, 0), bottom);
		this.setLayoutParams(params);
	}
	
	private void addViews() {
		this.addView(levelImage);
		this.addView(progressBar);
		// Added last, the wave image is drawn over the level image and the spinner.
		this.addView(waveImage);
	}
	
	public void updateLevelImage(String levelUri, String backgroundUri, boolean levelImageVisible) {
		if(levelUri != null) {
			levelImage.setImageDrawable(DrawableLoader.loadScaledDrawable(context, levelUri));
		} else {
			levelImage.setImageDrawable(null);
		}
		
		
		
		if(backgroundUri != null) {
			levelImage.setBackgroundDrawable(DrawableLoader.loadScaledDrawable(context, backgroundUri));
		} else {
			levelImage.setBackgroundDrawable(null);
		}
		
		if(levelImageVisible) {
			levelImage.setVisibility(VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the level image's bounds, which the wave image's
			// alignment rules depend on.
			levelImage.setVisibility(INVISIBLE);
		}
	}

	public void updateWave(boolean waveVisible, ShortBuffer buffer, int nValid) {
		if(!waveVisible) {
			waveImage.setVisibility(INVISIBLE);
			return;
		} else {
			// With a null buffer the wave is left as it was; drawWaveform itself makes the image
			// visible.
			if(buffer != null) {
				WaveformRenderer.drawWaveform(buffer, nValid, buffer.capacity(), waveImage);
			}
		}
	}

	public void setProgressVisible(boolean visible) {
		if(visible) {
			progressBar.setVisibility(VISIBLE);
		} else {
			progressBar.setVisibility(INVISIBLE);
		}
	}

	public void setLevel(float level) {
		this.level = level;
	}

	 /**
	  * Returns the same instance each time, which handler.removeCallbacks needs to cancel a
	  * pending run.
	  */
	 public Runnable getUpdater() {
	 	return updater;
	 }
}
