/*
 * A Panel that paints its own background: up to shadowSize one-pixel shadow bands around its edge,
 * then the inner area filled with a tile or a stretched solid-color image. The tile comes from
 * this panel or a ColorPanel ancestor with the same background. A LightweightColorPanel child
 * whose parent is a ColorPanel without frameNotifier gets no peer of its own; getEnclosingPanel
 * decides this. That child's graphics, repaints, visibility, image and font queries then go to the
 * parent, with coordinates offset by the child's bounds. The parent paints such children after
 * itself in update, and handleMouse forwards mouse events to them while tracking the armed child
 * and the button state.
 */
package solvovio.awt;

import java.awt.AWTError;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

import solvovio.util.ResourceManager;

public class ColorPanel extends Panel {

    /**
     * Set once by the static initializer; when true, getEnclosingPanel always returns null and
     * update paints no children, so no panel is hosted.
     */
    static boolean microsoftVm = false;
    /**
     * Cached solid-color image of the background, built lazily in updateWork; setBackground clears
     * it so a new color rebuilds the image.
     */
    Image backgroundImage;
    PWImage tile;
    /**
     * Number of shadow bands; when zero the color and image arrays stay null and updateWork's band
     * loop does not run.
     */
    int shadowSize;
    /**
     * Index i is the band i pixels in from the edge; topImages and bottomImages hold the matching
     * one-color images.
     */
    Color topColors[];
    Color bottomColors[];
    Image topImages[];
    Image bottomImages[];
    /**
     * A side draws band i only while i is below its count, so a count above shadowSize adds
     * nothing.
     */
    int shadowSizeN, shadowSizeW, shadowSizeE, shadowSizeS;
    /**
     * Extra space that insets() adds on each side so laid-out children sit inside the shadow.
     */
    int shadowInsetN, shadowInsetW, shadowInsetE, shadowInsetS;
    /**
     * When set, updateWork schedules a PWFrame repaint, update skips painting children, and no
     * LightweightColorPanel child is hosted here.
     */
    boolean frameNotifier;
    /**
     * A non-null value turns on the per-event trace printed by handleMouse.
     */
    String debugTag;

    private static AWT awtHelper;

    /**
     * Becomes true the first time this panel is hosted and is never reset, which lets
     * getEnclosingPanel detect a later move to a non-hosting parent.
     */
    private boolean reparentedToContainer = false;
    /**
     * Child that received the last forwarded mouse event; armed records whether the button was
     * down at that time.
     */
    private Component armedComponent;
    private boolean armed = false;

    static {
	// Any Throwable raised while reading the properties, such as a null vendor, leaves microsoftVm
	// false.
	try {
	    // Determine whether we're running the Microsoft VM.
	    String vendor = System.getProperty("java.vendor");
	    String version = System.getProperty("java.version");
	    if (vendor.indexOf("Microsoft") >= 0 &&
		! "1.0.2".equals(version)) {
		microsoftVm = true;
	    }

	} catch (Throwable t) {}
	// imageFromColor relies on this helper.
	awtHelper = AWT.getAWT();
    }

    public ColorPanel() {
    }

    /**
     * Shares the tile and background only; shadow fields stay zero, so the copy paints no bands.
     */
    public ColorPanel(ColorPanel copyMe) {
	this.tile = copyMe.tile;
	setBackground(copyMe.getBackground());
    }

    public ColorPanel(ResourceManager resources) {
	frameNotifier = resources.getBoolean("frameNotifier", false);
	debugTag = resources.getString("debug");
	Color bg = resources.getColor("bg");
	Color fg = resources.getColor("fg");
	if (bg != null) {
	    setBackground(bg);
	}
	if (fg != null) {
	    setForeground(fg);
	}
	tile = resources.getImage("bgTile");
	shadowSize = resources.getInt("shadowSize", 0);
	// Missing band colors chain from the previous band, starting at shadowColor (default black).
	// With shadowSize 3 and only topColor2 set to white, the top bands are black, white, white,
	// and every bottom band is black.
	if (shadowSize > 0) {
	    Color defaultColor = resources.getColor("shadowColor", Color.black);
	    Color c1 = defaultColor;
	    Color c2 = defaultColor;
	    topColors = new Color[shadowSize];
	    bottomColors = new Color[shadowSize];
	    topImages = new Image[shadowSize];
	    bottomImages = new Image[shadowSize];
	    for (int i = 0; i < shadowSize; i++) {
		Color topColor = resources.getColor("topColor"+(i+1),c1);
		Color bottomColor = resources.getColor("botColor"+(i+1),c2);
		topColors[i] = topColor;
		bottomColors[i] = bottomColor;
		topImages[i] = imageFromColor(topColor, this);
		bottomImages[i] = imageFromColor(bottomColor, this);
		c1 = topColor;
		c2 = bottomColor;
	    }
	}
	// Each side falls back through a chain, such as shadowSizeW, then wShadowSize, then
	// hShadowSize, then shadowSize. With shadowSize 2 and hShadowSize 0, W and E get 0 while N and
	// S get 2.
	int hShadowSize = resources.getInt("hShadowSize", shadowSize);
	int vShadowSize = resources.getInt("vShadowSize", shadowSize);
	int shadowSizeW = resources.getInt("wShadowSize", hShadowSize);
	int shadowSizeE = resources.getInt("eShadowSize", hShadowSize);
	int shadowSizeN = resources.getInt("nShadowSize", vShadowSize);
	int shadowSizeS = resources.getInt("sShadowSize", vShadowSize);
	this.shadowSizeW = resources.getInt("shadowSizeW", shadowSizeW);
	this.shadowSizeE = resources.getInt("shadowSizeE", shadowSizeE);
	this.shadowSizeN = resources.getInt("shadowSizeN", shadowSizeN);
	this.shadowSizeS = resources.getInt("shadowSizeS", shadowSizeS);

	// -1 marks "not given": a side whose inset chain stays negative uses that side's shadow size.
	// With no inset keys and shadowSizeN 2, shadowInsetN is 2.
	int shadowInset = resources.getInt("shadowInset", -1);
	int hShadowInset = resources.getInt("hShadowInset", shadowInset);
	int vShadowInset = resources.getInt("vShadowInset", shadowInset);
	int wShadowInset = resources.getInt("wShadowInset", hShadowInset);
	int eShadowInset = resources.getInt("eShadowInset", hShadowInset);
	int nShadowInset = resources.getInt("nShadowInset", vShadowInset);
	int sShadowInset = resources.getInt("sShadowInset", vShadowInset);
	shadowInsetW = resources.getInt("shadowInsetW", 
					wShadowInset < 0 ? this.shadowSizeW : wShadowInset);
	shadowInsetE = resources.getInt("shadowInsetE", 
					eShadowInset < 0 ? this.shadowSizeE : eShadowInset);
	shadowInsetN = resources.getInt("shadowInsetN", 
					nShadowInset < 0 ? this.shadowSizeN : nShadowInset);
	shadowInsetS = resources.getInt("shadowInsetS", 
					sShadowInset < 0 ? this.shadowSizeS : sShadowInset);
    }

    /**
     * Nonpositive side insets are ignored, and nothing is added unless shadowSize is positive.
     */
    public java.awt.Insets insets() {
        Insets exposed = super.insets();
	Insets borderOnly = exposed;
	if (shadowSize > 0) {
	    // Paranoia is a virtue
	    borderOnly = (Insets) exposed.clone();
	    if (shadowInsetN > 0) {
		borderOnly.top += shadowInsetN;
	    }
	    if (shadowInsetW > 0) {
		borderOnly.left += shadowInsetW;
	    }
	    if (shadowInsetS > 0) {
		borderOnly.bottom += shadowInsetS;
	    }
	    if (shadowInsetE > 0) {
		borderOnly.right += shadowInsetE;
	    }
	}
	return borderOnly;
    }

    public void setBackground(Color c) {
	super.setBackground(c);
	backgroundImage = null;
    }

    /**
     * Returns this panel if it, or an ancestor ColorPanel, has the
     * background color bgColor and also has a tile.
     */
    public ColorPanel getTilePanel(Color bgColor) {
	// A color matches when it is the same reference or equal. A null bgColor matches only a null
	// background, and a mismatch ends the search here.
	if (bgColor != getBackground() &&
	    (bgColor == null || ! bgColor.equals(getBackground()))) {
	    return null;
	} else if (tile != null) {
	    return this;
	} else {
	    // Non-ColorPanel containers are skipped; only the nearest ColorPanel ancestor is asked,
	    // and it applies the same color test to its own background.
	    Component parent = getParent();
	    while (parent != null) {
		if (parent instanceof ColorPanel) {
		    return ((ColorPanel)parent).getTilePanel(bgColor);
		}
		parent = parent.getParent();
	    }
	    return null;
	}
    }

    /**
     * Reached through tileRect after getTilePanel picked a panel with a tile; if ensure fails,
     * null makes the caller use a solid fill.
     */
    public PWImage getTile() {
	if (tile.ensure()) {
	    tile.optimizeSpeed();
	    return tile;
	} else {
	    return null;
	}
    }

    public void paint(Graphics g) {
	update(g);
    }

    public static Image imageFromColor(Color color, Component c) {
	return awtHelper.imageFromColor(color);
    }

    // Fills the rectangle (x0, y0)-(x1, y1) with a stretched image
    void drawImageRect(Graphics g, Image image, int x0, int y0, int x1, int y1) {
	g.drawImage(image, x0, y0, x1 - x0, y1 - y0, null);
    }

    // Fills the rectangle (x0, y0)-(x1, y1) with a solid color
    void fillColorRect(Graphics g, Color color, int x0, int y0, int x1, int y1) {
	g.setColor(color);
	g.fillRect(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Returns false when no usable tile exists, and updateWork then fills with the background
     * color instead.
     */
    boolean tileRect(Graphics g, Color color, int x0, int y0, int x1, int y1) {
	ColorPanel tilePanel = getTilePanel(color);
	if (tilePanel == null) {
	    return false;
	} else {
	    PWImage tile = tilePanel.getTile();
	    if (tile == null) {
		return false;
	    } else {
		int w = tile.getWidth();
		int h = tile.getHeight();
		// Tiles repeat from (x0, y0) by the tile's size, and the clip trims the last row and
		// column. Over a width of 100 with a 30-pixel tile, copies start at 0, 30, 60 and 90, and
		// the last shows only 10 pixels.
		Graphics clippedGfx = g.create();
		clippedGfx.clipRect(x0, y0, x1 - x0, y1 - y0);
		for (int y = y0; y < y1; y += h) {
		    for (int x = x0; x < x1; x += w) {
			tile.draw(clippedGfx, x, y);
		    }
		}
		clippedGfx.dispose();
		return true;
	    }
	}
    }

    public void updateWork(Graphics g) {
	if (this.frameNotifier) {
	    PWFrame.scheduleRepaint(this);
	}
	Dimension size = size();
	int width = size.width;
	int height = size.height;
	if ((width > 0) && 
	    (height > 0)) {
	    
	    // Fill in shadows
	    int x0 = 0;
	    int x1 = width;
	    int y0 = 0;
	    int y1 = height;
	    // Each pass paints one pixel per active side and shrinks the rectangle. West and east span
	    // the current height, and north and south span between the updated x0 and x1. With
	    // shadowSize 2 on a 100x50 panel, the fill gets (2,2)-(98,48).
	    for (int i = 0; i < shadowSize; i++) {
		Image topImage = topImages[i];
		// Bottom images run in reverse, so the outermost bottom band uses the last bottom color.
		Image bottomImage = bottomImages[shadowSize - 1 - i];
		if (i < shadowSizeW) {
		    drawImageRect(g, topImage, x0, y0, x0 + 1, y1);
		    x0++;
		}
		if (i < shadowSizeE) {
		    drawImageRect(g, bottomImage, x1 - 1, y0, x1, y1);
		    x1--;
		}
		if (i < shadowSizeN) {
		    drawImageRect(g, topImage, x0, y0, x1, y0 + 1);
		    y0++;
		}
		if (i < shadowSizeS) {
		    drawImageRect(g, bottomImage, x0, y1 - 1, x1, y1);
		    y1--;
		}
	    }
	    Color bg = getBackground();
	    // The tile is tried first; the cached color image is used only when no tile panel or tile
	    // is available.
	    if (! tileRect(g, bg, x0, y0, x1, y1)) {
		if (backgroundImage == null) {
		    backgroundImage = imageFromColor(bg, this);
		}
		drawImageRect(g, backgroundImage, x0, y0, x1, y1);
	    }
	}
    }

    /**
     * Returns the parent to host into, or null when this panel should act as an ordinary peered
     * component.
     */
    private Container getEnclosingPanel() {
        if (microsoftVm) {
            // Assume working lightweights
            return null;
        }
	if (this instanceof LightweightColorPanel) {
	    Container parent = getParent();
	    if ((parent instanceof ColorPanel) && ! ((ColorPanel)parent).frameNotifier) {

		// ColorPanel is not allowed to downgrade this to false
		reparentedToContainer = true;

		return parent;
	    } else if (reparentedToContainer) {
		// Once hosted, a null or non-hosting parent makes every caller of this method throw.
		throw new AWTError("Lightweight component now parented in non-ColorPanel");
	    } else {
		return null;
	    }
	} else {
	    return null;
	}
    }

    private boolean isLightweightHosted(Component comp) {
       if (! (comp instanceof ColorPanel)) {
            return false;
       } if (((ColorPanel)comp).getEnclosingPanel() != null) {
            return true;
	} else {
            return false;
	}
    }

    // Creates a Graphics translated and clipped to the child's bounds,
    // carrying the child's font and foreground color
    private Graphics makeChildGraphics(Graphics containingGfx,
				       Component child) {
        // create(x, y, w, h) moves the origin to the child's corner and clips to its size, so the
        // child paints in its own coordinates.
        Rectangle childRect = child.bounds();
        Graphics childGfx = containingGfx.create(childRect.x,
                                                 childRect.y,
                                                 childRect.width,
                                                 childRect.height);

        childGfx.setFont(child.getFont());
        childGfx.setColor(child.getForeground());

	return childGfx;
    }
        
    public void update(Graphics g) {
	// Uses the overridden isShowing, so a hosted panel checks its own visibility and its parent's.
	if (! isShowing()) {
	    return;
	}
	updateWork(g);
	// Children are painted after this panel's background so they appear on top; each gets its own
	// graphics, which is disposed afterwards.
	if (!microsoftVm && !frameNotifier) {
	    Component[] children = getComponents();
	    for (int i = 0; i < children.length; i++) {
		if ((children[i] instanceof LightweightColorPanel) &&
		    children[i].isVisible()) {
		    Graphics childGfx = makeChildGraphics(g, children[i]);
		    children[i].update(childGfx);
		    childGfx.dispose();
		}
	    }
	}
    }

    public java.awt.Graphics getGraphics() {
       Component enclosingPanel = getEnclosingPanel();
       if (enclosingPanel != null) {
	   // The parent's graphics is disposed once a narrowed copy has been made; null is returned
	   // when the parent has none.
	   Graphics containingGfx = enclosingPanel.getGraphics();
	   if (containingGfx == null) {
	       return null;
	   } else {
	       Graphics childGfx = makeChildGraphics(containingGfx, this);
	       containingGfx.dispose();
	       return childGfx;
	   }
       } else {
           return super.getGraphics();
	}
        
    }

    public void repaint(long tm, int x, int y, int width, int height) {
       Component enclosing = getEnclosingPanel();
       if (enclosing != null) {
	   // The request is clipped to this panel and shifted into parent coordinates. With bounds
	   // (10,20,50,30), repaint(tm, -5, 5, 100, 100) becomes parent area x 10..60, y 25..50, i.e.
	   // (10,25,50,25).
	   Rectangle containingRect = bounds();
           int x0 = containingRect.x + Math.max(0, x);
           int x1 = containingRect.x + Math.min(containingRect.width,
                                                x + width);
           int y0 = containingRect.y + Math.max(0, y);
           int y1 = containingRect.y + Math.min(containingRect.height,
                                                y + height);
           enclosing.repaint(tm, x0, y0, x1 - x0, y1 - y0);
        } else {
           super.repaint(tm, x, y, width, height);
        }
       
    }

    public boolean isShowing() {
       Component enclosing = getEnclosingPanel();
       if (enclosing != null) {
           if (isVisible() && enclosing.isShowing()) {
               return true;
           } else {
               return false;
	    }
        } else {
           return super.isShowing();
        }
    }

    public void show() {
       if (! isVisible()) {
           // A hosted panel has no peer, so the parent is invalidated for layout and asked,
           // through repaint, to redraw this area.
           super.show();
           Component enclosing = getEnclosingPanel();
           if (enclosing != null) {
               enclosing.invalidate();
               repaint();
            }
	}
       
    }

    public void hide() {
       if (isVisible()) {
           super.hide();
           Component enclosing = getEnclosingPanel();
           if (enclosing != null) {
               enclosing.invalidate();
               repaint();
            }
	}
       
    }

    public void addNotify() {
       // Hosted panels never create a peer; everything else in this class routes through the
       // parent instead.
       if (getEnclosingPanel() != null) return;
       super.addNotify();
       
    }

    public void removeNotify() {
       // Guards against removing a peer that a hosted panel never created.
       if (isDisplayable()) {
           super.removeNotify();
        }
       
    }

    public void reshape(int x, int y, int width, int height) {
       // Repainting before and after the move redraws both the old and the new area in the parent.
       if (getEnclosingPanel() != null) {
           repaint();
           super.reshape(x, y, width, height);
           repaint();
        } else {
           super.reshape(x, y, width, height);
        }
       
    }

    public java.awt.Component add(String name, java.awt.Component toAdd) {
	// Lightweight panels refuse children in every add overload.
	if (this instanceof LightweightColorPanel) {
	    throw new IllegalArgumentException("Not really a container");
	}
	return super.add(name, toAdd);
    }

    public java.awt.Component add(java.awt.Component toAdd) {
	if (this instanceof LightweightColorPanel) {
	    throw new IllegalArgumentException("Not really a container");
	}
	return super.add(toAdd);
    }

    public java.awt.Component add(java.awt.Component toAdd, int position) {
	if (this instanceof LightweightColorPanel) {
	    throw new IllegalArgumentException("Not really a container");
	}
	return super.add(toAdd, position);
    }

    public boolean handleEvent(Event evt) {
	// Only mouse events aimed at this panel itself, and only when it has children, are redirected;
	// all other events go to super.
	if ((evt.target == this) && (countComponents() != 0)) {
	    //
	    // Handle mouse events for lightweights
	    //

	    switch (evt.id) {
	    case Event.MOUSE_DOWN:
	    case Event.MOUSE_UP:
		return handleMouse(evt, true);
	    case Event.MOUSE_ENTER:
	    case Event.MOUSE_EXIT:
	    case Event.MOUSE_DRAG:
	    case Event.MOUSE_MOVE:
		return handleMouse(evt, false);
	    }
	}

	return super.handleEvent(evt);
    }

    /**
     * Fixed-width labels keep the handleMouse trace lines aligned.
     */
    static String eventName(int id) {
	switch (id) {
	case Event.MOUSE_DRAG: return "DRAG ";
	case Event.MOUSE_MOVE: return "MOVE ";
	case Event.MOUSE_ENTER: return "ENTER";
	case Event.MOUSE_EXIT: return "EXIT ";
	case Event.MOUSE_UP: return "UP   ";
	case Event.MOUSE_DOWN: return "DOWN ";
	default: return "OTHER(" + id + ")";
	}
    }

    private boolean handleMouse(Event evt, boolean pressOrRelease) {

	// Fancy mouse logic that depresses lightweight buttons as appropriate
	// Generates appropriate leave and enter events

	boolean wasArmed = armed;
	// Press and release set the button state; other events keep the previous state.
	boolean nowDown = pressOrRelease ? (evt.id == Event.MOUSE_DOWN) : wasArmed;
	// While the button stays down, events go to the armed child even outside its bounds. An exit
	// with the button up targets no child.
	boolean shouldLeave = (wasArmed && nowDown);
	boolean mustLeave = (evt.id == Event.MOUSE_EXIT) && !nowDown;

	boolean hadButton = (armedComponent != null);
	Component relativeTo = shouldLeave ? armedComponent
                                           : (mustLeave ? null
                                                        : findChildAt(evt.x, evt.y));

	if (debugTag != null) {
	    System.err.println("# ColorPanel " + debugTag +
			       ": "+ (wasArmed ? "d" : "u") +
			       (nowDown ? "d" : "u") +
			       " " + (hadButton ? "o" : "x") +
			       (relativeTo != null ? (relativeTo == armedComponent ? "o" 
										   : "n")
					       : "x") +
			       " " + eventName(evt.id) +
			       " @ " + evt.x + "," + evt.y);
	}
	// Press on A: enter A, then DOWN to A. Drags go to A as DRAG. Release over B: UP and EXIT to
	// A, ENTER to B, and wasArmed resets, so B gets MOVE.
	if (armedComponent != relativeTo) {
	    if (wasArmed) {
		deliverMouse(armedComponent, evt, Event.MOUSE_UP);
	    }
	    deliverMouse(armedComponent, evt, Event.MOUSE_EXIT);
	    deliverMouse(relativeTo, evt, Event.MOUSE_ENTER);

	    // Treat the new component as not yet armed, so it gets a
	    // press or move event that lets it refresh its depression
	    // state from the current button state.
	    wasArmed = false;
	}

	if (nowDown == wasArmed) {
	    if (nowDown) {
		deliverMouse(relativeTo, evt, Event.MOUSE_DRAG);
	    } else {
		deliverMouse(relativeTo, evt, Event.MOUSE_MOVE);
	    }
	} else {
	    if (nowDown) {
		deliverMouse(relativeTo, evt, Event.MOUSE_DOWN);
	    } else {
		deliverMouse(relativeTo, evt, Event.MOUSE_UP);
	    }
	}

	armedComponent = relativeTo;
	armed = nowDown;
	// Always returns true, so redirected mouse events never reach super.handleEvent.
	return true;
    }

    private Component findChildAt(int x, int y) {
	Component[] children = getComponents();
	// The first matching child in getComponents order wins when hosted children overlap.
	for (int i = 0; i < children.length; i++) {
	    if (isLightweightHosted(children[i]) &&
		children[i].bounds().inside(x, y) &&
		children[i].isShowing()) {
		return children[i];
	    }
	}
	return null;
    }

    private void deliverMouse(Component dest, Event evt, int type) {
	if (dest == null) {
	    return;
	}
	// The copied event keeps time, key, modifiers and argument, with coordinates shifted by the
	// child's location.
	Point translation = dest.location();
	dest.deliverEvent(new Event(dest, evt.when, type,
				    evt.x - translation.x,
				    evt.y - translation.y,
				    evt.key, evt.modifiers, evt.arg));
    }

    // Some ugly proxying

    public int checkImage(Image image, int width, int height, 
			  ImageObserver observer) {
       // A hosted panel has no peer, so this method and the ones after it send their queries to
       // the parent.
       Component enclosing = getEnclosingPanel();
       if (enclosing != null) {
           return enclosing.checkImage(image, width, height, observer);
        } else {
           return super.checkImage(image, width, height, observer);
        }
       
    }

    public Image createImage(ImageProducer producer) {
       Component enclosing = getEnclosingPanel();
       if (enclosing != null) {
           return enclosing.createImage(producer);
        } else {
           return super.createImage(producer);
	}
    }

    public java.awt.Image createImage(int width, int height) {
       Component enclosing = getEnclosingPanel();
       if (enclosing != null) {
           return enclosing.createImage(width, height);
        } else {
           return super.createImage(width, height);
	}
    }

    public java.awt.image.ColorModel getColorModel() {
       Component enclosing = getEnclosingPanel();
       if (enclosing != null) {
           return enclosing.getColorModel();
        } else {
           return super.getColorModel();
	}
    }

    public java.awt.FontMetrics getFontMetrics(Font font) {
       Component enclosing = getEnclosingPanel();
       if (enclosing != null) {
           return enclosing.getFontMetrics(font);
        } else {
           return super.getFontMetrics(font);
	}
    }

    public boolean prepareImage(java.awt.Image image, int width, int height, 
				ImageObserver observer) {
       Component enclosing = getEnclosingPanel();
       if (enclosing != null) {
           return enclosing.prepareImage(image, width, height, observer);
        } else {
           return super.prepareImage(image, width, height, observer);
        }
       
    }

    // Debugging goo

    static int totalLeaves;
    static int matchingLeaves;
    static int totalContainers;
    static int matchingContainers;

    /**
     * The counters are shared statics, reset on every call; tallyComponents then walks the whole
     * tree from component.
     */
    public static void printStats(Component component, String label) {
	totalLeaves = 0;
	matchingLeaves = 0;
	totalContainers = 0;
	matchingContainers = 0;

	tallyComponents(component, false);

	System.err.println(label + ": " +
			   matchingLeaves + "/" + totalLeaves + " leaves, " +
			   matchingContainers + "/" + totalContainers + " containers");
    }
    
    /**
     * A leaf matches when it is a hosted LightweightColorPanel and its parent is a ColorPanel. A
     * container matches when it is a ColorPanel, its parent is a ColorPanel, and every child
     * matches. All children are visited even after one fails, and the root is passed false so it
     * never matches.
     */
    private static boolean tallyComponents(Component component,
					   boolean parentIsLightweightHosted) {
	boolean atomic = false;

	Component[] children = null;

	if (component instanceof java.awt.Container) {
	    children = ((java.awt.Container) component).getComponents();
	}

	if ((children == null) || (children.length <= 0)) {
	    atomic = parentIsLightweightHosted &&
		(component instanceof LightweightColorPanel) &&
		((ColorPanel) component).getEnclosingPanel() != null;
	    totalLeaves++;
	    if (atomic) {
		matchingLeaves++;
	    }
	} else {
	    atomic = (component instanceof ColorPanel) && parentIsLightweightHosted;

	    for (int i = 0; i < children.length; i++) {
		if (! tallyComponents(children[i], component instanceof ColorPanel)) {
		    atomic = false;
		}
	    }

	    totalContainers++;
	    if (atomic) {
		matchingContainers++;
	    }
	}

	return atomic;
    }

}
