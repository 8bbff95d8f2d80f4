package solvovio.apps.annotation;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import solvovio.awt.AWT;
import solvovio.util.EventRegistry;

/**
 * Draws an Image at a width derived from scaleWidth while it loads asynchronously. ImageObserver
 * callbacks are turned into size, frame and done events for listeners.
 */
class ScaledImage implements ImageObserver {

    final static public int COMPLETE = 0;
    final static public int INCOMPLETE = -1;
    final static public int BROKEN = -2;

    final private static AWT awt = AWT.getAWT();

    private Image image;
    private int scaleWidth;
    private int referenceWidth;
    private boolean scaledReady = false;
    private Image scaledImage;
    private EventRegistry listeners = new EventRegistry();
    private AudImageEvent sizeEvent = new AudImageEvent(this, 
	AudImageEvent.DIMS_AVAILABLE, this), 
	frameEvent = new AudImageEvent(this,  AudImageEvent.MORE_BITS, this), 
	doneEvent  = new AudImageEvent(this,  AudImageEvent.DONE,  this);

    /**
     * A value of -1 means the dimension is not known yet.
     */
    private int width = -1;
    private int height = -1;

    /**
     * The error flag is set in imageUpdate and read by callers on other threads. The lock keeps
     * the flag visible across threads.
     */
    private Object errorLock = new Object();
    private boolean error = false;

    public boolean hasError() {
	synchronized (errorLock) {
	    return error;
	}
    }

    public ScaledImage(Image image, int pixelWidth) {
	// A referenceWidth of -1 makes pixelWidth the absolute target width.
	this(image, pixelWidth, -1);
    }

    public ScaledImage(Image image, int pixelWidth, int referenceWidth) {
	this.image = image;
	this.scaleWidth = pixelWidth;
	this.referenceWidth = referenceWidth;
    }

    /**
     * Prepare the image for rendering. There are three return values.
     * If it is COMPLETE then the image is ready to be rendered.
     * If it is INCOMPLETE then this method must be called again
     * later.
     * If it is BROKEN then the image has errored out.
     */
    public int prepare() { 
	int rval = checkDimensions();
	if (rval != COMPLETE) {
	    return rval;
	}
	
	// prepareImage starts loading at the scaled size. A false result means loading has not
	// finished yet.
	boolean prepared = Toolkit.getDefaultToolkit().prepareImage(image, 
	    scaledWidth(), scaledHeight(), this);

	if (hasError()) {
	    return BROKEN;
	}
	else if (!prepared) {
	    return INCOMPLETE;
	}

	return COMPLETE;
    }

    /**
     * Draw the image to the passed Graphics.
     * There are three return values.
     * If it is COMPLETE then the full image is rendered.
     * If it is INCOMPLETE then the image has not completed loading.
     * The method should be called again later.
     * If it is BROKEN then the image has come to an error and
     * will not be rendered.
     */
    public int draw(Graphics graphics, int x, int y) {
	int rval = checkDimensions();
	if (rval != COMPLETE) {
	    return rval;
	}

	// The scaled copy is built at most once. scaledReady is set first, so a null result is never
	// retried and draw falls back to drawImage with an explicit size.
	prepareScaledImage();

	boolean result;

	if (scaledImage != null) {
	    result = graphics.drawImage(scaledImage, x, y, this);
	}
	else {
	    result = graphics.drawImage(image, x, y, scaledWidth(),
		scaledHeight(), this);
	}

	if (hasError()) {
	    return BROKEN;
	}
	else if (!result) {
	    return INCOMPLETE;
	}

	return COMPLETE;
    }

    /*--- Private --------------------------------------------------------*/

    private void prepareScaledImage() {
	if (scaledReady) {
	    return;
	}
	scaledReady = true;
	// A scaled copy is made only when the target width differs from the natural width.
	if (scaledWidth() != width) {
	    scaledImage = awt.getScaledImage(image, scaledWidth(), 
		scaledHeight());
	}
    }

    private int checkDimensions() {
	if (hasError()) {
	    return BROKEN;
	}

	// Each dimension is fetched until it becomes known and is then cached. getWidth and getHeight
	// return -1 while unknown.
	if (width < 0) {
	    width = image.getWidth(this);
	}
	if (height < 0) {
	    height = image.getHeight(this);
	}

	if (hasError()) {
	    return BROKEN;
	}
	else if (width < 0 || height < 0) {
	    return INCOMPLETE;
	}

	return COMPLETE;
    }

    private int scaledWidth() {
	// Example: with width 800, scaleWidth 400 and referenceWidth 1000, the result is 320.
	if (referenceWidth <= 0) {
	    return scaleWidth;
	}
	else {
	    return (width * scaleWidth) / referenceWidth;
	}
    }

    private int scaledHeight() {
	if (referenceWidth <= 0) {
	    // Keeps the aspect ratio: height 600 at width 800 scaled to 400 gives 300.
	    return (height * scaleWidth) / width;
	}
	else {
	    // Both axes use the same scaleWidth/referenceWidth factor.
	    return (height * scaleWidth) / referenceWidth;
	}
    }

    /**
     * Until the dimensions are known this returns BROKEN or INCOMPLETE, which are negative,
     * instead of a size. Callers must check for that.
     */
    public int destW() {
	int rval = checkDimensions();
	if (rval != COMPLETE) {
	    return rval;
	}
	return scaledWidth();
    }

    public int destH() {
	int rval = checkDimensions();
	if (rval != COMPLETE) {
	    return rval;
	}
	return scaledHeight();
    }

    /*--- implements ImageObserver ---------------------------------------*/

    public boolean imageUpdate(Image img, int infoflags, int x, int y, 
	int width, int height)
    {
	boolean result = true;

	// Returning false stops further updates. This happens after an abort or error, and after
	// ALLBITS.
	if ((infoflags & (ImageObserver.ABORT | ImageObserver.ERROR)) 
            != 0) 
	{
	    synchronized (errorLock) {
		error = true;
            }
	    result = false;
	    fireDoneEvent();
	}
        else if (this.width >= 0 && this.height >= 0) {
	    if ((infoflags & ImageObserver.ALLBITS) != 0) {
		result = false;
		fireDoneEvent();
	    }
	    else if ((infoflags & ImageObserver.SOMEBITS) != 0) {
		fireFrameEvent();
	    }
	}
        else if ((infoflags & (ImageObserver.WIDTH |  
            ImageObserver.HEIGHT)) != 0) 
	{
            fireSizeEvent();
        }

	return result;
    }

    private final void sync() {
	Toolkit toolkit = Toolkit.getDefaultToolkit();
	if (toolkit != null) {
	    toolkit.sync();
	}
    }

    /*--------------------------------------------------
    * Listener
    -------------------------------------------------*/
  
    public void addAudImageListener(AudImageListener l) {
	listeners.addListener(l);
    }   

    public void removeAudImageListener(AudImageListener l) {
	listeners.removeListener(l);
    }   

    private void fireEvent(AudImageEvent e) {
	if (e != null && listeners.haveListeners()) {
	    listeners.fire(e);
	} 
    }

    private void fireSizeEvent() {
	fireEvent( sizeEvent );
    }

    private void fireFrameEvent() {
	fireEvent( frameEvent );
    }

    private void fireDoneEvent() {
	fireEvent( doneEvent );
	// The registry is replaced after the done event, so each listener receives DONE at most once
	// and earlier listeners get nothing further.
	listeners = new EventRegistry();
    }

}
