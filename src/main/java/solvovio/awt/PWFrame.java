/*
 * Extends Frame with bookkeeping shared by the program's frames and dialogs: PWFrame and PWDialog
 * constructors register the window in the static windows list, and dispose() removes it.
 * scheduleRepaint() marks visible registered windows and starts at most one background thread,
 * which after a one-second delay repaints every Panel and Canvas in the marked windows. The same
 * run() also performs delayed disposal: dispose() hides the frame, and a new thread disposes it
 * five seconds later. Other helpers position the frame on screen, remember its last on-screen
 * location and route close events.
 */
package solvovio.awt;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Enumeration;
import java.util.Observer;
import java.util.Vector;

import solvovio.util.EnvironmentProperties;

public class PWFrame extends java.awt.Frame implements Runnable
{
    private static final boolean isIE4=EnvironmentProperties.browserIE4();

    /** Set on Microsoft VMs: tryShow() then hides a visible frame
	before showing it again. */
    public static final boolean needBB149Fix=EnvironmentProperties.javaVendorMS();
	
    // Background management:

    /** Call observer.update(null, event) in handleEvent(). */
    public Observer observer;
    
    /**
     * Chooses what a close request does when no observer is set: hide rather than dispose.
     */
    public boolean hideOnClose=false;

    private Dimension savedSize;	// ..using align()
    private boolean shownExplicitly=false;
    /**
     * Last location and size seen overlapping the screen; null until recordLocation() first
     * succeeds.
     */
    private Point historicalLocation;
    private Dimension historicalSize;

    // Background management:

    /** windows holds the registered PWFrames and PWDialogs
     * so that they can be lazily repainted.
     */
    static Vector windows=new Vector();

    /** repaintLock and repaintThread are maintained for the classwide
     * purpose of doing a Java lazy repaint of all frames.
     */
    static Object repaintLock=new Object();
    /**
     * Guarded by repaintLock; non-null while a repaint thread is waiting, so later requests only
     * set flags.
     */
    static Thread repaintThread=null;
    static final int REPAINT_DELAY_MS=1000;
    /**
     * Set once, by the static initializer below.
     */
    static boolean isMicrosoftVM;
    static {
	detectMicrosoftVM();
    }

    boolean needsRepaint=false;	// lazy repaint
    /**
     * True only for the unregistered instance made by the private constructor, which run() uses as
     * the repaint task.
     */
    private boolean isRepaintThread=false;

    private static String getSystemPropertyOrEmpty(String prop) {
	String val= null;
	try { val= java.lang.System.getProperty(prop); }
	catch(Exception ignore) { }
	if(val != null)
	    return val;
	return "";
    }
    
    public PWFrame() {
	registerWindow(this);
    }
    
    public PWFrame(String title) {
	super(title);
	registerWindow(this);
    }
    
    /** A window listener (the input method adds one once the window
     * has the focus) stops AWT's 1.0 events to this window: a close
     * request then still reaches handleEvent() as WINDOW_DESTROY. */
    protected void processWindowEvent(java.awt.event.WindowEvent e) {
	super.processWindowEvent(e);
	if (e.getID() == java.awt.event.WindowEvent.WINDOW_CLOSING)
	    postEvent(new Event(this, Event.WINDOW_DESTROY, null));
    }

    public boolean handleEvent(Event e) {
	// An observer receives every event, including WINDOW_DESTROY, which is then passed to the
	// superclass instead of closing the window here.
	if(observer!=null)
	    observer.update(null,e);
	else if(e.id==Event.WINDOW_DESTROY){
	    if (hideOnClose)
		hide();
	    else
		dispose();
	    return true;
	}
	return super.handleEvent(e);
    }

    public void dispose() {
	// Unregistering first keeps scheduleRepaint() and the repaint thread away from the window
	// while it waits to be disposed.
	unregisterWindow(this);
	hide();

	// The real dispose happens a few seconds later on another thread.
	(new Thread(this, "PWFrame dispose")).start();
    }

    private static void detectMicrosoftVM() {
	try {
	    String vendor= java.lang.System.getProperty("java.vendor");
	    // A missing java.vendor throws NullPointerException here; it is caught, leaving
	    // isMicrosoftVM false.
	    if(vendor.indexOf("Microsoft")<0) return;
	} catch(Exception e) {
	    return;
	}
	isMicrosoftVM=true;
    }

    static void registerWindow(java.awt.Component comp) {
	windows.addElement(comp);
    }
    
    static void unregisterWindow(java.awt.Component comp) {
	windows.removeElement(comp);
    }
 
    static void scheduleRepaint(java.awt.Component comp) {
	java.awt.Component rootParent=comp;
	while(rootParent!=null 
	      && !(rootParent instanceof PWFrame)
	      && !(rootParent instanceof PWDialog)) {
	    rootParent= rootParent.getParent();
	}
	if (rootParent!=null && rootParent instanceof PWFrame) {
	    ((PWFrame)rootParent).needsRepaint= false;
	    return;
	}
	else if (rootParent!=null && rootParent instanceof PWDialog) {
	    ((PWDialog)rootParent).needsRepaint= false;
	    return;
	}
	
 	// On the Microsoft VM, nothing is repainted while at most
 	// one window is registered.
 	if( PWFrame.isMicrosoftVM && windows.size()<=1) return;
 	else if( windows.size()==0) return;
 
	// Iterates over a clone so registrations from other threads cannot disturb the enumeration;
	// the casts rely on the list holding only PWFrame and PWDialog objects.
	Enumeration elements=((Vector)windows.clone()).elements();
	while(elements.hasMoreElements() ) {
	    java.awt.Component w=(Window)elements.nextElement();

	    // Hidden windows are not marked, so the next repaint pass skips them.
	    if (!w.isVisible()) continue;

	    if (w instanceof PWFrame )
		((PWFrame)w).needsRepaint= true;
	    else
		((PWDialog)w).needsRepaint= true;
	}
	synchronized(repaintLock) {
	    // Only one repaint thread runs at a time; the flags set above are read when it wakes.
	    if(repaintThread==null) {
		// This instance comes from the private constructor and is never registered, so it does not
		// appear in windows itself.
		repaintThread=new Thread(new PWFrame(1,2,3), "PWFrame repaint");
		repaintThread.start();
	    }
	}
    }
    
    private PWFrame(int i, int j, int k) {
	isRepaintThread=true;
    }
    
    public final void run() {
	if(isRepaintThread) {
	    try { 
		Thread.sleep(REPAINT_DELAY_MS);
	    } catch(InterruptedException e) { }
	    
	    synchronized(repaintLock) {
		// Clearing before the pass lets a request that arrives during the repaint start a new
		// thread instead of being lost.
		repaintThread=null;
	    }
	    

	    Enumeration elements=((Vector)windows.clone()).elements();
	    while(elements.hasMoreElements() ) {
		Object o=elements.nextElement();
		if ( o instanceof PWFrame) {
		    PWFrame w=(PWFrame)o;
		    // Each pass also records the location of every registered frame, whether it is marked
		    // or not.
		    w.recordLocation();
		    if (w.needsRepaint) {
			repaintTree(w);
			w.needsRepaint=false;
		    }
		}
		else {
		    PWDialog w=(PWDialog)o;
		    if (w.needsRepaint) {
			repaintTree(w);
			w.needsRepaint=false;
		    }
		}
	    }
	    return;
	}
	// Reached by any instance other than the repaint one: the delayed second half of dispose().
	try { 
	    Thread.sleep(5000L);
	} catch(InterruptedException e) {
	}
	super.dispose();
    }

    /** Repaints every Panel and Canvas in the component tree,
     * parents before children. */
    private void repaintTree(java.awt.Component comp) {
	if ((comp instanceof Panel)
	    || (comp instanceof java.awt.Canvas)) {
	    comp.repaint();
	}
	if (comp instanceof Container) {
	    java.awt.Component[] comps=
		((Container)comp).getComponents();
	    for(int i=0; i<comps.length; i++)
		repaintTree(comps[i]);
	}
    }
    
    public boolean unusuallySmall() {
	java.awt.Insets insets = insets();
	// A window no taller than its top and bottom insets has no content area; align() then falls
	// back to savedSize.
	if (size().height > insets.top + insets.bottom) {
	    return false;
	} else {
	    return true;
	}
    }

    public void validate() {
 	unusuallySmall();
	super.validate();
    }

    public void reshape(Point p, Dimension d) {
	// A null argument keeps the current value.
	if(p==null) p=location();
	if(d==null) d=size();
	reshape(p.x,p.y,d.width,d.height);
    }

    private void recordLocation() {
	Dimension screenSize = getToolkit().getScreenSize();
	Point p = location();
	Dimension d = size();
	// If the frame overlaps with the screen rectangle,
	// remember its location and size.
	if ((p.x + d.width >= 0) && (p.x < screenSize.width)
	    && (p.y + d.height >= 0) && (p.y < screenSize.height)) {
	    // For example, on a screen 1024 wide, a frame at x = -500 that is 600 wide ends at 100 and
	    // is recorded; one at x = 1100 is not.
	    historicalLocation = p;
	    historicalSize = d;
	}
    }

    public Point getHistoricalLocation() {
	return historicalLocation;
    }

    public Dimension getHistoricalSize() {
	return historicalSize;
    }

    public boolean showMightFail() {
	Point p = location();
	// On SunOS the result is true at any position; elsewhere only the two exact positions below
	// give true.
	if (EnvironmentProperties.osIsSunOS()) {
	    return true;
	}
	if (p.x == -32000 && p.y == -32000)
	    return true;
	if (p.x == 3000 && p.y == 3000)
	    return true;
	return false;
    }

    public void tryShow() {
	// On Microsoft VMs a visible frame is hidden first and shown again.
	if(needBB149Fix && isVisible())
	    hide();
	
	// After the hide above this shows the frame again; otherwise an already visible frame only
	// receives focus.
	if (!isVisible()) {
	    show();
	}
	else {
	    requestFocus();
	}
	// Records the position reached after showing.
	recordLocation();

    }

    public void show() {
	shownExplicitly = true;
	super.show();
    }

    public void reshape(int _x, int _y, int _w, int _h) {
	super.reshape(_x, _y, _w, _h);
 	// The requested size is remembered only on IE4, only before the first show(), and only while
 	// the frame is not collapsed.
 	if (isIE4 && !shownExplicitly && !unusuallySmall()) {
 	    savedSize = new Dimension(_w, _h);
 	}
    }

    public void align(int alignX, int alignY) {
	Toolkit kit = getToolkit();
	Dimension screenSize = kit.getDefaultToolkit().getScreenSize();
	Point p = location();
	int x = p.x;
	int y = p.y;
	Dimension d = size();
 	// Before the first show, a collapsed frame is placed using the size it was last given.
 	if (!shownExplicitly && savedSize != null && unusuallySmall()) {
 	    d = savedSize;
 	}
	// ASIS (-1) matches no case and keeps the current coordinate. With a 1024x768 screen and a
	// 400x300 frame, CENTER gives x = (1024 - 400) / 2 = 312 and y = (768 - 300) / 2 = 234, and
	// RIGHT gives x = 1024 - 400 - 16 = 608.
	switch (alignX) {
	  case PWFrame.LEFT: x = 16; break;
	  case PWFrame.CENTER: x = (screenSize.width - d.width) / 2; break;
	  case PWFrame.RIGHT: x = screenSize.width - d.width - 16; break;
	  }
	switch (alignY) {
	  case PWFrame.BOTTOM: y = screenSize.height - d.height - 16; break;
	  case PWFrame.CENTER: y = (screenSize.height - d.height) / 2; break;
	  case PWFrame.TOP: y = 16; break;
	}
	reshape(x, y, d.width, d.height);
    }

    public static final int ASIS = -1;
    /**
     * TOP shares 0 with LEFT and BOTTOM shares 2 with RIGHT, so each code has meaning only on its
     * own axis.
     */
    public static final int TOP = 0;
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int BOTTOM = 2;
    public static final int RIGHT = 2;

}
