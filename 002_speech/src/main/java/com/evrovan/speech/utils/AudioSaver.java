/*
 * Collects PCM audio in memory under a string tag and, on release, writes each tag's audio as a
 * WAV file named with a session number kept in SharedPreferences. init must run first, because it
 * creates the shared stream map that storeData and release both use and it loads the session
 * number. Short samples are turned into bytes in native order, and that order is also the one
 * handed to the WAV writer. release raises and saves the number, writes one file per tag, then
 * empties the map so the next session starts with fresh buffers.
 */
package com.evrovan.speech.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class AudioSaver {
    static final String rootDir = Environment.getExternalStorageDirectory() + "/research/voice/";
    static final String separator = File.separator;

    // audio is buffered in memory per tag and written out as WAV on release()
    static HashMap<String, OutputStream> streams;

    /**
     * Session number shared by all tags. It is read from preferences once and raised by one in
     * each release, so every file from one session carries the same suffix.
     */
    static int currentNumber = 0;

    static Context context;

    /**
     * Any audio still buffered is dropped here, because the map is replaced with a new one.
     */
    public static void init(Context context) {
        LogUtil.log("AudioSaver # init");
        streams = new HashMap<String, OutputStream>();
        FileOperator.createDirectory(rootDir, true, false);
        loadFileNumber(context);
    }

    private static void loadFileNumber(Context context) {
        if (context == null) {
            throw new NullPointerException("empty context");
        }
        AudioSaver.context = context;
        // It only loads while the value is still 0, so a second init in the same process keeps the
        // in-memory count instead of rereading the preferences.
        if (currentNumber == 0) {
            currentNumber = context.getSharedPreferences("sogou_speech_audio_saver", Context.MODE_PRIVATE)
                    .getInt("sogou_speech_current_number", 0);
        }
        LogUtil.log("getCachedFileNumber:" + currentNumber);
    }

    /**
     * Each 16-bit sample becomes two bytes, which are appended to this tag's buffer. The first
     * call for a tag creates the buffer and the subDir directory under rootDir.
     */
    public static void storeData(String tag, String subDir, short[] audioBuffer) {
        if (TextUtils.isEmpty(tag)) {
            throw new IllegalArgumentException("AudioSaver # empty tag");
        }
        if (audioBuffer == null || audioBuffer.length == 0) {
            throw new IllegalArgumentException("AudioSaver # empty audio data");
        }
        ByteArrayOutputStream baos = null;
        if (!streams.containsKey(tag)) {
            String dir = rootDir + subDir + separator;
            FileOperator.createDirectory(dir, true, false);
            String path = dir + tag + "_" + currentNumber + ".pcm";
            baos = new ByteArrayOutputStream();
            streams.put(tag, baos);
        } else {
            baos = (ByteArrayOutputStream) streams.get(tag);
        }
        if (baos != null) {
            byte[] result = new byte[audioBuffer.length * 2];
            // Each short fills two bytes in the platform's native order, so 160 samples give 320
            // bytes.
            ByteBuffer.wrap(result).order(ByteOrder.nativeOrder()).asShortBuffer().put(audioBuffer);
            try {
                // OutputStream.write declares IOException, so the failure is only logged and the
                // samples are dropped.
                baos.write(result);
            } catch (IOException e1) {
                e1.printStackTrace();
                LogUtil.log("IOException :" + e1.getMessage());
            }
        }
    }

    /**
     * The bytes are appended unchanged, so the caller must already hold 16-bit PCM in native order
     * to match what release declares in the WAV header.
     */
    public static void storeData(String tag, String subDir, byte[] real) {
        if (TextUtils.isEmpty(tag)) {
            throw new IllegalArgumentException("AudioSaver # empty tag");
        }
        if (real == null || real.length == 0) {
            throw new IllegalArgumentException("AudioSaver # empty audio data");
        }
        ByteArrayOutputStream baos = null;
        if (!streams.containsKey(tag)) {
            String dir = rootDir + subDir + separator;
            FileOperator.createDirectory(dir, true, false);
            String path = dir + tag + "_" + currentNumber + ".pcm";
            baos = new ByteArrayOutputStream();
            streams.put(tag, baos);
        } else {
            baos = (ByteArrayOutputStream) streams.get(tag);
        }
        if (baos != null) {
            try {
                baos.write(real);
            } catch (IOException e1) {
                e1.printStackTrace();
                LogUtil.log("IOException :" + e1.getMessage());
            }
        }
    }

    public static void release() {
        if (context != null) {
            // The number is raised before any file is written. A stored 4 becomes 5, so this
            // session's files end in _5.wav. commit writes to preferences at once.
            context.getSharedPreferences("sogou_speech_audio_saver", Context.MODE_PRIVATE).edit()
                    .putInt("sogou_speech_current_number", ++currentNumber).commit();
        }
        for (String tag : streams.keySet()) {
            // Each WAV file goes into a directory named after its tag, directly under rootDir.
            String dir = rootDir + tag + separator;
            FileOperator.createDirectory(dir, true, false);
            String path = dir + tag + "_" + currentNumber + ".wav";
            LogUtil.log("file store path:" + path);
            try {
                FileOutputStream outputStream = new FileOutputStream(new File(path));
                ByteArrayOutputStream baos = (ByteArrayOutputStream) streams.get(tag);
                if (baos != null) {
                    byte[] outputData = baos.toByteArray();
                    WavUtil.constructWav(outputStream, ByteOrder.nativeOrder(), outputData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        streams.clear();
    }
}
