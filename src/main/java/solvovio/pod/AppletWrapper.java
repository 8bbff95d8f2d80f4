package solvovio.pod;

import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import solvovio.client.Module;
import solvovio.debuglog.DebugLog;
import solvovio.util.EnvironmentProperties;

/* AppletWrapper
 *
 * An applet wrapper that loads the real applet named by the "pw.code"
 * parameter, forwards the lifecycle calls to it and destroys it in a
 * controlled way.
 *
 * On Windows with an affected Netscape Java version, teardown waits for the
 * enclosing DerivedAppletFrame to lose its peer before destroying the applet.
 */


public class AppletWrapper extends java.applet.Applet implements AppletStub {

    /**
     * Under Netscape every wrapper shares this lock, so all wrapped applets run their lifecycle
     * calls one at a time. Elsewhere each wrapper locks only itself.
     */
    private static final Object nsLock = EnvironmentProperties.browserNS()  ?  new Object() : null;
    private static final boolean browserNs = EnvironmentProperties.browserNS();

    private static final boolean needBB124Fix = (
	EnvironmentProperties.osIsWindows() &&
	EnvironmentProperties.javaVersionNS115());

    private static final boolean needBB131Fix = (
	EnvironmentProperties.browserNS4orGreater() &&
	EnvironmentProperties.osIsWindows());

    private long stopTime; // when we hit stop, may be zero
    private static final long shutdownGrace = 5000; // wait 5 seconds, then trash applet.
    private static final long pollInterval = 250;   // how often to compare/loop

    private static final long raceTimeout = 5000;   // max to wait for race.
    private static final long retryInterval = 250;  // ditto


    private static boolean oldClientFound;
    private static Frame oldClientDialog;


    private static DebugLog log = new DebugLog("AppletWrapper static");

    static {
	try {
	    // If these two classes come from different class loaders, the code treats it as an old
	    // client install and the real applet is never created.
	    Class c = loadPlaceClass("pod.AppletWrapper");
	    Class c2 = loadPlaceClass("rpc.Connection");

	    if (c != null &&
		c2 != null &&
		c.getClassLoader() != c2.getClassLoader()) {
		oldClientFound = true;
		System.err.println("*** You must uninstall your old SolvoVio audio client and restart your browser.\n");


				// Make the dialog, don't show it until needed

		c2 = loadPlaceClass("pod.OldClientDialog");
		// Built now but shown only when ensureApplet is first called.
		oldClientDialog = (Frame) c2.newInstance();
	    }
	    log.log("initialized", (browserNs ? ", needBB44Fix" : ""), (oldClientFound ? ", haveOldClient" : ""));
	} catch (Exception e) {
	    System.err.println("solvovio.pod.AppletWrapper failed in initialze");
	    e.printStackTrace(System.err);
	    log.logError("(during init) ", e);
	}
	// ---- run the browser update module, if present

	try {
	    // Failures here are caught, so a broken update module can't fail class initialization.
	    Module update = Module.getModule("browserupdate");
	    if (update != null) {
		log.log("loading browserUpdate");
		update.call("updateBrowser", null);
	    }
	} catch (Throwable t) {
	    System.err.println("AppletWrapper failure loading browserUpdate:");
	    t.printStackTrace(System.err);
	    log.logError("(loading browserUpdate) ", t);
	}
    }


    private static Class loadPlaceClass(String classname) {
	try {
	    return Class.forName("solvovio." + classname);
	} catch (Exception e) {
	    return null;
	}
    }


    private void logFailure(Throwable x)
    {
	x.printStackTrace();
	debug.logError("", x);
    }


    // Handle to the real implementation
    java.applet.Applet applet;

    int state = STATE_CREATED;
    private static final int STATE_CREATED   = 1;
    private static final int STATE_INITED    = 2;
    private static final int STATE_STARTED   = 3;
    private static final int STATE_DESTROYED = 4;

    /**
     * Indexed by state; slot 0 is unused because states start at 1.
     */
    private static final String[] STATE_NAMES = {
	"0!", "created", "inited", "started", "destroyed"
    };

    private DebugLog debug;


    /**
     * Ensure that the applet itself has been created
     */
    private java.applet.Applet ensureApplet(String by) {
	String className = super.getParameter("pw.code");
	// debug is set here, and every public entry calls ensureApplet before logFailure or
	// handleAppletFailure can use it.
	if (debug == null)
	    debug = new DebugLog("AppletWrapper for " + className);

	debug.log(by, " from ", STATE_NAMES[state]);

	if (oldClientFound) {
	    if (oldClientDialog != null) {
		oldClientDialog.dispose();
		oldClientDialog.show();
	    }

	    return null;
	}				// if old client found

	// Never creates the applet during destroy or after it, and never creates it twice.
	if (applet != null || state == STATE_DESTROYED || by.equals("destroy"))
	    return applet;

	synchronized (lock) {
	    // Without pw.code the wrapper is marked destroyed for good.
	    if (className == null  ||  (state == STATE_DESTROYED))
	    {
		state = STATE_DESTROYED; // well, we shall be anyway...
		return null;	// can't keep going...
	    }

	    String where = null;	// try/catch identifies operation

	    try {
		// Try to create the class
		where = "applet class load";
		Class appletClass;
		try {
		    appletClass = Class.forName(className);
		    where = "constructor";
		} catch (ClassNotFoundException e) {
		    logFailure(e);
		    return null;
		}

		try {
		    applet = (java.applet.Applet) appletClass.newInstance();
		} catch (IllegalAccessException e) {
		    logFailure(e);
		    return null;
		} catch (InstantiationException e) {
		    logFailure(e);
		    return null;
		}

		debug.log("proxying");
		applet.setStub(this);
		setLayout(new BorderLayout());
		add("Center", applet);
		validate();

		// Init the applet if we've already been inited
		if (state >= STATE_INITED) {
		    debug.log("reiniting");
		    where = "init()";
		    applet.init();
		}

		// Start the applet if we've already been started
		if (state >= STATE_STARTED) {
		    debug.log("restarting");
		    where = "start()";
		    applet.start();
		}
	    } catch (Throwable t) {
		handleAppletFailure(t, where);
		return null;
	    }
	}	// sync

	return applet;
    }	// ensureApplet()

    private void destroyApplet() {
	if (applet == null)
	    return;

	java.applet.Applet temp = applet;
	// The field is cleared before destroy(), so a re-entrant call sees no applet.
	applet = null;
	removeAll();

	temp.destroy();
    }	// destroyApplet()


    private void tearDown() {
	if (isInDerivedFrame()) {
	    // Deadline is stopTime + 5000 ms. If stop never ran, stopTime is 0 and the deadline has
	    // passed, so the parent is checked only once.
	    waitForRace(stopTime + shutdownGrace);
	}
	destroyApplet();
    }	// tearDown()


    private Object lock = (nsLock != null) ? nsLock : new Object();
    private boolean suspended = false; // true after a dropped applet, until the next stop

    private void handleAppletFailure(Throwable t, String where) {
	System.err.println("** AppletWrapper caught exception in call to " + where + ": ");
	t.printStackTrace();
	debug.logError("(", where, ") ", t);

	// if under "ns", drop this applet if it fails to load, then wait for stop+start

	if (browserNs &&
	    (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError ||
	     t instanceof VerifyError || t instanceof NetscapeURLException) ) {
	    debug.logError("dropping applet, waiting for stop", t);
	    destroyApplet();
	    suspended = true;
	} else {
	    throw new Error("uncaught applet exception");
	}
    }	// handleAppletFailure()


    public void init() {
	if (suspended) {
	    System.err.println("AppletWrapper.init() called after suspicious exception!");
	    debug.log("suspicious init, waiting for stop!");
	}

	java.applet.Applet applet = ensureApplet("init");


	if (applet != null) {
	    synchronized (lock) {
		try {
		    applet.init();
		    validate();
		} catch (Throwable t) {
		    handleAppletFailure(t, "init()");
		}
	    }	// sync
	}

	state = STATE_INITED;
    }	// init()


    public void start()
    {
	// While suspended, start is ignored and state is left unchanged.
	if (suspended) {
	    debug.log("Ignored start, waiting for stop");
	    return;
	}

	java.applet.Applet applet = ensureApplet("start");

	if (applet != null) {
	    synchronized (lock) {
		try {
		    applet.start();
		    validate();
		} catch (Throwable t) {
		    handleAppletFailure(t, "start()");
		}
	    }
	}

	// Check the size to make sure it's okay
	Dimension size = size();
	// On zero size, the width and height parameters are used instead. A missing one throws
	// NumberFormatException, which is ignored.
	if (size.height == 0 || size.width == 0) {
	    try {
		int width = Integer.parseInt(getParameter("width"));
		int height = Integer.parseInt(getParameter("height"));
		resize(width, height);
	    } catch (NumberFormatException e) {
		// ignore...
	    }
	}

	state = STATE_STARTED;
    }	// start()


    public void stop() {
	// The first stop after a suspension only clears the flag; there is no applet left to stop.
	if (suspended) {
	    suspended = false;
	    debug.log("Got stop, no longer waiting");
	    return;
	}

	java.applet.Applet applet = ensureApplet("stop");

	if (applet != null)
	    applet.stop();

	// Going back to INITED means a recreated applet gets init but not start.
	state = STATE_INITED;
	stopTime = System.currentTimeMillis();
    }	// stop()


    public void destroy()
    {
	// Never creates the applet; it only logs.
	ensureApplet("destroy");

	long started = 0;
	try {
	    started = System.currentTimeMillis();
	    tearDown();
	} finally {
	    long ended = System.currentTimeMillis();
	    debug.log("destroy took " + (ended - started));
	    System.err.println("destroy took " + (ended - started));
	}
	state = STATE_DESTROYED;
    }	//destroy()


    // ---- where the fix is needed, failures in removeNotify are printed and consumed.

    public void removeNotify() {
	try {
	    super.removeNotify();
	} catch (RuntimeException e) {
	    if (needBB131Fix)
		e.printStackTrace();
	    else
		throw e;
	} catch (Error err) {
	    if (needBB131Fix)
		err.printStackTrace();
	    else
		throw err;
	}
    }

    // ---- appletinfo

    public String getAppletInfo() {
	java.applet.Applet applet = ensureApplet("getAppletInfo");
	if (applet != null)
	    return applet.getAppletInfo();
	return null;
    }

    // ---- parameter info

    public String[][] getParameterInfo() {
	java.applet.Applet applet = ensureApplet("getParameterInfo");
	if (applet != null)
	    return applet.getParameterInfo();
	return null;
    }

    // ---- resize

    public void appletResize(int width, int height) {
	resize(width, height);
    }

    // ---- the wrapped applet

    public java.applet.Applet getApplet() {
	return ensureApplet("getApplet");
    }

    /**
     * True when the fix is needed and the parent is a Netscape DerivedAppletFrame.
     */
    boolean isInDerivedFrame() {
	if (!needBB124Fix)
	    return false;

	Container p = getParent();
	if (p == null)
	    return false;

	String className = p.getClass().getName();
	// Matched by class name, so the Netscape class is never needed to load this one.
	return className.equals("netscape.applet.DerivedAppletFrame");
    }


    /**
     * Waits up to raceTimeout for this wrapper and all its children to lose their peers.
     */
    private boolean checkRaceLost() {
	long deadline = System.currentTimeMillis() + raceTimeout;
	// 5000 ms at 250 ms per poll is about 20 checks. Interrupts are swallowed and polling
	// continues.
	while (System.currentTimeMillis() < deadline) {
	    if (hasNoPeer(this)) {
		debug.log("bb 124 race lost");
		return true;
	    }

	    try {
		Thread.sleep(retryInterval);
	    } catch (InterruptedException x) {
	    }
	}
	debug.log("bb 124 ut-oh -- race won");

	return false;
    }	// checkRaceLost


    /**
     *	Polls the parent until the deadline; if its peer goes away, waits for the race to finish.
     */
    private boolean waitForRace(long deadline) {
	debug.log("checking for bb 124 race");
	for (;;) {
	    Component p = getParent();
	    if (p == null) {
		debug.log("bb 124 DerivedAppletFrame vanished!");
		break;
	    }

	    // A parent that lost its peer means teardown has begun, so the children are watched next.
	    if (!p.isDisplayable())	{
		debug.log("bb 124 race detected");
		return checkRaceLost();
	    }

	    if (System.currentTimeMillis() > deadline)
		break;

	    try {
		Thread.sleep(pollInterval);
	    } catch (InterruptedException x) {
	    }
	}
	debug.log("bb 124 race not detected");
	return false;
    }

    // ---- True if neither this component nor any of its children has a peer.

    private static boolean hasNoPeer(Component p) {
	// Recursive: one displayable descendant makes the whole tree count as having a peer.
	if (p.isDisplayable()) {
	    return false;
	} else if (p instanceof Container) {
	    Component[] components = ((Container)p).getComponents();
	    for (int i = components.length - 1; i >= 0; i--)
		if (! hasNoPeer(components[i]))
		    return false;
	    return true;		// whole shebang has no peers!
	} else return true;
    }	// hasNoPeer()

}	// AppletWrapper
