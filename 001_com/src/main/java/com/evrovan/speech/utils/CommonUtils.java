/*
 * Keeps the path of an append-only error log and writes one timestamped line per network or audio
 * error to it. writeErrorLog takes the path as an argument and returns at once when it is null.
 * Callers that pass sNetworkAudioErrFilePath therefore write nothing until
 * setDirPathForNetworkAudioErrFile has been given a writable folder.
 */
package com.evrovan.speech.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 网络与音频错误日志：每个错误追加一行到日志文件
 */
public class CommonUtils {

	/**
	 * Path of the error log file; null until a usable folder has been given.
	 */
	public static String sNetworkAudioErrFilePath = null;

	/**
	 * A null or empty folder leaves the path unchanged. So does a folder that still is not a
	 * writable directory after createDirectory, which is called here without reset or chmod.
	 */
	public static void setDirPathForNetworkAudioErrFile(String dirPath, String packageName) {
		if (dirPath == null || dirPath.length() == 0) {
			return;
		}
		FileOperator.createDirectory(dirPath, false, false);
		File dir = new File(dirPath);
		if (dir.isDirectory() && dir.canWrite()) {
			// The file name is the package name plus a fixed suffix; for example, "com.x" gives
			// com.x_network_audio_err.log inside dirPath.
			sNetworkAudioErrFilePath = new File(dir, packageName + "_network_audio_err.log").getPath();
		}
	}

	public static void writeErrorLog(String path, int errorCode, String deviceId, String startTime,
			int sequenceNo, String message) {
		if (path == null) {
			return;
		}
		String line = System.currentTimeMillis() + " err=" + errorCode + " id=" + deviceId + " start_time="
				+ startTime + " sequence_no=" + sequenceNo + " " + message + "\n";
		// Append mode keeps earlier lines. An IOException only prints its trace, so a failed write
		// is dropped.
		try (FileWriter writer = new FileWriter(path, true)) {
			writer.write(line);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeErrorLog(String path, int errorCode, String deviceId, String startTime,
			int sequenceNo, Exception e) {
		writeErrorLog(path, errorCode, deviceId, startTime, sequenceNo, String.valueOf(e));
	}

	public static long getFileSize(String path) {
		// A null path gives 0, and File.length also gives 0 for a file that does not exist.
		return path == null ? 0 : new File(path).length();
	}
}
