package solvovio.awt;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.util.Observer;

import solvovio.util.EnvironmentProperties;

public class PWDialog extends java.awt.Dialog implements Runnable
{
    private static final boolean isIE3=
	EnvironmentProperties.browserIE3();

    /** IE4 VMs before build 2339: backspace released without a
	matching press is handled in handleEvent(). */
    private static final boolean needsIE4BackspaceFix=
	EnvironmentProperties.browserIE4() && 
	EnvironmentProperties.jvmMSBuild().compareTo(EnvironmentProperties.jvmIE401)<0;

    private static final boolean isSunOSNetscape=
	EnvironmentProperties.getSystemProperty("os.name", "").startsWith("SunOS") &&
	EnvironmentProperties.getSystemProperty("browser", "").startsWith("Netscape") &&
	EnvironmentProperties.getSystemProperty("browser.version", "").startsWith("4.") &&
	EnvironmentProperties.getSystemProperty("java.version", "").startsWith("1.1.2");

    private static final boolean isIE4=EnvironmentProperties.browserIE4();

    // Background management:
    boolean needsRepaint=false;	// lazy repaint
    boolean backspaceSeen=false; /** ...in needsIE4BackspaceFix. */

    /** Call observer.update(null, event) in handleEvent(). */
    public Observer observer;
    
    public boolean hideOnClose;

    private Dimension savedSize;	// ..using align()
    private boolean shownExplicitly=false;
    
    /** tryShow() hides and shows the dialog again,
     * then calls toFront() and requestFocus().
     */
    public void tryShow() {
	hide();
	show();
	toFront();
	requestFocus();
    }

    public PWDialog(java.awt.Component parent, String title)
    {
	this(parent, title, false);
    }
    
    public PWDialog(java.awt.Component parent, String title, boolean modal)
    {
	// The owner is the first Frame up the parent chain, or null if there is none. On the SunOS
	// Netscape setup a new Frame is used instead, and dispose() then disposes it along with the
	// dialog.
	super(frameOrDefault(findEnclosingFrame(parent)), title, false /* modal*/);
 	// Registered for the lazy repaint in PWFrame; dispose() unregisters it.
 	PWFrame.registerWindow(this);
    }

    private static Frame frameOrDefault(Frame frame) {
	if (isSunOSNetscape)
	    return new Frame();
	else
	    return frame;
    }

    private static Frame findEnclosingFrame(java.awt.Component comp) {
	java.awt.Component current = comp;
	while (current != null) {
	    if (current instanceof Frame) {
		return (Frame) current;
	    }
	    current = current.getParent();
	}
	return null;
    }
    
    /** A window listener (the input method adds one once the window
     * has the focus) stops AWT's 1.0 events to this window: a close
     * request then still reaches handleEvent() as WINDOW_DESTROY. */
    protected void processWindowEvent(java.awt.event.WindowEvent e) {
	super.processWindowEvent(e);
	if (e.getID() == java.awt.event.WindowEvent.WINDOW_CLOSING)
	    postEvent(new Event(this, Event.WINDOW_DESTROY, null));
    }

    public boolean handleEvent(java.awt.Event e)
    {
	// With an observer set, the observer sees every event and a close request is not handled here.
	// The dialog then stays open unless the observer acts.
	if(observer!=null){
	    observer.update(null,e);
	}
	else if(e.id==java.awt.Event.WINDOW_DESTROY){
	    if (hideOnClose)
		hide();
	    else dispose();
	    return true;
	}
	
	// backspaceSeen is never reset. Once any press arrives, the release handling below stays off
	// for this dialog.
	if(needsIE4BackspaceFix) {
	    // Backspace pressed:
	    if(e.id== Event.KEY_PRESS && e.key==Event.BACK_SPACE)
		backspaceSeen=true;
	    // Backspace released w/o having been pressed:
	    else if(e.id==Event.KEY_RELEASE && e.key==Event.BACK_SPACE &&
		    !backspaceSeen && (e.target instanceof TextComponent))
		deleteBeforeCaret((TextComponent)e.target);
	}

	return super.handleEvent(e);
    }
    
    private void deleteBeforeCaret(TextComponent comp) {
	if(!comp.isEditable()) return;
	int start=comp.getSelectionStart();
	int end=comp.getSelectionEnd();
	// Nothing before the caret. Example with no selection: "abcd" with the caret at 2 gives "acd"
	// with the caret at 1.
	if(start==0) return;

	String text=comp.getText();
	comp.setText(text.substring(0,start-1)+text.substring(end));
	comp.select(start-1,start-1);
    }
    
    public boolean isShowing() { return isVisible(); }

    public void dispose() {
	PWFrame.unregisterWindow(this);
	// Off the AWT thread, Window.dispose waits for that thread, which may
	// itself wait for a lock the caller holds (a paint under the queue).
	if(isIE3 || !java.awt.EventQueue.isDispatchThread()) {
	    // Hide the dialog and then wait a few seconds before disposing.
	    hide();
	    (new Thread(this, "PWDialog disposer")).start();
	} else {
	    // On the dispatch thread dispose runs at once. On the SunOS Netscape setup, the owner
	    // Frame made by frameOrDefault is disposed too.
	    super.dispose();
	    if(isSunOSNetscape)
		((Frame)getParent()).dispose();
	}
    }
    
    // run() (for IE3)
    public final void run() {
	try { 
	    // Runs only on the disposer thread, after the window was unregistered and hidden. An
	    // interrupt only shortens the wait.
	    Thread.sleep(5000L);
	} catch(InterruptedException e) {
	}
	super.dispose();
    }
    
    public boolean unusuallySmall() {
	Insets insets = insets();
	// True when the height leaves no room inside the insets, e.g. height 27 with insets 23 and 4.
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

    public void show() {
	// Set before showing, so reshapes made during and after show no longer update savedSize.
	shownExplicitly = true;
	super.show();
    }

    public void reshape(int _x, int _y, int _w, int _h) {
	super.reshape(_x, _y, _w, _h);
 	// On IE4, until the first explicit show, remembers the last size that was not collapsed, for
 	// align() to fall back on.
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
 	if (!shownExplicitly && savedSize != null && unusuallySmall()) {
 	    d = savedSize;
 	}
	// TOP equals LEFT and BOTTOM equals RIGHT, so one set of constants serves both axes. ASIS or
	// any other value keeps the current coordinate. Edges keep a 16-pixel gap; centring 400 wide
	// on a 1024 screen gives x 312.
	switch (alignX) {
	  case PWDialog.LEFT: x = 16; break;
	  case PWDialog.CENTER: x = (screenSize.width - d.width) / 2; break;
	  case PWDialog.RIGHT: x = screenSize.width - d.width - 16; break;
	  }
	switch (alignY) {
	  case PWDialog.BOTTOM: y = screenSize.height - d.height - 16; break;
	  case PWDialog.CENTER: y = (screenSize.height - d.height) / 2; break;
	  case PWDialog.TOP: y = 16; break;
	}
	reshape(x, y, d.width, d.height);
    }

    public static final int ASIS = -1;
    public static final int TOP = 0;
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int BOTTOM = 2;
    public static final int RIGHT = 2;


}
