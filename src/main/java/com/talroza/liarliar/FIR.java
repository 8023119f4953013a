package com.talroza.liarliar;

/**
 * Direct-form FIR filter that keeps a circular delay line as long as the coefficient array, so
 * past samples carry between calls.
 */
class FIR {

	private int m_coefficient_length;
	private double [] impulseResponse;
	private float[] delayLine;
    private int count=0;
    
    /**
     * The coefficient array is kept, not copied, so later changes to it alter the filter; an empty
     * array leaves a zero-length delay line that fails on the first sample.
     */
    FIR(double[] coefs){
    
    	m_coefficient_length = coefs.length;
    	impulseResponse=coefs;
    	delayLine = new float[m_coefficient_length];
    	
    }
	
	/**
	 * Filters the buffer in place; count carries over, so consecutive buffers of any length filter
	 * as one stream.
	 */
	void getOutput(float []data){
		
		int len = data.length;
		
		int i,j;
		float output;
		int x;
		
		for (i=0;i<len;i++)   { // for each audio sample
			
			output = 0;
			// x walks backwards from the newest sample, pairing coefficient j with the sample j
			// steps old, wrapping from 0 to the last slot.
			x = count;
			
			delayLine[count]= data[i];

			for (j = 0; j < m_coefficient_length; ++j)
			{
				// Multiply delay line value by corresponding impulse response value
				output += (float)impulseResponse[j] * delayLine[x];
				
				// Choose the next most recent value
				if (--x < 0) x = m_coefficient_length - 1;
			}

			// Choose the next available slot
			if (++count >= m_coefficient_length)
				count = 0;
			
			data[i] = output; // departure
			
		}
				
	}
	
	/**
	 * Filters one sample and keeps count across calls, so a stream fed sample by sample is
	 * continuous.
	 */
	float getOutputSample(float sample){

		int i;
		float output;
		int x;
		
			output = 0;
			x = count;
			
			delayLine[count]=sample;

			for (i = 0; i < m_coefficient_length; ++i)
			{
				// Multiply delay line value by corresponding impulse response value
				output += impulseResponse[i] * delayLine[x];
				
				// Choose the next most recent value
				if (--x < 0) x = m_coefficient_length - 1;
			}
			
			// Choose the next available slot
			if (++count >= m_coefficient_length)
				count = 0;
									
		return output;
		
	}
	
	
}
