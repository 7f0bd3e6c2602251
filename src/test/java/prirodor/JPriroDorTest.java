/*
 * End-to-end tests of the trainer window. Ctrl presses and microphone claps become dots on its
 * rhythm viewer, closing the producer closes the microphone line, the Practice button replays the
 * last rhythm, and idle hits clear on a timer. Microphone input comes from a WAV file whose path
 * goes into the stubs.microphone property before the trainer is built. After each test,
 * closeTrainer closes the producer, disposes the window and clears the property. Results that
 * arrive on other threads are polled with waitUntil.
 */
package prirodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import org.junit.After;
import org.junit.Test;

public class JPriroDorTest {

    /**
     * Each test must assign this, because closeTrainer uses it after every test.
     */
    JPriroDor trainer;

    @After
    public void closeTrainer() {
        trainer.getHitProducer().close();
        trainer.dispose();
        System.clearProperty("stubs.microphone");
    }

    /** A 16-bit 11025 Hz WAV for the stand-in microphone: faint noise, claps at the given seconds. */
    static File wav(double seconds, double[] claps) throws IOException {
        // The file is 16-bit mono little-endian, two bytes per sample; for 3 seconds that is 33075
        // samples, or 66150 bytes.
        int rate = 11025;
        byte[] data = new byte[(int)(seconds * rate) * 2];
        // A fixed seed makes the same file on every run.
        Random random = new Random(1);
        for (int i = 0; i < data.length / 2; i++) {
            // The background noise is Gaussian with a standard deviation of 100.
            double v = random.nextGaussian() * 100;
            for (int c = 0; c < claps.length; c++) {
                int k = i - (int)(claps[c] * rate);
                // Each clap is 400 samples, about 36 ms, of random values up to ±25000 under an
                // envelope of e^(-k/60); at k = 60 the envelope is down to about 9200.
                if (k >= 0 && k < 400) v += (random.nextDouble() * 2 - 1) * 25000 * Math.exp(-k / 60.0);
            }
            // Clamping before the cast keeps a loud sum from wrapping around the short range.
            short s = (short)Math.max(-32767, Math.min(32767, v));
            // The low byte is written first, which matches bigEndian false in the AudioFormat
            // below.
            data[2 * i] = (byte)s;
            data[2 * i + 1] = (byte)(s >> 8);
        }
        File file = File.createTempFile("mike", ".wav");
        file.deleteOnExit();
        // The length is given in frames, so it is the byte count halved.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data),
                new AudioFormat(rate, 16, 1, true, false), data.length / 2), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /**
     * Polls every 20 ms and returns quietly on timeout, so callers must assert the outcome
     * themselves.
     */
    static void waitUntil(long timeoutMs, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds() && System.currentTimeMillis() < end) Thread.sleep(20);
    }
    interface Condition { boolean holds(); }
    static Condition cleared(final JRhythmViewer viewer) {
        return new Condition() {
            public boolean holds() { return viewer.getHitsCount() == 0; }
        };
    }

    /**
     * Assumes the trainer's producer is a MultiHitDetector whose first producer is the audio
     * detector; otherwise the casts throw ClassCastException.
     */
    AudioHitDetector audioDetector() {
        return (AudioHitDetector)((MultiHitDetector)trainer.getHitProducer()).producers.get(0);
    }

    @Test
    public void ctrlPressesBecomeDotsOnTheTrainersViewer() throws Exception {
        // Three seconds of noise with no claps, so only the Ctrl presses should make hits.
        System.setProperty("stubs.microphone", wav(3, new double[0]).getPath());
        trainer = new JPriroDor();
        assertEquals("Rhythm trainer", trainer.getTitle());
        assertEquals(new Dimension(700, 500), trainer.getSize());
        assertEquals("Practice", trainer.button.getText());
        trainer.setVisible(true);
        waitUntil(5000, new Condition() {
            public boolean holds() { return trainer.getHitProducer().isEnabled(); }
        });
        long base = System.currentTimeMillis();
        // These give intervals of 500, 500 and 250 ms; the viewer is expected to report a 500 ms
        // average and to match the last hit to the ratio 0.5.
        int[] at = { 0, 500, 1000, 1250 };
        for (int i = 0; i < at.length; i++)
            HitProducerTest.pressCtrl(trainer.button, base + at[i]);
        JRhythmViewer viewer = trainer.rhythmViewer;
        assertEquals(4, viewer.getHitsCount());
        assertEquals(500f, viewer.getAverageTimeInterval(), 0.01f);
        assertEquals(0.5f, JRhythmViewer.ratios[viewer.ratiomatches[3]], 0f);
        audioDetector().waitNoiseInitialized();
    }

    @Test
    public void clapsIntoTheMicrophoneBecomeDotsAfterTheNoiseWindow() throws Exception {
        // Five claps 400 ms apart, from 2 s to 3.6 s, in a 5-second file.
        System.setProperty("stubs.microphone", wav(5, new double[] { 2, 2.4, 2.8, 3.2, 3.6 }).getPath());
        trainer = new JPriroDor();
        trainer.getHitProducer().open();
        trainer.getHitProducer().setEnabled(true);
        final JRhythmViewer viewer = trainer.rhythmViewer;
        // The stubs line plays in real time, so this waits up to 10 s for all five dots.
        waitUntil(10000, new Condition() {
            public boolean holds() { return viewer.getHitsCount() == 5; }
        });
        assertEquals(5, viewer.getHitsCount());
        assertEquals(400f, viewer.getAverageTimeInterval(), 10f);
    }

    @Test
    public void closingTheProducerClosesTheMicrophoneLine() throws Exception {
        System.setProperty("stubs.microphone", wav(1, new double[0]).getPath());
        trainer = new JPriroDor();
        trainer.getHitProducer().open();
        // Keeps the line object itself, so the same object can be checked after close.
        TargetDataLine line = audioDetector().getMicrophone().line;
        assertTrue(line.isOpen());
        trainer.getHitProducer().close();
        assertFalse(line.isOpen());
        assertFalse(audioDetector().getMicrophone().isOpen());
    }

    static void play(JRhythmViewer viewer, int[] times) {
        // Feeds the viewer directly with a null source and the given times in milliseconds,
        // without going through any producer.
        for (int i = 0; i < times.length; i++) viewer.hitPerformed(new HitEvent(null, times[i]));
    }

    @Test
    public void practiceReplaysTheLastRhythm() throws Exception {
        trainer = new JPriroDor();
        JRhythmViewer viewer = trainer.rhythmViewer;
        Condition cleared = cleared(viewer);
        // Intervals of 500, 500, 250 and 250 ms are expected to become the ratio indices {0, 0, 0,
        // 1, 1}.
        play(viewer, new int[] { 0, 500, 1000, 1250, 1500 });
        trainer.button.doClick();
        assertTrue(viewer.practiceMode);
        assertArrayEquals(new int[] { 0, 0, 0, 1, 1 }, viewer.practiceRatios);
        assertEquals(0, viewer.getHitsCount());

        // The same rhythm shifted by 10000 ms must win, and the hits must then clear within 1 s.
        play(viewer, new int[] { 10000, 10500, 11000, 11250, 11500 });
        assertTrue(viewer.won);
        waitUntil(1000, cleared);
        assertEquals(0, viewer.getHitsCount());

        play(viewer, new int[] { 0, 500, 1100, 1350, 1600 });
        assertTrue(viewer.lost); // at the third hit: the average moved, the first interval is off
        // After a loss the three hits stay shown until the timer clears them, which also resets
        // lost while practice mode stays on.
        assertEquals(3, viewer.getHitsCount());
        waitUntil(3000, cleared);
        assertFalse(viewer.lost);
        assertTrue(viewer.practiceMode);

        // A second click leaves practice mode.
        trainer.button.doClick();
        assertFalse(viewer.practiceMode);
    }

    @Test
    public void hitsClearAfterTwoSecondsOrTwoAndAHalfIntervals() throws Exception {
        trainer = new JPriroDor();
        JRhythmViewer viewer = trainer.rhythmViewer;
        Condition cleared = cleared(viewer);
        // A single hit is expected to clear after about 2 s; the 1900–3000 ms window allows for
        // timer and polling delay.
        play(viewer, new int[] { 0 });
        long start = System.currentTimeMillis();
        waitUntil(4000, cleared);
        long idle = System.currentTimeMillis() - start;
        assertTrue("cleared after " + idle + " ms", viewer.getHitsCount() == 0 && idle >= 1900 && idle < 3000);

        // With one 400 ms interval, 2.5 intervals make 1000 ms, hence the 900–1800 ms window.
        play(viewer, new int[] { 0, 400 });
        start = System.currentTimeMillis();
        waitUntil(4000, cleared);
        idle = System.currentTimeMillis() - start;
        assertTrue("cleared after " + idle + " ms", viewer.getHitsCount() == 0 && idle >= 900 && idle < 1800);
    }
}
