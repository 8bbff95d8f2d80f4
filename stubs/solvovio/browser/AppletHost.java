/*
 * Stand-in for the web browser that hosts the applet pages (not part of
 * the client): the AppletStub of one applet.  The class comes from the
 * class path (no class loader per code base).  As a browser does, each
 * applet has a thread of its own that runs init and start, then waits
 * until its page goes (replaced, or the window closed) to run stop and
 * destroy.
 */
package solvovio.browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Hashtable;

class AppletHost implements AppletStub, Runnable {

    Applet applet;
    private Page page;
    private Hashtable params;		// the applet tag's attributes and params, names in lower case
    private URL codeBase;
    private boolean active;
    private boolean leaving;

    AppletHost(Page page, Hashtable attributes) {
	this.page = page;
	params = (Hashtable)attributes.clone();
    }

    void param(String name, String value) {
	if (name != null)
	    params.put(name.toLowerCase(), (value == null) ? "" : value);
    }

    /** Creates the applet that the code attribute names. */
    Applet create() throws Exception {
	String code = getParameter("code");
	if (code.endsWith(".class"))
	    code = code.substring(0, code.length() - 6);
	String base = getParameter("codebase");
	if (base == null)
	    base = ".";
	codeBase = new URL(page.url, base.endsWith("/") ? base : base + "/");
	applet = (Applet)Class.forName(code.replace('/', '.')).newInstance();
	applet.setStub(this);
	return applet;
    }

    /** The width or height attribute, in pixels or a percentage of 'whole'. */
    int size(String key, int whole) {
	String s = getParameter(key);
	if (s == null)
	    return whole;
	s = s.trim();
	if (s.endsWith("%"))
	    return whole * Integer.parseInt(s.substring(0, s.length() - 1)) / 100;
	return Integer.parseInt(s);
    }

    // ---- the applet's thread

    void start() {
	new Thread(this, "applet " + getParameter("code")).start();
    }

    synchronized void leave() {
	leaving = true;
	notifyAll();
    }

    public void run() {
	try {
	    applet.init();
	    applet.validate();
	    active = true;
	    applet.start();
	    applet.validate();
	} catch (Throwable t) {
	    t.printStackTrace();
	}
	synchronized (this) {
	    while (!leaving) {
		try {
		    wait();
		} catch (InterruptedException e) {
		}
	    }
	}
	active = false;
	try {
	    applet.stop();
	    applet.destroy();
	} catch (Throwable t) {
	    t.printStackTrace();
	}
    }

    // ---- AppletStub

    public boolean isActive() {
	return active;
    }

    public URL getDocumentBase() {
	return page.url;
    }

    public URL getCodeBase() {
	return codeBase;
    }

    public String getParameter(String name) {
	return (String)params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
	return page;
    }

    public void appletResize(int width, int height) {
	params.put("width", String.valueOf(width));
	params.put("height", String.valueOf(height));
	page.invalidate();
	page.validate();
    }
}
