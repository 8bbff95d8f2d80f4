package solvovio.capture;

import java.awt.Rectangle;

import solvovio.util.EventObject;

/** Object delivered to CaptureListeners
 */
public class CaptureEvent extends EventObject {
    /** id for event containing a region change
     */
    public final static int REGION_CHANGED = 1;
    /** id for event containing an image
     */
    public final static int NEW_IMAGE = 2;
    /** id for event delivered when capture controller has exited
     */
    public final static int EXITED = 3;

    /**
     * One of REGION_CHANGED, NEW_IMAGE or EXITED.
     */
    private int id;
    private Rectangle region;
    private byte[] image;

    /**
     * Package-private, so only classes in this package such as CaptureController create events.
     */
    CaptureEvent(CaptureController source, int id, 
		 Rectangle region, byte[] image) {
	super(source);
	this.id = id;
	this.region = region;
	this.image = image;
    }

    public CaptureController getCaptureController() {
	return (CaptureController)getSource();
    }

    public int getId() {
	return id;
    }

    /** Returns the current region set in the controller
     */
    public Rectangle getRegion() {
	return region;
    }

    /** Returns the event's image - only valid for NEW_IMAGE events
     */
    public byte[] getImage() {
	return image;
    }

    /**
     * The registry passes listeners as Object; anything that is not a CaptureListener throws
     * ClassCastException.
     */
    public void deliver(Object l) {
	((CaptureListener)l).captureEvent(this);
    }
}
