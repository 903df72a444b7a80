/*
 * Runs a looper thread that receives raw PCM blocks as message 0, passes each through an
 * AudioSegmenter for speech detection, Speex-encodes the detected samples and posts the bytes as
 * message 5 to the recognition task's main handler. run must execute on its own thread: it creates
 * the EncodeHandler and gives it to the task, which is how audio reaches handleMessage. The flags
 * speechTimeout, bufferError and encodeFailed are set by encodeAudio and read right after by
 * handleMessage to pick which message 7 to post, with a CoreControl error code in arg1. Once
 * speech ends, queued audio is dropped and message 1 quits the looper and releases the native
 * encoder and DSP.
 */
package com.evrovan.speech.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrovan.speech.framework.CoreControl;
import com.evrovan.speech.framework.RecognitionTask;
import com.evrovan.speech.utils.AudioSegmenter;
import com.evrovan.speech.utils.SegmentResult;
import com.sohu.inputmethod.voice.encode.SpeexIMEInterface;

public class SpeexEncodeThread implements Runnable {
 	
    /**
     * 0 when the sample rate is 8000, otherwise 1; passed only to dspOpen.
     */
    private int dspMode;
    private boolean narrowBand = false;
    SpeexIMEInterface speex = null;
    
    private AudioSegmenter detector; 
    private SegmentResult detectResult;
	/**
	 * These three are reset at the start of every encodeAudio call, so they describe only the
	 * latest block.
	 */
	private boolean speechTimeout = false;	
	private boolean bufferError = false;
	private boolean encodeFailed = false;
	
    private int sampleRate;
	private int frameSize;
    private boolean speechEnded;
    
    private RecognitionTask recognitionTask;
    private Handler outputHandler;    	
	private Handler workerHandler;	
	
    private long dspHandle 	 = 0;
    private long speexHandle = 0;
    
    private boolean running = false;
    /**
     * Stays true until a message 0 block contains a nonzero sample; while true, a shorter silence
     * run (over 100 rather than over 300) already ends the session.
     */
    private boolean leadingSilence = true;

	/**
	 * speexBits goes to open, every encode call and close; dspBits goes to dspOpen and dspClose.
	 */
	byte[] speexBits = new byte[64];
	byte[] dspBits = new byte[64];
	
	public SpeexEncodeThread( int sampleRateType, RecognitionTask recognitionTask){
		this.recognitionTask = recognitionTask;  
		this.outputHandler = this.recognitionTask.getMainHandler();	
		   	
	    speex = new SpeexIMEInterface();    
        // sampleRateType 0 selects 8000 Hz; any other value selects 16000 Hz.
        if( sampleRateType == 0) sampleRate = 8000;
        else sampleRate = 16000;
        // 20 ms of samples: 8000 * 0.02 = 160, 16000 * 0.02 = 320.
        frameSize = (int)(sampleRate * 0.02);	
		speechEnded = false;
		//音频分割对象
		//音频采集，20ms传给vad; windowSize和windowDistance:vad计算单位
        detector = new AudioSegmenter( 16, sampleRate, 30, 50, 
        		(int)(sampleRate * 0.03), (int)(sampleRate * 0.01), 13, 0.0025, 10, 0, 8,
        		recognitionTask.getFrameCount(),recognitionTask.isStopAtEnd());
    	speexHandle = speex.open(4, 0, 7, 1, speexBits);
		dspMode = 1;
        // Only the 8 kHz rate selects narrowband encoding and DSP mode 0.
        if( 8000 == sampleRate ){
           	dspMode = 0;
           	narrowBand = true;
        }
		dspHandle 	= speex.dspOpen( dspMode, dspBits );	    
		running = false;	    
	}

	@Override
	public void run() {
		// Set before the handler exists so handleMessage does not ignore the first messages.
		running = true;
		
		// prepare must come before the handler is built on this thread's looper; loop then blocks
		// until message 1 calls quit.
		Looper.prepare();
		workerHandler = new EncodeHandler(this, Looper.myLooper());
		recognitionTask.setEncoderHandler(workerHandler);		
		Looper.loop();
	}

	/**
	 * Returns null with all flags false for null input, null with speechTimeout set when detection
	 * yields nothing, and null with encodeFailed set when the drained sample array is empty.
	 */
	private byte[] encodeAudio( short[] audio ){
		speechTimeout = false;
        bufferError = false;
        encodeFailed = false;
        if( audio == null ) return null;
    	short[] audioData = detectSpeech( audio );
    	if( audioData == null ){
    		speechTimeout = true;
            return null;
    	}
    	byte[] outputData = speexEncode( audioData, audioData.length );
        if( outputData == null ){
        	encodeFailed = true;
        }
        return outputData;
	}
	
	private byte[] speexEncode( short[] audioData, int length ){
		if( audioData == null || length == 0 )	return null;
		// The output array is sized by the encoder for this length and band before encoding into
		// it.
		byte[] outSpeexData = new byte[ speex.getDestSize(narrowBand, length, speexBits) ];
		speex.encodeToRaw( audioData, outSpeexData, narrowBand, speexBits );
		return outSpeexData;
	}
	
	/**
	 * Returns drained samples only when the segment result is valid and the silence case below
	 * does not apply; otherwise null.
	 */
	private short[] detectSpeech(short[] audio){
		if(audio == null) return null;
		short[] audioData = null;
		int length = audio.length;
		detectResult = detector.segment(audio, length);
	
		if( detectResult.valid ){
			// A truncated result marks the end of speech; stream id 0 and finishRecording tell the
			// task to stop recording.
			speechEnded = detectResult.truncated;
			if( speechEnded ){
				recognitionTask.setStreamId(0);
				recognitionTask.finishRecording();
			}
			// Example: no speech started, silence run 150 with leadingSilence still true sends
			// audio forbidden; a run of 350 sends speech timeout whatever leadingSilence is.
			if( !detectResult.started &&
					( detector.getSilenceRun() > 300 ||
					(detector.getSilenceRun()>100 && leadingSilence))){
				// A suspended detector also ends the stream and asks the task to retry on timeout.
				if( detector.isSuspended() ){
					//超时挂起没说话时中止音频流发送并让Server获取结果
					recognitionTask.setRetryOnTimeout(true);
					speechEnded = true;
					recognitionTask.setStreamId(0);
					recognitionTask.finishRecording();
				}
				if( detector.getSilenceRun() > 300 ){
					sendSpeechTimeout();
				}else{
					sendAudioForbidden();
				}					
			}else{
				audioData = detector.drainOutput(frameSize);
			}
		}else return null;
		
		return audioData;
	}

	void handleMessage(Message msg) {
		// Messages that arrive after release are ignored.
		if( !running ) return;
		switch ( msg.what ) {
	        case 0:
	        	// After speech has ended, further audio blocks are dropped unencoded.
	        	if( speechEnded ) break;
	        	short[] origData = (short[]) msg.obj;
	        	byte[] rawSpeexData = encodeAudio( origData );
	        	// The zero check runs after encoding, so a block is still treated as leading
	        	// silence during its own detection.
	        	if( leadingSilence ){
	        		int len = origData.length;
	        		for(int i=0; i<len; i++){
	        			if( origData[i] != 0 ){
	        				leadingSilence = false;
	        				break;
	        			}
	        		}
	        	}
	        	if( rawSpeexData != null && outputHandler != null && recognitionTask != null && recognitionTask.isAlive()){
		        	Message freeSend = outputHandler.obtainMessage(5);
		        	freeSend.obj = rawSpeexData;	
		        	freeSend.arg1 = msg.arg1;
		        	// A positive arg1 is negated once speech has ended, e.g. 3 becomes -3,
		        	// flagging the packet sent at the end.
		        	if( freeSend.arg1 > 0 && speechEnded ){
		        		freeSend.arg1 = - freeSend.arg1;
		        	}	        	
		        	freeSend.sendToTarget();
	        	}else{
	    			// A timeout is reported here only when the incoming arg1 is negative; both
	    			// error cases post code 4.
	    			if( speechTimeout && msg.arg1 < 0 ){
	    				sendSpeechTimeout();
	    			}else if( bufferError ){
	    				sendError( 4 );
	    			}else if( encodeFailed ){
	    				sendError( 4 );
	    			}	
	        	}
        		// removeMessages(0) discards queued audio so the shutdown message is not stuck
        		// behind it.
        		if( speechEnded ){
	        		workerHandler.removeMessages(0);
	    			workerHandler.obtainMessage(1).sendToTarget();	    			
	    		}
	        	break;
	        case 1:
	        	// quit lets the loop end after this message; running goes false first so nothing
	        	// else is processed, then release frees the native state.
	        	Looper.myLooper().quit();
	        	running = false;
	        	release();
	        	break;
	        default:
	        	break;
		}
	}
    
	/**
	 * Replaces the target of the message 5 and message 7 posts.
	 */
	public void setOutputHandler( Handler outputHandler ){
		this.outputHandler = outputHandler;
	}
	public boolean isRunning(){
		return this.running;
	}
	
	/**
	 * Closes the DSP and then the encoder with their own buffers, detaches the handler from the
	 * task and drops all references.
	 */
	private void release(){
		detector = null;
		detectResult = null;
		speex.dspClose( dspBits );
		dspBits = null;
		dspHandle = 0;
		speex.close( speexBits );
		speexBits = null;
		speexHandle = 0;
		speex = null;

		recognitionTask.setEncoderHandler(null);
		recognitionTask = null;	
		outputHandler = null;	
		workerHandler = null;		
	}
	
	/**
	 * Posts message 7 with ERROR_PREPROCESS in arg1 and the detail code in arg2; nothing is sent
	 * without a handler or a live task.
	 */
	public void sendError( int errCode ){
    	if( outputHandler == null || recognitionTask == null || !recognitionTask.isAlive() ) return;
    	Message freeSend = outputHandler.obtainMessage(7);
    	freeSend.arg1 = CoreControl.ERROR_PREPROCESS;	        	
    	freeSend.arg2 = errCode;//进行抛出 
    	freeSend.sendToTarget();
	}
	
	/**
	 * Same guard as sendError; only arg1 is set, to the speech timeout code.
	 */
	private void sendSpeechTimeout(){
    	if( outputHandler == null || recognitionTask == null || !recognitionTask.isAlive()) return;
    	Message freeSend = outputHandler.obtainMessage( 7 );
    	freeSend.arg1 = CoreControl.ERROR_SPEECH_TIMEOUT;
    	freeSend.sendToTarget();
	}
	/**
	 * Same guard as sendError; arg1 carries the audio forbidden code.
	 */
	private void sendAudioForbidden(){
    	if( outputHandler == null || recognitionTask == null || !recognitionTask.isAlive() ) return;
    	Message freeSend = outputHandler.obtainMessage( 7 );
    	freeSend.arg1 = CoreControl.ERROR_AUDIO_FORBIDDEN;
    	freeSend.sendToTarget();
	}
}
