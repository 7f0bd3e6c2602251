/*
 * Exercises the rules for hit producers: a key detector bound to one component, the enabled state
 * a multi-detector reports, and how enabling depends on a successful open. Events are recorded
 * through the static hits list and recorder, which JAudioConfiguratorTest also uses, so a test
 * that counts hits clears the list first.
 */
package prirodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.Test;

public class HitProducerTest {

    /**
     * Shared by every test here and by JAudioConfiguratorTest, so it holds stale events unless
     * cleared.
     */
    static final List hits = new ArrayList();
    static final HitListener recorder = new HitListener() {
        public void hitPerformed(HitEvent e) { hits.add(e); }
    };

    /**
     * Calls dispatchEvent on the component directly, with the given timestamp, so no real keyboard
     * is needed and the caller picks the event time.
     */
    static void pressCtrl(Component c, long when) {
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, when,
                KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    public void keyDetectorWithAComponentHearsItAloneUntilDisabled() {
        hits.clear();
        JButton component = new JButton(), other = new JButton();
        JFrame frame = new JFrame(); // key events reach showing components only
        frame.add(component, BorderLayout.NORTH);
        frame.add(other, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
        KeyHitDetector detector = new KeyHitDetector(component, KeyEvent.VK_CONTROL);
        detector.addHitListener(recorder);
        detector.open();
        detector.setEnabled(true);
        // A press on the other button must give no hit, since the detector listens to its own
        // component only.
        pressCtrl(other, System.currentTimeMillis());
        assertEquals(0, hits.size());
        pressCtrl(component, System.currentTimeMillis());
        assertEquals(1, hits.size());
        assertSame(detector, ((HitEvent)hits.get(0)).getSource());
        // Once disabled, the detector is expected to ignore presses even while it stays open.
        detector.setEnabled(false);
        pressCtrl(component, System.currentTimeMillis());
        assertEquals(1, hits.size());
        frame.dispose();
    }

    @Test
    public void multiDetectorReportsItsProducersEnabledState() {
        MultiHitDetector multi = new MultiHitDetector();
        // This key detector is built without a component.
        multi.add(new KeyHitDetector(KeyEvent.VK_CONTROL));
        multi.open();
        multi.setEnabled(true);
        assertTrue(multi.isEnabled());
        multi.setEnabled(false);
        assertFalse(multi.isEnabled());
        multi.close();
    }

    @Test
    public void enablingWaitsForASuccessfulOpenAndAFailedOrClosedOneOpensAgain() {
        final int[] opens = { 0 };
        // doOpen fails on its first call, when opens becomes 1, and succeeds from the second call
        // on.
        KeyHitDetector detector = new KeyHitDetector(KeyEvent.VK_CONTROL) {
            public boolean doOpen() { return ++opens[0] > 1; }
        };
        // Enabling before any open, and again after the failed open at the next two lines, must
        // leave the detector neither opened nor enabled.
        detector.setEnabled(true);
        detector.open();
        detector.setEnabled(true);
        assertFalse(detector.isOpened());
        assertFalse(detector.isEnabled());
        detector.open();
        // A second open on an opened detector is expected not to call doOpen again, so opens stays
        // at 2.
        detector.open();
        assertEquals(2, opens[0]);
        detector.setEnabled(true);
        assertTrue(detector.isEnabled());
        detector.close();
        assertFalse(detector.isOpened() || detector.isEnabled());
        // After close, open is expected to call doOpen once more, bringing the count to 3.
        detector.open();
        assertEquals(3, opens[0]);
        detector.close();
    }
}
