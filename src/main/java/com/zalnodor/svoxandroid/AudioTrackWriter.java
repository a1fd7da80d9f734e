/*
 * Plays PCM audio through an AudioTrack on its own urgent-audio thread, fed by producers through a
 * 64000-element ring buffer. Producers append at pos_free with addOutputBufferB or
 * addOutputBufferS. The run loop takes 160-element chunks from pos_avail, using bytes when codec
 * is 0 and shorts otherwise, and writes them to the track. playThread, pauseThread and haltThread
 * change the state flags and post to audioSet so the loop wakes from its timed waits.
 * setScoConnected chooses the voice-call stream at 16000 Hz or the music stream at 22050 Hz, and
 * the loop recreates the track when its stream type no longer matches.
 */
package com.zalnodor.svoxandroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioTrackWriter extends Thread {

    private static final String TAG = "AWT";
    public static final int BLUETOOTH_SAMPLE_RATE = 16000;
    public static final int MEDIA_SAMPLE_RATE = 22050;
    double avgheadroom, s;
    int headPosition = 0;
    int dataWritten = 0;
    AudioTrack track = null;
    private boolean running = true, paused = false, isTrackPlaying = false, 
    		needToCheckStreamType = true;
    byte[] enbuf = new byte[512];
    int codec = 0;
    /**
     * Used only as a wake-up signal: the run loop polls it with a timeout and ignores the element
     * it takes.
     */
    LinkedBlockingQueue<Object> audioSet = new LinkedBlockingQueue<Object>();
    static final int MAX_INBUF_LEN = 64000;
    /**
     * Both rings move the same two indexes, pos_free for writing and pos_avail for reading; the
     * run loop reads the byte ring when codec is 0 and the short ring otherwise.
     */
    byte[] inBufferB = new byte[MAX_INBUF_LEN];
    short[] inBufferS = new short[MAX_INBUF_LEN];
    int pos_free = 0;
    int pos_avail = 0;
    int trackBufferSize = 0;

    
    public AudioTrackWriter(int bufferSize) {
        trackBufferSize = bufferSize;
    }	
    
    /**
     * Posts only while the run loop is waiting after an empty read, so the queue does not collect
     * one entry per appended buffer.
     */
    private void offerBuffer() {
    	if (waitingForAudio) {
    		audioSet.offer(enbuf);
    	}
    }
    
    /**
     * Quadruples each sample and clamps it to ±32750: 10000 becomes 32750 and -5000 becomes
     * -20000.
     */
    void incStreamVolume(short[] lin, int len) {
    	for (int i=0; i<len; i++) {
    		int j = lin[i] * 4;
    		if (j > 32750) {
    			j = 32750;
    		} else if (j < -32750) {
    			j = -32750;
    		}
    		lin[i] = (short)j;
    	}
    }
    
    /**
     * Treats the bytes as little-endian 16-bit samples, triples each one and clamps it to ±32750:
     * bytes 0x10, 0x27 (10000) become 30000, written back low byte first; len is taken as an even
     * byte count.
     */
    void incStreamVolume(byte[] lin, int len) {
    	for (int i=0; i<len; i+=2) {
    		short js = (short)((lin[i+1] & 0xFF) << 8);
    		js = (short)((lin[i] & 0xff) + js);
    		int j = js;
    		j *= 3;
    		if (j > 32750) {
    			j = 32750;
    		} else if (j < -32750) {
    			j = -32750;
    		}
    		js = (short)j;
    		lin[i+1] = (byte)((js >> 8) & 0xff);
    		lin[i] = (byte)(js & 0xff);

    	}
    }
    
    void incStreamVolume1(byte[] lin, int len) {
    }
    
    /**
     * Wraps around the end of the ring: with pos_free at 63900 and len 200, 100 elements fill the
     * end, 100 go to the start, and pos_free becomes 100. len must not exceed the ring size.
     */
    public synchronized void addOutputBufferS(short[] buffer, int len) {
        if (pos_free + len <= inBufferS.length) {
            System.arraycopy(buffer, 0, inBufferS, pos_free, len);
            
            pos_free += len;
            if (pos_free >= inBufferS.length) pos_free = 0;

        } else {
            int tail = inBufferS.length - pos_free;
            System.arraycopy(buffer, 0, inBufferS, pos_free, tail);
            System.arraycopy(buffer, tail, inBufferS, 0, len - tail);
            pos_free = len - tail;
        }
        
        offerBuffer();
    }
    
    public synchronized void addOutputBufferB(byte[] buffer, int len) {
        if (pos_free + len <= inBufferB.length) {
            System.arraycopy(buffer, 0, inBufferB, pos_free, len);
            
            pos_free += len;
            if (pos_free >= inBufferB.length) pos_free = 0;
        } else {
            int tail = inBufferB.length - pos_free;
            System.arraycopy(buffer, 0, inBufferB, pos_free, tail);
            System.arraycopy(buffer, tail, inBufferB, 0, len - tail);
            pos_free = len - tail;
        }
        
        offerBuffer();
    }
    

    // return amount of buffered data waiting to be played
    private synchronized int AVAIL_LEN() {
        // Readable length is the distance from pos_avail forward to pos_free, and equal indexes
        // mean empty; for example, pos_avail 63000 and pos_free 500 give 64000 - 63000 + 500 =
        // 1500.
        if (pos_avail <= pos_free) return pos_free - pos_avail;
        return inBufferB.length - pos_avail + pos_free; 
    }
    
    public int getAudioQueueSize() {
    	// Counts the whole track-sized buffers queued, so 3200 available with a trackBufferSize of
    	// 640 gives 5.
    	return AVAIL_LEN() / getBufferSize();
    }

    synchronized int getNextBufferB(byte[] buffer, int len) {
        // Hands out only full chunks: with fewer than len elements queued, the output is
        // zero-filled and 0 is returned, which the run loop treats as nothing to play. Otherwise
        // the branches cover an unwrapped region, a wrapped region that ends before the ring's
        // end, and one that crosses the end and is copied in two parts.
        if (AVAIL_LEN() < len) {
        	for (int i=0; i<len; i++) buffer[i] = 0;
        	return len = 0;
        } else if (pos_avail + len <= pos_free) {
            System.arraycopy(inBufferB, pos_avail, buffer, 0, len);
            
            pos_avail += len;
            if (pos_avail >= inBufferB.length) pos_avail = 0;
        } else if (pos_avail > pos_free && pos_avail + len <= inBufferB.length) {
            System.arraycopy(inBufferB, pos_avail, buffer, 0, len);
            
            pos_avail += len;
            if (pos_avail >= inBufferB.length) pos_avail = 0;
        } else if (pos_avail > pos_free && pos_avail + len > inBufferB.length) {
            int tail = inBufferB.length - pos_avail;
            System.arraycopy(inBufferB, pos_avail, buffer, 0, tail);
            System.arraycopy(inBufferB, 0, buffer, tail, len - tail);
            pos_avail = len - tail;
        }
        return len;
    }
    

    synchronized int getNextBufferS(short[] buffer, int len) {
        // Same rules as getNextBufferB, applied to the short ring.
        if (AVAIL_LEN() < len) {
        	for (int i=0; i<len; i++) buffer[i] = 0;
        	return len = 0;
        } else if (pos_avail + len <= pos_free) {
            System.arraycopy(inBufferS, pos_avail, buffer, 0, len);
            
            pos_avail += len;
            if (pos_avail >= inBufferS.length) pos_avail = 0;
        } else if (pos_avail > pos_free && pos_avail + len <= inBufferS.length) {
            System.arraycopy(inBufferS, pos_avail, buffer, 0, len);
            
            pos_avail += len;
            if (pos_avail >= inBufferS.length) pos_avail = 0;
        } else if (pos_avail > pos_free && pos_avail + len > inBufferS.length) {
            int tail = inBufferS.length - pos_avail;
            System.arraycopy(inBufferS, pos_avail, buffer, 0, tail);
            System.arraycopy(inBufferS, 0, buffer, tail, len - tail);
            pos_avail = len - tail;
        }
        return len;
    }
    
    byte[] tmpbuf = new byte[1024];
	
    private void wakeUp() {
        audioSet.offer(enbuf);
	}
	public boolean isPaused() {
		return paused;
	}
	/**
	 * Posts to audioSet so a loop in its 10-second wait notices the flag at once.
	 */
	public void pauseThread() {
		paused = true;
		wakeUp();
        Log.d(TAG, "AudioTrackWriter is paused");
	}
	/**
	 * Empties the ring before waking the loop, which starts the track on its next pass.
	 */
	public void playThread(int current_codec) {
		codec = current_codec;
		paused = false;
		reset();
		wakeUp();
        Log.d(TAG, "AudioTrackWriter is playing");
	}
	/**
	 * running false ends the loop; paused and the wake-up let any pending wait return at once,
	 * after which run() calls haltTrack.
	 */
	public void haltThread() {
        Log.d(TAG, "AudioTrackWriter halt");
		running = false;
		paused = true;
		wakeUp();
	}
	private synchronized void reset() {
		pos_avail = pos_free = 0;
	}
	
	/**
	 * Rebuilds and restarts the track only when its stream type differs from the one the current
	 * connection state selects, returning true in that case.
	 */
	private boolean checkTrack() {
		boolean ret = false;
        if (track!=null) {
        	if (track.getStreamType() != outputStreamType()) {
        		ret = true;
        		Log.d(TAG, "checkTrack: re-create track");
    			track.stop();
    			track.release();
    			startTrack();
    			playTrack();
        	}
        }
		return ret;
	}

	/**
	 * Acts only when the track is not already playing: it queues two silent buffers of
	 * trackBufferSize shorts each, starts playback, and then empties the ring so playback uses
	 * only data that arrives afterwards.
	 */
	private void playTrack() {
        Log.d(TAG, "Play track");
		if (track != null && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			float v = 0.9f;
			setStereoVolume(v,v);
			
			track.write(emptyBuffer, 0, trackBufferSize);
			track.write(emptyBuffer, 0, trackBufferSize);
			
	    	track.play();
	    	reset();
		}
	}

	public int getBufferSize() {
		return trackBufferSize;
	}

	short emptyBuffer[];
	
	private void startTrack() {
		emptyBuffer = new short[trackBufferSize];
		
		Log.d(TAG, "Create AudioTrack buffer sz="+trackBufferSize);
        track = new AudioTrack(outputStreamType(), getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, 
        		AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM);

        init: {
	        int rr = 0;
	        Log.d(TAG, "Check track state...");
	        // Polls up to 9 times at 50 ms (about 450 ms) and carries on even if the track never
	        // initializes.
	        while (track.getState() != AudioTrack.STATE_INITIALIZED && ++rr < 10) {
	        	try {
	        		Thread.sleep(50);
	        	} catch (Exception ex) {
	        	}
	            Log.d(TAG, "Wait for track to start... state="+track.getState());
	        }
        }
	}
	public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        
        startTrack();
        mu = 1;

        float v = 0.9f;
        setStereoVolume(v,v);
        isTrackPlaying = false;
        
        reset();
        running = true;
        // Starts paused, so nothing plays until playThread is called.
        paused = true;
        
        byte[] bb = new byte[160];
        short[] bs = new short[bb.length];
        
        try {
	        while(running) {
	        	// While paused and not playing, waits up to 10 seconds per pass on audioSet. While
	        	// paused but still playing, it keeps draining until fewer than 160 elements
	        	// remain, then pauses the track and drops the rest.
	        	if (paused) {
		        	if(!isTrackPlaying) {
		        		try {
			        		audioSet.poll(10000, TimeUnit.MILLISECONDS);
		        		} catch (InterruptedException ie) {
		        		}
		        		continue;
		        	} 
	        		
		        	if (AVAIL_LEN() < bb.length) {
	        		    	Log.d(TAG,"Pause track...");
	        		    	track.pause();
	        		    	reset();
	        		    	isTrackPlaying = false;
			        	    continue;
			        	
		        	} 
	       	    	Log.d(TAG,"Continue playing AVAIL_LEN()="+AVAIL_LEN());
	        	} else {
	        	    // On resume, a track still playing is paused first, because playTrack only
	        	    // primes and starts a track that is not playing.
	        	    if (!isTrackPlaying) {
	        	    	if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) track.pause();
	        	        playTrack();
		        	    isTrackPlaying = true;
	        	    }
	        	}
        	    
        	    // Runs once per setScoConnected call, on the first pass that gets past the pause
        	    // handling.
        	    if (needToCheckStreamType) {
        	        checkTrack();    	    	
        	        needToCheckStreamType = false;
        	    }
        	    
        	    int len;
        	    
        	    if (codec == 0) {
        	    	len = getNextBufferB(bb, bb.length);
        	    } else {
        	    	len = getNextBufferS(bs, bs.length);
        	    }
        	    
				// With nothing queued, sets waitingForAudio so producers post to audioSet, waits
				// up to 10 ms, and then retries whether or not a post arrived.
				if (len == 0) {
        	    	try {
        	    		waitingForAudio = true;
						if (audioSet.poll(10, TimeUnit.MILLISECONDS) == null) {
							waitingForAudio = false;
	        		    	getBufferSize();
							continue;
						} 
						waitingForAudio = false;
						continue;
					} catch (InterruptedException e) {
						continue;
					}
	        	}	
        	    
				if (codec == 0) {
					// user accumulates the counts returned by track.write.
					user += track.write(bb, 0, len);
				} else {
					user += track.write(bs, 0, len);
				}
	        }
        } catch  (Exception x) {
            Log.d(TAG, "Exception e="+x.toString());
            x.printStackTrace();
        }
	    Log.d(TAG,"AudioTrackWriter thread is stopped");
        haltTrack();
	}
	/**
	 * Flushes, stops and releases the track, then nulls it so setStereoVolume becomes a no-op.
	 */
	private void haltTrack() {
	    if (track != null) {
        	Log.d(TAG,"haltTrack");

            track.flush();
            track.stop();
            track.release();
	    	track = null;
	    }
	}
	public void setStereoVolume(float v, float v2) {
		if (track != null) {
			track.setStereoVolume(v,v2);
		}
	}

	/**
	 * The stream type and sample rate both follow btConnected, so a track rebuilt in checkTrack
	 * gets both from the same flag.
	 */
	private int outputStreamType() {
		return btConnected ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
	}
	public int getSampleRate() {
		return btConnected ? BLUETOOTH_SAMPLE_RATE : MEDIA_SAMPLE_RATE;
	}

	private boolean btConnected = false;
	/**
	 * Takes effect on the run loop's next pass, which rebuilds the track if the stream type
	 * changed.
	 */
	public void setScoConnected(boolean flag) {
		btConnected = flag;
		needToCheckStreamType = true;
	}
    int gap, todo, server, user, expseq, gseq, luser2, lserver, luser;
    int seq = 0;
    public static float good, loss, late, lost;
    public static int nearend, timeout, jitter, mu;
	int minheadroom,maxjitter, minjitter, headroom, minjitteradjust, getseq;
	int cnt = 0;
	int cnt2 = 0;
	int m = 1;
	int vm = 1;

    double smin = 200;
    long counter = 0;
    
	/**
	 * Set only by the run loop around its 10 ms wait and read by producers in offerBuffer.
	 */
	boolean waitingForAudio = false;

}
