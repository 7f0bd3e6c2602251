package prirodor;

/** interfaces that classes that can process the microphone audio stream must implement. */
public interface MikeProcessor {
    /**
     * Called on the listening thread with the line's sample rate, before any block.
     */
    public void startProcessing(float samplingfreq);
    public void stopProcessing();
    public void process(byte block[]);
}
