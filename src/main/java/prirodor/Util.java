package prirodor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;

/**
 * Holds the application frame and centers a component on the specified container.
 */
public class Util {
    
    private static JFrame appFrame = null;
    
    // Registers the application frame
    static void setApplicationFrame(JFrame frame) {
        // Only code in this package can register the frame; anyone can read it.
        appFrame=frame;
    }
    public static JFrame getApplicationFrame() {
        return appFrame;
    }
    
    // Centers comp on parent (or on screen if null)
    public static void centerComponent(Component comp, Container parent) {
        Rectangle b;
        if (parent!=null) {
            b = parent.getBounds();
        } else {
            // With no parent the component is centered on the screen, whose origin is 0,0.
            b = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        }
        Dimension s = comp.getSize();
        // Parent at x=100 width 800 and component width 200 give x=400; a component larger than
        // its parent gets an offset left of the parent.
        comp.setLocation(b.x + (b.width - s.width)/2,
            b.y + (b.height - s.height)/2);
    }
}
