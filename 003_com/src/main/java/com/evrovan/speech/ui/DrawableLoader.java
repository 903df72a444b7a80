/*
 * Loads drawables from the app's assets. loadNinePatch decodes a bitmap and wraps it as a
 * nine-patch when it carries a valid chunk, taking the padding from the chunk, or as a plain
 * bitmap drawable when it has no chunk. loadScaledDrawable picks a density-suffixed PNG and then
 * sets the drawable's target density through reflection.
 */
package com.evrovan.speech.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// 图片加载器
  public class DrawableLoader {
  // 9patch图片
	public static Drawable loadNinePatch(Context context, String name) {
		Bitmap bitmap = null;
		InputStream is = null;
		byte[] chunk = null;
		Rect paddingRect = new Rect();
		try {
			is = context.getAssets().open(name);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			chunk = bitmap.getNinePatchChunk();
			// With no chunk, the image is used as a plain bitmap.
			if (chunk == null) {
				return new BitmapDrawable(bitmap);
			} else if (NinePatch.isNinePatchChunk(chunk)) {
				// Padding is read as little-endian ints at byte offsets 12, 16, 20 and 24, in the
				// order left, right, top, bottom.
				paddingRect.left = readChunkInt(chunk, 12);
				paddingRect.right = readChunkInt(chunk, 16);
				paddingRect.top = readChunkInt(chunk, 20);
				paddingRect.bottom = readChunkInt(chunk, 24);
				return new NinePatchDrawable(bitmap, chunk, paddingRect, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// Reached when opening fails or the chunk is present but not a valid nine-patch chunk.
		return null;
	}
 
	private static int readChunkInt(byte[] chunk, int offset) {
		// Little-endian assembly. For example, bytes 0x10, 0x00, 0x00, 0x00 give 16.
		return (chunk[offset + 0] & 0xff)
				| ((chunk[offset + 1] & 0xff) << 8)
				| ((chunk[offset + 2] & 0xff) << 16)
				| ((chunk[offset + 3] & 0xff) << 24);
	}
	
	// DensityDpi
	public static Drawable loadScaledDrawable(Context context, String name) {
		BitmapDrawable drawable = null;
		int densityDpi = DisplayUtils.getDensityDpi(context);
		String nameWithDpi = resolveDensityPath(densityDpi, name);
		try {
			InputStream is = context.getAssets().open(nameWithDpi);
			drawable = new BitmapDrawable(is);
			is.close();
			// setTargetDensity is looked up and invoked by reflection. Every failure is only
			// printed, and the drawable is returned as it stands, which is null if the asset could
			// not be opened.
			Method method = BitmapDrawable.class.getMethod("setTargetDensity", new Class[] { DisplayMetrics.class });
			method.invoke(drawable, new Object[] { context.getResources().getDisplayMetrics() });
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return drawable;
	}
	private static String resolveDensityPath(int densityDpi, String name) {
		
		String suffix = "";
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			suffix = "_l";
			break;
		case DisplayMetrics.DENSITY_DEFAULT:
			suffix = "_m";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			suffix = "_h";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			suffix = "_xh";
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			suffix = "_xxh";
			break;
		// Densities not listed fall back to the "_h" assets.
		default:
			suffix = "_h";
			break;
		}
		// split takes a regular expression, so the '.' matches any character, and the name is cut
		// at the first match. For example, "mic.png" at high density becomes "mic_h.png".
		String pre = name.split(".png")[0];
		return pre + suffix + ".png";
	}
}
