/*
 * Draws a stepped amplitude outline of PCM samples into a bitmap shown by an ImageView, freeing
 * the previous bitmap first. drawWaveform splits the samples after a start offset into 200-sample
 * windows, averages each window's magnitude with averageAmplitude, and draws alternate windows
 * above and below a baseline.
 */
package com.evrovan.speech.ui;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.nio.ShortBuffer;

public class WaveformRenderer {

	public static void recycleImage(ImageView iv) {
		if (iv != null) {

			// The cast needs the view's drawable to be a BitmapDrawable or null, which is what
			// drawWaveform leaves through setImageBitmap.
			BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();

			if (drawable != null) {
				drawable.setCallback(null);
				if ((drawable.getBitmap() != null)
						&& (!drawable.getBitmap().isRecycled())) {
					drawable.getBitmap().recycle();
				}
				drawable = null;
			}
			// Clearing the image stops the view from drawing the bitmap just recycled.
			iv.setImageDrawable(null);
			iv.setImageBitmap(null);
		}
	}

	public static void drawWaveform(ShortBuffer buf, int nValid, int capacity,
			ImageView iv) {

		View parent = (View) iv.getParent();
		int width = parent.getWidth();
		int height = iv.getHeight();

		// Before layout the sizes are zero, so nothing is drawn and the old image stays.
		if (width <= 0 || height <= 0) {
			return;
		}

		WaveformRenderer.recycleImage(iv);

		Bitmap image = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		Paint paint = new Paint();
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(0x90);
		paint.setPathEffect(new CornerPathEffect(3));

		int remaining = buf.remaining();
		int offset = 0;
		int samples = 0;

		if (capacity == 0) {
			samples = remaining;
		} else {
			samples = Math.min(capacity, remaining);
		}

		// With nValid 10000 and 16000 usable samples, offset is 8000, count is (16000 - 8000) /
		// 200 = 40 windows and, at width 400, each step is 10 px.
		offset = nValid - 2000;
		offset = offset < 0 ? 0 : offset;

		int windowSize = 200;
		float factor = 0.00015258789f;
		// Fewer than 200 samples after offset give count 0; float division then makes stepWidth
		// infinite and no segments are added.
		int count = (samples - offset) / windowSize;
		float stepWidth = 1.0f * width / count;
		int baseline = height / 2 - 8;
		Path shape = new Path();
		canvas.translate(0, baseline);
		float x = 0;
		shape.moveTo(x, 0);
		for (int i = 0; i < count; i++) {
			int avgAmp = averageAmplitude(buf, offset, i, windowSize);
			int sign = (i & 1) == 0 ? -1 : 1;
			// Even windows go up and odd ones down; the magnitude is capped at baseline, so at
			// height 100 the baseline is 42 and strokes span bitmap rows 0 to 84.
			final float y = sign
					* Math.min(baseline, height * avgAmp * factor);
			shape.lineTo(x, y);
			x += stepWidth;
			shape.lineTo(x, y);
		}
		if (stepWidth > 4.0f) {
			paint.setStrokeWidth(3.0f);
		} else {
			paint.setStrokeWidth(Math.max(1, (int) (stepWidth - 0.05)));
		}
		canvas.drawPath(shape, paint);
		iv.setBackgroundDrawable(null);
		iv.setImageBitmap(image);
		iv.setVisibility(View.VISIBLE);
	}

	/**
	 * Mean absolute value of window number window, starting at start.
	 */
	private static int averageAmplitude(ShortBuffer buffer, int start,
			int window, int size) {
		// Reads by absolute index, not from the buffer's position; the int sum cannot overflow for
		// 200 samples, each at most 32768. Start 8000 and window 3 read indices 8600 to 8799.
		int offset = start + window * size;
		int sum = 0;
		int end = offset + size;
		for (int i = offset; i < end; i++) {
			sum += Math.abs(buffer.get(i));
		}
		return sum / size;
	}
}
