/*
 * Vertical layout of a hint line, a volume and wave view, a link line and a button bar, with a
 * nine-patch asset as its background. Its public methods set the hint text, the button text and
 * the wave view together for each screen: prompt to speak, speaking, processing, retry and error.
 * The constructor's handler goes only to the wave view, and button listeners are passed through to
 * the button bar.
 */
package com.evrovan.speech.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ShortBuffer;

// 布局
public class RecognizerLayout extends LinearLayout {
	private TextView hintText, linkText;
	private SpeechVolumeView waveView;
	private SpeechButtonBar buttonView;
	private Context context;

	public RecognizerLayout(Context context, Handler handler) {
		super(context);
		this.context = context;
		setOrientation(VERTICAL);
		initHintText();
		initLinkText();
		waveView = new SpeechVolumeView(context, handler);
		buttonView = new SpeechButtonBar(context);
		addChildViews();
		initBackground();
	}
	private void initHintText() {
		hintText = new TextView(context);
		// Gives the hint view the fixed id 6.
		hintText.setId(6);
		hintText.setBackgroundColor(Color.GRAY);
		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textParam.gravity = Gravity.CENTER_HORIZONTAL;
		hintText.setLayoutParams(textParam);
		hintText.setGravity(Gravity.CENTER);
		hintText.setText("请开始说话");
		hintText.setTextColor(Color.BLACK);
		// Text size comes from DisplayUtils.scaleByDensity applied to the device dpi and 57. The
		// link text uses 42.
		hintText.getPaint().setTextSize(DisplayUtils.scaleByDensity(DisplayUtils.getDensityDpi(context), 57));
		int top = DisplayUtils.dpToPx(context, 6);
		int bottom = DisplayUtils.dpToPx(context, 6);
		hintText.setPadding(0, top, 0, bottom);
	}
	private void initLinkText() {
		this.linkText = new TextView(this.context);
		LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linkParams.gravity = Gravity.RIGHT;
		linkParams.setMargins(0, 0, DisplayUtils.dpToPx(this.context, 3), 0);
		this.linkText.setLayoutParams(linkParams);
		SpannableString ss = new SpannableString("语音技术由示例科技提供");
		// The span covers the whole text. The LinkMovementMethod set below is what makes the span
		// respond to taps.
		ss.setSpan(new URLSpan("http://speech.example"), 0, ss.toString().toCharArray().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.linkText.setText(ss);
		this.linkText.getPaint().setTextSize(DisplayUtils.scaleByDensity(DisplayUtils.getDensityDpi(this.context), 42));
		this.linkText.setMovementMethod(LinkMovementMethod.getInstance());
	}	
    private void initBackground() {
	    setOrientation(LinearLayout.VERTICAL);
	    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    setLayoutParams(params);
	    // If the asset cannot be loaded, loadNinePatch returns null and the layout is left with no
	    // background.
	    setBackgroundDrawable(DrawableLoader.loadNinePatch(this.context, "dialog_bg.9.png"));
	  }
	private void addChildViews() {
		// The order of addView sets the top-to-bottom order: hint, wave, link, buttons.
		addView(hintText);
		addView(waveView);
		addView(linkText);
		addView(buttonView);
	}

	public void setButtonListeners(OnClickListener speakOverListener, OnClickListener quitListener) {
		buttonView.setClickListeners(speakOverListener, quitListener);
	}
	public void setVolume(float volume) {
		waveView.setLevel(volume);
	}
	public Runnable getWaveRunnable() {
		return waveView.getUpdater();
	}
	public void startSpeaking(ShortBuffer buffer, int volume) {
		waveView.updateLevelImage(null, "speak_now_level0.png", false);
		waveView.setProgressVisible(true);
		// Rewinds the buffer so the wave view reads it from the start.
		buffer.position(0);
		waveView.updateWave(true, buffer, volume);
	}
	/**
	 * Resets the screen to the prompt state. startRecognition calls it before each new session.
	 */
	public void onSpeakEnd() {
		hintText.setText("请开始说话");
		buttonView.setSpeakOverText("我说完了");
		waveView.updateLevelImage("speak_now_level0.png", "speak_now_level0.png", true);
		waveView.updateWave(false, null, 0);
		waveView.setProgressVisible(false);
	}
	public void onProcessing() {
		hintText.setText("正在处理");
		buttonView.setSpeakOverText("取消");
	}
	public void onRetry() {
		buttonView.setSpeakOverText("重新说话");
		hintText.setText("点击“重新说话”按钮");
		waveView.updateWave(false, null, 0);
		waveView.setProgressVisible(false);
		waveView.updateLevelImage("error.png", null, true);
	}
	public void showError(int errorCode) {
		String errorText = "未知错误";
		waveView.updateLevelImage("error.png", null, true);
		waveView.updateWave(false, null, 0);
		waveView.setProgressVisible(false);
		buttonView.setSpeakOverText("重新说话");
		// Codes not listed, such as 5 or 10, keep the default unknown-error text. Codes 1, 2, 11,
		// 12 and 13 all show the network message, and 4 and 8 show server busy.
		switch (errorCode) {
		case 6:
			errorText = "未听到声音";
			break;
		case 3:
			errorText = "音频问题";
			break;
		case 4:
		case 8:
			errorText = "服务器繁忙";
			break;
		case 1:
		case 2:
		case 11:
		case 12:
		case 13:
			errorText = "网络异常";
			break;
		case 9:
			errorText = "权限受限";
			break;
		case 7:
			errorText = "无匹配结果";
			break;
		}
		hintText.setText(errorText);
	}
}
