/*
 * Runs one speech recognition session on a private Looper thread. run() installs a WorkerHandler,
 * shares it with the control, recorder and encode thread, and posts message 0, which starts those
 * threads and opens an upload stream. Raw PCM arrives as message 4 and goes to the encoder handler
 * and to an optional .spx file and in-memory copy; encoded bytes return as message 5 and are cut
 * into numbered chunks uploaded by VoiceUploader tasks on an 8-thread pool. Messages 6, 7 and 10
 * notify the listener and then post message 8, which releases everything and quits the loop. The
 * chunking state (chunkIndex, carryBuffer, carryLength, endOfAudio) is guarded by the two
 * synchronized chunking methods.
 */
package com.evrovan.speech.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.audio.AudioRecorder;
import com.evrovan.speech.audio.NetworkInfoHelper;
import com.evrovan.speech.audio.SpeexEncodeThread;
import com.evrovan.speech.audio.VoiceUploader;
import com.evrovan.speech.utils.DeviceInfo;
import com.evrovan.speech.utils.FileOperator;
import com.evrovan.speech.utils.ResponseParser;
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

public class RecognitionTask implements Runnable {
	/**
	 * Default upload chunk in bytes; while chunkSize equals it, message 5 goes to bufferAndUpload,
	 * otherwise to uploadAudioChunks.
	 */
	private static final int CHUNK_SIZE = 3000;
    /**
     * Chunk size that shrinkChunkForWifi sets on wifi, which moves message 5 handling to
     * uploadAudioChunks.
     */
    private static final int HIRES_SIZE = 1500;
    private boolean stopAtEnd;
	private int audioSource;

	private String appId;
	private String token;

    //Network status
    private ConnectivityManager connectivityManager;

	/**
	 * Set once in the constructor and sent with every upload and used in the local file name, so
	 * all packets of a session share it.
	 */
	private String timestamp = null;
	private int mode;

    private Context context;
    private TelephonyManager telephonyManager;
    private NetworkInfoHelper networkInfoHelper;
    private String networkType;//网络类型
    private int timeoutMs = 0;// 超时时长要根据网络类型决定
    private int nextPacketDue = 1;//下一个要交付结果的包号
    private boolean partResultsSent = false;//是否已交付部分结果
    private int lastPacketNo = 0;

    // Major components
	private CoreControl control = null;
	/**
	 * Stays null until setEncoderHandler runs; until then handleBuffer forwards nothing to the
	 * encoder and stop() signals nothing.
	 */
	private Handler encoderHandler = null;
	private AudioRecorder recorder;
	private SpeexEncodeThread encodeThread;
	private Handler workerHandler;//recorder、speexEncode、uploader组成的处理机
	private ExecutorService executor = null;//线程池

    //encode parameters should be the same
	private int encodeQuality = 0;
	private int encodeComplexity = 0;
	private int encodeFrameSize = 0;
	private int encodePreset = 0;
    private boolean realtime = false;
    private String channelId;
    private String codecId;
    private int frameLimit = 30;    //总共上传帧数
    private int frameCount = 30;    //包名方式上传帧数
    private int chunkSize = CHUNK_SIZE;    //每次上传数据包的大小
    private String deviceKey;
    private EncryptIMEInterface encryptor = null;
    private byte[] encryptBuffer = new byte[1025];//encryption out put buffer
    private String encryptedKey;
    private int streamId = 1;   //初始streamId
    private int sessionState = 0;//网络连接/录音/解析/结果状态
    private int deviceIdFallback = 0;
    private int frequency;

	private String encodeParams;
    /**
     * Holds the tail of encoded data that did not fill a chunk; it is null until allocCarryBuffer
     * runs, and both chunking methods copy from it, so that call must precede the first encoded
     * data.
     */
    private byte[] carryBuffer;//保存传入数据中多余的一部分chunk
	private int carryLength;
    /**
     * Collects the first two chunks in uploadAudioChunks before they go out together as packet 1;
     * with a chunkSize of 1500 both fit exactly in its 3000 bytes.
     */
    private byte[] chunkBuffer;//保存足3000字节的chunk

    private ResponseParser[] frameBuffers;//保存Response的类

    private boolean running = false; //录音中标志
    private boolean alive = false;//线程存活标志
    private boolean finished = false;//该语音的结束标志
    private boolean stopping = false; //Recorder正在传数据的标志
	/**
	 * Once true, message 5 is ignored and both chunking methods return at once; encodeAndWrite
	 * also closes its outputs after the next write.
	 */
	private boolean endOfAudio = false;
    /**
     * Counts chunks cut so far; it drives packet numbers and is capped by frameLimit.
     */
    private int chunkIndex = 0;    //已经上传的chunk数量
    private boolean retryOnTimeout = false;
    /**
     * Starts at 0, so scheduleRetry sends nothing until a positive sequence number has been
     * recorded.
     */
    private int highestSequenceNo = 0;
    private boolean uploadEnabled = true;

    //是否写本地文件相关变量
    private boolean saveToFile = false;
    private String cacheDir = "";
    private String outputPath = null;
    private FileOutputStream outputStream = null;
    private boolean writing = false;//正在写本地文件的标识

    //speex编码相关参数（采样率8000或16000）
    private long speexHandle = 0l;//头的pointer
    SpeexIMEInterface speexEncoder = null;
    private boolean narrowband = false;//是否是窄带
    /**
     * Encoder state passed to every speexEncoder call; release closes the encoder with it and then
     * drops it.
     */
    byte[] speexBits = new byte[64];

    private ByteArrayOutputStream pcmOutput = null;
    private byte[] audioBytes = null;

    public RecognitionTask(CoreControl theControl, int appId, int channelId, int codecId, int encodeQuality,
                           int encodeComplexity, int encodeFrameSize, int encodePreset, int theRealtime, int audioSource,
                           String token, Context ctx, TelephonyManager tm, ConnectivityManager cm, boolean stopAtEnd, boolean highFrequency,
                           String cacheDir, int frameCount, boolean saveFile, boolean uploadData) {
        this.control = theControl;
        // realtime is true only when the flag passed in is 0.
        this.realtime = theRealtime == 0;
        this.audioSource = audioSource;
        this.context = ctx;
        this.telephonyManager = tm;
        this.connectivityManager = cm;
		this.cacheDir = cacheDir;
        this.packageName = ctx.getPackageName();
        this.frameCount = frameCount;
        // frameLimit starts equal to frameCount; expandFramesForWifi may later raise it, for
        // example from 30 to 59.
        this.frameLimit = frameCount;
        this.saveToFile = saveFile;
        this.uploadEnabled = uploadData;
        this.networkInfoHelper = new NetworkInfoHelper(telephonyManager, connectivityManager, context);
        this.stopAtEnd = stopAtEnd;

        if(highFrequency)
            this.frequency = 5850;
        else
            this.frequency = 5800;

        // deviceId feeds the local file name and every upload; openOutputFile refuses to open a
        // file when it is null or empty.
        this.deviceId = this.networkInfoHelper.getDeviceId();
        this.deviceIdFallback = this.networkInfoHelper.getFallbackFlag();

        // This runs before setMode can be called on the new object, so the encode thread is built
        // with mode still 0.
        this.initComponents();

		this.encodeQuality = encodeQuality;
        this.encodeComplexity = encodeComplexity;
        this.encodeFrameSize = encodeFrameSize;
        this.encodePreset = encodePreset;
		// mode is still its default 0 here, so the encode parameter string always carries 0 in its
		// mode bit.
		this.buildEncodeParams(encodeQuality, encodeComplexity, encodeFrameSize, encodePreset, realtime, mode);
        this.appId = Integer.toString(appId, 10);
        this.token = token;
        this.timestamp = String.valueOf(System.currentTimeMillis());
		this.channelId = Integer.toString(channelId, 10);
		this.codecId = Integer.toString(codecId, 10);
        // No leftover data exists yet, so the first encoded bytes start a fresh chunk.
        this.carryLength = 0;
        this.chunkBuffer = new byte[CHUNK_SIZE];
		Arrays.fill(this.chunkBuffer, (byte) 0);

        this.chunkIndex = 0;
        this.alive = false;
        this.sessionState = 0;

        this.deviceKey = DeviceInfo.buildParams(context, telephonyManager, connectivityManager);
        this.encryptor = EncryptIMEInterface.getInterface();
	
	    // mode is 0 at this point in construction, so narrowband is set to true here.
	    if (mode == 0) {
	        narrowband = true;    //mode为0时为窄带
	    }
	    this.speexEncoder = new SpeexIMEInterface();
	    this.speexHandle = this.speexEncoder.open(4, 0, 4, 1, this.speexBits);
	    // Collects every encoded block that encodeAndWrite produces; finishRecording copies it
	    // into audioBytes for onEndOfSpeech.
	    this.pcmOutput = new ByteArrayOutputStream();
	}
	
	//打开本地输出文件
    private int openOutputFile(){
		// Returns -1 without creating anything if any part of the path is missing. Otherwise it
		// creates the cache directory and opens cacheDir/deviceId_timestamp.spx, returning 0. An
		// exception while opening also yields -1.
		if (deviceId == null|| deviceId.length() == 0
				|| timestamp == null || timestamp.length() == 0
				|| cacheDir == null || cacheDir.length() == 0) {
			return -1;
		}
		
		//filePath 格式：系统存储路径+"/"+deviceId+"_"+时间戳+".spx"
		outputPath = cacheDir + "/"+ deviceId+ "_" + timestamp + ".spx";
		FileOperator.createDirectory(cacheDir, true, false);
		File file = new File(outputPath);
		try {
	        this.outputStream = new FileOutputStream(file);
	        if (this.outputStream != null){
	        	 return 0;
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		return -1;
	}
	
	//编码后写文件
    private int encodeAndWrite(short[] raw){
		// Speex-encodes one PCM buffer and appends the bytes to the open file and to pcmOutput. It
		// returns -1 for an empty buffer, a non-positive size, a failed encode or an I/O error,
		// and handleBuffer then clears outputPath.
		if (raw == null || 0 == raw.length) {
			return -1;
		}
		int destSize = 0;
		// After release has nulled the encoder, destSize and encodeSize stay 0, so nothing is
		// written and the method still returns 0.
		if (speexEncoder != null) {
			destSize = speexEncoder.getDestSize(narrowband, raw.length,speexBits);
			if (destSize <= 0) {
				return -1;
			}
		}
		byte[] out = new byte[destSize];
		int encodeSize = 0;
		if (speexEncoder != null) {
			encodeSize = speexEncoder.encodeToRaw(raw, out, narrowband, speexBits);
			if (encodeSize <=0) {
				return -1;
			}
		}
		try {
			// While this flag is set, finishRecording leaves both outputs open so it cannot close
			// them in the middle of this write.
			writing = true;
	    	if(outputStream != null){
	    		outputStream.write(out, 0, encodeSize);
	    	}
			if (pcmOutput != null) {
				pcmOutput.write(out, 0, encodeSize);
			}
			writing = false;
			// When audio has ended, this write is the last: the file is flushed and closed, and
			// the null reference stops later writes.
			if(endOfAudio && outputStream != null){
				outputStream.flush();
				outputStream.close();
                outputStream = null;
			}
			// Clearing pcmOutput here means a finishRecording that runs afterwards finds nothing
			// to copy into audioBytes.
			if (endOfAudio && pcmOutput != null) {
				pcmOutput.reset();
				pcmOutput.close();
                pcmOutput = null;
			}
		} catch (IOException e) {
			 e.printStackTrace(); 
			 writing = false;
			 return -1;
		}
		 return 0;
	}

    public String getPackageName() {
        return packageName;
    }

    /**
     * The initializer runs before the constructor body, which then replaces this with the
     * context's package name.
     */
    private String packageName = "";

    public int getFrameCount() {
        return frameCount;
	}

    /** get/set session state */
    public int getSessionState() {
        return this.sessionState;
    }

    public void setSessionState(int sessionState) {
        this.sessionState = sessionState;
    }

    /** get/set network type */
    public String getNetworkType() {
        return this.networkType;
    }

    public void setNetworkType(final String networkType) {
        this.networkType = networkType;
    }

    public int getTimeoutMs() {
        return this.timeoutMs;
    }

    /**
     * Maps an integer network code to a timeout: 0 gives 8000 ms, 2 or 3 give 9000 ms, and any
     * other value, including 1, gives 10000 ms.
     */
    public void setTimeoutMs(int networkType) {
        switch (networkType){
            case 0:
                timeoutMs = 8000;
                break;
            case 2:
            case 3:
                timeoutMs = 9000;
                break;
            default:
                timeoutMs = 10000;
                break;
        }
    }

    public boolean isStopAtEnd() {
        return  stopAtEnd;
    }

    public ResponseParser[] getFrameBuffers() {
        return this.frameBuffers;
    }

    /**
     * Builds one ResponseParser per frame slot, each also sized by frameLimit; called after
     * expandFramesForWifi on wifi with frameCount 30, that is 59 parsers of size 59.
     */
    public void allocFrameBuffers() {
        this.frameBuffers = new ResponseParser[this.frameLimit];
        for (int i = 0; i < frameLimit; i ++) {
            this.frameBuffers[i] = new ResponseParser(this.frameLimit);
        }
    }

    /** get/set the number of the packet whose results are delivered next
     *
     * @return the packet number
     */
    public int getNextPacketDue() {
        return this.nextPacketDue;
    }

    public void setNextPacketDue(final int nextPacketDue) {
        this.nextPacketDue = nextPacketDue;
    }

    public boolean isPartResultsSent() {
        return this.partResultsSent;
    }

    public void setPartResultsSent(boolean partResultsSent) {
        this.partResultsSent = partResultsSent;
    }

    public int getLastPacketNo() {
        return lastPacketNo;
    }

    public void setLastPacketNo(int lastPacketNo) {
        this.lastPacketNo = lastPacketNo;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setRetryOnTimeout(boolean retry) {
        this.retryOnTimeout = retry;
    }

    /**
     * Keeps the highest sequence number sent. A positive number replaces a smaller non-negative
     * one, and a negative (last packet) number replaces any non-negative one. Once a negative
     * number is stored, no later call changes it.
     */
    public synchronized void setHighestSequenceNo(int sequenceNo) {
        // For example, with 3 stored, a call with 2 is ignored, a call with -4 replaces it, and a
        // later 5 is then ignored.
        if (sequenceNo > 0 && (highestSequenceNo>= 0 && highestSequenceNo < sequenceNo)) {
            highestSequenceNo = sequenceNo;
        }
        else if (sequenceNo < 0 && highestSequenceNo >= 0) {
            highestSequenceNo = sequenceNo;
        }
    }

    /**
     * Only while no last packet has been sent does a retry upload run; it sends a 60-byte
     * zero-filled buffer as the last packet -(n + 1), for example after packet 3 it sends -4.
     */
    private void scheduleRetry() {
        if (highestSequenceNo > 0) {
            byte[] retBuff = new byte[60];
            Arrays.fill(retBuff, (byte) 0);
            if(uploadEnabled){
                // This upload runs on its own thread, not on the executor, with a fixed length of
                // 60 and the boolean flag set to true.
                Thread t = new Thread(new VoiceUploader(
                    deviceId,
                    encodeParams,
                    appId,
                    token,
                    timestamp,
                    -(highestSequenceNo + 1),
                    60,
                    channelId,
                    codecId,
                    retBuff,
                    true,
                    this,
                    0
                ));
                t.start();
            }
        }
    }

	/**
	 * Creates the recorder and encode thread bound to this task and a pool of 8 threads for upload
	 * tasks; restart calls it again after release has nulled these.
	 */
	private void initComponents() {
        this.recorder = new AudioRecorder(this.audioSource, this.telephonyManager,
                this.realtime, this, this.connectivityManager, this.context);
        this.encodeThread = new SpeexEncodeThread(this.mode, this);
        this.executor = Executors.newFixedThreadPool(8);
    }
	
	/**
	 * finishRecording runs first so the listener gets end-of-speech before teardown. stop() then
	 * flags the end and signals the encoder, and shutdownNow drops queued uploads. Clearing the
	 * listener blocks later callbacks, and the encoder is closed with speexBits before both
	 * references are nulled.
	 */
	private void release() {
        if (null != this.recorder) {
            this.finishRecording();
            this.recorder.clear();
            this.recorder = null;
        }
        if (null != this.encodeThread) {
            this.stop();
            this.encodeThread = null;
        }
        if (null != this.executor) {
            this.executor.shutdownNow();
            this.executor = null;
        }
        if(null != this.encryptor) {
            this.encryptor.destroy();
        }
        if (null != control.getRecognizingListener()) {
            control.setRecognizingListener(null);
        }
        this.speexEncoder.close(speexBits);
        this.speexBits = null;
        this.speexHandle = 0l;
        this.speexEncoder = null;
	}

    //RecognitionTask对应线程的mHandler
    public Handler getMainHandler() {
        return this.workerHandler;
    }

    /** get RecordThread.workerHandler,
	 * then RecordThread can get the message which is sent by other threads */
	@Override
	public void run() {
        // Looper.prepare must run before the handler is created on this thread. The handler is
        // given to the control, recorder and encoder before message 0 is posted, so all their
        // messages reach this loop. Looper.loop blocks until message 8 quits it.
        this.running = true;
        this.alive = true;
		Looper.prepare();
		this.workerHandler = new WorkerHandler(this, Looper.myLooper());
		this.control.setMainProcessHandler(this.workerHandler);
		this.recorder.setHandler(this.workerHandler);
		this.encodeThread.setOutputHandler(this.workerHandler);
		this.workerHandler.obtainMessage(0).sendToTarget();//依次send相应的message，调用handleMessage
		Looper.loop();
	}

    /**
     * @param msg
     * Use the 'msg.what' of message to acknowledge the log wanted
     */

    void dispatchMessage(final Message msg){
        /* now we have a handler to handle the message*/
        if (!this.alive){
            // After message 8 sets alive to false, any messages still queued are dropped here.
            return;
        }
        switch (msg.what){
            case 0:    //开始
                this.handleStart();//发出音频识别请求，并提取数据编码，上传
                break;
            case 1:    //就绪
                this.handleReady();
                break;
            case 2:    //开始说话
                this.handleBeginning();
                break;
            case 3:    //停止
                this.handleStop();
                break;
            case 4:    //dataQueue64不为空
                // Once stopping or end of audio is set, further raw buffers are neither forwarded
                // nor written.
                if (this.stopping || this.endOfAudio) {
                    break;
                }
                if (null == msg.obj) {
                    break;
                }

                short[] raw = (short[]) msg.obj;    //取出dataQueue64中的short[]

                this.handleBuffer(msg.arg1, raw);
                break;
            case 5:    //编码后的数据
                if (this.endOfAudio) {
                    break;
                }
                byte[] data = (byte[]) msg.obj;
                if (null == data) {
                    break;
                }
                // arg1 carries the session state, which the chunkers treat as final when negative.
                if (CHUNK_SIZE == this.chunkSize) {
                    this.bufferAndUpload(msg.arg1, data);
                }
                else {
                    this.uploadAudioChunks(msg.arg1, data);
                }
                break;
            case 6:    //服务器传回结果后返回结果给用户
                // handleStop clears running, so results arriving after a stop are not delivered.
                if (!this.running){//该size对应的录音已结束
                    break;
                }
                this.handleResults((List<List<String>>) msg.obj);
                break;
            case 7:    //错误
                this.handleError(msg.arg1);
                break;
            case 8:    //结束
                this.alive = false;//结束
                this.release();
                Looper.myLooper().quit();// Stops the message loop.
                break;
            case 9:    //部分结果
                this.handlePartResults((List<List<String>>) msg.obj);
                break;
            case 10:    //静默退出
                this.handleQuit(msg.arg1);
            default:
                break;
        }
    }

	//大于chunkSize时就分片
    private synchronized void uploadAudioChunks(int session_state, byte[] data) {
		// Cuts encoded bytes into chunkSize pieces, prefixing the leftover carry bytes. The first
		// two chunks are stored in chunkBuffer and sent together as packet 1; chunk k from the
		// third on is sent as packet k-1. With chunkSize 1500, chunk 1 goes to offset 0, chunk 2
		// to offset 1500 and triggers packet 1 with 3000 bytes, and chunk 3 becomes packet 2.
		byte[] chunk = null;
		int uploadSize = 0;
		int offset = 0;
        int chunkNum = 0;
        if(endOfAudio){
            return;
        }
        //当剩余数据加上carryBuffer大小还有一部分不小于chunkSize时，拿出一个chunk
        while((carryLength + data.length - offset) >= this.chunkSize) {
                // Past frameLimit the count is restored and the method returns, so the rest of
                // this data is neither uploaded nor carried over.
                chunkIndex++;
                if (chunkIndex > this.frameLimit) {
                    chunkIndex--;
                    return;
                }

                // Reaching the limit makes the session state negative, so this call ends the
                // stream either as lastPkg or through the tail block below.
                if(chunkIndex == this.frameLimit && session_state > 0){
                    session_state = 0 - session_state;
                }
                // A chunk is the last one only when the session ends and exactly one chunk of
                // bytes remains, leaving nothing to carry over.
                boolean lastPkg = ((session_state < 0) && (carryLength + data.length - offset == this.chunkSize));
                if (lastPkg) {
                    endOfAudio = true;
                }

                if (chunkIndex > 2) {
                    chunkNum = chunkIndex - 1;
                    uploadSize = this.chunkSize;

                    //每次循环取出一个上传到服务器
                    chunk = new byte[uploadSize];
                    System.arraycopy(this.carryBuffer, 0, chunk, 0, carryLength);    //取出已有的chunck
                    System.arraycopy(data, offset, chunk, carryLength, uploadSize - carryLength);

                    if(uploadEnabled) {
                        this.executor.execute(new VoiceUploader(
                                this.deviceId,
                                this.encodeParams,
                                this.appId,
                                this.token,
                                this.timestamp,
                                (lastPkg ? -chunkNum : chunkNum),
                                uploadSize,
                                this.channelId,
                                this.codecId,
                                chunk,
                                false,
                                this,
                                0));
                    }

                    // A last packet is submitted a second time with the same data and a final
                    // argument of 1.
                    if (lastPkg && uploadEnabled) {
                        this.executor.execute(new VoiceUploader(
                                this.deviceId,
                                this.encodeParams,
                                this.appId,
                                this.token,
                                this.timestamp,
                                (lastPkg ? -chunkNum : chunkNum),
                                uploadSize,
                                this.channelId,
                                this.codecId,
                                chunk,
                                false,
                                this,
                                1));
                    }
                } else {
                    /* 前两个chunk先存入chunkBuffer，凑齐后一起上传 */
                    if (lastPkg || chunkIndex == 2) {
                        chunkNum = 1;
                        uploadSize = this.chunkSize * chunkIndex;
                    }

                    //存放数据，先复制剩余的之前多余的数据，再把刚读进来的data放入chunkbuffer
                    System.arraycopy(this.carryBuffer, 0, this.chunkBuffer, ((chunkIndex - 1) * this.chunkSize), carryLength);
                    System.arraycopy(data, offset, this.chunkBuffer, ((chunkIndex - 1) * this.chunkSize) + carryLength, this.chunkSize - carryLength);
                    if (chunkNum == 1) {    //chunkIndex = 2时，也打包存好第一帧
                        if(uploadEnabled) {
                            this.executor.execute(new VoiceUploader(
                                this.deviceId,
                                this.encodeParams,
                                this.appId,
                                this.token,
                                this.timestamp,
                                (lastPkg ? -chunkNum : chunkNum),
                                uploadSize,
                                this.channelId,
                                this.codecId,
                                this.chunkBuffer,
                                false,
                                this,
                                0));
                        }

                        if (lastPkg && uploadEnabled) {
                            this.executor.execute(new VoiceUploader(
                                this.deviceId,
                                this.encodeParams,
                                this.appId,
                                this.token,
                                this.timestamp,
                                (lastPkg ? -chunkNum : chunkNum),
                                uploadSize,
                                this.channelId,
                                this.codecId,
                                this.chunkBuffer,
                                false,
                                this,
                                1));
                        }
                    }
                }
            // offset advances by the data consumed; the carry was used up by the first chunk, so
            // later passes copy only from data.
            offset += this.chunkSize - carryLength;
                //初始化其他参数（对应之后的情况）
            carryLength = 0;
            chunk = null;
		}

        // The loop leaves fewer than chunkSize bytes in carry plus remaining data, so they always
        // fit in carryBuffer.
        System.arraycopy(data, offset, carryBuffer, carryLength, data.length - offset);    //不足一个chunk的保存在carryBuffer
        carryLength += (data.length - offset);
        chunk = null;

        //end of data
		if (carryLength != 0 && session_state < 0) {
			endOfAudio = true;
			int dataSize = carryLength;

            if (dataSize > this.chunkSize) {
                dataSize = this.chunkSize;
            }

            int totalPkg = 0;
            int totalLength = 0;
            if(chunkIndex <= this.frameLimit){
                chunkIndex++;
            }
            if(chunkIndex > 2){
                chunk = new byte[dataSize];
                System.arraycopy(carryBuffer, 0, chunk, 0, dataSize);

                totalLength =  dataSize;
                totalPkg = chunkIndex - 1;

            }else{
                System.arraycopy(carryBuffer, 0, chunkBuffer, ((chunkIndex - 1) * this.chunkSize), dataSize);
                chunk = chunkBuffer;
                totalLength =  ((chunkIndex - 1) * this.chunkSize) + dataSize;
                totalPkg = 1;
            }

            if(uploadEnabled) {
                this.executor.execute(new VoiceUploader(
                    this.deviceId,
                    this.encodeParams,
                    this.appId,
                    this.token,
                    this.timestamp,
                    -totalPkg,
                    totalLength,
                    this.channelId,
                    this.codecId,
                    chunk,
                    false,
                    this,
                    0));

                this.executor.execute(new VoiceUploader(
                    this.deviceId,
                    this.encodeParams,
                    this.appId,
                    this.token,
                    this.timestamp,
                    -totalPkg,
                    totalLength,
                    this.channelId,
                    this.codecId,
                    chunk,
                    false,
                    this,
                    1));
            }
            chunk = null;
			carryLength = 0;
			offset = 0;
		}
		return;
	}
    //开启线程，初始化变量
	private void restart() {
		// Components are rebuilt only if release has nulled one of them; new recorder and encoder
		// threads are started every time.
		if (null == this.recorder || null == this.encodeThread || null == this.executor){
            this.initComponents();
		}
        this.startThreads();
	}
    //告诉线程终止，结束
	private void stop() {
        // The flags make dispatchMessage drop further raw and encoded data. If the encoder is
        // running, its pending messages 0 are removed and message 1 is posted to it.
        this.endOfAudio = true;
        this.stopping = true;
        this.running = false;
        if (null != this.encoderHandler && this.encodeThread.isRunning()) {
            this.encoderHandler.removeMessages(0);
            if (!this.encoderHandler.hasMessages(0)) {
                this.encoderHandler.obtainMessage(1).sendToTarget();
            }
        }
    }

    private void startThreads() {
        new Thread(this.recorder).start();
        new Thread(this.encodeThread).start();
    }

    private String deviceId;

    /**
     * Packs the settings into one integer, sent as a decimal string: quality from bit 14,
     * complexity from bit 9, realtime from bit 6 (0 when realtime), mode at bit 5, frame size from
     * bit 3 and preset in the low bits. Values are ORed, so oversized ones overlap their
     * neighbours. For example, quality 8, complexity 2, non-realtime, mode 0, frame size 1 and
     * preset 0 give 131072 + 1024 + 64 + 8 = 132168.
     */
    public void buildEncodeParams(int encodeQuality, int encodeComplexity, int encodeFrameSize, int encodePreset, boolean realtime, int mode) {
        int encodeRealtime = realtime ? 0 : 1;
        int buf = 0;
        buf |= encodeQuality      << 14;
        buf |= encodeComplexity   << 9;
        buf |= encodeRealtime     << 6;
        buf |= mode               << 5;
        buf |= encodeFrameSize    << 3;
        buf |= encodePreset;
        this.encodeParams = Integer.toString(buf, 10);
    }

    public void setEncoderHandler(Handler encoderHandler) {
        this.encoderHandler = encoderHandler;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isAlive() {
        return this.alive;
    }

    /**
     * The finished flag makes the end-of-speech callbacks fire only once, first with the file path
     * (null if no file was opened) and then with the encoded bytes (null if none were collected).
     * The outputs are closed here unless a write is in progress.
     */
    public void finishRecording() {
        if (!this.finished) {
            this.finished = true;

            if (null != pcmOutput && pcmOutput.size() > 0) {
                this.audioBytes = pcmOutput.toByteArray();
            }

            if (null != control.getRecognizingListener()) {
                control.getRecognizingListener().onEndOfSpeech(this.outputPath);
                control.getRecognizingListener().onEndOfSpeech(this.audioBytes);
            }
        }

        if (!writing && null != pcmOutput) {
            try {
                pcmOutput.reset();
                pcmOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            pcmOutput = null;
        }
        if (!writing && null != outputStream) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Starts the recorder and encoder threads, then opens the upload stream on a separate thread
     * with packet 0, length 0 and no data.
     */
    private void handleStart() {
        this.restart();
        /* build the stream */
        if( uploadEnabled) {
            Thread uploadStart = new Thread(new VoiceUploader(
                this.deviceId,
                this.encodeParams,
                this.appId,
                this.token,
                this.timestamp,
                0,
                0,
                this.channelId,
                this.codecId,
                null,
                true,
                this,
                0));
            uploadStart.start();
        }
    }

    private void handleReady() {
        if (null != control.getRecognizingListener()) {
            control.getRecognizingListener().onReadyForSpeech(null);
        }
        // Saving is optional; when the file cannot be opened, outputPath is cleared so
        // end-of-speech reports no path.
        if (this.saveToFile && (this.openOutputFile() < 0)) {
    		this.outputPath = null;
    	}
    }

    private void handleBeginning() {
        if (null != control.getRecognizingListener()) {
            control.getRecognizingListener().onBeginningOfSpeech();
        }
    }

    /**
     * Queued result messages are removed so no results reach the listener after the stop, and
     * message 8 then ends the session.
     */
    private void handleStop() {
        this.running = false;
        //移除尚未处理的识别结果消息
        this.workerHandler.removeMessages(6);
        //结束识别
        this.workerHandler.obtainMessage(8).sendToTarget();

    }

    /**
     * Once recording is finished, stopping is set so later raw buffers are dropped in
     * dispatchMessage. This buffer still goes to the encoder with its size negated to mark it
     * final, for example 320 becomes -320. The buffer is also encoded and written locally,
     * independently of the encode thread.
     */
    private void handleBuffer(int size, short[] raw) {
        if (this.finished) {
            this.stopping = true;
        }
        if (null != control.getRecognizingListener()) {
            control.getRecognizingListener().onBufferReceived(raw);
            control.getRecognizingListener().onRmsChanged(this.computeRms(raw));
        }
        if (this.encoderHandler != null && this.encodeThread.isRunning()) {
            Message msg = this.encoderHandler.obtainMessage(0);
            if (size > 0 && this.finished) {
                msg.arg1 = -size;
            }
            else {
                msg.arg1 = size;
            }
            msg.obj = raw;
            msg.sendToTarget();
        }
        if (this.encodeAndWrite(raw) < 0) {    //编码后写文件
        	this.outputPath = null;
        }
    }

    /**
     * Uploads each full chunk as its own packet numbered by chunkIndex, capped at frameLimit - 1
     * full chunks. Example with chunkSize 3000, empty carry, 7000 bytes and a negative session:
     * packets 1 and 2 carry 3000 bytes each, and the last 1000 bytes go out as packet -3,
     * submitted twice.
     */
    private synchronized void bufferAndUpload(int session_state, byte[] data) {
        byte[] chunk = null;
        int offset = 0;
        if(endOfAudio){
            return;
        }
        while((carryLength + data.length - offset) >= this.chunkSize){
            chunkIndex++;
            // Beyond the limit the count is restored and the remaining data is dropped without
            // being carried over.
            if (chunkIndex > this.frameLimit - 1) {
                chunkIndex--;
                return;
            }
            // At frameLimit - 1 the session is made final, so the tail block can still add one
            // packet and the highest packet number is frameLimit.
            if(chunkIndex == this.frameLimit - 1 && session_state > 0){
                session_state = 0 - session_state;
            }
            boolean lastPkg = ((session_state < 0) && (carryLength + data.length - offset == this.chunkSize));
            if (lastPkg) {
                endOfAudio = true;
            }

            chunk = new byte[this.chunkSize];
            System.arraycopy(this.carryBuffer, 0, chunk, 0, carryLength);    //取出已有的chunck
            System.arraycopy(data, offset, chunk, carryLength, this.chunkSize - carryLength);

            if(uploadEnabled) {
                this.executor.execute(new VoiceUploader(
                    this.deviceId,
                    this.encodeParams,
                    this.appId,
                    this.token,
                    this.timestamp,
                    (lastPkg ? -chunkIndex : chunkIndex),
                    this.chunkSize,
                    this.channelId,
                    this.codecId,
                    chunk,
                    false,
                    this,
                    0));
            }

            if (lastPkg && uploadEnabled) {
                this.executor.execute(new VoiceUploader(
                    this.deviceId,
                    this.encodeParams,
                    this.appId,
                    this.token,
                    this.timestamp,
                    (lastPkg ? -chunkIndex : chunkIndex),
                    this.chunkSize,
                    this.channelId,
                    this.codecId,
                    chunk,
                    false,
                    this,
                    1));
            }

            offset += this.chunkSize - carryLength;
            carryLength = 0;
            chunk = null;
        }
        System.arraycopy(data, offset, carryBuffer, carryLength, data.length - offset);    //未满传输的缓冲数据
        carryLength += (data.length - offset);
        chunk = null;
        if (carryLength != 0 && session_state < 0) {
            endOfAudio = true;
            int dataSize = carryLength;
            if (dataSize > this.chunkSize) {
                dataSize = this.chunkSize;
            }
            chunk = new byte[dataSize];
            System.arraycopy(carryBuffer, 0, chunk, 0, dataSize);
            // The leftover counts as one more packet unless the count is already past frameLimit -
            // 1.
            if(chunkIndex <= this.frameLimit - 1){
                chunkIndex++;
            }

            if(uploadEnabled) {
                this.executor.execute(new VoiceUploader(this.deviceId, this.encodeParams, this.appId, this.token, this.timestamp, -chunkIndex, dataSize, this.channelId, this.codecId, chunk, false, this, 0));
                this.executor.execute(new VoiceUploader(this.deviceId, this.encodeParams, this.appId, this.token, this.timestamp, -chunkIndex, dataSize, this.channelId, this.codecId, chunk, false, this, 1));
            }
            chunk = null;
            carryLength = 0;
        }
        return;
    }

    // Sent by VoiceUploader through workerHandler as message 6
    private void handleResults(List<List<String>> results) {
        if (null != control.getRecognizingListener()) {
            control.getRecognizingListener().onResults(results);
        }
        // Delivering final results ends the session by posting message 8.
        this.workerHandler.obtainMessage(8).sendToTarget();//cancel

    }

    private void handleError(int what) {
        // A timeout with retry enabled sends the retry upload and keeps the session running
        // instead of ending it.
        if (this.retryOnTimeout && what == CoreControl.ERROR_SPEECH_TIMEOUT) {
            this.scheduleRetry();
            return;
        }
        // End-of-speech callbacks are delivered before onError, and message 8 then tears the
        // session down.
        if (!this.finished) {
            this.finishRecording();
        }
        if (null != control.getRecognizingListener()) {
            control.getRecognizingListener().onError(what);
        }
        this.workerHandler.obtainMessage(8).sendToTarget();//cancel
    }

    /**
     * Partial results are only passed on; the session keeps running.
     */
    private void handlePartResults(List<List<String>> results) {
        if (null != control.getRecognizingListener()) {
            control.getRecognizingListener().onPartResults(results);
        }
    }

    private void handleQuit(int what) {
        if (null != control.getRecognizingListener()) {
            control.getRecognizingListener().onQuitQuietly(what);
        }
        this.workerHandler.obtainMessage(8).sendToTarget();//cancel
    }

    /** Compute the RMS of an audio buffer */
    private float computeRms(short[] buffer) {
        final int COEFFICIENT_MAX = 200;
        final int SIGNAL_MAX = 20000;
        final int RMS_RANGE = 20;
        final double CO_A = 0.000025;
        final double CO_B = 1.1123;
        final double CO_C = -219.7438;
        final double RMS_Fine_co = RMS_RANGE / Math.log(CO_B * SIGNAL_MAX + CO_C);
        double sum = 0.0; //累加值
        for (short i : buffer) {
            double tmp = Math.abs(i);
            if (tmp > SIGNAL_MAX) {
                tmp = SIGNAL_MAX;
            }
            if (tmp < COEFFICIENT_MAX) {
                sum += CO_A * tmp * tmp;
            }
            else {
                sum += Math.log(CO_B * tmp + CO_C);
            }
        }
        return (float) (sum / buffer.length * RMS_Fine_co);
    }

    public String getEncryptedKey() {
        return this.encryptedKey;
    }

    /**
     * Appends a random id to the device key, encrypts it into the 1025-byte buffer, and keeps the
     * first encLength characters of that buffer decoded as a String. encryptedKey stays null until
     * this runs.
     */
    public void encryptDeviceKey() {
        String keyWithId = DeviceInfo.appendRandomId(this.deviceKey);
        int encLength = this.encryptor.encryptSource(keyWithId.getBytes(), this.encryptBuffer);
        this.encryptedKey = new String(this.encryptBuffer).substring(0, encLength);
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public int getFrameLimit(){
        return this.frameLimit;
    }

    public void expandFramesForWifi() {
        // networkType must already be set, since it is dereferenced here; on wifi the limit
        // becomes 2 × frameCount − 1, for example 30 to 59.
        if( this.networkType.equals("wifi")) {
            this.frameLimit = 2 * this.frameCount - 1;
        }
    }

    public void shrinkChunkForWifi() {
        // Switching to the smaller size moves encoded-data handling to uploadAudioChunks;
        // networkType must already be set.
        if (this.networkType.equals("wifi")) {
            this.chunkSize = HIRES_SIZE;
        }
    }

    public void allocCarryBuffer() {
        // Sized from chunkSize at the time of the call; the chunkers keep fewer than chunkSize
        // bytes in it.
        this.carryBuffer = new byte[this.chunkSize];
        Arrays.fill(this.carryBuffer, (byte) 0);
    }

    public int getStreamId() {
        return this.streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public int getDeviceIdFallback() {
        return this.deviceIdFallback;
    }
}
