package prirodor;

/** Rhythmic hit event. Has a time when the hit event happened and
optionally contains a velocity value.
*/
public class HitEvent
{
  final Object source;
  /**
   * For AudioHitDetector, this is milliseconds since processing started.
   */
  final int time;
  final int velocity;
  final boolean velocityDefined;
  
  /** Create new hit event.
  */
  public HitEvent(Object source, int time) {
    this.source = source;
    this.time = time;
    // A defined velocity may also be 0, so only isVelocityDefined() separates the two cases.
    this.velocity = 0;
    this.velocityDefined = false;
  }
  
  /** Create new hit event with velocity defined.
  @param velocity  this parameter should denote strength of the
                   hit detected (for example, the volume in an audio recording)
  */
  public HitEvent(Object source, int time, int velocity) {
    this.source = source;
    this.time = time;
    this.velocity = velocity;
    this.velocityDefined = true;
  }
  
  /** Get time of hit event.
  */
  public int getTime() { return time; }
  
  /** Get velocity. 0 for events with undefined velocity.
  @see #isVelocityDefined()
  */
  public int getVelocity() { return velocity; }
  
  /** Whether the velocity is defined for this event.
  @see #getVelocity()
  */
  public boolean isVelocityDefined() { return velocityDefined; }
  
  /**
  @return the "hit producer" object of this event.
  */
  public Object getSource() { return source; }
}
