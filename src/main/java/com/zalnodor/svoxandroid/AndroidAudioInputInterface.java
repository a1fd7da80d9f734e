/*
 * Records 8000 Hz mono 16-bit PCM by starting an AudioInputReader that fills an 80-slot
 * AudioBuffers ring, and lets a caller pull that audio one buffer at a time through readBytes.
 * start sizes every slot to the platform minimum for that format, resets the ring and marks it
 * running before the reader starts. stop clears the running flag and then halts the reader.
 * readBytes hands out silence when no buffer arrives within a second, and isRunning and readBytes
 * need start to have run first, since the ring is created there.
 */
package com.zalnodor.svoxandroid;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/*
 * Captures audio through an AudioInputReader into a ring of AudioBuffers and
 * hands the recorded PCM data out buffer by buffer.
 */
public class AndroidAudioInputInterface {

	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	// Use min buffer size.
	private int bufferSize;

	private static final int SPK_SAMPLE_RATE = 8000;
	private static final int SCO_SAMPLE_RATE = 8000;
	private int source;

	AudioInputReader reader = null;

	AudioBuffers buffers;
	byte[] emptyBuffer;
	byte[] noiseBufferB;

	boolean btOn = false;

	private Runnable audioInputStartListener;

	private final boolean preserveAudioToFile = false;
	FileOutputStream fw;
	private static String pcm_fname = null;

	public AndroidAudioInputInterface() {
		if (btOn)
			;

		bufferSize = AudioRecord.getMinBufferSize(SPK_SAMPLE_RATE,CHANNEL_CONFIG, ENCODING);


	}

	public void setAudioSource(int src) {
		Log.d("AAII", "setAudioSource " + src);
		source = src;
	}

	public void start() throws IOException {
		Log.d("AAII", "start bufferSize=" + bufferSize + " btOn=" + btOn);

		if (btOn)
			;

		bufferSize = AudioRecord.getMinBufferSize(SPK_SAMPLE_RATE,CHANNEL_CONFIG, ENCODING);

		emptyBuffer = new byte[bufferSize];
		noiseBufferB = new byte[bufferSize];

		// Eighty slots of bufferSize bytes each. The ring must be running before the reader
		// starts, because a consumer's wait in nextBufferB ends as soon as running is false.
		buffers = new AudioBuffers(bufferSize, 80);
		buffers.reset();
		buffers.setRunning(true);

		reader = new AudioInputReader(getSampleRate(), buffers, audioInputStartListener);

		reader.start();

	}// start

	public void setBtEnabled(boolean on) {
		btOn = on;

		bufferSize = AudioRecord.getMinBufferSize(SPK_SAMPLE_RATE, CHANNEL_CONFIG, ENCODING);
	}// SetBtEnabled

	public void setAudioInputStartListener(boolean on, Runnable listener) {
		setBtEnabled(on);
		audioInputStartListener = listener;
	}

	public boolean isRunning() {
		return buffers.isRunning();
	}

	public void stop() throws IOException {
		Log.d("AAII", "stop bufferSize=" + bufferSize);

		// Clearing the flag first lets a readBytes caller that is blocked in the ring's wait loop
		// return within one 20 ms poll.
		buffers.setRunning(false);
		if (reader != null) {
			reader.halt();
			reader = null;
		}

	}// stop

	public void release() {
		try {
			stop();
		} catch (IOException e) {
		}
	}


	 /**
	  * Doubles each little-endian 16-bit sample whose magnitude exceeds 100, clamps the result to
	  * plus or minus 32750, and passes quieter samples unchanged: 1000 becomes 2000, 20000 becomes
	  * 40000 and is clamped to 32750, and -60 stays -60. sz is a byte count and must be even.
	  */
	 void copyAndIncrVolume(byte[] in,byte[] out,int sz){
			short sin;
			for(int i=0;i<sz;i=i+2){
				sin=(short)((in[i+1]&0xff)<<8);
				sin+=in[i]&0xff;
				int s=sin; 
				
				if(Math.abs(s)>100){ // noise gate
				  s= 2*sin;
				}
				// make sure the int sample will still fit into short
				if(s>32750) s=32750;
				else if(s<-32750) s=-32750;
				sin=(short)s;
				
				out[i]=(byte)(sin&0xff);
				out[i+1]=(byte)((sin>>8)&0xff);				
			}
			
			
	 }

	public void readBytes(byte[] b) {
		if (buffers.isRunning()) {
			// Waits up to 1000 ms for a filled slot, so b must hold at least bufferSize bytes.
			// When the ring is not running, b is left untouched.
			byte[] inb = buffers.nextBufferB(1000);
			if (inb != null) {
				System.arraycopy(inb, 0, b, 0, bufferSize);
			} else {
				Log.d("AAII","readBytes return empty sz="+b.length);
				// no input available yet, hand out silence
				System.arraycopy(emptyBuffer, 0, b, 0, Math.min(bufferSize, b.length)); 
			}

		}
	} // readBytes

	public int getSampleRate() {
		if (btOn)
			;
		return SPK_SAMPLE_RATE;
	}


	public int getBufferSize() {
		Log.d("AAII","getBufferSize "+bufferSize+" .................................");
		return bufferSize;
	}

}
