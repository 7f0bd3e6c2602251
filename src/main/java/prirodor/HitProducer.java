package prirodor;

/** Object which produces hit events to be passed to registered listeners.
*/
public interface HitProducer
{
  /* Hardware control:
  */
  
  /** Open hardware to enable receiving the picked raw data.
  */
  public void open();
  
  /** Switch receiving data on or off. When enabled, the hardware produces
  hit events. When disabled, no hit events are produced.
  */
  public void setEnabled(boolean enabled);
  
  /** Close the hardware so it becomes available to another application.
  */
  public void close();
  
  /** @return <code>true</code> if the hardware has been previously
  opened (<code>open()</code> was previously called) or <code>false</code> otherwise.
  */
  public boolean isOpened();
  
  /** @return <code>true</code> if hit events are being produced.
  */
  public boolean isEnabled();
  
  /** Register new listener object which listens to hit events produced
  by the incoming device.
  */
  public void addHitListener(HitListener listener);
  
  /** Remove hit listener from the list of this producer's listeners.
  If listener is not in the list, nothing happens.
  */
  public void removeHitListener(HitListener listener);
}
