package solvovio.pod;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import solvovio.rpc.Channel;
import solvovio.rpc.ClientConnection;
import solvovio.rpc.Connection;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.LogSpec;
import solvovio.rpc.Proxy;

/**
 * Internal implementation details for the Pod Connector object.
 */
public final class ConnectorImpl extends DOImplementation implements ConnMgrClient, Observer {

    private Connector connector;
    private int mode;
    private ConnMgrServerProxy serverProxy;

    /** Null until/unless a Connection is in progress. */
    ClientConnection connection;


    /** Base URL to resolve "pod:" URLs against. */
    URL podURL;

    /** Outstanding lookups; closeIfUnused keeps the connection while nonzero. */
    int pendingLookups;

    int connectCount;

    private Vector observedQueues = new Vector(3);

    LogSpec logSpec;
    PrintStream logStream;
    String logPrefix;


    /**
     * Create a new ConnectorImpl.
     *
     * @param connector Connector object that wants to have an impl.
     * @param mode Mode of connection.
     */
    ConnectorImpl(Connector connector, int mode) {
	this.connector = connector;
	this.mode = mode;
    }


    /** {@inheritDoc} */
    public synchronized void rpcStart(Channel channel) throws IOException {
	// Every new connection clears the session query until the server supplies another one.
	connector.sessionQuery = null;
	connector.debug.log("rpcStart");

	if (logSpec != null) channel.setLogging(logSpec, logStream, logPrefix);

	// A fresh proxy for each connection. shutdownConnection nulls it.
	this.serverProxy = new ConnMgrServerProxy(this, channel);
    }

    /** {@inheritDoc} */
    public void rpcEnd(Proxy proxy) {
	connector.debug.log("rpcEnd");
	shutdownConnection(false);
    }


    void shutdownConnection(boolean onlyWhenUnused) {
	Connection oldGuy;
	synchronized (this) {
	    // With onlyWhenUnused, the connection stays up while any lookup is outstanding.
	    if (onlyWhenUnused && pendingLookups != 0)
		return;

	    oldGuy = connection;
	    connection = null;
	    serverProxy = null;
	    connector.debug.log("shutdown", (oldGuy == null ? "* " : " "));
	    // Wakes connectAndLookup threads waiting for a closed connection to clear.
	    notifyAll();
	}

	// Shut down outside the lock so that shutdown callbacks cannot deadlock on this object.
	if (oldGuy != null) oldGuy.shutdown("Connector shutdown");
    }


    void connectAndLookup
	(String service, String protocol, long handlerKey, Channel channel
	 , boolean keepCount)
    {
	ConnMgrServerProxy sp;
	do {
	    synchronized (this) {
		for (;;) {
		    // Connections are opened lazily, and the lookup count restarts at zero for each one.
		    if (connection == null) {
			// Open connection if we need it.
			String host = connector.getHost();
			int port = connector.port;
			System.out.println("SolvoVio connecting to " + host + ":"
					   + port + " [" + new Date() + "]" );
			pendingLookups = 0;
			++connectCount;
			connection = new ClientConnection
			    (host, port, mode, this, connector.codeBase);
			// Queues scheduled before the connection existed still get it observed.
			if (observedQueues.size() != 0)
			    connection.setObserver(this);
			connector.debug.log("connecting");
			connection.start();
			break;
		    }
		    // Wait until the closed connection has been shut down.
		    else if (connection.isClosed()) {
			connector.debug.log("start/stop race");
			try {
			    // Waits until shutdownConnection clears the closed connection. Interrupts are
			    // ignored, and the loop rechecks the state.
			    wait();
			} catch (InterruptedException e) {
			}
		    }
		    else break;
		}

		// Read under the lock because rpcStart and shutdownConnection replace it.
		sp = serverProxy;	// obtain while synch held
		if (keepCount) ++pendingLookups;
	    }
	} while (!sp.lookup(service, protocol, handlerKey, channel));

	connector.debug.log("send open " + service + " " + handlerKey);

    }


    synchronized void releaseLookup() {
	// Pairs with the increments in connectAndLookup and lookup.
	--pendingLookups;
    }


    /** {@inheritDoc} */
    public void initialize() {
	// Reads connection without the lock. It is expected to be set while the server is calling in.
	podURL = connection.getURL();
    }

    /** {@inheritDoc} */
    public void lookup(String service, String protocol, long handlerKey,
		       Channel channel) {
	Object[] serviceHandler = connector.findServiceHandler(service);
	connector.debug.log("lookup ", service,
	    (serviceHandler == null ? " lost" : " won")
	);

	if (serviceHandler == null) {
	    // With no registered handler, the opened channel is closed at once.
	    channel.close("Unknown service");
	    return;
	}

	synchronized(this) {
	    // Incoming lookups count as outstanding too, which keeps closeIfUnused from shutting down.
	    ++pendingLookups;
	}
	ClientServiceHandler handler = (ClientServiceHandler)serviceHandler[0];
	ChannelMsgQueue hub = (ChannelMsgQueue) serviceHandler[2];
	// This 5-element peer array is what forChannel, getName and getProtocol read.
	hub.openChannel
	    (channel, new Object[] {
		connector, service, protocol, handler, new Long(handlerKey)
	    });
    }


    /**
     * Fetch a URL for the server in a separate thread.
     *
     * @param requestId Request # passback.
     * @param url URL to fetch.
     * @param maxBytes Most bytes to read.
     * @param readFirstLine Whether the first line is kept as the session query.
     */
    public void urlGet(int requestId, String url, int maxBytes,
		       boolean readFirstLine) {
	(new UrlFetcher(connector, serverProxy, requestId, url, maxBytes,
			readFirstLine)).start();
    }


    /**
    * Show a document, addressed via a "pod:" URL or a relative URL, in a new
    * or named browser window.
    *
    * @param path A "pod:" URL or a relative URL.
    * @param target Target name for browser frame window.
    * @param withSessionInfo Add session string to query component.
    */
    public void urlShow(String path, String target, boolean withSessionInfo) {
	String sesQuery = connector.sessionQuery;
	// Example: path "doc" with session query "s=1" becomes "doc?s=1".
	if (withSessionInfo && sesQuery != null)
	    path = path + '?' + sesQuery;

	java.applet.Applet applet;
	Vector allApplets = connector.applets;
	synchronized (allApplets) {
	    if (allApplets.isEmpty()) {
		connector.debug.log("urlShow ", path, " lost");
		return;
	    }
	    // Uses the most recently registered applet.
	    applet = (java.applet.Applet)allApplets.lastElement();
	}

	try {
	    URL url = connector.resolveUrl(path, false);
	    connector.debug.log("urlShow " + url + " via " + applet);
	    applet.getAppletContext().showDocument(url, target);
	} catch (Exception e) {
	    connector.debug.logError
		("urlShow " + path + " via ", applet, " ", e);
	    e.printStackTrace();
	}
    }


    synchronized void scheduleQueue(ChannelMsgQueue msgQueue) {
	// Makes sure an existing connection reports runner changes. New connections get this in
	// connectAndLookup.
	if (connection != null) connection.setObserver(this);
	if (!observedQueues.contains(msgQueue))
	    observedQueues.addElement(msgQueue);
    }

    synchronized void unscheduleQueue(ChannelMsgQueue msgQueue) {
	observedQueues.removeElement(msgQueue);
    }


    /**
    * Directly send a log message to the server.
    *
    * @param text Text message.
    */
    public void logToServer(String text) {
	// A local copy, because shutdownConnection may null the field concurrently.
	ConnMgrServerProxy proxy = serverProxy;
	if (proxy != null) {
	    proxy.log(text);
	    proxy.rpcChannel().flush();
	}
    }


    /*
     * Called when the connection's runner changes; restarts all observed
     * queues on it.
     */
    public synchronized void update(Observable obs, Object queue) {
	// Ignores notifications that are not about the current connection's runner.
	if (connection == null || !connection.isRunner(queue))
	    return;
	TCBMsgQueue msgQueue = (TCBMsgQueue) queue;
	for (int i = observedQueues.size(); --i >= 0; )
	    ((ChannelMsgQueue)observedQueues.elementAt(i)).restart(msgQueue);
    }

}
