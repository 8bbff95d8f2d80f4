/*
 * Holds the client side of a slide display and passes its changes on to local views and listeners.
 * The server drives it through the c-prefixed callbacks via the SlideControlProxy made in
 * rpcStart: cShowSlide switches the current slide, cSetInfo records slide positions, and the
 * telepointer and prefetch calls go out to every registered SlideDisplayView. rpcConnect gives the
 * server the named StringC and IntC parts, and for "slide." names a new SlideC from the context.
 * When the connection ends, the proxy is dropped and the telepointer and slide are cleared.
 */
package solvovio.apps.annotation;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import solvovio.parts.IntC;
import solvovio.parts.StringC;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

/**
 * The client instantiation of a slide display.
 */

public
class SlideDisplayC extends DOImplementation
    implements SlideControlSink {

    private SlideClientContext context;
    private SlideC slide;
    /**
     * These four stay at -1 until the first cSetInfo; getIndex and getCount choose the current or
     * the next pair by their flag.
     */
    private int index = -1;
    private int count = -1;
    private int nextIndex = -1;
    private int nextCount = -1;
    private boolean telepointerOn;
    private int telepointerX, telepointerY;
    /**
     * getTitle returns these two parts, which the server fills in through rpcConnect.
     */
    private StringC showSetName = new StringC();
    private StringC loadSetName = new StringC();
    public StringC presenterName = new StringC();
    public StringC presenterImage = new StringC();
    public StringC recordingNotes = new StringC();
    public IntC annotateColor = new IntC();
    public String annotationFont;
    private Vector views = new Vector(3);
    private EventRegistry listeners = new EventRegistry();
    SlideDisplayCEvent slideEvent =
      new SlideDisplayCEvent(this, SlideDisplayCEvent.SLIDE);
    SlideDisplayCEvent infoEvent =
      new SlideDisplayCEvent(this, SlideDisplayCEvent.INFO);

    private SlideControlProxy proxy;

    public SlideDisplayC(SlideClientContext ctx) {
	context = ctx;
    }

/**
 * Subscribe a contextual view to the display control.
 */

    public void addView(SlideDisplayView v) {
	// A new view is told the current slide and telepointer at once so it starts in step; this also
	// fires slideEvent to every listener.
	views.addElement(v);
	notifySlideChanged();
	notifyTelepointerChanged();
    }

/**
 * Notify the views and listeners that the slide has changed.
 */

    private void notifySlideChanged() {
	for (Enumeration e = views.elements(); e.hasMoreElements(); )
	    ((SlideDisplayView) e.nextElement()).slideChanged(slide);
	fireEvent(slideEvent);
    }

/**
 * Notify interested views that the telepointer has changed.
 */

    private void notifyTelepointerChanged() {
	for (Enumeration e = views.elements(); e.hasMoreElements(); )
	    ((SlideDisplayView) e.nextElement()).telepointerChanged(
	      telepointerOn, telepointerX, telepointerY);
    }

/**
 * Subscribe a listener to the display.
 */

    public void addSlideDisplayCListener(SlideDisplayCListener l) {
	listeners.addListener(l);
    }

    public void removeSlideDisplayCListener(SlideDisplayCListener l) {
	listeners.removeListener(l);
    }

    private void fireEvent(SlideDisplayCEvent event) {
	listeners.fire(event);
    }

/**
 * DistObject glue.
 */

    protected void rpcStart(Channel ch) throws IOException {
	proxy = new SlideControlProxy(this, ch);
    }

    protected DistObject rpcConnect(String name, Proxy p) {
	if (name.startsWith("slide.")) {
	    // For the name "slide.42" the id given to newSlideC is "42".
	    String sid = name.substring("slide.".length());
	    return context.newSlideC(sid);
	} else if (name.equals("curShowSetName")) {
	    return showSetName;
	} else if (name.equals("curLoadSetName")) {
	    return loadSetName;
	} else if (name.equals("presenterName")) {
	    return presenterName;
	} else if (name.equals("presenterImage")) {
	    return presenterImage;
	} else if (name.equals("recordingNotes")) {
	    return recordingNotes;
	} else if (name.equals("annotateColor")) {
	    return annotateColor;
	} else {
	    return null;
	}
    }

    protected void rpcEnd(Proxy p) {
	proxy = null;
	// Both calls notify the views, so a disconnect leaves them with the telepointer off and no
	// slide.
	setTelepointer(false, 0, 0);
	setSlide(null);
    }

    public void cSetParams(String annotationFont) {
	this.annotationFont = annotationFont;
    }

    public void cShowSlide(DistObject dobj) {
	setSlide((SlideC) dobj);
    }

    public void cSetInfo(int index, int count, int nextIndex, int nextCount) {
	this.index = index;
	this.count = count;
	this.nextIndex = nextIndex;
	this.nextCount = nextCount;
	fireEvent(infoEvent);
    }

    public void cTelepoint(short tx, short ty) {
	setTelepointer(true, tx, ty);
    }

    public void cTelepointerOff() {
	setTelepointer(false, 0, 0);
    }

    public void cPrefetch(DistObject dobj) {
	prefetch((SlideC) dobj);
    }

    public void cCancelPrefetch(DistObject dobj) {
	cancelPrefetch((SlideC) dobj);
    }

    private void setSlide(SlideC newSlide) {
	// Showing the same slide object again does nothing, so views and listeners hear only of real
	// changes.
	if (slide == newSlide)
	    return;
	slide = newSlide;
	notifySlideChanged();
	notifyTelepointerChanged();
    }

    void setTelepointer(boolean isOn, int tx, int ty) {
	telepointerOn = isOn;
	telepointerX = tx;
	telepointerY = ty;
	notifyTelepointerChanged();
    }

    private void prefetch(SlideC slide) {
	for (Enumeration e = views.elements(); e.hasMoreElements(); )
	    ((SlideDisplayView) e.nextElement()).prefetch(slide);
    }

    private void cancelPrefetch(SlideC slide) {
	for (Enumeration e = views.elements(); e.hasMoreElements(); )
	    ((SlideDisplayView) e.nextElement()).cancelPrefetch(slide);
    }

/**
 * Interface for server control
 */

    public void sendTelepointer(boolean isOn, int tx, int ty) {
	// With no proxy, before rpcStart or after rpcEnd, the request is dropped.
	if (proxy == null)
	    return;
	if (isOn) {
	    // The casts keep only the low 16 bits, so 40000 is sent as -25536.
	    proxy.sTelepoint((short) tx, (short) ty);
	} else {
	     proxy.sTelepointerOff();
	}
    }

/**
 * Accessors
 */

    public SlideC getSlide() {
	return slide;
    }
    public int getIndex(boolean nextSlide) {
	return nextSlide ? nextIndex : index;
    }
    public int getCount(boolean nextSlide) {
	return nextSlide ? nextCount : count;
    }
    public URL getURL() {
	// Return the URL for the currently displayed slide.
	if (slide != null)
	    return slide.getURL();
	return null;
    }
    public StringC getTitle(boolean next) {
	return next ? loadSetName : showSetName;
    }
}
