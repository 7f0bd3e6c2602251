/*
 * Combines several HitProducers into one, forwarding each call to every added producer in the
 * order they were added. Opening, enabling, closing and listener registration fan out to all
 * members, so a listener added here receives hits from any member. The status queries are true
 * only when every member agrees, and they are true when no producer has been added.
 */
package prirodor;

import java.util.Enumeration;
import java.util.Vector;

/** A MultiHitDetector is a collection of HitProducers */
public class MultiHitDetector implements HitProducer {
    
    public MultiHitDetector() {
    }
    
    /**
     * Keeps producers in insertion order; duplicates are kept, so a producer added twice receives
     * each call twice.
     */
    Vector producers=new Vector();
    
    /** adds an HitProducer */
    public void add(HitProducer producer) {
        producers.add(producer);
    }
    
    /** opens all components */
    public void open() {
        for (Enumeration e = producers.elements() ; e.hasMoreElements() ;) {
            HitProducer producer = (HitProducer)e.nextElement();
            producer.open();
        }
    }
    
    /** sets enabled */
    public void setEnabled(boolean enabled) {
        for (Enumeration e = producers.elements() ; e.hasMoreElements() ;) {
            HitProducer producer = (HitProducer)e.nextElement();
            producer.setEnabled(enabled);
        }
    }
    
    /** closes all components */
    public void close() {
        for (Enumeration e = producers.elements() ; e.hasMoreElements() ;) {
            HitProducer producer = (HitProducer)e.nextElement();
            producer.close();
        }
    }
    
    public boolean isOpened() {
        boolean opened=true;
        for (Enumeration e = producers.elements() ; e.hasMoreElements() ;) {
            HitProducer producer = (HitProducer)e.nextElement();
            // The non-short-circuit &= still calls every producer's isOpened() after one of them
            // returns false.
            opened&=producer.isOpened();
        }
        return opened;
    }
    
    public boolean isEnabled() {
        boolean enabled=true;
        for (Enumeration e = producers.elements() ; e.hasMoreElements() ;) {
            HitProducer producer = (HitProducer)e.nextElement();
            enabled&=producer.isEnabled();
        }
        return enabled;
    }
    
    /**
     * Producers added after this call do not receive the listener.
     */
    public void addHitListener(HitListener l) {
        for (Enumeration e = producers.elements() ; e.hasMoreElements() ;) {
            HitProducer producer = (HitProducer)e.nextElement();
            producer.addHitListener(l);
        }
    }
    
    /**
     * Sent to every member, including any that never had this listener.
     */
    public void removeHitListener(HitListener l) {
        for (Enumeration e = producers.elements() ; e.hasMoreElements() ;) {
            HitProducer producer = (HitProducer)e.nextElement();
            producer.removeHitListener(l);
        }
    }
}
