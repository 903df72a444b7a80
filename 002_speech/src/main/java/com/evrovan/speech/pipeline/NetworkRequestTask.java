/*
 * Sends one encoded audio packet to the recognition service by HTTP POST and turns the reply into
 * recognition results posted to the session's main handler. The absolute value of each task's
 * sequence number picks a slot in session.getAudioFrames(); a negative number marks the last
 * packet and stores its absolute value as the final frame number via setRetryCount. Replies can
 * arrive out of order, so a class-wide lock and the session's frame step let only the next
 * expected frame emit results. That task then also emits any later slots already parsed. Non-200
 * replies and I/O failures are retried a bounded number of times before message 7 reports an
 * error.
 */
package com.evrovan.speech.pipeline;

import android.os.Handler;
import android.os.Message;

import com.evrovan.speech.framework.MainProcess;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.utils.ErrorLogUploader;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.ResultParser;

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
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class NetworkRequestTask implements Runnable {
	private String imei;
	private String inputType;
	private String deviceTag;
	private String deviceModel;
	private String sessionType;

	private int sequenceNo;
	private int voiceLength;
	private byte[] voiceData;
	private String extraTag;
	private String extraInfo;

	private Handler handler;

	private MainProcess session;

	/**
	 * Filled from session.getSampleRate(); used as the delay before a resend and as the read
	 * timeout for packets with a non-negative sequence number.
	 */
	private int timeoutMs;

	private boolean isFinal;
	/**
	 * 1 marks a resend, which sleeps timeoutMs before sending.
	 */
	private int sendAgain;

	private String appId;
	private String authKey;
	private int modelType;

	public NetworkRequestTask() {
	};

	public NetworkRequestTask(String imei, String inputType, String deviceTag,
			String deviceModel, String sessionType, int sequenceNo,
			int voiceLength, String extraTag, String extraInfo,
			byte[] voiceData, boolean isFinal, MainProcess session,
			int sendAgain, String appId, String authKey, int modelType) {
		this.session = session;
		this.handler = session.getMainHandler();
		this.timeoutMs = session.getSampleRate();

		this.imei = imei;
		this.inputType = inputType;
		this.deviceTag = deviceTag;
		this.deviceModel = deviceModel;
		this.sessionType = sessionType;
		this.sequenceNo = sequenceNo;
		this.voiceLength = voiceLength;
		this.extraTag = extraTag;
		this.extraInfo = extraInfo;
		this.voiceData = voiceData;
		this.sendAgain = sendAgain;

		this.appId = appId;
		this.authKey = authKey;

		this.modelType = modelType;

		this.isFinal = isFinal;
	}

	/**
	 * Reads the whole stream in 2600-char chunks and closes the reader; the caller still closes
	 * the stream itself.
	 */
	private String readStream(InputStream in, String charset) throws IOException {
		StringBuilder sb = new StringBuilder();
		InputStreamReader isr = new InputStreamReader(in, charset);
		char[] buf = new char[2600];

		int nch;

		while ((nch = isr.read(buf)) != -1) {
			sb.append(buf, 0, nch);
		}
		isr.close();

		return sb.toString();

	}

	@Override
	public void run() {
		// A negative sequence number is the last packet. Its absolute value, e.g. 5 for -5, is
		// stored once as the final frame number, making slot 4 the last one.
		if (sequenceNo < 0 && session.getRetryCount() == 0) {
			session.setRetryCount(Math.abs(sequenceNo));
		}
		session.updateErrorCode(sequenceNo);
		// A negative voice length skips the request entirely after the bookkeeping above.
		if (voiceLength < 0) {
			return;
		}

		if (sendAgain == 1) {
			try {
				Thread.sleep(timeoutMs);
				// A non-zero state, such as the HTTP status recorded below by the last packet,
				// abandons the resend.
				if (session.getProcessingState() != 0) {
					return;
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				return;
			}
		}

		HttpURLConnection conn = null;
		DataOutputStream outStream = null;
		InputStream in = null;

		// Shared by the non-200 path and socket timeouts: together they allow three retries, four
		// attempts in all.
		int retryCounter = 0;
		// Other I/O errors get two retries, 500 ms apart, before error 13.
		int audioReadCounter = 0;

		URL targetUrl;
		// Retryable exceptions are caught and fall out of the try, so the request restarts from
		// here.
		while (true) {
		try {
			while (true) {
				int clearHistory = 1;
				int needSemanticsRes = 0;
				int packageVersion = 6010;
				String city = "北京市";
				double lat = 39.99;
				double lon = 116.33;
				String lastIntent = "";
				String hotWords = "";
				// Query values other than the sequence number, appid, IMEI, package name and model
				// type are fixed.
				String urlstr = String
						.format("http://speech-api.example?sequence_no=%d&appid=%s&imei_no=%s&clearHistory=%d&needSemanticsRes=%d&v=%d&city=%s&lat=%f&lon=%f&packageName=%s&lastIntent=%s&model=%d&awakeword=%s",
								sequenceNo, appId, imei, clearHistory,
								needSemanticsRes, packageVersion,
								URLEncoder.encode(city, "utf-8"), lat, lon,
								session.getPackageName(), lastIntent,
								modelType, URLEncoder.encode(hotWords, "utf-8"));

				LogUtil.log(String
						.format("post uri: %s&sendAgain=%d&retryCounter=%d&voiceLen=%d",
								urlstr, sendAgain, retryCounter,
								(voiceData == null) ? 0 : voiceData.length));
				targetUrl = new URL(urlstr);

				conn = openConnection(targetUrl, sequenceNo);

				outStream = new DataOutputStream(conn.getOutputStream());

				if (voiceData != null) {
					outStream.write(voiceData);
				}

				outStream.flush();
				outStream.close();

				int statusCode = conn.getResponseCode();

				// Only the last packet records its status, which resend tasks check after their
				// delay.
				if (sequenceNo < 0)
					session.setProcessingState(statusCode);

				if (statusCode == HttpURLConnection.HTTP_OK) {
					// A final-flagged request returns without reading the body; with a non-zero
					// sequence number it also clears auto retry and posts error 6.
					if (isFinal) {
						if (sequenceNo != 0) {
							session.setAutoRetry(false);
							sendError(6);
						}
						return;
					}

					in = conn.getInputStream();

					String tmpECContent = readStream(in, "utf-8");
					LogUtil.log("sn:" + sequenceNo + ",replycontent:"
							+ tmpECContent);

					in.close();
					conn.disconnect();

					ResultParser[] sogouRecognizerResults = session
							.getAudioFrames();

					// Slot index from the sequence number: -3 and 3 both map to slot 2. Sequence
					// number 0 skips parsing.
					int id = Math.abs(sequenceNo) - 1;

					// -65: the frame is still waiting for its result
					if (sequenceNo != 0 && sogouRecognizerResults[id].getStatus() == -65) {
						sogouRecognizerResults[id].parse(tmpECContent);
						if (sogouRecognizerResults[id].getStatus() < 0) { // error
							LogUtil.log(String
									.format(Locale.getDefault(),"sn:%d,tmpECContent[%d].getDecodeStatus():%d, sendErrorMsg(CoreControl.ERROR_SERVER);",
												sequenceNo,
												id,
												sogouRecognizerResults[id].getStatus()));
							sendError(4);
							return;
						}

						// Serializes result emission across request threads. Example: replies for
						// frames 1 and 3 arrive before frame 2. Frame 1 emits and sets step 2.
						// Frame 3 finds step 2 and returns. Frame 2 then emits slot 1 and, since
						// slot 2 is already parsed, slot 2 too, leaving step 4.
						synchronized (NetworkRequestTask.class) {
							// 当上一条语音请求已经更新了mProcessingStep后，才开始读当前请求的结果
							if (id + 1 != session.getFrameStep())
								return;

							do {

								int stopPacket = session.getRetryCount();
								boolean isPaused = session.isPaused();

								// Reaching the final slot ends output: full results go as message
								// 6, otherwise status 7 if paused or error 7, and no later slot is
								// examined.
								if ((stopPacket > 0) && (id == stopPacket - 1)) {
									if (sogouRecognizerResults[id].getStatus() > 1
											&& sogouRecognizerResults[id]
													.getAmount() > 0) {
										sendResult(
												sogouRecognizerResults[id]
														.getResults(),
												6);

										uploadErrorLog();
									} else if (isPaused) {
										sendStatus(7);
									} else {
										sendError(7);
									}

									return;
								}

								// Intermediate slots with results are sent as message 9 and mark
								// the session paused.
								if (sogouRecognizerResults[id].getStatus() > 1
										&& sogouRecognizerResults[id]
												.getAmount() > 0) {

									if (!session.isPaused())
										session.setPaused(true);

									sendResult(
											sogouRecognizerResults[id]
													.getResults(),
											9);
								}

								id++;
								// The frame step points one past the slot just handled, which
								// equals the next sequence number expected.
								session.setFrameStep(id + 1);

							} while (id < session.getMaxFrames()
									&& (sogouRecognizerResults[id].getStatus() != -65));
						}

					}

					return;
				}

				// Reached only for non-200 replies. After the fourth failure, non-final packets
				// post message 7 with arg1 2 and log the status.
				if (retryCounter >= 3) {
					if (!isFinal && handler != null && session != null && session.isReady()) {
						Message message = handler.obtainMessage(7);
						message.arg1 = 2;
						CommonUtils.writeErrorLog(
								CommonUtils.sNetworkAudioErrFilePath,
								message.arg1, imei, sessionType, sequenceNo,
								"status code:"
										+ statusCode
										+ " and send again over "
										+ 3
										+ "times");
						message.sendToTarget();

					}
					return;
				}

				retryCounter++;

				conn.disconnect();
			}
		}catch (MalformedURLException e) {
			e.printStackTrace();
            sendError(4);
			LogUtil.loge("sn:" + sequenceNo + ",MalformedURLException, "
					+ "sendErrorMsg(CoreControl.ERROR_SERVER), e:"
					+ e.getMessage());
			return;
		} catch (SocketTimeoutException e) {
			// Timeouts reuse retryCounter, so timeouts and bad statuses share one budget of three
			// retries.
			if (retryCounter >= 3) {
				e.printStackTrace();
				sendError(1);
				CommonUtils.writeErrorLog(
						CommonUtils.sNetworkAudioErrFilePath,
						1, imei, sessionType,
						sequenceNo, e);
				return;
			} else {
				retryCounter++;
			}
		} catch (ProtocolException e) {
			e.printStackTrace();
			sendError(12);
			CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
					12, imei, sessionType,
					sequenceNo, e);
			return;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			sendError(4); // server error
			LogUtil.log("sn:" + sequenceNo
					+ ",UnsupportedEncodingException,"
					+ "sendErrorMsg(CoreControl.ERROR_SERVER),e:"
					+ e.getMessage());
			return;
		} catch (ConnectException e) {
			e.printStackTrace();
			sendError(14);
			CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
					14, imei, sessionType,
					sequenceNo, e);
			return;
		} catch (IOException e) {
			// ConnectException, SocketTimeoutException, ProtocolException, MalformedURLException
			// and UnsupportedEncodingException are caught above, so this handles only the
			// remaining I/O errors.
			if (audioReadCounter >= 2) {
				e.printStackTrace();
				sendError(13);
				CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
						13, imei, sessionType,
						sequenceNo, e);
				return;
			} else {
				audioReadCounter++;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtil.log("sn:" + sequenceNo + ",JSONException,"
					+ "sendErrorMsg(CoreControl.ERROR_SERVER);" + "e:"
					+ e.getMessage());
			sendError(4);
			return;

		} catch (NumberFormatException e) {
			e.printStackTrace();
			LogUtil.log("sn:" + sequenceNo + ",NumberFormatException,"
					+ "sendErrorMsg(CoreControl.ERROR_SERVER),e:"
					+ e.getMessage());
			sendError(4);
			return;

		}
		}
	}

	private void sendError(int errorCode) {
		if (handler != null && session != null && session.isReady()) {
			Message message = handler.obtainMessage(7);
			message.arg1 = errorCode;
			message.sendToTarget();
		}
	}

	/**
	 * Opens and connects a POST connection; the caller writes the request body afterwards.
	 */
	private HttpURLConnection openConnection(URL url, int id) throws IOException {
		HttpURLConnection connection = null;
		connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);

		connection.setRequestMethod("POST");

		connection.setConnectTimeout(20000);


		// The last packet (negative id) waits a fixed 20 s for the reply; others use timeoutMs.
		if (id < 0)
			connection.setReadTimeout(20000);
		else
			connection.setReadTimeout(timeoutMs);

		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);

		connection.addRequestProperty("Accept-Charset", "GBK");
		// S-COOKIE
		String originalCookie = "id=" + appId + "&key=" + authKey + "&in="
				+ imei + "&st=" + sessionType + "&sn=" + id + "&rt="
				+ 2 + "&vl=" + voiceLength + "&nt=" + "wifi"
				+ "&c=" + 1 + "&v=" + 6010 + "&province="
				+ URLEncoder.encode("北京市") + "&city="
				+ URLEncoder.encode("北京市");
		// The plain cookie joins app id, key, IMEI, session type, sequence number and voice length
		// with fixed values; only the form returned by session.getEncryptedString is sent.
		connection.addRequestProperty("S-COOKIE",
				session.getEncryptedString(originalCookie));

		connection.connect();

		return connection;
	}

	private void sendStatus(int status) {
		if (handler != null && session != null && session.isReady()) {
			Message message = handler.obtainMessage(10);
			message.arg1 = status;
			message.sendToTarget();
		}
	}

	/**
	 * what selects the message: 6 for the final result, 9 for an intermediate one.
	 */
	private void sendResult(List<List<String>> result, int what) {
		if (handler != null && session != null && session.isReady()) {
			Message message = handler.obtainMessage(what);
			message.obj = result;
			message.sendToTarget();
		}
	}

	private void uploadErrorLog() {
		// The value from session.getHotwords() is compared with "wifi". The log is uploaded on a
		// new thread only then, and only once the file reaches 10240 bytes.
		String networkType = session.getHotwords();
		long fileSize = CommonUtils
				.getFileSize(CommonUtils.sNetworkAudioErrFilePath);
		if (networkType.equals("wifi") && fileSize >= (10 * 1024)) {
			Thread thread = new Thread(new ErrorLogUploader(
					CommonUtils.sNetworkAudioErrFilePath, session));
			thread.start();
		}
	}
}
