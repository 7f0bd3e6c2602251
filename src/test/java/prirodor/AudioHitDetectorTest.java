/*
 * Checks that the audio detector reports the same hit times in milliseconds whatever block size
 * its byte samples arrive in. It also checks that a quiet burst is dropped and a burst split by a
 * block boundary gives one hit. clicks() builds the signals, and detect() runs each one through a
 * fresh detector and collects every reported HitEvent time.
 */
package prirodor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AudioHitDetectorTest {

    /** Clicks: 100-sample bursts of alternating sign, amplitude falling from the given one. */
    static byte[] clicks(int length, int amplitude, int[] at) {
        // Each burst writes 100 bytes from its start index, so each start must be at most length -
        // 100. With amplitude 100 a burst runs 100, -99, 98, … down to -1; with amplitude 15 it
        // runs 15, -14, …, 1 and is zero from k = 15 on.
        byte[] signal = new byte[length];
        for (int c = 0; c < at.length; c++)
            for (int k = 0; k < 100; k++)
                signal[at[c] + k] = (byte)((k % 2 == 0 ? 1 : -1) * Math.max(0, amplitude - k));
        return signal;
    }

    /** Hit times (ms) found in the signal fed in blocks of blockSize at 10000 Hz. */
    static List detect(byte[] signal, int blockSize) {
        AudioHitDetector detector = new AudioHitDetector(null);
        final List times = new ArrayList();
        detector.addHitListener(new HitListener() {
            public void hitPerformed(HitEvent e) {
                times.add(Integer.valueOf(e.getTime()));
            }
        });
        // The listener and noise level are set before startProcessing, at 10000 Hz, where one
        // sample is 0.1 ms.
        detector.setNoiseLevel(0.5f, 2);
        detector.startProcessing(10000);
        // copyOfRange pads with zeros past the end, but 500 and 10000 both divide the 10000-byte
        // signals, so no block is padded.
        for (int i = 0; i < signal.length; i += blockSize)
            detector.process(Arrays.copyOfRange(signal, i, i + blockSize));
        return times;
    }

    @Test
    public void hitTimesDoNotDependOnTheBlockSize() {
        byte[] signal = clicks(10000, 100, new int[] { 1000, 1500, 5000, 5400, 9000 });
        // A click starting at sample 1000 begins at 100 ms, and its hit is expected at 102 ms; the
        // same 2 ms offset holds for every click.
        List expected = Arrays.asList(new Integer[] { 102, 152, 502, 542, 902 });
        assertEquals(expected, detect(signal, 500));
        assertEquals(expected, detect(signal, 10000));
    }

    @Test
    public void aQuietHitIsDroppedAndAHitAcrossTwoBlocksIsOne() {
        // With 500-byte blocks this loud burst covers samples 2950–3049, which straddles the block
        // boundary at 3000.
        byte[] signal = clicks(10000, 100, new int[] { 2950 });
        // The amplitude-15 burst at sample 1000 is the quiet one that should give no hit.
        System.arraycopy(clicks(100, 15, new int[] { 0 }), 0, signal, 1000, 100);
        List expected = detect(signal, 10000);
        assertEquals(1, expected.size());
        assertEquals(expected, detect(signal, 500));
    }
}
