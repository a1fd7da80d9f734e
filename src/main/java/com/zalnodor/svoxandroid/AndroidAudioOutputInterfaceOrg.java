/*
 * Plays mono 16-bit PCM through one AudioTrack in stream mode, built at construction on the music
 * stream at 22050 Hz with four times the platform minimum buffer. startWrite takes the only permit
 * of a semaphore, and endWrite stops the track and returns the permit, so a second thread calling
 * startWrite blocks until the first session ends. Within a session, writeBytes starts the track on
 * first use and primes it with silence. setScoConnected tears the track down and rebuilds it for
 * the chosen stream and rate.
 */
package com.zalnodor.svoxandroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.Semaphore;

/*
 * Plays audio through a single AudioTrack in stream mode.
 */
public class AndroidAudioOutputInterfaceOrg {

	private static final String TAG = "AAOI";

	public static final int MEDIA_SAMPLE_RATE = 22050;
	public static final int BLUETOOTH_SAMPLE_RATE = 16000;

	// Current output sample rate.
	private int sampleRate;

	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	private static final int BYTES_PER_SHORT = 2;


	// Use min buffer size.
	private int bufferSize;

	private AudioTrack audioTrack;
	// scoConnected determines whether we're in Bluetooth Playback Mode
	// (a.k.a. STREAM_VOICE_CALL) or not.
	private boolean scoConnected;

	private long writeCount;

	//Used to flush the buffer with silence.
	private short[] emptyBuffer;

	boolean playing=false;

	// held between startWrite and endWrite
	private Semaphore lock;

	public AndroidAudioOutputInterfaceOrg() {
		Log.d(TAG, "AndroidAudioOutputInterface init");

		bufferSize = AudioTrack.getMinBufferSize(MEDIA_SAMPLE_RATE,CHANNEL_CONFIG, AUDIO_FORMAT);
		bufferSize=bufferSize*4;
		sampleRate=MEDIA_SAMPLE_RATE;
		audioTrack = 	new AudioTrack(
				AudioManager.STREAM_MUSIC, sampleRate, CHANNEL_CONFIG,	AUDIO_FORMAT, bufferSize,
				AudioTrack.MODE_STREAM);
		
		
		// Holds bufferSize shorts of silence, used to prime the track in start and to pad it in
		// flush.
		emptyBuffer = new short[bufferSize]; // clear buffer
		lock = new Semaphore(1);
			}

	private void start() {
		Log.d(TAG, "start");
		audioTrack.play();
		audioTrack.write(emptyBuffer, 0, bufferSize);
		playing = true;
	}

	private void stop() {
		Log.d(TAG, "stop");
		flush();
		audioTrack.stop();
		playing=false;
	}

	public void release() {
		Log.d(TAG, "release");
		audioTrack.release();
	}

	/**
	 * Call to setup output for BT
	 * @param s true for Bluetooth SCO output
	 */
	public void setScoConnected(boolean s){
		Log.d(TAG,"setScoConnected "+s);
		scoConnected=s;
		// The current track is stopped and released before it is replaced, so setScoConnected
		// needs a live track from construction or from a previous call.
		stop();
		release();
		if (scoConnected) {
			Log.d("SvoxAndroid", "Audio output switching to SCO mode");
			sampleRate=BLUETOOTH_SAMPLE_RATE;
			// The new track keeps the byte size computed at construction for 22050 Hz, whatever
			// rate is chosen.
			audioTrack = new AudioTrack(
          AudioManager.STREAM_VOICE_CALL, sampleRate, CHANNEL_CONFIG,	AUDIO_FORMAT, bufferSize,
          AudioTrack.MODE_STREAM);

		} else {
			sampleRate=MEDIA_SAMPLE_RATE;

			audioTrack = 	new AudioTrack(
		          AudioManager.STREAM_MUSIC, sampleRate, CHANNEL_CONFIG,	AUDIO_FORMAT, bufferSize,
		          AudioTrack.MODE_STREAM);
		}
	}

	public boolean isBtEnabled() {
		return scoConnected;
	}

	public void writeBytes(short[] buffer, int length) {
		Log.d(TAG,"writeBytes len="+length);
		
		if(audioTrack!=null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED){
			if(!playing)
				start();
			// Samples are written only while the track reports playing; otherwise the block is
			// dropped without a log.
			if(audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING){
				audioTrack.write(buffer, 0, length);
				writeCount += length;
			}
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
		return sampleRate;
	}

	public void flush(){
		// Writes writeCount modulo half the buffer size, in shorts of silence, before flushing.
		// With bufferSize 8000 and writeCount 10500, frameCount is 10500 % 4000 = 2500.
		int frameCount = (int) (writeCount % (bufferSize/2));

		audioTrack.write(emptyBuffer, 0, frameCount);

		audioTrack.flush();
	}
	/**
	 * Get notified with "callback" when the play cursor reaches "nFramesFromNow".
	 * @param nFramesFromNow
	 */
	public void notifyFramesFromNow(int nFramesFromNow, final Runnable callback) {
		int now = audioTrack.getPlaybackHeadPosition();
		Log.d(TAG, "Now: " + now);
		Log.d(TAG, "nFrames: " + nFramesFromNow);

		// With the head at 1000 and nFramesFromNow at 500, the marker is 1499. Each call replaces
		// the previous listener, so only the latest callback runs.
		audioTrack.setNotificationMarkerPosition(now + nFramesFromNow - 1);
		audioTrack.setPlaybackPositionUpdateListener(
				new AudioTrack.OnPlaybackPositionUpdateListener() {
					@Override
					public void onPeriodicNotification(final AudioTrack track) {
					}

					@Override
					public void onMarkerReached(final AudioTrack track) {
						System.out.println(audioTrack.getPlaybackHeadPosition());
						callback.run();
					}
				});

	}

	public void startWrite(){
		Log.d(TAG,"startWrite bs="+bufferSize);
		try {
			// Blocks until the single permit is free. If the wait is interrupted, the stack trace
			// is printed and the method returns without the permit.
			lock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void endWrite(){
		Log.d(TAG,"endWrite bs="+bufferSize);
    stop(); // close after silence
		// The permit is returned only after the track is stopped, so the next session starts from
		// a stopped track.
		lock.release();
	}

}
