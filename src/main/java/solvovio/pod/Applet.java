package solvovio.pod;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.LayoutManager;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Observer;
import java.util.Vector;

import solvovio.debuglog.DebugLog;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplDelegate;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

/*
 * An extension of java.applet.Applet that opens rpc connections to its server
 * through a Connector and reports connection failures in its UI.
 *
 * Notes
 * - Requires internal synchronization as host entry points can be called by multiple threads.
 */
public class Applet extends java.applet.Applet
	implements DistObject, DOImplDelegate, ClientServiceHandler {

    protected DebugLog debug = new DebugLog(this.getClass().getName() + "@" + Integer.toHexString(hashCode()));

    MsgQueue queue;
    private Connector connector;
    private static final String stoppedReason = "stopped";

    // ---- rpc: is a DOImplDelegate
    private DOImplementation rpcImpl;
    /**
     * Created on first use and reused afterwards; the applet serves both as the object and its
     * delegate.
     */
    public DOImplementation rpcImplementation() {
	if (rpcImpl != null)
	    return rpcImpl;
	return rpcImpl = new DOImplementation(this, this);
    }

    // ---- return name of place to proxy to
    public final String getServerHost() {
	// Comes from the code base URL, so the rpc server is always the host the applet was loaded
	// from.
	String result = getCodeBase().getHost();
	if (result == null)
	    throw new IllegalArgumentException("Can't find applet host!");
	return result;
    }

    // ---- return name of port at getServerHost to proxy to
    public final int getServerPort() {
	String p = getParameter("pw.port");
	if (p == null)
	    return Connector.DEFAULT_PORT;
	try {
	    // A non-numeric port becomes IllegalArgumentException; openConnection shows it in the UI,
	    // start() ignores it.
	    return Integer.parseInt(p);
	} catch (NumberFormatException e) {
	    throw new IllegalArgumentException("malformed \"pw.port\" parameter");
	}
    }

    // ---- return how to connect, as an index into "bthsf"
    public int getConnectMode() {
	String modeName = getParameter("pw.connectMode");
	if (modeName == null  ||  modeName.length() == 0)
	    return Connector.SHARE;
	// The first letter picks the index: "share" gives 's' and index 3. A letter outside "bthsf"
	// yields -1, which is passed on unchanged.
	return "bthsf".indexOf(modeName.toLowerCase().charAt(0));
    }

    // ---- return URL for a pod etc...
    public URL getPodURL(String service) throws MalformedURLException {
	ensureConnector();
	return connector.getPodURL(service);
    }

    private synchronized void ensureConnector() {
	if (connector == null) {
	    String host = getServerHost();
	    int port = getServerPort();
	    int mode = getConnectMode();
	    try {
		connector = Connector.forHost(host, port, mode);
	    } catch (UnknownHostException e) {
		throw new IllegalArgumentException("Can't find applet host address!");
	    }
	}
    }

    /**
     * Only takes effect before a connector exists; once one is set or built by ensureConnector,
     * later calls are ignored.
     */
    public final synchronized void setConnector(Connector connector) {
	if (this.connector == null)
	    this.connector = connector;
    }

    // ---- return name used to find applet's handler (makes a connection)
    protected String entityName() {
	String name = getParameter("pw.eName");
	if (name != null)
	    return name;
	name = getParameter("name");
	if (name != null)
	    return name;
	return null;
    }

    // ---- get name of applet protocol family
    protected String rpcProtocol() {
	return getClass().getName();
    }

    // ---- open connection to applet data object on its server
    protected final void openConnection(String eName, String protocol, DistObject dataObject) {
	debug.log("openConnection ",  eName);
	if (connector == null)
	    try {
		ensureConnector();
	    } catch (IllegalArgumentException e) {
		debug.log(e);
		connectionFailed(e.getMessage());
		return;
	    }

	if (connector.hasChannel(msgQueue(), eName, protocol)) {
	    debug.log("open skipped");
	    System.out.println("(skipped redundant open to " + eName + "/" + protocol + ")");
	    return;
	}

	restoreComponents();	// in case we did disconnect earlier
	String logRPC = getParameter("pw.logRPC");
	// pw.logPrefix is read only when pw.logRPC is set.
	String logPrefix = logRPC == null ? null : getParameter("pw.logPrefix");
	connector.setCodeBase(getCodeBase());

	connector.openConnection(queue, eName, protocol, dataObject, logRPC, logPrefix);
    }				// openConnection


    // ---- create a handler object by class name and remember it for shutdown
    private Vector handlers;
    private DistObject createHandler(String className) {
	try {
	    // Needs a public no-arg constructor, and the class must be both Observer and DistObject.
	    // update(null, this) hands it the applet; deactivate later calls update(null, handler) to
	    // shut it down.
	    Object f = Class.forName(className).newInstance();
	    ((Observer)f).update(null, this); // tell new object about this applet
	    if (handlers == null)
		handlers = new Vector(4);
	    handlers.addElement(f);
	    return (DistObject) f;
	} catch (Throwable x) {
	    System.err.println("** Can't create applet handler:");
	    x.printStackTrace();
	    return null;
	}
    }

    public DistObject rootForService(String service, String objName) {
	// solvovio.showAuthApplet is registered in start() too, but gets no root here.
	if (service.equals("solvovio.openApplet"))
	    return createHandler("solvovio.pod.PWAppletStub");
	else
	    return null;
    }

    public void rpcDisconnect() {
	throw new IllegalArgumentException("rpcDisconnect on an Applet");
    }

    // ---- shutdown any connections which start() opened.
    protected final void closeConnections(String reason) {
	// Uses the same monitor deactivate holds while taking the handler list.
	synchronized (msgQueue()) {
	    Connector.closeAllChannels(queue, reason);
	}
    }

    // ---- lazily create the message queue for this applet's entity
    public final synchronized MsgQueue msgQueue() {
	if (queue == null) {
	    queue = Connector.newMsgQueue(entityName());	// bad if eName is null!
	}
	return queue;
    }

    // ---- set the message queue
    public final synchronized void setMsgQueue(MsgQueue q)
    {
	// The first queue wins; once msgQueue() has built one, this does nothing.
	if (queue != null)
	    return;
	queue = q;
    }

    // ---- init the proxy when the channel starts
    public void rpcStart(Channel channel) throws IOException
    {
	channel.start(new Proxy());
    }

    // ---- do not handle all closures as error conditions
    public void rpcEnd(Proxy proxy)
    {
	String reason = proxy.rpcChannel().closedReason();
	// Compared by reference: only the stoppedReason instance that stop() passes to
	// closeConnections counts as a local shutdown. An equal string from elsewhere is reported as a
	// failure.
	if (reason == null  ||  reason == stoppedReason) { // ok, if locally shutdown
	    return;
	} if (reason.startsWith("java.io.EOFException") || reason.startsWith("java.io.IOException")) {
	    connectionFailed("Server disconnected");
	} else {
	    connectionFailed(reason);
	}
    }

    public DistObject rpcConnect(String eid, Proxy proxy)
    {
	return null;
    }

    // ---- returns a color given some param w/ #rrggbb value
    private Color parseColor(String parName)
    {
	String c = getParameter(parName);
	// Only the exact form "#rrggbb" is accepted: "#ff8000" gives 0xFF8000, orange. "#f80" or bad
	// hex digits return null, and the default color stays.
	if (c != null  &&  c.length() == 7  &&  c.charAt(0) == '#') {
	    try {
		int rgb = Integer.parseInt(c.substring(1), 16);
		return new Color(rgb);
	    } catch (NumberFormatException x) {
	    }
	}
	return null;
    }

    // ---- returns a font given some parameter w/ font-name-style-size value
    private Font parseFont(String parName)
    {
	String fontName = getParameter(parName);
	if (fontName == null)
	    return null;
	String familyName = fontName;
	int style = Font.PLAIN;
	int size = 12;
	int end, end2;
	// Break into three parts
	if ((end = fontName.indexOf('-')) >= 0) {
	    familyName = fontName.substring(0, end);
	    String remainder = fontName.substring(end+1);
	    // if there were three pieces, get the style
	    if ((end2 = remainder.indexOf('-')) >= 0) {
		if (remainder.startsWith("bold-"))
		    style = Font.BOLD;
		else if (remainder.startsWith("italic-"))
		    style = Font.ITALIC;
		else if (remainder.startsWith("bolditalic-"))
		    style = Font.BOLD | Font.ITALIC;
		remainder = remainder.substring(end2+1);
	    }
	    // Whatever follows is presumed to be the size
	    try {
		// A size that doesn't parse keeps 12.
		size = Integer.valueOf(remainder);
	    } catch (NumberFormatException x) {
	    }
	}
	return new Font(familyName, style, size);
    }


    // ---- apply color and font parameters
    public void init()
    {
	super.init();

	Color c = parseColor("BGColor");
	if (c != null)
	    setBackground(c);

	c = parseColor("FGColor");
	if (c != null)
	    setForeground(c);

	Font f = parseFont("Font");
	if (f != null)
	    setFont(f);
    }

    // ---- register service handlers and open the applet's connection
    public void start()
    {
	// The queue must be running before any channel is opened on it.
	msgQueue().start();
	if (connector == null) {
	    try {
		ensureConnector();
	    } catch (IllegalArgumentException e) {
		// ignore
	    }
	}

	// Popups don't register as service handlers.
	if (connector != null  &&  ! "true".equalsIgnoreCase(getParameter("pw.ispopup"))) {
	    connector.registerServiceHandler("solvovio.showAuthApplet", this, queue);
	    connector.registerServiceHandler("solvovio.openApplet", this, queue);
	    connector.registerApplet(this);
	}

	String eName = entityName();
	if (eName != null) {
	    String protocol = rpcProtocol();
	    if (protocol != null)
		openConnection(eName, protocol, this);
	}
    }

    private void deactivate(String reason) {
	debug.log(reason);

	if (connector != null) {
	    connector.deregisterServiceHandler(null, this);
	    connector.deregisterApplet(this);
	}

	// With no queue, no handlers or channels were opened through it, so there is nothing to shut
	// down.
	if (queue != null) {
	    Vector f;		// shutdown stub handlers
	    // The list is taken and cleared under the queue lock, so each handler is shut down once.
	    // They are notified newest first.
	    synchronized (queue) {
		f = handlers;
		handlers = null;
	    }
	    if (f != null) {
		for (int i = f.size(); --i >= 0; )
		    try {
			Object h = f.elementAt(i);
			((Observer)h).update(null, h);
		    } catch (Throwable x) {
			System.err.println("** Can't shutdown applet handler:");
			x.printStackTrace();
		    }
	    }

	    closeConnections(reason);
	}
    }

    public void stop()
	{deactivate(stoppedReason);
	debug.log("stopping msgQueue");
	// msgQueue() creates a queue here if none existed yet.
	msgQueue().stop();
	debug.log("done stop()");
    }

    public void destroy()
	{deactivate("destroyed");
	debug.log("destroying msgQueue");
	msgQueue().destroy(); // queue is now useless
	debug.log("done destroy()");
    }


    private void connectionFailed(String message)
    {
	System.err.println("connectionFailed(" + message + ")");
	replaceComponents(message, null);
    }


    // ---- connection errors are shown to users by hiding all UI
    // and posting one or two errors.
    boolean componentsReplaced = false;
    Label errorLabel;
    Label detailLabel;
    LayoutManager savedLayout;
    Vector hiddenComponents;

    private Label makeLabel(String message, Font font)
    {
	Label ml = new Label(message, Label.CENTER);
	ml.setFont(font);
	ml.setBackground(Color.red);
	ml.setForeground(Color.white);
	add(ml);
	return ml;
    }

    // ---- hide controls and show the error message(s)
    protected synchronized void replaceComponents(String message, String detail) {
	// The first error stays on screen until restoreComponents runs; later failures are dropped.
	if (componentsReplaced)
	    return;
	componentsReplaced = true;

	savedLayout = getLayout();
	Component[] components = getComponents();
	hiddenComponents = new Vector();
	// Only components that are visible now are recorded, so restore won't show ones the applet hid
	// itself.
	for (int i = 0; i < components.length; i++) {	// enumerate, hide
	    if (components[i].isVisible()) {
		hiddenComponents.addElement(components[i]);
		components[i].hide();
	    }
	}
	// The layout saved above is put back by restoreComponents.
	setLayout(new FlowLayout());	// put error message stuff on top
	Font font = new Font("Helvetica", Font.BOLD, 14);
	errorLabel = makeLabel(message, font);
	detailLabel = detail == null  ?  null : makeLabel(detail, font);
	layout();
	repaint();
    }	// replaceComponents

    // ---- re-enable all components
    protected synchronized void restoreComponents() {
	if (! componentsReplaced)
	    return;
	componentsReplaced = false;

	remove(errorLabel);
	if (detailLabel != null)
	    remove(detailLabel);
	detailLabel = errorLabel = null;

	setLayout(savedLayout);
	Enumeration hidden = hiddenComponents.elements();
	while (hidden.hasMoreElements())
	    ((Component)hidden.nextElement()).show();
	layout();
	repaint();
    }	// restoreComponents

    // ---- readable form for debugging
    public String toString() {
	// Shows null when neither pw.eName nor name is set.
	return "[Applet " + entityName() + "]";
    }
}	// Applet
