/*
 * Plays mono 16-bit PCM through one AudioTrack in stream mode, either on the voice-call stream at
 * 16000 Hz for Bluetooth SCO or on the music stream at 22050 Hz. setScoConnected only records the
 * mode, rate and buffer size and raises doScoConnected. The next writeBytes sees that flag, and
 * initTrack stops, releases and rebuilds the track. writeBytes starts the track lazily through
 * start, which polls for initialization and play state and then primes the track with silence.
 * endWrite and enable(false) stop playback, and while output is disabled writeBytes drops its
 * samples.
 */
package com.zalnodor.svoxandroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AndroidAudioOutputInterface {

  private static final String TAG = "AAOI";

  public static final int MEDIA_SAMPLE_RATE = 22050;
  public static final int BLUETOOTH_SAMPLE_RATE = 16000;

  // Current output sample rate.
  private int sampleRate;

  private static final int CHANNEL_CONFIG =
  		AudioFormat.CHANNEL_OUT_MONO;
  private static final int AUDIO_FORMAT =
  		AudioFormat.ENCODING_PCM_16BIT;

  private static final int BYTES_PER_SHORT = 2;

  // Use min buffer size.
  private int bufferSize;

  private AudioTrack audioTrack;
  // scoConnected determines whether we're in Bluetooth Playback Mode
  // (a.k.a. STREAM_VOICE_CALL) or not.
  private boolean scoConnected=false;

  /**
   * Running total of shorts handed to the track by writeBytes.
   */
  private long writeCount;

  //Used to flush the buffer with silence.
  private short[] emptyBuffer;

  boolean playing=false;
  /**
   * Set by setScoConnected and cleared by initTrack; while it is true, the next writeBytes
   * rebuilds the track.
   */
  boolean doScoConnected=false;

	private boolean enabled=true;

  public AndroidAudioOutputInterface() {
    Log.d(TAG, "AndroidAudioOutputInterface init");

    // Sets the rate and buffer size for media output before initTrack builds the first track.
    // initTrack's stop and release calls skip the still-null track.
    setScoConnected(scoConnected);

    initTrack();
  }

	private void setMarker(){
  }
  
  
  void start() {
    Log.d(TAG, "start");
    try {
      if (audioTrack!=null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
      }
      else{
        // Track not ready yet, wait for it to initialize
      	setScoConnected(scoConnected);
    		// Calling setScoConnected above also raises doScoConnected, so the next writeBytes
    		// rebuilds the track anyway. The loop polls every 10 ms while ++rr stays below 50,
    		// which is at most 49 polls or about half a second, and it reapplies the mode on every
    		// tenth poll.
    		int rr=0;
        Log.d(TAG, "start check init state...");
    		while(audioTrack.getState() != AudioTrack.STATE_INITIALIZED && ++rr<50){
    			try{Thread.sleep(10);}catch(Exception e){};

          Log.d(TAG,"Wait for player to initialize... state=" + audioTrack.getState());

          if(rr%10==0){
            // Track unhappy, reset sco and try again
            setScoConnected(scoConnected);
          }    			
    		}    		
     }
      
				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					audioTrack.play();

        	// Wait for the track to enter the playing state
	    		int rr=0;
          Log.d(TAG, "start check play state...");
	    		while(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING && ++rr<50){
	    			try{Thread.sleep(10);}catch(Exception e){};
	          Log.d(TAG,"Wait for player to play... state=" + audioTrack.getPlayState());
	    		}
					
					if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						// Primes the track with bufferSize shorts of silence before marking it
						// playing; that is as many shorts as the track buffer has bytes.
						audioTrack.write(emptyBuffer, 0, bufferSize);
						playing = true;
					}
				}
    } catch (Exception e) {
      Log.e(TAG, "Failed to start track " + e.toString());
    }
    // playing stays false after any failure, so the next writeBytes calls start again.
    if (!playing) {
      Log.e(TAG, "Failed to play track ");
    }
  }

  public void stop() {
    Log.d(TAG, "stop");
    try{
	   if(audioTrack!=null){
			audioTrack.getPlayState();
			audioTrack.stop();
		   }
    } catch (Exception e) {
      Log.e(TAG, "Failed to stop track " + e.toString());
    }
    // Cleared even when stopping throws, so the next writeBytes restarts the track.
    playing = false;
  }

  public void release() {
		Log.d(TAG, "release");
     try {
		     if(audioTrack!=null)
		     	audioTrack.release();
		     } catch (Exception e) {
		      Log.e(TAG, "Failed to release track " + e.toString());
		    }
    playing = false;
  }

  /**
   * Selects Bluetooth SCO or media output; the track is rebuilt on the next write.
   * @param s true for Bluetooth SCO output
   */
  public void setScoConnected(boolean s){
  	scoConnected=s;
	doScoConnected=true;
 	if (scoConnected) {
 	  Log.d(TAG,"Audio set SCO mode");
 	  sampleRate=BLUETOOTH_SAMPLE_RATE;	 
  	
  } else {
    Log.d(TAG,"Audio set STREAM_MUSIC mode");
 	  sampleRate=MEDIA_SAMPLE_RATE;
  	
  }  
	// Four times the platform minimum byte size for the chosen rate in mono 16-bit. initTrack
	// recomputes the same value when it builds the track.
	bufferSize = AudioTrack.getMinBufferSize(sampleRate,CHANNEL_CONFIG, AUDIO_FORMAT);
	bufferSize=bufferSize*4;
  }

  /**
   * Re-initialize track in appropriate mode
   */
  private void initTrack(){
		Log.d(TAG,"initTrack "+scoConnected);
		
		// Cleared before the rebuild, so writeBytes triggers another rebuild only after a further
		// setScoConnected call or while audioTrack is null.
		doScoConnected=false;
		
		// The old track is stopped and released before a new one replaces it; both calls skip a
		// null track.
		stop();
		release();
		try {
      if (scoConnected) {
        Log.d(TAG, "Audio output switching to SCO mode");
      	sampleRate=BLUETOOTH_SAMPLE_RATE;
				bufferSize = AudioTrack.getMinBufferSize(sampleRate,CHANNEL_CONFIG, AUDIO_FORMAT);
				bufferSize=bufferSize*4;
				audioTrack = 	new AudioTrack(
		          AudioManager.STREAM_VOICE_CALL, sampleRate, CHANNEL_CONFIG,	AUDIO_FORMAT, bufferSize,
		          AudioTrack.MODE_STREAM);
      } else {
      	Log.d(TAG, "Audio output switching to STREAM_MUSIC mode");
        sampleRate=MEDIA_SAMPLE_RATE;
				bufferSize = AudioTrack.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
				bufferSize=bufferSize*4;
				audioTrack = 	new AudioTrack(
	          AudioManager.STREAM_MUSIC, sampleRate, CHANNEL_CONFIG,	AUDIO_FORMAT, bufferSize,
	          AudioTrack.MODE_STREAM);
      }
      
      // Silence source for start, whose length in shorts equals the track buffer size in bytes.
      emptyBuffer = new short[bufferSize]; // clear buffer
			setVolume();
      
    } catch (Exception e) {
      Log.e(TAG, "makeScoConnected e=" + e.toString());
    }

  }

	private void setVolume(){
		if(audioTrack!=null){
			// Both channels are set to the platform's maximum track gain.
			float vol=AudioTrack.getMaxVolume();
 		  audioTrack.setStereoVolume(vol,vol);
		}
	}

  public boolean isBtEnabled() {
  	return scoConnected;
  }

  public void writeBytes(short[] buffer, int length) {
  	
		// While output is disabled the samples are dropped, and a playing track is stopped.
		if(!enabled){
			if(playing){
	      stop();
			}
			return; // output disabled, drop the samples
		}
	
  	// Builds the track on first use and again after each setScoConnected call.
  	if(audioTrack==null || doScoConnected){		
			initTrack();
		}

    try {
			if(audioTrack!=null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED){
				if(!playing)
					start();
					
					if(audioTrack !=null && audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING){
					audioTrack.write(buffer, 0, length);
					// length counts shorts, so writeCount is a total in samples.
					writeCount += length;
					}
					else{
						Log.e(TAG, "Attempted to write bytes to paused AudioTrack");
					}
				}
      else{
        Log.e(TAG, "Attempted to write bytes to uninitialized AudioTrack");
      }
    } catch (Exception e) {
			Log.e(TAG, "writeBytes exception "+e.toString());
    }
    
  }

  /**
   * Getter method for buffer size.
   */
  public int getBufferSize() {
    return bufferSize;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  /**
   * Get notified with "callback" when the play cursor reaches "nFramesFromNow".
   * @param nFramesFromNow
   */
  public void notifyFramesFromNow(int nFramesFromNow, final Runnable callback) {
    // The marker is set nFramesFromNow - 1 frames past the current head.
    int now = audioTrack.getPlaybackHeadPosition();
    Log.d(TAG, "Now: " + now);
    Log.d(TAG, "nFrames: " + nFramesFromNow);

    // With the head at 1000 and nFramesFromNow at 500, the marker is 1499. Each call replaces the
    // previous listener, so only the latest callback runs, and a built track is required.
    audioTrack.setNotificationMarkerPosition(now + nFramesFromNow - 1);
    audioTrack.setPlaybackPositionUpdateListener(
        new AudioTrack.OnPlaybackPositionUpdateListener() {
      @Override
      public void onPeriodicNotification(final AudioTrack track) {
      }

      @Override
      public void onMarkerReached(final AudioTrack track) {
        Log.d(TAG, "onMarkerReached " + audioTrack.getPlaybackHeadPosition());
        callback.run();
      }
    });
  }

  public void startWrite(){
  	Log.d(TAG,"startWrite bs="+bufferSize);
  }

  public void endWrite(){
  	Log.d(TAG,"endWrite bs="+bufferSize);
    // The next writeBytes after this restarts the track through start and primes it with silence
    // again.
    stop(); // close after silence
  }
  
  public void enable(boolean b) {
		Log.d(TAG,"enabled="+enabled+" to="+b);
  	// Disabling stops playback at once; re-enabling takes effect on the next writeBytes, which
  	// restarts the track.
  	enabled=b;
  	if(!enabled)
  		stop();
	}

}
