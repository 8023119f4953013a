/*
 * Drives the main screen. Record starts a worker thread that reads 25 ms microphone frames, scores
 * the voiced ones with Process and sends each score to StressView. On Stop, that thread packs the
 * frames into the shared arrays below and sends Scope a summary for each column. Play starts a
 * second worker that streams those samples to an AudioTrack from playPos and moves Scope's cursor;
 * Pause stops it there, so the next Play resumes. Analyze charts each frame's stress and peak and
 * shows a verdict from the mean stress of voiced frames. The UI thread stops either worker by
 * clearing the volatile flag that worker polls.
 */
package com.talroza.liarliar;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Ration;
import com.talroza.liarliar.chart.CLineChart;

import java.util.ArrayList;

/**
 * Main screen: the stress gauge, the scope, the Record, Play, Pause and Analyze buttons and the ad
 * banner. Recording and playback run on worker threads that reach the views through their
 * handlers.
 */
public class LiarLiar extends Activity implements View.OnClickListener {

    // Stress bands: green under 40, yellow from 40 to under 70, red from 70. Scope tests green
    // first, so a yellow floor just under the green ceiling leaves no gap at 40.
    public static float green_stress_ceiling = 40;
    /**
     * verdict tests green first, so 39.5 is green even though it is also above this floor, and 40
     * is yellow.
     */
    public static float yellow_stress_floor = 39;
    public static float yellow_stress_ceiling = 70;

    // The real ad ids are unknown.
    private static final int PUBLISHER_ID = 0;
    private static final int AD_SPACE_ID = 0;
    private static final int MENU_HELP = 1;
    /**
     * What Scope's handler receives: DATAMSG carries the column arrays in its Bundle, and
     * CURSORMSG carries the cursor column in arg1.
     */
    private static final int DATAMSG = 51;
    private static final int CURSORMSG = 52;

    private StressView stressView;
    private Scope scope;
    private Button recordButton, playButton, pauseButton, analyzeButton;
    private TextView resultText;
    private CharSequence recordLabel;

    /**
     * Written by the UI thread and read by a worker loop on each pass, hence volatile; clearing a
     * flag ends its loop after the current frame.
     */
    private volatile boolean recording = false;
    private volatile boolean playing = false;

    // The kept recording: its samples and, for each 25 ms frame, its stress, its peak in 0..1
    // and whether the voice detector heard speech.
    volatile short[] samples;
    volatile float[] frameStress, framePeak;
    volatile boolean[] frameSpeech;
    volatile int sampleRate;
    /**
     * Next sample to play. It is kept on Pause so Play resumes there, and it is reset to 0 at the
     * end of the recording and by a new Record.
     */
    private volatile int playPos = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        stressView = (StressView) findViewById(R.id.display);
        scope = (Scope) findViewById(R.id.scope);
        resultText = (TextView) findViewById(R.id.resulttext);
        recordButton = (Button) findViewById(R.id.record_button);
        playButton = (Button) findViewById(R.id.play_button);
        pauseButton = (Button) findViewById(R.id.pause_button);
        analyzeButton = (Button) findViewById(R.id.analyze_button);
        recordLabel = recordButton.getText();
        for (Button b : new Button[] {recordButton, playButton, pauseButton, analyzeButton})
            b.setOnClickListener(this);
        // Nothing to play or chart until a recording exists.
        playButton.setEnabled(false);
        analyzeButton.setEnabled(false);

        // The views' sizes are known only after layout, and StressView draws the paths init makes.
        stressView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                stressView.getViewTreeObserver().removeOnPreDrawListener(this);
                stressView.init();
                scope.init();
                return true;
            }
        });

        // The banner is added last to layout_root, below the screen's own views.
        AdWhirlLayout adLayout = new AdWhirlLayout(this);
        ((LinearLayout) findViewById(R.id.layout_root)).addView(adLayout,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new SmaatoAdapter(adLayout, new Ration(), PUBLISHER_ID, AD_SPACE_ID).handle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_HELP, 0, "Help");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_HELP) {
            startActivity(new Intent(this, CHelp.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.record_button:
            // Stop only clears the flag. record() notices after its current read returns, then
            // restores the label and enables Play and Analyze.
            if (recording) {
                recording = false;
            } else {
                startRecording();
            }
            break;
        case R.id.play_button:
            // Play stays disabled until playback() ends and re-enables it.
            playing = true;
            playButton.setEnabled(false);
            new Thread(new Runnable() {
                public void run() {
                    playback();
                }
            }).start();
            break;
        case R.id.pause_button:
            playing = false;
            break;
        case R.id.analyze_button:
            // Reads the arrays that record() published; the button is enabled only after they are
            // set.
            CLineChart chart = new CLineChart();
            chart.setData(frameStress, framePeak);
            resultText.setText(verdict(meanSpeechStress()));
            startActivity(chart.execute(this));
            break;
        }
    }

    private void startRecording() {
        // Stops any playback in progress and rewinds, since the recording it plays is about to be
        // replaced.
        playing = false;
        playPos = 0;
        recording = true;
        recordButton.setText(R.string.stop);
        playButton.setEnabled(false);
        analyzeButton.setEnabled(false);
        resultText.setText("");
        stressView.resetStress();
        new Thread(new Runnable() {
            public void run() {
                record();
            }
        }).start();
    }

    /** Runs on the worker thread until Stop: scores each 25 ms frame and keeps the recording. */
    private void record() {
        Recorder recorder = new Recorder(MediaRecorder.AudioSource.MIC, 8000, false);
        recorder.myLiarLiar = this;
        recorder.recordInstance.startRecording();
        final int rate = recorder.getSampleRate();
        // Samples per 25 ms frame: at 8000 Hz, 8000 / 40 = 200.
        final int frameLen = rate / 40;
        Process process = new Process();
        ArrayList<short[]> frames = new ArrayList<short[]>();
        ArrayList<Float> stresses = new ArrayList<Float>();
        ArrayList<Boolean> speech = new ArrayList<Boolean>();
        float[] f_frame = new float[frameLen];

        while (recording) {
            // A fresh array each pass because the list keeps it; f_frame is only scratch for the
            // detector and is reused.
            short[] frame = new short[frameLen];
            recorder.record(frame, 0, frameLen);
            process.convert_speech_to_float(frame, f_frame);
            boolean voiced = process.detect_speech(f_frame, process.get_SPL(f_frame));
            // Unvoiced frames score 0 without running the stress estimate.
            float stress = voiced ? process.getStress(frame, rate) : 0;
            // The gauge gets the score truncated to an int in arg1, so 57.8 arrives as 57.
            Message.obtain(stressView.handler, 0, (int) stress, 0).sendToTarget();
            frames.add(frame);
            stresses.add(stress);
            speech.add(voiced);
        }
        recorder.close();

        int count = frames.size();
        // Every frame holds exactly frameLen samples, so frame i starts at i * frameLen in the
        // joined buffer.
        short[] pcm = new short[count * frameLen];
        float[] stress = new float[count], peak = new float[count];
        boolean[] voiced = new boolean[count];
        for (int i = 0; i < count; i++) {
            short[] frame = frames.get(i);
            System.arraycopy(frame, 0, pcm, i * frameLen, frameLen);
            for (short s : frame)
                peak[i] = Math.max(peak[i], Math.abs(s / 32767f));
            stress[i] = stresses.get(i);
            voiced[i] = speech.get(i);
        }
        // These are set before the runnable below enables Play and Analyze, so those buttons'
        // handlers read the finished arrays.
        sampleRate = rate;
        frameStress = stress;
        framePeak = peak;
        frameSpeech = voiced;
        samples = pcm;
        showOnScope(pcm, stress, frameLen);

        runOnUiThread(new Runnable() {
            public void run() {
                recordButton.setText(recordLabel);
                // If Stop came before any frame was read, the arrays are empty and both buttons
                // stay disabled.
                boolean any = frameStress.length > 0;
                playButton.setEnabled(any);
                analyzeButton.setEnabled(any);
            }
        });
    }

    /** Sends Scope one sample a column, the loudest of its span, and the stress of its frame. */
    private void showOnScope(short[] pcm, float[] stress, int frameLen) {
        int width = scope.getWidth();
        float[] data = new float[width];
        float[] columnStress = new float[width];
        // Column x covers samples [x*n/w, (x+1)*n/w), so 24000 samples on 300 columns give 80
        // each. The long product keeps x*n from overflowing. With fewer samples than columns, the
        // max still gives each column one sample, and with no samples every column stays 0.
        for (int x = 0; pcm.length > 0 && x < width; x++) {
            int start = (int) ((long) x * pcm.length / width);
            int end = Math.max(start + 1, (int) ((long) (x + 1) * pcm.length / width));
            for (int i = start; i < end; i++)
                if (Math.abs(pcm[i]) > Math.abs(data[x] * 32767)) data[x] = pcm[i] / 32767f;
            // Each column takes the stress of the frame holding its first sample; a start of 4040
            // with 200-sample frames reads frame 20.
            columnStress[x] = stress[start / frameLen];
        }
        Bundle bundle = new Bundle();
        bundle.putFloatArray("data", data);
        bundle.putFloatArray("stress", columnStress);
        Message msg = Message.obtain(scope.handler, DATAMSG);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /** Runs on the worker thread: plays the recording from playPos until its end or Pause. */
    private void playback() {
        short[] pcm = samples;
        int frameLen = sampleRate / 40;
        // The buffer size is in bytes: the device minimum, or one frame of 16-bit samples
        // (frameLen * 2) if that is larger.
        int bufSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT), frameLen * 2);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
        track.play();
        int width = scope.getWidth();
        while (playing && playPos < pcm.length) {
            // The last write may be shorter than a frame.
            int n = Math.min(frameLen, pcm.length - playPos);
            track.write(pcm, playPos, n);
            playPos += n;
            // The cursor column scales playPos to the width: 12000 of 24000 samples on 300 columns
            // gives 150.
            Message.obtain(scope.handler, CURSORMSG, (int) ((long) playPos * width / pcm.length), 0).sendToTarget();
        }
        // Only a run that reached the end rewinds and parks the cursor at 0; after Pause, playPos
        // and the cursor stay where they were.
        if (playPos >= pcm.length) {
            playPos = 0;
            Message.obtain(scope.handler, CURSORMSG, 0, 0).sendToTarget();
        }
        track.stop();
        track.release();
        playing = false;
        runOnUiThread(new Runnable() {
            public void run() {
                // Play is re-enabled only when no new recording is under way; record() enables it
                // itself when it finishes.
                playButton.setEnabled(!recording);
            }
        });
    }

    /**
     * Mean stress over voiced frames only, or 0 when none were voiced. Stresses 0, 50 and 70 with
     * only the last two voiced give 60. Expects frameStress and frameSpeech to be set and of equal
     * length.
     */
    float meanSpeechStress() {
        float sum = 0;
        int count = 0;
        for (int i = 0; i < frameStress.length; i++) {
            if (frameSpeech[i]) {
                sum += frameStress[i];
                count++;
            }
        }
        return count == 0 ? 0 : sum / count;
    }

    /** The verdict's string for a stress value, by the rule that Scope colours its columns with. */
    static int verdict(float stress) {
        // Green below 40. Yellow above 39 and below 70, which in effect means from 40, since green
        // was already tested. Everything else, 70 and over, is red.
        if (stress < green_stress_ceiling)
            return R.string.green_result;
        if (stress > yellow_stress_floor && stress < yellow_stress_ceiling)
            return R.string.yellow_result;
        return R.string.red_result;
    }
}
