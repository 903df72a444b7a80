package com.evrovan.speech.framework;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Passes each message to the task on the task's Looper thread and catches exceptions, so one
 * failing message does not end the loop.
 */
class WorkerHandler extends Handler{
	/* a recognition task contains a recoder which record voice to buffer, a uploader which uploading the voice, and a encoder which encode voice to speex  */
	final RecognitionTask task;

    WorkerHandler(final RecognitionTask task, final Looper looper) {
        super(looper);
        this.task = task;
    }

    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);

        try{
            task.dispatchMessage(msg);
        }catch (Exception e) {
            e.printStackTrace();
        }
   }
    
}
