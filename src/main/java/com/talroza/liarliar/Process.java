package com.talroza.liarliar;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

/**
 * Speech feature extraction and stress scoring, partly in Java and partly through NativeLib; the
 * VAD fields make detect_speech stateful per instance.
 */
public class Process {

    private NativeLib nativeLib = null; // Local JNI wrapper

    private short vad_frame = 0;
    private short vad_frame_counter = 0;
    private float gmax = .5F;
    private float emax = .5F;
    private float[] filter;
    private static final float P0 = 2E-6F;
    /**
     * LastStress is static, so any value stored there is shared by every Process instance.
     */
    private static double LastStress = 0.0;
    // VAD constants
    private static final int VAD_K = 20;
    private static final int VAD_WINDOW_SIZE = 15;
    private static final int VAD_GAP = 3;
    private LinkedList<Float> energy_list = new LinkedList<Float>();
    private enum State {
        silence,
        starting_speech,
        during_speech, ending_speech
    }
    private State vad_state = State.silence;

    /**
     * The VAD window is pre-filled so energy_list always holds exactly VAD_WINDOW_SIZE entries,
     * which detect_speech relies on when it indexes 0..14 and 13.
     */
    public Process() {
        nativeLib = new NativeLib(); // Local JNI wrapper
        filter = new float[VAD_WINDOW_SIZE];
        // Start the VAD energy window filled with silence; the edge filter is the mean of the
        // newest 7 energies less the mean of the oldest 7, positive while energy rises.
        for (int i = 0; i < VAD_WINDOW_SIZE; i++) {
            energy_list.add(0F);
            filter[i] = Math.signum(i - VAD_WINDOW_SIZE / 2) / (VAD_WINDOW_SIZE / 2);
        }
    }

    /**
     * Teager energy operator in place: x[n]^2 - x[n+1]*x[n-1]. The saved copy keeps the original
     * x[n-1] after it is overwritten; both ends are zeroed since they lack a neighbour. Needs at
     * least one element.
     */
    public void teo(float[] data) {

        float last_data = data[0];
        for (int idx = 1; idx < data.length - 1; idx++) {

            float temp = data[idx];
            data[idx] = data[idx] * data[idx] - data[idx + 1]  * last_data;
            last_data = temp;
        }

        data[0] = 0;
        data[data.length - 1] = 0;

    }

    public void teo(short[] data) {

        short last_data = data[0];
        for (int idx = 1; idx < data.length - 1; idx++) {

            short temp = data[idx];
            // The int product is cut back to short, so results outside -32768..32767 wrap around.
            data[idx] = (short) (data[idx] * data[idx] - data[idx + 1]  * last_data);
            last_data = temp;
        }

        data[0] = 0;
        data[data.length - 1] = 0;

    }

    /**
     * Normalised autocorrelation in place: lag x is the mean-removed product sum over len-x pairs
     * divided by the variance, then scaled by the largest lag. Needs len >= 2; constant input
     * gives a zero variance and NaN or infinite results.
     */
    public void autoCorrelation(float[] data) {

       float sum = 0;
       float sum_sqr = 0;
       final int len = data.length;
       float max = 0;

       for (float d: data) {
          sum += d;
          sum_sqr += d * d;
       }

       final float mean = sum / len;
       // Sample variance via (sum of squares - sum*mean)/(len-1); e.g. data {1,3}: (10 - 4*2)/1 =
       // 2.
       final float variance = (sum_sqr - sum * mean) / (len - 1);

       float[] tempData = new float[len];

       for (int x = 0; x < len; x++) {

          sum = 0;

          for (int y = 0; y < len - x; y++) {
             sum += (data[y]  - mean) * (data[y + x]  - mean) / variance;
          }

          if (sum > max)
             max = sum;

          tempData[x] = sum;

       }

       for (int x = 0; x < len; x++)
          data[x] = tempData[x] / max;

    }

    /** As the float version, with the result scaled so that the largest lag is 32767. */
    public void autoCorrelation(short[] data) {

        float sum = 0;
        float sum_sqr = 0;
        final int len = data.length;
        float max = 0;

        for (short d: data) {
           sum += d;
           sum_sqr += d * d;
        }

        final float mean = sum / len;
        final float variance = (sum_sqr - sum * mean) / (len - 1);

        float[] tempData = new float[len];

        for (int x = 0; x < len; x++) {

           sum = 0;

           for (int y = 0; y < len - x; y++) {
              sum += (data[y]  - mean) * (data[y + x]  - mean)  / variance;
        }

        if (sum > max)
           max = sum;

        tempData[x] = sum;

     }

     for (int x = 0; x < len; x++)
        data[x] = (short) (tempData[x] / max * Short.MAX_VALUE);

    }

    /**
     * One-pole envelope follower: a rising input uses the attack coefficient, a falling one the
     * release coefficient. Times are in milliseconds; e.g. 8000 Hz and 10 ms give ga = exp(-1/80),
     * about 0.9876. Returns the sum of the envelope.
     */
    public float getEnvelope(float[] data, short attack, short release, short sample_rate) {
        float env_in, ga, gr, env_out;
        float area = 0;

       // Attack and release factor
       ga = (float) Math.exp(-1.0 / (sample_rate * attack * .001));
       gr = (float) Math.exp(-1.0 / (sample_rate * release * .001));

       // Set inital conditions
       env_out = data[0];

       for (int idx = 0; idx < data.length; idx++)
       {
          // Abs value on input     
          env_in = Math.abs(data[idx]);

          // Calculate envelop
          if (env_out < env_in)
          {
             env_out = (env_out * ga) + ((1.0F - ga) * env_in);
          }
          else
          {
             env_out = (env_out * gr) + ((1.0F - gr) * env_in);
          }

          data[idx] = env_out;
          area += env_out;

       }

       return area;

    }

    // ///////////////////////////////////////
    // getEnvelope
    //
    // This function will compute a simple envelope for a sound file, 
    // requiring an attack and release time.  
    //
    // ///////////////////////////////////////
    public double getEnvelope(short[] data, short attack, short release, short sample_rate) {
        int i;
        float env_in, ga, gr,  env_out;
        double area = 0;

       // Attack and release factor
       ga = (float) Math.exp(-1.0 / (sample_rate * attack * .001));
       gr = (float) Math.exp(-1.0 / (sample_rate * release * .001));

       // Set inital conditions
       env_out = 0;

       for (i = 0; i < data.length; i++)
       {
          // Abs value on input        
          env_in = Math.abs(data[i]);

          // Calculate envelop
          if (env_out < env_in)
          {
             env_out = (env_out * ga) + ((1.0f - ga) * env_in);
          }
          else
          {
             env_out = (env_out * gr) + ((1.0f - gr) * env_in);
          }

          data[i] = (short) env_out;
          area += env_out;

       }

       return area;

    }

    // ///////////////////////////////////////
    // getPitch
    //
    // This method will try to extract the pitch of an audio fragment through
    // the average magnitude difference of the signal
    //
    // ///////////////////////////////////////
    public short getPitch(short[] data, float min_frequency, float max_frequency, float samplerate, float sens, float ratio) {

        final int max_period = (int)((samplerate / min_frequency) + .5);
        final int min_period = (int)((samplerate / max_frequency) + .5);
        final int len = data.length;
        final int[] amd = new int[max_period + 1];

        int period;
        int sum;

        for (period = min_period; period <= max_period; period++)
        {      
           sum = 0;

           for (int i = 0; i < (len / 2)  - period; i++)
           {
              int d = Math.abs(data[i] - data[i + period]);
              sum += d;

           }

           amd[period] = sum;
        }

        int minval = Integer.MAX_VALUE, maxval = Integer.MIN_VALUE;

        // Find range
        for (period = min_period; period <= max_period; period++)
        {
           if (amd[period] < minval)
           {
              minval = amd[period];
           }
           if (amd[period] > maxval)
           {
              maxval = amd[period];
           }
        }

        // sens places the cutoff between the smallest and largest AMD; 0 accepts only the global
        // minimum.
        int cutoff = (int) ((maxval - minval) * sens) + minval;

        // Find first minima under cutoff
        for (period = min_period; period <= max_period; period++)
        {
           if (amd[period] <= cutoff)
           {
              break;
           }
        }

        // After the first period under the cutoff, the next min_period/2 periods are checked for a
        // deeper dip.
        final int search_length = min_period / 2;
        minval = amd[period];

        int minpos = period;

        // Scan a neighborhood for other possibly stronger minima
        for (int i = period; i < period + search_length && i <= max_period; i++)
        {
           if (amd[i] < minval)
           {
              minval = amd[i];
              minpos = i;
           }
        }

        // A dip counts as voiced only if ratio times its AMD stays below the largest AMD,
        // otherwise 0 is returned.
        if ((int) (amd[minpos] * ratio) < maxval)
        {  
           return (short) (samplerate / minpos);
        }
        else
        {
           return 0;
        }

    }

    /**
     * Voice activity detector run once per frame; energy is pushed into a 15-slot window and
     * convolved with filter to give an edge value. Returns true in every state except silence.
     */
    public boolean detect_speech(float[] data, float energy) {

        energy_list.remove(0);
        energy_list.add(energy);

        float edge = 0;
        for (int i = 0; i < VAD_WINDOW_SIZE; i++) {
            edge += energy_list.get(i) * filter[i];
        }

        // Energy and edge are normalised against running maxima, which are held at .5 during the
        // first VAD_WINDOW_SIZE frames and reset each frame spent in silence.
        float gnorm = ((energy - gmax) * VAD_K / gmax) + VAD_K;
        gmax = Math.max(gmax, Math.abs(energy));

        float enorm = ((edge - emax) * VAD_K / emax) + VAD_K;
        emax = Math.max(emax, Math.abs(edge));

        if (vad_frame < VAD_WINDOW_SIZE) {
            gmax = .5F;
            emax = .5F;
            vad_frame++;
        }

        float F1 = enorm + gnorm;
        switch (vad_state) {
            case silence:
                if (F1 >= 0) {
                    vad_state = State.starting_speech;
                    vad_frame_counter = 0;
                } else {
                    gmax = .5F;
                    emax = .5F;
                }
                break;
            case starting_speech :
                if (F1 <= 0) {
                    vad_state = State.during_speech;
                }

                vad_frame_counter++;

                break;

            case during_speech:
                if (F1 > 0) {
                    vad_state = State.starting_speech;
                } else if (F1 == 0) {
                    if (vad_frame_counter >= VAD_GAP) {
                        vad_state = State.ending_speech;
                    }
                }

                vad_frame_counter++;

                break;

            case ending_speech:

                if (F1 > 0) {
                    vad_state = State.starting_speech;
                } else if (F1 == 0) {
                    // Slot 13 is the second newest energy in the window, so silence resumes when
                    // energy stops rising.
                    if (energy <= energy_list.get(13)) {
                        vad_state = State.silence;
                    }
                } else if (F1 < 0) {
                    vad_state = State.during_speech;
                }

                vad_frame_counter++;

                break;          
        }

        return vad_state != State.silence;

    }

    /**
     * RMS level in dB relative to P0; RMS under 1e-5 is reported as -100.
     */
    public float get_SPL(float[] data) {

        float resultValue = 0;
        final int len = data.length;

        // Calculate the square of each value in the array and their sum.
        for (int i = 0; i < len; i++) {
            resultValue += data[i] * data[i];
        }

        // Find the root-mean-square (rms) of all the values in the array
        resultValue = (float) Math.sqrt(resultValue/len);

        // Convert the rms value into sound pressure level, and assumes a
        // calibration offset that must be altered to give results in dBA.
        float splValue = (float) (20 * Math.log10(resultValue / P0));

        if (resultValue < 1E-5)
            splValue = -100;

        return splValue;

    }

    public double get_SPL(short[] data) {

        double resultValue = 0;

        // Calculate the square of each value in the array and their sum.
        for (int i = 0; i < data.length; i++) {
            resultValue += data[i] * data[i];
        }

        // Find the root-mean-square (rms) of all the values in the array
        resultValue = Math.sqrt(resultValue/data.length);

        // Convert the rms value into sound pressure level, and assumes a
        // calibration offset that must be altered to give results in dBA.
        resultValue = 20 * Math.log10(resultValue / P0);

        // The short version clamps the dB result at -100 instead of testing the RMS, which also
        // catches log10(0) = -infinity.
        if (resultValue < -100)
            resultValue = -100;

        return resultValue;

    }


    /**
     * Scales 16-bit samples to about -1..1. Index and size are shorts, so inputs longer than 32767
     * samples wrap size negative and convert nothing.
     */
    public void convert_speech_to_float(short[] in,  float[] out) {

        short size = (short) in.length;

        for (short i = 0; i < size; i++)
            out[i] = (float) in[i] / Short.MAX_VALUE;

    }

    // ///////////////////////////////////////
    // getStress
    //
    // This is the jni call to our neural network
    //
    // ///////////////////////////////////////
    public synchronized float getStress(short[] speech, int sampleRate, String weights) {

        float stress;

        // sampleRate is passed as the gain argument and 14 as step.
        stress = nativeLib.nnForwardPass(speech, sampleRate, 14,weights);
        // Maps -1..1 to 0..100, e.g. 0.2 becomes 60, then clamps to that range.
        stress = (float) ((stress + 1.0) * 50.0);

        if (stress < 0)
            stress = 0;

        if (stress > 100)
            stress = 100;

        return stress;

    }
    
    // ///////////////////////////////////////
    // getStress
    //
    // This estimates stress from pitch, SPL and TEO features of the speech
    //
    // ///////////////////////////////////////
    public synchronized float getStress(short[] speech, int sampleRate) {

    	// Only 200 float samples are held, so the native conversion must write no more than that.
    	float[] f_speechdata = new float[200];
    	
        nativeLib.convertFloat(speech, f_speechdata, (short)32767, 0);
        
        float PITCH_THRESH = 5.0f;
        float PITCH_SENS1  = .1f;
        float PITCH_MIN_FREQ = 82;   // Hz
        float PITCH_MAX_FREQ = 1000; // Hz
    	                                	            	 
        short pitch = nativeLib.getPitch(speech, PITCH_MIN_FREQ, PITCH_MAX_FREQ, sampleRate, PITCH_SENS1, PITCH_THRESH);
                	
	    double energy = nativeLib.getSPL(f_speechdata);  
	       	 
        short SLen = 10;          // number of frames to compute stress for 
        short  SIdx = 10;          // short time window length
        short orderCB = 9;         // order of critical band filter
        
        float area = nativeLib.getStress(f_speechdata,SLen,SIdx,(short)sampleRate,orderCB);
	       	 
	    float[] nnData = new float[9];
	    
        nativeLib.getNNInputs(f_speechdata, nnData,pitch,area,(short)energy);
 
        // Linear mix of the inverted TEO area with network inputs 0 and 8, clamped to 0..100
        // below; e.g. area 100 with both inputs at 0 gives 58.
        float stress = (float)((120.0f - area) * 2.9 + nnData[0] * 1.5 + nnData[8] * 1.6);
        
        Log.i("Stress","Pitch: " + nnData[0] + " SPL: " + nnData[8] + " TEO: " + area + " S.TEO: " + nnData[1] + " STRESS: " + stress);
        
        if (stress < 0)
           stress = 0;

        if (stress > 100)
           stress = 100;
        
        return stress;

    }

    /**
     * Overwrites destFile with the whole of sourceFile; both channels are closed even if the
     * transfer throws.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }
    	
        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }
}
