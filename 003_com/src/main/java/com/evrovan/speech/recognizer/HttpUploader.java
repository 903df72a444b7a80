/*
 * Uploads one audio segment to the speech service as an HTTP POST and reports the outcome to the
 * session's handler. run retries non-200 replies and read timeouts up to three extra times, and
 * retries other I/O failures twice with a 500 ms pause; after that it reports an error code as a
 * what=7 message. A negative segment number marks the last segment: its number becomes the
 * session's last segment number and its HTTP code becomes the session status. Parsed replies go
 * into the session's result array, and a class-wide lock makes results leave in segment order,
 * with one upload sending every consecutive segment that already has results.
 */
package com.evrovan.speech.recognizer;

import android.os.Handler;
import android.os.Message;

import com.evrovan.speech.engine.ErrorLogUploader;
import com.evrovan.speech.engine.RecognizeResult;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.recognition.RecognitionWorker;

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

public class HttpUploader implements Runnable {
    private String appKey = "";
    private String appSecret = "";
    /**
     * Read timeout in ms, taken from the session; it is also the delay before a retry-mode upload
     * sends.
     */
    private int readTimeout;
    /**
     * When true, a 200 reply body is not read, and a non-200 failure after the last retry is not
     * reported.
     */
    private boolean skipResponse;
    private RecognitionWorker session;
    private Handler handler;
    /**
     * 1-based segment number, negative for the last segment, e.g. -3 for the third and final one.
     */
    private int segmentIndex;
    private byte[] payload;
    private int voiceLength;
    /**
     * Only the value 1 has an effect: it triggers the delayed, conditional send at the start of
     * run.
     */
    private int retryMode;
    private String deviceId;
    private String timestamp;

    public HttpUploader()
    {
    }
    public HttpUploader(String appKey, String appSecret, String deviceId, String timestamp, int sn, int voiceLength, byte[] sBuffer, boolean skipResult, RecognitionWorker session, int retry)
    {
        this.session = session;
        this.handler = session.getHandler();
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.readTimeout = session.getTimeoutMs();
        this.deviceId = deviceId;
        this.timestamp = timestamp;
        this.segmentIndex = sn;
        this.voiceLength = voiceLength;
        this.payload = sBuffer;
        this.retryMode = retry;

        this.skipResponse = skipResult;
    }

    /**
     * Decodes the whole stream with the given charset in chunks of up to 2600 chars until end of
     * stream, then closes the reader; an unknown charset name throws UnsupportedEncodingException,
     * which run reports as error 4.
     */
    private String readStream(InputStream in, String charset) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        InputStreamReader inReader = new InputStreamReader(in, charset);

        char[] r = new char[2600];
        int count = 0;
        while ((count = inReader.read(r)) != -1) {
            sb.append(r, 0, count);
        }
        inReader.close();
        return sb.toString();
    }

    @Override
    public void run() {

        // Non-200 replies and read timeouts share retryCount, which allows 3 retries (4 attempts);
        // retryCountIO counts other I/O failures separately. Their sum is sent to the server as
        // the retry number.
        int retryCount = 0;
        int retryCountIO = 0;
        int maxRetryCount = 3;
        int maxRetryCountIO = 2;

        InputStream inStream = null;

        // Only the first upload of the last segment records it; e.g. segment -3 sets lastSegmentNo
        // to 3, so the delivery loop treats slot 2 as the final one.
        if (this.segmentIndex < 0 && this.session.getLastSegmentNo() == 0) {
            this.session.setLastSegmentNo(Math.abs(this.segmentIndex));
        }

        // A negative voice length means nothing is sent at all.
        if(this.voiceLength < 0) {
            return;
        }

        // in retry mode wait first, and send only while the session status is still 0
        if(this.retryMode == 1) {
            try {
                Thread.sleep(this.readTimeout);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                return;
            }

            // The status stays 0 until something sets it, such as the last segment's upload
            // recording its HTTP code, so a delayed resend is dropped once that has happened.
            if(this.session.getStatus() != 0) {
                return;
            }
        }

        while (true)
        {
            try
            {
                URL url = new URL("http://speech.example/index.cgi");
                // openConnection already configures and connects; any checked exception it raises
                // reaches the catch clauses below unchanged through sneakyThrow.
                HttpURLConnection conn = openConnection(url, this.segmentIndex, retryCount + retryCountIO);
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                if(payload != null) {
                    out.write(payload);
                }
                out.flush();
                out.close();

                int status = conn.getResponseCode();
                // Only the last segment's response code becomes the session status, which
                // retry-mode uploads check before they send.
                if (this.segmentIndex < 0) {
                    this.session.setStatus(status);
                }
                if (status != HttpURLConnection.HTTP_OK)
                {
                    // A non-200 reply closes the connection and loops for a fresh request until
                    // the three retries are used up.
                    if (retryCount < maxRetryCount)
                    {
                        conn.disconnect();
                        retryCount++;
                    }
                    else
                    {
                        if (!skipResponse && this.handler != null && session != null
                                && session.isActive()) {
                            Message msgError = this.handler
                                    .obtainMessage(7);
                            msgError.arg1 = 2;
                            String errorMsg = "status code:" + status
                                    + " and send again over " + maxRetryCount
                                    + "times";
                            CommonUtils
                                    .writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
                                            msgError.arg1, this.deviceId,
                                            this.timestamp, this.segmentIndex,
                                            errorMsg);

                            msgError.sendToTarget();
                        }
                        break;
                    }
                }
                else
                {
                    // With skipResponse set, the 200 reply is not read and the loop simply ends.
                    if (!skipResponse) {
                        inStream = conn.getInputStream();
                        // The reply is decoded as GBK, which matches the Accept-Charset header
                        // sent with the request.
                        String jsonData = readStream(inStream, "GBK");
                        inStream.close();
                        inStream = null;
                        conn.disconnect();
                        conn = null;
                        RecognizeResult[] mRecognizeResult = session.getSegments();
                        // Segment numbers are 1-based and may be negative, so the absolute value
                        // minus one gives the array slot; e.g. -3 gives slot 2.
                        int index = Math.abs(this.segmentIndex);
                        index--;
                        if (this.segmentIndex == 0) {
                            return;
                        }
                        // -65: segment still waiting for its result
                        if ((this.segmentIndex == 0)
                                || (mRecognizeResult[index].getStatus() == -65)) {
                            // Parsed under the delivery lock, so no other upload delivers this
                            // segment while its status is set and its results are not yet.
                            synchronized (HttpUploader.class) {
                                mRecognizeResult[index].parse(jsonData);
                            }

                            // A negative status after parsing is reported as error 4 and ends this
                            // upload before anything is delivered.
                            if (mRecognizeResult[index].getStatus() < 0) {
                                sendErrorCode(4);

                                break;
                            }

                            // deliver this segment and any following ones that already have results, in order
                            synchronized (HttpUploader.class) {
                                // getNextSegmentDue holds the next segment number due for delivery;
                                // only the upload whose segment is next drains the queue.
                                if ((index + 1) == session.getNextSegmentDue()) {
                                    // Example with three segments: if segment 2's reply arrives
                                    // first, nextSegmentDue is still 1 and nothing is sent. When
                                    // segment 1's reply comes, it is sent and index moves to slot
                                    // 1, whose status is no longer -65, so segment 2 is sent too.
                                    // The loop then stops at slot 2 while segment 3 is still
                                    // waiting, leaving nextSegmentDue at 3.
                                    do {
                                        int lastSegmentNo = session.getLastSegmentNo();
                                        boolean partResultsSent = session.isPartResultsSent();


                                        // The last segment is known only once its
                                        // negative-numbered upload has run. Reaching it ends the
                                        // drain with what=6 if it has results; otherwise it sends
                                        // notice 7 if earlier partial results went out, or error 7
                                        // if none did.
                                        if ((lastSegmentNo > 0)
                                                && (index == lastSegmentNo - 1)) {
                                            if ((mRecognizeResult[index].getStatus() > 1)
                                                    && (mRecognizeResult[index]
                                                    .getAmount() > 0)) {

                                                sendResult(
                                                        mRecognizeResult[index]
                                                                .getResults(),
                                                        6);
                                                // Runs only after a final result has been sent.
                                                uploadCachedLogs();
                                            } else {
                                                if (partResultsSent) {
                                                    sendNotice(7);
                                                } else {
                                                    sendErrorCode(7);
                                                }
                                            }
                                            break;
                                        }
                                        // A segment with status above 1 and at least one result is
                                        // sent as what=9; any other segment is skipped but still
                                        // advances the due counter.
                                        if ((mRecognizeResult[index].getStatus() > 1)
                                                && (mRecognizeResult[index]
                                                .getAmount() > 0)) {
                                            if (!session.isPartResultsSent()) {
                                                session.setPartResultsSent(true);
                                            }

                                            sendResult(
                                                    mRecognizeResult[index]
                                                            .getResults(),
                                                    9);
                                        }
                                        index++;
                                        // nextSegmentDue is the 1-based number of the slot at
                                        // index, so it stays one ahead of the zero-based index.
                                        session.setNextSegmentDue(index + 1);
                                    } while ((index < 30)
                                            && (mRecognizeResult[index]
                                            .getStatus() != -65));
                                }
                            }
                        }
                    }
                    // Any 200 reply ends the retry loop, whether or not this upload delivered a
                    // result.
                    break;
                    }
                }
            catch (MalformedURLException e) {
                e.printStackTrace();

                sendErrorCode(4);
                break;
            } catch (SocketTimeoutException e) {
                // Read or connect timeouts share the counter with non-200 replies and retry at
                // once; after that, error 1 is logged and reported.
                if (retryCount < maxRetryCount)
                {
                    retryCount++;
                }
                else
                {
                    e.printStackTrace();
                    CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
                            1,
                            this.deviceId, this.timestamp, this.segmentIndex,
                            e);
                    sendErrorCode(1);
                    break;
                }
            } catch (ProtocolException e) {
                e.printStackTrace();

                // Protocol errors are logged and reported as error 12, with no retry.
                CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
                        12,
                        this.deviceId, this.timestamp, this.segmentIndex, e);
                sendErrorCode(12);
                break;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

                sendErrorCode(4);
                break;
            } catch (ConnectException e) {
                e.printStackTrace();

                // A refused connection is reported as error 14 at once, because ConnectException
                // is caught before the general IOException retry.
                sendErrorCode(14);
                CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
                        14, this.deviceId,
                        this.timestamp, this.segmentIndex, e);
                break;
            } catch (IOException e) {
                // Reached only by IOExceptions not caught above; those more specific clauses must
                // stay ahead of this one. These failures get two retries 500 ms apart, then error
                // 13.
                if (retryCountIO < maxRetryCountIO)
                {
                    retryCountIO++;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                        break;
                    }
                }
                else
                {
                    e.printStackTrace();
                    CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
                            13,
                            this.deviceId, this.timestamp, this.segmentIndex,
                            e);
                    sendErrorCode(13);
                    break;
                }
            } catch(JSONException e) {
                // JSON or number errors raised while parsing the reply end the upload with error
                // 4.
                e.printStackTrace();
                sendErrorCode(4);
                break;
            } catch(NumberFormatException e1) {
                e1.printStackTrace();
                sendErrorCode(4);
                break;
            }
        }
    }

    /**
     * Posts what=7 with the code in arg1, but only while the session is active, so errors after
     * the session ends are dropped.
     */
    private void sendErrorCode(int errCode) {
        if (this.handler != null && session != null
                && session.isActive()) {
            Message msgError = this.handler
                    .obtainMessage(7);
            msgError.arg1 = errCode;

            msgError.sendToTarget();
        }
    }

    /**
     * Sets up a POST with a 20 s connect timeout and no caching or redirects, then connects. The
     * last segment gets a 20 s read timeout and other segments get the session timeout. The
     * session fields travel in an encrypted S-COOKIE header; e.g. segment 2 on its first retry
     * carries sn=2&rt=1 before encryption.
     */
    private HttpURLConnection openConnection(URL url, int segmentId, int retryTime) {
        try {
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            if(segmentId < 0) {
                conn.setReadTimeout(20000);
            } else {
                conn.setReadTimeout(this.readTimeout);
            }
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);
            conn.addRequestProperty("Accept-Charset", "GBK");
            conn.addRequestProperty("Accept-Encoding", "identity");
            String cookie = "id=" + this.appKey + "&key=" + this.appSecret
                    + "&in=" + this.deviceId + "&st=" + this.timestamp + "&sn="
                    + segmentId + "&rt=" + retryTime + "&vl=" + this.voiceLength
                    + "&nt=" + session.getNetworkType() + "&c="
                    + session.getVadMode() + "&v="
                    + 1003;
            cookie = session.encrypt(cookie);
            conn.addRequestProperty("S-COOKIE", cookie);
            conn.connect();
            return conn;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so callers receive the original exception type
        // and their specific catch clauses still match.
        throw (T) thrown;
    }

    /**
     * Posts what=10 with the notice in arg1, only while the session is active.
     */
    private void sendNotice(int notice) {

        if ((this.handler == null) || (session == null)
                || (!session.isActive())) {
            return;
        }
        Message msg = this.handler
                .obtainMessage(10);
        msg.arg1 = notice;
        msg.sendToTarget();
    }
    /**
     * Posts the result lists as obj, using recognizeStatus as the message code: 6 for the last
     * segment, 9 for earlier ones.
     */
    private void sendResult(List<List<String>> result, int recognizeStatus)
    {
        if ((this.handler == null) || (session == null)
                || (!session.isActive())) {
            return;
        }

        Message msgResult = this.handler.obtainMessage(recognizeStatus);
        msgResult.obj = result;
        msgResult.sendToTarget();
    }
    /**
     * Uploads only when the network type name is exactly "wifi" and the error log file holds at
     * least 10240 bytes; the upload runs on a new thread, so this call returns at once.
     */
    private void uploadCachedLogs() {
        String nettype = session.getNetworkType();
        long cachedSize = CommonUtils.getFileSize(CommonUtils.sNetworkAudioErrFilePath);

        if (nettype.equals("wifi") && cachedSize >= 10 * 1024) {

            ErrorLogUploader uploader = new ErrorLogUploader(
                    CommonUtils.sNetworkAudioErrFilePath, session);
            new Thread(uploader).start();
        }
    }
}
