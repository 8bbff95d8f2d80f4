package solvovio.rpc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.util.Date;
import java.util.Observer;
import java.util.Random;

import solvovio.debuglog.DebugLog;
import solvovio.pod.ConnectorImpl;
import solvovio.util.EnvironmentProperties;
import solvovio.util.PWThread;

/**
 * A client-side connection to a server.  Tries direct TCP, HTTP and
 * forwarded HTTP, and keeps the first mode that gets through.
 */

public final class ClientConnection extends Connection
{
    /**
     * Bounds the URL buffer and decides whether request data fits in a GET.
     */
    private static final int maxHeaderLength = 60;

    /*
     * Whether to retry reads and writes that fail with spurious socket
     * errors.
     */

    private static final boolean
	retryOnSocketClosed = EnvironmentProperties.javaVendorNS();

    /**
     * Milliseconds an idle HTTP runner waits after the last response
     * before polling the server again.
     */
    static final int pollTimeoutMs = 250;

    private String hostName;
    private int port;
    private String protocol;
    private ConnectorImpl connector;
    private boolean browserIE4;
    private static Random random;

    /** Next connection startup stage (a mode bit). */
    private int connectStage;

    private int sendSeq;
    private byte[] urlBuffer;
    private int urlLength;

    /** Time at which the last response was received from the server */
    private long lastActivityTime;

    /**
     * Set after a failed or discontinuous exchange; flagged in the URL of
     * the next request, then cleared.
     */
    private boolean resendRequested;
    private int failureCount;

    /** Bit set of HTTP threads with a request outstanding */
    private int activeFlags;

    public static final int modeTcp = 1;
    public static final int modeHttp = 2;
    public static final int modeHttp80 = 4;
    public static final int allModes = 7;

    private int activeMode; // One of modeTcp, modeHttp, or 0
    private int allowedModes; // Bit set of modes yet untried/viable

    /*
     * non-null if allowed to make http connection on port 80
     */
    private URL codebaseUrl;

    /*
     * Characters for base-85 digits 62 to 84; lower digits are written
     * as letters.
     */
    private static byte[] encodingAlphabet;

    static {
	("$&()*+,-:;<=>" +
	 "0123456789")
	    .getBytes(0, 23, encodingAlphabet = new byte[23], 0);
    }


    private static String
    modeName(int mode)
    {
	return mode == modeTcp ? "Direct" : mode == modeHttp ?
	    "Tunneling" : "Indirect";
    }

    public String
    getHost()
    {
	return hostName;
    }


    public ClientConnection(String hostName,
			    int port,
			    int allowedModes,
			    DistObject connector,
			    URL codebaseUrl)
    {
	super(false, connector, new Channel());
	if (hostName == null ||
	    connector == null ||
	    port <= 0 ||
	    allowedModes <= 0 ||
	    allowedModes > allModes)
	{
	    throw new IllegalArgumentException();
	}

	// Forwarded HTTP resolves its config file against the codebase, so a codebase is required.
	if ((allowedModes & modeHttp80) != 0 && codebaseUrl == null) {
	    throw new IllegalArgumentException("codebase required");
	}

	this.connector = (ConnectorImpl) connector;
	this.hostName = hostName;
	this.port = port;
	this.allowedModes = allowedModes;
	this.codebaseUrl = codebaseUrl;
	
	debug = new DebugLog(this);
    }


    private void
    startThread(ConChannel runner, String desc)
    {
	debug.log("forked " + desc + ", runner=" + runner);
	new PWThread(runner, desc).start();
    }


    /**
     * Starts the connection on the given runner unless a runner is
     * already active.
     */
    void
    activate(ConChannel runner)
    {
	debug.log("activate " + runner + ", runner=" + runnerChannel);
	// Unlocked fast path; the check is repeated under the lock.
	if (runnerChannel != null) {
	    return;
	}

	synchronized (this) {
	    if (runnerChannel == null) {
		startThread(runner, "Connection startup 1");
		// Set while the lock is still held, so synchronized readers see the runner and stage
		// together.
		runnerChannel = runner;
	        connectStage = 1;
		activeFlags = 0;
		observerChanged = false;

		if (observer != null) {
		    observer.update(null, runner.dist.runner);
		}
	    }
	}
    }


    public void
    start()
    {
	mainLoop.setRunning(false);
    }


    int
    readRaw(InputStream is, byte[] buf, int offset, int len)
	throws IOException
    {
	int i = 0;
	for (;;) {
	    try {
		return is.read(buf, offset, len);
	    } catch (SocketException e) {
		String excepDesc = "bb86? " + e + ", i=" + i;
		debug.log(excepDesc);
		// Retries only the "Socket closed" error, up to 12 times, sleeping 0, 1, ..., 11 ms (66 ms
		// in all), and reports each retry to the server.
		if (! retryOnSocketClosed ||
		    i >= 12 ||
		    ! "Socket closed".equals(e.getMessage()))
		{
		    throw e;
		}
		connector.logToServer(excepDesc + " on " + EnvironmentProperties.details());
	    }

	    try {
		Thread.sleep(i);
	    } catch (InterruptedException e) { }
	    i += 1;
	}
    }


    /** Retries writes that fail with a spurious socket error. */
    protected void
    safeWrite(OutputStream os, byte[] buf, int offset, int len)
	throws IOException
    {
	int i = 0;

	while (true) {
	    try {
		os.write(buf, offset, len);
		break; // SUCCESSFUL COMPLETION

	    } catch (IOException e) {
		String excepDesc = "bb135? " + e + "** safeWrite(...," +
		    len + ")[" + i + "]: ";
		debug.log(excepDesc);
		// Same retry rule as readRaw, but for the "Socket error occurred" message.
		if (! retryOnSocketClosed ||
		    i >= 12 ||
		    ! "Socket error occurred".equals(e.getMessage()))
		{
		    throw e;
		}
	    }

	    try {
		Thread.sleep(i);
	    } catch (InterruptedException e) { }
	    i += 1;
	}
    }



    public synchronized URL
    getURL()
    {
	try {
	    if (urlBuffer != null) {
	      // urlLength-1 drops the trailing '$', leaving the path that ends in '/'.
	      return new URL(protocol, hostName, port, new String(urlBuffer, 0, 0, urlLength-1));
	    }
	    else if (codebaseUrl != null) {
	      return new URL("http", codebaseUrl.getHost(), port, "/");
	    }
	} catch (MalformedURLException e) {
	    // !!! Shouldn't happen
	    System.err.println("Shouldn't happen: bad URL");
	}
	return null;
    }


    private boolean
    tryMode(int mode)
    {
	boolean ok = false;
	Socket socket = null;
	InputStream in = null;
	OutputStream out = null;
	String failMessage = null;
	URL httpUrl = null;
	String modeName = modeName(mode);
	
	try {
	    URL testURL = null;
	    
	    debug.log("testing ", modeName);
	    switch (mode) {
	    case modeTcp:
		socket = new Socket(InetAddress.getByName(hostName), port);
		debug.log("TCP connection opened");
		out = socket.getOutputStream();
		out.write(Connection.tcpSignature);
		out.flush();
		in = socket.getInputStream();
		byte[] sigbuf = new byte[4];
		new DataInputStream(in).readFully(sigbuf);
		int sig = readIntAt(sigbuf, 0);
		debug.log("TCP sig rcvd: ", Integer.toString(sig, 16));
		// Only the top 24 bits of the reply must match; the low byte is ignored.
		if ((sig & ~0xFF) == HEADER_A_INT) {
		    ok = true;
		} else {
		    failMessage = "Protocol mismatch: " + Integer.toString(sig, 16);
		}
		break;
	    case modeHttp:
		testURL = new URL("http", hostName, port, "/ping");
		break;
	    case modeHttp80:
		// Tunneling: the config file names the forwarder to use.
		String configLine = fetchLine(new URL(codebaseUrl, "../solvovio.rpc.config"),
					 true);
		if (activeMode != 0) {
		    // bail out because we found a server already.
		    debug.log("rpc.config too late");
		} else if (configLine != null && configLine.startsWith("forwarder=")) {
		    // 10 is the length of "forwarder=".
		    String forwarder = configLine.substring(10);
		    httpUrl = new URL(codebaseUrl, forwarder);
		    testURL = new URL(codebaseUrl, forwarder + "/ping");
		} else {
		    debug.log("rpc.config invalid");
		}
		break;
	    }
	    
	    if (testURL != null) {
		// Must not use jdk cache;
		String line = fetchLine(testURL, false);
		debug.log(modeName, " ping: ", line);
		if (line != null && line.startsWith("#SolvoVio Server")) {
		    ok = true;
		}
	    }
	} catch (Throwable t) {
	    failMessage = t.toString();
	    debug.log(modeName, " threw ", failMessage);
	}
	
	int woken = 0;
	boolean shutdown = false;
	synchronized (this) {
	    // A result that arrives after a mode was chosen or after channelTable was cleared is
	    // discarded.
	    if (activeMode != 0 ||
		runnerChannel != runnerChannel ||
		channelTable == null)
	    {
		debug.log(modeName, " too late");
		ok = false;
	    }
	    else if (! ok) {
		if (failMessage != null) {
		    System.err.println(modeName + " connection blocked (" +
				       failMessage + ")");
		}
		// Dropping the bit and waking waiters lets lower-priority modes stop waiting for this one.
		allowedModes &= ~mode;
		debug.log(modeName, " lost, leaving ", String.valueOf(allowedModes));
		woken = 1;
		if (allowedModes == 0) {
		    // We've out of all connection modes!
		    System.err.println("Unable to contact server");
		    requestShutdown("Server not responding");
		    shutdown = true;
		}
	    } else {
		// Looks successful, but wait until a little while to allow
		// higher-priority modes a chance to arrive.
		debug.log(modeName, " checking in");
		// Lower bits have priority. TCP waits 1 s, HTTP 2 s and forwarded HTTP 4 s before claiming
		// the connection.
		if (! waitForMode(mode * 1000, runnerChannel, mode)) {
		    debug.log(modeName, " scooped");
		    ok = false;
		} else {
		    debug.log(modeName, " wins");
		    
		    System.err.println(modeName + " connection established.");
		    if (mode == modeTcp) {
			activeMode = modeTcp;
			this.in = in;
			this.out = out;
			numWrites = 1;
		    } else {
			initHttp(httpUrl);
		    }
		    connectStage = 2;
		    woken = 1;
		}
	    }
	    if (woken != 0) {
		notifyAll();
	    }
	}

	if (shutdown) {
	    // Called outside the lock.
	    finishShutdown();
	}
	
	if (ok == false && socket != null) {
	    try {
		socket.close();
	    } catch (Exception e) { }
	}
	return ok;
    }


    /**
     * Runs the next connection startup stage on the given runner, and
     * once a mode is established, serves the connection in that mode.
     */
    void
    connectChannel(ConChannel runner)
    {
        int startStage;
	int currentMode;
	String runnerDesc;

	synchronized (this) {
	    startStage = connectStage;
	    currentMode = activeMode;

	    // Once a mode is set, a runner other than the current one goes on only after channelTable
	    // is cleared.
	    if (runner != runnerChannel &&
		(currentMode == 0 || channelTable != null))
	    {
		return;
	    }

	    // Skips stages whose mode is not allowed. If no higher bit is allowed, the shift runs past
	    // bit 31 to 0, which the check below catches.
	    while (currentMode == 0 && (allowedModes & startStage) != startStage) {
		    startStage <<= 1;
	    }

	    runnerDesc = "t" + startStage;
	    debug.log(runnerDesc, " started");
	    if (startStage == 0) {
		return;
	    }

	    // The next thread to arrive takes the following stage.
	    connectStage = startStage << 1;
	    
	    if (currentMode == 0) {
		// If more modes are coming, wait patiently.
		if (! waitForMode(2000, runner, startStage)) {
		    debug.log(runnerDesc, " bailing");
		    return;
		}
	    }
	}

	if (currentMode == 0) {
	    if (allowedModes >= (startStage << 1)) {
		// Let another thread try the next mode in parallel.
		startThread(runner, "Connection startup 2");
	    }
	    
	    if (tryMode(startStage)) {
		currentMode = activeMode;
		debug.log(runnerDesc, " now t1");
		startStage = 1;
		runnerDesc = "t1";
	    }
	}

	debug.log(runnerDesc, " mode ", modeName(currentMode));
	// Only stages 1 and 2 serve a mode, so at most two HTTP threads run, with tid bits 1 and 2 in
	// activeFlags. A later stage just ends.
	if (currentMode != 0 && startStage <= 2) {
	    if (startStage == 1) {
		startThread(runner, "Connection startup 3");
	    }

            if (currentMode == modeTcp) {
                if (startStage == 1) {
                    runTcp(runner);
                } else {
                    serveTcp(runner);
                }
            } else {
		try {
		    runHttp(startStage, runner);
		} catch (Throwable t) {
		    System.err.println("HTTP thread died!");
		    t.printStackTrace();
		}
            }
	}
    }


    /** While a response buffer is set, wait up to 5 seconds for a notification. */
    synchronized void
    waitBriefly()
    {
    	if (inBuf != null) {
	    try {
	    	wait(5000);
	    } catch (InterruptedException e) { }
	}
    }


    /**
     * Waits up to patience ms for a higher-priority mode to connect.
     * Returns true once the wait is over or no higher-priority mode is
     * left, false if a mode was chosen or the runner changed meanwhile.
     */
    private boolean
    waitForMode(int patience, ConChannel runner, int mode)
    {
    	long endTime = System.currentTimeMillis() + patience;

	while (activeMode == 0 &&
	       runnerChannel == runner &&
	       channelTable != null)
	{
	    // No higher-priority mode is still being tried, so waiting longer gains nothing.
	    if ((allowedModes & (mode - 1)) == 0) {
		debug.log("wait ", String.valueOf(mode), " cancelled");

		return true;
	    }
	    long waitTime = endTime - System.currentTimeMillis();
	    if (waitTime <= 0) {
		return true;
	    }
	    try {
		PWThread.wait(this, waitTime);
	    } catch (InterruptedException e) { }
	}
	return false;
    }


    /** Starts a new HTTP session with a fresh session id. */
    void
    resetRequest()
    {
	if (random == null) {
	    random = new Random();
	}
        // A new id makes replies from the old session fail the sessionId check in readResponse.
        sessionId = random.nextInt() ^ (int) lastActiveTime;
	encodeBase85(sessionId, urlBuffer, urlLength + 1, 5);
	// Placeholder; each request overwrites it with its type letter.
	urlBuffer[urlLength] = '-';
	debug.log("urlprefix: ", new String(urlBuffer, 0, 0, urlLength + 6));
	flushMark = 0;
	outUnacked = 0;
	resendRequested = false;
	// Zero puts the poll time in the past, so the first request goes out at once.
	lastActivityTime = 0;
    }


    private void
    initHttp(URL httpUrl)
    {
	browserIE4 = EnvironmentProperties.browserIE4();
	urlBuffer = new byte[maxHeaderLength];
	urlLength = 0;
	activeMode = modeHttp;
	
	if (httpUrl == null) {
	    protocol = "http";
	} else {
	    // HTTP tunneling; use the one in the config file
	    String afile = httpUrl.getFile();
	    int len = afile.length();
	    afile.getBytes(0, len, urlBuffer, 0);
	    this.urlLength = len;
	    // getPort gives -1 when the forwarder URL names no port, which the URL constructors then
	    // read as the protocol's default.
	    this.port = httpUrl.getPort();
	    this.protocol = httpUrl.getProtocol();
	}
	// The URL prefix is the path plus "/$", followed by the type letter, 5 digits of session id
	// and 5 digits of sequence.
	urlBuffer[urlLength++] = '/';
	urlBuffer[urlLength++] = '$';
	resetRequest();
    }

    
    private String
    fetchLine(URL url, boolean allowCache)
    {
	InputStream reader = null;
	String line = null;
	
	try {
	    debug.log(allowCache ? "fetch " : "fetch (nocache) ", url);
	    URLConnection uc = url.openConnection();
	    uc.setUseCaches(allowCache);
	    reader = uc.getInputStream();
	    line = new DataInputStream(reader).readLine();
	    debug.log("read ", line);
	} catch (IOException e) {
	    debug.log("error ", reader == null ? "opening: " : "reading: ", e);
	}

	if (reader != null) {
	    try {
		reader.close();
	    } catch (IOException e) {
		debug.log("error closing: ", e);
	    }
	}
	return line;
    }


    private void
    runHttp(int thisTid, ConChannel runner)
    {
	String failMessage = null;
	URLConnection uc;
	InputStream response;
	boolean shutdown = false;

	runner.setActive(true);
	DebugLog rdebug = new DebugLog("runHttp thread " + thisTid + ", runner=" + runner);
	debug.log("begin logging runHttp thread");

	try {
	    byte[] buffer = new byte[4096];
	    boolean validCL;
	    Observer delayedObserver = null;
	    
	    setThreadName(" http");
	    
	    /* Begin protocol access loop */
	    requestLoop:
	    while (true) {
		// Deliver a pending observer notification before the next request.
		if (delayedObserver != null) {
		    rdebug.log("notifying ", delayedObserver);
		    delayedObserver.update(null, runner.dist.runner);
		    delayedObserver = null;
		}
		validCL = false;
		uc = null;
		failMessage = null;
		OutputStream os = null;
		boolean noInput = false;
		int thisRid;

		synchronized (this) {
		    do {
			if (runner != runnerChannel && channelTable != null) {
			    rdebug.log("exiting (runner changed)");
			    return;
			}
			// This thread has no request outstanding now, so its bit is cleared before waiting for
			// the send window.
			activeFlags &= ~thisTid;
			if (connectionClosed) {
			    failMessage = "Connection closed";
			    shutdown = true;
			    rdebug.log("exiting (connection closed)");
			    return;
			}
			if (observerChanged) {
			    delayedObserver = observer;
			    observerChanged = false;
			    // Leaves the lock before notifying the observer, which is done at the top of the
			    // loop.
			    continue requestLoop;
			}

			rdebug.log("ready, active=", String.valueOf(activeFlags));
		    } while (! awaitSendWindow(pollTimeoutMs));

		    thisRid = sessionId;
		    recycleOutBufs();

		    // Request sequence number
		    encodeBase85(sendSeq++, urlBuffer, urlLength + 6, 5);
		    int pos = urlLength + 11;

		    if (channelTable == null) {
			// This should be the last send attempt.
			// Tell server that we want to shut down,
			// but don't expect same in return.

			noInput = true;
		    }

		    int sentLength = outPending - outUnacked;
		    if (sentLength > 0) {
			validCL = true;
		    }
		    rdebug.log("send, currentOutBuf=" + outBufIndex +
			       ", outLength=" + outPending +
			       ", sendPos=" + bytesFlushed +
			       ", sent=" + outUnacked +
			       ", confirmed=" + flushMark);

		    boolean isGet = false;

		    try {
			// Data that fits goes in the URL of a GET;
			// otherwise it is sent as the body of a POST.
			if (pos + (noInput ? 5 : 10) +
			    (sentLength * 5 + 3) / 4 <= maxHeaderLength)
			{
			    isGet = true;
			    pos = buildRequest(noInput, urlBuffer, pos, null);
			}
			// The letter in front of the session id gives the request type: 'i', plus 1 for a GET,
			// plus 4 when no input is expected, otherwise plus 2 when a resend is asked. For
			// example, a GET that asks for a resend is 'l'.
			urlBuffer[urlLength] = (byte)
			    ('i' + (isGet?1:0) + (noInput ? 4 : resendRequested ? 2 : 0));

			String urlStr = new String(urlBuffer, 0, 0, pos);
			uc = new URL(protocol, hostName, port, urlStr)
			    .openConnection();
			uc.setUseCaches(false);
			if (browserIE4) {
			    uc.setRequestProperty("Connection", "Close");
			}
			if (! isGet) {
			    uc.setDoOutput(true);
			    uc.setDoInput(true);
			    os = uc.getOutputStream();
			    os.write(buffer, 0,
				     buildRequest(noInput, buffer, 0, os));
			}
			rdebug.log((isGet ? "GETs " : "POSTs ") + sentLength +
				   " bytes, " + uc.getURL().toExternalForm());

			bytesSent += sentLength;
			resendRequested = false;
			// All pending data counts as sent until an ack or a nak moves the mark.
			outUnacked = outPending;
			activeFlags |= thisTid;
		    } catch (MalformedURLException e) {
			failMessage = e.getMessage();
		    } catch (IOException e) {
			System.err.println("Error in http Connection: " + e);
			rdebug.log("error: ", e);
			// An empty message means "retry"; a non-empty one means "shut down".
			failMessage = "";
		    }
		}
		
		if (failMessage == null) {
		    response = null;
		    String where = "closing request: "; // debugging
		    
		    try {
			if (os != null) {
			    os.close();
			}
			where = "opening response: ";
			response = uc.getInputStream();

			rdebug.log("got response");

			where = "reading response: ";
			failMessage = readResponse(response, buffer, thisTid,
						   thisRid, validCL, runner);

		    } catch (IOException e) {
			rdebug.log("error ", where, e);
			failMessage = e.getMessage();
			if (e instanceof ProtocolException) {
			    failMessage = "Protocol violation: " + failMessage;
			} else if (! (e instanceof UnknownServiceException)) {
			    Object warnMessage = e;
			    // A "no response" error is fatal, while other I/O errors only trigger a retry.
			    if (failMessage != null && failMessage.indexOf("no response") >= 0) {
				warnMessage = failMessage = "Server not responding";
			    } else {
				failMessage = "";
				if (reconnectOnError) {
				    threadsNeeded(runner);
				}
			    }
			    if (runner == runnerChannel) {
				System.err.println(
						   "SolvoVio network problem " + where + warnMessage
						   + "\n  [" + new Date() + "] " + uc.getURL());
			    }
			}
		    }
		    if (response != null) {
			try {
			    response.close();
			} catch (IOException e) {
			    rdebug.log("error closing response: ", e);
			}
		    }
		}

		if (failMessage != null) {
		    if (! failMessage.equals("")) {
			shutdown = true;
			break;
		    }
		    synchronized (this) {
			if (runner != runnerChannel &&
			    (channelTable != null || noInput)) {
			    return;
			}
			// no response; retry
			resendRequested = true;

			// failureCount is reset only by a good response in readResponse, so 3 failed exchanges
			// in a row end the connection.
			if (++failureCount >= 3) {
			    failMessage = "Server not responding";
			    shutdown = true;
			    break;
			}
		    }
		}
	    }
	} finally {

	    rdebug.log((shutdown ? "shutdown" : "exiting") +
		       ", reason=" + failMessage +
		       ", runnerQ=" + runner.dist.runner);

	    if (shutdown || runner.dist.runner == null) {
		// Shutdown all.
		
		synchronized (this) {
		    // Shutdown is requested under the lock, but finishShutdown below is called after the
		    // lock is released.
		    requestShutdown(failMessage);
		    connectionClosed = true;
		    notifyAll();
		}
	    } else if (runner == runnerChannel) {
		threadsNeeded(runner);
		runner.close("ThreadDeath");
	    }
	    finishShutdown();
	    runner.setActive(false);
	}
    }


    /**
     * Returns true when a request should be sent now; otherwise waits
     * for a while and returns false.  Called with the lock held.
     */
    boolean
    awaitSendWindow(int timeout)
    {
	if (channelTable == null || outPending != outUnacked) {
	    // Have data available; no need to wait for send window.
	    return true;
	}

        try {
	    long endTime;

	    // With nothing outstanding, the next poll is due pollTimeoutMs after the last response.
	    if (activeFlags == 0) {
		// No request outstanding: poll after the timeout.
		endTime = lastActivityTime + timeout;
	    } else {
		if (openChannels == 1) {
		    // Only one channel open: wait until five minutes after start.
		    endTime = lastActiveTime + IDLE_TIMEOUT_MS;
		} else {
		    // Always wake up when new data arrives
		    waiting = true;
		    wait();
		    // Returns false so the caller rechecks its exit conditions after the notify.
		    return false;
		}
	    }

	    long now = System.currentTimeMillis();
	    long delta = endTime - now;
	    if (delta <= 0) {
		return true;
	    }
	    waiting = true;
	    PWThread.wait(this, delta);
        } catch (InterruptedException e) {
        }
	return false;
    }



    String
    readResponse(InputStream response, byte[] buffer,
		 int thisTid, int thisRid,
		 boolean validCL,
		 ConChannel runner)
	throws IOException
    {
	int head = readFully(response, buffer, 0, buffer.length, 4);
	// Valid types are 0 to 6. Bit 4 clear means an ack field follows, bit 2 is a nak (a reset when
	// bit 4 is also set), and bit 1 means data with a length and a start position.
	int type = readIntAt(buffer, 0) - VERSION_CODE;

	debug.log("readResponse ", String.valueOf(type));
	
	if (type < 0 || type > 6) {
	    return "";
	}

	int count = ((type & 1) != 0) ? 12 : 4;
	if ((type & 6) == 2) {
	    count += 4;
	}

	int end = readFully(response, buffer, head, buffer.length, count); 


	synchronized (readLock) {
	    this.in = response;
	    inBuf = buffer;
	    inLimit = end;
	    // Skips the type word already parsed.
	    inPos = 4;

	    checkIn: {
		synchronized (this) {
		    if (runnerChannel == runner) {
			activeFlags &= ~thisTid;
		    }
		    lastActivityTime = System.currentTimeMillis();

		    debug.log("checked in, active=", String.valueOf(activeFlags));

		    if (sessionId != thisRid) {
			// Ignore data from a previous connection cycle.
			return null;
		    }

		    int ack = -1;

		    if ((type & 4) == 0) {
			// Process ack field

			int ackPos = readInt();

			debug.log("ackPos=" + ackPos + " sendPos=" + bytesFlushed +
				  " sent=" + outUnacked + " confirmed=" + flushMark);
			// The ack is relative to bytesFlushed and must lie in 0..outUnacked. For example, with
			// bytesFlushed 1000 and outUnacked 40, an ackPos of 1030 confirms 30 bytes, while 1050
			// counts as a failure.
			ack = ackPos - bytesFlushed;

			if (ack < 0 || ack > outUnacked) {
			    debug.log("bad ack " + ack + ", sendPos=" + bytesFlushed);
			    if (++failureCount > 3) {
				throw new ProtocolException("reset=" + ack);
			    }
			    ack = -1;
			} else {
			    setFlushMark(ack);
			}
		    }

		    if ((type & 2) != 0) {
			if ((type & 4) != 0) {
			    // A reset is accepted only before any byte has moved in this session, and at most
			    // 3 times, each time with a new session id.
			    if (channelTable == null ||
				bytesFlushed != 0 || protoBytesRead != 0)
			    {
				return "Server disconnected";
			    }
			    if (++failureCount > 3) {
				return "Server not accepting connections";
			    }

			    resetRequest();
			    return null;
			} else {
			    // Negative acknowledgement: resend unconfirmed data.

			    debug.log("nak " + ack + ", sendPos=" + bytesFlushed +
				      ", sent=" + outUnacked);
			    if (ack >= 0) {
				// Moving the send point back to the confirmed mark makes the next request resend
				// everything after it.
				outUnacked = flushMark;
				failureCount = 0;
			    }
			}
		    } else {
			failureCount = 0;
			if ((type & 4) != 0) {
			    // This session is completed.

			    connectionClosed = true;
			}
		    }

		    if ((type & 1) != 0 && channelTable != null) {
			int dLen = readInt();
			int startPos = readInt();

			debug.log("dLen=" + dLen + ", startPos=" + startPos +
				  ", recvPos=" + protoBytesRead);

			// diff is how much of this chunk was already received. For example, with recvPos 500,
			// startPos 480 and dLen 50, 20 bytes are skipped and 30 are new. A negative diff means
			// a gap, so a resend is asked instead.
			int diff = protoBytesRead - startPos;
			if (diff < 0) {
			    // Missed data: ask for a resend.
			    resendRequested = true;
			    return null;

			}

			// Set before skipping, so it marks the end of the chunk, not the end of the new part.
			msgDataLen = inPos + dLen;
			inPos += diff; // skip data already received

			break checkIn;

		    }
		    return null;
		}
	    }
	    finishRead(null);
	    return null;
	}
    }

    /**
     * Writes value as size base-85 digits, most significant first;
     * the first digit takes whatever remains of the value.
     */
    private static void
    encodeBase85(int value, byte[] output, int offset, int size)
    {
	int i = size;

	// Lower digits treat a negative value as unsigned 32 bits. Five digits cover any int, since
	// 85^5 is above 2^32, so the leading digit is then below 85.
	while (--i >= 0) {
	    int digit;
	    if (i == 0) {
		digit = value;
	    } else {
	        if (value < 0) {
		    long lval = value & 0xFFFFFFFFL;

	            digit = (int)(lval % 85);
		    value = (int)(lval / 85);
	        } else {
		    digit = value % 85;
		    value /= 85;
		}
	    }

	    // Digits 0 to 27 map to '@' through '[', digits 28 to 61 to ']' through '~', skipping the
	    // backslash, and 62 to 84 come from encodingAlphabet. For example, value 85 with size 2
	    // gives digits 1 and 0, written "A@".
	    output[offset + i] = (byte)
		(digit < 62 ? digit + (digit < 28 ? '@' : 'A') :
		 encodingAlphabet[digit - 62]);
	}
    }

    /**
     * Should be called with lock held to ensure output data is valid.
     * Writes the request fields and the unsent data, base-85 encoded,
     * into buffer from pos; flushes to os when the buffer fills.
     */
    private int
    buildRequest(boolean noInput, byte[] buffer, int pos, OutputStream os)
	throws IOException 
    {
	if (! noInput) {
	    // Receive position, unless no input is expected.
	    
	    encodeBase85(protoBytesRead, buffer, pos, 5);
	    pos += 5;
	}
	if (outUnacked >= outPending) {
	    return pos;
	}

	// Absolute stream position of the first byte in this request, so the server can tell resent
	// data from new data.
	encodeBase85(outUnacked + bytesFlushed, buffer, pos, 5);
	pos += 5;

	byte[] obuf;
	int c = 0;
	int val = 0;
	int posInPacket;
	// Bytes of the output buffers already sent, to be skipped.
	int remainingSend = outUnacked;
	
	for (int i = 0; i <= outBufIndex; ++i) {
	    posInPacket = outBufLens[i];
	    if (posInPacket > remainingSend) {
		obuf = outBufs[i];
		for (posInPacket = remainingSend;
		     posInPacket < outBufLens[i];
		     ++posInPacket) {
		    // Four bytes go into each group of five digits.
		    if (c == 4) {
			encodeBase85(val, buffer, pos, 5);
			pos += 5;
			val = 0;
			c = 0;
			// Only a POST has os. A GET relies on the size check in runHttp to stay within the URL
			// buffer.
			if (pos + 5 > buffer.length && os != null) {
			    os.write(buffer, 0, pos);
			    pos = 0;
			}
		    }
		    val = (val << 8) + (obuf[posInPacket] & 0xFF);
		    c += 1;
		}
		remainingSend = 0;
	    } else {
		remainingSend -= posInPacket;
	    }
	}
	// The last group holds c bytes (1 to 4) and takes c+1 digits. For example, bytes 0x01 0x02
	// give val 258 in 3 digits.
	encodeBase85(val, buffer, pos, c + 1);
	return pos + c + 1;
    }

}
