/*
 * Java binding to a native Speex library for speech preprocessing and for encoding and decoding
 * 16-bit audio. The static block loads the library when the class is first used. The instance
 * wrappers check their arguments, call the matching native method and turn null input or a thrown
 * Exception into a result of 0. Each native call takes a byte array carrying codec or preprocessor
 * state between calls, which Java passes through without reading.
 */
package com.sohu.inputmethod.voice.encode;

import android.util.Log;

public class SpeexIMEInterface {
    private static final String TAG = "Speex";
    private static final boolean DEBUG = false;

    //speex sampling rate, audio codec mode, bitrate
    public static final int LOW_BAND = 0;
    public static final int DEFAULT_BAND = 1;
    /**
     * HIGH_BAND and DEFAULT_BAND share the value 1.
     */
    public static final int HIGH_BAND = 1;

    // tradeoff, speech rec vs media
    public static final int LOW_SPEECH_REC_QUALITY = 4;
    public static final int LOW_MULTIMEDIA_QUALITY = 4;
    public static final int DEFAULT_SPEECH_REC_QUALITY = 4;
    public static final int DEFAULT_MULTIMEDIA_QUALITY = 7;

    /**
     * These match the mode argument of open: 0 for speech, 1 for multimedia.
     */
    public static final int DEFAULT_SPEECH_REC_MODE = 0;
    public static final int DEFAULT_MULTIMEDIA_MODE = 1;

    // channels
    public static final int DEFUALT_MULTIMEDIA_CHANNAL = 1;
    public static final int DEFUALT_SPEECH_CHANNAL = 1;

    //load native lib
    static {
        load();
        LOGD("speex opened");
    }

    private static void load() {
            try {
                // A failed load is only printed; native methods called afterwards throw
                // UnsatisfiedLinkError, an Error that the wrappers' Exception handlers do not
                // catch.
                System.loadLibrary("speex_sogou_v42");
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
    }

    private static void LOGD(String msg) {
        // DEBUG is false, so nothing is logged.
        if (DEBUG) {
            Log.d(TAG,msg);
        }
    }

    public int startSpeexdsp(short[] in, short[] out, byte[] mStates) {
    	if (in == null || out == null || mStates == null) {
    		return 0;
    	}

    	int vad = 0;
    	try {
    		// The native return value is passed back as the voice-activity result; a caught
    		// exception leaves it at 0.
    		vad = dspPreprocess(in, out, mStates);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            
            e.printStackTrace();
        }
    	return vad;

    }
    
    public int getDspDestSize(int frame, byte[] mStates) {
    	if (frame <= 0 || mStates == null) {
    		return 0;
    	}

    	int size = 0;
    	try {
    		size = dspDestSize(frame, mStates);
        }  catch (Exception e) {
            
            e.printStackTrace();
        }

    	return size;
    }

    public int encodeToRaw(short[] in, byte[] out, boolean voiceMode, byte[] state) {
    	if (in == null || out == null || state == null)
    		return 0;

    	int inputSize = in.length;
    	int encodeSize = 0;
    	try {
    		// The whole input array is encoded in one call, from offset 0 with in.length as the
    		// frame size; voiceMode picks the speech or multimedia encoder.
    		encodeSize = (voiceMode ? encodeSpeech(in, 0, out, inputSize, state) : encodeMultimedia(in, 0, out, inputSize, state));
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            
            e.printStackTrace();
        }

    	return encodeSize;
    }

    public int decodeToRaw(byte[] in, short[] out, boolean voiceMode, byte[] state) {
    	if (in == null || out == null || state == null)
    		return 0;

    	// 输入解码数据大小
    	int inputSize = in.length;
    	// 返回解码字节数
    	int decodeSize = 0;
    	try {
    		// Also uses the full input length; the result is whatever the chosen native decoder
    		// returns, or 0 after a caught exception.
    		decodeSize = (voiceMode ? decodeSpeech(in, out, inputSize, state) : decodeMultimedia(in, out, inputSize, state));
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            
            e.printStackTrace();
        }

    	return decodeSize;
    }

    public int getDestSize(boolean voiceMode, int frame, byte[] mStates) {
    	if (frame <= 0 || mStates == null) {
    		return 0;
    	}

    	int size = 0;
    	try {
    		// Passes 1 for voice and 0 otherwise, the reverse of the mode numbers that open takes.
    		size = SpeexIMEInterface.this.destSize(voiceMode ? 1 : 0, frame, mStates);
        } catch (Exception e) {
            
            e.printStackTrace();
        }

    	return size;
    }
    
    /* -----------start: 语音增强------------*/
    public native long dspOpen(int sample_rate, byte[] states);
    public native int dspPreprocess(short[] in, short[] out, byte[] states);
    public native int dspDestSize(int frame, byte[] states);
    public native void dspClose(byte[] states);
    
    /*-----------end: 语音增强------------*/
    
    /*-----------start: 音频编解码------------*/
    /**
     * 调用本地函数：
     * long open(int mode, int quality, int channel, int samplerate, byte[] states)
     * mode：声音的模式: 0-->语音；
     *                   1-->多媒体
     * quality：编码质量
     * channel：音频信号通道数
     * samplerate：采样率
     * states：编码器状态
     */
    public native long open(int mode, int quality, int channel, int samplerate, byte[] states);
    public native int getEncFrameSizeSpeech(byte[] states);
    public native int getEncFrameSizeMultimedia(byte[] states);
    public native int getDecFrameSizeSpeech(byte[] states);
    public native int getDecFrameSizeMultimedia(byte[] states);
    public native int decodeSpeech(byte[] enc, short[] lin, int framesize, byte[] states);
    public native int decodeMultimedia(byte[] enc, short[] lin, int framesize, byte[] states);
    public native int encodeSpeech(short[] lin, int offset, byte[] enc, int framesize, byte[] states);
    public native int encodeMultimedia(short[] lin, int offset, byte[] enc, int framesize, byte[] states);
    public native int destSize(int speech, int framesize, byte[] state);
    public native void close(byte[] states);
    /* -----------end: 音频编解码------------*/
}
