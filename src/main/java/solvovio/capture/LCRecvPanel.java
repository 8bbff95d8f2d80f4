/*
 * Draws the frames of a bound LCRecvC as a grid of tile images, overlays a drawn mouse cursor, and
 * shows idle text or an idle image while no frame exists. The receiver calls setFrame and
 * updateCursorPoint, which store state under lock and request a repaint. Paint then copies that
 * state under the same lock, decides whether scrollbars are needed, and draws. When the frame is
 * larger than the panel, two scrollbars and a corner piece appear, and handleEvent moves scrollX
 * and scrollY; otherwise the frame is centred. A bound transmitter's sending value decides whether
 * the idle image is shown.
 */
package solvovio.capture;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.image.IndexColorModel;

import solvovio.awt.AWT;
import solvovio.awt.Fixes;
import solvovio.awt.PWImage;
import solvovio.awt.image.MemImageProducer;
import solvovio.parts.IntCEvent;
import solvovio.parts.IntCListener;
import solvovio.util.ResourceManager;

public class LCRecvPanel extends Panel 
    implements IntCListener 
{
    static AWT awt = AWT.getAWT();

    // True when this AWT counts the visible amount in a scrollbar's maximum.
    private static boolean scrollbarValueMismatch; 
    static {
	 // Probe: with a visible amount of 50 and a maximum of 100, such an AWT limits the value to
	 // 50, so 70 does not stick.
	 Scrollbar s = new Scrollbar();
	 s.setValues(70, 50, 0, 100);
	 scrollbarValueMismatch = (s.getValue() != 70);
    }

    /**
     * Thickness in pixels of each scrollbar, also subtracted from the panel size to get the
     * scrolled pane.
     */
    static final int SCROLLBAR_SIZE = 18;
    static final int SCROLL_STEP_SMALL = 10;
    static final int SCROLL_STEP_LARGE = 20;

    LCRecvC receiver;
    LCXmitC transmitter;

    Image backgroundImage;	// image used to fill the background
				// of the panel

    int preferredWidth;
    int preferredHeight;
    
    /**
     * When true and a frame exists, preferredSize reports the frame's pixel size instead of
     * preferredWidth and preferredHeight.
     */
    boolean trackSize;
    
    Font labelFont;
    String idleText = "";
    PWImage idleImage;
    
    /**
     * Guards frame and the fields marked lock, which both the receiver's calls and paint read and
     * write.
     */
    Object lock = new Object();
    TileGrid frame;
    /*lock*/Point cursorPoint;

    /*lock*/boolean needsRelayout;
    /*lock*/boolean scrolling;
    /*lock*/int scrollX, scrollY;

    Scrollbar horizontalBar = new Scrollbar(Scrollbar.HORIZONTAL);
    Scrollbar verticalBar = new Scrollbar(Scrollbar.VERTICAL);
    Panel corner = new Panel();

    Dimension lastSize;

    Image cursorImage;
    /**
     * Each character is one pixel, row by row, 12 wide and 20 high, matching patternWidth and
     * patternHeight; createCursorImage maps its letters to palette indexes.
     */
    String cursorPattern = ("bb          " +
			     "bwb         " +
			     "bwwb        " +
			     "bwwwb       " +
			     "bwwwwb      " +
			     "bwwwwwb     " +
			     "bwwwwwwb    " +
			     "bwwwwwwwb   " +
			     "bwwwwwwwwb  " +
			     "bwwwwwwwwwb " +
			     "bwwwwwwbbbbb" +
			     "bwwwbwwb    " +
			     "bwwbbwwb    " +
			     "bwb  bwwb   " +
			     "bb   bwwb   " +
			     "b     bwwb  " +
			     "      bwwb  " +
			     "       bwwb " +
			     "       bwwb " +
			     "        bb  ");
    int patternWidth = 12, patternHeight = 20;

    public LCRecvPanel(int preferredWidth, int preferredHeight,
		       boolean trackSize) 
    {
	this.preferredWidth = preferredWidth;
	this.preferredHeight = preferredHeight;
	this.trackSize = trackSize;
	initLayout();
    }
    
    public LCRecvPanel(ResourceManager props) {
	this.preferredWidth = props.getInt("preferredWidth", 50);
	this.preferredHeight = props.getInt("preferredHeight", 50);
	this.trackSize = props.getBoolean("trackSize", true);

	setBackground(props.getColor("bg"));
	setForeground(props.getColor("fg"));

	setFont(props.getFont("font"));
	
	idleText = props.getString("idleText");
	idleImage = props.getImage("idleXmitImage");

	initLayout();
    }
    private Image createCursorImage() {
	// Three packed RGB entries; the final argument makes index 2 transparent, so spaces in the
	// pattern let the frame show through.
	byte[] colors = {0, 0, 0, -1, -1, -1, 0, 0, 0};
	IndexColorModel cm = new IndexColorModel(8, 3, colors, 0, false, 2);
	byte[] pixels = new byte[cursorPattern.length()];
	for (int i = 0; i < pixels.length; i++) {
	    switch (cursorPattern.charAt(i)) {
	    case 'w': pixels[i] = (byte) 1; break;
	    case 'b': pixels[i] = (byte) 0; break;
	    case ' ': pixels[i] = (byte) 2; break;
	    // Any other character leaves the pixel at 0, the same as 'b'.
	    default:  break;
	    }
	}
	return (createImage(new MemImageProducer(patternWidth, patternHeight,
						 cm, pixels, 0, patternWidth)));
    }
    /**
     * With a null layout, paint places the scrollbars and corner by hand; they stay hidden until a
     * frame exceeds the panel.
     */
    private void initLayout() {
	cursorImage = createCursorImage();
	
	setLayout(null);
	add(horizontalBar);
	add(verticalBar);
	add(corner);

	horizontalBar.hide();
	verticalBar.hide();
	corner.hide();
    }

    public void bind(LCRecvC receiver) {
	bind(receiver, null);
    }
    
    /**
     * The receiver must not be null, because addPanel is called on it.
     */
    public void bind(LCRecvC receiver, LCXmitC transmitter) {
	// Give up if we're already hooked up that way.
	
	if ((this.receiver == receiver) && (this.transmitter == transmitter)) 
	    return;

	// Otherwise, free ourselves from our old chains.
	
	if (this.receiver != null) this.receiver.removePanel(this);
	// Stops listening to the old transmitter's sending value before switching.
	if (this.transmitter != null) this.transmitter.getSending().
					  removeIntCListener(this);
	    
	// And get hooked up with the new channel.

	this.receiver = receiver;
	this.receiver.addPanel(this);
	    
	this.transmitter = transmitter;
	if (this.transmitter != null) this.transmitter.getSending().
					  addIntCListener(this);

	// Picks up the receiver's current frame at once, without waiting for the next cEndFrame.
	synchronized (lock) { frame = this.receiver.frame; }
    }

    public Dimension preferredSize() {
	TileGrid frameCache;
	// Read under lock because the receiver may replace frame at any time.
	synchronized (lock) { frameCache = frame; }

	if (trackSize && (frameCache != null))
	    return (new Dimension(frameCache.pixelWidth, 
				  frameCache.pixelHeight));
	else
	    return (new Dimension(preferredWidth, preferredHeight));
    }
    public Dimension minimumSize() {
	return (new Dimension(50,50));
    }

    void setFrame(TileGrid frame) {
	synchronized (lock) {
	    // Relayout is flagged only when both the old and the new frame exist and their pixel sizes
	    // differ.
	    if ((this.frame != null) && (frame != null) &&
		((this.frame.pixelWidth != frame.pixelWidth) ||
		 (this.frame.pixelHeight != frame.pixelHeight))) 
		{
		    needsRelayout = true;
		};
	    this.frame = frame;
	}
	// Drawing is deferred to paint through repaint.
	repaint();
    }

    void updateCursorPoint(int x, int y) {
	Point point;
	// Negative coordinates hide the cursor.
	if ((x >= 0) && (y >= 0))
	    point = new Point(x, y);
	else
	    point = null;
	Point oc;
	int ox, oy;
	synchronized (lock) {
	    oc = cursorPoint;
	    cursorPoint = point;
	    ox = -scrollX;
	    oy = -scrollY;
	}
	// Repainting both the old and the new cursor rectangle, shifted by the scroll offset, erases
	// the old image and draws the new one without a full repaint.
	if (oc != null) 
	    repaint(ox + oc.x, oy + oc.y, patternWidth, patternHeight);
	if ((point != null))
	    repaint(ox + point.x, oy + point.y, patternWidth, patternHeight);
    }

    public void reshape(int x, int y, int width, int height) {
	super.reshape(x, y, width, height);
	// New bounds may change whether the frame fits, so paint must redo the layout.
	synchronized (lock) { needsRelayout = true; };
	repaint();
    }

    private int scrollPosition(Event evt, int oldPosition, int newPosition,
			       int windowDimension, int paneDimension) 
    {
	int smallStep = SCROLL_STEP_SMALL;
	// A page step is the window less two line steps, so a 200-pixel window pages by 180; windows
	// of 30 pixels or less page by 10.
	int largeStep = (windowDimension > 3 * SCROLL_STEP_SMALL) ?
	    (windowDimension - 2 * SCROLL_STEP_SMALL) :
	    SCROLL_STEP_SMALL;
	int result = oldPosition;
	switch (evt.id) {
	case Event.SCROLL_LINE_DOWN:
	case Event.SCROLL_PAGE_DOWN:
	    result = oldPosition + ((evt.id == Event.SCROLL_LINE_DOWN) ? 
				    smallStep : largeStep);
	    // Clamps to the last offset that still fills the window; an 800-pixel pane in a 600-pixel
	    // window stops at 200.
	    result = Math.min(result, paneDimension - windowDimension);
	    break;
	case Event.SCROLL_LINE_UP:
	case Event.SCROLL_PAGE_UP:
	    result = oldPosition - ((evt.id == Event.SCROLL_LINE_UP) ? 
				    smallStep : largeStep);
	    result = Math.max(0, result);
	    break;
	case Event.SCROLL_ABSOLUTE:
	    // Dragging takes the scrollbar's value unchanged.
	    result = newPosition;
	    break;
	}
	return result;
    }
    
    public boolean handleEvent(Event e) {
	if ((e.target == horizontalBar) || (e.target == verticalBar)) {
	    boolean cachedScrolling;
	    synchronized (lock) { cachedScrolling = scrolling; }
	    // Scrollbar events are ignored here while the scrollbars are hidden.
	    if (!cachedScrolling) return false;

	    switch (e.id) {
	    case Event.SCROLL_LINE_UP:
	    case Event.SCROLL_LINE_DOWN:
	    case Event.SCROLL_PAGE_UP:
	    case Event.SCROLL_PAGE_DOWN:
	    case Event.SCROLL_ABSOLUTE:
		// Read for every scroll event, but only SCROLL_ABSOLUTE uses it; line and page events step
		// from the stored offset.
		int scrollPos = ((Scrollbar) e.target).getValue();
		Dimension size = size();
		synchronized (lock) {
		    if (frame != null) {
			if (e.target == horizontalBar) {
			    scrollX = scrollPosition(e, scrollX, scrollPos,
						      size.width - 
						      SCROLLBAR_SIZE,
						      frame.pixelWidth);
			} else {
			    scrollY = scrollPosition(e, scrollY, scrollPos,
						      size.height - 
						      SCROLLBAR_SIZE,
						      frame.pixelHeight);
			}
			// Makes paint push the new offset back into the scrollbars.
			needsRelayout = true;
		    }
		}
		repaint();
		return true;
	    }
	    return false;
	};
	return super.handleEvent(e);
    }

    private void setEnabledIf(Component c, boolean is) {
	if (c.isEnabled() != is) c.enable(is);
    }

    /**
     * Skips the default background clear, because paint fills every area itself.
     */
    public void update(Graphics g) { paint(g); }
    
    public void paint(Graphics g) {
	if (!isShowing()) return;

	// Built on the first paint from the background colour in effect at that time.
	if (backgroundImage == null) {
	    backgroundImage = awt.imageFromColor(getBackground());
	};
	
	Dimension size = size();
	int paneWidth = size.width - SCROLLBAR_SIZE;
	int paneHeight = size.height - SCROLLBAR_SIZE;
	boolean showIdle = false;
	TileGrid frameCache;
	Point cursorPointCache;
	boolean doLayout;
	int x, y;
	// Copies the shared state so that drawing runs without holding the lock.
	synchronized (lock) {
	    frameCache = frame;
	    cursorPointCache = cursorPoint;
	    doLayout = needsRelayout;
	    x = -scrollX;
	    y = -scrollY;
	    needsRelayout = false;
	    // check size and other conditions
	    if (((lastSize == null) ||
		 (lastSize.width != size.width) ||
		 (lastSize.height != size.height)))
		doLayout = true;
	    // The idle image is chosen only when a transmitter is bound and there is no frame, and it
	    // follows the transmitter's sending value.
	    if ((transmitter != null) && (frameCache == null)) 
		showIdle = transmitter.getSending().getBoolean();
	}
	
	if (doLayout) {
	    // examine texture size
	    // And if (texture does not fit)
	    //     if scrollbars not visible
	    //         make scrollbars visible
	    //         set scrollbar hook pos to 0
	    //         reposition the texture
	    //     Make sure scrollbar sizes are consistent (hook pos, etc)
	    // else
	    //     if scrollbars visible
	    //         Make scrollbars invisible
	    
	    if ((frameCache != null) &&
		((frameCache.pixelWidth > size.width) ||
		 (frameCache.pixelHeight > size.height)) &&
			 (size.width > SCROLLBAR_SIZE) &&
			 (size.height > SCROLLBAR_SIZE))
	    {
		// Scrolling needs the frame to exceed the panel in either direction and the panel to be
		// larger than one scrollbar; on first entry the offsets reset to 0, so the view starts at
		// the top left.
		if (!scrolling) {
		    scrolling = true;
		    synchronized (awt.getTreeLock(this)) {
			horizontalBar.show();
			verticalBar.show();
			corner.show();
		    }
		    synchronized (lock) {
			x = y = scrollX = scrollY = 0;
		    }		    
		};
		// The scroll range is the frame size less the pane size, so a 1000-pixel frame in a
		// 600-pixel pane allows 400.
		int horizontalMax = frameCache.pixelWidth - paneWidth;
		int verticalMax = frameCache.pixelHeight - paneHeight;

		// Where the AWT counts the visible amount in the scrollbar's
		// maximum, the full frame size is passed as the maximum.
		if (scrollbarValueMismatch) {
		    horizontalMax = frameCache.pixelWidth;
		    verticalMax = frameCache.pixelHeight;
		};
		synchronized (awt.getTreeLock(this)) {
		    horizontalBar.setValues(scrollX, paneWidth, 0, horizontalMax);
		    verticalBar.setValues(scrollY, paneHeight, 0, verticalMax);
		    
		    // An axis that fits inside the pane keeps its scrollbar disabled while the other axis
		    // scrolls.
		    setEnabledIf(horizontalBar, frameCache.pixelWidth > paneWidth);
		    setEnabledIf(verticalBar, frameCache.pixelHeight > paneHeight);
		    
		    // The horizontal bar runs along the bottom and the vertical bar along the right; the
		    // corner fills the square where they meet.
		    horizontalBar.reshape(0, paneHeight, paneWidth, 
					  SCROLLBAR_SIZE);
		    verticalBar.reshape(paneWidth, 0, SCROLLBAR_SIZE, paneHeight);
		    corner.reshape(paneWidth, paneHeight,
				   SCROLLBAR_SIZE, SCROLLBAR_SIZE);
		}
	    } else {
		if (scrolling) {
		    scrolling = false;
		    synchronized(awt.getTreeLock(this)) {
			horizontalBar.hide();
			verticalBar.hide();
			corner.hide();
		    }
		}
	    }
	}

	if (frameCache != null) {
	    if (scrolling) {
		// In scrolling mode, an axis that fits is centred in the pane instead of using its scroll
		// offset.
		if (frameCache.pixelWidth <= paneWidth) {
		    x = (paneWidth - frameCache.pixelWidth) / 2;
		}
		if (frameCache.pixelHeight <= paneHeight) {
		    y = (paneHeight - frameCache.pixelHeight) / 2;
		}
	    } else {
		// Centred, so a 300-pixel frame in a 400-pixel panel starts at 50; a larger frame gets a
		// negative start and is clipped by the panel.
		x = (size.width - frameCache.pixelWidth) / 2;
		y = (size.height - frameCache.pixelHeight) / 2;
	    }

	    // Stores the offset actually used, so updateCursorPoint and handleEvent start from what is
	    // on screen.
	    synchronized (lock) { scrollX = -x; scrollY = -y; };
	    
	    Graphics subG = g.create();
	    // The clip keeps partial edge tiles from drawing past the frame's pixel size.
	    subG.clipRect(x, y, frameCache.pixelWidth, frameCache.pixelHeight);
	    for (int row = 0; row < frameCache.tilesHigh; row++) {
		for (int column = 0; column < frameCache.tilesWide; column++) {
		    // Tiles are indexed column first; a missing tile shows the background.
		    Image tile = (Image) frameCache.tiles[column][row];
		    if (tile != null) {
			subG.drawImage(tile, x + column * frameCache.tileWidth,
				       y + row * frameCache.tileHeight,
				       this);
		    } else {
			awt.fillWithImage(subG, backgroundImage, 
					  x + column * frameCache.tileWidth,
					  y + row * frameCache.tileHeight,
					  frameCache.tileWidth,
					  frameCache.tileHeight);
		    }
		}
	    }
	    subG.dispose();

	    // Fills the margins to the left, above, to the right and below the frame; these areas may
	    // overlap.
	    if (x > 0)
		awt.fillWithImage(g, backgroundImage,   0, 0, x, size.height);
	    if (y > 0) 
		awt.fillWithImage(g, backgroundImage,   0, 0, size.width, y);
	    if (x + frameCache.pixelWidth < size.width)
		awt.fillWithImage(g, backgroundImage,   
				  x + frameCache.pixelWidth, 0,
				  size.width - x - frameCache.pixelWidth, 
				  size.height);
	    if (y + frameCache.pixelHeight < size.height)
		awt.fillWithImage(g, backgroundImage,   
				  0, y + frameCache.pixelHeight,
				  size.width, 
				  size.height - y - frameCache.pixelHeight);
	} else {
	    // With no frame, the panel shows plain background plus the idle image or idle text.
	    awt.fillWithImage(g, backgroundImage,   0, 0, size.width, size.height);

	    if (showIdle && (idleImage != null)) {
		idleImage.drawCentered(g, size.width / 2, size.height / 2);
	    } else if (idleText != null) {
		FontMetrics metrics = g.getFontMetrics();
		int textWidth = metrics.stringWidth(idleText);
		// The baseline sits at half the sum of the panel and font heights, which centres the text;
		// a 100-pixel panel with a 20-pixel font gives 60.
		g.drawString(idleText,
			     (size.width - textWidth) / 2,
			     (size.height + Fixes.getHeight(metrics)) / 2);
	    }
	}

	// The cursor is drawn last so it stays above the tiles and idle content, offset in the same
	// way as the frame.
	if (cursorPointCache != null) 
	    g.drawImage(cursorImage, 
			cursorPointCache.x + x, cursorPointCache.y + y, 
			this);
    }

    // IntCListener methods
    public void intChanged(IntCEvent e) {
	// The sending value decides the idle display, so any change triggers a repaint.
	repaint();
    }
}
