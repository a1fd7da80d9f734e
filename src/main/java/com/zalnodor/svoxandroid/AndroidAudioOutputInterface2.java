/*
 * Passes playback samples to an AudioTrackWriter thread instead of writing to an AudioTrack
 * directly. The constructor starts the writer with four times the platform minimum byte size for
 * 22050 Hz mono 16-bit and selects media output. startWrite and endWrite resume and pause the
 * writer, and writeBytes resumes a paused writer before queueing each block. The sample rate comes
 * from the writer, and release halts its thread.
 */
package com.zalnodor.svoxandroid;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Output interface that hands the samples to an AudioTrackWriter thread.
 */
public class AndroidAudioOutputInterface2 {

  public static final int MEDIA_SAMPLE_RATE = 22050;
  public static final int BLUETOOTH_SAMPLE_RATE = 16000;

  private static final int BYTES_PER_SHORT = 2;

  // scoConnected determines whether we're in Bluetooth Playback Mode
  // (a.k.a. STREAM_VOICE_CALL) or not.
  private boolean scoConnected=false;

  private long writeCount;

  boolean playing=false;

	/**
	 * Replaced in the constructor, and not recomputed when setScoConnected changes the output
	 * mode.
	 */
	private int bufferSize=160;

	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;

	AudioTrackWriter atw;
  public AndroidAudioOutputInterface2() {
	  bufferSize = AudioTrack.getMinBufferSize(MEDIA_SAMPLE_RATE,CHANNEL_CONFIG, AUDIO_FORMAT);
	  
	  bufferSize=bufferSize*4;
  
	  atw=new AudioTrackWriter(bufferSize);
    atw.start();
  
    atw.setScoConnected(scoConnected);

    playing=false;
  }


  
  public void release() {
     	atw.haltThread();
    playing = false;
  }

  /**
   * Call to setup output for BT
   * @param s true for Bluetooth SCO output
   */
  public void setScoConnected(boolean s){
  	scoConnected=s;
  	if(atw !=null) {
  		atw.setScoConnected(s);
  	}
  }

  public boolean isBtEnabled() {
  	return scoConnected;
  }

  public void writeBytes(short[] buffer, int length) {
  	
  	Log.d("AAOI","writeBytes len="+length+" bs="+bufferSize+" ...............................");

    if(atw !=null) {
    	// Resumes a paused writer before queueing, so a write made after endWrite resumes the
    	// writer before its block is queued.
    	if(atw.isPaused()) {
    		atw.playThread(1);
    	}
    	atw.addOutputBufferS(buffer, length);
    	
			writeCount += length;
    }
    else{
      Log.d("AndroidAudioOutputInterface", "Attempted to write bytes to uninitialized AudioTrack");
    }
  }


  /**
   * Getter method for buffer size.
   */
  public int getBufferSize() {
    return bufferSize;
  }

  public int getSampleRate() {
    return atw.getSampleRate();
  }

  public void flush(){
    
  }

  public void startWrite(){
    if(atw != null) {
    	atw.playThread(1);
    }
  }

  public void endWrite(){
	    if(atw != null) {
	    	atw.pauseThread();
	    }
  }

}
