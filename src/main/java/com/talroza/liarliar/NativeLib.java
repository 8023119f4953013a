/*
 * Declares the native audio-analysis and network entry points. The static block loads the native
 * library when the class is first initialised, so every instance shares one loaded library. A load
 * failure surfaces at that point, before any method can be called.
 */
package com.talroza.liarliar;

public class NativeLib {
	
	static {
		System.loadLibrary("ndk_liar");
	}
	
	public native void autoCorrelation(float[] data);
	public native float getEnvelope(float[] data, short attack, short decay, short samplerate);
	public native short getPitch(short[] data, float min_frequency, float max_frequency, float samplerate, float sens, float ratio); 
	public native void teo(float[] data);
	public native float getSPL(float[] data);
	public native void cbFilter(float[] data, short filterOrder);

	public native float getStress(float[] speech, short windowLen, short windowShift, short samplerate, short order);
	
	/**
	 * Process.getStress calls this with a length of 32767 and a divider of 0.
	 */
	public native void convertFloat(short[] in, float[] out, short length, int divider);
	
	public native void setStress(int idx, float min, float q1, float q2, float q3, float[] stress);
	public native float nnForwardPass(short[] input, float gain, int step, String wordlist);
	public native float trainNetwork(String wordlist, String configfile);
	
   native public void getNNInputs(float[] speech, float[] stress, short pitch, float spl, short spl_offset);

}
