package prirodor;

/** Listener interface for receiving hit events of a <code>HitProducer</code>.
*/
public interface HitListener
{
  /** This method is called whenever a hit has been detected
  and passes a HitEvent object to the listeners.
  */
  public void hitPerformed(HitEvent e);
}
