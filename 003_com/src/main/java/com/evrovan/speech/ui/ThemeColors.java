/*
 * Holds the accent color, parsed once when the class loads.
 */
package com.evrovan.speech.ui;

import android.graphics.Color;

public class ThemeColors {

	public static final int accentColor = Color.parseColor("#488EC9");

}
