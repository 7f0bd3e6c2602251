package prirodor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * This component continuously calculates weighted average time interval between taps.
 * It also analyzes whether the time interval between two particular taps is a common ratio 
 * (0.5, 0.25, 2, 1.5, 1.33) of the general tempo (see ratios[]).
 * 
 *
 */
public class JRhythmViewer extends JComponent implements HitListener {
	
	// Whether to draw the lines between dots
	boolean drawLines = false;
	
    // At every step in the rhythm, both right/left hands and high/low frequencies occur.
    // This determines whether to give different colors to right range vs. left range click.
    boolean rightLeftColor = false;
    
    // The maximum difference in rhythm allowed when in practice mode.
    // If difference is larger, the practice mode has been failed.
    static final float maxPracticeError = 0.09f;
	
    // for each hit, the ratio is classified as 1, .5, .25, 2, .75, 1.5, 1.75, .667, .333, 1.333

    // Maximum number of hits kept
    static final int hitBufferSize = 60;
    
    static final Dimension size = new Dimension(700,300);
    static final Font scoreFont = new Font( "Helvetica", Font.BOLD, 20 );
    static final Font scoreLostFont = new Font( "Helvetica", Font.BOLD, 60 );
    static final Color authBgColor = new Color(0.95f,0.95f,0.95f);
    static final Stroke lineStroke = new BasicStroke(7);
    static final Color practiceColor = new Color(0,0,0,0.3f);
    static final Color lostColor = new Color(1,0,0,0.1f);
    static final Color wonColor = new Color(0,1,0,0.15f);
    
    
    /**
     * Row order matches ratio_colors: 0 for the main ratios, 1 for 3/4 and 3/2, 2 for 7/4, 3 for
     * the thirds.
     */
    static final Color[] colors = { Color.blue, new Color( 0.9f,0,0 ), new Color( 0.5f,0,0.7f ), new Color( 0,0.7f,0 ) }; // blue, red, dark violet, green
    static Color[][] colors_transp;
    /**
     * Alpha for level j is 255*j/64. The top level, 63, gives 250, so a fully opaque color is
     * never produced.
     */
    static final int nb_transp = 64;
    static {
    	// Creates semi-transparent versions of the colors
    	createColors();
    }
    /**
     * ratios, ratio_weights, ratio_colors, ratio_files and ratio_images are parallel arrays and
     * must keep the same length and order. Lower indexes win ties in getRatioMatch, and index 0
     * (ratio 1) is the default for the first hit.
     */
    static final float[] ratios = { 1, 0.5f, 0.25f, 2f,
    	0.75f, 1.5f, 1.75f, 2/3f, 1/3f, 4/3f };
    static final float[] ratio_weights = { 1, 3/4f, 3/4f, 3/4f,
    	1/2f, 1/2f, 3/10f, 3/10f, 3/10f, 3/10f };
    static final int[] ratio_colors = { 0, 0, 0, 0,
    	1, 1, 2, 3, 3, 3 };
    static final String[] ratio_files = { "1", "1-2", "1-4", "2",
    	"3-4", "3-2", "7-4", "2-3", "1-3", "4-3" };
    static final Image[] ratio_images = loadImages(ratio_files);
    
    /**
     * Static, so it is shared by every viewer. Entry 0 is set below and never cleared, so the 1.0
     * line always shows.
     */
    static boolean[] ratio_used = new boolean[ratios.length];
    private static void createColors() {
    	colors_transp = new Color[colors.length][];
    	for (int i=0; i<colors.length; i++) {
	    	int r = colors[i].getRed();
	    	int g = colors[i].getGreen();
	    	int b = colors[i].getBlue();
	    	colors_transp[i] = new Color[nb_transp];
	    	for (int j=0; j<nb_transp; j++) {
	    		colors_transp[i][j] = new Color( r,g,b, 255 * j / nb_transp);
	    	}
    	}
    }
    static {
    	ratio_used[0] = true;
    }
    private static Color getColor(int ratioIndex, double opacity) {
    	if (opacity>1)
    		opacity = 1;
    	if (opacity<0)
    		opacity = 0;
    	// Opacity maps to one of 64 levels. For example, 0.2 gives (int)(0.2*63) = 12.
    	return colors_transp[ratio_colors[ratioIndex]][(int)(opacity * (nb_transp - 1))];
    }
    
    private static Image[] loadImages(String[] files) {
    	Image[] res = new Image[files.length];
    	for (int i=0; i<files.length; i++) {
    		// Images are looked up relative to the JPriroDor class, under
    		// "images/<name>.gif".
    		res[i] = new ImageIcon( JPriroDor.class.
    			getResource( "images/" + files[i] + ".gif")).getImage();
    	}
    	return res;
    }
 
    // The hit events currently displayed
    LinkedList hits = new LinkedList();
    
    // The first and last tap times so far (actual time not interval)
    int firstTime = 0;
    /**
     * The same starting values are restored in clearHitEvents.
     */
    int lastTime = 10;
    
    // number of pixels corresponding to tap 0
    float x0;
    
    // x pixels per tap
    float xscale;
    
    // y pixel corresponding to the ratio 1.0
    float y0;
    
    // y pixels per unit of the logarithm of a ratio
    float yscale;

    
    // expected time interval
    float currentInterval = 0;
    
    // ratio of actual interval/expected interval
    // time between taps/expected time
    float[] intervalRatios = new float[hitBufferSize];
    
    // index in ratios[] of the ratio matching each interval
    int[] ratiomatches = new int[hitBufferSize];

    // difference between actual tap and expected tempo factor
    float[] errors = new float[hitBufferSize];
    
    // difference greater than maxPracticeError this cause failure in practice mode
    boolean[] losts = new boolean[hitBufferSize];
    
    // remember whether the left hand begins or the right hand
    boolean leftHandBegins = true;
    int[] x_coords = new int[hitBufferSize];
    int[] y_coords = new int[hitBufferSize];
    int[] x_sizes = new int[hitBufferSize];
    int[] y_sizes = new int[hitBufferSize];  
    
    boolean practiceMode = false;
    int[] practiceRatios; // ratios to play in practice mode
    int data_history_count = 0;
    
    // whether the lost hits are currently highlighted (blinking)
    boolean showLost = false;

    Ellipse2D.Float ellipse = new Ellipse2D.Float();
    
    // Set to non-null when auto reset mode is active. The thread clears
    // the hits when no hit has occurred for a while.
    Thread autoResetThread = null;
    long lastHitMillis = 0;

	boolean lost = false;
	boolean won = false;
	 
	///////////////////////////////////////////////////////////////////////
    // HERE ENDS THE DECLARATIONS, HERE '''STARTS''' THE METHOD DEFINITIONS
    ///////////////////////////////////////////////////////////////////////     

	
    /** called by HitProducer when tap. requires the HitProducer to be registered
	 */
	public void hitPerformed(HitEvent e) {
        addHitEvent(e);
	}
	
    // CORE EVENT
    /**
     * Change the data structures to reflect the event, update rhythm data
     * and repaint
     * @param e the event
     */
	public synchronized void addHitEvent(HitEvent e) {
		// Hits are ignored after a practice failure, or once every practice ratio has been played.
		// && binds tighter than ||.
		if (lost || practiceMode && hits.size() == practiceRatios.length)
			return;
		
        if (hits.isEmpty()) {
        	firstTime = e.getTime();
        }
        else if (hits.size() == hitBufferSize) {
        	hits.removeFirst();
        	firstTime = ((HitEvent)hits.getFirst()).getTime();
        	leftHandBegins = !leftHandBegins;
        }
        lastTime = e.getTime();
        hits.addLast(e);
        updateRhythmData();
        
        lastHitMillis = System.currentTimeMillis();
        // clearHitEvents stops the reset thread, so the next hit starts a new one.
        if (autoResetThread==null)
        	startAutoReset();
        
        // lost may have just been set by updateRhythmData.
        if (lost)
        	startLostAnimation();

        if (practiceMode && hits.size() == practiceRatios.length && !lost) {
        	won = true;
        	startWinAnimation();
        }
        
		repaint();
	}
	
	public int getHitsCount() {
		return hits.size();
	}
	
	
	// CORE EVENT
    /**
     * Restore initial state
     */
	public synchronized void clearHitEvents() {
		// This return also skips stopAutoReset and leaves data_history_count from the previous
		// clear.
		if (hits.size()==0) // shortcut in case lost again during "clear lost anim"
			return;
		
		stopAutoReset();
		lost = false;
		won = false;
		// Records how many hits were played, so that startPractice can replay their ratios from
		// ratiomatches, which is not cleared here.
		data_history_count = hits.size();
		hits.clear();
        firstTime = 0;
        lastTime = 10;
        leftHandBegins = true;
        currentInterval = 0;
        
        // In practice mode the lines of the practiced ratios stay marked.
        if (!practiceMode)
	        for (int i=1; i<ratio_used.length; i++)
	        	ratio_used[i] = false;
        
		repaint();
	}
	
	// CORE EVENT
    /**
     * Recalculate the rhythm data in the displayed buffer (calls updateAverageTimeInterval)
     */
    private void updateRhythmData() {
    	if (lost) return;
    	HitEvent hev = null;
    	boolean left = true;
    	
    	updateAverageTimeInterval();
    	
	    if (!practiceMode)
	        for (int i=1; i<ratio_used.length; i++)
	        	ratio_used[i] = false;

    	int i = 0;
    	// Stops at the first lost hit. Entries after it keep values from earlier passes.
    	for (Iterator it = hits.iterator(); it.hasNext() && !lost; i++) {
    		HitEvent ev = (HitEvent)it.next();
    		if (hev != null) {
	    		int interval = ev.getTime() - hev.getTime();
	    		int r;
	    		// Hit i in practice mode is judged against practiceRatios[i]. Entry 0 was recorded
	    		// from a first hit, so it is 0.
	    		if (practiceMode && i<practiceRatios.length) // practice ratios are already set
	    			r = practiceRatios[i];
	    		else
	    			// Get the ratio of timing corresponding to this tap
	    			r = getRatioMatch(interval, currentInterval);
	    		// how much tap does not match expected tempo?
	    		float error = (float)(Math.log(interval/currentInterval) - Math.log(ratios[r]));
	    		boolean lost_this = practiceMode && (Math.abs(error) > maxPracticeError);
				lost |= lost_this;
	    		
	    		
	    		intervalRatios[i] = interval/currentInterval;
	    		ratiomatches[i] = r;
	    		errors[i] = error;
	    		losts[i] = lost_this;

	    		ratio_used[r] = true;
    		}
    		else {
	    		intervalRatios[i] = 1;
	    		ratiomatches[i] = 0;
	    		errors[i] = 0;
	    		losts[i] = false;
    		}
    		hev = ev;
    	}
    }
    
    void updateAverageTimeInterval() {
    	HitEvent hev = null;
 	   	// Calculate the weighted average interval
	    // (currentInterval keeps its previous value if no interval is in range)
    	// We drop the tap influence when the error factor reaches 1.5.
    	float intervalsum = 0;
    	float intervalweightsum = 0; // sum of weights
    	int i = 0;
	    // Each interval is scaled to one beat (interval/ratio) and weighted by its ratio, so the
	    // result is the sum of intervals over the sum of ratios. For example, 500 ms at ratio 1
	    // plus 250 ms at ratio 0.5 gives 750/1.5 = 500.
	    for (Iterator it = hits.iterator(); it.hasNext() && !lost; i++) {
	    	HitEvent ev = (HitEvent)it.next();
	    	if (hev != null) {
	    		float interval = ev.getTime() - hev.getTime(); // current interval
	    		
	    		int r;
	    		if (practiceMode && i<practiceRatios.length) // practiceRatios already set
	    			r = practiceRatios[i];
	    		else if (currentInterval > 0)
	    			// Get the ratio of tempo corresponding to this interval
	    			r = getRatioMatch(interval, currentInterval);
	    		else 
	    			r = 0; // no average yet
	    		// how much tap does not match expected tempo?
	    		double error = Math.max(interval/(currentInterval * ratios[r]), 
	    				currentInterval*ratios[r]/interval);
	    		
	    		// disregard results out of range
	    		if (currentInterval == 0 || error < 1.5) {
	    			float intervalweight = ratios[r]; // Weight: longer intervals weigh more
	    			intervalsum += interval/ratios[r] * intervalweight;
	    			intervalweightsum += intervalweight;
	    		}
	    	}
	    	hev = ev;
	    }
	    if (intervalweightsum>0) {
	    	currentInterval = intervalsum / intervalweightsum;
	    }
    }

    
    public float getAverageTimeInterval() {
    	return currentInterval;
    }
    
    /**
     * Returns the best matching index in ratios[] of the given time interval
     * when comparing to the current interval. Zero is given to the 1.0 position.
     * @param interval The time interval (in ms)
     * @param averageTimeInterval The time interval to which to compare
     * @return the index in ratios[] of the closest ratio
     */
	private int getRatioMatch(float interval, float averageTimeInterval) {
	  	// There is no average yet
	  	if (averageTimeInterval == 0) return 0;
	  	// Distance is linear in the ratio. For example, 0.6 is 0.1 from 0.5 but 0.067 from 2/3, so
	  	// it matches index 7.
	  	float r = interval/averageTimeInterval;
        // Match ratios by order
		// The first match will be returned even if there are several available, in
		// which case more primary ratios are preferred (lower index in ratios)

    	double mindist = 0; // the current minimum distance
    	int besti = -1;
        for (int i=0; i<ratios.length; i++) {
        	double dist = Math.abs(r - ratios[i]);
        	// Strict < keeps the lowest index on a tie.
        	if (besti==-1 || dist < mindist) {
        		mindist = dist;
        		besti = i;
        	}
        }
        return besti;
	}

	/**
	 * Call this function to make the current rhythm finish after desired delay
	 */
	public void startAutoReset() {
		// Each call replaces the thread. An older thread sees it is no longer autoResetThread and
		// exits its loop.
		autoResetThread = new Thread() {
			public void run() {
				// The thread keeps running until it is stopped or replaced by a newer one
				while (autoResetThread == this) {
					float i = getAverageTimeInterval(); // current interval
					long t = System.currentTimeMillis() - lastHitMillis;
					// Hits are cleared after 2 s idle, or after 2.5 average intervals. For
					// example, 400 ms gives 1 s. Checks happen every 200 ms.
					if (getHitsCount() > 0 &&
							(t > 2000 || // after 2 seconds or past interval? 
									i != 0 && t > i * 2.5))
						clearHitEvents();
					try {
						Thread.sleep(200); // resolution is about plus or minus 100 ms
					} catch(Exception e) {}
				}
			}
		};
		autoResetThread.start();
	}
	
	
	private void stopAutoReset() {	
		// The running thread stops at its next check. clearHitEvents calls this, so a reset also
		// ends the thread that did it.
		autoResetThread = null;
	}
	  
    private void startLostAnimation() {
    	Thread animThread = new Thread() {
    		public void run() {
    			showLost = false;
    			// 6 blinks
    			for (int i=0; i<12 && lost; i++) {
    				repaint();
    				try {
    					Thread.sleep(100);
    				} catch(Exception e) {}
    				showLost = !showLost;
    			}
    			clearHitEvents();
    		}
    	};
    	animThread.start();
    }
    
    private void startWinAnimation() {
    	Thread animThread = new Thread() {
    		public void run() {
    				// The green halos stay visible for 200 ms before the practice run is cleared.
    				repaint();
    				try {
    					Thread.sleep(200);
    				} catch(Exception e) {}
    			clearHitEvents();
    		}
    	};
    	animThread.start();
    }

    
// PAINTING CODE

	
	public Dimension getPreferredSize() {
		return size;
	}
	
	public Dimension getMinimumSize() {
		return size;
	}
	
	public synchronized void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;

		int w = getWidth();
		int h = getHeight();
		
		// The largest list between actual hits and hits shown during practice mode
		int maxCount = Math.max(hits.size(), practiceMode?practiceRatios.length:0);
        updateXScale(w, maxCount);
        
        // Ratio 0.25 maps to 5% of the height (top) and ratio 2 to 95% (bottom). With h=300,
        // yscale ≈ 129.9 and y0 ≈ 195.
        updateYScale(h, 0.25f, 2);

        // Draw background
        g.setColor(Color.white);
        g.fillRect(0,0,w,h);
        
        // Draw the guidelines and icons
        for (int i=0; i<ratios.length; i++) {
        	float y = toY( ratios[i] );
        	
        	// Draw line
        	g2.setStroke(new BasicStroke(ratio_weights[i]*ratio_weights[i]*3));
        	if (ratio_used[i] || !practiceMode) {
	        	// Used ratios are drawn at 0.2 opacity, unused ones faintly at 0.05.
	        	g.setColor(getColor(i,ratio_used[i]?0.2:0.05));
	        	g2.drawLine(3, Math.round(y), w, Math.round(y));
        	}
        	
        	// Draw image
        	if (ratio_used[i] || !practiceMode)
        		g.drawImage(ratio_images[i], 2, Math.round(y)-ratio_images[i].getHeight(null)/2, null);
        }
        
        HitEvent prev_ev = null;
        boolean left = leftHandBegins;
        
        // Number of hits in viewer.
        int count = hits.size();
        
        int prev_line = rightLeftColor?2:1;
        
        // Draw all the rhythm dots
        for (int i=0; i<count; i++) {
        	x_coords[i] = Math.round(toX(i));
        	y_coords[i] = Math.round(toY(intervalRatios[i]));
        	y_sizes[i] = 5; // simple setting with y_size only
        	x_sizes[i] = y_sizes[i];
        	
        	if (losts[i] && showLost) {
        		g.setColor(lostColor);
        		// Halo radius is dot size + 20, so 25 px for a 5 px dot.
        		ellipse.setFrame(x_coords[i]-(x_sizes[i]+20),y_coords[i]-(y_sizes[i]+20),
        				(x_sizes[i]+20)*2+1, (y_sizes[i]+20)*2+1);
        		g2.fill(ellipse);
        	}
        	if (won) {
        		g.setColor(wonColor);
        		ellipse.setFrame(x_coords[i]-(x_sizes[i]+20),y_coords[i]-(y_sizes[i]+20),
        				(x_sizes[i]+20)*2+1, (y_sizes[i]+20)*2+1);
        		g2.fill(ellipse);
        	}
        	if (!losts[i] || showLost) {
	        	// Draw "fat hits" coherent with lost
	        	g.setColor(getColor(ratiomatches[i], Math.max(0.1,1-Math.abs(errors[i])*12)));
        		g.fillOval(x_coords[i]-(x_sizes[i]+2),y_coords[i]-(y_sizes[i]+2),
        				(x_sizes[i]+2)*2+1, (y_sizes[i]+2)*2+1);
        		// Draw hits
	        	if (!losts[i])
	        		g.setColor(Color.black);
	        	else
	        		g.setColor(Color.red);
    			g.drawOval(x_coords[i]-1,y_coords[i]-1,3,3);
	        	g.setColor(Color.white);
    			g.drawRect(x_coords[i],y_coords[i],1,1);
	        }
	        
	        // Alternate hands
	        left = !left;
        }
        
        // Draw practice if we are in practice mode
        if (practiceMode) {
        	g2.setStroke(new BasicStroke(1));
        	// Since error is a log difference and toY is logarithmic, the tolerance is a fixed
        	// pixel height. For example, 129.9·0.09 ≈ 12 px.
        	int ysize = Math.round(yscale * maxPracticeError); // size of the allowed error
        	// Capped at 0.45 of the hit spacing so neighboring circles do not overlap.
        	int xsize = Math.min(ysize, Math.round(0.45f*xscale)); // in case of rapid tempo
	        for (int i=0; i<practiceRatios.length; i++) {
		        float x = toX( i );
		        float y = toY( ratios[practiceRatios[i]] );
		        // Check if current point has been played without error
	        	if (i<count && !losts[i])
	        		g.setColor(Color.black);
	        	else
	        		// get the gray circle during practice mode
	        		g.setColor(practiceColor);
	        	ellipse.setFrame(x-xsize,y-ysize,xsize*2+1,ysize*2+1);
	        	g2.draw(ellipse);
	        }
        }
        
        // Turn off antialiasing
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	private void updateXScale(float w, int count) {
        float wpad = 0.05f;
        x0 = wpad * w;
        // With w=700: x0 = 35, and the 630 px left are split into count columns.
        xscale = (w-x0*2) / count;
	}
	
	private void updateYScale(float h, float minRatio, float maxRatio) {
		float hpad = 0.05f;
        float y1 = (float)Math.log(minRatio);
        float y2 = (float)Math.log(maxRatio);
        float y1_comp = h * hpad;
        float y2_comp = h * (1 - hpad);
        yscale = (y1_comp - y2_comp)/(y1 - y2);
        y0 = y1_comp - yscale * y1;
	}
	
    protected float toX(int hitNumber) {
    	return x0 + xscale * hitNumber;
    }
   
    protected float toY(float ratio) {
    	// logarithmic scale: ratio 1 maps to y0
    	return y0 + yscale * (float)Math.log(ratio);
    }

	public void startPractice() {
		// Clearing first makes data_history_count the number of hits just played. ratiomatches
		// still holds their ratios.
		if (hits.size()>0) { // reset for practice, even if you need to erase work
			clearHitEvents();
		}
		int count = data_history_count;
		// With no earlier hits there is nothing to replay, and practice mode stays off.
		if (count==0)
			return;
		practiceRatios = new int[count];
		for (int i=0; i<count; i++) {
			practiceRatios[i] = ratiomatches[i];
			ratio_used[practiceRatios[i]] = true;
		}
		practiceMode = true;
		repaint();
	}

	public void stopPractice() {
		// Turned off before clearing so clearHitEvents resets ratio_used.
		practiceMode = false;
		clearHitEvents();
		repaint();
	}
}
