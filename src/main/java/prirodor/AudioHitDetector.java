package prirodor;

import javax.swing.JOptionPane;

/** Microphone processor that posts hit events to all registred hit listeners.
*/
public class AudioHitDetector extends AbstractHitProducer implements MikeProcessor
{
  /** maximum size of buffer containing detected hit */
  static final int MAX_HISTORY_SIZE = 10000;
  
  /** how many times the background noise value must be exceeded
  in order to trigger the hit detection mode */
  float hitStartLevel = 2.0f;
  
  /** how many times the background noise value must be undershoot
  in order to finish the hit detection mode (if <code>hitStartLevel</code>
  is decreased then this value should be decreased as well) */
  float hitStopLevel = 1.5f;
  
  /** time in milliseconds the level has to stay at or below
  <code>hitStopLevel0</code> before the hit detection is finished
  (higher values lower susceptibility to fluctuation) [default=15 ms] */
  int hitStopDelay = 15;
  
  /** whether to keep history buffers after each detection loop */
  boolean keepHistory = false;
  
  /** length of moving average buffer in ms
  (higher values cause stronger filtering) */
  int averagingTime = 5;
  
  /** if the signal recorded when a hit was detected does not
  exceed this value, it will be treated as a fluctuation and not
  delivered to the listeners */
  int minimumVolume = 200;
  
  /** average volume of background noise (nonzero) */
  float meanNoiseLevel = 0.1f;
  
  /** maximum volume of background noise (nonzero) */
  int maxNoiseLevel = 1;
  
  /**
   * History buffers have a fixed size. Samples past MAX_HISTORY_SIZE are not stored, although
   * history_size keeps counting.
   */
  final byte[] raw_history = new byte[MAX_HISTORY_SIZE];
  final int[] filtered_history = new int[MAX_HISTORY_SIZE];
  final float[] average_history = new float[MAX_HISTORY_SIZE];
  float history_frequency;
  
  /** sampling frequency, calculated at <code>startProcessing</code> */
  float frequency;
  
  /** hitStartLevel multiplied by maxNoiseLevel */
  int hitStartLevel0;
  
  /** hitStopLevel multiplied by maxNoiseLevel */
  int hitStopLevel0;
  
  /** hitStopDelay converted to a number of samples */
  int hitStopDelay0;
  
  /** difference between two subsequent values */
  int level;
  /** index of value in the buffer corresponding to <code>level</code> */
  int levelIndex;
  
  /** index of actual scanned byte in the buffer (but in the detection mode
  denotes potential start-of-hit index); must be < block.length */
  int scanIndex;
  
  /** index into the averaging weights while the average is calculated */
  int averageIndex;
  
  /** index into the circular averaging buffer while the average is calculated */
  int bufferPos;
  
  /** whether the detector is waiting for start of hit
  (<code>false</code> if it is detecting a running hit) */
  boolean detectionMode;
  
  /** last in-detection position where the signal level
  exceeds the <code>hitStopLevel</code> */
  int lastIndexAboveLevel;
  
  /** starting index of currently detected hit */
  int startIndex;
  
  /** stopping index of currently detected hit */
  int stopIndex;
  
  /** index of start of passed buffer with which <code>process</code>
  is called relative to the beginning of all <code>process</code>
  calls in the current measurement (session) */
  int position;
  
  /** current length of history buffers */
  int history_size;
  
  /** history buffers contain sample data for the most recent hit */
  boolean history_available;
  
  float[] averagingBuffer;  //circular buffer holding values for processing
  int averagingBufferSize;  //n - number of values which are averaged
  int averagingBufferHalfSize;
  int averagingBufferIndex; //index into the buffer for the next iteration
  float[] averagingWeights; //n coefficients of linear filter by which values are multiplied
  
  float average;
  
  int maxIndex;
  float maxValue;
  float volume; //volume of actually detected hit
  
  boolean noiseInitialized = false;
  Thread initnoise_thread = null;
  
  Microphone source = null;
  
  /** Create new AudioHitDetector.
  */
  public AudioHitDetector(Microphone source) {
    this.source = source;
  }
  
  public Microphone getMicrophone() {
    return source;
  }
  
  public void setKeepHistory(boolean keep) {
    keepHistory = keep;
  }
  
  public void setNoiseLevel(float meanNoiseLevel, int maxNoiseLevel)
  {
    this.meanNoiseLevel = meanNoiseLevel;
    this.maxNoiseLevel = maxNoiseLevel;
  }
  
  /* Implementation methods:
  */
  
  /** Open <code>source</code> microphone. Shows the microphone's last
  error in a message dialog if opening fails.
  @see #getMicrophone
  @see #doClose
  @see #open
  */
  public boolean doOpen() {
    // With no microphone, open() leaves the producer unopened.
    if (source == null) return false;
    // An already open microphone counts as success and is not opened again.
    if (source.isOpen()) return true;
    boolean success = source.open();
    if (!success) {
      JOptionPane.showMessageDialog(null, source.getLastError());
    }
    return success;
  }
  
  /** Close microphone but do not display any error message.
  Always returns <code>true</code>.
  @see #doOpen
  @see #close
  */
  public boolean doClose() {
    // source is non-null here, because close() calls this only after doOpen() succeeded, and that
    // requires a source.
    source.close();
    return true;
  }
  
  /** Actually enable the <code>source</code> microphone. If background
  noise level has not been measured before, a dialog will be displayed for
  measuring it. Do not open the microphone from this method!
  @see #open
  @see #setEnabled
  @see #doDisable
  */
  public boolean doEnable() {
    // If the microphone is already listening, nothing happens, but true is still returned.
    if (source.isOpen() && !source.isListening()) {
      // The processor must be set before listening starts, so that process() receives the samples.
      source.setProcessor(this);
      // JNoiseDialog measures only while the microphone is open and not listening. For that reason
      // listening starts after the measurement, on its own thread. doEnable() returns true before
      // listening has actually begun.
      if (!noiseInitialized) {
        // Cause the noise analyzer to run asynchronously and then start listening
        initnoise_thread = new Thread() {
          public void run() {
            JNoiseDialog noiseDialog = new JNoiseDialog(null, getMicrophone());
            noiseDialog.show(1500);
            setNoiseLevel(noiseDialog.getMeanNoise(), noiseDialog.getMaxNoise());
            noiseInitialized = true;
            source.startListening();
            // Cleared last, because waitNoiseInitialized() polls this field.
            initnoise_thread = null;
          }
        };
        initnoise_thread.start();
      } else {
        source.startListening();
      }
    }
    return true;
  }
  
  /** Block thread until the noise level has been initialized.
  */
  public void waitNoiseInitialized() {
    // Polls every 100 ms. Returns at once if no noise measurement is pending. Interruptions are
    // ignored.
    while (initnoise_thread != null)
      try{Thread.sleep(100);}catch(Exception e){}
  }
  
  /** Actually disable the <code>source</code> microphone.
  @see #setEnabled
  @see #doEnable
  */
  public boolean doDisable() {
    if (source.isListening()) source.stopListening();
    return true;
  }
  
  /* MikeProcessor implementation methods:
  */
  
  /** Do all necessary actions to be ready for delivering sampled signal.
  This method is called before the <code>process</code> method is called
  at the first time, so the sampled signal data have not been collected yet.
  @see #process
  */
  public void startProcessing(float frequency) {
    this.frequency = frequency;
    // Convert and setup parameters:
    hitStartLevel0 = Math.round(maxNoiseLevel * hitStartLevel);
    hitStopLevel0 = Math.round(maxNoiseLevel * hitStopLevel);
    // For example, 15 ms at 8000 Hz gives 120 samples.
    hitStopDelay0 = Math.round(hitStopDelay / 1000f * frequency);
    // Initialize for detection mode
    detectionMode = true;
    position = 0;
    history_available = false;
    // Setup averaging buffer:
    averagingBufferSize = Math.round(averagingTime / 1000f * frequency);
    if ((averagingBufferSize / 2) * 2 == averagingBufferSize) averagingBufferSize++; //must be odd
    averagingBufferHalfSize = (averagingBufferSize-1)/2;
    averagingBuffer = new float[averagingBufferSize];
    averagingWeights = new float[averagingBufferSize];
    fillAveragingWeights(averagingWeights);
  }
  
  public void stopProcessing() {}
  
  /* Implementation of <code>process</code> is nontrivial! In detection mode
  the values of the <code>block</code> buffer are scanned and checked against
  <code>hitStartLevel0</code> according to the following conditions:
  
  (a) (difference between two subsequent values) abs(block[i] - block[i-1]) > hitStartLevel0
  
  When a value fulfilling (a) is found, the detector enters the detection mode in which
  the values are checked against the following conditions:
  
  (b) (between two subsequent values) > hitStopLevel0
  (c) any element's index more than hitStopDelay0 away from preceding value satisfying (b)
  (d) hit volume reduced by the background noise is not above minimum
  
  When (b) occurs, the <code>lastIndexAboveLevel</code> variable is set to new value. If for any
  value the condition (c) occurs, the detector goes back to the detection mode and is waiting
  for a new (a) event. If any (d) event occurs, the detected hit is deleted.
  */
  
  /** The <code>block</code> may contain two or more hit events.
  After a hit has been finished, the rest of the <code>block</code> is
  scanned again for further hits.
  */
  public void process(byte[] block) { process(block, 1); position += block.length; }
  /**
   * Each sample is compared with its predecessor in the same block. Index 0 serves only as a
   * predecessor, so differences across block boundaries are never seen. Indexes are counted from
   * the block's start, rescans included.
   */
  private void process(byte[] block, int start)
  {
    
    // Scan for a start of a hit:
    scanIndex = start;
    while ((scanIndex < block.length) && detectionMode) {
      if (Math.abs(block[scanIndex] - block[scanIndex-1]) > hitStartLevel0) {
        detectionMode = false;
        history_available = false;
        // Backs up two samples, but never below index 1. After the increment below, the stop scan
        // resumes one sample before the triggering sample.
        scanIndex = Math.max(1, scanIndex-2);
        startIndex = position + scanIndex;
        lastIndexAboveLevel = startIndex;
        //History rebuilding:
        history_size = 0;
        // The filter starts at noise level instead of zero.
        for (int n = 0; n < averagingBufferSize; n++)
          averagingBuffer[n] = meanNoiseLevel;
        averagingBufferIndex = 0;
        maxIndex = 0;
        // -1 means that no maximum has been recorded yet.
        maxValue = -1f;
        volume = 0;
      }
      scanIndex++;
    }
    // Scan for a stop of the hit:
    if (detectionMode) return;
    levelIndex = scanIndex;
    while ((levelIndex < block.length) && !detectionMode) {
      level = Math.abs(block[levelIndex] - block[levelIndex-1]);
      // Raw differences are summed here. The noise share is subtracted when the hit ends.
      volume += level;
      processAverage(level);
      if ((maxValue == -1) || (average > maxValue)) {
        maxValue = average;
        maxIndex = position + levelIndex;
      }
      if (keepHistory) {
        if (history_size < MAX_HISTORY_SIZE) {
          raw_history[history_size] = block[levelIndex];
          // Differences at or below the maximum noise level are stored as 0.
          filtered_history[history_size] = Math.max(0, level-maxNoiseLevel);
        }
        // The centred filter's output for a sample is ready halfsize samples later, so it is
        // stored halfsize positions back. Slot 0 is never written here.
        if ((history_size-averagingBufferHalfSize > 0) //HACK: should be real shift but is difficult
            && (history_size-averagingBufferHalfSize < MAX_HISTORY_SIZE))
          average_history[history_size-averagingBufferHalfSize] = average-meanNoiseLevel;
        history_size++;
      }
      if (level > hitStopLevel0) {
        lastIndexAboveLevel = position + levelIndex;
      } else {
        // The hit ends once more than hitStopDelay0 samples have passed since the last sample
        // above the stop threshold.
        if (position + levelIndex - lastIndexAboveLevel > hitStopDelay0) {
          // Finish detection, refine start event and post <code>HitEvent</code>:
          maxIndex -= averagingBufferHalfSize; //HACK
          stopIndex = position + levelIndex;
          // For example, mean noise 0.1 over a 1000-sample hit subtracts 100.
          volume -= meanNoiseLevel * (stopIndex-startIndex);
          // Quieter hits are dropped, but the detector still returns to waiting for a new start.
          if (volume > minimumVolume) {
            // Flushes the filter with noise values so that the tail of average_history is filled.
            for (int n = 0; n < averagingBufferHalfSize; n++) {
              processAverage(meanNoiseLevel);
              if (keepHistory)
                if (history_size-averagingBufferHalfSize+n < MAX_HISTORY_SIZE)
                  average_history[history_size-averagingBufferHalfSize+n] = average-meanNoiseLevel;
            }
            history_frequency = frequency;
            history_available = keepHistory;
            // Listeners run synchronously inside process(). getLastHitSample() shows this hit only
            // until the next hit starts.
            postHitEvent(maxIndex, startIndex, stopIndex, volume);
          }
          detectionMode = true;
          // Rescans the rest of the block from the stop sample. Recursion depth grows with the
          // number of hits found in one block.
          process(block, levelIndex);
          return;
        }
      }
      levelIndex++;
    }
  }
  
  /** Filter value through moving average
  */
  private void processAverage(float newLevelValue)
  {
    averagingBuffer[averagingBufferIndex] = newLevelValue;
    average = 0;
    // The walk starts just after the newest slot, so weights[0] multiplies the oldest value and
    // the last weight multiplies the newest.
    bufferPos = averagingBufferIndex;
    averageIndex = 0;
    // Calculate filter response:
    while (averageIndex < averagingBufferSize) {
      bufferPos++;
      if (bufferPos == averagingBufferSize) bufferPos = 0;
      average += averagingBuffer[bufferPos]*averagingWeights[averageIndex];
      averageIndex++;
    }
    // Move averagingBufferIndex to next position:
    averagingBufferIndex++;
    if (averagingBufferIndex == averagingBufferSize) averagingBufferIndex = 0;
  }
  
  /** Get last look of history.
  @return A new instance of AudioHitSample represented by last look of history,
  or <code>null</code> if no history is available.
  */
  public AudioHitSample getLastHitSample() {
    // Returns null while a hit is running, because history_available is reset when a hit starts,
    // and also when history is not kept.
    if (!history_available) return null;
    int size = Math.min(history_size, MAX_HISTORY_SIZE);
    byte[] raw = new byte[size];
    int[] fil = new int[size];
    float[] av = new float[size];
    for (int i = 0; history_available && (i < size); i++) {
      raw[i] = raw_history[i];
      fil[i] = filtered_history[i];
      av[i] = average_history[i];
    }
    // The last argument is the peak position in samples, relative to the start of the hit.
    return new AudioHitSample(history_frequency, raw, fil, av, maxIndex-startIndex);
  }
  
  protected void postHitEvent(int maxIndex, int startIndex, int stopIndex, float volume)
  {
    // For example, sample 4000 at 8000 Hz gives 500 ms from the start of processing, where
    // position is reset.
    int event_ms = Math.round(maxIndex / frequency * 1000);
    super.postHitEvent(new HitEvent(this, event_ms, Math.round(volume)));
  }
  
  /** Fill all values in the <code>weights</code> array with such
  coefficients with which produces the best matching filter based
  on the given weight function.
  */
  private static void fillAveragingWeights(float[] weights) {
    int size = weights.length;
    int halfsize = (size-1)/2;
    float totalweight = 0;
    // The loop stops before halfsize, so weights[0] and weights[size-1] stay 0. For size 5, the
    // raw weights are 0, 2/3, 1, 2/3, 0, with a total of 7/3. After scaling, the centre is 3/7 and
    // its neighbours are 2/7.
    for (int i = 0; i < halfsize; i++) {
      float t = (float)i/(halfsize+1);
      float weight = averagingWeightFunction(t);
      if (t == 0) {
        weights[halfsize] = weight;
        totalweight += weight;
      } else {
        weights[halfsize+i] = weight;
        weights[halfsize-i] = weight;
        totalweight += 2.0f*weight;
      }
    }
    // Normalised to sum 1, so a constant input such as meanNoiseLevel passes through unchanged.
    for (int i = 0; i < size; i++) weights[i] /= totalweight;
  }
  
  // For weights of the averaging linear filter:
  private static float averagingWeightFunction(float t) { return 1-t; }
}
