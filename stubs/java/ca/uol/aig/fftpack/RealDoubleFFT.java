package ca.uol.aig.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Stand-in for the FFTPACK Java port's RealDoubleFFT (no registry serves it): the forward real
 * FFT in FFTPACK's in-place order, x[0] = sum, then r1, i1, r2, i2, ... (the last one real when n
 * is even). The transform is done by JTransforms, whose layout (a[0] = Re0, a[1] = Re(n/2) for
 * even n or Im((n-1)/2) for odd n, then Re/Im pairs) is turned into FFTPACK's by moving a[1] to
 * the end.
 */
public class RealDoubleFFT {
	private final int n;
	private final DoubleFFT_1D fft;

	public RealDoubleFFT(int n) {
		this.n = n;
		fft = new DoubleFFT_1D(n);
	}

	public void ft(double[] x) {
		fft.realForward(x);
		double last = x[1];
		System.arraycopy(x, 2, x, 1, n - 2);
		x[n - 1] = last;
	}
}
