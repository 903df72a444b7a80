/*
 * Sends log messages to Logger under one fixed tag, but only while the debug flag is on; empty or
 * null messages are dropped. printLog sets the flag, and when it turns the flag on it also
 * registers a console printer and a file printer with Logger. The filter string is only stored and
 * returned here.
 */
package com.evrovan.speech.utils;

import android.text.TextUtils;

import com.evrovan.speech.utils.logging.ConsolePrinter;
import com.evrovan.speech.utils.logging.FilePrinter;
import com.evrovan.speech.utils.logging.Logger;

public class LogUtil {

    /**
     * Off by default, so nothing is logged until printLog(true) is called.
     */
    private static boolean debug = false;

    private static String filter = "-->";

    public static void log(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (debug) {
            Logger.withTag("Sogou Speech").log(message);
        }
    }

    public static void loge(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (debug) {
            Logger.withTag("Sogou Speech").error(message);
        }
    }

    public static void logw(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (debug) {
            Logger.withTag("Sogou Speech").warn(message);
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    public static String getFileter() {
        return filter;
    }

    private static void setDebug(boolean boo) {
        debug = boo;
    }

    /**
     * Passing false only clears the flag. Printers added by an earlier true call stay registered
     * with Logger, and another true call registers them again.
     */
    public static void printLog(boolean debug) {
        setDebug(debug);
        if (debug) {
            Logger.addPrinter(new ConsolePrinter());
            Logger.addPrinter(new FilePrinter());
        }
    }

    public static void setFileter(String filter) {
        LogUtil.filter = filter;
    }

}
