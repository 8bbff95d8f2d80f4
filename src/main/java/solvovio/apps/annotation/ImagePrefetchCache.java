package solvovio.apps.annotation;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Vector;

// Keeps use counts for the images currently in use, flushes the oldest
// unused images beyond the cache size, and prefetches pending images
// a limited number at a time.

class ImagePrefetchCache implements ImageObserver {

    private static Toolkit toolkit = Toolkit.getDefaultToolkit();

    // pending prefetch requests
    private Vector pendingPrefetches;
    // used images, sorted from oldest to newest
    private Vector usedImages;
    // currently loading images
    private Hashtable loadingImages;
    // hash for use counts
    private Hashtable refCounts;

    // temp
    private Image pendingImage;
    /**
     * pendingImage and prepareFailed let imageUpdate flag an error reported for the image being
     * prepared before prepareImage returns.
     */
    private boolean prepareFailed;

    private int maxConcurrent;
    private int cacheSize;

    private HealthSensorC sensor;

    /**
     * maxConcurrent bounds how many images load at once; cacheSize bounds how many unused images
     * are kept before flushing.
     */
    public ImagePrefetchCache(int maxConcurrent, int cacheSize,
			      HealthSensorC sensor)
    {
	this.pendingPrefetches = new Vector();
	this.usedImages = new Vector();
	this.loadingImages = new Hashtable();
	this.refCounts = new Hashtable();
	this.maxConcurrent = maxConcurrent;
	this.cacheSize = cacheSize;
	this.sensor = sensor;
    }

    public void prefetch(Image img) {
	prefetch(img, -1, -1);
    }

    public void prefetch(Image img, int width, int height) {
	    PrefetchRequest req = new PrefetchRequest(img, width, height);
	    synchronized(this) {
		pendingPrefetches.addElement(req);
	    }
	    fetchPending();
    }

    public void cancelPrefetch(Image img) {
	cancelPrefetch(img, -1, -1);
    }

    /**
     * Removes only the first request matching by image identity and exact size; the size-less form
     * matches requests made with -1, -1.
     */
    public void cancelPrefetch(Image img, int width, int height) {
	    synchronized(this) {
		for(int i=0; i<pendingPrefetches.size(); i++) {
		    PrefetchRequest req =
			(PrefetchRequest)pendingPrefetches.elementAt(i);
		    if(req.image==img && req.width==width && req.height==height) {
			pendingPrefetches.removeElementAt(i);
			break;
		    }
		}
	    }
    }

    // Updates the reference counts for the old and new images and
    // the "currently used" list, then lets the prefetching machinery
    // start more work.  The sensor is told from several points as
    // loads finish at different times.

    public void changeUsing(Image oldImage, Image newImage) {
	changeUsing(oldImage, newImage, -1, -1);
    }

    /**
     * The new image is retained before the old one is released, so passing the same
     * already-counted image for both leaves its count unchanged and keeps it off the unused list.
     */
    public void changeUsing(Image oldImage, Image newImage,
				int width, int height) {
	    synchronized(this) {
		if(newImage!=null) {
		    retainImage(newImage, width, height);
		}
		if(oldImage!=null) {
		    releaseImage(oldImage);
		}
	    }
	    fetchPending();
    }

    /**
     * A retained image is taken off the unused list so it cannot be flushed; loading starts unless
     * it is already loading.
     */
    private void retainImage(Image newImage, int width, int height) {
	// Internally assumes synchronized use of usedImages and refCounts
	int[] nr = (int[])(refCounts.get(newImage));
	if(nr!=null) {
	    nr[0]++;
	}
	else {
	    nr = new int[1];
	    nr[0] = 1;
	    refCounts.put(newImage, nr);
	}
	usedImages.removeElement(newImage); // Forget where newImage was
	if(loadingImages.get(newImage)==null) {
	    loadImage(newImage, width, height);
	}
    }

    /**
     * An image with no count is treated like one whose count reached zero. It moves to the end of
     * usedImages, and the oldest entries beyond cacheSize are flushed: cacheSize 3 with 4 unused
     * images flushes the first.
     */
    private void releaseImage(Image oldImage) {
	int[] nr = (int[])(refCounts.get(oldImage));
	if(nr!=null) {
	    nr[0]--;
	    if(nr[0] > 0) {
		return;
	    }
	}
	refCounts.remove(oldImage);
	usedImages.removeElement(oldImage); // We might already be in the list
	usedImages.addElement(oldImage); //  To bring us to end of
                                              // forgetfulness
	while(usedImages.size() > cacheSize) {
	    Image img = (Image)(usedImages.elementAt(0)); // earliest entry!
	    usedImages.removeElementAt(0);
	    if(img!=null) {
		img.flush();
	    }
	}
    }

    private void fetchPending() {
	int loadingcount;
	    synchronized(this) {
		// Requests are taken in FIFO order while fewer than maxConcurrent are loading. An image
		// that is ready at once never takes a slot, so one pass can drain several requests.
		while((loadingcount=loadingImages.size())<maxConcurrent &&
		    pendingPrefetches.size()>0) {
		    PrefetchRequest req =
			(PrefetchRequest)pendingPrefetches.elementAt(0);
		    pendingPrefetches.removeElementAt(0);
		    loadImage(req.image, req.width, req.height);
		}
	    }
	    // loadingcount is the loading count when the loop stopped; the sensor is called outside
	    // the lock.
	    sensor.fetching(loadingcount, 0, 0);
    }

    /**
     * Only images still incomplete after prepareImage are tracked; imageUpdate removes them when
     * done.
     */
    private void loadImage(Image img, int width, int height) {
	if(!tryPrepareImage(img, width, height)) {
	    loadingImages.put(img, img);
	}
    }

    private boolean tryPrepareImage(Image img, int width, int height) {
	boolean prepared;
	pendingImage = img;
	prepareFailed = false;
	prepared = toolkit.prepareImage(img, width, height, this);
	pendingImage = null;
	// handle error condition
	if(prepareFailed) {
	    img.flush();
	}
	// A failed image counts as done: it is flushed and never enters loadingImages.
	return (prepared || prepareFailed);
    }

    // implements ImageObserver
    public boolean imageUpdate(Image img, int flags, int x, int y,
					 int w, int h)
    {
	// Error on the image being prepared right now: only flag it, since tryPrepareImage flushes it.
	if((flags&ImageObserver.ERROR)!=0 && (img==pendingImage)) {
	    // preparing the pending image failed
	    prepareFailed = true;
	    return false;
	} else if((flags&(ImageObserver.ALLBITS
	                |ImageObserver.ABORT|ImageObserver.ERROR))!=0) {
	    synchronized(this) {
		loadingImages.remove(img);
	    }
	    fetchPending();
	    return false;
	}
	// true keeps updates coming while loading continues.
	return true;
    }

}
