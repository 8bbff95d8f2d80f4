package solvovio.awt;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Scrollbar;

/**
 * Double-buffered scrolling panel. Subclasses paint in display coordinates into an offscreen
 * image, and only the dirty band or newly exposed rows are repainted.
 */
public abstract class ScrollCanvas extends Panel {

    private Object lock = new Object();
    
    private int displayTop;
    private int displayBottom;

    private boolean layoutDirty;
    private Scrollbar scrollbar;
    private boolean scrollbarVisible = false;
    private int lineIncrement = 1;
    private int pageIncrement = 10;
    private int maxScrollPoint;
    protected int scrollPoint;

        

    protected int scrollerWidth = 18;
    
    private Image offscreenImage;
    private Graphics offscreenGraphics;

    /**
     * Scroll point the offscreen image currently shows; it differs from scrollPoint until the next
     * paint.
     */
    private int paintedScrollPoint;
    private int imageWidth;
    private int imageHeight;
    private boolean fullRepaintNeeded = true;
    /**
     * The dirty band is in display coordinates. It is empty when dirtyTop >= dirtyBottom and is
     * reset inverted after each paint so min and max can widen it.
     */
    private int dirtyTop;
    private int dirtyBottom;

    private static boolean scrollbarValueBroken;

    private AWT awtHelper = AWT.getAWT();
    
    // Detects scrollbars whose maximum does not account for the visible amount.
    static {
	Scrollbar sb = new Scrollbar();
	// Value 70 with visible amount 50 and maximum 100. A scrollbar that clamps it to maximum minus
	// visible reports 50.
	sb.setValues(70, 50, 0, 100);
	scrollbarValueBroken = sb.getValue() != 70;
    }


    public ScrollCanvas() {
	setLayout(null);
	scrollbar = new Scrollbar(Scrollbar.VERTICAL);
	add(scrollbar);
	scrollbar.hide();
    }
    

    /////////////////////////////////////////////////////////////////////
    //
    // Convenience methods for subclasses
    //
    
    // These helper methods encapsulate the locking required to
    // handle updates on multiple threads (except for paint)


    protected void setLineIncrement(int newLineIncrement) {
	synchronized (lock) { 
	    // Keeps lineIncrement plus pageIncrement unchanged until updateScrollbar recomputes the
	    // page size.
	    pageIncrement += lineIncrement - newLineIncrement;
	    lineIncrement = newLineIncrement;
	    if (!layoutDirty) {
		layoutDirty =true;
		repaint();	
	    }
	}
    }
    
    
    // Indicate to the user handler that the display has changed and may need to be
    // repainted.  Several calls to displayChanged(st,en) may be compressed into one, 
    // with bounds that envelope the smaller ranges.
    
    protected void displayChanged() {
	synchronized (lock) { 
	    // Only the first request after a paint calls repaint; later ones merge into it.
	    if (!fullRepaintNeeded)  {
		fullRepaintNeeded = true;
		repaint();
	    }
	}
    }
    

    // This version allows small updates to be handled more efficiently.
    
    // Each update request may be compressed into a single 
    // update spanning the original update plus any other recent updates.
    // If the complete display needs to be updated after the compression,
    // a full repaint is requested.
    
    protected void displayChanged(int st, int en) {
	synchronized (lock) { 
	    int paintedBottom = paintedScrollPoint+imageHeight;
	    // Ranges outside the painted image are ignored; they are painted when scrolled into view.
	    if (fullRepaintNeeded || st >= paintedBottom || en <= paintedScrollPoint) return;
	    // Clips the range to the painted image and widens the dirty band around it.
	    dirtyTop = Math.min(dirtyTop,Math.max(st,paintedScrollPoint));
	    dirtyBottom = Math.max(dirtyBottom,Math.min(en,paintedBottom));
	    if (dirtyTop  <= paintedScrollPoint && dirtyBottom >= paintedBottom) {
		fullRepaintNeeded = true;
		repaint();
	    }
	    else repaint(0, dirtyTop-paintedScrollPoint, 
			 imageWidth, dirtyBottom-dirtyTop);
	}
    }

    
    protected void setDisplayBounds(int newDisplayTop, int newDisplayBottom) {
	synchronized (lock) { 
	    // Repaints the band between the old and new top, and the band between the old and new
	    // bottom.
	    if (displayTop < newDisplayTop) 
		displayChanged(displayTop,newDisplayTop);
	    else 
		displayChanged(newDisplayTop,displayTop);
	    if (displayBottom < newDisplayBottom) 
		displayChanged(displayBottom,newDisplayBottom);
	    else 
		displayChanged(newDisplayBottom,displayBottom);
	    displayTop = newDisplayTop;
	    displayBottom = newDisplayBottom;

	    // Keep the scrollPoint within the range of the display.
	    int height = size().height;
	    // Keeps the scroll point so the view never shows space above the top or below the bottom.
	    if (scrollPoint < displayTop) 
		scrollTo(displayTop);
	    else if (scrollPoint > displayBottom - height) 
		scrollTo(Math.max(displayBottom - height,displayTop));
	    
	    layoutDirty = true;
	} 
	// Called outside the lock.
	repaint();
    }


    protected int getDisplayBottom() {
	synchronized (lock) { 
	    return displayBottom; 
	}
    }


    protected int getScrollPoint() {
	synchronized (lock) { 
	    return scrollPoint;
	}
    }

    
    //////////////////////////////////////////////////////////////////////
    //
    // Component methods
    //
    // These may be called from any thread (except paint)


    public void reshape(int x, int y, int width, int height) { 
	synchronized (lock) { 
	    layoutDirty = true;
	}
	super.reshape(x,y,width,height); 
	repaint();
    }

        
    public Dimension preferredSize() {
	return minimumSize();
    }
    
    
    public Dimension minimumSize() {
	return new Dimension(20, 10);
    }
    
    
    public boolean handleEvent(Event evt) {
	if (evt.target == scrollbar) {
	    synchronized (lock) { 
		// Ignores scrollbar events while the bar is hidden.
		if (!scrollbarVisible) return true;
		int newScrollPoint = scrollPoint;
		
		switch (evt.id) {
		case Event.SCROLL_LINE_UP: 
		case Event.SCROLL_PAGE_UP: 
		    newScrollPoint = scrollPoint - 
			(evt.id == Event.SCROLL_LINE_UP ? lineIncrement : pageIncrement);
		    if (newScrollPoint < displayTop) newScrollPoint = displayTop;
		    break;
		case Event.SCROLL_LINE_DOWN: 
		case Event.SCROLL_PAGE_DOWN:
		    newScrollPoint = scrollPoint + 
			(evt.id == Event.SCROLL_LINE_DOWN ? lineIncrement : pageIncrement);
		    if (newScrollPoint > maxScrollPoint) newScrollPoint = maxScrollPoint;
		    break;
		case Event.SCROLL_ABSOLUTE:
		    newScrollPoint = scrollbar.getValue();
		}
		
		scrollTo(newScrollPoint);
		return true;
	    } 
	}
	else return super.handleEvent(evt);
    }
    

    protected void scrollTo(int newScrollPoint) {
	synchronized (lock) { 
	    if (newScrollPoint != scrollPoint) {
		scrollPoint = newScrollPoint;  
		layoutDirty = true;
		repaint();
	    }
	}
    }
    

    private void updateScrollbar() {
	// The tree lock comes before lock, matching update().
	synchronized(awtHelper.getTreeLock(this)) {
	    synchronized (lock) { 
		Dimension s = size();
		if (s.width <= 0 || s.height <= 0) return;
		
		maxScrollPoint = displayBottom - s.height;
		if (maxScrollPoint > displayTop) {
		    // On a clamping scrollbar the maximum includes the visible amount. Example: bottom 500
		    // and height 200 pass 500 rather than 300.
		    int max = ((scrollbarValueBroken) ? displayBottom : maxScrollPoint);
		    if (!scrollbarVisible) {
			scrollbar.show();
			scrollbarVisible = true;
		    }
		    scrollbar.setValues(scrollPoint, s.height, displayTop, max);
		    scrollbar.reshape(s.width - scrollerWidth, 0, scrollerWidth, s.height);
		    pageIncrement = s.height - lineIncrement;
		    if (pageIncrement < lineIncrement) pageIncrement = lineIncrement;
		    scrollbar.setPageIncrement(pageIncrement);
		    scrollbar.setLineIncrement(lineIncrement);
		}
		else if (scrollbarVisible) {
		    scrollbar.hide();
		    scrollbarVisible = false;
		    // The content fits, so scrolling resets to the top and everything is repainted.
		    scrollPoint = displayTop;
		    fullRepaintNeeded = true;
		}
	    }
	}
    }

    
    // Returns false if painting was not possible.
    
    private boolean paintOffscreen() {
	int paintedWidth;
	int fillTop, fillBottom;

	synchronized (lock) {
	    Dimension s = size();
	    int sysWidth = s.width;
	    int sysHeight = s.height;
	    // The scrollbar strip is not painted.
	    paintedWidth = (scrollbarVisible) ? sysWidth - scrollerWidth : sysWidth;
	    int paintedHeight = sysHeight;
	    
	    if (paintedWidth <= 0 || paintedHeight <= 0) return false;
	    fillTop = dirtyTop;
	    fillBottom = dirtyBottom;

	    
	    if (offscreenImage == null || imageWidth != sysWidth || imageHeight != sysHeight) { 
		if (offscreenImage != null) {
		    offscreenGraphics.dispose();
		}
		
		offscreenImage = createImage(sysWidth, sysHeight);
		offscreenGraphics  = offscreenImage.getGraphics();
		imageWidth = sysWidth;
		imageHeight = sysHeight;


		// There has been an image resize.  The new image contains garbage that
		// must be repainted.
		paintedScrollPoint = 0;  
		fullRepaintNeeded = true;
	    }

	    if (scrollPoint != paintedScrollPoint) { 

		if (!fullRepaintNeeded) {
		    // Blit the part of the image that stays valid and repaint
		    // only the rest; if nothing can be reused, repaint fully.
		    
		    int devB = scrollPoint + paintedHeight;
		    // When scrolling up, old rows move down. Rows from copyTop on are reused, rows past a
		    // dirty band are skipped, and the uncovered top is repainted.
		    if (paintedScrollPoint > scrollPoint) {
			int copyTop = paintedScrollPoint;
			if (fillTop < devB && fillBottom > copyTop) copyTop = fillBottom;
			if (copyTop >= devB) {
			    fullRepaintNeeded = true;
			} else {
			    offscreenGraphics.copyArea(0,copyTop,paintedWidth,devB-copyTop, 0,paintedScrollPoint-scrollPoint); 
			    fillTop = scrollPoint;
			    fillBottom = copyTop;
			}
		    } else {
			int copyBottom = paintedScrollPoint + paintedHeight;
			if (fillBottom > scrollPoint && fillTop < copyBottom) copyBottom = fillTop;
			if (copyBottom <= scrollPoint) {
			    fullRepaintNeeded = true;
			} else {
			    offscreenGraphics.copyArea(0,scrollPoint, paintedWidth,copyBottom-scrollPoint, 0,paintedScrollPoint-scrollPoint);
			    fillTop = copyBottom;
			    fillBottom = devB;
			}
		    }
		}  
		    
		// Shifts the Graphics so its total translation is -scrollPoint, letting paint() use
		// display coordinates.
		offscreenGraphics.translate(0, paintedScrollPoint - scrollPoint);
		paintedScrollPoint = scrollPoint;
	    }

	    if (fullRepaintNeeded) {
		fillTop = paintedScrollPoint;
		fillBottom = paintedScrollPoint + paintedHeight;
	    }
	    fullRepaintNeeded = false;
	    // Inverted empty band, so the next displayChanged() starts fresh.
	    dirtyTop = paintedScrollPoint+paintedHeight;  
	    dirtyBottom = paintedScrollPoint;
	}

	// Paint outside the lock, so that updates may continue meanwhile.
	if (fillBottom > fillTop) 
	    paint(offscreenGraphics, 0, fillTop, paintedWidth, fillBottom - fillTop);
    
	return true;
    }
    
    public final void update(Graphics g) {
	if (!isShowing()) return;

	// The scrollbar is updated first so paintOffscreen sees its current visibility.
	if (layoutDirty) {  
	    synchronized(awtHelper.getTreeLock(this)) {
		synchronized (lock) { 
		    layoutDirty = false;
		    updateScrollbar();
		}
	    }
	}   

	if (paintOffscreen())
	    g.drawImage(offscreenImage, 0, 0, null);
    }

    // Don't bother clearing -- the offscreen image covers everything.
    public final void paint(Graphics g) {update(g);}


    /**
     * Coordinates are display coordinates. It is called without this class's lock, from the
     * painting thread.
     */
    protected abstract void paint(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight);
}
