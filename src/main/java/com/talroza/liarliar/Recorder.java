package com.talroza.liarliar;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

/**
 * Owns one AudioRecord at a time; every public method is synchronized on this instance, and
 * findAudioRecord or init releases the previous recordInstance before it makes the next.
 */
public class Recorder {
    private int minBufferSize;

    // Sampling rate list. Use lowest sampling rate that works.
    private static int[] mSampleRates = { 8000, 11025, 22050, 44100 };

    // Actual sampling rate used.
    private static int mSamplingRate = 8000; 

    private boolean mDebug;
    private int totalSize = 0;

    public volatile AudioRecord recordInstance = null;
    
    public LiarLiar myLiarLiar = null;

    /**
     * Constructor
     * 
     * @param recordSource Record audio input source 
     * @param sampleRate requested sampling rate
     * @param debug enable debug mode
     */
    public Recorder(int recordSource, int sampleRate, boolean debug) {
        mDebug = debug;
        // findAudioRecord overwrites the requested rate when a configuration succeeds and leaves it
        // as passed when none does.
        mSamplingRate = sampleRate;

        if (findAudioRecord(recordSource) == -1) {
            Log.e("Recorder", "AudioRecord ERROR!");
        }
    }
    
    /**
     * Sampling rate getter
     * 
     * @return Sampling rate
     */
    public int getSampleRate() {
        return mSamplingRate;
    }

    
    /**
     * Init recording audio engine
     * 
     * @param AUDIO_INPUT Audio input source
     * @return -1 failure, otherwise success
     */
    public synchronized int init(int AUDIO_INPUT){
        // Candidate rates with the requested rate first; the switch puts 8000 where the requested
        // rate sat, so 16000 gives {16000, 8000, 22050, 44100}.
        int[] sampleSets = {8000, 16000, 22050, 44100};
        sampleSets[0] = mSamplingRate;
        switch (mSamplingRate) {
            case 16000:
                sampleSets[1] = 8000;
            break;
            case 22050:
                sampleSets[2] = 8000;
            break;
            case 44100:
                sampleSets[3] = 8000;
            break;
        }

        for (int i = 0; i < sampleSets.length; i++) {
            minBufferSize = AudioRecord.getMinBufferSize(sampleSets[i], AudioFormat.CHANNEL_CONFIGURATION_MONO,  AudioFormat.ENCODING_PCM_16BIT);
            // Samples in 25 ms, for example 8000 * 0.025 = 200 or 44100 * 0.025 = 1102; record()
            // reads at most this many per call.
            totalSize = (int) (sampleSets[i] * 0.025); //25ms of samples
            int bufSizeSuggestion = minBufferSize*4;
            if(totalSize > minBufferSize*4) bufSizeSuggestion = totalSize;
            // getMinBufferSize returns a negative error code for unsupported rates, so those are
            // skipped.
            if (minBufferSize > 0) {
            	try{
	                if (recordInstance != null) recordInstance.release();
	                recordInstance = new AudioRecord(
	                	AUDIO_INPUT, sampleSets[i], AudioFormat.CHANNEL_CONFIGURATION_MONO, 
	                    //try 4x the minimum buffer size
	                    AudioFormat.ENCODING_PCM_16BIT, bufSizeSuggestion);
	                // The first rate that reaches STATE_INITIALIZED is kept.
	                if (recordInstance.getState() == AudioRecord.STATE_INITIALIZED) {
	                    mSamplingRate = sampleSets[i];
	                    return sampleSets[i];
	                }
            	}catch(IllegalArgumentException e){
            		e.printStackTrace();
            	}
            }
        }
        return -1;

    }
    
    /**
     * Tries rates from lowest to highest, then 16-bit before 8-bit, then mono before stereo, and
     * keeps the first instance that reaches STATE_INITIALIZED. Returns the rate, or -1 when
     * nothing initializes.
     */
    public synchronized int findAudioRecord(int AUDIO_INPUT){
        for (int sampleRate : mSampleRates) {
            for (short audioFormat : new short[] {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT })  {
                for (short channelConfig : new short[] {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
                    try {
                    	Log.d("Recorder", "Attempting rate " + sampleRate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                        // The error code is multiplied by 4 before the comparison below, so a
                        // rejected configuration is not caught there and ends in the constructor
                        // or the state check.
                        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 4;

                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                        	// Buffers of 4096 bytes or less are raised to 6144 bytes.
                        	if(bufferSize<=4096) bufferSize = 6144;
                        	if (recordInstance != null) recordInstance.release();
                        	recordInstance = new AudioRecord(AUDIO_INPUT, sampleRate, channelConfig, audioFormat, bufferSize);

                        	Log.d("Recorder", "Trying: Rate " + sampleRate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig + " bufferSize: " + bufferSize);
                        	if (recordInstance.getState() == AudioRecord.STATE_INITIALIZED){
                            	Log.d("Recorder", "SUCCESS rate " + sampleRate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                            	totalSize = (int) (sampleRate * 0.025); //25ms of samples
                            	mSamplingRate = sampleRate;
                        		return sampleRate;
                        	}
                        }
                    } catch (Exception e) {Log.e("Recorder", sampleRate + "Exception, keep trying.", e);}
                }
            }
        }
        return -1;
    }
    
    /**
     * Close AudioRecord 
     */
    public synchronized void close() {
        try {
            recordInstance.stop();
            recordInstance.release();

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // stop() throws when the recorder never started; it is still released so the native
            // resources are freed.
            if (recordInstance != null) {
                recordInstance.release();
            }
            e.printStackTrace();
        }
        recordInstance = null;

    }

    /**
     * Fills globalBuffer from index 0 until buf_size samples have been read; offset is not used.
     * Each read asks for what is left, at most totalSize (25 ms) samples.
     */
    public synchronized void record(short[] globalBuffer, int offset, int buf_size)
    {
        int procSize = 0;
        int samplesRead = 0;

    	while(procSize<buf_size){
    		int inSize = buf_size-procSize;
        	if(inSize > totalSize) inSize = totalSize;
            samplesRead = recordInstance.read(globalBuffer, procSize, inSize);
            if (samplesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                throw new IllegalStateException(
                    "read() returned AudioRecord.ERROR_INVALID_OPERATION");
            } else if (samplesRead == AudioRecord.ERROR_BAD_VALUE) {
                throw new IllegalStateException(
                "read() returned AudioRecord.ERROR_BAD_VALUE");
            } else if (samplesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                throw new IllegalStateException(
                "read() returned AudioRecord.ERROR_INVALID_OPERATION");
            }
        	procSize+=samplesRead;
    	}
    }

    /**
     * Reads up to buf_size samples and stores them from offset scaled to about -1..1 (32767 maps
     * to 1.0, -32768 to about -1.00003). Returns the count read, which may be fewer than
     * requested.
     */
    public synchronized int record_float(float[] globalBuffer, int offset, int buf_size)
    {
        int samplesRead = 0;
        short[] myBuffer = new short[buf_size];

        samplesRead = recordInstance.read(myBuffer, 0, buf_size);
        if (samplesRead == AudioRecord.ERROR_INVALID_OPERATION) {
            throw new IllegalStateException(
                "read() returned AudioRecord.ERROR_INVALID_OPERATION");
        } else if (samplesRead == AudioRecord.ERROR_BAD_VALUE) {
            throw new IllegalStateException(
            "read() returned AudioRecord.ERROR_BAD_VALUE");
        } else if (samplesRead == AudioRecord.ERROR_INVALID_OPERATION) {
            throw new IllegalStateException(
            "read() returned AudioRecord.ERROR_INVALID_OPERATION");
        }
        
        for(int x=0; x<samplesRead; x++){
        	globalBuffer[x+offset] = myBuffer[x]/32767.0f;
        }
        
        return samplesRead;
    }
}
