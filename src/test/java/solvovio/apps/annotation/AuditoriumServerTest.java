package solvovio.apps.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import solvovio.browser.Browser;
import solvovio.rpc.DistObject;
import solvovio.server.Auditorium;
import solvovio.server.Server;

/** The auditorium pages, opened in the browser stand-in, come up against the server stand-in's auditorium. */
public class AuditoriumServerTest {

    Server server;
    Auditorium auditorium;
    Vector windows = new Vector();

    @Before
    public void setUp() throws Exception {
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
	await(page + " cShowMain", new Condition() {
	    public boolean holds() { return auditorium.showsMain(applet.getParameter("pwuid")); }
	});
	for (Enumeration e = applet.distObjects.keys(); e.hasMoreElements(); ) {
	    String name = (String)e.nextElement();
	    DistObject o = (DistObject)applet.distObjects.get(name);
	    assertTrue(page + " part " + name + " connected", o.rpcImplementation().msgQueue() != null);
	}
	return applet;
    }

    @Test
    public void presenterAndAudienceReachTheirMainViewWithEveryPartConnected() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	assertTrue(presenter.distObjects.get("questionManager") != null);
	SlideViewerApplet audience = open("audience");
	assertTrue(audience.distObjects.get("question") != null);
    }

    // the text of the applet's message area
    static String message(SlideViewerApplet applet) throws Exception {
	Object area = applet.messageArea;
	if (area == null)
	    return null;
	java.lang.reflect.Method m = area.getClass().getMethod("getText", new Class[0]);
	m.setAccessible(true);
	return (String)m.invoke(area, new Object[0]);
    }

    @Test
    public void aPageOfAnEntityTheServerDoesNotKnowShowsUnknownService() throws Exception {
	Server bare = new Server(0);
	bare.start();
	try {
	    final Browser window = Browser.open(new URL("http://127.0.0.1:" + bare.getPort() + "/audience"), null);
	    windows.addElement(window);
	    await("applet", new Condition() {
		public boolean holds() { return find(window) != null; }
	    });
	    final SlideViewerApplet applet = find(window);
	    await("Unknown service shown", new Condition() {
		public boolean holds() {
		    try {
			return "Unknown service".equals(message(applet));
		    } catch (Exception e) {
			throw new RuntimeException(e.toString());
		    }
		}
	    });
	} finally {
	    bare.stop();
	}
    }

    @Test
    public void aSlideThePresenterMakesIsShownToTheAudience() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newTextSlide();
	}
	await("the audience sees the text slide", new Condition() {
	    public boolean holds() { return audience.slideDisplay.getSlide() instanceof TextSlideC; }
	});
	await("the presenter's console set lists it", new Condition() {
	    public boolean holds() {
		SlideSetC set = presenter.slideManager.getConsoleSet();
		return set != null && set.getSlideCount() == 1;
	    }
	});
    }

    @Test
    public void aSnapshotReachesTheAudienceWhole() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	byte[] image = new byte[40000];
	for (int i = 0; i < image.length; i++)
	    image[i] = (byte)(i * 7);
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newImageSlide(image);
	}
	await("the audience sees the image slide", new Condition() {
	    public boolean holds() { return audience.slideDisplay.getSlide() instanceof ImageSlideC; }
	});
	java.io.InputStream in = new URL(((ImageSlideC)audience.slideDisplay.getSlide()).getImageURL()).openStream();
	java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
	for (int c; (c = in.read()) >= 0; )
	    got.write(c);
	in.close();
	org.junit.Assert.assertArrayEquals(image, got.toByteArray());
    }

    // the slide area shown in a window
    static SlideAnnotationArea area(Component c) {
	if (c instanceof SlideAnnotationArea && c.isShowing())
	    return (SlideAnnotationArea)c;
	if (c instanceof Container) {
	    Component[] kids = ((Container)c).getComponents();
	    for (int i = 0; i < kids.length; i++) {
		SlideAnnotationArea a = area(kids[i]);
		if (a != null)
		    return a;
	    }
	}
	return null;
    }

    @Test
    public void aLineDrawnOnAWhiteboardIsSeenByTheAudience() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newBlankSlide();
	}
	await("the audience sees the whiteboard", new Condition() {
	    public boolean holds() { return audience.slideDisplay.getSlide() instanceof ImageSlideC; }
	});
	final Browser window = (Browser)windows.elementAt(0);
	await("the presenter's slide area", new Condition() {
	    public boolean holds() { return area(window) != null; }
	});
	SlideAnnotationArea a = area(window);
	a.setAnnotationTool(22);
	long now = System.currentTimeMillis();
	a.handleEvent(new java.awt.Event(a, now, java.awt.Event.MOUSE_DOWN, 20, 20, 0, 0));
	a.handleEvent(new java.awt.Event(a, now, java.awt.Event.MOUSE_DRAG, 60, 60, 0, 0));
	a.handleEvent(new java.awt.Event(a, now, java.awt.Event.MOUSE_UP, 100, 90, 0, 0));
	await("the audience sees the line", new Condition() {
	    public boolean holds() {
		Vector v = ((ImageSlideC)audience.slideDisplay.getSlide()).getAnnotations();
		return v != null && v.size() == 1;
	    }
	});
    }

    @Test
    public void aRaisedQuestionIsQueuedToThePresenter() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	SlideViewerApplet audience = open("audience");
	QuestionC question = (QuestionC)audience.distObjects.get("question");
	synchronized (audience.eventQueue) {
	    question.getQuestion().setValue("Why?");
	    question.setRaised(true);
	}
	final QuestionManagerC manager = (QuestionManagerC)presenter.distObjects.get("questionManager");
	await("the question is queued", new Condition() {
	    public boolean holds() { return manager.getList().getItemCount() == 1; }
	});
	assertEquals("Why?", ((QuestionC)manager.getList().getData(0)).getQuestion().getValue());
    }

    @Test
    public void aVoteIsCountedForEveryone() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newPollSlide();
	}
	await("the audience sees the poll with its choices", new Condition() {
	    public boolean holds() {
		SlideC s = audience.slideDisplay.getSlide();
		return s instanceof PollSlideC && ((PollSlideC)s).getNumChoices() > 1;
	    }
	});
	synchronized (audience.eventQueue) {
	    ((PollSlideC)audience.slideDisplay.getSlide()).setVote(1);
	}
	final PollSlideC poll = (PollSlideC)presenter.slideDisplay.getSlide();
	await("the presenter sees the vote", new Condition() {
	    public boolean holds() { return poll.choiceCounts != null && poll.choiceCounts[1] == 1; }
	});
    }

    @Test
    public void aMemberChangesRow() throws Exception {
	open("presenter");
	final SlideViewerApplet audience = open("audience");
	synchronized (audience.eventQueue) {
	    audience.moveToGroup(3);
	}
	await("the audience member sits in row 3", new Condition() {
	    public boolean holds() { return ((SeatingC)audience.distObjects.get("seats")).getGroup() == 3; }
	});
    }
}
