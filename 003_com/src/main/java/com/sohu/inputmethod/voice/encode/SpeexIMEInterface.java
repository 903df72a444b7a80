/*
 * Wraps a native Speex codec and preprocessing library, which the static initializer loads once,
 * and adds Java helpers that turn exceptions from the native calls into a zero or false result.
 * One shared instance is created lazily. The Context constructor calls open with the class's
 * default constants, while the no-argument constructor skips open. encodeToRaw reads PCM bytes as
 * native-order shorts, runs the speech or multimedia encoder into a byte array, and can write the
 * result to a file. destroy clears the shared instance before calling close, so the next
 * getInterface call builds and opens a new one.
 */
package com.sohu.inputmethod.voice.encode;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeexIMEInterface {

	private static final String TAG = "Speex"; 
	private static final boolean DEBUG = false;
	/**
	 * 语音识别默认品质
	 */
	public static final int DEFAULT_SPEECH_REC_QUALITY = 4;

	/**
	 * 多媒体默认品质
	 */
	public static final int DEFAULT_MULTIMEDIA_QUALITY = 7;
	
	/**
	 * 语音识别默认模式
	 */
	public static final int DEFAULT_SPEECH_REC_MODE = 0;

	/**
	 * 多媒体默认模式
	 */
	public static final int DEFAULT_MULTIMEDIA_MODE = 1;

	/**
	 * 多媒体默认通道数目
	 */
	public static final int DEFUALT_MULTIMEDIA_CHANNAL = 1;
	/**
	 * 语音识别默认通道数目
	 */
	public static final int DEFUALT_SPEECH_CHANNAL = 1;

	private int mNativeContext; // accessed by native methods

	private Context mContext;
	
	/**
	 * 低频宽
	 */
	public static final int LOW_BAND = 0;
	/**
	 * 高频宽
	 */
	public static final int HIGH_BAND = 1;
	
	//默认使用高频宽模式
	public static final int DEFAULT_BAND = HIGH_BAND;

	static {
		// A load failure is only printed, so the class still initializes and the failure surfaces
		// when a native method is first called.
		load();
		LOGD("speex opened");
	}
	
	private static SpeexIMEInterface sInterface;

	private SpeexIMEInterface(Context context) {
		mContext = context;
		open(DEFAULT_SPEECH_REC_QUALITY, 
				DEFAULT_SPEECH_REC_MODE, DEFAULT_MULTIMEDIA_QUALITY,
				DEFUALT_SPEECH_CHANNAL);
	}
	
	private SpeexIMEInterface() {
	}

	private static void load() {
		try {
			System.loadLibrary("speex_sogou_v42");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * DEBUG is a false constant, so nothing is logged.
	 */
	private static void LOGD(String message) {
		if (DEBUG) {
			Log.d(TAG, message);
		}
	}
	
	public boolean encodeToRaw(ByteArrayOutputStream out, String dest,
			boolean isSpeech) {

		// The output buffer is as large as the input in bytes, which assumes the encoder never
		// produces more. For example, 640 input bytes give 320 shorts and a 640-byte buffer. With
		// an odd count such as 641, the last byte is ignored.
		byte[] encodedBytes = new byte[out.toByteArray().length];
		int length = encodedBytes.length;
		short[] encodedData = new short[length / 2];
		ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.nativeOrder())
				.asShortBuffer().get(encodedData);

		int encodedBytesLength = 0;
		try {
			encodedBytesLength = isSpeech ? encodeSpeech(encodedData, 0,
					encodedBytes, length / 2) : encodeMultimedia(encodedData, 0,
					encodedBytes, length / 2);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Zero covers both an encoder that wrote nothing and one that threw, and in both cases no
		// file is touched.
		if (encodedBytesLength <= 0) {
			return false;
		}

		File destFile = new File(dest);
		// An existing file is removed first. If it cannot be deleted, the method gives up rather
		// than writing over it.
		if (destFile.exists()) {
			if (!destFile.delete()) {
				return false;
			}
		}
		BufferedOutputStream dos = null;
		try {
			destFile.createNewFile();
			dos = new BufferedOutputStream(
					new FileOutputStream(dest));

			dos.write(encodedBytes, 0, encodedBytesLength);

			dos.flush();
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				// The stream may already be closed when flush or close threw, so close is tried
				// again.
				if (dos != null) dos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}

		return true;
	}

	/**
	 * The caller sizes encodedBytes. All of encodedData is encoded from offset 0, and the method
	 * returns 0 if the encoder throws.
	 */
	public int encodeToRaw(short[] encodedData, byte[] encodedBytes,
			boolean isSpeech) {
		int encodedBytesLength = 0;
		int length = encodedData.length;
		try {
			encodedBytesLength = isSpeech ? encodeSpeech(encodedData, 0,
					encodedBytes, length) : encodeMultimedia(encodedData, 0,
					encodedBytes, length);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return encodedBytesLength;
	}

	/**
	 * Writes little-endian into the slot at index firstByteNum * 2. For example, 0x1234 at slot 1
	 * stores 0x34 at index 2 and 0x12 at index 3. This needs a length of at least 4, otherwise the
	 * method returns false.
	 */
	public static boolean shortToByte(short number, byte[] byteBuff,
			int firstByteNum) {
		if (byteBuff.length <= firstByteNum * 2 + 1) {
			return false;
		}
		short SHIFT_BIT = 8;
		short DEFAULT_FIRST_BYTE_NUM = 0xFF;
		/** 得到第一个字节 */
		byteBuff[firstByteNum * 2] = new Integer(number & DEFAULT_FIRST_BYTE_NUM)
				.byteValue();
		/** 得到第二个字节 */
		byteBuff[firstByteNum * 2 + 1] = new Integer(number >> SHIFT_BIT
				& DEFAULT_FIRST_BYTE_NUM).byteValue();
		return true;
	}

	public int getDestSize(boolean isSpeech, int srcSize) {
		int SPEECH = 1;
		try {
			// The native side takes 1 for speech and 0 for multimedia. Any exception gives 0.
			return destSize(isSpeech ? SPEECH : 0, srcSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	

	public native int open(int speechQuality, int speechMode,
			int multimediaQuality, int multimediaMode);
	
	public native int dspOpen(int numCh);

	public native int getEncFrameSizeSpeech();

	public native int getEncFrameSizeMultimedia();

	public native int getDecFrameSizeSpeech();

	public native int getDecFrameSizeMultimedia();

	public native int decodeSpeech(byte[] src, short[] dst, int srcSize);

	public native int decodeMultimedia(byte[] src, short[] dst, int srcSize);

	public native int encodeSpeech(short[] src, int offset, byte[] dst,int srcSize);
	
	public native int encodeMultimedia(short[] src, int offset, byte[] dst,int srcSize);
	
	public native int dspPreprocess(short[] src, short[] dst);

	public native void close();
	
	public native void dspClose();
	
	public native int destSize(int isSpeech, int srcSize);
	
	public native int dspDestSize(int srcSize, int band);

	/**
	 * Only the first call's context is used. If the no-argument form ran first, this returns that
	 * instance, and open has not been called on it.
	 */
	public static SpeexIMEInterface getInterface(Context context) {
		if (sInterface == null) {
			sInterface = new SpeexIMEInterface(context);
		}
		return sInterface;
	}
	
	public static SpeexIMEInterface getInterface() {
		if (sInterface == null) {
			sInterface = new SpeexIMEInterface();
		}
		return sInterface;
	}

	/**
	 * The shared reference is dropped before close, so other holders of this object still point at
	 * a closed codec.
	 */
	public void destroy() {
		sInterface = null;
		close();
	}
	
	/**
	 * The result is 0 when preprocessing throws.
	 */
	public int startSpeexdsp(short[] srcData, short[] dstData) {
		int result = 0;
		try {
			result = dspPreprocess(srcData, dstData);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public int getDspDestSize(int srcSize, int band) {
		try {
			return (int) dspDestSize(srcSize, band);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
