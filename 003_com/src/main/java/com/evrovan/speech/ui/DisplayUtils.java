/*
 * Pixel helpers for the speech UI. dpToPx converts density-independent units to pixels, and
 * getDensityDpi buckets the screen density into a standard DPI constant that scaleByDensity then
 * uses to shrink fixed pixel sizes such as text sizes.
 */
package com.evrovan.speech.ui;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {
	/**
	 * Rounds to nearest by adding 0.5 before truncating: 9 dp at density 1.5 gives 13.5 + 0.5 = 14
	 * px.
	 */
	public static int dpToPx(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	
	public static int getDensityDpi(Context context) {
		int densityDpi = DisplayMetrics.DENSITY_HIGH;
	
		float displayDensity = context.getResources().getDisplayMetrics().density;
	
		// 1.5 is tested first because the 1.0 to 2.0 range below would otherwise map it to
		// DENSITY_DEFAULT; densities under 0.75 keep the initial DENSITY_HIGH.
		if (displayDensity == 1.5) {
		    densityDpi = DisplayMetrics.DENSITY_HIGH;
		} else if (displayDensity >= 1.0f && displayDensity < 2.0f) {
		    densityDpi = DisplayMetrics.DENSITY_DEFAULT;
		} else if (displayDensity >= 0.75 && displayDensity < 1.0f) {
		    densityDpi = DisplayMetrics.DENSITY_LOW;
		} else if (displayDensity >= 2.0f && displayDensity < 3.0f) {
		    densityDpi = DisplayMetrics.DENSITY_XHIGH;
		} else if (displayDensity >= 3.0f) {
		    densityDpi = DisplayMetrics.DENSITY_XXHIGH;
		}
	
		return densityDpi;
	}

	/**
	 * Integer division truncates: 57 becomes 28 at DENSITY_HIGH and 19 at DENSITY_DEFAULT, while
	 * DENSITY_XXHIGH and unknown values return it unchanged.
	 */
	public static int scaleByDensity(int densityDpi, int dimension) {
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			return dimension / 4;
		case DisplayMetrics.DENSITY_DEFAULT:
			return dimension / 3;
		case DisplayMetrics.DENSITY_HIGH:
			return dimension / 2;
		case DisplayMetrics.DENSITY_XHIGH:
			return dimension * 2 / 3;
		case DisplayMetrics.DENSITY_XXHIGH:
			return dimension;

		default:
			return dimension;
		}
	}
}
