package solvovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The browser stand-in loads pages into named frames and runs the applets' lifecycles. */
public class BrowserTest {

    /**
     * Vector's methods are synchronized, so applet threads can append while the test reads.
     */
    static Vector calls = new Vector();		// "<id> <call>", in order
    static Hashtable probes = new Hashtable();	// id -> Probe

    /** Records its calls under its "id" parameter. */
    public static class Probe extends Applet {
	public void init() {
	    // The probe is registered before "init" is recorded, so once that call is seen, the probe
	    // can be fetched.
	    probes.put(getParameter("id"), this);
	    calls.addElement(getParameter("id") + " init");
	}
	public void start() { calls.addElement(getParameter("id") + " start"); }
	public void stop() { calls.addElement(getParameter("id") + " stop"); }
	public void destroy() { calls.addElement(getParameter("id") + " destroy"); }
    }

    static URL page(File dir, String name, String html) throws Exception {
	File f = new File(dir, name);
	FileWriter w = new FileWriter(f);
	w.write(html);
	w.close();
	return f.toURI().toURL();
    }

    static URL probePage(File dir, String id) throws Exception {
	return page(dir, id + ".html", "<html><body><applet code=solvovio.browser.BrowserTest$Probe"
		    + " width=50 height=50><param name=id value=" + id + "></applet></body></html>");
    }

    static void await(String call) throws InterruptedException {
	long end = System.currentTimeMillis() + 10000;
	// Polls every 20 ms for up to 10 s, failing with the calls recorded so far.
	while (!calls.contains(call)) {
	    assertTrue("timed out waiting for " + call + ", got " + calls, System.currentTimeMillis() < end);
	    Thread.sleep(20);
	}
    }

    @Test
    public void showDocumentLoadsIntoTheNamedFrameAndEndsTheReplacedPage() throws Exception {
	File dir = java.nio.file.Files.createTempDirectory("pages").toFile();
	URL a = probePage(dir, "a"), b = probePage(dir, "b"), c = probePage(dir, "c");
	// The left frame starts with a's page and the right one empty.
	URL top = page(dir, "top.html", "<html><frameset cols=\"*,*\"><frame name=left src=a.html>"
		       + "<frame name=right></frameset></html>");
	Browser window = Browser.open(top, null);
	await("a start");

	// a's page loads b into the other frame, and a stays
	((Applet)probes.get("a")).getAppletContext().showDocument(b, "right");
	await("b start");
	// Loading into the other frame must not stop a.
	assertTrue(!calls.contains("a stop"));

	// b's page replaces a's: a is stopped, then destroyed
	((Applet)probes.get("b")).getAppletContext().showDocument(c, "left");
	await("c start");
	await("a destroy");
	// Stop comes directly before destroy, with no other call between them.
	assertEquals(calls.indexOf("a stop") + 1, calls.indexOf("a destroy"));

	window.close();
	await("b destroy");
	await("c destroy");
    }

    @Test
    public void aPageWhoseServerIsDownShowsTheError() throws Exception {
	// Binding to port 0 and closing leaves a local port with nothing listening, so the connection
	// is refused.
	java.net.ServerSocket closed = new java.net.ServerSocket(0);
	closed.close();
	Browser window = Browser.open(new URL("http://127.0.0.1:" + closed.getLocalPort() + "/presenter"), null);
	// The error is shown as a Label, the first child of the top frame's page.
	String shown = ((java.awt.Label)((Page)window.top.getComponent(0)).getComponent(0)).getText();
	window.close();
	assertTrue(shown, shown.indexOf("ConnectException") > 0);
    }
}
