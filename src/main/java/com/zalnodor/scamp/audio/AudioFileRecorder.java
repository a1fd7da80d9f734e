package com.zalnodor.scamp.audio;

import android.media.AudioFormat;
import android.os.Process;
import android.util.Log;

import com.zalnodor.scamp.silencedetector.SilenceDetector;
import com.zalnodor.svoxandroid.AndroidAudioInputInterface;

import java.io.IOException;

/**
 * Pumps audio data from an AudioRecord and feeds it to an AudioFileWriter and silenceDetector
 * 
 *
 */
public class AudioFileRecorder {

	private final SilenceDetector silenceDetector;
	private AudioFileWriter audioWriter;

	// Settings for recording
	private static final int SAMPLE_RATE = 8000;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	AndroidAudioInputInterface audioInput;
	Runnable audioInputStartListener = null;

	// Threads
	private Thread recordThread;

	/**
	 * Constructs a recorder
	 * 
	 * @param sd
	 *            A SilenceDetector that is interested in the incoming audio
	 *            data
	 * @param writer
	 *            The AudioFileWriter that receives the recorded audio data
	 * @param audioStartListener
	 *            A Runnable to run when audioInput is ready to begin reading
	 */
	public AudioFileRecorder(SilenceDetector sd, AudioFileWriter writer, Runnable audioStartListener) {
		silenceDetector = sd;
		audioWriter = writer;
		audioInputStartListener = audioStartListener;
	}
	
    /**
     * Sets the output file to a new path
     * @param path the file path
     * @throws IOException
     */
    public void setOutputFile(String path) throws IOException
    {
    	audioWriter.setOutputFile(path);
    }

	/**
	 * Starts recording
	 * @throws IOException 
	 */
	public void start() throws IOException {
		// Create the file and write the header
		audioWriter.begin();

		// A new input is made on every start(), so start() can follow an earlier stop().
		audioInput = new AndroidAudioInputInterface();
		audioInput.setAudioInputStartListener(false, audioInputStartListener);
		audioInput.start();
		
		// Start the recording thread
		recordThread = new Thread() {
			public void run() {
				// Audio priority helps this thread keep up with the input buffer.
				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
	            /*
	             * We can set this to be as large or as small as we'd like, just
	             * may as well set it to the Minimum Buffer Size
	             */
	            byte[] audioData = new byte[audioInput.getBufferSize()];
	            // The loop ends only when audioInput stops, so stop() and release() are what end
	            // this thread.
	            while (audioInput.isRunning()) {
	                try {
						audioInput.readBytes(audioData);
						// Note - it's possible to have already called stop() on audioInput,
						// in which case, writing the data is futile.
						if(audioInput.isRunning())
						{
		                    // Writer and detector get the same whole buffer, so every chunk is
		                    // getBufferSize() bytes.
		                    audioWriter.write(audioData);
		                    silenceDetector.update(audioData);	
						}
					} catch (IOException e) {
						// A failed read or write is logged and the loop keeps reading.
						e.printStackTrace();
					}
	            }
			}
		};
		recordThread.start();

		silenceDetector.reset();
	}

	/**
	 * Input is stopped and the recording thread has ended before end() finalizes the header, so no
	 * buffer is written meanwhile.
	 */
	public void stop() throws IOException {
		Log.d("AFR", "stop");

		// Stops the recording thread, which runs while audioInput is running
		audioInput.stop();
		try {
			recordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Writes the changes to the file's header
		audioWriter.end();

	}

	/**
	 * Stops the audio input so the recorder thread ends if it's still running
	 */
	public void release() {
		Log.d("AFR", "release");
		// release() may run before start(), when audioInput is still null.
		if (audioInput != null) {
			try {
				audioInput.stop();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
