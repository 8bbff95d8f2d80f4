package solvovio.pod;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import solvovio.debuglog.DebugLog;
import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.LogSpec;

/**
 * Public interface for Pod clients to connect to a SolvoVio server.
 * Opens services the server offers and registers local services for
 * the server to look up.
 */
public final class Connector {

    // Connection modes
    public static final int BEST_AVAILABLE = 0;
    /**
     * Modes are bit flags. SHARE (3) has the same value as TCP_ONLY|HTTP_ONLY, so that combination
     * is always treated as SHARE.
     */
    public static final int TCP_ONLY = 1;
    public static final int HTTP_ONLY = 2;
    public static final int HTTP80_ONLY = 4;
    public static final int SHARE = 3;

    // Host Connector hashing and identification.
    private Connector next;
    /**
     * Links Connectors that share one host key in connectorsByHost but use different ports.
     */
    private String host;
    int port;
    ConnectorImpl impl;

    DebugLog debug;

    /** Base for relative URLs. */
    URL codeBase;

    /**
     * Each entry is an Object[] of {handler, service, channel hub}.
     */
    private Vector serviceHandlers = new Vector();

    /** Applets registered with this connector. */
    Vector applets = new Vector();

    // Session query string appended by urlShow
    String sessionQuery;

    /** Default server port. */
    public static final int DEFAULT_PORT = 8057;

    // Shared connectors, keyed by host address (or name if unresolved)
    private static Hashtable connectorsByHost = new Hashtable();

    // Mode used for connectors created by forHost in SHARE mode.
    private static int defaultMode;


    /**
     * Private constructor; use forHost to obtain a connector instead.
     *
     * @param host Server system host name.
     * @param port Server system port number.
     * @param mode Operating mode.
     */
    private Connector(String host, int port, int mode) {
	this.host = host;
	this.port = port;
	debug = new DebugLog("Connector to " + host + ':' + port
			     + " (" + mode + ")");

	// BEST_AVAILABLE and SHARE both become 1|2|4 = 7, which lets ConnectorImpl try every
	// transport.
	if (mode == BEST_AVAILABLE || mode == SHARE) mode = TCP_ONLY|HTTP_ONLY|HTTP80_ONLY;
	impl = new ConnectorImpl(this, mode);
    }

    public int getVersion() {
	// getClassLoader is null only for classes loaded by the bootstrap loader. That case gives -1,
	// and all others give 1.
	return getClass().getClassLoader() == null ? -1 : 1;
    }


    /**
     * Return the DNS hostname the Connector connects with.
     */
    public String getHost() {
	return host;
    }

    /**
     * Return the port number for this Connector.
     */
    public int getPort() {
	return port;
    }

    /**
     * Return the URL of a service under the server's "pod/" hierarchy,
     * or null if the server's base URL is not yet known.
     *
     * @param service Service path relative to "pod/".
     */
    public URL getPodURL(String service) throws MalformedURLException {
	URL base = impl.podURL;
	debug.log("podURL " + service + ": " + base);
	if (base == null) return null;
	return new URL(base, "pod/".concat(service));
    }

    /**
     * Return whether this Connector currently has a connection.
     *
     * @return True if opened.
     */
    public boolean isOpen() {
	return impl.connection != null;
    }


    /**
     * Set up logging for the connection manager channel.
     * <p>
     * If logSpec is null or stream is null all logging is turned off.
     *
     * @param logSpec Logging specification; null to turn off logging.
     * @param stream PrintStream to log text to.
     * @param prefix Text to prefix to log entries.
     */
    public void setLogging(String logSpec, PrintStream stream,
			   String prefix) {
	// Either argument being null clears all three fields, so logging is never left half
	// configured.
	if (logSpec == null || stream == null) {
	    impl.logSpec = null;
	    impl.logStream = null;
	    impl.logPrefix = null;
	} else {
	    impl.logPrefix = (prefix != null) ? prefix : "[cm]";
	    impl.logStream = stream;
	    impl.logSpec = LogSpec.createFromString(logSpec);
	}
    }

    /**
     * Change the codeBase of the Connector.
     * Only set the newCodeBase if this connector has not already got one.
     *
     * @param newCodeBase Default URL context for relative URLs.
     */
    public void setCodeBase(URL newCodeBase) {
      // Guarded by the applets lock. Once a non-null codeBase is set, later calls keep it, and a
      // null argument leaves it unset.
      synchronized (applets) {
	debug.log( "setCodeBase " , newCodeBase ) ;
	if (codeBase == null) codeBase = newCodeBase;
      }
    }

    /**
     * Detach a MsgQueue from this connector.  The queue must already have
     * been marked invisible.
     *
     * @param msgQueue MsgQueue to be detached.
     */
    public void detach(MsgQueue msgQueue) {
	ChannelMsgQueue channelHub = getChannelHub(msgQueue);
	// The queue must already be invisible, meaning runConnection is false, before it is unbound.
	if (channelHub.runConnection) {
	    throw new IllegalArgumentException(
		"msgQueue must be marked invisible"
	    );
	}

	synchronized (channelHub) {
	    // The hub is cleared only if it is still bound to this connector, so a binding to another
	    // connector is left alone.
	    if (channelHub.connectorImpl == impl) {
		channelHub.connectorImpl = null;
	    }
	}
	// Called outside the hub lock. unscheduleQueue takes the impl's lock.
	impl.unscheduleQueue(channelHub);
    }


    /**
     * Open a Channel to a service known to be listening.
     *
     * @param queue MsgQueue to deliver calls on the channel to.
     * @param service Name of service to open
     * @param protocol Subprotocol of service interface.
     * @param channelListener Client to receive incoming calls.
     * @param logSpec RPC logging specification, or null.
     * @param logPrefix Prefix for RPC log entries, or null.
     */
    public void openConnection(MsgQueue queue, String service, String protocol
	, DistObject channelListener, String logSpec, String logPrefix) {
	debug.log("openConnection " + service + "/" + protocol);
	if (protocol == null || service == null || channelListener == null) {
	    throw new IllegalArgumentException();
	}

	ChannelMsgQueue channelHub = getChannelHub(queue);
	Channel channel = channelHub.newChannel(this, service, protocol);
	if (logSpec != null) {
	  try {
	    channel.setLogging(LogSpec.createFromString(logSpec),
			       System.out,
			       logPrefix == null ? "" : logPrefix);
	  } catch(IllegalArgumentException e) {
	    System.err.println("Bogus RPC logging spec. ignored (" +
			       e + ")") ;
	  }
	}
	channel.start(channelHub, channelListener, false, -1L, true);
    }


    boolean hasChannel(MsgQueue queue, String service, String protocol) {
	try {
	    // Any failure, including a queue not made by newMsgQueue, reports false.
	    return getChannelHub(queue).hasChannel(this, service, protocol);
	} catch (Exception e) {
	    return false;
	}
    }

    /**
     * Inform the Connector that it is allowed to close.
     * The connection is only shut down when no lookups are outstanding.
     */
    public void closeIfUnused() {
	impl.shutdownConnection(true);
    }


    public void registerApplet(java.applet.Applet applet) {
      synchronized(applets) {
	debug.log("registerApplet ", applet);
	if (!(applets.contains(applet)))
	  applets.addElement(applet);
      }
    }

    public void deregisterApplet(java.applet.Applet applet) {
	debug.log("deregisterApplet ", applet);
	// java.util.Vector synchronizes on itself, which is the same monitor that the blocks locking
	// applets use.
	applets.removeElement(applet);
    }

    /*
     * Get parameter value from the most recently registered applet that
     * defines it.  Returns null if none found.
     */
    private String getParameter(String keyword) {
        synchronized(applets) {
           int i = applets.size();
           // Scans from the newest registration, so a later applet overrides an earlier one for
           // the same parameter.
           while ( --i >= 0 ) {
	       String p = ((java.applet.Applet)applets.elementAt(i))
		   .getParameter(keyword);
	       if (p != null) return p;
           }
        }
	return null;
    }

    URL resolveUrl(String path, boolean taintLocal)
	throws MalformedURLException {
	String url = expandParameters(path);

	URL result;
	// Strips the 4-character "pod:" prefix. The result is null while the server's base URL is
	// unknown.
	if (url.startsWith("pod:")) {
	    result = getPodURL(url.substring(4));
	} else {
	    result = new URL(codeBase, url);
	    if (taintLocal)		// force the host of the code base
		result = new URL(result.getProtocol(), codeBase.getHost(),
				 result.getPort(), result.getFile());
	}
	return result;
    }

    // Replace each "<name>" in the URL with the value of that applet parameter.
    private String expandParameters(String url) {
	// Example: with parameter x = "1", "a<x>b" becomes "a1b", and with x unset it becomes "ab".
	// Scanning resumes after the substituted text, so values are never expanded again. A '<'
	// without a closing '>' ends expansion and leaves the rest unchanged.
	int start = 0;
	for (;;) {
	    int begin = url.indexOf('<', start);
	    if (begin < 0) return url;

	    int end = url.indexOf('>', begin + 1);
	    if (end < 0) return url;

	    String keyword = url.substring(begin + 1, end);

	    String val = getParameter(keyword);
	    if (val == null) val = "";

	    url = url.substring(0, begin) + val
		+ url.substring(end + 1);
	    start = begin + val.length();
	}
    }


    /**
     * Register for calls on a given service.
     *
     * @param service Name of service that should call on the handler.
     * @param handler Client to call when the service is handled locally.
     * @param queue MsgQueue to launch handler calls on
     */
    public void registerServiceHandler(String service,
	ClientServiceHandler handler, MsgQueue queue) {

	if (service == null || handler == null) {
	    throw new IllegalArgumentException();
	}

	ChannelMsgQueue channelHub = getChannelHub(queue);
	synchronized (serviceHandlers) {
	    int i = serviceHandlers.size();
	    while ( --i >= 0 ) {
		Object[] elem = (Object[])serviceHandlers.elementAt(i);
		// A duplicate (the same handler object with an equal service) is ignored, and the hub from
		// the first registration is kept.
		if (elem[0] == handler && elem[1].equals(service)) return;
	    }
	    Object[] elem = { handler, service, channelHub };
	    serviceHandlers.addElement(elem);
	}
    }

    /**
     * Remove a service handler previously passed to registerServiceHandler.
     * If service is null all instances of handler will be removed.
     *
     * @param service Handler's service name.
     * @param handler ClientServiceHandler to be removed.
     */
    public void deregisterServiceHandler(String service,
	ClientServiceHandler handler) {
	if (handler == null) {
	    throw new IllegalArgumentException();
	}

	synchronized (serviceHandlers) {
	    int i = serviceHandlers.size();
	    while ( --i >= 0 ) {
		Object[] elem = (Object[])serviceHandlers.elementAt(i);
		// A null service removes every entry for the handler. Otherwise only the newest matching
		// entry is removed.
		if (elem[0] == handler && (service == null || elem[1].equals(service))) {
		    serviceHandlers.removeElementAt(i);
		    if (service != null) return;
		}
	    }
	}
    }

    /*
     * Add an element to or remove an element from a vector, keeping
     * membership unique.
     */
    private static void updateVectorMembership(Object element, Vector vec,
					       boolean add)
    {
	synchronized(vec) {
	    for (int i = vec.size(); --i >= 0; ) {
		if (vec.elementAt(i) == element) {
		    if (!add) vec.removeElementAt(i);
		    return;
		}
	    }
	    if (add) vec.addElement(element);
	}
    }

    /**
     * Look up a registered handler for a service.
     *
     * @param service Service name whose handler is to be retrieved.
     */
    Object[] findServiceHandler(String service) {
	synchronized (serviceHandlers) {
	    int size = serviceHandlers.size();
	    // Scans newest first, so the latest handler registered for a service wins.
	    for (int i = size; --i >= 0; ) {
		Object[] elem = (Object[])serviceHandlers.elementAt(i);
		if (elem[1].equals(service)) {
		    debug.log("findServiceHandler " + service + " found " + elem[0]);
		    return elem;
		}
	    }
	    debug.log("findServiceHandler " + service + " no match in " + size);
	    return null;
	}
    }


    /**
     * Create a new MsgQueue.
     */
    public static MsgQueue newMsgQueue(String threadName) {
	return newMsgQueue(threadName, true);
    }

    /**
     * Create a new MsgQueue.
     *
     * @param threadName Name for the queue.
     * @param visible Whether the queue is visible.
     */
    public static MsgQueue newMsgQueue(String threadName, boolean visible) {
	return new ChannelMsgQueue(threadName, visible).msgQueue();
    }

    /**
     * Close any open channels on a given MsgQueue.
     *
     * @param msgQueue Queue whose channels are closed.
     * @param reason Reason for closing.
     */
    public static void closeAllChannels(MsgQueue msgQueue, String reason) {
	getChannelHub(msgQueue).closeAll(reason);
    }


    /*
     * Return the ChannelMsgQueue corresponding to a MsgQueue.
     * Only queues created by newMsgQueue accept the key.
     */
    private static ChannelMsgQueue getChannelHub(MsgQueue queue) {
	// Only queues made by newMsgQueue accept ChannelMsgQueue.acceptKey. The refusal is rethrown as
	// IllegalArgumentException.
	try {
	    return
		(ChannelMsgQueue) queue.getTCBMsgQueue
		    (ChannelMsgQueue.acceptKey);
	} catch (SecurityException e) {
	    throw new IllegalArgumentException
		( "msgQueue wasn't created by Connector.newMsgQueue" );
	}
    }


    /**
     * Set the mode used for Connectors newly created by forHost in SHARE mode.
     */
    public static void setDefaultMode(int mode) {
	defaultMode = mode;
    }


    /**
     * Return a Connector with the given host and port.  In SHARE mode an
     * existing Connector for the same host and port is reused.
     *
     * @param host Host name.
     * @param port Port number to connect to.
     * @param mode Connection mode.
     */
    public static Connector forHost(String host, int port, int mode) throws UnknownHostException {
	/* No sharing */
	if (mode != SHARE)
	    return new Connector(host, port, mode);

	/* Sharing */
	synchronized (connectorsByHost) {
	    Object lookup;
	    try {
		// Keying by InetAddress lets different names for one address share Connectors. An
		// unresolvable host falls back to its name string, so this method does not actually throw
		// UnknownHostException.
		lookup = InetAddress.getByName(host);
	    } catch (UnknownHostException e) {
		lookup = host;
	    }

	    Connector chain = (Connector)connectorsByHost.get(lookup);
	    for (Connector c = chain; c != null; c = c.next)
		if (c.port == port)
		    return c;

	    // New shared Connectors use defaultMode, not the SHARE argument. defaultMode starts at 0,
	    // which is BEST_AVAILABLE.
	    Connector result = new Connector(host, port, defaultMode);
	    // The new Connector goes to the front of the host's chain.
	    result.next = chain;
	    connectorsByHost.put(lookup, result);
	    return result;
	}
    }

  
    /**
     * Return the Connector whose connection a Channel uses.
     *
     * @param channel Channel whose associated connector is to be returned.
     */
    public static Connector forChannel(Channel channel) {
	// The peer is an Object[] whose element 0 is the Connector. getName and getProtocol read
	// elements 1 and 2.
	return (Connector)((Object[])channel.getPeer())[0];
    }

    static boolean hasFullPeer(Channel channel) {
	// True only for 3-element peer arrays. The 5-element arrays built by ConnectorImpl.lookup give
	// false.
	return ((Object[])channel.getPeer()).length == 3;
    }


    /**
     * Return service name made available for this Channel.
     *
     * @param channel Channel for the particular service instance.
     */
    public static String getName(Channel channel) {
	return (String)((Object[])channel.getPeer())[1];
    }

    /**
     * Return the protocol under which a Channel operates.
     *
     * @param channel Channel whose protocol is to be retrieved.
     */
    public static String getProtocol(Channel channel) {
	return (String)((Object[])channel.getPeer())[2];
    }

}
