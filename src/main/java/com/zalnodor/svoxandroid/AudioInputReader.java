/*
 * Captures mono 16-bit PCM from the microphone on its own urgent-audio thread and feeds it into an
 * AudioBuffers instance. run() first releases any leftover recorder and builds a new AudioRecord.
 * It then optionally runs a start listener on a second thread and loops, reading one chunk at a
 * time into buffers.tailBufferB() and committing each chunk with offerBuffer(). Audio read while
 * the listener is still running, and a short stretch right after it ends, goes into a scratch
 * array and is thrown away. The loop ends when halt() sets stopped, when buffers stops running, or
 * on a failed read, and the recorder is then released.
 */
package com.zalnodor.svoxandroid;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.util.Log;

public class AudioInputReader extends Thread implements 
    AudioRecord.OnRecordPositionUpdateListener {

    public static final String TAG = "AIR";
    /**
     * Static, so one recorder is shared by every instance; run() releases whatever an earlier
     * reader left here before creating its own.
     */
    static AudioRecord recorder = null;
    /**
     * Volatile because halt() writes it from another thread while the run loop reads it on each
     * pass.
     */
    private volatile boolean stopped = false;
    float volume = 1f;
    Runnable audioInputStartListener = null;
    int inputType = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    private int sampleRate = 8000;
    AudioBuffers buffers;

	/**
	 * Set from outside; while it is null, run() skips the audio-mode switch for Samsung and LGE
	 * devices.
	 */
	public static Context context = null;

	/**
	 * Cleared before recording starts and set by the listener thread once the start listener
	 * returns; until then every read is thrown away.
	 */
	volatile boolean userReady = false;
	volatile long beepStart = System.currentTimeMillis();
	
    public AudioInputReader(int sampleRate, AudioBuffers audio_buffers, Runnable audioInputStartListener) {
        this.sampleRate = sampleRate;
        this.buffers = audio_buffers;
        this.audioInputStartListener = audioInputStartListener;
    }

    public void setAudioInputStartListener(Runnable r) { 
    	this.audioInputStartListener = r; 
    }

    public void onMarkerReached(AudioRecord recorder) {
        Log.d(TAG, "AI: onMarkerReached ... pos="+recorder.getNotificationMarkerPosition());
    }

    public void onPeriodicNotification(AudioRecord recorder) {
        Log.d(TAG, "AI: onPeriodicNotification ... pos="+recorder.getNotificationMarkerPosition());
    }

    /**
     * Starts capture and resets buffers, then polls the recording state every 10 ms for at most 19
     * waits (about 190 ms), and carries on even if recording never began.
     */
    private void startRecording() {
        Log.d(TAG, "Start recording ");
        recorder.startRecording();
        buffers.reset();

        check: {
	        int rr = 0;
	        Log.d(TAG, "Check recording state="+recorder.getRecordingState());
	        while (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING && ++rr < 20) {
	        	try {
	        		Thread.sleep(10);
	        	} catch (Exception ex) {
	        	}
	            Log.d(TAG, "Wait for recorder to start recording state"+recorder.getRecordingState());
	        }
        }
    }

    public void run() {

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        Log.d(TAG, "Thread start");

        try {

            releaseRecorder();
        
	        // On Samsung or LGE devices with a context set, the audio mode is switched to in-call
	        // and straight back to normal before the recorder is created.
	        if ((Build.MANUFACTURER.equalsIgnoreCase("samsung")||Build.MANUFACTURER.equalsIgnoreCase("LGE")) && context != null) {
	        	Log.d(TAG,"Workaround for Samsung ...");
	        	AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	        	am.setMode(AudioManager.MODE_IN_CALL);
          		am.setMode(AudioManager.MODE_NORMAL);
        	}
        
	        // The recorder buffer is the largest multiple of the chunk size not above 3200 bytes:
	        // a 320-byte chunk gives 3200, a 500-byte chunk gives 3000, and a 4000-byte chunk
	        // gives 0, which the next check replaces with one chunk.
	        int sz = (3200/buffers.getBufferSize()) * buffers.getBufferSize();

	        if (sz == 0) sz = buffers.getBufferSize();
	        
	        Log.d(TAG, "AudioRecord size="+sz+" buffer="+buffers.getBufferSize());
	
	        recorder = new AudioRecord(inputType, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, sz);
	        
	        init: {
		        int rr = 0;
		        Log.d(TAG, "Check recorder init state... sampleRate="+sampleRate);
		        // Same wait pattern as startRecording, 19 waits of 10 ms; an uninitialized
		        // recorder is used anyway, and any exception it causes is caught at the end of
		        // run().
		        while (recorder.getState() != AudioRecord.STATE_INITIALIZED && ++rr < 20) {
		        	try {
		        		Thread.sleep(10);
		        	} catch (Exception ex) {
		        	}
		            Log.d(TAG, "Wait for recorder to initialize... state="+recorder.getState());
		        }
	        }

	        userReady = false;
	        
	        // The listener runs on its own thread so recording starts at once; the recorder keeps
	        // being drained meanwhile, and userReady flips only after the listener returns.
	        if (audioInputStartListener != null) {
		        // start user 
	            new Thread() {
	                public void run() {
	                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
	                    Log.d(TAG, "audioInputStartListener start");
	                    audioInputStartListener.run();
	                    Log.d(TAG, "audioInputStartListener end");
	                    userReady = true;
	                    // Cleared so a later run of this reader does not call the listener again.
	                    audioInputStartListener = null;
	                }
	            }.start();
	        } else {
	        	userReady = true;
	        }
	        
	        startRecording();

	        byte[] tmpb = new byte[buffers.getBufferSize()];
	        byte[] bs = new byte[buffers.getBufferSize()];
	        int firstPass = 1;
	        
	        Log.d(TAG, "Start loop");
	        
	        while (!stopped && buffers.isRunning()) {
	        	if (!userReady) {
	       	        recorder.read(tmpb, 0, buffers.getBufferSize());
	        		Log.d(TAG, "Skip read data...");
	        	} else {
	        		// firstPass > 0 marks the first pass with userReady set. The prompt clip is stopped
	        		// and its echo is dropped before any data is kept.
	        		if (firstPass >0) {
	        			Log.d(TAG, "Start reading buffers.available()="+buffers.available());
	        			firstPass = 0;
	        			
		                ScoMediaPlayer.stopClip();

		                // skip beep
		                int n = 1920/buffers.getBufferSize();
		                if (n<1)n=1;
		                for (int i=0; i<n; i++) {
				        	recorder.read(tmpb, 0, buffers.getBufferSize());
			        		Log.d(TAG, "Skip beep data...");
		                }
			        	
			        } else {
			        	int ret;
			        	// Reads straight into the buffer's tail slot and commits it only on a
			        	// positive count; a short read is still committed with a warning, while
			        	// zero or a negative error code ends the loop.
			        	ret = recorder.read(buffers.tailBufferB(), 0, buffers.getBufferSize());
			        	if (ret <= 0) {
				            Log.w(TAG, "Error reading voice audio ret="+ret);
			        		break;
			        	} else {
				        	buffers.offerBuffer();
				        	if (ret != buffers.getBufferSize()) {
				        		Log.w(TAG, "recorder invalid ret="+ret);
				        	}
			        	}
	        		}
	        	}
	        }
        } catch (Exception x) { 
            Log.w(TAG, "Error reading voice audio", x);
        }
            
        // Reached on every exit path, including after an exception, so the recorder is freed and
        // stopped reads true for anyone checking it.
        releaseRecorder();
        stopped = true;
        Log.d(TAG, "Thread eneded");
    }
    
    /**
     * Stop and release are tried separately, each behind a state check and its own catch, so a
     * failed stop still lets release run; the static field is cleared afterwards.
     */
    private synchronized void releaseRecorder() {
        if (recorder != null) {
        	Log.d(TAG, "Release recorder");
        	try {
        	    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
        	        recorder.stop();
        	    }
        	} catch (Exception ex) {
        	    Log.w(TAG, "stop recorder exception " + ex.toString());
        	}
            try {
                if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    recorder.release();
                }
            } catch (Exception ex) {
                Log.w(TAG, "release recorder exception " + ex.toString());
            }
            recorder = null;
        }
    }
    
    /**
     * Sets the stop flag; on devices other than Samsung it also stops the recorder, so a pending
     * read can return and the loop can see the flag.
     */
    public void halt() {
    	Log.d(TAG, "Will halt");
        stopped = true;
        if (!Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
	        try {
		        if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
		        	recorder.stop();
		        }
	        } catch (Exception x) {
	        }
        }
    }
    
}
