/*
 * Checks the viewer's ratio matching and interval averaging on hand-fed hit times, and that
 * clearHitEvents waits while another thread holds the viewer's monitor. played() builds a fresh
 * viewer and feeds it through JPriroDorTest.play.
 */
package prirodor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JRhythmViewerTest {

    static JRhythmViewer played(int[] times) {
        JRhythmViewer viewer = new JRhythmViewer();
        JPriroDorTest.play(viewer, times);
        return viewer;
    }

    @Test
    public void theNearestRatioWins() {
        // 300 ms against an average near 500: 0.6 lies nearer 2/3 than 1/2
        JRhythmViewer viewer = played(new int[] { 0, 500, 1000, 1500, 1800 });
        assertEquals(2 / 3f, JRhythmViewer.ratios[viewer.ratiomatches[4]], 0f);
    }

    @Test
    public void anIntervalOneAndAHalfTimesOffIsLeftOutOfTheAverage() {
        // 1500 ms is 1.5 times its nearest ratio, 2, of 500 ms; 1400 ms is 1.4 times off
        assertEquals(500f, played(new int[] { 0, 500, 1000, 1500, 3000 }).getAverageTimeInterval(), 0f);
        // The intervals here are 500, 500, 500 and 1400 ms; the 1400 ms one is kept, and the
        // expected average becomes 580.
        assertEquals(580f, played(new int[] { 0, 500, 1000, 1500, 2900 }).getAverageTimeInterval(), 0.01f);
    }

    @Test
    public void aResetWaitsForAPaintOrATapUnderWay() throws Exception {
        final JRhythmViewer viewer = played(new int[] { 0, 500 });
        Thread reset = new Thread() {
            public void run() { viewer.clearHitEvents(); }
        };
        synchronized (viewer) { // as paint and addHitEvent hold it
            reset.start();
            // The reset thread gets 200 ms but must still be blocked on the monitor, so both hits
            // remain.
            reset.join(200);
            assertEquals(2, viewer.getHitsCount());
        }
        // Once the monitor is released, the reset runs and empties the viewer.
        reset.join();
        assertEquals(0, viewer.getHitsCount());
    }
}
