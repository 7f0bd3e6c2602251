package prirodor;

/** Container for last detected hit signal.
*/
public class AudioHitSample
{
  public final float frequency;
  public final byte[] raw;
  public final int[] filtered;
  public final float[] average;
  
  public final int size;
  /**
   * Peak index in samples, counted from the start of raw.
   */
  public final int maxIndex;
  
  /** Create new AudioHitSample.
  @param frequency  sampling frequency
  @param raw  unfiltered audio data
  @param filtered  audio data after processing through high-pass filter
  @param average  processed signal (mainly after low-pass filter)
  */
  public AudioHitSample(float frequency,
                        byte[] raw,
                        int[] filtered,
                        float[] average,
                        int maxIndex) {
    this.frequency = frequency;
    this.raw = raw;
    this.filtered = filtered;
    this.average = average;
    // size comes from raw. filtered and average are indexed up to the same length. The arrays are
    // kept by reference, not copied.
    this.size = raw.length;
    this.maxIndex = maxIndex;
  }
}
