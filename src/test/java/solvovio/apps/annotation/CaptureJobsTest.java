package solvovio.apps.annotation;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import org.junit.Test;

import solvovio.capture.LCRecvPanel;
import solvovio.capture.LCXmitC;

/** Jobs of the screen-capture plug-in, run with the plug-in installed
 * (the client's classes on the boot class path, see the pom). */
public class CaptureJobsTest extends AuditoriumCase {

    // the shared screen's panel shown in a window
    static LCRecvPanel screen(Component c) {
	// The cast holds only because showing is asked for LCRecvPanel.class; null means no such panel
	// shows yet.
	return (LCRecvPanel)showing(c, LCRecvPanel.class);
    }

    // the colour of every pixel of the 64x64 block at 128,128 of the frame a panel shows, or -1
    static int blockColor(LCRecvPanel panel) throws Exception {
	// A missing frame or tile array gives -1, so callers keep waiting instead of failing.
	Object frame = SlideJobsTest.field(panel, "frame");
	Object[][] tiles = (frame == null) ? null : (Object[][])SlideJobsTest.field(frame, "tiles");
	// The block at 128,128 is tile [2][2] with 64-pixel tiles: 2 * 64 = 128.
	if (tiles == null || tiles.length < 3 || tiles[2][2] == null)
	    return -1;
	// drawn, not grabbed: a second consumer of the tile's producer would race the panel's own
	BufferedImage drawn = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
	// drawImage returns false while the tile's pixels are not all there; -1 then, and the await
	// asks again.
	if (!drawn.getGraphics().drawImage((Image)tiles[2][2], 0, 0, null))
	    return -1;
	int[] px = drawn.getRGB(0, 0, 64, 64, null, 0, 64);
	// One pixel that differs from the first means the block is not one colour yet.
	for (int i = 1; i < px.length; i++)
	    if (px[i] != px[0])
		return -1;
	// Alpha is masked off, so the result compares with 0x123456 and can never equal -1.
	return px[0] & 0xffffff;
    }

    @Test
    public void theAudienceSeesThePresentersScreen() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	// At 128,128 and 192 wide, the window spans 128..319, so it covers the block at 128..191
	// whole.
	Window shown = new Window(new Frame());		// on the presenter's screen
	shown.setBackground(new Color(0x123456));
	shown.setBounds(128, 128, 192, 192);
	shown.show();
	// The applet's objects are changed only while holding its eventQueue lock, as throughout these
	// tests.
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newDemoSlide();
	}
	// The second window opened, the audience's.
	final Component window = (Component)windows.elementAt(1);
	await("the audience's demo slide and the presenter may send", new Condition() {
	    // startSending waits until the sending switch is editable.
	    public boolean holds() { return screen(window) != null && presenter.lcXmit.getSending().isEditable(); }
	});
	synchronized (presenter.eventQueue) {
	    presenter.lcXmit.startSending();
	}
	await("the audience's demo slide shows the presenter's screen", new Condition() {
	    public boolean holds() {
		try {
		    return blockColor(screen(window)) == 0x123456;
		} catch (Exception e) {
		    // Rethrown unchecked, since holds() declares no checked exception.
		    throw new RuntimeException(e.toString());
		}
	    }
	});
	shown.dispose();
    }

    @Test
    public void aSnapReportedAfterTheServerWentIsDroppedAndNoSnapIsPending() throws Exception {
	final LCXmitC xmit = open("presenter").lcXmit;
	server.stop();
	await("the transmitter is disconnected", new Condition() {
	    public boolean holds() { return ControlsJobsTest.field(xmit, "sender") == null; }
	});
	// the plug-in, still capturing, reports a snap with a changed block
	xmit.moduleUpcall(null, "lcRunning", Boolean.TRUE);
	xmit.moduleUpcall(null, "lcSnapInfo", new Object[] {new Integer(64), new Integer(64),
							     new Integer(64), new Integer(64), new int[] {1}});
	// 0 is the idle state, per the message.
	assertEquals("the state is idle", 0, ((Integer)ControlsJobsTest.field(xmit, "state")).intValue());
    }

    @Test
    public void aSnapshotBecomesAnImageSlideTheAudienceLoads() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	presenter.action(new Event(presenter.snapButton, Event.ACTION_EVENT, null), null);
	await("the audience's snapshot slide", new Condition() {
	    public boolean holds() {
		return audience.slideDisplay.getSlide() instanceof ImageSlideC
		    && ((ImageSlideC)audience.slideDisplay.getSlide()).getImage() != null;
	    }
	});
	final Image image = ((ImageSlideC)audience.slideDisplay.getSlide()).getImage();
	await("the snapshot is loaded", new Condition() {
	    // The width is read only after ALLBITS, when the image has fully loaded.
	    public boolean holds() { return (audience.checkImage(image, null) & ImageObserver.ALLBITS) != 0; }
	});
	// The snapshot is the whole screen's width.
	assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width, image.getWidth(null));
	final Component window = (Component)windows.elementAt(0);	// the presenter points on it
	await("the presenter's snapshot slide", new Condition() {
	    public boolean holds() { return area(window) != null; }
	});
	final SlideAnnotationArea pointed = area(window), seen = area((Component)windows.elementAt(1));
	// Equal sizes mean a mark at one point lands on the same spot in both windows.
	assertEquals("the audience's area is the presenter's, so marks land on the same spot of the picture",
		     pointed.size(), seen.size());
	pointed.setAnnotationTool(SlideAnnotationArea.TELEPT);
	// Mouse down at 40,30 with the telepointer tool.
	pointed.handleEvent(new Event(pointed, 0, Event.MOUSE_DOWN, 40, 30, 1, 0));
	await("the telepointer in both windows", new Condition() {
	    public boolean holds() {
		try {
		    return Boolean.TRUE.equals(SlideJobsTest.field(pointed, "telepointerVisible"))
			&& Boolean.TRUE.equals(SlideJobsTest.field(seen, "telepointerVisible"));
		} catch (Exception e) {
		    throw new RuntimeException(e.toString());
		}
	    }
	});
    }
}
