package com.talroza.liarliar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.media.AudioTrack;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -q test -Dtest=Start -Dmic=speech.wav): starts LiarLiar as a phone
 * would, with Robolectric's microphone fed from the 16-bit mono PCM WAV file that -Dmic names
 * (silence without one), prints the texts on screen and saves target/start.png. With -Dmic it
 * presses Record, lets the file play into the microphone at its own pace, presses Stop and prints
 * the stress the gauge was sent each quarter second; -Dthen=analyze or -Dthen=play then presses
 * that button and saves target/analyze.png or target/play.png (mid-replay).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.Speaker.class)
public class Start {

    /** A microphone that gives a recording's samples as fast as the given speed, then silence. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        final short[] pcm;
        final int rate;
        final float speed;
        volatile int pos = 0;

        Mic(short[] pcm, int rate, float speed) {
            this.pcm = pcm;
            this.rate = rate;
            this.speed = speed;
        }

        @Override
        public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
            // Past the end of the recording the microphone gives zeros, so recording goes on in
            // silence until Stop.
            for (int i = 0; i < size; i++)
                buf[offset + i] = pos + i < pcm.length ? pcm[pos + i] : 0;
            // pos advances by the full size even past the end, which is what done() checks.
            pos += size;
            try {
                // Sleeps the reading's playing time divided by speed. For example, 200 samples at
                // 8000 Hz take 25 ms at speed 1, 6 ms at speed 4.
                Thread.sleep((long) (1000f * size / rate / speed));
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
            }
            return size;
        }

        boolean done() {
            return pos >= pcm.length;
        }
    }

    /** A speaker that takes the given time to play each write, and counts the samples. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        static volatile int written = 0;
        static volatile float msPerSample = 0;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            written += size;
            try {
                // With msPerSample at 0, writes return at once.
                Thread.sleep((long) (size * msPerSample));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    static void idle() {
        // Runs the main-looper tasks that worker threads queued: handler messages and
        // runOnUiThread posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what the microphone gives: presses Record, waits for the end of it, presses Stop. */
    static void record(LiarLiar app, Mic mic) throws InterruptedException {
        // Every AudioRecord created after this call reads from this microphone.
        ShadowAudioRecord.setSourceProvider(r -> mic);
        app.findViewById(R.id.record_button).performClick();
        // Stop is pressed only once the whole recording has been read.
        while (!mic.done()) {
            Thread.sleep(20);
            idle();
        }
        app.findViewById(R.id.record_button).performClick();
        // Analyze is enabled when record finishes, provided at least one frame was kept.
        while (!app.findViewById(R.id.analyze_button).isEnabled()) {
            Thread.sleep(20);
            idle();
        }
    }

    static short[] wav(String name) throws IOException {
        // With no file the microphone stays silent and start skips recording.
        if (name == null) return new short[0];
        File file = new File(name);
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        // Skips the chunks before "data"; samples are little-endian.
        int at = 12;
        while (!new String(bytes, at, 4, "US-ASCII").equals("data"))
            at += 8 + (bytes[at + 4] & 0xff | (bytes[at + 5] & 0xff) << 8 | (bytes[at + 6] & 0xff) << 16);
        // Everything after the data chunk header is read as 2-byte samples.
        short[] pcm = new short[(bytes.length - at - 8) / 2];
        // The low byte is masked and the high byte is sign-extended, giving a signed 16-bit
        // sample.
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (short) (bytes[at + 8 + 2 * i] & 0xff | bytes[at + 9 + 2 * i] << 8);
        return pcm;
    }

    static void png(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view needs a size from layout, so the activity must be visible first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name);
    }

    static void printTexts(View view) {
        if (view instanceof TextView)
            System.out.println(view.getClass().getSimpleName() + (view.isEnabled() ? "" : " (disabled)")
                    + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        LiarLiar app = Robolectric.buildActivity(LiarLiar.class).create().start().resume().visible().get();
        idle();
        short[] pcm = wav(System.getProperty("mic"));
        if (pcm.length > 0) {
            record(app, new Mic(pcm, 8000, 1));
            // Groups of 10 frames are 0.25 s. Each line prints the group's highest stress.
            for (int i = 0; i < app.frameStress.length; i += 10) {
                float max = 0;
                for (int j = i; j < Math.min(i + 10, app.frameStress.length); j++)
                    max = Math.max(max, app.frameStress[j]);
                System.out.printf("%5.2f s  stress %3d%n", i / 40f, (int) max);
            }
        }
        printTexts(app.getWindow().getDecorView());
        png(app, "start.png");

        String then = System.getProperty("then", "");
        if (then.equals("analyze")) {
            app.findViewById(R.id.analyze_button).performClick();
            idle();
            printTexts(app.getWindow().getDecorView());
            Activity chart = Robolectric.buildActivity(org.achartengine.GraphicalActivity.class,
                    shadowOf(app).getNextStartedActivity()).create().start().resume().visible().get();
            idle();
            png(chart, "analyze.png");
        } else if (then.equals("play")) {
            // 1000 / 8000 ms a sample plays at real time for 8000 Hz.
            Speaker.msPerSample = 1000f / 8000;
            app.findViewById(R.id.play_button).performClick();
            // Sleeps half the recording's length, so the screenshot falls midway through the
            // replay.
            Thread.sleep(pcm.length * 1000L / 8000 / 2);
            idle();
            png(app, "play.png");
        }
    }
}
