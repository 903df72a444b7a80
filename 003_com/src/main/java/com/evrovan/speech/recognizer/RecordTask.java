/*
 * Records microphone PCM with AudioRecord and streams it to the session's handler as what=4
 * messages. Each message holds a copy of one read, plus a running chunk count in arg1 that is made
 * negative on the final chunk. The constructor picks the sample rate from a network class and
 * stores the network name, timeout and session type in the session. run opens the recorder, posts
 * start notices, and reads until a stop request, an inactive session, a read failure or 30 seconds
 * of samples. The AudioRecord is static and run holds the class lock, so only one instance records
 * at a time.
 */
package com.evrovan.speech.recognizer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.engine.SampleRates;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.recognition.RecognitionWorker;

public class RecordTask implements Runnable {
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int sampleRate = 16000;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Shared by all instances; initRecorder releases any previous recorder before creating
     * another.
     */
    private static AudioRecord recorder = null;
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    private NetworkInfoHelper networkInfo;
    /**
     * 0, or the negative error code returned by initRecorder.
     */
    private int status = 0;
    private int type;
    /**
     * Reused for every read, so each chunk is copied out of it before it is sent.
     */
    private short[] buffer;
    private int readCount;
    private int bufferSize;
    private RecognitionWorker session;
    private Handler handler;

    public RecordTask(int type, TelephonyManager telephonyManager,
            boolean isMono, RecognitionWorker session,
            ConnectivityManager connectivityManager) {
        this.type = type;
        this.telephonyManager = telephonyManager;
        this.connectivityManager = connectivityManager;
        this.networkInfo = new NetworkInfoHelper(this.telephonyManager,
                this.connectivityManager);
        this.session = session;
        this.handler = this.session.getHandler();
        if (!isMono) {
            this.channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        }
        // types 1 and 2 force a network class, any other type detects it
        int networkType;
        if (this.type == 1) {
            networkType = 2;
        } else if (this.type == 2) {
            networkType = 3;
        } else {
            networkType = this.networkInfo.getNetworkClass();
        }
        String networkTypeName = this.networkInfo.getNetworkTypeName();
        this.session.setNetworkType(networkTypeName);
        this.session.setTimeoutMs(
                this.networkInfo.getNetworkCode(networkTypeName));
        // The rate follows the network class (forced for types 1 and 2); initRecorder can still
        // lower 16 kHz to 8 kHz.
        this.sampleRate = SampleRates.toSampleRate(networkType);
        // 1: wideband, 0: narrowband
        if (this.sampleRate == 16000) {
            this.session.setSessionType(1);
        } else if (this.sampleRate == 8000) {
            this.session.setSessionType(0);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Stops the recorder only if it is recording, then releases it and clears the static
     * reference; an IllegalStateException from stop is printed and ignored.
     */
    public void release() {
        if (recorder != null) {
            try {
                if (recorder
                        .getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
                recorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                recorder.release();
            }
            recorder = null;
        }
    }

    /**
     * Returns 0 on success. Errors are -102 for a zero sample rate, -103 when no buffer size is
     * available, -100 when the recorder does not initialize, and -104 on an illegal argument. A 16
     * kHz rate falls back to 8 kHz once, either when no buffer size is reported or when the
     * recorder fails to initialize.
     */
    private int initRecorder() {
        release();
        int result = 0;
        if (sampleRate == 0) {
            return -102;
        }
        try {
            bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    channelConfig, audioFormat);
            if (bufferSize <= 0) {
                // fall back from 16 kHz to 8 kHz
                if (sampleRate == 16000) {
                    sampleRate = 8000;
                    bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                            channelConfig, audioFormat);
                    if (bufferSize <= 0) {
                        return -103;
                    }
                } else {
                    return -103;
                }
            }

            // The buffer is at least 4096 bytes; e.g. a reported minimum of 1280 becomes 4096,
            // which gives a 2048-sample read buffer because each 16-bit sample takes two bytes.
            if (bufferSize < 4096) {
                bufferSize = 4096;
            }
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, channelConfig, audioFormat, bufferSize);

            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                if (sampleRate == 16000) {
                    release();
                    sampleRate = 8000;
                    // The 8 kHz retry keeps the buffer size computed earlier.
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            sampleRate, channelConfig, audioFormat, bufferSize);
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        return -100;
                    }
                } else {
                    return -100;
                }

            }
            buffer = new short[bufferSize / 2];
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            result = -104;
        }

        return result;
    }

    @Override
    public void run() {
        synchronized (RecordTask.class) {
            status = initRecorder();
            if ((status != 0) && handler != null) {
                sendError(status);
                release();
                return;
            }
            int readCounts = 0;
            int counter = 0;
            // A null recorder, e.g. after an init failure with no handler to report it, ends the
            // run with -106 if the session is active.
            if (recorder == null) {

                if (session != null && session.isActive()) {
                    sendError(-106);
                }
                return;
            }
            try {
                // A failure to start is reported as -101, and the recorder is released.
                recorder.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                sendError(-101);
                release();
                return;
            }
            notifyStart();
            notifyRecording();
            while (session != null && buffer != null
                    && !session.isStopRequested() && recorder != null) {
                // A count of zero or less, or one larger than the buffer, is reported as -105 and
                // ends recording.
                readCount = recorder.read(buffer, 0, buffer.length);
                if (buffer != null && (readCount > 0) && readCount <= buffer.length) {
                    // Each chunk gets its own array because the next read overwrites buffer.
                    short tmp[] = new short[readCount];
                    System.arraycopy(buffer, 0, tmp, 0, readCount);
                    counter++;

                    if (handler == null) {
                        break;
                    }
                    Message msg = handler
                            .obtainMessage(4);
                    msg.arg1 = counter;
                    msg.obj = tmp;
                    // Stereo samples are interleaved, so half of readCount measures time per
                    // channel; e.g. at 16 kHz mono the 480000-sample limit is reached after 30 s.
                    readCounts += channelConfig == AudioFormat.CHANNEL_IN_STEREO ? readCount / 2 : readCount;
                    if (handler == null || session == null
                            || !session.isActive()) {
                        break;
                    }
                    // a negative arg1 marks the last chunk; recording stops after 30 seconds of samples
                    if ((readCounts) >= sampleRate * 30) {
                        // At the time limit, this task cancels the session itself before marking
                        // this chunk as the last.
                        session.cancel();
                        msg.arg1 = -msg.arg1;
                        msg.sendToTarget();
                        break;
                    } else if (session.isStopRequested()) {
                        // A stop request also ends recording, and this chunk goes out as the last
                        // one with a negative count.
                        msg.arg1 = msg.arg1 > 0 ? -msg.arg1 : msg.arg1;
                        msg.sendToTarget();
                        break;
                    } else {
                        msg.sendToTarget();
                    }
                } else {
                    if (recorder != null) {
                        sendError(-105);
                    }
                    break;
                }

            }
            // Clearing session and handler afterwards stops this task from posting further
            // messages.
            release();

            session = null;
            handler = null;
        }
        return;
    }

    /**
     * Drops the telephony manager and the network helper; the connectivity manager, session and
     * handler are kept.
     */
    public void clearReferences() {
        telephonyManager = null;
        networkInfo = null;
    }

    /**
     * Posts what=7 with arg1 3 and the audio code in arg2, and logs it with segment 0, only while
     * the session is active.
     */
    private void sendError(int audioErrorCode) {
        if (null == handler || session == null || !session.isActive()) {
            return;
        }
        Message msg = handler.obtainMessage(7);
        msg.arg1 = 3;
        msg.arg2 = audioErrorCode;
        CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath, msg.arg1, session.getDeviceId(),
                session.getTimestamp(), 0, "audioErrorCode=" + msg.arg2);
        msg.sendToTarget();
    }

    /**
     * Posts what=1, or what=7 with arg1 6 instead if a stop was already requested.
     */
    private void notifyStart() {
        if (handler == null || session == null || !session.isActive()) {
            return;
        }
        if (session.isStopRequested()) {
            Message msg = handler
                    .obtainMessage(7);
            msg.arg1 = 6;
            msg.sendToTarget();
            return;
        }
        Message msg = handler
                .obtainMessage(1);
        msg.sendToTarget();
    }

    /**
     * Works like notifyStart but posts what=2.
     */
    private void notifyRecording() {
        if (handler == null || session == null || !session.isActive()) {
            return;
        }
        if (session.isStopRequested()) {
            Message msg = handler
                    .obtainMessage(7);
            msg.arg1 = 6;
            msg.sendToTarget();
            return;
        }
        Message msg = handler
                .obtainMessage(2);
        msg.sendToTarget();
    }
}
