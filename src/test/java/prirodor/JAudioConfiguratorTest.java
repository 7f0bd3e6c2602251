/*
 * Feeds synthetic clicks into the configurator's own detector and checks what one hit shows. The
 * volume bar must show the hit's velocity both as its text and as its value. The sample viewer
 * must hold the click's raw bytes. A second hit, longer than the history buffers, checks that the
 * kept sample is cut to MAX_HISTORY_SIZE.
 */
package prirodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.Test;

public class JAudioConfiguratorTest {

    @Test
    public void aHitShowsItsSignalAndVolume() {
        JAudioConfigurator configurator = new JAudioConfigurator();
        AudioHitDetector detector = configurator.detector;
        List hits = HitProducerTest.hits;
        hits.clear();
        detector.addHitListener(HitProducerTest.recorder);
        // The same noise setting and 10000 Hz rate as AudioHitDetectorTest, so one click at sample
        // 500 gives exactly one hit.
        detector.setNoiseLevel(0.5f, 2);
        detector.startProcessing(10000);
        detector.process(AudioHitDetectorTest.clicks(2000, 100, new int[] { 500 }));
        assertEquals(1, hits.size());
        int volume = ((HitEvent)hits.get(0)).getVelocity();
        assertEquals("Volume = " + volume, configurator.volumeBar.getString());
        assertEquals(volume, configurator.volumeBar.getValue());
        AudioHitSample sample = configurator.sampleviewer.sample;
        assertNotNull(sample);
        int loudest = 0;
        // The loudest byte is the first of the burst, which equals the click amplitude, 100.
        for (int i = 0; i < sample.size; i++) loudest = Math.max(loudest, sample.raw[i]);
        assertEquals(100, loudest);

        byte[] longHit = new byte[13000]; // longer than the history buffers
        // 12000 alternating ±100 samples from index 500 to 12499; they are expected to make one
        // hit, not several.
        for (int i = 500; i < 12500; i++) longHit[i] = (byte)(i % 2 == 0 ? 100 : -100);
        detector.process(longHit);
        assertEquals(2, hits.size());
        assertEquals(AudioHitDetector.MAX_HISTORY_SIZE, configurator.sampleviewer.sample.size);
        configurator.dispose();
    }
}
