/*
 * Receives recorded audio bytes: a caller sets an output file, calls begin, then write repeatedly,
 * then end.
 */
package com.zalnodor.scamp.audio;

import java.io.IOException;

public interface AudioFileWriter {
	public void setOutputFile(String file) throws IOException;
	public void begin() throws IOException;
	public void write(byte[] data) throws IOException;
	public void end() throws IOException;
}
