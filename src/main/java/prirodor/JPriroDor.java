package prirodor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * The main class of the rhythm trainer
 * Most of the actual work gets done in JRhythmViewer through the HitListener interface
 *
 */
public class JPriroDor extends JFrame {

    HitProducer hitProducer;	
    final JRhythmViewer rhythmViewer = new JRhythmViewer();
    static final Dimension size = new Dimension(700,500);
    JToggleButton button;
    
    public JPriroDor() {
    	super( "Rhythm trainer" );
    	
    	// The anonymous subclass's initializer adds both detectors: a microphone detector, and the
    	// Ctrl key as a manual tap source. Only the combined producer is registered with the
    	// viewer.
    	hitProducer = new MultiHitDetector() {{
    		add(new AudioHitDetector(new Microphone() ));
    		add(new KeyHitDetector(KeyEvent.VK_CONTROL));
    	}};
    	hitProducer.addHitListener( rhythmViewer );
    	
    	addWindowListener(
    			new WindowAdapter() {
    	              public void windowOpened( WindowEvent e ){
    	            	  // The producer is opened before it is enabled. The viewer's auto reset
    	            	  // thread starts once the window is showing.
    	            	  hitProducer.open();
    	            	  hitProducer.setEnabled( true );
    	            	  rhythmViewer.startAutoReset();
    	            	  toFront();
    	              }

    	              public void windowClosing( WindowEvent e ){
    	            	  // The producer is closed before System.exit ends the process.
    	            	  hitProducer.close();
    	            	  System.exit(0);
    	              }
    	            }
    	          );
    	
    	// Action that switches between practice and analysis mode
    	ActionMap actions = ((JComponent)getContentPane()).getActionMap();
    	// The toggle state lives in the action's "value" property. putValue fires a property
    	// change when the value differs, and the listener in addComponents uses that to keep the
    	// button in step.
    	actions.put("toggle practice", new AbstractAction("Practice") {
    		{ putValue("value", new Boolean( false )); } // value contains the state
			public void actionPerformed( ActionEvent e ) {
    			boolean value = ((Boolean)getValue("value")).booleanValue();
    			value = !value;
    			putValue("value", new Boolean( value ));    	
    			if (value) 
    				rhythmViewer.startPractice();
    			else
    				rhythmViewer.stopPractice();
    		}
    	});
    	
    	// Practice mode should be toggled when space is pressed
		InputMap shortcuts = ((JComponent)getContentPane()).getInputMap();
   	  	// getInputMap() is the WHEN_FOCUSED map, so this binding only applies while the content
   	  	// pane itself has focus.
   	  	shortcuts.put(KeyStroke.getKeyStroke( ' ' ), "toggle practice" );
   	  
   	  	// Must run after the action is put into the ActionMap, because addComponents looks it up
   	  	// by name.
   	  	addComponents();
   	  	
    	// pack() sizes the frame from getPreferredSize, which is 700x500.
    	pack(); 		
    }
    
    
    protected void addComponents() {
		Container c = getContentPane();
		Action practiceAction = ((JComponent)getContentPane()).getActionMap().get("toggle practice");
		button = new JToggleButton(practiceAction );
		
		// The action is attached to the toggle button, the following code makes sure the
		// button lock into the appropriate state when the action is triggered externally
		practiceAction.addPropertyChangeListener( new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("value")) { // state changed
					boolean value = ((Boolean)evt.getNewValue()).booleanValue();
					// A button click has already set the selection, so it is only forced when the
					// change came from elsewhere, such as the space key.
					if (button.isSelected() != value) 
						button.setSelected(value); // force toggle button value
				}
			}
		});
		
		// The rhythm viewer takes the entire main window
		// A toggle button at the top triggers practice mode
		c.add(rhythmViewer, BorderLayout.CENTER);
		c.add(button, BorderLayout.NORTH);
		button.requestFocus(); // So that space toggles practice mode
    }
    
    public Dimension getPreferredSize() {
    	return size;
    }
    public Dimension getMinimumSize() {
    	return size;
    }
    
    public static void main(String[] args) {
    	final JPriroDor main = new JPriroDor();
    	Util.setApplicationFrame(main);
    	// The frame is centered and shown from a new thread. windowOpened then opens and enables
    	// the hit producer.
    	Thread thread = new Thread() {
    		public void run() {
    			Util.centerComponent(main, null);
    			main.setVisible(true);
    		}
    	};
    	thread.start();
    }
    
    
    /**
     * Gives access to the HitProducer
     * @return the HitProducer currently used by the rhythm viewer
     */
	public HitProducer getHitProducer() {
		return hitProducer;
	}
}
