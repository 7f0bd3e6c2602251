/*
 * Draws one AudioHitSample in three stacked bands: raw bytes around a middle line, then the
 * filtered values and the moving average as bars rising from each band's bottom line. Light grid
 * lines mark every 10 ms, and a red line marks the peak. paint sets the shared layout fields and
 * then calls one of the two draw methods, which read those fields. If the sample has fewer values
 * than the width in pixels, each value gets one pixel column; otherwise x is scaled to fit and
 * drawn with antialiased lines.
 */
package prirodor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;

import javax.swing.JComponent;

/** Viewer for displaying last hit raw data after passing
through different filter states.
*/
public class JAudioHitViewer extends JComponent
{
  static final Dimension size = new Dimension(600,100);
  static final Color markColor = new Color(0.7f, 0.8f, 0.8f);
  static final Color rawColor = new Color(0f,0f,0f);
  static final Color filteredColor = new Color(0f,0f,0.5f);
  static final Color averageColor = new Color(0f,0f,1f);
  static final Color maxColor = new Color(0.7f,0f,0f);
  AudioHitSample sample = null;
  
  /**
   * Layout values set in paint and read by the draw methods, so those methods are only valid when
   * called from paint.
   */
  int h, y0, y1, y2, y;

  float yf;

  public Dimension getPreferredSize() {return size;}
  public Dimension getMinimumSize() {return size;}
  
  public synchronized void setSample(AudioHitSample sample) {
    this.sample = sample;
    repaint();
  }
  
  public synchronized void paint(Graphics g) {
    if (sample == null) {
      g.setColor(Color.lightGray);
      g.fillRect(0, 0, getSize().width, getSize().height);
    } else {
      g.setColor(Color.white);
      g.fillRect(0, 0, getSize().width, getSize().height);
      // For example, a height of 300 gives h=100, a raw middle line at y0=50, and bottom lines at
      // y1=190 and y2=290; h then drops to 80 and becomes the tallest bar allowed.
      h = getHeight()/3;
      y0 = h/2;
      y1 = h*2-10;
      y2 = h*3-10;
    h -= 20;
    if (sample.size < getWidth()) drawSample(g); else drawSampleFit(g);
    }
  }
  
  protected void drawSample(Graphics g) {
    g.setColor(markColor);
    // Samples per 10 ms; for example, 8000 Hz gives a grid line every 80 samples.
    float freq_step = sample.frequency * 10f / 1000f;
    y = getHeight();
    for (float i = 0; i < sample.size; i+=freq_step) {
      g.drawLine(Math.round(i), 0, Math.round(i), y);
    }
    g.setColor(maxColor);
    y = getHeight();
    // maxIndex counts from the start of the sample, so it can be used directly as the x position.
    g.drawLine(sample.maxIndex, 0, sample.maxIndex, y);
    g.setColor(rawColor);
    for (int i = 0; i < sample.size; i++) {
      // Signed bytes divided by 256 give bars of up to about h/2 above or below y0.
      y = Math.round(sample.raw[i]/256f*h);
      g.drawLine(i, y0, i, (y+y0));
    }
    g.setColor(filteredColor);
    for (int i = 0; i < sample.size; i++) {
      // Bars are capped at h to stay inside their band; filtered values are divided by 128 and
      // averages by 64 before scaling.
      y = Math.min(Math.round(sample.filtered[i]/128f*h), h);
      g.drawLine(i, y1, i, y1-y);
    }
    g.setColor(averageColor);
    for (int i = 0; i < sample.size; i++) {
      y = Math.min(Math.round(sample.average[i]/64f*h), h);
      g.drawLine(i, y2, i, y2-y);
    }
  }
  
  protected void drawSampleFit(Graphics g) {
    // Below 1 here, because the sample has at least as many values as there are pixels; for
    // example, 1200 values on 600 pixels gives 0.5.
    float xscale = (float)getWidth()/sample.size;
    Graphics2D g2 = (Graphics2D)g;
    
    g2.setRenderingHint(
      RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setStroke(new BasicStroke(1.1f));
    Line2D.Float line = new Line2D.Float();
    
    g.setColor(markColor);
    float freq_step = sample.frequency * 10f / 1000f;
    yf = getHeight();
    for (float i = 0; i < sample.size; i+=freq_step) {
      line.setLine(i*xscale, 0, i*xscale, yf);
      g2.draw(line);
    }
    g.setColor(maxColor);
    yf = getHeight();
    line.setLine(sample.maxIndex*xscale, 0, sample.maxIndex*xscale, yf);
    g2.draw(line);
    g2.setColor(rawColor);
    for (int i = 0; i < sample.size; i++) {
      yf = sample.raw[i]/256f*h;
      line.setLine(i*xscale, y0, i*xscale, (yf+y0));
      g2.draw(line);
    }
    g2.setColor(filteredColor);
    for (int i = 0; i < sample.size; i++) {
      yf = Math.min(sample.filtered[i]/128f*h, h);
      line.setLine(i*xscale, y1, i*xscale, y1-yf);
      g2.draw(line);
    }
    g2.setColor(averageColor);
    for (int i = 0; i < sample.size; i++) {
      yf = Math.min(sample.average[i]/64f*h, h);
      line.setLine(i*xscale, y2, i*xscale, y2-yf);
      g2.draw(line);
    }
    
    g2.setRenderingHint(
      RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_OFF);
  }
}
