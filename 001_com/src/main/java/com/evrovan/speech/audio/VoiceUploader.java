/*
 * Uploads one audio packet per instance as an HTTP POST: metadata goes in the query string, and
 * the raw bytes follow a voice_content= prefix in the body. Instances run on separate threads and
 * share the session: its packet counters, its state and an array of frame parsers indexed by
 * packet number. A 200 response is parsed into its frame slot. Then, under a class-wide lock,
 * results are delivered to the handler in packet order: message 9 for partial results, and message
 * 6, notice 10 or an error for the last packet. Non-200 responses and I/O failures are retried a
 * few times before message 7 reports an error.
 */
package com.evrovan.speech.audio;

import android.os.Handler;
import android.os.Message;

import com.evrovan.speech.framework.CoreControl;
import com.evrovan.speech.framework.RecognitionTask;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.utils.ErrorLogUploader;
import com.evrovan.speech.utils.ResponseParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;

public class VoiceUploader implements Runnable {
	private String imei;
	private String typeNo;
	private String area;
	private String baseNo;
	private String startTime;
	private int sequenceNo;
	private int voiceLength;
	private String resultAmount;
	private String cancelFlag;
	private byte[] audioData;
	private Handler handler; /** 触发主线程下消息机制*/
	private int timeout;
	private int retryMode;
	private boolean isLast;
	private RecognitionTask session;
	
	public VoiceUploader() {}
	
	/**
	 *  构造函数
	 */
	public VoiceUploader(String imei, String typeNo, String area, String baseNo,
			String startTime, int sequenceNo, int voiceLength,
			String resultAmount, String cancelFlag, byte[] audioData,
			boolean isLastFlag, RecognitionTask rt, int retryMode) {
		this.session = rt;
		this.handler = session.getMainHandler();
		this.timeout = session.getTimeoutMs();
		this.imei = imei; // 客户端设备标识
		this.typeNo = typeNo;
		this.area = area;
		this.baseNo = baseNo;
		this.startTime = startTime; // 用户语音传输的开始时间
		this.sequenceNo = sequenceNo; // 当前语音流的序列号，最后一帧为负数
		this.voiceLength = voiceLength;
		this.resultAmount = resultAmount; // 返回结果的数量
		this.cancelFlag = cancelFlag;
		this.audioData = audioData; // 语音数据流
		this.retryMode = retryMode; // 是否采用重发模式
		this.isLast = isLastFlag; 
	}

	public void run() {
		HttpURLConnection conn; 
		InputStream inputStream; 
		URL url;
		int numConnRetried = 0;
		int numIOConnRetried = 0;
		int responseStatusCode = 0;
		String tmp; 

		// The first thread to see a negative (final) sequence number stores its magnitude as the
		// last packet number; later threads leave it unchanged.
		if (sequenceNo < 0 && session.getLastPacketNo() == 0) {
			session.setLastPacketNo(Math.abs(sequenceNo));
		}
		session.setHighestSequenceNo(this.sequenceNo);

		// A negative voice length ends the run after the sequence bookkeeping above, without
		// sending any request.
		if (this.voiceLength < 0) return;

		if (retryMode == 1) { // 重试模式： 延时后再继续音频数据帧的上传
			try {
				// The pause is the session timeout in milliseconds; the upload is dropped if the
				// session state changed in the meantime, which happens once the final packet's
				// HTTP status is stored below.
				Thread.sleep(timeout);
				// 会话状态不为0时停止上传
				if (session.getSessionState() != 0) return;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}

		while (true) {
			try {
				/***
				 * 请求连接中的相关参数设置
				 */
				tmp = "imei_no=" + this.imei + "&type_no="
						+ this.typeNo + "&area=" + this.area
						+ "&base_no=" + this.baseNo + "&start_time="
						+ this.startTime + "&sequence_no=" + this.sequenceNo
						+ "&voice_length=" + this.voiceLength
						+ "&result_amount=" + this.resultAmount + "&cancel="
						+ this.cancelFlag + "&v=" + session.getFrequency()
						+ "&net_type=" + session.getNetworkType() 
						+ "&f=" + session.getDeviceIdFallback() + "&package_name=" + session.getPackageName()
						+ "&input_type=0&action_type=0";
				// Only the final packet carries the stream id as stop_flag.
				if (sequenceNo < 0) {
					tmp +="&stop_flag=" + session.getStreamId();
				}
				
				url = new URL("http://speech-api.example/index.cgi?" + tmp);
				conn = openConnection(url, sequenceNo);

				// The body is the literal prefix voice_content= followed by the raw audio bytes,
				// with no encoding; a null payload sends the prefix alone.
				DataOutputStream writer = new DataOutputStream(
						conn.getOutputStream());
				writer.writeBytes("voice_content=");

				if (audioData != null) writer.write(audioData);

				writer.flush();
				writer.close();

				// 返回信息
				responseStatusCode = conn.getResponseCode();
				// The final packet's HTTP status becomes the session state, so delayed retry-mode
				// uploads stop after it.
				if (sequenceNo < 0) {
					session.setSessionState(responseStatusCode);
				}
				
				if (responseStatusCode == HttpURLConnection.HTTP_OK) {
					// For a packet flagged as last, a 200 is not parsed: a nonzero sequence number
					// turns retry-on-timeout off and reports ERROR_SPEECH_TIMEOUT, and the thread
					// ends.
					if (isLast) {
						if (sequenceNo != 0) {
							session.setRetryOnTimeout(false);
							sendErrorCode(CoreControl.ERROR_SPEECH_TIMEOUT);
						}
						return;
					} else {
						inputStream = conn.getInputStream();
						// Decoded as GBK, the charset named in the Accept-Charset header.
						String response = readStream(inputStream, "GBK");
						inputStream.close();
						conn.disconnect();
						ResponseParser[] frameBuffers = session.getFrameBuffers();
						// Slots are indexed by |sequenceNo| - 1, so the final packet -5 and a
						// packet 5 would share slot 4.
						int index = Math.abs(sequenceNo) - 1;
						// 状态 -65 表示该帧仍在等待结果
						if (sequenceNo != 0 && (sequenceNo == 0 || frameBuffers[index].getStatus() == -65)) {
							frameBuffers[index].parse(response);
							// A negative status after parsing means the server rejected the frame,
							// which is reported as a server error.
							if (frameBuffers[index].getStatus() < 0) {
								sendErrorCode(CoreControl.ERROR_SERVER);
								break;
							}
							
							else {
								// The class lock is shared by every uploader thread, so only one
								// thread at a time delivers results and moves nextPacketDue.
								synchronized (VoiceUploader.class) {
									// Only the thread whose packet is next due delivers, then it
									// walks on through frames that other threads have already
									// parsed. Example: packets 2 and 3 finish first and wait; when
									// packet 1 arrives with nextPacketDue at 1, the loop sends 1,
									// 2 and 3 and leaves nextPacketDue at 4.
									if (index + 1 == session.getNextPacketDue()) {
										do {
											int lastPacketNo = session.getLastPacketNo();
											boolean partResultsSent = session.isPartResultsSent();
											// At the last packet: final results go out as message
											// 6 and the error log may be uploaded; with no final
											// results but earlier partial ones, notice 10 with arg
											// 7 is sent; with neither, ERROR_NO_MATCH. Delivery
											// stops there.
											if (lastPacketNo > 0 && index == lastPacketNo - 1) {
												if (frameBuffers[index].getStatus() > 1 && frameBuffers[index].getAmount() > 0) {
													sendResult(frameBuffers[index].getResults(), 6);
													uploadErrorLog();
												} else if (partResultsSent) {
													sendNotice(7);
												} else {
													sendErrorCode(CoreControl.ERROR_NO_MATCH);
												}
												break;
											}
											// A non-final frame with results is sent as partial
											// results (message 9), and the session records that
											// partials were delivered.
											if (frameBuffers[index].getStatus() > 1 && frameBuffers[index].getAmount() > 0) {
												if (!session.isPartResultsSent()) {
													session.setPartResultsSent(true);
												}
												sendResult(frameBuffers[index].getResults(), 9);
											}
											// nextPacketDue is one-based, so after slot index it
											// becomes index + 2.
											session.setNextPacketDue(index + 1 + 1);
											index++;
										} while (index < session.getFrameLimit() && frameBuffers[index].getStatus() != -65);
									} 
								}
							}
						}
						// Any 200 response for a non-last packet ends the loop, whether or not its
						// result could be delivered yet.
						break;
					}
				} else {
					// A non-200 status resends the whole request until retryOrFail gives up by
					// returning -1.
					numConnRetried = retryOrFail(conn, numConnRetried, isLast, responseStatusCode);
					if (numConnRetried >= 0) {
						continue;
					}
					return;
				}
			} catch (MalformedURLException e) {
				// The URL is the same on each pass, so a malformed one is reported at once as a
				// server error.
				e.printStackTrace();
				sendErrorCode(CoreControl.ERROR_SERVER);
				break;
			} catch (SocketTimeoutException e) {
				// Socket timeouts share numConnRetried with non-200 retries, so the two together
				// allow at most three resends.
				if (numConnRetried < 3) {
					numConnRetried++;
					continue;
				}
				e.printStackTrace();
				sendErrorCode(CoreControl.ERROR_NETWORK_TIMEOUT);
				CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
						CoreControl.ERROR_NETWORK_TIMEOUT, imei, startTime,
						sequenceNo, e);
				return;
			} catch (ProtocolException e) {
				e.printStackTrace();
				sendErrorCode(CoreControl.ERROR_NETWORK_PROTOCOL);
				CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
						CoreControl.ERROR_NETWORK_PROTOCOL, imei, startTime,
						sequenceNo, e);
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				sendErrorCode(CoreControl.ERROR_SERVER);
				break;
			} catch (ConnectException e) {
				e.printStackTrace();
				sendErrorCode(CoreControl.ERROR_NETWORK_CONN);
				CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
						CoreControl.ERROR_NETWORK_CONN, imei, startTime,
						sequenceNo, e);
				return;
			} catch (IOException e) {
				// Other I/O failures are retried twice with a 500 ms pause, and the third reports
				// ERROR_NETWORK_IO. The more specific IOException subclasses are caught above, so
				// they never reach this branch.
				if (numIOConnRetried >= 2) {
					e.printStackTrace();
					sendErrorCode(CoreControl.ERROR_NETWORK_IO);
					CommonUtils.writeErrorLog(
							CommonUtils.sNetworkAudioErrFilePath,
							CoreControl.ERROR_NETWORK_IO, imei, startTime,
							sequenceNo, e);
					return;
				}
				numIOConnRetried++;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					return;
				}
			} catch (JSONException e) {
				// Malformed JSON from the frame parser is reported as a server error, with no
				// retry.
				e.printStackTrace();
				sendErrorCode(CoreControl.ERROR_SERVER);
				break;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				sendErrorCode(CoreControl.ERROR_SERVER);
				break;
			}
		}

	}
	

	/**
	 * 处理非200的响应：未超过重试次数时断开连接并计数，否则上报发送失败
	 * @return 新的重试次数；重试次数用尽时返回 -1
	 */
	private int retryOrFail(HttpURLConnection conn, int numConnRetried,
			boolean isLast, int responseStatusCode) {
		// Once three resends have been made, a non-last packet reports ERROR_NETWORK_STATUS_CODE
		// and logs the status, while a last packet fails silently; either way the result is -1.
		// Below three, the connection is dropped and the count rises by one (0 → 1), allowing four
		// attempts in all.
		int httpStatusCode;
		Message msgSend;
		httpStatusCode = responseStatusCode;
		if (numConnRetried >= 3) {
			if (!isLast && handler != null && session != null && session.isAlive()) {
				msgSend = handler
						.obtainMessage(7);
				msgSend.arg1 = CoreControl.ERROR_NETWORK_STATUS_CODE;
				CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath, msgSend.arg1,
						imei, startTime, sequenceNo,
						"status code:" + httpStatusCode
								+ " and send again over "
								+ 3 + "times");
				msgSend.sendToTarget();
			}
			return -1;
		} else {
			conn.disconnect();
			numConnRetried++;
		}
		return numConnRetried;
	}

	/**
	 * @param typeId
	 */
	private void sendErrorCode(int typeId) {
		// Posts message 7 with the error in arg1, only while the session is alive.
		if (handler != null && session != null && session.isAlive()) {
			Message msg = handler
					.obtainMessage(7);
			msg.arg1 = typeId;
			msg.sendToTarget();
		}
	}

	/**
	 * @param url
	 * @param sequenceNum
	 * @return
	 */
	private HttpURLConnection openConnection(URL url, int sequenceNum) throws IOException {
		// Connects before returning, so the caller can write the body at once. The final packet
		// gets a fixed 20-second read timeout, and the others use the session timeout. Redirects
		// are not followed, and the device key is encrypted again for every request and sent in
		// the S-COOKIE header.
		HttpURLConnection conn;
		conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(20000);
		if (sequenceNum < 0) {
			conn.setReadTimeout(20000);
		} else {
			conn.setReadTimeout(timeout);
		}

		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);
		conn.addRequestProperty("Accept-Charset", "GBK");
		conn.addRequestProperty("Accept-Encoding", "identity");
		session.encryptDeviceKey();
		conn.addRequestProperty("S-COOKIE", session.getEncryptedKey());
		conn.connect();
		return conn;
	}

	/**
	 * @param typeId
	 */
	private void sendNotice(int typeId) {
		// Posts message 10 with the notice code in arg1; run() uses it for a last packet with no
		// final results after partial ones.
		if (handler != null && session != null && session.isAlive()) {
			Message msg = handler.obtainMessage(10);
			msg.arg1 = typeId;
			msg.sendToTarget();
		}
	}

	
	private void sendResult(List<List<String>> results, int msgType) {
		// The result lists go in obj; in this class msgType 6 marks final results and 9 partial
		// ones.
		if (handler != null && session != null && session.isAlive()) {
			Message msg = handler.obtainMessage(msgType);
			msg.obj = results;
			msg.sendToTarget();
		}
	}

	private void uploadErrorLog() {
		final String errLogPath;
		String network;
		network = session.getNetworkType();
		// Uploads only over wifi once the log file has reached 10240 bytes; the upload runs on its
		// own thread, so this uploader is not held up.
		long length = CommonUtils.getFileSize(CommonUtils.sNetworkAudioErrFilePath);
		
		errLogPath = CommonUtils.sNetworkAudioErrFilePath;
		if (network.equals("wifi") && length >= 10240) {
			new Thread(new ErrorLogUploader(errLogPath, session)).start();
		}
	}

	private String readStream(InputStream inputStream, String enc) throws IOException {
		// Reads 2600-character chunks until end of stream, then closes the reader, which also
		// closes the underlying stream.
		StringBuilder sb = new StringBuilder();
		InputStreamReader reader = new InputStreamReader(inputStream, enc);
		char[] buffer = new char[2600];
		int read;
		while ((read = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, read);
		}
		reader.close();
		return sb.toString();
	}
}
