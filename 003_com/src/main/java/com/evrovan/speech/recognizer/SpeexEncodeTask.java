/*
 * Encodes recorded PCM chunks to Speex on its own looper thread. run prepares a looper, wraps it
 * in an EncodeHandler and gives that handler to the session, so chunks arrive as what=0 messages.
 * Each chunk passes through the AudioSegmenter, and the segment it returns is Speex-encoded and
 * posted to the session's handler as what=5 with the chunk count in arg1. When the segmenter
 * reports the end of speech, the session is cancelled, pending chunks are dropped, and a what=1
 * message quits the looper and frees the native encoder and DSP state.
 */
package com.evrovan.speech.recognizer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sohu.inputmethod.voice.encode.SpeexIMEInterface;
import com.evrovan.speech.engine.AudioSegmenter;
import com.evrovan.speech.engine.SegmentState;
import com.evrovan.speech.recognition.RecognitionWorker;

public class SpeexEncodeTask implements Runnable {

    private RecognitionWorker session;

    private boolean narrowband = false;

    private int sampleRate;

    private int frameSize;

    private AudioSegmenter segmenter;

    /**
     * Latest segmenter output, read by preprocess for the ready, force-end and silence checks.
     */
    private SegmentState vadResult;

    /**
     * Set from the segmenter's ready flag; once it is true, further chunks are ignored.
     */
    private boolean speechEnded;

    private Handler handler;

    private Handler workerHandler;

    /**
     * Set by run and cleared on what=1; handleMessage drops every message while it is false.
     */
    private boolean running = false;

    SpeexIMEInterface speexInterface = null;

    /**
     * 64-byte state buffers passed to the native encoder and DSP; release closes them and sets
     * them to null.
     */
    byte[] speexState = new byte[64];

    byte[] dspBuffer = new byte[64];

    private int dspMode;

    /**
     * Per-chunk flags, reset at the start of each encodeFrame and read afterwards by handleMessage
     * to choose which error to report.
     */
    private boolean vadDropped = false;

    private boolean hasError = false;

    private boolean encodeFailed = false;

    private long dspHandle = 0;

    private long speexHandle = 0;

    private boolean leadingSilence = true;

    public SpeexEncodeTask(int type, RecognitionWorker session) {
        this.session = session;
        this.handler = this.session.getHandler();
        this.speexInterface = new SpeexIMEInterface();
        if (type == 0) {
            this.sampleRate = 8000;
        } else {
            this.sampleRate = 16000;
        }
        // 20 ms of samples: 320 at 16 kHz or 160 at 8 kHz. This is the sample count each
        // readSegment call asks for.
        this.frameSize = (int) (this.sampleRate * 0.02);
        this.speechEnded = false;
        // The third and fourth arguments are 0.025 and 0.01 of the sample rate, i.e. 400 and 160
        // samples at 16 kHz.
        this.segmenter = new AudioSegmenter(16, this.sampleRate,
                (int) (this.sampleRate * 0.025),
                (int) (this.sampleRate * 0.01), 2048, 8000,
                0.8D, 0.995D, 0.96D, 0.99D, 2.2D, 2.5D, 3.0D, 4.0D, 512, 8, 30, this.session.isPartialResults());
        this.speexHandle = this.speexInterface.open(
                4,
                0,
                7, 1, this.speexState);
        this.dspMode = 1;
        // The narrowband flag is set for the 8 kHz rate, and it selects the Speex output size and
        // mode.
        if (8000 == this.sampleRate) {
            this.dspMode = 0;
            narrowband = true;
        }
        this.dspHandle = this.speexInterface.dspOpen(this.dspMode,
                this.dspBuffer);

        this.running = false;

    }

    @Override
    public void run() {
        running = true;
        Looper.prepare();

        // The handler is bound to this thread's looper, so handleMessage runs on this thread; the
        // session receives the handler only now.
        workerHandler = new EncodeHandler(this, Looper.myLooper());
        session.setEncoderHandler(workerHandler);
        // loop blocks until a what=1 message quits it.
        Looper.loop();
    }

    /**
     * Returns null for null input, when the segmenter holds the chunk back (vadDropped), or when
     * encoding yields nothing (encodeFailed).
     */
    private byte[] encodeFrame(short[] samples) {
        vadDropped = false;
        hasError = false;
        encodeFailed = false;
        if (samples == null) {
            return null;
        }

        short[] preprocessedData = preprocess(samples);
        if (preprocessedData == null) {
            vadDropped = true;
            return null;
        }
        byte[] encoded = encodeSpeex(preprocessedData, preprocessedData.length);
        if (encoded == null) {
            encodeFailed = true;
        }
        return encoded;
    }

    private short[] preprocess(short[] samples) {
        if (samples == null) {
            return null;
        }
        short[] preprocessedData = null;
        int dataLength = samples.length;
        vadResult = segmenter.processChunk(samples, dataLength);
        // A ready result cancels the session at once, before this chunk's segment is read.
        speechEnded = vadResult.ready;
        if (speechEnded) {
            session.cancel();
        }
        if (vadResult.forceEnd) {
            sendSpeechTimeout();
        } else {
            // only silence so far for a second or more
            if (vadResult.silenceTime >= 1.0 && leadingSilence) {
                sendAudioForbidden();
            } else {
                // Otherwise a frame of frameSize samples is requested; a null result makes
                // encodeFrame mark the chunk as dropped.
                preprocessedData = segmenter.readSegment(frameSize);
            }
        }
        return preprocessedData;
    }

    private byte[] encodeSpeex(short[] pcmData, int pcmDataLen) {
        if (pcmData == null || pcmDataLen == 0) {
            return null;
        }
        // The output length comes from the native size calculation for this sample count and band.
        byte[] encoded = new byte[speexInterface.getDestSize(narrowband,
                pcmDataLen, speexState)];
        speexInterface.encodeToRaw(pcmData, encoded, narrowband, speexState);
        return encoded;
    }

    void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        switch (msg.what) {
            case 0:
                if (speechEnded) {
                    return;
                }
                short[] buffer = (short[]) msg.obj;
                // encodeFrame runs before the silence scan below, so the leading-silence check in
                // preprocess sees the flag as earlier chunks left it.
                byte[] encoded = encodeFrame(buffer);

                // leadingSilence stays true until a chunk holds a nonzero sample, which turns the
                // leading-silence check off.
                if (leadingSilence) {
                    for (int i = 0; i < buffer.length; i++) {
                        if (buffer[i] != 0) {
                            leadingSilence = false;
                            break;
                        }
                    }
                }

                if (encoded != null && handler != null && session != null
                        && session.isActive()) {
                    Message resMsg = handler
                            .obtainMessage(5);
                    resMsg.obj = encoded;
                    resMsg.arg1 = msg.arg1;
                    // Once speech has ended the sign is flipped to mark the final encoded chunk, as
                    // RecordTask does for the final audio chunk.
                    if (resMsg.arg1 > 0 && speechEnded) {
                        resMsg.arg1 = -resMsg.arg1;
                    }
                    resMsg.sendToTarget();
                } else {

                    // A dropped chunk that was the recorder's last one (negative count) is
                    // reported as a speech timeout; other dropped chunks pass silently.
                    if (vadDropped && msg.arg1 < 0) {
                        sendSpeechTimeout();
                    } else if (hasError) {
                        sendError(4);
                    } else if (encodeFailed) {
                        sendError(4);
                    }
                }
                if (speechEnded) {
                    // Once speech has ended, queued chunks are discarded and a what=1 is queued to
                    // shut this thread down.
                    this.workerHandler.removeMessages(0);
                    this.workerHandler.obtainMessage(1).sendToTarget();
                }
                break;

            case 1:
                // Quits the looper; release then closes the native state and clears the session's
                // encoder handler.
                Looper.myLooper().quit();
                running = false;
                release();
            default:
                break;
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isRunning() {

        return running;
    }

    /**
     * Runs after running is cleared, so any later message returns before it touches the nulled
     * segmenter and buffers.
     */
    private void release() {
        this.segmenter = null;
        this.vadResult = null;
        this.speexInterface.dspClose(this.dspBuffer);
        this.dspBuffer = null;
        this.dspHandle = 0;
        this.speexInterface.close(this.speexState);
        this.speexState = null;
        this.speexHandle = 0;
        this.speexInterface = null;
        this.session.setEncoderHandler(null);
        this.session = null;
        this.handler = null;
        this.workerHandler = null;
    }

    /**
     * Posts what=7 with arg1 10 and the encode code in arg2, only while the session is active.
     */
    public void sendError(int encodeErrorCode) {
        if (this.handler == null || session == null || !session.isActive()) {
            return;
        }
        Message msg = this.handler
                .obtainMessage(7);
        msg.arg1 = 10;
        msg.arg2 = encodeErrorCode;

        msg.sendToTarget();
    }

    /**
     * Posts what=7 with arg1 6, the same message RecordTask sends when a stop was already
     * requested.
     */
    private void sendSpeechTimeout() {
        if (handler == null || session == null || !session.isActive()) {
            return;
        }
        Message msg = handler
                .obtainMessage(7);
        msg.arg1 = 6;
        msg.sendToTarget();
    }

    /**
     * Posts what=7 with arg1 15, sent when input has stayed silent for a second or more before any
     * sound.
     */
    private void sendAudioForbidden() {
        if (handler == null || session == null || !session.isActive()) {
            return;
        }
        Message msg = handler
                .obtainMessage(7);
        msg.arg1 = 15;
        msg.sendToTarget();
    }
}
