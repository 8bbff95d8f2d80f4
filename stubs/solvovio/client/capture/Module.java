/*
 * Stand-in for the native screen-capture plug-in (not part of the client),
 * loaded by Module.getModule("capture") when the client's classes are on
 * the boot class path.  It captures the screen with java.awt.Robot.  Its
 * region is the whole screen until suggestRegion changes it.
 *
 * Live share (LCXmitC): lcStart/lcStop, lcSnap (upcall lcSnapInfo with the
 * blocks changed since the last snap), lcSendBlock (upcalls lcColorMap and
 * lcBlock: the block's pixels as indices into at most 256 colours, both
 * zlib-deflated) and lcSendMouse (upcall lcMouse, relative to the region).
 * Snapshots (CaptureController): start(interval) takes one snapshot of the
 * region after the interval (there is no window to click), upcalls image
 * with the bytes of a PNG file, then exited; stop cancels it.
 *
 * call() only queues the work: every upcall goes out from run().
 */
package solvovio.client.capture;

import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Deflater;

import solvovio.client.ModuleListener;

public class Module extends solvovio.client.Module {

    static final int BLOCK = 64;		// block width and height

    private ModuleListener listener;
    private Vector calls = new Vector();	// {function, argument} for run()
    private Hashtable debug = new Hashtable();	// debugSet categories
    private Robot robot;
    private Rectangle region;			// null: the whole screen
    private int[] pixels;			// the last snap
    private int width, height;
    private boolean changed = true;		// every block is sent next snap
    private long snapshotAt;			// when start's snapshot is due, or 0

    public int getVersion() {
	return 2;
    }

    public void setListener(ModuleListener listener) {
	this.listener = listener;
    }

    public Object call(String function, Object argument) {
	if ("getVersionInfo".equals(function))
	    return "capture stand-in 2 (java.awt.Robot)";
	if ("debugDump".equals(function)) {
	    System.err.println("capture module: region " + region() + ", snap " + width + "x"
			       + height + ", snapshot due " + snapshotAt + ", debug " + debug);
	} else if ("debugSet".equals(function)) {
	    debug.put(argument, argument);
	} else if ("debugReset".equals(function)) {
	    debug.remove(argument);
	} else {
	    synchronized (calls) {
		calls.addElement(new Object[] {function, argument});
		calls.notify();
	    }
	}
	return null;
    }

    public void run() {
	for (;;) {
	    Object[] c = null;
	    boolean snapshot = false;
	    synchronized (calls) {
		try {
		    long wait = (snapshotAt == 0) ? 0 : Math.max(1, snapshotAt - System.currentTimeMillis());
		    if (calls.isEmpty())
			calls.wait(wait);
		} catch (InterruptedException e) {
		    return;
		}
		if (!calls.isEmpty()) {
		    c = (Object[])calls.elementAt(0);
		    calls.removeElementAt(0);
		} else if (snapshotAt != 0 && snapshotAt <= System.currentTimeMillis()) {
		    snapshotAt = 0;
		    snapshot = true;
		}
	    }
	    try {
		if (c != null)
		    handle((String)c[0], c[1]);
		else if (snapshot)
		    snapshot();
	    } catch (Exception e) {
		System.err.println("capture module: " + e);
		upcall("exited", new Object[] {Boolean.TRUE, new Integer(1)});
	    }
	}
    }

    // ---- the calls, in the module's thread

    private void handle(String function, Object arg) throws Exception {
	if ("lcStart".equals(function)) {
	    robot();
	    changed = true;
	    upcallRegion();
	    upcall("lcRunning", Boolean.TRUE);
	} else if ("lcStop".equals(function)) {
	    changed = true;
	    upcall("lcRunning", Boolean.FALSE);
	} else if ("lcSnap".equals(function)) {
	    snap();
	} else if ("lcSendBlock".equals(function)) {
	    Object[] xy = (Object[])arg;
	    sendBlock(((Integer)xy[0]).intValue(), ((Integer)xy[1]).intValue());
	} else if ("lcSendMouse".equals(function)) {
	    PointerInfo p = MouseInfo.getPointerInfo();
	    Rectangle r = region();
	    if (p != null && r.contains(p.getLocation()))
		upcall("lcMouse", new Object[] {new Integer(p.getLocation().x - r.x),
						new Integer(p.getLocation().y - r.y)});
	    else
		upcall("lcMouse", new Object[] {null, null});
	} else if ("suggestRegion".equals(function)) {
	    Object[] a = (Object[])arg;
	    Rectangle r = region();
	    Rectangle s = new Rectangle(value(a[0], r.x), value(a[1], r.y),
					value(a[2], r.width), value(a[3], r.height));
	    if (!s.equals(r)) {
		region = s;
		upcallRegion();
	    }
	} else if ("start".equals(function)) {
	    robot();
	    upcallRegion();
	    snapshotAt = System.currentTimeMillis() + ((Long)arg).longValue();
	} else if ("stop".equals(function)) {
	    snapshotAt = 0;
	}
    }

    private int value(Object o, int keep) {
	return (o == null) ? keep : ((Integer)o).intValue();
    }

    private Rectangle region() {
	if (region != null)
	    return region;
	return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    }

    private void upcallRegion() {
	Rectangle r = region();
	upcall("captureRegion", new Object[] {new Integer(r.x), new Integer(r.y),
					      new Integer(r.width), new Integer(r.height)});
    }

    private Robot robot() throws Exception {
	if (robot == null)
	    robot = new Robot();
	return robot;
    }

    private void upcall(String name, Object args) {
	if (debug.containsKey("msg"))
	    System.err.println("capture module upcall " + name);
	if (listener != null)
	    listener.moduleUpcall(this, name, args);
    }

    // ---- live share

    /** Captures the region and upcalls lcSnapInfo with its changed blocks. */
    private void snap() throws Exception {
	Rectangle r = region().intersection(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
	if (r.isEmpty()) {
	    upcall("lcSnapInfo", new Object[] {null});		// a bad snap
	    return;
	}
	int[] now = robot().createScreenCapture(r).getRGB(0, 0, r.width, r.height, null, 0, r.width);
	int across = (r.width + BLOCK - 1) / BLOCK;
	int[] flags = new int[across * ((r.height + BLOCK - 1) / BLOCK)];
	boolean all = changed || r.width != width || r.height != height;
	for (int i = 0; i < flags.length; i++) {
	    int x0 = (i % across) * BLOCK, y0 = (i / across) * BLOCK;
	    for (int y = y0; y < Math.min(y0 + BLOCK, r.height) && flags[i] == 0; y++)
		for (int x = x0; x < Math.min(x0 + BLOCK, r.width); x++)
		    if (all || now[y * r.width + x] != pixels[y * r.width + x]) {
			flags[i] = 1;
			break;
		    }
	}
	pixels = now;
	width = r.width;
	height = r.height;
	changed = false;
	upcall("lcSnapInfo", new Object[] {new Integer(width), new Integer(height),
					   new Integer(BLOCK), new Integer(BLOCK), flags});
    }

    /** Upcalls the colour map and the pixels of the last snap's block at x, y. */
    private void sendBlock(int x, int y) {
	int w = Math.min(BLOCK, width - x), h = Math.min(BLOCK, height - y);
	int[] table = new int[1024];		// colour + 1 -> its index + 1
	int[] colors = new int[256];
	byte[] index = new byte[w * h];
	int count = 0;
	// fewer bits of each colour until at most 256 remain (0xc0c0c0 leaves 64)
	for (int mask = 0xffffff; ; mask = (mask << 1) & 0xfefefe) {
	    count = 0;
	    for (int i = 0; i < table.length; i++)
		table[i] = 0;
	    int i = 0;
	    for (; i < index.length && count <= 256; i++) {
		int c = pixels[(y + i / w) * width + x + i % w] & mask;
		int k = ((c * 0x9e3779b1) >>> 22);
		while (table[k] != 0 && colors[(table[k] - 1) & 0xff] != c)
		    k = (k + 1) & 1023;
		if (table[k] == 0) {
		    if (count < 256)
			colors[count] = c;
		    table[k] = ++count;
		}
		index[i] = (byte)(table[k] - 1);
	    }
	    if (count <= 256)
		break;
	}
	byte[] rgb = new byte[count * 3];
	for (int i = 0; i < count; i++) {
	    rgb[i * 3] = (byte)(colors[i] >> 16);
	    rgb[i * 3 + 1] = (byte)(colors[i] >> 8);
	    rgb[i * 3 + 2] = (byte)colors[i];
	}
	upcall("lcColorMap", new Object[] {new Integer(0), new Integer(count), deflate(rgb)});
	upcall("lcBlock", new Object[] {new Integer(x), new Integer(y), new Integer(w),
					new Integer(h), new Integer(0), deflate(index)});
    }

    private static byte[] deflate(byte[] b) {
	Deflater d = new Deflater();
	d.setInput(b);
	d.finish();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] buf = new byte[4096];
	while (!d.finished())
	    out.write(buf, 0, d.deflate(buf));
	d.end();
	return out.toByteArray();
    }

    // ---- snapshots

    /** Upcalls image with the region as a PNG file, then exited. */
    private void snapshot() throws Exception {
	Rectangle r = region();
	BufferedImage image = robot().createScreenCapture(r);
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	javax.imageio.ImageIO.write(image, "png", out);
	upcall("image", new Object[] {out.toByteArray(), new Integer(r.x), new Integer(r.y),
				      new Integer(r.width), new Integer(r.height)});
	upcall("exited", new Object[] {Boolean.FALSE, new Integer(0)});
    }
}
