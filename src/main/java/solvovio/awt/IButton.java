/*
 * Draws a push button from four pictures (up, down, disabled and rollover) taken from a
 * ResourceManager, and swaps between them as the mouse moves, presses and releases. The pictures
 * come either from files named by a base name plus suffix with "-up", "-dn", "-dis" and "-roll"
 * endings, or from keyed images when no name is configured. The button's size is the largest width
 * and height among the pictures that load; updateSize computes it lazily under the object lock
 * before painting or layout. handleMouse runs the state changes, posts an ACTION_EVENT for a press
 * followed by a release inside, and copies the state onto an optional gangee button.
 */
package solvovio.awt;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

import solvovio.util.ResourceManager;

public class IButton extends ColorPanel implements LightweightColorPanel {
    private int state;
    /**
     * The first four constants index the images array; STATE_MAX is that array's length, not a
     * state.
     */
    static final int STATE_UP = 0, STATE_DOWN = 1, STATE_DISABLED = 2,
	STATE_ROLLOVER = 3, STATE_MAX = 4;
    private ResourceManager resourceManager;
    private String name;
    private String baseName;
    private PWImage[] images;		// indexed by state
    /**
     * A second button whose shown state follows this one's and which also receives an ACTION_EVENT
     * on each click.
     */
    private IButton gangee;
    private boolean sizeValid = true;
    private int buttonH, buttonW;
    private boolean opaque = false;
    private String debugTag;
    /**
     * Whether the mouse was pressed as of the previous event, carried into move, enter, exit and
     * drag events, which do not themselves report the button.
     */
    private boolean wasArmed = false;
    protected String rollStatus;
    protected Applet applet;

    public IButton(ResourceManager rm) {
	this(rm, (Applet) null);
    }

    public IButton(ResourceManager rm, Applet applet) {
	super(rm);
	this.applet = applet;
	loadProperties(rm);
	loadImages(rm);
    }

    public IButton(ResourceManager rm, String[] imageKeys) {
	this(rm, imageKeys, null);
    }

    /**
     * Every key must name a sub-manager before any images load; the first key's set is shown, and
     * an empty array is rejected.
     */
    public IButton(ResourceManager rm, String[] imageKeys, Applet applet) {
	super(rm);
	this.applet = applet;
	loadProperties(rm);
	if (imageKeys.length < 1)
	    throw new IllegalArgumentException("imageKeys must have an element");
	
	for (int i=0; i<imageKeys.length; i++)
	    if (rm.getRM(imageKeys[i]) == null)
		throw new IllegalArgumentException("subRM ("+imageKeys[i]+") missing");
	
	setImages(imageKeys[0]);
    }

    /**
     * Must run before loadImages, which reads baseName from the top-level manager.
     */
    private void loadProperties(ResourceManager rm) {
	resourceManager = rm;
	baseName = resourceManager.getString("images");
	debugTag = resourceManager.getString("debug");
	opaque = resourceManager.getBoolean("opaque", false);
	rollStatus = resourceManager.getString("rollStatus");
	setButtonState(STATE_UP);
    }

    /**
     * rm may be a sub-manager: its suffix is appended to the top-level baseName, so base "play"
     * with suffix "-on" loads "play-on-up", "play-on-dn" and so on. If either part is null, rm's
     * own "images" string names the files, and if that is also null the keyed images are used.
     */
    private void loadImages(ResourceManager rm) {
	String suffix = rm.getString("suffix");
	if (baseName == null || suffix == null)
	    name = rm.getString("images");
	else
	    name = baseName + suffix;

	if (name == null) {
	    PWImage up = rm.getImage("up");
	    PWImage dn = rm.getImage("down");
	    PWImage dis = rm.getImage("disabled");
	    PWImage roll = rm.getImage("rollover");
	    setImages(up, dn, dis, roll);
	} else {
	    // Note that getFileImage() can return null if an image can't be found.
	    PWImage up = rm.getFileImage(name + "-up");
	    PWImage dn = rm.getFileImage(name + "-dn");
	    PWImage dis = rm.getFileImage(name + "-dis");
	    PWImage roll = rm.getFileImage(name + "-roll");
	    setImages(up, dn, dis, roll);
	}
    }

    // Specify a new set of images, e.g. ("off" or "on").
    public void setImages(String imageKey) {
	// Reloads all four images from the sub-manager under imageKey while keeping the top-level
	// baseName.
	ResourceManager rm = resourceManager.getRM(imageKey);
	loadImages(rm);
    }

    public void setImages(PWImage up, PWImage dn, PWImage dis, PWImage roll) {
	PWImage[] newImages = {up, dn, dis, roll};
	
	// The array and sizeValid change together under the lock that update and minimumSize also
	// hold, so neither sees new images with the old size.
	synchronized(this) {
	    images = newImages;
	    sizeValid = false;
	}
	if (debugTag != null)
	    System.err.println("# IButton " + debugTag + name + "  setImages");
	repaint();
    }

    /**
     * The previous gangee is reset to up so it is not left showing pressed or rollover.
     */
    public void setGangee(IButton gangee) {
	if (this.gangee != null && this.gangee != gangee && this.gangee.state != STATE_UP) {
	    this.gangee.state = STATE_UP;
	    this.gangee.repaint();
	}
	this.gangee = gangee;
    }

    // Recomputes buttonH and buttonW, based on the image sizes.
    // Throw out non-existent images, and calculate the max image size.
    // Done once after the images change.
    private void updateSize() {
	if (sizeValid) return;

	buttonH = 0; 
	buttonW = 0;
	for (int i = 0; i < STATE_MAX; i++) {
	    if (images[i] != null) {
		if (!images[i].ensure())
		    images[i] = null;
		else {
		    int w = images[i].getWidth();
		    if (buttonW < w) buttonW = w;
		    int h = images[i].getHeight();
		    if (buttonH < h) buttonH = h;
		}
	    }
	}
	// Without an up image the whole array is discarded, so update draws nothing until setImages is
	// called again.
	if (images[0] == null) {
	    images = null;
	    System.err.println("IButton ("+name+") has no `up' image");
	}
	sizeValid = true;
    }

    public boolean handleEvent(Event e) {
	switch (e.id) {
	case Event.MOUSE_DOWN:
	case Event.MOUSE_UP:
	    return handleMouse(e, true);

	case Event.MOUSE_MOVE:
	case Event.MOUSE_ENTER:
	case Event.MOUSE_EXIT:
	case Event.MOUSE_DRAG:
	    return handleMouse(e, false);

	default:
	    return super.handleEvent(e);
	}
    }

    private boolean handleMouse(Event e, boolean reportClick) {
	// Presses arm and releases disarm; the other events keep the previous armed value.
	boolean armed = (reportClick ? e.id == Event.MOUSE_DOWN : wasArmed);
	boolean inside;
	if (e.id == Event.MOUSE_EXIT)
	    inside = false;
	else
	    inside = (e.x >= 0 && e.x < buttonW && e.y >= 0 && e.y < buttonH);
	
	if (debugTag != null)
	    System.err.println("# IButton " + debugTag + name +
			       (inside?" o ":" x ") +
			       (wasArmed?"d":"u") + (armed?"d":"u") +
			       " " + ColorPanel.eventName(e.id) +
			       " @ " + e.x +"," + e.y);
	
	// Requires that the previous event left the button pressed inside; a release after dragging
	// out finds state UP and posts nothing.
	if (e.id == Event.MOUSE_UP && inside && state == STATE_DOWN && isEnabled()) {
	    postEvent(new Event(this, Event.ACTION_EVENT, null));
	    if (gangee != null)
		postEvent(new Event(gangee, Event.ACTION_EVENT, null));
	}
	
	// Held inside gives DOWN, hovering inside gives ROLLOVER, and outside gives UP; a release
	// inside becomes ROLLOVER.
	int newState = (inside ? (armed?STATE_DOWN:STATE_ROLLOVER) : STATE_UP);
	if (newState != state) {
	    setButtonState(newState);
	    repaint();
	}
	
	// Sets the gangee's field directly, bypassing its setButtonState.
	if (gangee != null && gangee.state != newState) {
	    gangee.state = newState;
	    gangee.repaint();
	}

	wasArmed = armed;
	return true;
    }

    public void update(Graphics g) {
	if (!isShowing()) return;
	
	// could erase the background of the button, but it looks icky
	// during state changes.
	if (!opaque)
	    super.update(g);
	
	// Descend to the DISABLED state if necessary!
	int showState = (isEnabled() ? state : STATE_DISABLED);
	
	// Whenever images is non-null, updateSize has kept the up image, so the fallback to STATE_UP
	// always has a picture; each picture is centered in the max box, for example x=(44-40)/2=2.
	synchronized(this) {
	    updateSize();
	    if (images != null) {
		if (images[showState] == null)
		    showState = STATE_UP;
		PWImage image = images[showState];
		int imageH = image.getHeight();
		int imageW = image.getWidth();
		image.draw(g, (buttonW - imageW)/2, (buttonH - imageH)/2);
	    }
	}
    }

    /**
     * Returns the previous state; an unchanged state returns at once with no status-bar change.
     * The status bar shows rollStatus on entering rollover and is cleared on leaving it.
     */
    protected int setButtonState(int newState) {
	if (state == newState)
	    return state;
	
	if (debugTag != null)
	    System.err.println("# IButton " + debugTag + name + "  state " + newState);

	if (applet != null && rollStatus != null) {
	    // if rolling over, show message on status bar, if leaving, make blank.
	    if (newState == STATE_ROLLOVER)
		applet.showStatus(rollStatus);
	    else if (state == STATE_ROLLOVER)
		applet.showStatus("");
	}

	int oldState = state;
	state = newState;
	return oldState;
    }

    int getButtonState() {
	return state;
    }

    /**
     * Layout calls here can trigger the first updateSize and therefore the images' ensure().
     */
    public Dimension minimumSize() {
	synchronized(this) {
	    updateSize();
	    return new Dimension(buttonW, buttonH);
	}
    }

    public Dimension preferredSize() {
	return minimumSize();
    }

    /**
     * Keeps state; update shows the disabled picture because it checks isEnabled().
     */
    public void disable() { 
	if (!isEnabled()) return;
	super.disable(); 
	repaint();
    }

    public void enable() { 
	if (isEnabled()) return;
	super.enable();
	repaint();
    }

    /**
     * Unlike the no-argument forms, this also resets state to UP or DISABLED.
     */
    public void enable(boolean enable) { 
	if (isEnabled() == enable) return;
	super.enable(enable);
	setButtonState(enable ? STATE_UP : STATE_DISABLED);
	repaint();
    }

    public String toString() {
	String s;
	switch (state) {
	case STATE_UP: s = "UP"; break;
	case STATE_DOWN: s = "DOWN"; break;
	case STATE_DISABLED: s = "DISABLED"; break;
	case STATE_ROLLOVER: s = "ROLLOVER"; break;
	default: s = "???"; break;
	}
	return "IButton(state="+s+",name="+name+",buttonH="+buttonH+",buttonW="+buttonW+"\n    ,base="+baseName+"\n    ,rollStatus="+rollStatus+") {\n"+super.toString()+"}\n";
    }
}
