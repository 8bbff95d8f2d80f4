/*
 * Receives a remote screen image as compressed tiles and hands each finished frame to every
 * attached LCRecvPanel. The peer drives it through the c-prefixed calls: cBeginFrame opens a
 * pending TileGrid, cColorMap stores the compressed palette, each cBlock inflates palette and
 * pixels into one tile, and cEndFrame makes the pending grid current and pushes it to the panels.
 * Acknowledgements and frame times go back through the CaptureProxy built in rpcStart, so cBlock,
 * cEndFrame and cMousePos need rpcStart to have run first.
 */
package solvovio.capture;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import solvovio.awt.image.MemImageProducer;
import solvovio.parts.IntC;
import solvovio.parts.StringC;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.zip.InflateException;
import solvovio.util.zip.Inflater;

public class LCRecvC extends DOImplementation 
    implements CaptureHandler
{
    static final int
	ACK_BLOCK_BASE	= 20,
        ACK_MOUSE_BASE	= 2;
    /**
     * Integer division gives 143 / 44 = 3, so only block indexes 0, 3, 6 and so on are
     * acknowledged; the max keeps the period at least 1, so the modulo in cBlock never divides by
     * zero.
     */
    static final int BLOCK_ACK_PERIOD = Math.max(1, (99+44)/44);

    /**
     * Set in rpcStart and cleared in rpcEnd; cBlock, cEndFrame and cMousePos use it without a null
     * check.
     */
    private CaptureProxy controlChannel;

    private IntC active = new IntC();
    private StringC sender = new StringC();

    Vector panels = new Vector();
    TileGrid frame;
    /**
     * Filled by cBlock between cBeginFrame and cEndFrame, while the panels keep drawing frame.
     */
    TileGrid pendingFrame;

    int colorCount;
    /**
     * Compressed palette from the last cColorMap; cBlock inflates it again for every block, so it
     * must be set before the first block.
     */
    byte[] colorMapData;
    private Inflater inflater = Inflater.getInflater();

    private long frameStartTime;
    private boolean decodeEnabled = true;
    private boolean sendStats = false;

    public LCRecvC() {}
    public LCRecvC(boolean decodeEnabled) {
	this.decodeEnabled = decodeEnabled;
    }

    public IntC getActive() { return active; }
    public boolean isActive() { return active.getBoolean(); }
    public StringC getSender() { return sender; }

    void addPanel(LCRecvPanel panel) { panels.addElement(panel); }
    void removePanel(LCRecvPanel panel) { panels.removeElement(panel); }

    /**
     * Sends both acknowledgement bases first, so later acks continue from base plus index plus
     * one.
     */
    protected void rpcStart(Channel ctrlChannel) throws IOException {
	CaptureProxy proxy = new CaptureProxy(this, ctrlChannel);
	controlChannel = proxy;
	proxy.sAckBlock(ACK_BLOCK_BASE);
	proxy.sAckMouse(ACK_MOUSE_BASE);
    }
    protected void rpcEnd(Proxy ctrlChannel) { controlChannel = null; }

    /**
     * Only the names active and sender map to shared objects; any other name yields null.
     */
    protected DistObject rpcConnect(String name, Proxy channel) {
	if (name.equals("active")) return active;
	if (name.equals("sender")) return sender;
	return null;
    }

    public void cSetSendStats(boolean send) { sendStats = send; }

    /**
     * A panel given a null frame draws only the background and its idle text or image.
     */
    public void cClearImage() {
	frame = null;
	Enumeration e = panels.elements();
	while (e.hasMoreElements())
	    ((LCRecvPanel) e.nextElement()).setFrame(frame);
    }
    public void cBeginFrame(int width, int height,
			      int tileWidth, int tileHeight)
    {
	frameStartTime = System.currentTimeMillis();
	// The previous frame is passed to the new grid; panels see the new grid only after cEndFrame.
	pendingFrame = new TileGrid(width, height, 
				      tileWidth, tileHeight, frame);
    }

    public void cColorMap(int colorCount, byte[] colorMapData) {
	this.colorCount = colorCount;
	this.colorMapData = colorMapData;
    }

    public void cBlock(int blockIndex, int x, int y,
			 int width, int height,
			 byte[] data)
    {
	try {
	    Image image = null;
	    if (decodeEnabled) {
		inflater.reset();
		inflater.setInput(colorMapData, 0, colorMapData.length);
		// Three bytes per colour, so 16 colours need 48 bytes; a shorter inflate result aborts the
		// whole block.
		byte[] cmapdata = new byte[colorCount * 3];
		if (inflater.inflate(cmapdata, 0, cmapdata.length) != 
		    cmapdata.length)
		    throw new InflateException("bad colormap");			    
		IndexColorModel cmap = new IndexColorModel(8, colorCount,
							   cmapdata, 0, false);
		inflater.reset();
		inflater.setInput(data, 0, data.length);
		// One byte per pixel, so a 64 by 32 block needs 2048 bytes.
		byte[] imgdata = new byte[width * height];
		if (inflater.inflate(imgdata, 0, imgdata.length) != 
		    imgdata.length)
		    throw new InflateException("bad image data");
		image = Toolkit.getDefaultToolkit().
		    createImage(new MemImageProducer(width, height, 
						     cmap, imgdata, 0, width));
	    }
	    // With decoding off, the tile is stored as null and still acknowledged; a failed inflate
	    // skips both the store and the ack.
	    pendingFrame.setTileAt(x, y, image);
	    // Block 3, for example, sends ACK_BLOCK_BASE + 4 = 24.
	    if (blockIndex % BLOCK_ACK_PERIOD == 0)
		controlChannel.sAckBlock(ACK_BLOCK_BASE + blockIndex + 1);
	} catch (InflateException e) {
	    System.err.println("LC error decoding image: " + e);
	}
    }

    public void cEndFrame() {
	// Every panel receives the same grid object, which also becomes the base for the next
	// cBeginFrame.
	frame = pendingFrame;

	Enumeration e = panels.elements();
	while (e.hasMoreElements())
	    ((LCRecvPanel) e.nextElement()).setFrame(frame);

	// Elapsed time counts from the matching cBeginFrame.
	if (sendStats)
	    controlChannel.sFrameTime(System.currentTimeMillis() - 
					frameStartTime);
    }

    public void cMousePos(int index, int x, int y) {
	Enumeration e = panels.elements();
	while (e.hasMoreElements())
	    ((LCRecvPanel) e.nextElement()).updateCursorPoint(x, y);

	// Unlike blocks, every mouse update is acknowledged; index 0 sends 3.
	controlChannel.sAckMouse(ACK_MOUSE_BASE + index + 1);
    }
}
