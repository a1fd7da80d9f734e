/*
 * Plays short sound clips through Android SoundPool, choosing between a music-stream pool for the
 * speaker and a voice-call-stream pool for Bluetooth SCO by the sample rate of the audio output.
 * The pools, their resource-to-sound-ID maps, a cache of clip lengths and the last stream ID are
 * static and shared by all instances. Each instance holds two clip resources, a context, a delay
 * and a completion listener. start and playWait pick a clip and playClip plays it, then
 * internalPlay sleeps for the delay or the clip length, either on the caller's thread or on a new
 * thread that afterwards fires the listener.
 */
package com.zalnodor.svoxandroid;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public class ScoMediaPlayer {
	private static final String TAG = "BEEP";

	/**
	 * Stream ID returned by the last play call, shared across instances so stopClip can halt it;
	 * -1 means nothing has been played yet.
	 */
	static int streamID = -1;

	private static SoundPool mSoundPoolSpeaker = null;
	private static SoundPool mSoundPoolSco = null;

	private static HashMap<Integer, Integer> mSoundPoolMapSpeaker = null;
	private static HashMap<Integer, Integer> mSoundPoolMapSco = null;
	/**
	 * Clip length in milliseconds per resource ID, filled by addSound and read by internalPlay to
	 * decide how long to wait.
	 */
	private static HashMap<Integer, Integer> mSoundPoolDuration = null;
	static byte[] buffer = new byte[1024 * 250];

	public static synchronized void initClips() {
		// Pools are created only while the speaker pool is null, so repeated calls keep already
		// loaded sounds; each pool allows 5 simultaneous streams.
		if (mSoundPoolSpeaker == null) {
			mSoundPoolSpeaker = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			mSoundPoolSco = new SoundPool(5, AudioManager.STREAM_VOICE_CALL, 0);
			mSoundPoolMapSpeaker = new HashMap<Integer, Integer>();
			mSoundPoolMapSco = new HashMap<Integer, Integer>();
			mSoundPoolDuration = new HashMap<Integer, Integer>();
		}
	}

	/**
	 * Frees both pools and drops their sound-ID maps but keeps the duration cache; playClip and
	 * stopClip use the pools without a null check, so initClips has to run again before them.
	 */
	public static void release() {
		mSoundPoolSpeaker.release();
		mSoundPoolSpeaker = null;
		mSoundPoolMapSpeaker.clear();
		mSoundPoolMapSpeaker = null;

		mSoundPoolSco.release();
		mSoundPoolSco = null;
		mSoundPoolMapSco.clear();
		mSoundPoolMapSco = null;
	}

	/**
	 * Opens the clip with a throwaway MediaPlayer only to read its length; if creation returns
	 * null or throws, the 200 ms default is returned.
	 */
	private static int getSoundDuration(Context context, int resid) {
		int alen = 200;
		try {
			MediaPlayer mp = MediaPlayer.create(context, resid);
			if (mp != null) {
				alen = mp.getDuration();
				mp.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return alen;
	}

	/**
	 * Preloads a clip into both pools so a later play finds it in the maps; the length is measured
	 * before the context check, while pool loading is skipped for a null context.
	 */
	public static synchronized void addSound(Context context, int resid) {
		if (mSoundPoolSpeaker == null) {
			initClips();
		}
		try {

			// Each resource is measured and loaded at most once, so duplicate calls do no extra
			// work.
			if (!mSoundPoolDuration.containsKey(resid)) {
				int alen = getSoundDuration(context, resid);
				Log.d(TAG, "resid=" + resid + " alen=" + alen);
				mSoundPoolDuration.put(resid, alen);
			}
			if (context != null) {
				if (!mSoundPoolMapSpeaker.containsKey(resid)) {
					mSoundPoolMapSpeaker.put(resid, mSoundPoolSpeaker.load(
							context, resid, 1));
				}
				if (!mSoundPoolMapSco.containsKey(resid)) {
					mSoundPoolMapSco.put(resid, mSoundPoolSco.load(context,
							resid, 1));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same ID goes to both pools because streamID does not record which pool produced it.
	 */
	public static void stopClip() {
		if (streamID != -1) {
			mSoundPoolSpeaker.stop(streamID);
			mSoundPoolSco.stop(streamID);
		}
	}


	/**
	 * Plays through a fresh MediaPlayer that releases itself on completion and then notifies the
	 * listener with null; the wait flag has no effect here.
	 */
	public void playClip2(int resid, boolean wait) {
		MediaPlayer mp = MediaPlayer.create(context, resid);
		mp.start();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				if(onCompletionListener != null) {
					onCompletionListener.onCompletion(null);
				}
				
			}
		});
	}
	/**
	 * Plays audio clip using appropriate sound pool according to samplerate
	 */
	public void playClip(final int resid, boolean wait) {
		// Any clip still sounding from an earlier call is cut off before the new one starts.
		stopClip();

		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		float ringer_volume = 0.99f;
		// Output at the Bluetooth sample rate routes the clip to the voice-call pool so it is
		// heard over SCO; any other rate, or no output, uses the music pool.
		if (this.getAaoi() != null && getAaoi().getSampleRate() == AndroidAudioOutputInterface.BLUETOOTH_SAMPLE_RATE) {
			if (!mSoundPoolMapSco.containsKey(resid)) {
				mSoundPoolMapSco.put(resid, mSoundPoolSco.load(context, resid,
						1));
			}

			Log.d(TAG, "play... sco stream "
					+ am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
			// Both channels at volume 0.99, priority 5, no loop and rate 1 play the clip once at
			// normal speed.
			streamID = mSoundPoolSco.play(mSoundPoolMapSco.get(resid),
					ringer_volume, ringer_volume, 5, 0, 1);
		} else {
			if (!mSoundPoolMapSpeaker.containsKey(resid)) {
				mSoundPoolMapSpeaker.put(resid, mSoundPoolSpeaker.load(context,
						resid, 1));
			}

			Log.d(TAG, "play... stream stream "
					+ am.getStreamVolume(AudioManager.STREAM_MUSIC));
			streamID = mSoundPoolSpeaker.play(
					mSoundPoolMapSpeaker.get(resid), ringer_volume,
					ringer_volume, 5, 0, 1);
		}

		// With wait the caller blocks for the delay and the listener is not called; otherwise a
		// new thread waits and then calls the listener with null.
		if (wait) {
			internalPlay(resid);
		} else {
			new Thread() {
				public void run() {
					internalPlay(resid);
					if(onCompletionListener != null) {
						onCompletionListener.onCompletion(null);
					}
				}
			}.start();
		}

	}

	/**
	 * Sleeps for the configured delay in milliseconds if it is positive,
	 * otherwise for the sound clip length.
	 * 
	 * @param resid
	 *            Sound resource used to determine clip duration
	 */
	private void internalPlay(int resid) {
		Integer savedDuration = mSoundPoolDuration.get(resid);
		Log.d(TAG, "get resid=" + resid + " alen=" + savedDuration);
		// Falls back to 1000 ms when no length was cached for this resource, for example when the
		// clip never went through addSound.
		int delay = savedDuration == null ? 1000 : savedDuration;
		
		// A positive want_delay overrides the clip length; with the default of 222 the wait is 222
		// ms whatever the clip, and only zero or a negative value lets the cached length apply.
		if (want_delay > 0)
			delay = want_delay;

		try {
			Log.d(TAG, "delay " + delay);
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			Log.d(TAG, "delay INTERRUPTED");
		}
		Log.d(TAG, "internalPlay ends");
	}

	int want_delay = 222;
	/**
	 * res16 is played when Bluetooth is enabled on the output and res22 otherwise.
	 */
	private int res16, res22;
	private Context context;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private AndroidAudioOutputInterface aaoi = null;
	
	public ScoMediaPlayer(Context context, int resid_16, int resid_22, AndroidAudioOutputInterface aaoi) {
		if (mSoundPoolSpeaker == null) {
			this.initClips();
		}
		this.context = context;
		this.res16 = resid_16;
		this.res22 = resid_22;
		this.setAaoi(aaoi);
	}

	public synchronized void start() {
		Log.d(TAG, "Start");
		int res = getAaoi() == null || !getAaoi().isBtEnabled() ? res22 : res16;
		playClip(res, false);
	}

	public synchronized void playWait() {
		Log.d(TAG, "playWait");
		int res = getAaoi() == null || !getAaoi().isBtEnabled() ? res22 : res16;
		playClip(res, true);
	}

	/**
	 * msec replaces the delay too, so with a positive value the listener fires after that many
	 * milliseconds.
	 */
	public void setOnCompletionListener(int msec, MediaPlayer.OnCompletionListener onCompletionListener) {
		this.onCompletionListener = onCompletionListener;
		this.want_delay = msec;
	}

	//in msec
	public void setDelay(int msec) {
		this.want_delay = msec;
	}

	public void setAaoi(AndroidAudioOutputInterface aaoi) {
		this.aaoi = aaoi;
	}

	public AndroidAudioOutputInterface getAaoi() {
		// Falls back to the global output from SVoxApi when none was given, so an instance built
		// with null follows the current output.
		return aaoi != null ? aaoi : SVoxApi.getAudioOutput();
	}
}
