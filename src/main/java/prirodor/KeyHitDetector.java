/*
 * Turns presses of one key into hit events whose time is milliseconds since the detector was last
 * enabled. Enabling registers a listener on the given component or, with no component, on every
 * key event in the application through the AWT toolkit; disabling removes that same listener.
 * Opening and closing only report success.
 */
package prirodor;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Detects hits by user pressing a key
 * Note: Without a component, reacts to key presses from anywhere in the application
 *
 */
public class KeyHitDetector extends AbstractHitProducer implements KeyListener, AWTEventListener {

	/**
	 * A value of 0 makes every key count as a hit.
	 */
	int keyCode;
	Component source;
	
	/**
	 * Reset on each enable; a press at e.getWhen() = beginTime + 1500 yields a hit at time 1500.
	 */
	long beginTime;
	
	public KeyHitDetector(int keyCode) {
		this(null, keyCode);
	}
	
	public KeyHitDetector(Component source, int keyCode) {
		this.keyCode = keyCode;
		this.source = source;
	}
	
	public boolean doOpen() {
		return true;
	}
	
	public boolean doClose() {
		return true;
	}
	
	public boolean doEnable() {
		beginTime = System.currentTimeMillis();
		// TODO: test what happens when several are active
		if (source != null)
			source.addKeyListener( this );
		else
			Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
		return true;
	}
	
	/**
	 * Mirrors doEnable's choice between component listener and toolkit listener.
	 */
	public boolean doDisable() {
		if (source != null)
			source.removeKeyListener( this );
		else
			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		return true;
	}
	
	public int getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public void keyPressed(KeyEvent e) {
		if (keyCode == 0 || e.getKeyCode()==keyCode)
			postHitEvent(new HitEvent(this, (int)(e.getWhen() - beginTime)));
	}

	public void keyReleased(KeyEvent e) {
		
	}

	public void keyTyped(KeyEvent e) {
		
	}

	public void eventDispatched(AWTEvent event) {
		// The toolkit delivers pressed, released and typed events under the key mask; only presses
		// become hits.
		if (event instanceof KeyEvent && ((KeyEvent)event).getID()==KeyEvent.KEY_PRESSED)
			keyPressed((KeyEvent)event);
	}

}
