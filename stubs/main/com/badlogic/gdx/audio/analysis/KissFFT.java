package com.badlogic.gdx.audio.analysis;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Stand-in for libGDX's gdx-audio KissFFT, which no reachable registry serves. The transform is
 * handed on to commons-math3. spectrum[k] for k = 0..n/2 is the magnitude of DFT bin k of the
 * first n samples (missing ones count as 0), taken as fractions of full scale and divided by n/2
 * (bin 0 by n), so a sine at amplitude a that fills all n samples reads about a at its bin.
 */
public class KissFFT 
{
	private final int n;
	private final FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
	
	public KissFFT(int n) 
	{
		this.n = n;
	}
	
	public void spectrum(short[] samples, float[] spectrum) 
	{
		double[] input = new double[n];
		for (int i = 0; i < Math.min(n, samples.length); i++) 
		{
			input[i] = samples[i] / 32768.0;
		}
		Complex[] bins = transformer.transform(input, TransformType.FORWARD);
		for (int k = 0; k <= n / 2; k++) 
		{
			spectrum[k] = (float) (bins[k].abs() / (k == 0 ? n : n / 2));
		}
	}
	
	/**
	 * The library frees its native memory here; the stand-in holds none.
	 */
	public void dispose() 
	{
	}
}
