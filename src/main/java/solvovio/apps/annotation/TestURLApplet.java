package solvovio.apps.annotation;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import solvovio.debuglog.DebugLog;

/**
 * Displays a registered URL in a named frame.
 * URLs are registered with the PWuid of this applet using registerPWuid(),
 * which must be called before this applet is created.
 * When the applet is unregistered, the exit URL is shown.
 */
public class TestURLApplet extends Applet {
    DebugLog debug;
    private String pwuid;
    private String docFrame;
    private String exitURL;
    private WebPreviewHost messageDisplayer;
    private String documentURL;
    private Component component;


    // associate URLs to viewers by PWuid.
    // Each entry holds the displayer, the URL, the component and, once started, the applet.
    private static Hashtable registry = new Hashtable();

    /** relate a PWuid to its URL, its WebPreviewHost and the component to show.
     */
    public static void registerPWuid(String pwuid,
                                     WebPreviewHost messageDisplayer,
	String url, Component component) {
	// Slot 3 stays null until init stores the applet there, and unregisterPWuid reads it.
	Object[] val = new Object[4];
	val[0] = messageDisplayer;
	val[1] = url;
	val[2] = component;
	// Registering the same pwuid again replaces the whole entry, including any applet stored in
	// it.
	registry.put(pwuid, val);
    }

    /** Tell anyone who is interested that this Applet is gone.
    */
    public static void unregisterPWuid(String pwuid) {
	// Removing the entry first means a later init for this pwuid finds nothing.
	Object[] val = (Object[]) registry.remove(pwuid);
	if (val == null) {
	    return;
	}
	TestURLApplet me = (TestURLApplet) val[3];
	if (me == null) {
	    return;
	}
	// Only an applet whose init found its registration shows the exit URL.
	me.showExitUrl();
    }

    public void init() {
	pwuid = getParameter("pwuid");
	docFrame = getParameter("docFrame");
	exitURL = getParameter("exitURL");
        debug = new DebugLog("TestURLApplet " + pwuid);
	// registerPWuid must run before init. Otherwise messageDisplayer stays null, and start, stop,
	// destroy and hide skip the displayer.
	Object val[] = (Object[]) registry.get(pwuid);
	if (val == null) {
	    debug.log("Unregistered!");
	    System.err.println("Unregistered TestURLApplet: " + pwuid);
	    return;
	}
	messageDisplayer = (WebPreviewHost) val[0];
	documentURL = (String) val[1];
	component = (Component) val[2];
	val[3] = this;

	// open up the main window
	setLayout(new BorderLayout());
	add("Center", component);
    }

    public void start() {
	debug.log("start");
	if (messageDisplayer != null) showDocument(documentURL, docFrame);
    }
    public void stop() {
	// stop, destroy and hide all schedule the confirm check before passing on.
	if (messageDisplayer != null) messageDisplayer.scheduleWebConfirmCheck();
	super.stop();
    }
    public void destroy() {
	if (messageDisplayer != null) messageDisplayer.scheduleWebConfirmCheck();
	super.destroy();
    }

    public void hide() {
	if (messageDisplayer != null) messageDisplayer.scheduleWebConfirmCheck();
	super.hide();
    }

    // delegate all action events to our handler
    public boolean action(Event e, Object o) {
	return messageDisplayer.action(e, o);
    }


    /** Show the exit URL in the document frame.
    */
    private void showExitUrl() {
	showDocument(exitURL, docFrame);
    }

    /*
    * location is resolved against the document base; frame is an HTML doc frame name
    */
    private void showDocument(String location, String frame) {
	try {
	    // A relative location is resolved against the page's document base.
	    URL url = new URL(this.getDocumentBase(), location);
	    getAppletContext().showDocument(url, frame);
	} catch (MalformedURLException ee) {
	    messageDisplayer.reportMalformedWebUrl();
	}  catch (NullPointerException nope) {
	}
    }

}
