/*
 * Keeps a fixed ring of max equal-sized buffers, with tail as the write index and head as the read
 * index. A producer fills the slot from tailBufferB and calls offerBuffer to publish it. A
 * consumer's nextBufferB polls until head differs from tail, the time limit passes or running goes
 * false. With btype fixed at 0, only the byte ring is allocated.
 */
package com.zalnodor.svoxandroid;

// used by audio input/output interfaces to buffer data fed to or from media drivers
public class AudioBuffers {

	byte[][] buffersB = null;
	short[][] buffersS = null;

	volatile int head = 0, tail = 0;
	int bufferSize = 160;

	private boolean running=true;
	
	int btype=0; // 0 means byte, 1 is short

	// number of buffers in the ring
	int max;

	public AudioBuffers(int bs, int n){
		max=n;
		bufferSize=bs;
		if(btype==0)
			buffersB = new byte[max][bufferSize];
		else
			buffersS = new short[max][160];
	}
	
	public int getBufferSize() {
		return bufferSize;
	}
	
	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean b) {
		running=b;
	}
	
	public void reset() {
		head = 0;
		tail = 0;
	}

	public int available() {
		// Counts filled slots across the wrap: with max 80, head 70 and tail 5, it gives 80 - 70 +
		// 5 = 15.
		return tail >= head ? tail - head : max - head + tail;
	}

	public void offerBuffer() {
		if(++tail >= max)
			tail = 0;
					
	}

	private void waitForNextBuffer(int waitMs) {
		int waitt=0;
		if(waitMs<=0)
			waitMs=500;
		
		while (running && head == tail && waitt < waitMs) {
			waitt += 20;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}
	
	public byte[] tailBufferB() {
		return buffersB[tail];
	}
	
	public short[] tailBufferS() {
		return buffersS[tail];
	}

	public short[] nextBufferS(int waitMs) {
		if (head >= max)
			head = 0;
		
		waitForNextBuffer(waitMs);
		
		return head != tail ? buffersS[head++] : null;
	}
	
	public byte[] nextBufferB(int waitMs) {
		// head can reach max after head++ below, and the wrap happens at the start of the next
		// call.
		if (head >= max)
			head = 0;
		
		waitForNextBuffer(waitMs);
			
		return head != tail ? buffersB[head++] : null;
	}
	
	public void toShorts(byte[] lin,int len) {
		short s[] = tailBufferS();
		for (int i = 0, j = 0; i < len; i += 2, j++) {
			s[j] = (short) ((lin[i + 1] & 0xff) << 8);
			s[j] += (lin[i] & 0xff);
		}
	}

	public void putShortsAsBytes(short[] s) {
		byte[] b = tailBufferB();
		int i = 0;
		// Splits 160 samples into two slots of 80 little-endian samples (160 bytes) each and
		// publishes each slot. s needs at least 160 samples and each slot at least 160 bytes.
		for(int j=0; j< 80; j++) {
			b[i+1] = (byte) ((s[j]>>8) & 0xff);
			b[i] = (byte) (s[j]	& 0xff);

			i += 2;
		}
		offerBuffer();
		b = tailBufferB();
		i = 0;
		for(int j=80; j< 160; j++) {
			b[i+1] = (byte) ((s[j]>>8) & 0xff);
			b[i] = (byte) (s[j]	& 0xff);

			i += 2;
		}
		offerBuffer();
	}

}
