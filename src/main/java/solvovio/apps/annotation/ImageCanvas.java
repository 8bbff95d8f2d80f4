package solvovio.apps.annotation;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;

import solvovio.awt.AWT;
import solvovio.pod.MsgQueue;
import solvovio.pod.Wakeable;
import solvovio.pod.WakeupMsg;
import solvovio.util.EnvironmentProperties;
import solvovio.util.ResourceManager;

/**
 * A canvas that draws a ScaledImage centered on itself and repaints
 * as more of the image arrives.
 */
class ImageCanvas extends Canvas implements AudImageListener, Wakeable {
    /**
     * Read once when the class loads.
     */
    private static final boolean ns4OrGreater =
	EnvironmentProperties.browserNS4orGreater();

    private static final int FONT_SIZE = 12;
    private static final Font labelFont =
	new Font("TimesRoman", Font.PLAIN, FONT_SIZE);

    private static AWT awt = AWT.getAWT();

    protected int width, height;
    private int fullscreenWidth, fullscreenHeight;
    private boolean scaleToFit;
    protected MsgQueue msgQueue;

    // The time in milliseconds that we wait before repainting after
    // finding more content.
    private static int repaintDelay = 500;
    /**
     * One reused message; wakeup ignores any other.
     */
    private WakeupMsg wakeupMsg;

    // The image that is drawn, or null if there is none.
    protected ScaledImage image;
    // A flag indicating whether we should call image.prepare() before
    // trying to draw the image.  This is true if an new image has
    // been set.
    private boolean pendingPrepare;
    // Flags indicating current state.
    private boolean imageDone, wakeupFired;

    public ImageCanvas(ResourceManager rm, MsgQueue msgQueue) {
	this.msgQueue = msgQueue;

	// If the width and the height are both given, they fix the
	// size of the component.
	int w = rm.getInt("width", 0), h = rm.getInt("height", 0);
	// Both must be positive to fix the size. Otherwise width and height stay 0 and the size
	// methods fall back to the superclass.
	if (w > 0 && h > 0) initSize(w, h);
	fullscreenWidth = rm.getInt("fsWidth", 0);
	fullscreenHeight = rm.getInt("fsHeight", 0);
	scaleToFit = rm.getBoolean("scaleToFit", false);

	wakeupMsg = new WakeupMsg(msgQueue, this);
    }

    private void initSize(int w, int h) {
	width = w;
	height = h;
    }

    /**
     * Binds a new image to this canvas, canceling the binding to the
     * old image, if any, and repaints.
     */
    public void bind(Image newImage) {
	// Remove the binding to the old image
	if (image != null)
	    image.removeAudImageListener(this);

	// Create a wrapper for the image, or clear it if there is none.
	if (newImage == null) image = null;
	else {
	    // Events from the previous image are filtered in audImageEvent, since some may already be
	    // queued.
	    image = wrapImage(newImage);
	    image.addAudImageListener(this);
	}

	// Prepare for the image to be drawn and repaint
	pendingPrepare = true;
	// The prepare is deferred to paintTheImage.
	repaint();
    }

    /**
     * Clears this canvas.
     */
    public void clear() { bind(null); }

    private ScaledImage wrapImage(Image image) {
	if (scaleToFit)
	    return new ScaledImage(image, width);
	else
	    return new ScaledImage(image, width, fullscreenWidth);
    }

    public void paint(Graphics g) {
	// Drawing holds the queue lock, so it does not interleave with other code locking the same
	// queue.
	synchronized(msgQueue) {
	    if (!isShowing()) return;
	    Dimension d = size();
	    if (d.width == 0 || d.height == 0) return;

	    if (ns4OrGreater) {
		// Reapply the clip on NS4.
		Rectangle clip = g.getClipRect();
		g.clipRect(clip.x, clip.y, clip.width, clip.height);
	    }
	    paintTheImage(g, size());
	}
    }

    // Paint directly, without clearing the background first.
    public void update(Graphics g) { paint(g); }


    /**
     * Returns the component's graphics, with its clip reapplied on NS4.
     */
    public Graphics getGraphics() {
	Graphics g = super.getGraphics();
	if (g != null && ns4OrGreater) {
	    // Reapply the clip on NS4.
	    Rectangle clip = g.getClipRect();
	    if (clip != null) g.clipRect(clip.x, clip.y, clip.width, clip.height);
	}
	return g;
    }


    /**
     * Draws the ScaledImage centered horizontally and vertically on
     * the canvas. Fills areas between the edges of the image and the
     * edges of the canvas with the background color.
     */
    protected void paintTheImage(Graphics g, Dimension size) {
	g.setPaintMode();

	if (image == null) paintBackground(g, size);
	else {
	    // Prepare a newly bound image; if that fails, just draw
	    // the background.
	    if (pendingPrepare && image.prepare() == -1)
		paintBackground(g, size);
	    // Cleared even when prepare fails, so the prepare is not retried until the next bind.
	    pendingPrepare = false;

	    int drawn = 0;
	    int destWidth = image.destW(), destHeight = image.destH();

	    if (destWidth > 0 && destHeight > 0) {
		// Center the image, but don't push it off the top or left of
		// the canvas.
		int left = Math.max((size.width - destWidth) / 2, 0);
		// For a 400-pixel canvas and a 300-pixel image, left = 50. A 500-pixel image gets left = 0
		// and extends past the right edge.
		int top = Math.max((size.height - destHeight) / 2, 0);
		int right = left + destWidth, bottom = top + destHeight;

		// Fill the area around the image.
		if (destWidth != size.width || destHeight != size.height) {
		    // Four strips: full width above and below the image, and at image height to its left
		    // and right.
		    fillBackground(g, 0, 0, size.width, top);
		    fillBackground(g, 0, bottom, size.width, size.height - bottom);
		    fillBackground(g, 0, top, left, destHeight);
		    fillBackground(g, right, top, size.width - right, destHeight);
		}

		// Draw the image.
		drawn = image.draw(g, left, top);
	    }
	    // -2 from either dimension or from draw means an error. Other non-positive dimensions draw
	    // nothing.
	    if (destWidth == -2
		    || destHeight == -2
		    || drawn == -2)
		paintImageError(g, size);
	}

	// Flushes the toolkit so the drawing shows without waiting.
	sync();
    }

    protected final void sync() {
	Toolkit toolkit = getToolkit();
	if (toolkit != null) toolkit.sync();
    }

    protected void paintImageError(Graphics g, Dimension size) {
	paintBackground(g, size);
	g.setColor(Color.black);
	g.setFont(labelFont);
	g.drawString("Error loading the image", 2, size.height / 2);
    }

    private void fillBackground(Graphics g, int left, int top, int width, int height) {
	Color bg = getBackground();
	// With no background color the area is left untouched.
	if (bg == null) return;
	    awt.fillWithColor(g, bg, left, top, width, height);
    }

    /**
     * Fills the entire area of the given size with the background color.
     */
    protected void paintBackground(Graphics g, Dimension size) {
	fillBackground(g, 0, 0, size.width, size.height);
    }

    // AudImageListener method: quickly dispatch audImageEvents.
    public void audImageEvent(AudImageEvent e) {
	ScaledImage image = e.getImage();
	// Might have a delayed event from an old image
	if (this.image != image) {
	    // A stale event also detaches this listener from the old image.
	    image.removeAudImageListener(this);
	    return;
	}

	switch(e.getId()) {
	    case AudImageEvent.DIMS_AVAILABLE:
		onDimsAvailable(image); break;
	    case AudImageEvent.MORE_BITS:
		onMoreBits(image); break;
	    case AudImageEvent.DONE:
		onDone(image); break;
	}
    }

    // Called on receipt of audImageEvents
    private void onDimsAvailable(ScaledImage image) {
	// Wait a while before repainting, since more may arrive.
	wakeupMsg.enqueueAfter(repaintDelay);
    }

    private void onMoreBits(ScaledImage image) {
	// The repaint is deferred by repaintDelay (500 ms) rather than done for each event.
	wakeupMsg.enqueueAfter(repaintDelay);
    }

    private void onDone(ScaledImage image) {
	imageDone = true;
	// The pending wakeup is cancelled and the final repaint happens at once.
	wakeupMsg.cancel();
	repaint();
    }

    /**
     * Called by the event queue to wake us up after waiting a
     * particular amount of time.
     */
    public void wakeup(WakeupMsg msg) {
	if (msg != wakeupMsg) return;
	wakeupFired = true;
	repaint();
    }

    public Dimension minimumSize() {
	if (width > 0 && height > 0) return new Dimension(width, height);
	return super.minimumSize();
    }

    public Dimension preferredSize() {
	// With a fixed size, the preferred size equals the minimum.
	if (width > 0 && height > 0) return minimumSize();
	return super.preferredSize();
    }
}
