package com.zalnodor.scamp.audio;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveFileWriter implements AudioFileWriter {
	/**
	 * RIFF size excludes the first 8 bytes: 44-byte header minus "RIFF" and the size field gives
	 * 36.
	 */
	private static final int HEADER_SIZE = 36;
	private int dataSize;
	
	// Settings for recording
	private static final int SAMPLE_RATE = 8000;

	protected static final int BYTES_IN_SHORT = 2;
	protected RandomAccessFile outFile;

	/**
	 * Gets ready to start writing data
	 * @throws IOException 
	 */
	public void begin() throws IOException {
		// Both size fields are placeholders until end() overwrites them.
		dataSize = 0;
		writeWaveHeader();
	}
	
	/**
	 * Write a waveform header to outFile
	 * @throws IOException
	 */
	private void writeWaveHeader() throws IOException {
		// /////////// Let's write the wave file header

		// wipe whatever was there before
		outFile.setLength(0);

		// Set the size of the formatblock
		int formatBlockSize = 16;

		// The number of channels is equal to the number of inputs
		short numChannels = 1;

		// The formatTag
		short formatTag = 1;

		// The sampling rate
		int samplingRate = SAMPLE_RATE;

		// The average samples per second
		int avgBytesPerSec = 16000;

		// No compression so it's 1 * 2
		int blockAlign = 1 * BYTES_IN_SHORT;

		// note - we're assuming 16 bits for now. We may want to introduce this
		// as a command line option.
		int bitsPerSample = BYTES_IN_SHORT * 8;

		// Write out the wave file header
		outFile.writeBytes("RIFF");
		outFile.writeInt(0xDEADBEEF); // Final file
									  // size not
									  // known yet,
									  // placeholder until end()
		outFile.writeBytes("WAVE");
		outFile.writeBytes("fmt ");
		// RandomAccessFile writes big-endian; reverseBytes gives the little-endian fields WAV
		// needs.
		outFile.writeInt(Integer.reverseBytes(formatBlockSize));
		outFile.writeShort(Short.reverseBytes(numChannels));
		outFile.writeShort(Short.reverseBytes(formatTag));
		outFile.writeInt(Integer.reverseBytes(samplingRate));
		// 8000 samples/s × 2 bytes × 1 channel = 16000 bytes/s; change it together with
		// SAMPLE_RATE.
		outFile.writeInt(Integer.reverseBytes(avgBytesPerSec));
		outFile.writeShort(Short.reverseBytes((short) blockAlign));
		outFile.writeShort(Short.reverseBytes((short) bitsPerSample));
		outFile.writeBytes("data");
		outFile.writeInt(0xDEADBEEF);

	}

	/**
	 * Appends audio data to the file
	 * @throws IOException 
	 */
	public void write(byte[] buffer) throws IOException {
		dataSize += buffer.length;
		outFile.write(buffer);
	}

	/**
	 * Overwrites the file's beginning header with the final byte size
	 * @throws IOException 
	 */
	public void end() throws IOException {
		// Offset 4 holds the RIFF size; for example, 16000 data bytes give 16036.
		outFile.seek(4); // Write size to RIFF header
		outFile.writeInt(Integer.reverseBytes(dataSize + HEADER_SIZE));

		// Offset 40 follows "data" at 36 and holds the data byte count.
		outFile.seek(40); // Write size to Subchunk2Size field
		outFile.writeInt(Integer.reverseBytes(dataSize));

		// The file is closed here, so setOutputFile must be called again before the next begin().
		outFile.close();		
	}

	@Override
	public void setOutputFile(String path) throws IOException {
        if(outFile != null)
        {
        	outFile.close();
        }
        // "rw" creates the file if needed; begin() truncates any old contents.
        outFile = new RandomAccessFile(path, "rw");
	}
}
