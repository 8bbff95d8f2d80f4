package solvovio.awt;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

import solvovio.util.EnvironmentProperties;

public final class PWImage implements ImageObserver {
    private static Toolkit toolkit = Toolkit.getDefaultToolkit();
    
    private int width, height;  // loaded image size or virtual subimage size
    private String name;	// for toString()
    private PWImage source;      // image to draw from, or null
      private int offsetX, offsetY; // offset into source, if any
    private Image image;  // real stuff

    private static final int STATUS_LOADING = 0, STATUS_READY = 1,
	STATUS_FAILED = -1;
    private int status;
    
    public PWImage(Image image) {
	this.image = image;
	// prepareImage returns true when the image is already complete; the synthetic ALLBITS update
	// then sets size and status directly. Otherwise the constructor blocks until loading ends.
	if(toolkit.prepareImage(image, -1, -1, this))
	    imageUpdate(null, ALLBITS, 0, 0, 0, 0);
	else
	    awaitLoad();
    }
    
    public PWImage(URL url) {
	this(toolkit.getImage(url));
	name = url.toString();
    }
    
    /**
     * Create a virtual subimage of an existing image.
     */
    public PWImage(PWImage source, int offx, int offy, int width, int height) {
	// Flattens nesting so source is always a root image and offsets add up: (10,5) inside a
	// subimage at (3,4) becomes (13,9) of the root. The size is not clipped to the source.
	if(source.source != null) {
	    offx += source.offsetX;
	    offy += source.offsetY;
	    source = source.source;
	}
	this.source = source;
	this.offsetX = offx;
	this.offsetY = offy;
	this.width = width;
	this.height = height;
	awaitLoad();
    }
    
    public String toString() {
	String s = super.toString();
	if(source != null)
	    return s+"["+width+"x"+height+"@"+offsetX+","+offsetY+"]";
	else
	    return s+"["+(name != null ? name : image)+"]";
    }

    public boolean imageUpdate(Image sink, int uflag,  //imageObserver
			       int x, int y, int w, int h) {
	// an animated image reports each complete frame, never all bits
	if((uflag & (ALLBITS | FRAMEBITS | ERROR | ABORT)) != 0) {
	    // Wakes awaitLoad. On failure the sizes may be -1.
	    synchronized(this) {
		width = image.getWidth(null);
		height = image.getHeight(null);
		status = ((uflag & (ABORT | ERROR)) != 0) ?
		    STATUS_FAILED : STATUS_READY;
		notifyAll();
	    }
	}

	// Returning false tells AWT no more updates are wanted.
	if(status != STATUS_LOADING)
	    return false;
	else
	    return true;
    }
    
    private static final boolean isNSlessThan4 = EnvironmentProperties.browserNSlessThan4();
    
    public void optimizeSpeed() {
	// Just a hint: on Netscape before 4, force the real image
	// to be created.
	if(isNSlessThan4) getImage();
    }

    /**
     * If we were created from a virtual subimage, and if something demands
     * the `real' image, force it to be created.  This is useful to speed
     * up drawing of heavily cropped images (at the expense of additional
     * memory residency).  Not useful for double buffering of course; for
     * that use an offscreen Graphics instead.
     */
    public Image getImage() {
	if(image==null) {
	    synchronized(this) {
		if(image==null) {
		    Image img = null;
		    // A throwaway Frame with a peer supplies createImage. Only subimages get here, since
		    // root images always hold an image.
		    Frame maker = new Frame();
		    maker.addNotify();
		    img = maker.createImage(width, height);
		    maker.dispose();
		    Graphics g = img.getGraphics();
		    // Shifted by the offset so the subimage's corner lands at 0,0. Afterwards draw(g,x,y)
		    // uses this image, but the bgColor variant still draws from source.
		    source.draw(g, -offsetX, -offsetY);
		    g.dispose();
		    image = img;
		}
	    }
	}
	return image;
    }
    
    /**
     * Return true if loaded ok
     */
    private boolean awaitLoad() {
	if(source == null) {
	    synchronized(this) {
		while(status == STATUS_LOADING) {
		    // Interrupts are ignored; waiting continues until loading ends.
		    try { wait(); } catch(InterruptedException e) { }
		}
	    }
	}
	else {
	    status = source.awaitLoad() ? STATUS_READY : STATUS_FAILED;
	}
	return status == STATUS_READY;
    }
    
    
    /**
     * @return true if loaded ok
     */
    public boolean ensure() {
	// Does not wait; the constructors already waited.
	return status == STATUS_READY;
    }
    
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    
    public void draw(Graphics g, int x, int y) {
	if(image != null) {
	    g.drawImage(image, x, y, null);
	} else {
	    // Clips to width x height at x,y, then shifts the source so only the subimage shows.
	    Graphics g2 = g.create(x, y, width, height);
	    source.draw(g2, -offsetX, -offsetY);
	    g2.dispose();
	}
    }

    /** Draws with bgColor as the background color behind
	transparent pixels. */
    public void draw(Graphics g, int x, int y, Color bgColor) {
	if(source==null) {
	    g.drawImage(image, x, y, bgColor,null);
	} else {
	    Graphics g2 = g.create(x, y, width, height);
	    source.draw(g2, -offsetX, -offsetY, bgColor);
	    g2.dispose();
	}
    }

    /**
     * Draw image at specified coords, vertically centered
     * on specified point (y coordinate only).
     */
    public void drawVCentered(Graphics g, int x, int y) {
	// Integer halving: height 7 at y 10 draws from 7.
	draw(g, x, y - height/2);
    }
    
    /**
     * Draw image at specified coords, centered on specified point.
     */
    public void drawCentered(Graphics g, int cx, int cy) {
	draw(g, cx - width/2,  cy - height/2);
    }
}
