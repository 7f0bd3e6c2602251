/*
 * Checks the Microphone's error messages when no line can be opened, and that the noise dialog
 * leaves its frame enabled with the default cursor when the microphone isn't open. It also checks
 * that stopListening(true) returns before a one-second block fills, and the device listing that
 * main prints. A last test checks NoiseLevel statistics across blocks. Lines come from the stubs
 * mixer provider selected by stubs.microphone, which clearStandIn resets after each test.
 */
package prirodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

public class MicrophoneTest {

    @After
    public void clearStandIn() {
        System.clearProperty("stubs.microphone");
    }

    @Test
    public void openSaysWhyThereIsNoLine() {
        // With the property unset the stubs provider offers no mixer; with a missing file the
        // stubs line's open throws LineUnavailableException; each case must give its own message.
        Microphone mike = new Microphone();
        assertFalse(mike.open());
        assertEquals("Sorry, no recording line is available on this system.\nUse Ctrl key instead.", mike.getLastError());
        System.setProperty("stubs.microphone", "no such file.wav");
        assertFalse(mike.open());
        assertEquals("Sorry, the recording line is not available.\nUse Ctrl key instead.", mike.getLastError());
        assertFalse(mike.isOpen());
    }

    @Test
    public void theNoiseWindowLeavesItsFrameUsableWithoutAnOpenMicrophone() {
        JFrame frame = new JFrame();
        new JNoiseDialog(frame, new Microphone()).show(100);
        assertTrue(frame.isEnabled());
        assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
        frame.dispose();
    }

    @Test
    public void stoppingAndWaitingEndsBeforeAWholeBlockIsBuffered() throws Exception {
        // The path is relative to the working directory.
        System.setProperty("stubs.microphone", "stubs/claps.wav");
        final Microphone mike = new Microphone();
        mike.setBlockSize(11025); // one second
        assertTrue(mike.open());
        mike.setProcessor(new NoiseLevel());
        mike.startListening();
        Thread.sleep(100); // the listening thread waits for its first block
        Thread stop = new Thread() {
            public void run() { mike.stopListening(true); }
        };
        stop.start();
        // The stop thread gets 2 s; it must have finished by then rather than wait on a full
        // one-second read.
        stop.join(2000);
        assertFalse(stop.isAlive());
        mike.close();
    }

    @Test
    public void mainListsTheCaptureLinesAndMixers() {
        System.setProperty("stubs.microphone", "stubs/claps.wav");
        PrintStream out = System.out;
        ByteArrayOutputStream listing = new ByteArrayOutputStream();
        // main's output is captured here; the finally block restores System.out even if main
        // throws.
        System.setOut(new PrintStream(listing));
        try {
            Microphone.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = listing.toString();
        // The unspecified sample rate comes from the stubs line's format, which leaves the rate
        // open.
        String line = "interface TargetDataLine supporting format PCM_SIGNED unknown sample rate, 8 bit, mono";
        assertTrue(text, text.indexOf("** TARGET DATA LINES\n\n" + line) >= 0);
        assertTrue(text, text.indexOf("Stand-in microphone, version 1.0\n0 controls\n1 target data lines\n" + line) >= 0);
    }

    @Test
    public void noiseLevelSpansAllBlocks() {
        NoiseLevel noise = new NoiseLevel();
        noise.startProcessing(11025);
        // Over the bytes 0, 3, 1 and 5, 5, -5 the expected results are min 0, max 10 and mean 15/6
        // = 2.5, taken over both blocks together.
        noise.process(new byte[] { 0, 3, 1 });
        noise.process(new byte[] { 5, 5, -5 });
        assertEquals(0, noise.getMinNoise());
        assertEquals(10, noise.getMaxNoise());
        assertEquals(15 / 6f, noise.getMeanNoise(), 0f);
    }
}
