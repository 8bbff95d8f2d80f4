package solvovio.apps.annotation;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;

import solvovio.browser.Browser;
import solvovio.rpc.DistObject;
import solvovio.server.Auditorium;
import solvovio.server.Server;

/** Opens the auditorium pages in the browser stand-in against the server stand-in's auditorium, for the tests of the jobs. */
abstract class AuditoriumCase {

    Server server;
    Auditorium auditorium;
    Vector windows = new Vector();

    @Before
    public void setUp() throws Exception {
	// Port 0; the pages are opened at whatever getPort returns.
	server = new Server(0);
	auditorium = new Auditorium(server, "auditorium");
	server.register("auditorium", auditorium);
	server.start();
    }

    @After
    public void tearDown() {
	for (int i = 0; i < windows.size(); i++)
	    ((Browser)windows.elementAt(i)).close();
	server.stop();
    }

    interface Condition {
	boolean holds();
    }

    static void await(String what, Condition c) throws InterruptedException {
	// The deadline is 30 s. A condition that already holds returns at once; otherwise the
	// assertion names what timed out.
	long end = System.currentTimeMillis() + 30000;
	while (!c.holds()) {
	    assertTrue("timed out: " + what, System.currentTimeMillis() < end);
	    Thread.sleep(50);
	}
    }

    static SlideViewerApplet find(Component c) {
	if (c instanceof SlideViewerApplet)
	    return (SlideViewerApplet)c;
	if (c instanceof Container) {
	    Component[] kids = ((Container)c).getComponents();
	    for (int i = 0; i < kids.length; i++) {
		SlideViewerApplet a = find(kids[i]);
		if (a != null)
		    return a;
	    }
	}
	return null;
    }

    /** Opens a page and waits until its applet has shown its main view
     * with every part it registered connected. */
    SlideViewerApplet open(String page) throws Exception {
	final Browser window = Browser.open(new URL("http://127.0.0.1:" + server.getPort() + "/" + page), null);
	windows.addElement(window);
	await(page + " applet", new Condition() {
	    public boolean holds() { return find(window) != null; }
	});
	final SlideViewerApplet applet = find(window);
	// Waits on the server side, keyed by the applet's pwuid parameter, until the applet has shown
	// its main view.
	await(page + " cShowMain", new Condition() {
	    public boolean holds() { return auditorium.showsMain(applet.getParameter("pwuid")); }
	});
	for (Enumeration e = applet.distObjects.keys(); e.hasMoreElements(); ) {
	    String name = (String)e.nextElement();
	    DistObject o = (DistObject)applet.distObjects.get(name);
	    // A part counts as connected once it has a message queue.
	    assertTrue(page + " part " + name + " connected", o.rpcImplementation().msgQueue() != null);
	}
	return applet;
    }

    // the text of the applet's message area
    static String message(SlideViewerApplet applet) throws Exception {
	Object area = applet.messageArea;
	// Null when the applet has no message area.
	if (area == null)
	    return null;
	// Found by name on the area's runtime class, whatever that class is.
	java.lang.reflect.Method m = area.getClass().getMethod("getText", new Class[0]);
	m.setAccessible(true);
	return (String)m.invoke(area, new Object[0]);
    }

    // the slide area shown in a window
    static SlideAnnotationArea area(Component c) {
	return (SlideAnnotationArea)showing(c, SlideAnnotationArea.class);
    }

    // a drag with an annotation tool, from (x0, y0) to (x1, y1)
    static void drag(SlideAnnotationArea a, int tool, int x0, int y0, int x1, int y1) {
	a.setAnnotationTool(tool);
	// All three events carry the same time. The drag passes through the midpoint: (20,20) to
	// (100,90) drags via (60,55).
	long now = System.currentTimeMillis();
	a.handleEvent(new java.awt.Event(a, now, java.awt.Event.MOUSE_DOWN, x0, y0, 0, 0));
	a.handleEvent(new java.awt.Event(a, now, java.awt.Event.MOUSE_DRAG, (x0 + x1) / 2, (y0 + y1) / 2, 0, 0));
	a.handleEvent(new java.awt.Event(a, now, java.awt.Event.MOUSE_UP, x1, y1, 0, 0));
    }

    // a whiteboard shown to the audience, and the presenter's slide area on it
    SlideAnnotationArea whiteboard(final SlideViewerApplet presenter, final SlideViewerApplet audience) throws Exception {
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newBlankSlide();
	}
	await("the audience sees the whiteboard", new Condition() {
	    public boolean holds() { return audience.slideDisplay.getSlide() instanceof ImageSlideC; }
	});
	// The first window opened is taken to be the presenter's page.
	final Browser window = (Browser)windows.elementAt(0);
	await("the presenter's slide area on the whiteboard", new Condition() {
	    public boolean holds() {
		try {
		    return area(window) != null && presenter.slideDisplay.getSlide() instanceof ImageSlideC
			&& SlideJobsTest.field(area(window), "slide") == presenter.slideDisplay.getSlide()
			&& SlideJobsTest.field(presenter.slideDisplay.getSlide(), "stub") != null;	// connected, or a drawing is dropped
		} catch (Exception e) {
		    // holds() cannot throw checked exceptions, so they are wrapped.
		    throw new RuntimeException(e.toString());
		}
	    }
	});
	return area(window);
    }

    // a component shows whole, down to its bottom, in the browser's frame of that name
    static boolean wholeIn(Component c, String frameName) {
	// Adds up the y offsets of c and each parent below the Slot, which gives c's bottom in Slot
	// coordinates. For example, height 40 at y 30 in a panel at y 100 gives 170, which must not
	// exceed the Slot's height.
	int bottom = c.getHeight();
	// The Slot class is matched by its name.
	for (; c != null && !c.getClass().getName().equals("solvovio.browser.Slot"); c = c.getParent())
	    bottom += c.getY();
	return c != null && c.isShowing() && frameName.equals(ControlsJobsTest.field(c, "name"))
	    && bottom <= c.getHeight();
    }

    // the first component of a kind shown in a window
    static Component showing(Component c, Class kind) {
	// Only a showing component is returned; the search goes depth-first and returns the first
	// match.
	if (kind.isInstance(c) && c.isShowing())
	    return c;
	if (c instanceof Container) {
	    Component[] kids = ((Container)c).getComponents();
	    for (int i = 0; i < kids.length; i++) {
		Component a = showing(kids[i], kind);
		if (a != null)
		    return a;
	    }
	}
	return null;
    }
}
