/*
 * Builds a window that shows the last hit detected from the microphone, and its volume, so that
 * detector settings can be tuned. The window opens and enables the detector when it appears, and
 * closes it and ends the program when it is closed. Each hit event brings the detector's stored
 * history into the sample viewer and its velocity into the volume bar.
 */
package prirodor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

/** Frame displaying the last detected hit after passing through
different filter states, together with its volume.
*/
public class JAudioConfigurator extends JFrame implements HitListener
{
  final AudioHitDetector detector;
  static final Dimension size = new Dimension(500,400);
  final JAudioHitViewer sampleviewer = new JAudioHitViewer();
  final JProgressBar volumeBar = new JProgressBar(0,0,10000);
  
  public JAudioConfigurator() {
    super("Rhythm trainer configurator");
    Microphone mike = new Microphone();
    detector = new AudioHitDetector(mike);
    // History must be kept, or getLastHitSample returns null and the viewer paints only a gray
    // area.
    detector.setKeepHistory(true);
    detector.addHitListener(this);
    addWindowListener(new WindowAdapter() {
        public void windowOpened(WindowEvent e) {
          // The detector must be opened first, because setEnabled does nothing unless it is
          // opened.
          detector.open();
          detector.setEnabled(true);
        }
        public void windowClosing(WindowEvent e) {
          detector.close();
          System.exit(0);
        } 
      });
    addComponents();
    pack();
  }
  
  public void addComponents() {
    Container c = getContentPane();
    c.add(sampleviewer, BorderLayout.CENTER);
    volumeBar.setStringPainted(true);
    c.add(volumeBar, BorderLayout.SOUTH);
  }
  
  public Dimension getPreferredSize() { return size; }
  
  public Dimension getMinimumSize() { return size; }
  
  public static void main(String[] args) {
    JAudioConfigurator main = new JAudioConfigurator();
    Util.setApplicationFrame(main);
    Util.centerComponent(main, null);
    main.setVisible(true);
  }
  
  /** HitListener implementation:
  */
  
  public void hitPerformed(HitEvent e) {
    // The cast only works for events that come from an AudioHitDetector.
    AudioHitDetector detector = (AudioHitDetector)e.getSource();
    sampleviewer.setSample(detector.getLastHitSample());
    volumeBar.setMinimum(detector.minimumVolume);
    // The maximum can only grow, so the bar scales to the loudest hit so far, starting at 10000;
    // the minimum follows the detector's threshold below which no hit is posted.
    volumeBar.setMaximum(Math.max(volumeBar.getMaximum(), e.getVelocity()));
    volumeBar.setValue(e.getVelocity());
    volumeBar.setString("Volume = " + e.getVelocity());
  }
}
