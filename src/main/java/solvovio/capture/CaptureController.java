package solvovio.capture;

import java.awt.Rectangle;

import solvovio.client.Module;
import solvovio.client.ModuleListener;
import solvovio.debuglog.DebugLog;
import solvovio.util.EventRegistry;

/** Allows application programs to get incremental screen image information
 *  from the "capture" client module, when it is available.
 */
public class CaptureController implements ModuleListener {
    private DebugLog log;
    Module module;
    /**
     * Integer.MAX_VALUE marks a coordinate or size as unset: setRegion keeps the current value
     * when given it, and sendRegion passes null to the module for it.
     */
    int regionX = Integer.MAX_VALUE;
    int regionY = Integer.MAX_VALUE;
    int regionWidth = Integer.MAX_VALUE;
    int regionHeight = Integer.MAX_VALUE;
    EventRegistry listeners = new EventRegistry();

    public CaptureController() {
	log = new DebugLog(this);
	try {
	    module = Module.getModule("capture");
	    log.log("getModule: ", module);
	    if (module == null) return;
	    // The listener is set before the module's thread starts, so upcalls from the running
	    // module have a target.
	    module.setListener(this);
	    new Thread(module).start();
	} catch (Throwable e) {
	    log.logError("Error loading, ", e);
	    System.err.println("Error loading capture module: " + e);
	}
    }
    
    public boolean available() {
	if (module == null) return false;
	return true;
    }

    /** Set the region to be updated.
     *  @param x pixel coordinate of the left side of the region
     *  @param y pixel coordinate of the top of the region
     *  @param width of the region in pixels
     *  @param height of the region in pixels
     *  Passing Integer.MAX_VALUE for any argument keeps the current
     *  value of that coordinate or size.
     *  After you have specified a region, use start() and stop() to 
     *  control whether CaptureEvents will be generated.
     */
    public void setRegion(int x, int y, int width, int height) {
	log.log("setRegion " + x + "," + y + "," + width + "," + height);
	if (x != Integer.MAX_VALUE) regionX = x;
	if (y != Integer.MAX_VALUE) regionY = y;
	if (width != Integer.MAX_VALUE) regionWidth = width;
	if (height != Integer.MAX_VALUE) regionHeight = height;
	sendRegion();
    }

    /** Tell the controller to start sending
     */
    public void start() {
	log.log("start");
	if (module != null) {
	    module.call("start", new Long(100));
	}
    }

    /** Tell the controller to stop sending
     */
    public void stop() {
	log.log("stop");
	if (module != null) {
	    module.call("stop", null);
	}
    }

    /* ModuleListener methods */
    public void moduleUpcall(Module module, String name, Object data) {
	log.log("upcall ", name);
	// Expects four Integers: x, y, width, height. The region is passed back to the module through
	// sendRegion before listeners get REGION_CHANGED.
	if (name.equals("captureRegion")) {
	    Object[] args = (Object[])data;
	    regionX = ((Integer)args[0]).intValue();
	    regionY = ((Integer)args[1]).intValue();
	    regionWidth = ((Integer)args[2]).intValue();
	    regionHeight = ((Integer)args[3]).intValue();
	    Rectangle region = 
		new Rectangle(regionX, regionY, regionWidth, regionHeight);
	    sendRegion();
	    log.log(region);
	    fireEvent(new CaptureEvent(this, CaptureEvent.REGION_CHANGED,
				       region, null));
	} else if (name.equals("image")) {
	    // Expects the pixel bytes followed by x, y, width and height as Integers.
	    Object[] args = (Object[])data;
	    byte[] bits = (byte[])args[0];
	    Integer x = (Integer)args[1];
	    Integer y = (Integer)args[2];
	    Integer width = (Integer)args[3];
	    Integer height = (Integer)args[4];
	    Rectangle region = 
		new Rectangle(x.intValue(), y.intValue(),
			      width.intValue(), height.intValue());
	    log.log(region, " size=" + bits.length);
	    fireEvent(new CaptureEvent(this, CaptureEvent.NEW_IMAGE,
				       region, bits));
	} else if (name.equals("exited")) {
	    // The killed flag and exit code are only logged; listeners get EXITED with no region or
	    // image.
	    Object[] args = (Object[])data;
	    Boolean killed = (Boolean)args[0];
	    Integer exitCode = (Integer)args[1];
	    log.log(killed, " ", exitCode);
	    fireEvent(new CaptureEvent(this, CaptureEvent.EXITED,
				       null, null));
	}
    }

    /**
     * Maps the unset marker to null, so no unset field is sent as MAX_VALUE.
     */
    private Integer boxRegionValue(int val) {
	if (val != Integer.MAX_VALUE) return new Integer(val);
	else return null;
    }

    private void sendRegion() {
	if (module != null) {
	    // The module takes six slots; the last two are always null here.
	    Object[] args = new Object[6];
	    args[0] = boxRegionValue(regionX);
	    args[1] = boxRegionValue(regionY);
	    args[2] = boxRegionValue(regionWidth);
	    args[3] = boxRegionValue(regionHeight);
	    args[4] = null;
	    args[5] = null;
	    log.log("sendRegion ", args[0] + ", " + args[1] + ", " + args[2]
		    + ", " + args[3] + ", " + args[4] + ", " + args[5]);
	    module.call("suggestRegion", args);
	}
    }

    /* Event producer methods */

    public void addCaptureListener(CaptureListener l) {
	listeners.addListener(l);
    }

    public void removeCaptureListener(CaptureListener l) {
	listeners.removeListener(l);
    }

    private void fireEvent(CaptureEvent e) {
	listeners.fire(e);
    }
}
