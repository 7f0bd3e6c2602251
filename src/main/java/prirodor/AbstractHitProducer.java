package prirodor;

import java.util.Enumeration;
import java.util.Vector;

/** Abstract implementation of <code>HitProducer</code>.
*/
public abstract class AbstractHitProducer implements HitProducer
{
  protected Vector listeners = new Vector();
  protected boolean opened, enabled;
  
  /* Implementation methods:
  */
  
  /** Actually open the source. Called by <code>open()</code> which
  despite of the name never tries to open the source again when it
  has already been opened. (This behavior depends on <code>opened</code>
  parameter.) When this method is called, the source is stopped. So
  it is not obligatory to start it from within this method. The
  calling method puts the source into expected state using
  <code>doEnable()</code> after opening. Exit at any moment should
  be forced by <code>doClose()</code>.
  @see #open
  @see #close
  @see #doEnable
  @see #doClose
  */
  public abstract boolean doOpen();
  
  /** Actually close the source.
  @see #close
  @see #doOpen
  */
  public abstract boolean doClose();
  
  /** Actually disable the source. It then stops producing
  hit events until <code>doEnable()</code> is called again.
  @see #doEnable
  @see #doOpen
  @see #doClose
  @see #setEnabled
  */
  public abstract boolean doDisable();
  
  /** Actually enable the source. It then starts producing
  hit events. Do not open
  the source from this method! This method is called after <code>doOpen()</code>,
  <code>doDisable()</code> and in the case of a multithreaded implementation
  also after the producing threads have been initialized. Exit at any moment
  should be forced by <code>doClose()</code>.
  @see #doEnable
  @see #doOpen
  @see #doClose
  @see #setEnabled
  */
  public abstract boolean doEnable();
  
  /* HitProducer implementation:
  */
  
  /** Open the source. Actually call <code>doOpen()</code> if it
  has not been called before. Do not override.
  @see #doOpen
  */
  public void open() {
    // opened becomes true only when doOpen() succeeds, so after a failed open a later open() tries
    // again.
    if (!opened) opened = doOpen();
  }
  
  /** Switch producing of hit events on or off. Never call <code>doEnable()</code>
  or <code>doDisable()</code> directly. Always used this method instead. Do not
  override.
  @see #doEnable
  @see #doDisable
  */
  public void setEnabled(boolean enable) {
    // Calls made before a successful open() are ignored, as are requests for the state already in
    // effect.
    if (enable && opened && !enabled) {
      enabled = doEnable();
    } else if (!enable && opened && enabled) {
      // A doDisable() that returns false leaves the source counted as enabled.
      enabled = !doDisable();
    }
  }
  
  /** Close the source. Disables it first if it is enabled.
  Do not override.
  @see #doClose
  */
  public void close() {
    // Both flags are cleared, so a later open() opens the source again.
    // The result of doDisable() is not checked.
    if (opened) {
      if (enabled) doDisable();
      doClose();
      opened = enabled = false;
    }
  }

  public boolean isOpened() {
    return opened;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void addHitListener(HitListener listener) {
    // Each listener is registered at most once, compared by equals().
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeHitListener(HitListener listener) {
    // Removing a listener that is not registered does nothing.
    if (listeners.contains(listener))
      listeners.remove(listener);
  }

  /** Notify all registered listeners about the event.
  */
  protected void postHitEvent(HitEvent ev) {
    // Listeners are called one after another, in registration order, on the thread that posts the
    // event.
    for (Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
      ((HitListener)e.nextElement()).hitPerformed(ev);
    }
  }
}
