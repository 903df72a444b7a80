/*
 * Receives final and partial result lists, an error code, and a quiet exit that carries a time
 * value.
 */
package com.evrovan.speech.listener;

import java.util.List;

// 语音识别监听器
public interface RecognizerListener {
	void onResults(List<List<String>> results);	// 识别结果
	void onPartResults(List<List<String>> results);	// 部分识别结果
	void onError(int errorCode);					// 异常错误
	void onQuitQuietly(int mTime);					// 安静退出
}
