/*
 * Loads a native library once at class initialization, then hands out one lazily created shared
 * instance whose native method encrypts a source byte array into a destination array and returns
 * an int.
 */
package com.sohu.inputmethod.voice.encrypt;

public class EncryptIMEInterface {

    private static EncryptIMEInterface eInterface = null;
    private int eNativeContext;

    private static final String TAG = "Encrypt";

    private static final boolean DEBUG = false;

    static {
        load();
        ELOGD("encrypt loaded");
    }

    private EncryptIMEInterface() {
    }

    private static void load() {
        try {
            System.loadLibrary("encrypt_sogou_v00");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static EncryptIMEInterface getInterface() {
        if (eInterface == null) {
            eInterface = new EncryptIMEInterface();
        }
        return eInterface;
    }

    public native int encryptSource(byte[] src, byte[] dst);

    public void destroy() {
        // Clears only the cached reference, so the next getInterface call builds a fresh instance.
        eInterface = null;
    }

    private static void ELOGD(String content) {
    }

}
