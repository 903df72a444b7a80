/*
 * Posts the start of a saved speech-error log file to a fixed HTTP endpoint and deletes the file
 * once the server answers 200. run checks the file, opens the connection through
 * openUploadConnection, streams the bytes and reads the response code. openUploadConnection has
 * the RecognitionTask encrypt its device key before reading it into a request header. Each I/O
 * failure is printed and ends the run, leaving the file in place.
 */
package com.evrovan.speech.utils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import com.evrovan.speech.framework.RecognitionTask;

/**
 * 上传语音识别出错的语音日志文件
 */
public class ErrorLogUploader implements Runnable {
    
    private RecognitionTask clientSpeechEngineSession;
    
    /**
     * 出错的日志文件路径
     */
    private String errLogFilePath;
    
    /**
     * 上传接口URL
     */
    private static final String uploadErrorLogUrl = "http://speech.example/index.cgi?cmd=na_err";
    
    private static final int timeOut = 20000;
    
    /**
     * Upload cap: with a 30000-byte file read in full 1024-byte chunks, twenty chunks send 20480
     * bytes, and the 21st, reaching 21504, stops the loop without being written.
     */
    private static final int MAX_FILE_SIZE = 20480;
    
    public ErrorLogUploader(String errLogFilePath, RecognitionTask clientSpeechEngineSession) {
        super();
        this.errLogFilePath = errLogFilePath;
        this.clientSpeechEngineSession = clientSpeechEngineSession;
    }

    @Override
    public void run() {
        BufferedInputStream bis = null;
        HttpURLConnection conn = null;
        try {
            File errLogFile = new File(errLogFilePath);
            if (!errLogFile.exists()) { //出错的日志文件不存在
                return;
            }
            
            long length = errLogFile.length();
            // Files under 10 KB are neither sent nor deleted.
            if (length < 10 * 1024) {
                return;
            }
            
            bis = new BufferedInputStream(new FileInputStream(errLogFilePath));
            URL url = new URL(uploadErrorLogUrl);
            conn = openUploadConnection(url);
            DataOutputStream conOutputStream = new DataOutputStream(conn.getOutputStream());
            
            byte[] buffer = new byte[1024];
            int bytesRead = -1;
            int dataLen = 0;
            while ((bytesRead = bis.read(buffer)) != -1) { 
                dataLen += bytesRead;
                if (dataLen > MAX_FILE_SIZE) { //最多上传MAX_FILE_SIZE字节
                    break;
                }
                conOutputStream.write(buffer, 0, bytesRead);
            }
            
            conOutputStream.flush();
            conOutputStream.close();
            
            // Reading the response code completes the request; any code other than 200 leaves the
            // file on disk.
            int responseCode = conn.getResponseCode();
            conn.disconnect();
            
            if (responseCode != 200) {
                bis.close();
                return;
            }
            
            FileOperator.deleteFile(errLogFilePath);
            bis.close();
       } catch (FileNotFoundException e) {
           e.printStackTrace();
           return;
       } catch (MalformedURLException e) {
           e.printStackTrace();
       } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
            try {
                if (bis != null) bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    private HttpURLConnection openUploadConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(timeOut);
        conn.setReadTimeout(timeOut);
        conn.setUseCaches(false);
        // Redirects are not followed, so a redirect answer counts as non-200 and the file is kept.
        conn.setInstanceFollowRedirects(false);

        conn.addRequestProperty("Accept-Charset", "GBK");
        conn.addRequestProperty("Accept-Encoding", "identity");

        // The key must be encrypted before getEncryptedKey is read for the S-COOKIE header.
        clientSpeechEngineSession.encryptDeviceKey();
        conn.addRequestProperty("S-COOKIE", clientSpeechEngineSession.getEncryptedKey());
        // The connection opens here, before run obtains its output stream for the request body.
        conn.connect();

        return conn;
    }
}
