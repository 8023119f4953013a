/*
 * Robolectric tests of the main screen. They check the layout and initial button state, the ad
 * banner and its failure path, the help menu, recording a synthetic voice through Start's
 * microphone, analysis, the verdict bands, and play and pause. Each test starts a visible LiarLiar
 * and idles the main looper so the pre-draw init and posted handler messages run. Recording tests
 * go through Start.record, which returns only once Analyze is enabled, so the activity's arrays
 * are complete before they are read.
 */
package com.talroza.liarliar;

import android.content.Intent;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Ration;
import com.smaato.SOMA.ErrorCode;
import com.smaato.SOMA.SOMABanner;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalActivity;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Speaker.class)
public class LiarLiarTest {
    private LiarLiar app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(LiarLiar.class).create().start().resume().visible().get();
        Start.idle();
    }

    /** Half a second of silence, two seconds of a voice whose pitch and loudness change, silence. */
    static short[] voice() {
        // Three seconds at 8000 Hz; samples 4000 to 19999, from 0.5 s to 2.5 s, hold the voice.
        short[] pcm = new short[8000 * 3];
        double phase = 0;
        for (int i = 4000; i < 20000; i++) {
            double t = (i - 4000) / 8000.0;
            // Accumulating the phase keeps the wave continuous while its pitch sweeps between 60
            // and 180 Hz, at 0.7 Hz.
            phase += 2 * Math.PI * (120 + 60 * Math.sin(2 * Math.PI * 0.7 * t)) / 8000;
            // The level swings between 0.05 and 0.25, at 1.3 Hz.
            double level = 0.15 + 0.1 * Math.sin(2 * Math.PI * 1.3 * t), s = 0;
            for (int k = 1; k <= 10; k++)
                s += Math.sin(k * phase) / k;
            // The ten harmonics sum to at most 1 + 1/2 + ... + 1/10, about 2.93, so |s|/2 is at
            // most 1.47 and at level 0.25 a sample stays under 0.37 of full scale.
            pcm[i] = (short) (level * 32767 * s / 2);
        }
        return pcm;
    }

    private void record() throws InterruptedException {
        // Speed 4 feeds the microphone four times faster than real time, so the 3 s clip takes
        // about 0.75 s.
        Start.record(app, new Start.Mic(voice(), 8000, 4));
    }

    @Test
    public void mainScreenShowsGaugeScopeButtonsAndBanner() {
        assertTrue(app.findViewById(R.id.display) instanceof StressView);
        assertTrue(app.findViewById(R.id.scope) instanceof Scope);
        assertTrue(app.findViewById(R.id.resulttext) instanceof TextView);
        assertEquals("Record", ((Button) app.findViewById(R.id.record_button)).getText().toString());
        assertTrue(app.findViewById(R.id.pause_button).isEnabled());
        // Nothing to play or chart yet.
        assertFalse(app.findViewById(R.id.play_button).isEnabled());
        assertFalse(app.findViewById(R.id.analyze_button).isEnabled());
        // init() ran before the first draw: the gauge has its needles.
        assertNotNull(ReflectionHelpers.getField(app.findViewById(R.id.display), "handPath"));

        AdWhirlLayout ad = adLayout();
        // The banner sits in a FrameLayout, the first child of the AdWhirl layout.
        FrameLayout frame = (FrameLayout) ad.getChildAt(0);
        assertTrue(frame.getChildAt(0) instanceof SOMABanner);
    }

    private AdWhirlLayout adLayout() {
        LinearLayout root = (LinearLayout) app.findViewById(R.id.layout_root);
        // onCreate adds the AdWhirl layout as the last child of layout_root.
        return (AdWhirlLayout) root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void failedBannerRollsTheLayoutOver() {
        AdWhirlLayout ad = adLayout();
        SmaatoAdapter adapter = new SmaatoAdapter(ad, new Ration(), 0, 0);
        adapter.handle();
        // Reports a failure directly instead of waiting for an answer from the network.
        adapter.onFailedToReceiveAd(adapter.adView, ErrorCode.NO_AD_AVAILABLE);
        assertEquals(0, ad.getChildCount());
        // The adapter stopped listening: the answer to its load no longer shows a banner.
        Start.idle();
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void helpMenuOpensHelpAndOkClosesIt() {
        // Item id 1 is MENU_HELP.
        app.onOptionsItemSelected(new RoboMenuItem(1));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CHelp.class.getName(), intent.getComponent().getClassName());

        CHelp help = Robolectric.buildActivity(CHelp.class, intent).create().start().resume().visible().get();
        TextView text = (TextView) help.findViewById(R.id.helpview);
        assertEquals(help.getString(R.string.help), text.getText().toString());
        help.findViewById(R.id.helpOK).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void recordScoresTheVoiceAndNotTheSilence() throws Exception {
        record();
        float[] stress = app.frameStress;
        // 0.5 s of silence on each side at 40 frames a second.
        for (int i = 0; i < 20; i++)
            assertEquals(0, stress[i], 0);
        // Frames from 120 (3 s) on come from the microphone's trailing silence before Stop. The
        // frames around the voice's start and its end at frame 100 are left unchecked.
        for (int i = 120; i < stress.length; i++)
            assertEquals("frame " + i, 0, stress[i], 0);
        float min = 100, max = 0;
        // Inside the voice, every score must be in 0..100 and the scores must spread by more than
        // 20.
        for (int i = 25; i < 115; i++) {
            assertTrue(stress[i] >= 0 && stress[i] <= 100);
            min = Math.min(min, stress[i]);
            max = Math.max(max, stress[i]);
        }
        assertTrue("varies: " + min + ".." + max, min < 100 && max > 0 && max - min > 20);

        // The scope has the recording, and columns in the voice take its stress.
        Scope scope = (Scope) app.findViewById(R.id.scope);
        float[] columns = ReflectionHelpers.getField(scope, "stress_data");
        assertEquals(scope.getWidth(), columns.length);
        // Column width/2 falls mid-recording, inside the voice.
        assertTrue(columns[scope.getWidth() / 2] > 0);
        float[] trace = ReflectionHelpers.getField(scope, "total_data");
        // Two separate points of the stored trace must differ, showing that the samples reached
        // Scope.
        assertNotEquals(trace[1], trace[scope.getWidth() * 2 + 1]);
        assertEquals("Record", ((Button) app.findViewById(R.id.record_button)).getText().toString());
    }

    @Test
    public void recorderReadsMoreThanAFrameInOneCall() throws InterruptedException {
        short[] pcm = new short[1000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (i + 1);
        // A ramp from 1 to 1000, so a skipped or unfilled slot would show; speed 100 keeps the
        // simulated wait short.
        Start.Mic mic = new Start.Mic(pcm, 8000, 100);
        ShadowAudioRecord.setSourceProvider(r -> mic);
        Recorder recorder = new Recorder(MediaRecorder.AudioSource.MIC, 8000, false);
        recorder.recordInstance.startRecording();
        short[] buf = new short[pcm.length];
        // On a daemon thread with a 5 s join, a read that never returns fails the test instead of
        // hanging it.
        Thread reader = new Thread(() -> recorder.record(buf, 0, buf.length));
        reader.setDaemon(true);
        reader.start();
        reader.join(5000);
        assertFalse("record() still reading", reader.isAlive());
        assertArrayEquals(pcm, buf);
        recorder.close();
    }

    @Test
    public void analyzeChartsTheRecordingAndGivesAVerdict() throws Exception {
        record();
        app.findViewById(R.id.analyze_button).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GraphicalActivity.class.getName(), intent.getComponent().getClassName());
        XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) intent.getSerializableExtra(ChartFactory.DATASET);
        // Three series, each with one point per frame.
        assertEquals(3, dataset.series.size());
        for (int i = 0; i < 3; i++)
            assertEquals(app.frameStress.length, dataset.series.get(i).getItemCount());
        String verdict = ((TextView) app.findViewById(R.id.resulttext)).getText().toString();
        // The verdict shown must be the one for the mean stress of voiced frames.
        assertEquals(app.getString(LiarLiar.verdict(app.meanSpeechStress())), verdict);
        Robolectric.buildActivity(GraphicalActivity.class, intent).create().start().resume().visible();
    }

    @Test
    public void verdictFollowsTheScopeBands() {
        assertEquals(R.string.green_result, LiarLiar.verdict(0));
        assertEquals(R.string.green_result, LiarLiar.verdict(39.9f));
        // 40 is yellow: green ends below 40 and the yellow floor is 39.
        assertEquals(R.string.yellow_result, LiarLiar.verdict(40));
        assertEquals(R.string.yellow_result, LiarLiar.verdict(69.9f));
        assertEquals(R.string.red_result, LiarLiar.verdict(70));
        assertEquals(R.string.red_result, LiarLiar.verdict(100));
    }

    @Test
    public void playMovesTheCursorAndPauseHoldsIt() throws Exception {
        record();
        Scope scope = (Scope) app.findViewById(R.id.scope);
        Start.Speaker.written = 0;
        // 0.01 ms per sample makes a 200-sample write sleep 2 ms, slow enough to pause
        // mid-recording.
        Start.Speaker.msPerSample = 0.01f;
        View play = app.findViewById(R.id.play_button);
        play.performClick();
        int cursor = 0;
        // The cursor must never move back while the first third of the samples plays.
        while (Start.Speaker.written < app.samples.length / 3) {
            Thread.sleep(5);
            Start.idle();
            int now = ReflectionHelpers.getField(scope, "curPos");
            assertTrue(now >= cursor);
            cursor = now;
        }
        app.findViewById(R.id.pause_button).performClick();
        // Play is re-enabled only when playback() returns, so this waits for the thread to end.
        waitFor(play);
        int paused = ReflectionHelpers.getField(scope, "curPos");
        assertTrue(paused > 0 && paused < scope.getWidth());
        assertTrue(Start.Speaker.written < app.samples.length);

        play.performClick();
        waitFor(play);
        // Playback went on from where it stopped, to the end, and hid the cursor.
        assertEquals(app.samples.length, Start.Speaker.written);
        assertEquals(0, (int) ReflectionHelpers.getField(scope, "curPos"));
    }

    private static void waitFor(View view) throws InterruptedException {
        // Idling runs the posted task that re-enables the view.
        while (!view.isEnabled()) {
            Thread.sleep(5);
            Start.idle();
        }
    }
}
