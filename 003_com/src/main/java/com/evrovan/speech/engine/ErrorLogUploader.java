/*
 * Uploads a local error log in a single HTTP POST when run on a worker. run skips files that are
 * missing or under 10240 bytes. It sends at most the first 20480 bytes through the connection
 * built by openUploadConnection, and it deletes the file only after an HTTP 200 response. The
 * session supplies the device id and encrypts the S-COOKIE header.
 */
package com.evrovan.speech.engine;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import com.evrovan.speech.recognition.RecognitionWorker;
import com.evrovan.speech.utils.FileOperator;

public class ErrorLogUploader implements Runnable {	
	private String filePath = null;
	private RecognitionWorker session = null;
	
	public ErrorLogUploader(String filePath, RecognitionWorker session) {
		this.filePath = filePath;
		this.session = session;
	}
	@Override
	public void run() {
		BufferedInputStream fileInputStream = null;
		HttpURLConnection conn = null;
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				return;
			}
			if (file.length() < 10240L){
				return;
			}
			fileInputStream = new BufferedInputStream(new FileInputStream(filePath));
			conn = openUploadConnection(new URL("http://op.speech-service.example/index.cgi?cmd=na_err"));

			DataOutputStream os = new DataOutputStream(conn.getOutputStream());

			int bytesRead;  	
			byte[] buffer = new byte[1024];
			int sentLen=0, totalLen= 20480;
			while ((bytesRead = fileInputStream.read(buffer)) != -1) {
				sentLen += bytesRead;
				// sentLen is counted before writing, so the read that crosses 20480 is dropped
				// whole: with full 1024-byte reads, twenty are sent and the twenty-first breaks
				// the loop.
				if (sentLen > totalLen) {
					break;
				}
				os.write(buffer, 0, bytesRead);
			}
			
			os.flush();
			os.close();
	
			int responseCode = conn.getResponseCode();
			conn.disconnect();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				fileInputStream.close();
				return;
			}
			
			FileOperator.deleteFile(filePath);
	    	fileInputStream.close();	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {	
			e.printStackTrace();
		} catch (IOException e) {		
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early returns and exceptions, and repeats the
			// disconnect and close when they already happened above.
			if (conn != null) conn.disconnect();
			try {
				if (fileInputStream != null) fileInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private String buildRequestId() {
    	String timeStr = String.valueOf(System.currentTimeMillis());
    	// Appends an unpadded random number from 0 to 9999 to the millisecond time, so 123 and 45
    	// give 12345.
    	int randInt = (int) (Math.random()* 10000);
		return timeStr + String.valueOf(randInt);
	}
	
	/**
	 * 构建所有请求需要的基本信息
	 * @return
	 */
	private HttpURLConnection openUploadConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
		conn.setDoOutput(true);  
		conn.setDoInput(true);  
	    conn.setRequestMethod("POST");  
	    conn.setConnectTimeout(20000);  
	    conn.setReadTimeout(20000);
	    conn.setUseCaches(false);  
	    conn.setInstanceFollowRedirects(false);  
	    
        // 编码为GBK
        conn.addRequestProperty("Accept-Charset", "GBK");
    	conn.addRequestProperty("Accept-Encoding", "identity");
    	String requestId = buildRequestId();
 		String scookieSource = "v=1003&in=" + session.getDeviceId() + "&ri=" + requestId;
 		
 		// 加密
 		session.encryptParams(scookieSource);
 		conn.addRequestProperty("S-COOKIE", session.getEncryptedParams());
 		
	    conn.connect();
	    
	    return conn;
	}	
}
