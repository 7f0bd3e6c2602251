/*
 * Measures background noise through a small undecorated window. show hands the microphone to a
 * NoiseLevel processor for a given time, then gives it back to the previous processor, and the
 * getters read the results from that NoiseLevel. While the window is visible, a second thread
 * copies the current level into the progress bar every 50 ms. The parent frame is disabled and
 * shows a wait cursor during the measurement.
 */
package prirodor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.metal.MetalBorders;

class JNoiseDialog extends JWindow
{
  JFrame parent;
  Microphone mike;
  NoiseLevel noiseproc = new NoiseLevel();
  
  static final Dimension size = new Dimension(150,80);
  
  final JProgressBar bar = new JProgressBar(0, 0, 100);
  
  public JNoiseDialog(JFrame parent, Microphone mike) {
    // A null parent falls back to the application frame that Util keeps.
    super((parent == null) ? Util.getApplicationFrame() : parent);
    this.parent = (parent == null) ? Util.getApplicationFrame() : parent;
    this.mike = mike;
    addComponents();
    pack();
  }
  
  public void addComponents() {
    Container c = getContentPane();
    JPanel b = new JPanel();
    b.setBorder(new MetalBorders.OptionDialogBorder());
    Border margin = new EmptyBorder(8,4,8,4);
    c.add(b);
    JLabel lbl = new JLabel("Listening to noise level. Please be quiet...");
    lbl.setHorizontalAlignment(SwingConstants.CENTER);
    lbl.setBorder(margin);
    bar.setBorder(margin);
    b.setLayout(new BorderLayout());
    b.add(lbl, BorderLayout.CENTER);
    b.add(bar, BorderLayout.SOUTH);
  }
  
  public Dimension getMinimumSize() { return size; }
  
  /** Show the dialog and measure the background noise for
  <code>timems</code> milliseconds, if the microphone is open and idle.
  */
  public void show(int timems) {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    final Thread barthread = new Thread() {
      public void run() {
        // The loop ends once the window is hidden at the end of show.
        while (isShowing()) { 
          // The current level is multiplied by 50 for the 0 to 100 bar; for example, a level of
          // 1.0 shows as 50.
          bar.setValue((int)(noiseproc.getCurrentLevel()*50f));
          try{Thread.sleep(50);}catch(Exception e){}
        }
      }
    };
    // If the microphone is closed or already listening, nothing is shown or measured.
    if (mike.isOpen() && !mike.isListening()) {
      if (parent != null) {
        parent.setEnabled(false);
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
      bar.setValue(0);
      bar.setEnabled(false);
      Util.centerComponent(this, parent);
      setVisible(true);
      toFront();
      // The bar thread starts only after the window is visible, because its loop would end at once
      // otherwise.
      waitShowing();
      barthread.start();
      try{Thread.sleep(500);}catch(Exception ex){}
      toFront();
      bar.setEnabled(true);
      // The previous processor is saved and put back, so whoever used the microphone before gets
      // its data again after the measurement.
      MikeProcessor oldproc = mike.getProcessor();
      mike.setProcessor(noiseproc);
      // Duration converted to a sample count; for example, 8000 Hz and 1500 ms give 12000 samples.
      mike.listen( (int)(mike.getFrequency()*(timems/1000f)) );
      mike.setProcessor(oldproc);
      setVisible(false);
      if (parent != null) {
        parent.setEnabled(true);
        parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        if (parent instanceof JPriroDor) {
          ((JPriroDor)parent).button.setRequestFocusEnabled(true);
          ((JPriroDor)parent).button.requestFocus();
        }
      }
    }
  }
  
  public int getMinNoise()   { return noiseproc.getMinNoise(); }
  public int getMaxNoise()   { return noiseproc.getMaxNoise(); }
  public float getMeanNoise() { return noiseproc.getMeanNoise(); }
  
  public void waitShowing() {
    // Checks every 200 ms until the window is showing.
    if (isShowing()) return;
    while (!isShowing()) {
      try{Thread.sleep(200);}catch(Exception e){}
    }
  }
}
