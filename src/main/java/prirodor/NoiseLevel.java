/*
 * Measures noise as the mean absolute difference between consecutive signed 8-bit samples, both
 * for the latest block and for everything since startProcessing(). Minimum, maximum and running
 * totals reset only in startProcessing(); stopProcessing() clears just the latest-block figures.
 */
package prirodor;

/** Computes the global noise level */
public class NoiseLevel implements MikeProcessor {
    
    
    int minNoise;
    int maxNoise;
    int totalNoise;
    int samples;
    
    int currentLevel;
    int currentSamples;
    
    int level;
    
    public void startProcessing(float frequency) {
        // -1 marks that no difference has been seen yet.
        minNoise=-1;
        maxNoise=0;
        totalNoise=0;
        samples=0;
    }
    
    public void stopProcessing() {
        currentLevel=0;
        currentSamples=0;
    }
    
    public void process(byte[] block) {
        currentLevel=0;
        // Starts at 1 so each byte is compared with the one before it; differences range 0..255,
        // and a block {0,10,4} adds 10+6 = 16.
        for (int i=1; i<block.length; i++) {
            level = Math.abs(block[i]-block[i-1]);
            if (level>maxNoise) maxNoise=level;
            if (minNoise==-1 || level<minNoise) minNoise=level;
            currentLevel+=level;
        }
        // Divides by the byte count, not by the number of differences, so the block {0,10,4} gives
        // a current level of 16/3 = 5.33.
        currentSamples=block.length;
        totalNoise+=currentLevel;
        samples+=currentSamples;
    }
    
    public int getMinNoise() {
        return minNoise;
    }
    public int getMaxNoise() {
        return maxNoise;
    }
    public float getMeanNoise()  {
        if (samples==0) return 0;
        return (float)totalNoise/(float)samples;
    }
    public float getCurrentLevel() {
        if (currentSamples == 0) return 0;
        return (float)currentLevel / (float)currentSamples;
    }
    
}
