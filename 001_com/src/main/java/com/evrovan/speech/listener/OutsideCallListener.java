/*
 * Callbacks that a speech recognizer reports through: partial and final results as lists of
 * candidate lists, raw audio chunks, volume, speech start and end (given as a file path or as
 * decoded bytes), errors and readiness.
 */
package com.evrovan.speech.listener;

import android.os.Bundle;

import java.util.List;

public interface OutsideCallListener {

	public void onPartResults(List<List<String>> results);// 获取部分识别结果

	public void onResults(List<List<String>> results);// 获取正常情况下的识别结果

	public void onBufferReceived(short[] buffer);// 获取一段音频

	public void onRmsChanged(float rmsdB);// 获取当前的音量

	public void onBeginningOfSpeech();// 说话头,开始一个新文本

	public void onEndOfSpeech(String file_path);// 说话尾

	public void onEndOfSpeech(byte[] decoded_audio);// 说话尾

	public void onQuitQuietly(int count);

	public void onError(int error);// 出错

	public void onReadyForSpeech(Bundle params);// 准备就绪

}
