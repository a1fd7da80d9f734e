/*
 * Detects the end of speech in 16-bit PCM audio and tells the `MessagePlayer` to finish recording.
 * Each 128-sample block is scaled to doubles and transformed by FFT, and its 64 bin magnitudes are
 * averaged. The threshold tracks the loudest block average seen. Once the average stays below half
 * of it for 3.5 s, `finishRecording(false)` is called. `reset` must be called between recordings
 * to clear the threshold and timers.
 */
package com.zalnodor.scamp.silencedetector;

import android.util.Log;

import ca.uol.aig.fftpack.RealDoubleFFT;

import com.zalnodor.hiway.MessagePlayer;

public class SilenceDetector {

	private final MessagePlayer messagePlayer;

	private static final long SILENCE_DURATION_MILLIS = 3500;
	private RealDoubleFFT fft;

	private double speakingThreshold;
	private double[] doubleBuffer;
	private short[] shorts;
	private boolean startedSpeaking;

	/**
	 * -1 means not currently silent; otherwise the time in ms when the quiet stretch began.
	 */
	public long silentStartTime;

	private static final int FFT_SIZE = 128; // 128 shorts of 16 bit mono PCM
												// audio = 256 bytes

	public SilenceDetector(MessagePlayer messagePlayer) {

		this.messagePlayer = messagePlayer;

		fft = new RealDoubleFFT(FFT_SIZE);
		doubleBuffer = new double[FFT_SIZE];
		shorts = new short[FFT_SIZE];

		reset();
	}

	public void reset() {

		startedSpeaking = false;
		silentStartTime = -1;

		speakingThreshold = 0;
	}

	/**
	 * Reads exactly 128 samples from the first 256 bytes; a shorter buffer throws
	 * `ArrayIndexOutOfBoundsException`.
	 */
	public void update3(byte[] inBuffer) {

		// filling shorts

		for (int j = 0; j < shorts.length; j++) {
			shorts[j] = getShort(inBuffer[j * 2], inBuffer[j * 2 + 1]);
		}

		update(shorts);
	}

	/**
	 * Analyses one 128-sample block at the start of every 1600 bytes and skips the rest. For a
	 * 3200-byte buffer, i runs 0 and 1600 (both below 3200-256=2944), so two blocks are analysed.
	 */
	public void update(byte[] inBuffer) {

		// i = byte offset of the analysed block
		// j = sample index within the block

		for (int i = 0; i < (inBuffer.length - (shorts.length * 2)); i += 1600) {

			// filling shorts
			for (int j = 0; j < shorts.length; j++) {
				shorts[j] = getShort(inBuffer[i + j * 2], inBuffer[i + j * 2 + 1]);
			}

			update(shorts);
		}
	}

	/**
	 * Little-endian: b1 is the low byte, masked to stop sign extension, and b2 carries the sign.
	 * For example, 0x34,0x12 gives 0x1234 = 4660.
	 */
	private short getShort(byte b1, byte b2) {

		return (short) ((b2 << 8) | (b1 & 0xFF));
	}

	/**
	 * inBuffer must hold exactly 128 samples; a longer array overruns `doubleBuffer`.
	 */
	public void update(short[] inBuffer) {

		double averageVolume;
		int i;

		// note : you must have a fixed size in shorts for the input (use
		// getInputSizeShorts() )

		for (i = 0; i < inBuffer.length; i++)
			doubleBuffer[i] = (double) inBuffer[i] / Short.MAX_VALUE; // signed
																		// 16
																		// bit

		fft.ft(doubleBuffer);

		// magnitude of each frequency bin

		for (i = 0; i < doubleBuffer.length / 2; i++) {

			double value;

			// The real part is read at index 2i and the imaginary part at 2i-1; bin 0 has no
			// imaginary part.
			double currentReal = doubleBuffer[i * 2];

			double currentImg = 0;

			if (i != 0) {
				currentImg = doubleBuffer[(i * 2) - 1];
			}

			double currentAmplitude = (currentReal * currentReal) + (currentImg * currentImg);

			value = Math.sqrt(currentAmplitude);

			// Writing bin i in place is safe: indexes 0..i-1 already written are below 2i-1, the
			// lowest index later bins read.
			doubleBuffer[i] = value;
		}

		// Only the first half now holds bin magnitudes.
		averageVolume = 0;
		for (i = 0; i < doubleBuffer.length / 2; i++) {
			averageVolume += doubleBuffer[i];
		}

		// Divides by 64 bins.
		averageVolume = averageVolume / (doubleBuffer.length / 2);

		// The threshold starts at 0, so the first block after reset always counts as speech onset
		// and sets the threshold to its own level.
		if (averageVolume >= speakingThreshold && !startedSpeaking) {
			
			Log.d("SilenceDetector", "Started speaking");
			
			startedSpeaking = true;
			speakingThreshold = averageVolume;
		}

		// Silence means below half the loudest average so far, e.g. a threshold of 0.8 needs an
		// average under 0.4.
		if ((averageVolume < (speakingThreshold / 2)) && startedSpeaking) {

			if (silentStartTime == -1) {
				Log.d("SilenceDetector", "Silence start");
				silentStartTime = System.currentTimeMillis();
			}

		} else {

			if ( silentStartTime != -1)
				Log.d("SilenceDetector", "Silence end");
			
			// A louder block raises the threshold, making later silence tests stricter.
			if (averageVolume > speakingThreshold)
				speakingThreshold = averageVolume;

			silentStartTime = -1;
		}

		// After 3.5 s of quiet, `finishRecording` is called again for every further quiet block
		// until sound returns or `reset` is called.
		if ((silentStartTime > -1) && (System.currentTimeMillis() - silentStartTime >= SILENCE_DURATION_MILLIS)) {

			Log.d("SilenceDetector", "STOP! " + (System.currentTimeMillis() - silentStartTime));
			messagePlayer.finishRecording(false);
		}
	}

	/**
	 * Two bytes per 16-bit sample, so 256 bytes per block.
	 */
	public int getInputSizeBytes() {

		return (FFT_SIZE * 2);
	}

	public int getInputSizeShorts() {

		return (FFT_SIZE);
	}

}
