/*
 * Horizontal bar holding a speak-over button and a quit button that share the width. Both go
 * through one styling routine that applies margins, padding, a density-scaled text size and a
 * state-dependent nine-patch background; callers then attach their own click listeners and may
 * relabel the speak-over button.
 */
package com.evrovan.speech.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class SpeechButtonBar extends LinearLayout {
	
	private Context context;

	private Button speakOverButton;
	private Button quitButton;	
	
	public SpeechButtonBar(Context context) {
		super(context);
		this.context = context;
		this.setOrientation(HORIZONTAL);
		
		initSpeakOverButton();
		initQuitButton();
		
		addButtons();
	}

	private void initSpeakOverButton() {
		speakOverButton = new Button(context);
		speakOverButton.setId(4);
		
		styleButton(speakOverButton, Color.WHITE, "我说完了", "speak_over_btn_normal.9.png", "speak_over_btn_pressed.9.png");
	}

	private void initQuitButton() {
		quitButton = new Button(context);
		quitButton.setId(5);
		
		styleButton(quitButton, ThemeColors.accentColor, "退出", "quit_btn_normal.9.png", "quit_btn_pressed.9.png");
	}

	private void styleButton(Button button, int color, String text, String normal, String pressed) {
		// WRAP_CONTENT width with weight 1 on both buttons splits the leftover width evenly
		// between them.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
        int left = DisplayUtils.dpToPx(context, 0);
        int top = DisplayUtils.dpToPx(context, 9);
        int right = DisplayUtils.dpToPx(context, 0);
        int bottom = DisplayUtils.dpToPx(context, 9);
        
        int marginBottom = DisplayUtils.dpToPx(context, 4);
        int marginTop = DisplayUtils.dpToPx(context, 4);
        int marginLeft = DisplayUtils.dpToPx(context, 4);
        int marginRight = DisplayUtils.dpToPx(context, 4);
        // A raw pixel size passed through scaleByDensity rather than dpToPx: at DENSITY_HIGH it
        // becomes 57 / 2 = 28 px.
        int textSize = 57;
        
        params.bottomMargin = marginBottom;
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        params.rightMargin = marginRight;
        params.weight = 1.0f;
        
        button.setLayoutParams(params);
        button.setText(text);
        button.setTextColor(color);
		button.getPaint().setTextSize(DisplayUtils.scaleByDensity(DisplayUtils.getDensityDpi(context), textSize));
		
        Drawable normalDrawable = DrawableLoader.loadNinePatch(context, normal);
        Drawable pressedDrawable = DrawableLoader.loadNinePatch(context, pressed);

        StateListDrawable buttonDrawable = new StateListDrawable();        
        // StateListDrawable uses the first state set that matches, so focused or pressed buttons
        // get the pressed image and EMPTY_STATE_SET, added last, is the fallback; adding it first
        // would match every state.
        buttonDrawable.addState(View.ENABLED_FOCUSED_STATE_SET, pressedDrawable);
        buttonDrawable.addState(View.PRESSED_ENABLED_STATE_SET, pressedDrawable);
        buttonDrawable.addState(View.FOCUSED_STATE_SET, pressedDrawable);
        buttonDrawable.addState(EMPTY_STATE_SET, normalDrawable);
        button.setBackgroundDrawable(buttonDrawable);
        // Padding is applied after the background because setting a background that carries its
        // own padding, as nine-patches do, replaces the view's padding.
        button.setPadding(left, top, right, bottom);
	}
	
	private void addButtons() {
		this.addView(speakOverButton);
		this.addView(quitButton);
	}
	
	public void setSpeakOverText(String text) {
		speakOverButton.setText(text);
	}
	
	public void setClickListeners(OnClickListener speakOverListener, OnClickListener quitListener) {
		speakOverButton.setOnClickListener(speakOverListener);
		quitButton.setOnClickListener(quitListener);
	}
}
