/*
 * STAND-IN for a microphone device: these machines have no sound card. A Java Sound mixer provider
 * whose one mixer holds one TargetDataLine that plays the WAV file named by the system property
 * stubs.microphone as if it were heard by a microphone, in real time. Unset, it offers no mixer.
 * Built with the test classes only; not part of the program.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class MicrophoneMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Stand-in microphone", "stubs",
            "Plays the WAV file named by stubs.microphone", "1.0") {};
    static final StandInMixer MIXER = new StandInMixer();

    public Mixer.Info[] getMixerInfo() {
        if (System.getProperty("stubs.microphone") == null) return new Mixer.Info[0];
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (!isMixerSupported(info)) throw new IllegalArgumentException("No such mixer: " + info);
        return MIXER;
    }

    /** Members that nothing here uses do the least Java Sound asks; no LineEvents are sent. */
    static abstract class QuietLine implements Line {
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("No controls"); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }

    /** Holds one line at a time: a closed line is replaced by a new one, as a device hands out new lines. */
    static class StandInMixer extends QuietLine implements Mixer {
        StandInLine line = new StandInLine();
        boolean open;

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] { line.getLineInfo() }; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
        }
        public boolean isLineSupported(Line.Info info) { return info.matches(line.getLineInfo()); }
        public synchronized Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Not supported: " + info);
            if (!line.isOpen()) line = new StandInLine();
            return line;
        }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? 1 : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public synchronized Line[] getTargetLines() { return line.isOpen() ? new Line[] { line } : new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization is not supported");
        }
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization is not supported");
        }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    /** Captures the file's frames at the format's rate by the clock while started. */
    static class StandInLine extends QuietLine implements TargetDataLine {
        static final AudioFormat ANY_RATE = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                AudioSystem.NOT_SPECIFIED, 8, 1, 1, AudioSystem.NOT_SPECIFIED, false);
        static final DataLine.Info INFO = new DataLine.Info(TargetDataLine.class, ANY_RATE);

        AudioFormat format = new AudioFormat(11025, 8, 1, true, false);
        /**
         * Only stored and reported: available() keeps growing with the clock past it, whereas a
         * Java Sound TargetDataLine's available() never exceeds its buffer size.
         */
        int bufferSize;
        AudioInputStream stream; // null while closed
        long capturedBeforeStart; // frames captured before the last start
        long startedAt = -1; // System.nanoTime() of the last start, -1 while stopped
        long taken; // frames read or flushed

        public Line.Info getLineInfo() { return INFO; }

        public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (isOpen()) return;
            String name = System.getProperty("stubs.microphone", "");
            try {
                stream = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(name)));
            } catch (Exception e) {
                throw new LineUnavailableException("Cannot play " + name + ": " + e);
            }
            this.format = format;
            this.bufferSize = bufferSize;
            capturedBeforeStart = taken = 0;
            startedAt = -1;
        }
        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, Math.round(format.getFrameRate()) * format.getFrameSize());
        }
        public void open() throws LineUnavailableException { open(format); }

        public synchronized void close() {
            if (!isOpen()) return;
            stop();
            try { stream.close(); } catch (IOException e) {}
            stream = null;
        }
        public synchronized boolean isOpen() { return stream != null; }

        public synchronized void start() { if (isOpen() && startedAt < 0) startedAt = System.nanoTime(); }
        public synchronized void stop() {
            capturedBeforeStart = captured();
            startedAt = -1;
        }
        public synchronized boolean isRunning() { return startedAt >= 0; }
        public boolean isActive() { return isRunning(); }

        synchronized long captured() {
            if (startedAt < 0) return capturedBeforeStart;
            return capturedBeforeStart + (long)((System.nanoTime() - startedAt) / 1e9 * format.getFrameRate());
        }
        public synchronized int available() {
            if (!isOpen()) return 0;
            return (int)Math.min(Integer.MAX_VALUE, (captured() - taken) * format.getFrameSize());
        }

        public int read(byte[] b, int off, int len) {
            if (len % format.getFrameSize() != 0) throw new IllegalArgumentException("Not whole frames: " + len);
            while (isRunning() && available() < len) {
                try { Thread.sleep(1); } catch (InterruptedException e) { break; }
            }
            synchronized (this) {
                int n = Math.min(len, available());
                take(b, off, n);
                return n;
            }
        }
        public synchronized void flush() {
            int n = available();
            take(new byte[n], 0, n);
        }
        /** Hands on the next n bytes of the file, silence past its end. */
        private void take(byte[] b, int off, int n) {
            int got = 0;
            try {
                for (int r; got < n && (r = stream.read(b, off + got, n - got)) > 0; ) got += r;
            } catch (IOException e) {}
            Arrays.fill(b, off + got, off + n, (byte)0);
            taken += n / format.getFrameSize();
        }
        public void drain() {}

        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public int getFramePosition() { return (int)getLongFramePosition(); }
        public long getLongFramePosition() { return captured(); }
        public long getMicrosecondPosition() { return (long)(captured() * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }
}
