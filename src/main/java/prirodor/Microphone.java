/*
 * Captures microphone audio through Java Sound and hands it, block by block, to a MikeProcessor on
 * a background thread. Callers set the preferred frequency and block size first. They call open()
 * to choose and open the best-scoring signed 8-bit non-stereo format, then startListening() or
 * listen(n) to run a ListeningThread, and finally stopListening() and close(). The open line, the
 * listening flag and the current thread are shared by these calls. Listening does nothing unless
 * open() succeeded, and each start waits for any earlier thread to end before a new one reads the
 * line. main() prints the available capture lines and mixers with their controls.
 */
package prirodor;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/** Micro workbench. */
public class Microphone {
    
    ////// Parameters
           
        private int preferredSamplingFrequency = 11025;
        public int getPreferredSamplingFrequency() {
            return preferredSamplingFrequency;
        }
        /**
         * Ignored while a line is open, because the rate is only used when open() picks a format;
         * close() first to change it.
         */
        public void setPreferredSamplingFrequency(int Fe) {
            if (isOpen()) return;
            preferredSamplingFrequency =Fe;
        }
           
        /**
         * Number of bytes read and passed to the processor per block; for the 8-bit mono formats
         * open() favours, each byte is one sample.
         */
        private int blockSize = 500;
        public int getBlockSize() {
            return blockSize;
        }
        /**
         * Ignored while listening, since the running thread copied the size when it was created; a
         * new size applies from the next startListening().
         */
        public void setBlockSize(int n) {
            if (isListening()) return;
            blockSize=n;
        }
        
    ////////// Members
        
        MikeProcessor processor = null; // Processor
        /**
         * Non-null exactly when the microphone is open, because isOpen() tests only this field;
         * every failure path in open() resets it to null.
         */
        TargetDataLine line=null; // line
        /**
         * Set by each failure in open() and not cleared on success, so it may still hold an older
         * message.
         */
        String lastError=""; // Must be displayed
        /**
         * Set by startListening() and cleared by stopListening(); it does not tell whether the
         * thread is still running.
         */
        boolean listening=false; // True when the line is open for listening

    //////// Member functions
    
    /** Opens the line with the best available format */
    public boolean open() {
    // Returns false and keeps the current line when already open; callers must close() before
    // opening again.
    if (isOpen()) return false;
        
        // Line informations
        // A null format matches any line; the actual format is picked below from the line's own
        // list.
        DataLine.Info info = new DataLine.Info(TargetDataLine.class,null);
        
        if (!AudioSystem.isLineSupported(info)) {
            lastError = "Sorry, no recording line is available on this system.\n"+
                            "Use Ctrl key instead.";
            line=null;
            return false;
        }
        
        // Get line
        try {
            // The line comes back unopened; the catch treats any failure here as no line being
            // available.
            line = (TargetDataLine)AudioSystem.getLine(info);
        } catch (Exception e) {
            lastError = "Sorry, no recording line is available on this system.\n"+
                            "Use Ctrl key instead.";
            line=null;
            return false;
        }

        // Line already active
        if (line.isActive()) {
            // A line that is already started cannot be used, so it is dropped and open() fails.
            lastError = "Recording line is already active. Please close running applications and restart.";
            line=null;
            return false;
        }
 
        
        /////// Prefered format

        info = (DataLine.Info)line.getLineInfo();
        
        // Select the best Audio format that is close to the preferred
        AudioFormat[] formats = info.getFormats();
        // Keeps the first format with the highest score. Starting from 0 with a strict comparison
        // means no zero-scoring format is ever picked. If nothing scores above 0, index 0 stays
        // selected and the check below rejects it. With preferred 11025, formats at 8000 Hz
        // (0.84), unspecified rate (0.9) and 11025 Hz (1.0) select the 11025 Hz one.
        float max_score=0;
        int max_i=0;
        for (int i=0; i<formats.length; i++) {
            if (getFormatScore(formats[i])>max_score) {
                max_score=getFormatScore(formats[i]);
                max_i=i;
            }
        }
        AudioFormat usedFormat = formats[max_i];
        if (getFormatScore(usedFormat)==0) {
            lastError = "Sorry, no appropriate recording format is available on this system.\n"+
                    "Use Ctrl key instead.";
            line=null;
            return false;
        }
        // replace the unspecified sampling frequency if necessary
        if (usedFormat.getSampleRate() == AudioSystem.NOT_SPECIFIED) {
            // An unspecified rate means the line accepts any rate, so the preferred frequency is
            // filled in. Signed is forced to match the scoring rule.
            usedFormat = new AudioFormat(
                preferredSamplingFrequency,
                usedFormat.getSampleSizeInBits(),
                usedFormat.getChannels(),
                true,
                usedFormat.isBigEndian());
        }

        
        // Open line
        try {
            // The format opened here fixes the sample rate later read by getFrequency() and by the
            // listening thread.
            line.open(usedFormat);
        } catch (LineUnavailableException ex) {
            lastError = "Sorry, the recording line is not available.\n"+
                            "Use Ctrl key instead.";
            line=null;
            return false;
        }
        
        // The line is open but not started; startListening() starts capture.
        return true;
    }
    
    /** returns the last error */
    public String getLastError() {
        return lastError;
    }
    
    /** returns the sampling frequency. 0 if no line */
    public float getFrequency() {
        // Returns the rate the line was opened with, which is the preferred frequency when the
        // chosen format left the rate unspecified.
        if (!isOpen()) return 0;
        else return line.getFormat().getSampleRate();    
    }

    /** start listening */
    public void startListening() {
        // Zero samples means no limit, so the thread runs until stopListening() and this call
        // returns at once.
        startListening(0,false);
    }
    private void startListening(int nbSamples, boolean waitlistenfinished) {
        if (!isOpen()) return;
        if (isListening()) return;
        line.start();
        listening=true;
        // Waits for an earlier thread that may still be finishing its last block after a stop, so
        // the new thread does not read alongside it.
        if (currentthread!=null && currentthread.isAlive()) try { currentthread.join(); } catch (Exception E) {}
        // The thread receives the processor and block size as they are now; later setProcessor()
        // or setBlockSize() calls do not reach it.
        currentthread = new ListeningThread(line, processor, blockSize,nbSamples);
        currentthread.start();
        // In blocking mode the caller waits here until the thread has read its sample count or has
        // been stopped.
        if (waitlistenfinished) try { currentthread.join(); } catch (Exception E) {}
    }
    ListeningThread currentthread=null;
    
    /** stop listening */
    public void stopListening() {
        if (!isListening()) return;
        // The thread checks this flag between blocks and while it waits for one, so it can finish
        // its current block after the line stops.
        if (currentthread!=null) { currentthread.mustStop=true; }
        line.stop();
        listening=false;
    }
    public void stopListening(boolean waitendofprocessing) {
        stopListening();
        // Joining waits until the thread has left its loop and called stopProcessing(), so the
        // processor's results are complete when this returns.
        if (waitendofprocessing) try { currentthread.join(); } catch (Exception E) {}
    }
    
    /** Listens for given nb of samples */
    public void listen(int nbsamples) {
        // Counts are bytes read, rounded up to whole blocks: with blockSize 500 and nbsamples 1200
        // the thread reads three blocks, 1500 bytes, before ending.
        startListening(nbsamples,true);
        // The thread has already ended here, so this only stops the line and clears the flag.
        stopListening(true);
    }
    
    /** Listening thread */
    
    static class  ListeningThread extends Thread {
        TargetDataLine line;
        final MikeProcessor processor;        
        int blockSize;
        /**
         * A minSamples of 0 means no limit; mustStop is written by stopListening() on another
         * thread and read in the loops below.
         */
        int minSamples; boolean mustStop=false;
        byte block[];
        /**
         * Bytes read so far, compared with minSamples to end a counted listen.
         */
        int processed=0;
        public ListeningThread(TargetDataLine line, MikeProcessor processor, int blockSize, int minSamples) {
            this.processor=processor;            
            this.line=line;
            this.blockSize=blockSize;
            block = new byte[blockSize];
            this.minSamples=minSamples;
        }
        public void run() {
            // Discards audio buffered before this thread began, so processing starts on fresh
            // input.
            line.flush();
            // Without a processor nothing is read, and the line keeps running until it is stopped.
            if (processor==null) return;
            processor.startProcessing(line.getFormat().getSampleRate());
            while (!mustStop && (minSamples==0 || (processed<minSamples))) {
                // Polls every 10 ms until a whole block is buffered, so each read gets a full
                // block, or until the thread is told to stop.
                while (line.available()<blockSize && !mustStop) {
                    // An interrupted sleep stops and closes the line and returns without calling
                    // stopProcessing().
                    try { Thread.sleep(10); } catch (Exception E) { line.stop(); line.close(); return; };
                }
                if (mustStop) break;
                // available() reported at least blockSize bytes, so this read fills the whole
                // block.
                line.read(block,0,blockSize);
                // The same array is reused for every block, so a processor must copy any bytes it
                // wants to keep.
                processor.process(block);
                processed+=blockSize;    
                try { Thread.sleep(10); } catch (Exception E) { line.stop(); line.close(); return; };
            }
            // Reached after a stop request or once the sample count is met, but not after an
            // interrupted sleep.
            processor.stopProcessing();
        }
    }
  
    /** closes the line */
    public void close() {
        if (!isOpen()) return;
        stopListening();
        line.close();
        // Clearing the field marks the microphone closed, so open() can run again.
        line=null;
    }
    
    /** Is the microphone listening ? */
    public boolean isListening() {
        return listening;
    }
    
    /** Is the microphone opened ? */
    public boolean isOpen() {
        if (line==null) return false;
        return true;
    }

    /** the score of given format considering the parameters */
    private float getFormatScore(AudioFormat f) {
        // Only signed PCM, non-stereo, 8-bit formats can score above 0; open() treats 0 as
        // unusable.
        if (!f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)) return 0;
        if (f.getChannels()==2) return 0;
        if (f.getSampleSizeInBits()!=8) return 0;
        float score;
        // An unspecified rate scores 0.9. Otherwise the score is 1 minus the relative distance.
        // For preferred 11025, 8000 Hz gives 1 - 3025/19025 = 0.84 and 22050 Hz gives 1 -
        // 11025/33075 = 0.67. An exact 11025 Hz therefore beats an unspecified rate, which beats
        // both of those.
        if (f.getSampleRate()==AudioSystem.NOT_SPECIFIED) score=0.9f;
        else score=1f-Math.abs(f.getSampleRate() - preferredSamplingFrequency) / (f.getSampleRate() + preferredSamplingFrequency);
        if (score>1) score=1;
        if (score<0) score=0;
        return score;
    }
  
    /** Sets the processor */
    public void setProcessor(MikeProcessor processor) {
        // Takes effect at the next startListening(); a running thread keeps the processor it
        // started with.
        this.processor=processor;
    }
    public MikeProcessor getProcessor() {
        return this.processor;
    }
    
    /** Main */
    public static void main(String argv[]) {
        // Prints every capture line, then every mixer with its own capture lines, each with its
        // controls. A line or mixer that cannot be obtained prints a notice, and the listing goes
        // on.
        System.out.println("\n** TARGET DATA LINES\n");
        Line.Info info;
        info = new DataLine.Info(TargetDataLine.class,null);
        Line.Info lines[]=AudioSystem.getTargetLineInfo(info);
        for (int i=0; i<lines.length; i++) {
            System.out.println(lines[i]);
            try {
                // Getting a line does not open it, so its controls are listed without capturing
                // audio.
                Line l=AudioSystem.getLine(lines[i]);
                Control[] controls=l.getControls();
                System.out.println(""+controls.length+" controls");
                for (int j=0; j<controls.length; j++) {
                    System.out.println(controls[j]);
                }
            } catch (Exception E) {
                System.out.println("LINE NOT AVAILABLE");
            }
            System.out.println();
        }
        
        System.out.println("\n** MIXERS\n");
        Mixer.Info[] mixers=AudioSystem.getMixerInfo();
        for (int i=0; i<mixers.length; i++) {
            System.out.println(mixers[i]);
            try {
                Mixer m=AudioSystem.getMixer(mixers[i]);
                Control[] controls=m.getControls();
                System.out.println(""+controls.length+" controls");
                for (int j=0; j<controls.length; j++) {
                    System.out.println(controls[j]);
                }
                info = new DataLine.Info(TargetDataLine.class,null);
                lines=m.getTargetLineInfo(info);
                System.out.println(""+lines.length+" target data lines");
                for (int j=0; j<lines.length; j++) {
                    System.out.println(lines[j]);
                    try {
                        Line l=AudioSystem.getLine(lines[j]);
                        controls=l.getControls();
                        System.out.println(""+controls.length+" controls");
                        for (int k=0; k<controls.length; k++) {
                            System.out.println(controls[k]);
                        }
                    } catch (Exception E) {
                        System.out.println("LINE NOT AVAILABLE");
                    }
                    System.out.println();
                }
            } catch (Exception E) {
                System.out.println("MIXER NOT AVAILABLE");
            }
            System.out.println();
        }
    }
       
}
