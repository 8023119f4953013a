/*
 * Unit tests for Process's stress score, pitch, level and autocorrelation, checked against their
 * NativeLib counterparts, plus the FIR filter and the speech detector, mostly on a synthetic 25 ms
 * frame. They pin exact values at the edges: silence, empty or mismatched weight lists, output
 * arrays shorter than the input, and a detector settled on quiet frames.
 */
package com.talroza.liarliar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.*;

/** Process's scoring and the native members it relies on. */
@RunWith(RobolectricTestRunner.class)
public class ProcessTest {
    private final Process process = new Process();
    private final NativeLib nativeLib = new NativeLib();

    /** 25 ms at 8000 Hz of a loud 200 Hz voice with its harmonics. */
    private static short[] frame() {
        // 200 samples make one 25 ms frame at 8000 Hz; the 200 Hz fundamental repeats every 40
        // samples.
        short[] frame = new short[200];
        for (int i = 0; i < frame.length; i++) {
            double s = 0;
            for (int k = 1; k <= 5; k++)
                s += Math.sin(2 * Math.PI * k * 200 * i / 8000.0) / k;
            // The harmonic amplitudes sum to 1 + 1/2 + ... + 1/5, about 2.28, so samples stay
            // below 27400 and never wrap.
            frame[i] = (short) (12000 * s);
        }
        return frame;
    }

    @Test
    public void weightsGiveTheNetworksAnswerAndNoWeightsGiveFifty() {
        short[] frame = frame();
        // 15 inputs (every 14th of 200 samples), one hidden unit: 15 weights and a bias, then the
        // output's weight and bias.
        StringBuilder weights = new StringBuilder("0.5");
        for (int i = 1; i < 15; i++) weights.append(" 0");
        weights.append(" 0.1  2 -0.3");
        // frame[0] is 0, so hidden is tanh(0.1), about 0.0997, and the expected score is
        // (tanh(-0.1007) + 1) * 50, about 44.98.
        double hidden = Math.tanh(0.5 * frame[0] / 8000.0 + 0.1);
        double expected = (Math.tanh(2 * hidden - 0.3) + 1) * 50;
        assertEquals(expected, process.getStress(frame, 8000, weights.toString()), 1e-3);

        // An empty weight string gives the neutral 50.
        assertEquals(50, process.getStress(frame, 8000, ""), 0);
        // A list that fits no network is no network.
        assertEquals(50, process.getStress(frame, 8000, "1 2 3"), 0);
    }

    @Test
    public void nativePitchAndLevelAreProcesssOwn() {
        short[] frame = frame();
        // A 40-sample period at 8000 Hz is 200 Hz, inside the 82 to 1000 search range.
        assertEquals(200, process.getPitch(frame, 82, 1000, 8000, .1f, 5));
        assertEquals(process.getPitch(frame, 82, 1000, 8000, .1f, 5), nativeLib.getPitch(frame, 82, 1000, 8000, .1f, 5));
        short[] quiet = new short[200];
        assertEquals(0, nativeLib.getPitch(quiet, 82, 1000, 8000, .1f, 5));

        float[] f = new float[200];
        process.convert_speech_to_float(frame, f);
        assertEquals(process.get_SPL(f), nativeLib.getSPL(f), 1e-4);
        assertEquals(-100, nativeLib.getSPL(new float[200]), 0);
    }

    @Test
    public void convertFloatWritesNoMoreThanTheOutputHolds() {
        short[] in = new short[300];
        in[0] = 32767;
        in[199] = -16384;
        float[] out = new float[200];
        // Only the 200 slots of out are filled from the 300-sample input; scale 32767 maps 32767
        // to 1 and -16384 to about -0.5.
        nativeLib.convertFloat(in, out, (short) 32767, 0);
        assertEquals(1f, out[0], 1e-6);
        assertEquals(-0.5f, out[199], 1e-4);
    }

    @Test
    public void silenceIsCalmAndAVoiceIsScored() {
        float[] silence = new float[200];
        // The largest area: no stress in it.
        assertEquals(200, nativeLib.getStress(silence, (short) 10, (short) 10, (short) 8000, (short) 9), 0);
        assertEquals(0, process.getStress(new short[200], 8000), 0);

        float[] f = new float[200];
        process.convert_speech_to_float(frame(), f);
        float area = nativeLib.getStress(f, (short) 10, (short) 10, (short) 8000, (short) 9);
        // A voiced frame must land between 73 and silence's 200.
        assertTrue("area " + area, area > 73 && area < 200);
        float stress = process.getStress(frame(), 8000);
        assertTrue(stress >= 0 && stress <= 100);
    }

    @Test
    public void firFiltersConsecutiveBuffersAsOneStream() {
        double[] coefs = {0.5, 0.3, 0.2};
        FIR bySample = new FIR(coefs), byBuffer = new FIR(coefs);
        float[] first = {1, 2, 3, 4}, second = {5, 6, 7, 8, 9, 10};
        float[] expected = new float[10];
        // Reference: the same 1..10 stream filtered one sample at a time.
        for (int i = 0; i < 10; i++)
            expected[i] = bySample.getOutputSample(i + 1);
        // getOutput filters in place, and the second call must continue from the first call's
        // history, not from zeros.
        byBuffer.getOutput(first);
        byBuffer.getOutput(second);
        assertArrayEquals(Arrays.copyOfRange(expected, 0, 4), first, 1e-5f);
        assertArrayEquals(Arrays.copyOfRange(expected, 4, 10), second, 1e-5f);
    }

    @Test
    public void shortAutoCorrelationKeepsItsShapeForLoudAndQuietVoices() {
        short[] loud = frame();
        // Output is scaled so that lag 0 is 32767.
        process.autoCorrelation(loud);
        assertEquals(32767, loud[0]);
        // One period (40 samples) on it correlates, half a period on it opposes.
        assertEquals(0.8 * 32767, loud[40], 0.05 * 32767);
        assertTrue(loud[20] < 0);

        short[] quiet = new short[200];
        // Taken about its mean of 0.5, the pattern 1,0,1,0 is plus or minus 0.5, so lag 1 has 199
        // products of -0.25 against 200 of +0.25 at lag 0, giving -199/200.
        for (int i = 0; i < 200; i += 2) quiet[i] = 1;
        process.autoCorrelation(quiet);
        assertEquals(32767, quiet[0]);
        assertEquals(-32767 * 199 / 200, quiet[1], 2);
    }

    @Test
    public void risingEnergyStartsSpeechThroughTheEdgeFilter() {
        // Twenty quiet frames settle the detector at a level of -100. The frame itself is null, so
        // only the level counts.
        for (int i = 0; i < 20; i++)
            assertFalse(process.detect_speech(null, -100));
        // Still below zero, so only the rise tells of speech.
        assertTrue(process.detect_speech(null, -1));
    }
}
