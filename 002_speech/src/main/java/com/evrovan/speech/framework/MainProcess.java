/*
 * Drives one speech-recognition session on its own looper thread: run() builds a MainHandler,
 * gives it to the CoreControl, the capture task and the preprocess task, then posts message 0 to
 * start them. dispatchMessage routes numbered messages to handlers that notify the recognizing
 * listener, forward raw audio to the listener handler and Speex-encode it into an optional .spx
 * file and an in-memory stream. Encoded frames are cut into mFrameSize chunks with signed sequence
 * numbers, negative marking the last, each sent by a NetworkRequestTask on an eight-thread pool.
 * Results, errors and quiet quits post message 8, which releases everything and stops the looper.
 */
package com.evrovan.speech.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.pipeline.AudioCaptureTask;
import com.evrovan.speech.pipeline.NetworkChecker;
import com.evrovan.speech.pipeline.NetworkRequestTask;
import com.evrovan.speech.pipeline.PreprocessTask;
import com.evrovan.speech.utils.AudioSaver;
import com.evrovan.speech.utils.DeviceUtil;
import com.evrovan.speech.utils.FileOperator;
import com.evrovan.speech.utils.LogUtil;
import com.evrovan.speech.utils.ResultParser;
import com.sohu.inputmethod.voice.encode.SpeexIMEInterface;
import com.sohu.inputmethod.voice.encrypt.EncryptIMEInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainProcess implements Runnable {
    /**
     * Receives raw audio as message 0 from handleRawData and message 1 from abortRecognition;
     * while it is null nothing is forwarded.
     */
    private Handler mListenerHandler = null;
    private int mMode;
    private int mAudioSource;
    /**
     * True when the constructor's persist argument is 0; the header sets bit 6 only when this is
     * false.
     */
    private boolean mIsPersistent = false;
    private Context mContext;
    private TelephonyManager mTelephonyManager;
    private ConnectivityManager mConnectivityManager;
    private String mSessionId;
    private ExecutorService mExecutor = null;
    private String mHeader;
    private String mServiceType;
    private String mAppKey;
    private String mRequestTime;
    private String mVersionA;
    private String mVersionB;
    private CoreControl mCoreControl = null;
    /**
     * Number of mFrameSize chunks cut so far by the buffering methods; compared with the frame
     * limit to drop extra chunks and to force the last one.
     */
    private int mFrameCount = 0;
    private int mBufferLength;
    /**
     * Holds the tail of encoded data shorter than one chunk between buffering calls, with
     * mBufferLength valid bytes; sized by allocateBuffer, which must run after mFrameSize is
     * final.
     */
    private byte[] mBuffer;
    /**
     * Set by the first stopListening call; after that raw data marks the session cancelled and
     * encodeAndWrite closes the streams itself.
     */
    private boolean mIsStopped = false;
    private int mEncodeQuality = 0;
    private int mEncodeComplexity = 0;
    private int mEncodeFrameSize = 0;
    private int mEncodePreset = 0;
    /**
     * Set when the last chunk has been queued or on abort; both buffering methods and message 5
     * then do nothing.
     */
    private boolean mIsFinished = false;
    private PreprocessTask mProcessor;
    private Handler mMainHandler;
    private AudioCaptureTask mRecorder;
    private boolean mIsReady = false;
    /**
     * Set by handleRawData after a stop and by abortRecognition; further raw-data messages (4) are
     * then ignored.
     */
    private boolean mIsCancelled = false;
    private boolean mIsAutoStop = false;
    private boolean mHasNetwork;
    private int mPort;
    private NetworkChecker mDeviceInfo;

    private String mDeviceSignature;
    private EncryptIMEInterface mEncryptor = null;
    /**
     * Output buffer reused by encryptDeviceInfo and encryptAppended; each call's result is copied
     * out into mEncryptedResult as a String.
     */
    private byte[] mEncryptBuffer = new byte[1025];
    private String mEncryptedResult;
    /**
     * Parsers built by allocateFrames; null until that is called.
     */
    private ResultParser[] mAudioFrames;
    private int mFrameStep = 1;
    private boolean mIsPaused = false;
    private int mRetryCount = 0;
    /**
     * Chunk limit per session, starting at the base frame count; resetMaxFrames raises it to twice
     * that minus one.
     */
    private int mMaxFrames = 30;
    private int mSampleRate = 0;
    /**
     * Chunk size in bytes; the value 1500 selects bufferAudioDataSimple, any other value
     * bufferAudioData.
     */
    private int mFrameSize = 1500;
    private boolean mIsListening = false;
    private int mSequenceGap = 1;
    private int mVadState = 0;
    /**
     * Staging area for the first two chunks in bufferAudioData, which go out together as request
     * 1; at 1500 bytes it needs a chunk size of at most 750 on that path.
     */
    private byte[] mFrameBuffer;
    private boolean mAutoRetry = false;
    private int mErrorCode = 0;
    private String mSaveDir = "";
    private int mBaseFrames = 30;
    private String mHotwords;
    private String mPackageName = "";
    private String mSpxPath = null;
    /**
     * Open .spx file while audio is being saved; null when saving is off, opening failed, or after
     * it is closed.
     */
    private FileOutputStream mSpxStream = null;
    private int mProcessingState = 0;
    private long mEncoderHandle = 0;
    SpeexIMEInterface mSpeexEncoder = null;
    private boolean mIsWideband = false;
    /**
     * True only while encodeAndWrite is writing; stopListening leaves the streams open during that
     * window so encodeAndWrite can close them afterwards.
     */
    private boolean mIsWriting = false;
    private boolean mAutoSaveSpx = false;
    /**
     * Collects the same encoded bytes as the .spx file; stopListening copies it into mPcmResult
     * before closing it.
     */
    private ByteArrayOutputStream mPcmStream = null;
    private byte[] mPcmResult = null;
    /**
     * Encoder state passed to every Speex call; closed and nulled in releaseResources.
     */
    byte[] mSpeexState = new byte[64];
    private boolean mIsLocalEnabled = true;
    private final String mUserId;
    private final String mToken;
    private final int mRetryTimeout;
    private final boolean mUseExAudio;
    private final boolean mStoreRaw;
    private final double mVolumeGain;

    /**
     * Works only when the session was built with useExAudio; null or empty arrays are dropped, and
     * isEnd travels to the capture task with the samples.
     */
    public void feedExAudio(short[] audioSource, boolean isEnd) {
        if (!mUseExAudio) {
            LogUtil.loge("in feedExAudio, mUseExAudio == false, return ");
            return;
        }
        if (audioSource != null && audioSource.length != 0 && mRecorder != null) {
            mRecorder.sendAudio(audioSource, isEnd);
        }
    }

    /**
     * Returns 0 after opening the file for writing, or -1 if the session id, request time or save
     * directory is null or empty, or if opening throws. Example: directory d, session s1 and time
     * 1000 give d/s1_1000.spx.
     */
    private int createSpxFile() {
        if (mSessionId == null || mSessionId.length() == 0 || null == mRequestTime || mRequestTime.length() == 0
                || mSaveDir == null || mSaveDir.length() == 0) {
            return -1;
        }

        mSpxPath = mSaveDir + "/" + mSessionId + "_" + mRequestTime + ".spx";

        // 创建目录
        FileOperator.createDirectory(mSaveDir, true, false);
        File spxFile = new File(mSpxPath);
        boolean created = false;
        try {
            // FileOutputStream opens without append, so an existing file of that name is
            // truncated.
            mSpxStream = new FileOutputStream(spxFile);
            if (mSpxStream != null) {
                created = true;
            }
        } catch (Exception e) {
            created = false;
            e.printStackTrace();
        }

        return created ? 0 : -1;
    }

    /**
     * Speex-encodes one block and appends the bytes to the .spx file and the in-memory stream,
     * whichever are open. Returns -1 for null or empty input, when the encoder reports a size or
     * length of zero or less, or when a write throws, and 0 otherwise; with no encoder the array
     * is zero-length, nothing is written and 0 is returned.
     */
    private int encodeAndWrite(short[] audioSource) {
        boolean handled = false;
        if (audioSource != null && audioSource.length != 0) {
            int max = 0;
            if (mSpeexEncoder != null) {
                // Asks the encoder for the output size needed for this many samples so the array
                // below is allocated to fit.
                max = mSpeexEncoder.getDestSize(mIsWideband, audioSource.length, mSpeexState);
                if (max <= 0) {
                    handled = false;
                    return -1;
                }
            }
            byte[] speexBytes = new byte[max];
            int encodedLen = 0;
            if (mSpeexEncoder != null) {
                encodedLen = mSpeexEncoder.encodeToRaw(audioSource, speexBytes, mIsWideband, mSpeexState);
                if (encodedLen <= 0) {
                    handled = false;
                    return -1;
                }
            }
            // mIsWriting brackets the writes so a stopListening running at the same time skips
            // closing these streams mid-write.
            try {
                mIsWriting = true;
                if (mSpxStream != null) {
                    mSpxStream.write(speexBytes, 0, encodedLen);
                }
                if (mPcmStream != null) {
                    mPcmStream.write(speexBytes, 0, encodedLen);
                }
                mIsWriting = false;
                // Once the session is stopped, the streams are closed after this write, covering
                // the case where stopListening skipped them because mIsWriting was set.
                if (mIsStopped && mSpxStream != null) {
                    mSpxStream.flush();
                    mSpxStream.close();
                    mSpxStream = null;
                }
                if (mIsStopped && mPcmStream != null) {
                    mPcmStream.reset();
                    mPcmStream.close();
                    mPcmStream = null;
                }
                handled = true;
            } catch (IOException e) {
                handled = false;
                mIsWriting = false;
                e.printStackTrace();
            }
        }

        return handled ? 0 : -1;
    }

    /**
     * @return the mPackageName
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * @return the mBaseFrames
     */
    public int getBaseFrames() {
        return mBaseFrames;
    }

    public int getProcessingState() {
        return mProcessingState;
    }

    public void setProcessingState(int state) {
        this.mProcessingState = state;
    }

    public String getHotwords() {
        return mHotwords;
    }

    public void setHotwords(String hotwords) {
        this.mHotwords = hotwords;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * Maps a rate code to Hz: 0 gives 8000, 2 and 3 give 9000, and every other code, 1 included,
     * gives 10000.
     */
    public void setSampleRate(int sampleRate) {
        switch (sampleRate) {
        case 0:
            this.mSampleRate = 8000;
            break;
        case 2:
            this.mSampleRate = 9000;
            break;
        case 3:
            this.mSampleRate = 9000;
            break;
        default:
            this.mSampleRate = 10000;
            break;
        }
    }

    public boolean hasNetwork() {
        return mHasNetwork;
    }

    public ResultParser[] getAudioFrames() {
        return mAudioFrames;
    }

    /**
     * Uses the current mMaxFrames, so a later resetMaxFrames does not resize the array or the
     * parsers.
     */
    public void allocateFrames() {
        this.mAudioFrames = new ResultParser[mMaxFrames];
        for (int i = 0; i < mMaxFrames; i++) {
            this.mAudioFrames[i] = new ResultParser(mMaxFrames);
        }
    }

    public int getFrameStep() {
        return mFrameStep;
    }

    public void setFrameStep(int step) {
        this.mFrameStep = step;
    }

    /**
     * @return the mIsPaused
     */
    public boolean isPaused() {
        return mIsPaused;
    }

    /**
     * @param isPaused the mIsPaused to set
     */
    public void setPaused(boolean isPaused) {
        this.mIsPaused = isPaused;
    }

    /**
     * @return the mRetryCount
     */
    public int getRetryCount() {
        return mRetryCount;
    }

    /**
     * @param retryCount the mRetryCount to set
     */
    public void setRetryCount(int retryCount) {
        this.mRetryCount = retryCount;
    }

    /**
     * 设置重试标志位
     */
    public void setAutoRetry(boolean autoRetry) {
        this.mAutoRetry = autoRetry;
    }

    /**
     * 更新错误码.
     * 
     * @param errorCode
     */
    public synchronized void updateErrorCode(int errorCode) {
        // Positive codes only raise a non-negative code, and a negative code replaces a
        // non-negative one; once negative the code no longer changes. Example from 0: 3 gives 3,
        // then 2 keeps 3, then -1 gives -1, then 5 keeps -1.
        if (errorCode > 0 && this.mErrorCode >= 0 && this.mErrorCode < errorCode) {
            this.mErrorCode = errorCode;
        } else if (errorCode < 0 && this.mErrorCode >= 0) {
            this.mErrorCode = errorCode;
        }
    }

    /**
     * 重试识别.
     */
    private void retryRecognition() {
        // Retries only for a positive error code by sending 60 zero bytes with sequence -(code+1),
        // for example code 3 gives -4, on a new thread instead of the pool and with true as the
        // boolean argument that chunk uploads pass as false.
        if (mErrorCode > 0) {
            byte[] audioContent = new byte[60];
            Arrays.fill(audioContent, (byte) 0);
            int sequenceNum = -(mErrorCode + 1);
            if (mIsLocalEnabled) {
                new Thread(new NetworkRequestTask(mSessionId, mHeader, mServiceType, mAppKey, mRequestTime,
                        sequenceNum, 60, mVersionA, mVersionB, audioContent, true, this,
                        0, mUserId, mToken, mRetryTimeout)).start();
            }
        }
    }

    /**
     * Creates the capture and preprocess tasks, started later by startThreads, and an eight-thread
     * pool for chunk uploads; it reads mMode and the capture settings at call time.
     */
    private void initComponents() {
        mRecorder = new AudioCaptureTask(mAudioSource, mTelephonyManager, mIsPersistent, this, mConnectivityManager,
                mContext, mUseExAudio);
        mProcessor = new PreprocessTask(mMode, this);
        mExecutor = Executors.newFixedThreadPool(8);
    }

    /**
     * Called from message 8. Stops listening before releasing the capture task, aborts
     * recognition, interrupts queued and running uploads with shutdownNow, then frees the
     * encryptor, detaches the listener and closes the encoder. It must run only once because it
     * closes and nulls the encoder; message 8 clears mIsReady first, so any later message, another
     * 8 included, is dropped by dispatchMessage.
     */
    private void releaseResources() {
        LogUtil.log("MainProcess # destroy");

        // stopListening and abortRecognition both read mProcessor, so they run before mProcessor
        // is cleared.
        if (mRecorder != null) {
            stopListening();
            mRecorder.release();
            mRecorder = null;
        }

        if (mProcessor != null) {
            abortRecognition();
            mProcessor = null;
        }

        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }

        if (mEncryptor != null) {
            mEncryptor.destroy();
        }

        if (mCoreControl.getRecognizingListener() != null) {
            mCoreControl.setRecognizingListener(null);
        }

        mSpeexEncoder.close(mSpeexState);
        mSpeexState = null;
        mEncoderHandle = 0;
        mSpeexEncoder = null;
    }

    /**
     * @return the mMainHandler
     */
    public Handler getMainHandler() {
        return mMainHandler;
    }

    /**
     * Stores settings, creates a session id and request time, builds the parameter header and
     * opens the Speex encoder; no thread starts until run() is executed. mMode is read here,
     * before any outside caller can call setMode, so the header's mode bit and the wideband flag
     * use its value at construction.
     */
    public MainProcess(CoreControl ir, int serviceType, int versionCode, int sdkVersion, int encodeQuality, int encodeComplexity,
            int encodeFrameSize, int encodePreset, int persist, int audioSource, String appKey, Context context, TelephonyManager tm,
            ConnectivityManager cm, boolean hasNetwork, boolean needPort, String saveDir, int baseFrames,
            boolean autoSaveSpx, boolean isLocalEnabled, String userId, String token, int retryTimeout,
            boolean useExAudio, boolean storeRaw, double volumeGain) {

        this.mCoreControl = ir;

        mIsPersistent = persist == 0;
        mAudioSource = audioSource;
        mContext = context;
        mTelephonyManager = tm;
        mConnectivityManager = cm;
        mSaveDir = saveDir;
        mPackageName = context.getPackageName();
        mBaseFrames = baseFrames;
        // The limit starts equal to the base count; resetMaxFrames later sets it to twice the base
        // minus one.
        mMaxFrames = baseFrames;
        mAutoSaveSpx = autoSaveSpx;
        mIsLocalEnabled = isLocalEnabled;
        mDeviceInfo = new NetworkChecker(mTelephonyManager, mConnectivityManager, mContext);
        mHasNetwork = hasNetwork;
        if (needPort) {
            mPort = 6010;
        } else {
            mPort = 6010;
        }
        mSessionId = mDeviceInfo.createSessionId();
        mVadState = mDeviceInfo.getStatus();

        // MainProcess初始化时储存modULR和userID
        mUserId = userId;
        mToken = token;
        mRetryTimeout = retryTimeout;
        mUseExAudio = useExAudio;
        mVolumeGain = volumeGain;
        // Runs before the encoder fields are assigned; the tasks it builds get mMode and the
        // capture settings stored above.
        initComponents();
        mEncodeQuality = encodeQuality;
        mEncodeComplexity = encodeComplexity;
        mEncodeFrameSize = encodeFrameSize;
        mEncodePreset = encodePreset;
        updateParamHeader(encodeQuality, encodeComplexity, encodeFrameSize, encodePreset, mIsPersistent, mMode);

        mServiceType = Integer.toString(serviceType, 10);
        mAppKey = appKey;
        // Milliseconds at construction; it is part of the .spx file name and of every upload
        // request.
        mRequestTime = String.valueOf(System.currentTimeMillis());
        mVersionA = Integer.toString(versionCode, 10);
        mVersionB = Integer.toString(sdkVersion, 10);
        mBufferLength = 0;
        mFrameBuffer = new byte[1500];
        Arrays.fill(mFrameBuffer, (byte) 0);
        mFrameCount = 0;
        mIsReady = false;
        mProcessingState = 0;

        mDeviceSignature = DeviceUtil.getDeviceSignature(mContext, tm);
        mEncryptor = EncryptIMEInterface.getInterface();

        if (mMode == 0) {
            mIsWideband = true;
        }
        mSpeexEncoder = new SpeexIMEInterface();
        // The encoder keeps its state in mSpeexState, which every later encode and the final close
        // receive.
        mEncoderHandle = mSpeexEncoder.open(4, 0, 4, 1, mSpeexState);
        // The in-memory copy of the encoded stream starts here; stopListening turns it into
        // mPcmResult.
        mPcmStream = new ByteArrayOutputStream();
        mStoreRaw = storeRaw;
    }

    @Override
    public void run() {
        // Must run on a thread of its own, since Looper.loop() blocks until message 8 quits the
        // looper; mIsReady is set first so the start message is not dropped by dispatchMessage.
        mIsListening = true;
        mIsReady = true;
        Looper.prepare();
        mMainHandler = new MainHandler(this, Looper.myLooper());
        mCoreControl.setMainProcessHandler(mMainHandler);
        mRecorder.setHandler(mMainHandler);
        mProcessor.setHandler(mMainHandler);
        // 启动录音和处理线程
        mMainHandler.obtainMessage(0).sendToTarget();
        Looper.loop();
    }

    void dispatchMessage(Message msg) {
        // Everything is ignored before run() and once message 8 has begun releasing.
        if (!mIsReady) {
            return;
        }

        // Codes: 0 start, 1 ready for speech, 2 beginning of speech, 3 cancel, 4 raw samples with
        // sequence in arg1, 5 encoded bytes with sequence in arg1, 6 final results, 7 error code
        // in arg1, 8 release and quit, 9 partial results, 10 quiet quit with arg1.
        switch (msg.what) {
        case 0:
            handleStart();
            break;
        case 1:
            handleReady();
            break;
        case 2:
            handleBeginning();
            break;
        case 3:
            handleCancel();
            break;
        case 4:
            // Raw samples are dropped after a cancel, after the last chunk is queued, or when the
            // payload is null.
            if (!mIsCancelled && !mIsFinished && msg.obj != null) {
                handleRawData(msg.arg1, (short[]) msg.obj);
            }
            break;
        case 5:
            LogUtil.log("MainProcess # handleMSG_RECEIVE_SPEEX_VOICE");
            if (!mIsFinished) {
                byte[] encodedData = (byte[]) msg.obj;
                if (encodedData == null) {
                    break;
                }
                // The 1500-byte chunk size sends every chunk alone; other sizes merge the first
                // two chunks into one request.
                if (mFrameSize == 1500) {
                    bufferAudioDataSimple(msg.arg1, encodedData);
                } else {
                    bufferAudioData(msg.arg1, encodedData);
                }

            }
            break;
        case 6:
            // Final results are ignored after a cancel or abort has cleared mIsListening.
            if (!mIsListening) {
                break;
            }
            handleResults((List<List<String>>) msg.obj);
            break;
        case 7:
            handleError(msg.arg1);
            break;
        case 8:
            LogUtil.log("MainProcess # handle　MSG_QUIT, hashcode:" + msg.hashCode() + ",tostring:" + msg.toString());
            mIsReady = false;
            releaseResources();
            Looper.myLooper().quit();
            break;
        case 9:
            handlePartResults((List<List<String>>) msg.obj);
            break;
        case 10:
            handleQuit(msg.arg1);
            break;
        default:
            break;
        }
    }

    /**
     * 缓存数据.
     * 
     * @param sequenceNum
     * @param frame
     */
    private synchronized void bufferAudioData(int sequenceNum, byte[] frame) {

        // Cuts incoming encoded bytes plus any saved tail into mFrameSize chunks and queues each
        // as an upload. The first two chunks are joined in mFrameBuffer and sent as number 1;
        // later chunks use mFrameCount-1, so chunk 3 is number 2. Example with size 500, an empty
        // tail and 1200 bytes at sequence 7: chunk 1 is staged, chunk 2 sends request 1 of 1000
        // bytes, and 200 bytes stay in mBuffer.
        if (mIsFinished) {
            return;
        }
        byte[] audioContent = null;
        int frameLength = 0;
        int offset = 0;
        boolean shouldSend = false;
        int frameNumber = 0;
        int maxFrames = mMaxFrames;
        // Loops while the tail plus unread input fills at least one chunk; offset counts input
        // bytes already consumed.
        while (mBufferLength + frame.length - offset >= mFrameSize) {
            mFrameCount++;
            // Chunks past the limit are dropped together with the rest of this input, and the
            // count is restored.
            if (mFrameCount > maxFrames) {
                // 超出最大帧数，直接返回
                mFrameCount--;
                return;
            }
            // Reaching the limit turns the sequence negative, marking this input as the last.
            if (mFrameCount == maxFrames && sequenceNum > 0) {
                sequenceNum = -sequenceNum;
            }
            // The session ends here only when the last input ends exactly on this chunk's
            // boundary; any remainder is handled after the loop.
            boolean shouldReset = (sequenceNum < 0 && mBufferLength + frame.length - offset == mFrameSize) ? true
                    : false;

            if (shouldReset) {
                mIsFinished = true;
            }
            // From the third chunk on, each chunk gets a fresh array of its own; on the final
            // chunk the same bytes are queued twice, with 0 and then 1 as the integer argument
            // after this.
            if (mFrameCount > 2) {
                frameNumber = mFrameCount - 1;
                audioContent = new byte[mFrameSize];
                System.arraycopy(mBuffer, 0, audioContent, 0, mBufferLength);
                System.arraycopy(frame, offset, audioContent, mBufferLength, mFrameSize - mBufferLength);
                if (mIsLocalEnabled) {
                    mExecutor.execute(new NetworkRequestTask(mSessionId, mHeader, mServiceType, mAppKey, mRequestTime,
                            (shouldReset) ? -frameNumber : frameNumber, mFrameSize, mVersionA, mVersionB, audioContent,
                            false, this, 0, mUserId, mToken, mRetryTimeout));
                }
                if (shouldReset) {
                    if (mIsLocalEnabled) {
                        mExecutor.execute(new NetworkRequestTask(mSessionId, mHeader, mServiceType, mAppKey,
                                mRequestTime, (shouldReset) ? -frameNumber : frameNumber, mFrameSize, mVersionA,
                                mVersionB, audioContent, false, this, 1, mUserId,
                                mToken, mRetryTimeout));
                    }

                }
            } else {
                // The first chunk only stages; the second, or a first chunk that ends the session,
                // sends the staged bytes as number 1 with a length of chunk size times chunk
                // count.
                if (shouldReset || mFrameCount == 2) {
                    shouldSend = true;
                    frameNumber = 1;
                    frameLength = mFrameSize * mFrameCount;
                }
                // The tail goes first, then input fills the rest of this chunk's slot.
                System.arraycopy(mBuffer, 0, mFrameBuffer, (mFrameCount - 1) * mFrameSize, mBufferLength);
                System.arraycopy(frame, offset, mFrameBuffer, (mFrameCount - 1) * mFrameSize + mBufferLength, mFrameSize
                        - mBufferLength);
                if (shouldSend) {
                    if (mIsLocalEnabled) {
                        mExecutor.execute(new NetworkRequestTask(mSessionId, mHeader, mServiceType, mAppKey,
                                mRequestTime, (shouldReset) ? -frameNumber : frameNumber, frameLength, mVersionA,
                                mVersionB, mFrameBuffer, false, this, 0, mUserId,
                                mToken, mRetryTimeout));
                    }
                 
                    if (shouldReset) {
                        if (mIsLocalEnabled) {
                            mExecutor.execute(new NetworkRequestTask(mSessionId, mHeader, mServiceType, mAppKey,
                                    mRequestTime, (shouldReset) ? -frameNumber : frameNumber, frameLength, mVersionA,
                                    mVersionB, mFrameBuffer, false, this, 1,
                                    mUserId, mToken, mRetryTimeout));
                        }

                    }
                }
            }
            // The tail is used up by the first chunk, so later iterations take whole chunks from
            // the input.
            offset += mFrameSize - mBufferLength;
            mBufferLength = 0;
            audioContent = null;
        }

        // After the loop the tail plus remaining input is shorter than a chunk, so this copy fits
        // in mBuffer.
        System.arraycopy(frame, offset, mBuffer, mBufferLength, frame.length - offset);
        mBufferLength += frame.length - offset;
        audioContent = null;
        // On the last input any leftover bytes form one short final chunk, numbered as the next
        // chunk and sent negative, queued twice like the exact-fit case.
        if (mBufferLength != 0 && sequenceNum < 0) {
            mIsFinished = true;
            if (mBufferLength > mFrameSize) {
                mBufferLength = mFrameSize;
            }
            if (mFrameCount <= maxFrames) {
                mFrameCount++;
            }
            // When at most one chunk came before, the leftover is appended to the staged bytes and
            // everything goes as number 1; with size 500, one staged chunk and 200 leftover bytes
            // the length is 700.
            if (mFrameCount > 2) {
                audioContent = new byte[mBufferLength];
                System.arraycopy(mBuffer, 0, audioContent, 0, mBufferLength);
                frameNumber = mFrameCount - 1;
                frameLength = mBufferLength;
            } else {
                System.arraycopy(mBuffer, 0, mFrameBuffer, (mFrameCount - 1) * mFrameSize, mBufferLength);
                audioContent = mFrameBuffer;
                frameNumber = 1;
                frameLength = (mFrameCount - 1) * mFrameSize + mBufferLength;
            }
            if (mIsLocalEnabled) {
                mExecutor.execute(new NetworkRequestTask(mSessionId, mHeader, mServiceType, mAppKey, mRequestTime,
                        -frameNumber, frameLength, mVersionA, mVersionB, audioContent, false, this,
                        0, mUserId, mToken, mRetryTimeout));
                mExecutor.execute(new NetworkRequestTask(mSessionId, mHeader, mServiceType, mAppKey, mRequestTime,
                        -frameNumber, frameLength, mVersionA, mVersionB, audioContent, false, this,
                        1, mUserId, mToken, mRetryTimeout));
            }
            
            mBufferLength = 0;
            audioContent = null;
        }
    }

    /**
     * Rebuilds the tasks and pool when any of them has been cleared, then starts both threads.
     */
    private void startListening() {
        LogUtil.log("MainProcess # startListening");
        if (mRecorder == null || mProcessor == null || mExecutor == null) {
            initComponents();
        }
        startThreads();
    }

    /**
     * Marks the session finished, cancelled and not listening, so buffered audio, raw data and
     * final results are ignored afterwards. When a listener handler exists and the preprocess task
     * is running, pending raw-audio messages (0) to it are removed and message 1 is posted in
     * their place.
     */
    private void abortRecognition() {
        mIsFinished = true;
        mIsCancelled = true;
        mIsListening = false;
        if (this.mListenerHandler != null && mProcessor.isRunning()) {
            mListenerHandler.removeMessages(0);
            if (!mListenerHandler.hasMessages(0)) {
                mListenerHandler.obtainMessage(1).sendToTarget();
            }
        }
    }

    /**
     * Each call starts new threads for the same task objects.
     */
    private void startThreads() {
        new Thread(mRecorder).start();
        new Thread(mProcessor).start();
    }

    /**
     * 更新副文本头部上传字段
     * 
     * @param encodeQuality
     * @param encodeComplexity
     * @param encodeFrameSize
     * @param encodePreset
     * @param persist
     * @param mode
     */
    public void updateParamHeader(int encodeQuality, int encodeComplexity, int encodeFrameSize, int encodePreset, boolean persist, int mode) {
        // Packs the parameters into one integer: quality from bit 14, complexity from bit 9, a
        // non-persistent flag at bit 6, mode at bit 5, frame size from bit 3 and preset in the low
        // bits. The fields overlap if a value is wider than its gap.
        int hash = (encodeQuality << 14) | (encodeComplexity << 9) | ((persist ? 0 : 1) << 6) | (mode << 5) | (encodeFrameSize << 3)
                | encodePreset;
        // Example: quality 8, complexity 2, persistent, mode 0, frame size 1, preset 0 gives
        // 131072 + 1024 + 8 = 132104, sent as the decimal string "132104".
        mHeader = Integer.toString(hash, 10);
    }

    public void setListenerHandler(Handler hh) {
        this.mListenerHandler = hh;
    }

    public void setMode(int mode) {
        this.mMode = mode;
    }

    public boolean isReady() {
        return mIsReady;
    }

    /**
     * The first call reports whether the preprocess task heard voice, marks the session stopped,
     * snapshots the encoded stream into mPcmResult and sends end-of-speech twice, once with the
     * .spx path and once with the bytes; the path is null when saving is off or failed. Later
     * calls only retry closing the streams. mProcessor must be non-null.
     */
    public void stopListening() {
        LogUtil.log("MainProcess # stopListening");
        if (!mIsStopped) {
            boolean hasVoice = mProcessor.isVoiced();
            if (mCoreControl.getRecognizingListener() != null) {
                mCoreControl.getRecognizingListener().onValidVoiceDetected(hasVoice);
            }
            mIsStopped = true;            
            if (mPcmStream != null && mPcmStream.size() > 0) {
                mPcmResult = mPcmStream.toByteArray();
            }
            if (mCoreControl.getRecognizingListener() != null) {
                mCoreControl.getRecognizingListener().onEndOfSpeech(this.mSpxPath);
                mCoreControl.getRecognizingListener().onEndOfSpeech(this.mPcmResult);
            }
        }
        // Streams are closed only when encodeAndWrite is not mid-write; otherwise that write
        // closes them when it finishes.
        if (!mIsWriting && mPcmStream != null) {
            try {
                mPcmStream.reset();
                mPcmStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mPcmStream = null;
        }
        if (!mIsWriting && mSpxStream != null) {
            try {
                mSpxStream.flush();
                mSpxStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSpxStream = null;
        }
    }

    public boolean isStopped() {
        return mIsStopped;
    }

    private void handleStart() {
        startListening();
    }

    /**
     * Tells the listener recording is ready, then opens the .spx file when auto-save is on; on
     * failure mSpxPath is cleared so end-of-speech reports no path.
     */
    private void handleReady() {
        if (this.mCoreControl.getRecognizingListener() != null) {
            this.mCoreControl.getRecognizingListener().onReadyForSpeech(null);
        }
        if (mAutoSaveSpx && createSpxFile() < 0) {
            mSpxPath = null;
        }
    }

    private void handleBeginning() {
        if (this.mCoreControl.getRecognizingListener() != null) {
            this.mCoreControl.getRecognizingListener().onBeginningOfSpeech();
        }
    }

    /**
     * Removes pending final results so the listener does not get them after a cancel, then posts
     * quit.
     */
    private void handleCancel() {
        LogUtil.log("MainProcess # handleCancelListen");
        mIsListening = false;
        mMainHandler.removeMessages(6);
        mMainHandler.obtainMessage(8).sendToTarget();
    }

    /**
     * Reports each raw block and its loudness to the listener, saves it raw when asked, forwards
     * it to the listener handler, then encodes it to file and memory.
     */
    private void handleRawData(int sequenceNum, short[] rawData) {
        LogUtil.log("handleReceiveRawData, sn:" + sequenceNum + ",rawData.length:" + rawData.length);
        // After a stop this block is still handled, but marking the session cancelled makes
        // dispatchMessage drop later raw blocks.
        if (mIsStopped) {
            mIsCancelled = true;
        }
        if (this.mCoreControl.getRecognizingListener() != null) {
            this.mCoreControl.getRecognizingListener().onBufferReceived(rawData);
            this.mCoreControl.getRecognizingListener().onRmsChanged(this.computeRms(rawData));
            if (mStoreRaw) {
                AudioSaver.storeData("raw", "raw", rawData);
            }
        }
        if (mListenerHandler != null && mProcessor.isRunning()) {
            Message msg = mListenerHandler.obtainMessage(0);
            // Once stopped, a positive sequence is negated so the receiver sees this block as the
            // last.
            if (sequenceNum > 0 && mIsStopped) {
                msg.arg1 = -sequenceNum;
            } else {
                msg.arg1 = sequenceNum;
            }
            msg.obj = rawData;
            msg.sendToTarget();
        }
        // A failed encode or write clears the path so end-of-speech reports no file.
        if (encodeAndWrite(rawData) < 0) {
            mSpxPath = null;
        }

    }

    /**
     * 缓存数据
     */
    private synchronized void bufferAudioDataSimple(int sequenceNum, byte[] frame) {

        // Same chunking as bufferAudioData, but every chunk is sent alone in a fresh array,
        // numbered by mFrameCount itself. Example with size 1500, a 1000-byte tail and 800 new
        // bytes: one chunk of the 1000 tail bytes plus 500 input bytes is sent, and 300 bytes
        // become the new tail.
        if (mIsFinished) {
            return;
        }

        byte[] audioContent = null;
        int offset = 0;
        // One below mMaxFrames; with the default 30, chunk 29 is the last accepted and its
        // sequence is forced negative.
        int maxFrames = mMaxFrames - 1;
        while (mBufferLength + frame.length - offset >= mFrameSize) {
            mFrameCount++;
            if (mFrameCount > maxFrames) {
                // 超出最大帧数,直接返回
                mFrameCount--;
                return;
            }
            if (mFrameCount == maxFrames && sequenceNum > 0) {
                sequenceNum = -sequenceNum;
            }
            boolean shouldReset = (sequenceNum < 0 && mBufferLength + frame.length - offset == mFrameSize) ? true
                    : false;

            if (shouldReset) {
                mIsFinished = true;
            }
            audioContent = new byte[mFrameSize];
            System.arraycopy(mBuffer, 0, audioContent, 0, mBufferLength);
            System.arraycopy(frame, offset, audioContent, mBufferLength, mFrameSize - mBufferLength);
            if (mIsLocalEnabled) {
                mExecutor.execute(new NetworkRequestTask(mSessionId, mHeader, mServiceType, mAppKey, mRequestTime,
                        (shouldReset) ? -mFrameCount : mFrameCount, mFrameSize, mVersionA, mVersionB, audioContent,
                        false, this, 0, mUserId, mToken, mRetryTimeout));
            }
            if (shouldReset) {
                if (mIsLocalEnabled) {
                    mExecutor.execute(new NetworkRequestTask(mSessionId, mHeader, mServiceType, mAppKey, mRequestTime,
                            (shouldReset) ? -mFrameCount : mFrameCount, mFrameSize, mVersionA, mVersionB, audioContent,
                            false, this, 1, mUserId, mToken, mRetryTimeout));
                }
            }
            offset += mFrameSize - mBufferLength;
            mBufferLength = 0;
            audioContent = null;
        }

        System.arraycopy(frame, offset, mBuffer, mBufferLength, frame.length - offset);
        mBufferLength += frame.length - offset;
        audioContent = null;
        // A leftover on the last input becomes a final short chunk numbered one past the last full
        // chunk, sent negative and queued twice with 0 then 1.
        if (mBufferLength != 0 && sequenceNum < 0) {
            mIsFinished = true;
            if (mBufferLength > mFrameSize) {
                mBufferLength = mFrameSize;
            }
            audioContent = new byte[mBufferLength];
            System.arraycopy(mBuffer, 0, audioContent, 0, mBufferLength);
            if (mFrameCount <= maxFrames) {
                mFrameCount++;
            }
            if (mIsLocalEnabled) {
                mExecutor.execute(new NetworkRequestTask(mSessionId, mHeader, mServiceType, mAppKey, mRequestTime,
                        -mFrameCount, mBufferLength, mVersionA, mVersionB, audioContent, false, this,
                        0, mUserId, mToken, mRetryTimeout));
                mExecutor.execute(new NetworkRequestTask(mSessionId, mHeader, mServiceType, mAppKey, mRequestTime,
                        -mFrameCount, mBufferLength, mVersionA, mVersionB, audioContent, false, this,
                        1, mUserId, mToken, mRetryTimeout));
            }
            mBufferLength = 0;
            audioContent = null;
        }
    }

    /**
     * Delivers final results, then posts quit and releases the audio saver.
     */
    private void handleResults(List<List<String>> results) {
        LogUtil.log("MainProcess # handleReceiveResults");
        if (this.mCoreControl.getRecognizingListener() != null) {
            this.mCoreControl.getRecognizingListener().onResults(results);
        }

        // 退出线程
        mMainHandler.obtainMessage(8).sendToTarget();
        // stop write on locats
        AudioSaver.release();
    }

    private void handleError(int errorCode) {
        LogUtil.log("MainProcess # handleError:" + errorCode);
        // Error 6 with auto-retry on triggers a retry and keeps the session alive; any other
        // error, or 6 without auto-retry, stops listening, notifies the listener and posts quit.
        if (mAutoRetry && errorCode == 6) {
            retryRecognition();
        } else {
            if (!mIsStopped) {
                stopListening();
            }
            if (this.mCoreControl.getRecognizingListener() != null) {
                this.mCoreControl.getRecognizingListener().onError(errorCode);
            }
            mMainHandler.obtainMessage(8).sendToTarget();
            // stop write on locats
            AudioSaver.release();
        }
    }

    private void handlePartResults(List<List<String>> results) {
        if (this.mCoreControl.getRecognizingListener() != null) {
            this.mCoreControl.getRecognizingListener().onPartResults(results);
        }
    }

    /**
     * Like an error, but the listener gets onQuitQuietly and listening is not stopped here;
     * message 8 still stops it through releaseResources.
     */
    private void handleQuit(int error) {
        // 退出线程
        // 发送错误提示事件
        if (this.mCoreControl.getRecognizingListener() != null) {
            this.mCoreControl.getRecognizingListener().onQuitQuietly(error);
        }

        mMainHandler.obtainMessage(8).sendToTarget();
        // stop write on locats
        AudioSaver.release();
    }

    /**
     * Maps samples to a loudness from 0 to 20: each magnitude is capped at 20000, those under 200
     * become the square times 0.000025, larger ones a log, and the mean is scaled so a buffer of
     * all 20000-magnitude samples gives 20. Example: a sample of 100 contributes 100 * 0.000025 *
     * 100 = 0.25 before scaling.
     */
    private float computeRms(short[] buffer) {
        // Calculate the RMS value of buffer
        double float_factor = 0.000025;
        float magnitude = 0;
        double RmsdB = 0;
        for (short iSample : buffer) {
            double d = Math.abs((double) iSample);
            if (d > 20000.) {
                d = 20000.;
            }

            if (d < 200) {
                d = (d * float_factor) * d;
            } else {
                d = Math.log(1.1123 * d + (-219.7438));
            }
            RmsdB += d;
        }
        // Scale factor: 20 divided by the log term at the 20000 cap.
        double mTemp1 = 20. / Math.log(1.1123 * (20000.) + (-219.7438));
        RmsdB /= buffer.length;
        magnitude = (float) (mTemp1 * RmsdB);
        return magnitude;
    }

    public String getEncryptedResult() {
        return mEncryptedResult;
    }

    /**
     * Encrypts the formatted device signature; the result is the first encryptedLength characters
     * of the whole buffer decoded with the platform charset.
     */
    public void encryptDeviceInfo() {
        String temp = DeviceUtil.formatSignature(mDeviceSignature);

        int encryptedLength = mEncryptor.encryptSource(temp.getBytes(), mEncryptBuffer);
        mEncryptedResult = new String(mEncryptBuffer).substring(0, encryptedLength);
    }

    /**
     * Get encrypted string. synchronized method.
     */
    public synchronized String getEncryptedString(String append) {
        // The lock serializes callers of this method around the shared buffer and result; direct
        // calls to encryptAppended or encryptDeviceInfo are not covered.
        encryptAppended(append);
        return mEncryptedResult;
    }

    /**
     * Same as encryptDeviceInfo but over the unformatted signature, an ampersand and the given
     * text.
     */
    public void encryptAppended(String append) {
        String temp = mDeviceSignature + "&" + append;

        int encryptedLength = mEncryptor.encryptSource(temp.getBytes(), mEncryptBuffer);
        mEncryptedResult = new String(mEncryptBuffer).substring(0, encryptedLength);
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getRequestTime() {
        return mRequestTime;
    }

    public int getMaxFrames() {
        return mMaxFrames;
    }

    /**
     * Example: a base of 30 gives 59; repeated calls give the same value since it reads
     * mBaseFrames.
     */
    public void resetMaxFrames() {
        mMaxFrames = mBaseFrames * 2 - 1;
    }

    /**
     * mHotwords must be set first; only the exact value "wifi" changes anything, setting the chunk
     * size to 1500.
     */
    public void updateFrameSize() {
        if (mHotwords.equals("wifi")) {
            mFrameSize = 1500;
        }
    }

    /**
     * Sizes the tail buffer to the current chunk size, so call it after updateFrameSize and before
     * encoded data arrives.
     */
    public void allocateBuffer() {
        mBuffer = new byte[mFrameSize];
        Arrays.fill(mBuffer, (byte) 0);
    }

    public void setSequenceGap(int sequenceGap) {
        mSequenceGap = sequenceGap;
    }

    public double getVolumeGain() {
        return mVolumeGain;
    }

}
