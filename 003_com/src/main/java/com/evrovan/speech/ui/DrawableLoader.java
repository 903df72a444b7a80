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
	public static Drawable loadNinePatch(Context mContext, String name) {
		Bitmap bitmap = null;
		NinePatchDrawable npd = null;
		BitmapDrawable bd = null;
		InputStream is = null;
		byte[] chunk = null;
		Rect paddingRect = new Rect();
		try {
			is = mContext.getAssets().open(name);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			chunk = bitmap.getNinePatchChunk();
			if (chunk == null) {
				bd = new BitmapDrawable(bitmap);
				return bd;
			} else if (NinePatch.isNinePatchChunk(chunk)) {
				// Padding is read from the serialized chunk's fixed fields at byte offsets 12 to
				// 24.
				paddingRect.left = readChunkInt(chunk, 12);
				paddingRect.right = readChunkInt(chunk, 16);
				paddingRect.top = readChunkInt(chunk, 20);
				paddingRect.bottom = readChunkInt(chunk, 24);
				npd = new NinePatchDrawable(bitmap, chunk, paddingRect, null);
				return npd;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return null;
	}
 
	/**
	 * Assembles four chunk bytes as a little-endian int.
	 */
	private static int readChunkInt(byte[] chunk, int offset) {
		return (chunk[offset + 0] & 0xff)
				| ((chunk[offset + 1] & 0xff) << 8)
				| ((chunk[offset + 2] & 0xff) << 16)
				| ((chunk[offset + 3] & 0xff) << 24);
	}
	
	// DensityDpi
	public static Drawable loadScaledDrawable(Context mContext, String name) {
		BitmapDrawable mDrawable = null;
		int densityDpi = DisplayUtils.getDensityDpi(mContext);
		String nameWithDpi = resolveDensityPath(densityDpi, name);
		try {
			InputStream is = mContext.getAssets().open(nameWithDpi);
			mDrawable = new BitmapDrawable(is);
			is.close();
			// Called through reflection, and any failure is only logged.
			Method method = BitmapDrawable.class.getMethod("setTargetDensity", new Class[] { DisplayMetrics.class });
			method.invoke(mDrawable, new Object[] { mContext.getResources().getDisplayMetrics() });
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
		return mDrawable;
	}
	private static String resolveDensityPath(int densityDpi, String name) {
		
		String suffix = "";
		switch (densityDpi) {
		case 120:
			suffix = "_l";
			break;
		case 160:
			suffix = "_m";
			break;
		case 240:
			suffix = "_h";
			break;
		case 320:
			suffix = "_xh";
			break;
		case 480:
			suffix = "_xxh";
			break;
		default:
			suffix = "_h";
			break;
		}
		// Example: "mic.png" at 320 dpi becomes "mic_xh.png".
		String pre = name.split(".png")[0];
		return pre + suffix + ".png";
	}
}
