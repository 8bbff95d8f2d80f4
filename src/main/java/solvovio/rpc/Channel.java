package solvovio.rpc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import solvovio.pod.Msg;
import solvovio.pod.MsgQueue;
import solvovio.pod.TCBMsgQueue;

/**
 * The user-side end of a channel: marshals the calls of its proxy into
 * messages, and hands the messages received to the proxy on the
 * channel's queue (or, with no queue, in the thread that received them).
 *
 * Messages, each a type byte with the argument flags of Connection:
 * HELLO (8-byte protocol hash), CALL (marshalled arguments), CALL_OPEN
 * and CALL_STREAM (a call that opens a channel), CONNECT (UTF-8 name of
 * a sub-object, opening its channel).  Arguments: byte and boolean 1
 * byte, int 4, long 8, strings an int byte length (-1 = null) and UTF-8,
 * objects the int ID of the channel they are served on (-1 = null).
 */
public class Channel {

    static final byte HELLO = Connection.FLAG_8 | Connection.varArg;
    static final byte CALL = Connection.MSG_CALL;
    static final byte CALL_OPEN = Connection.MSG_CALL_OPEN;
    static final byte CONNECT = Connection.MSG_CONNECT;
    static final byte CALL_STREAM = Connection.MSG_CALL_STREAM;
    /**
     * The top five bits give the message type; the low three bits carry argument flags and are
     * ignored when matching a type.
     */
    private static final int TYPE_BITS = 0xF8;
    /**
     * Stream output is split into calls of at most this many bytes.
     */
    private static final int MAX_MSG_SIZE = 16384;

    /** Delivers this channel's messages; null runs them in the reader. */
    TCBMsgQueue runner;
    private int index;
    private Object peer;

    DistObject root;
    ConChannel con;
    // the channel whose sub-objects this one serves (itself for an
    // entity's channel); channels of one family are equal, so that
    // tables kept per channel, as OccupantC's, serve the whole entity
    private Channel family = this;
    private Proxy proxy;

    private boolean closed;
    private boolean closedHere;	// calls that arrive after it are dropped
    private String closedReason;

    private boolean hashSent;
    private boolean gotPeerHash;
    private long peerHash;

    private PrintStream logStream;
    private LogSpec logSpec;
    private String logPrefix;

    // ---- input: received messages not yet dispatched, as
    // {type, data, opened channel}; END marks the channel's end
    private static final Object END = new Object();
    private Vector inbox = new Vector();
    private boolean started;
    private boolean ended;
    private boolean dispatching;
    private Msg dispatchMsg;

    private byte[] inData;
    private int inPos;
    private Channel inChannel;

    // ---- output of the call being built
    private byte[] outBuf = new byte[64];
    private int outLen;

    public Channel() {
    }

    public void init(TCBMsgQueue q, int index, Object peer) {
	runner = q;
	this.index = index;
	this.peer = peer;
    }

    public Object getPeer() {
	return peer;
    }

    public synchronized boolean isClosed() {
	return closed;
    }

    public synchronized String closedReason() {
	return closedReason;
    }

    public MsgQueue msgQueue() {
	TCBMsgQueue q = runner;
	return (q == null) ? null : q.msgQueue();
    }

    public int maxMsgSize() {
	return MAX_MSG_SIZE;
    }

    public void setLogging(LogSpec spec, PrintStream s, String prefix) {
	logSpec = spec;
	logStream = s;
	logPrefix = prefix;
	if (proxy != null)
	    copyLogging(proxy);
    }

    private void copyLogging(Proxy p) {
	if (logSpec == null) {
	    p.logStream = null;
	    return;
	}
	p.logStream = logStream;
	p.logArrayDepth = logSpec.arrayDepth;
	p.logArrayLength = logSpec.arrayLength;
	p.logPrefix = (logPrefix == null) ? "" : logPrefix;
    }

    /**
     * Channels of one family are equal, so tables keyed by channel cover the whole entity.
     */
    public boolean equals(Object o) {
	return (o instanceof Channel) && ((Channel)o).family == family;
    }

    public int hashCode() {
	// Consistent with equals: every member hashes as its family's head, which alone has family ==
	// this.
	return (family == this) ? super.hashCode() : family.hashCode();
    }

    public String toString() {
	return "Channel#" + (con == null ? "-" : String.valueOf(con.id))
	    + (closed ? " closed" : "");
    }

    // ---- starting

    /**
     * Serves root on this channel, delivering on queue q.  A channel not
     * yet opened is opened by the queue (its service lookup); rpcStart
     * runs on the queue before the first call is delivered.
     */
    public void start(TCBMsgQueue q, DistObject root, boolean opened,
		      long key, boolean b) {
	synchronized (this) {
	    // A queue already given by init is kept.
	    if (runner == null)
		runner = q;
	    bindRoot(root);
	}
	// A failed open closes the channel; schedule still runs so the END is delivered and rpcEnd is
	// called.
	if (!opened) {
	    try {
		q.startChannel(this, key);
	    } catch (IOException e) {
		close(e.toString());
	    }
	}
	schedule();
    }

    void bindRoot(DistObject root) {
	this.root = root;
	root.rpcImplementation().channel = this;
    }

    /**
     * Makes p this channel's proxy, and announces its protocol hash.
     * A second call replaces the proxy.
     */
    public void start(Proxy p) throws IOException {
	boolean check;
	synchronized (this) {
	    if (closedHere)	// closed by the peer, it still delivers what came
		throw new IOException(closedReason);
	    // A later call replaces the proxy.
	    proxy = p;
	    p.bind(this);
	    copyLogging(p);
	    check = gotPeerHash;
	}
	// A hash of 0 sends no HELLO; one goes at most once, and only when connected. Bytes are
	// big-endian: 0x0102030405060708 goes as 01 through 08.
	long hash = p.rpcProtocolHash();
	if (hash != 0 && !hashSent && con != null) {
	    hashSent = true;
	    byte[] b = new byte[8];
	    for (int i = 0; i < 8; i++)
		b[i] = (byte)(hash >>> (56 - 8 * i));
	    con.conn.send(con, HELLO, null, b, 0, 8);
	}
	// A peer HELLO that arrived before this proxy existed is checked now; one arriving later is
	// checked when delivered.
	if (check)
	    checkPeerHash();
	// Releases calls held in the inbox while there was no proxy.
	schedule();
    }

    private void checkPeerHash() {
	Proxy p = proxy;
	if (p != null && gotPeerHash && !p.rpcPeerHashIsOK(peerHash))
	    close("Protocol mismatch");
    }

    // ---- closing

    /** Closes the channel; the same reason comes back from closedReason(). */
    public void close(String reason) {
	synchronized (this) {
	    // Only the first close counts; its reason is kept.
	    if (closed)
		return;
	    // closedHere marks a local close; a close by the peer sets only closed, so calls that came
	    // before it are still delivered.
	    closed = closedHere = true;
	    closedReason = reason;
	}
	ConChannel c = con;
	if (c != null && c.conn != null) {
	    if (reason == null) {
		c.conn.send(c, Connection.MSG_BREAK, null, null, 0, 0);
	    } else {
		// One byte per char, its low eight bits, not UTF-8.
		byte[] b = new byte[reason.length()];
		reason.getBytes(0, b.length, b, 0);
		c.conn.send(c, Connection.MSG_BREAK_ARG, null, b, 0, b.length);
	    }
	}
	ended(reason);
    }

    /** The channel has ended, closed here or by the peer. */
    void ended(String reason) {
	synchronized (this) {
	    if (!closed) {
		closed = true;
		closedReason = reason;
	    }
	}
	// END is queued at most once, however many times the channel ends.
	synchronized (inbox) {
	    if (ended)
		return;
	    ended = true;
	    inbox.addElement(END);
	}
	schedule();
    }

    // ---- outgoing calls (the caller holds the lock on this channel)

    public void startMsg(Proxy p) {
	// The buffer is reused: a call must be sent before the next startMsg.
	outLen = 0;
    }

    private void ensureOut(int n) {
	if (outLen + n > outBuf.length) {
	    // Grows to double or to the exact need, whichever is larger: 60 of 64 bytes used plus 10
	    // more gives 128.
	    byte[] b = new byte[Math.max(outBuf.length * 2, outLen + n)];
	    System.arraycopy(outBuf, 0, b, 0, outLen);
	    outBuf = b;
	}
    }

    public void putByte(byte b) {
	ensureOut(1);
	outBuf[outLen++] = b;
    }

    public void putBoolean(boolean b) {
	putByte((byte)(b ? 1 : 0));
    }

    public void putInt(int i) {
	ensureOut(4);
	// Big-endian: 0x01020304 goes as 01 02 03 04.
	outBuf[outLen++] = (byte)(i >>> 24);
	outBuf[outLen++] = (byte)(i >>> 16);
	outBuf[outLen++] = (byte)(i >>> 8);
	outBuf[outLen++] = (byte)i;
    }

    public void putLong(long l) {
	putInt((int)(l >>> 32));
	putInt((int)l);
    }

    public void putString(String s) {
	if (s == null) {
	    putInt(-1);
	    return;
	}
	// The length is in UTF-8 bytes, not chars: "é" gives 2.
	byte[] b = utf8(s);
	putInt(b.length);
	putBytes(b, 0, b.length);
    }

    public void putBytes(byte[] b, int off, int len) {
	ensureOut(len);
	System.arraycopy(b, off, outBuf, outLen, len);
	outLen += len;
    }

    /** Sends the ID of the channel o is served on, first serving it
     * here if it is not yet. */
    public void putObject(DistObject o) {
	if (o == null) {
	    putInt(-1);
	    return;
	}
	Channel c = o.rpcImplementation().channel;
	// An object not served, or served on another connection, is first served here as sub-object ""
	// so the peer can reach its ID. This channel must be connected.
	if (c == null || c.con == null || c.con.conn != con.conn) {
	    connect("", o);
	    c = o.rpcImplementation().channel;
	}
	putInt(c.con.id);
    }

    public void send() {
	// With no connection the call is dropped.
	if (con != null)
	    con.conn.send(con, CALL, null, outBuf, 0, outLen);
    }

    /** Sends the call, opening ch as a new channel; false if this
     * channel or its connection is closed. */
    public boolean sendOpeningChannel(Channel ch) {
	ConChannel c = con;
	if (c == null)
	    return false;
	ConChannel nc = new ConChannel(null, ch);
	if (!c.conn.send(c, CALL_OPEN, nc, outBuf, 0, outLen)) {
	    // A failed send leaves ch unconnected.
	    ch.con = null;
	    return false;
	}
	return true;
    }

    /** Sends the call, opening a stream channel; what is written to the
     * stream goes as calls on it, and closing the stream closes it. */
    public OutputStream sendCreatingOutput() {
	final Channel stream = new Channel();
	final ConChannel sc = new ConChannel(null, stream);
	con.conn.send(con, CALL_STREAM, sc, outBuf, 0, outLen);
	return new OutputStream() {
	    public void write(int b) {
		write(new byte[] {(byte)b}, 0, 1);
	    }
	    public void write(byte[] b, int off, int len) {
		while (len > 0) {
		    // Each piece goes as its own call: 40000 bytes go as 16384, 16384 and 7232.
		    int n = Math.min(len, MAX_MSG_SIZE);
		    sc.conn.send(sc, CALL, null, b, off, n);
		    off += n;
		    len -= n;
		}
	    }
	    public void flush() {
		stream.flush();
	    }
	    public void close() {
		stream.close(null);
	    }
	};
    }

    /** Wakes the connection's writer. */
    public void flush() {
	ConChannel c = con;
	if (c != null && c.conn != null)
	    c.conn.wake();
    }

    /** Opens a channel serving o as the peer's sub-object 'name', and
     * starts o on it before returning. */
    boolean connect(String name, DistObject o) {
	Channel child = new Channel();
	child.runner = runner;
	// Shares queue and family, so the child equals this channel.
	child.family = family;
	ConChannel nc = new ConChannel(null, child);
	synchronized (child) {
	    child.bindRoot(o);
	}
	byte[] b = utf8(name);
	if (con == null || !con.conn.send(con, CONNECT, nc, b, 0, b.length)) {
	    // Ending the child queues its END, so o still gets rpcEnd.
	    child.ended("connection closed");
	    return false;
	}
	child.dispatch();	// o's rpcStart runs now: it can send at once
	return true;
    }

    // ---- incoming calls (inside the proxy's rpcReceive)

    int inputLeft() {
	return (inData == null) ? 0 : inData.length - inPos;
    }

    private void need(int n) {
	// A short read throws, and dispatch rethrows it after scheduling the rest.
	if (inData == null || inPos + n > inData.length)
	    throw new IllegalArgumentException("message too short");
    }

    public byte getByte() {
	need(1);
	return inData[inPos++];
    }

    public boolean getBoolean() {
	return getByte() != 0;
    }

    public int getInt() {
	need(4);
	// inPos moves first; the int is read at the old position.
	return Connection.readIntAt(inData, (inPos += 4) - 4);
    }

    public long getLong() {
	long hi = getInt();
	// The low half is masked so its sign does not fill the high bits: high 1 and low -1 give
	// 0x1FFFFFFFF.
	return (hi << 32) | (getInt() & 0xFFFFFFFFL);
    }

    public String getString() {
	int n = getInt();
	// A negative length means null; otherwise the bytes are checked to be present before inPos
	// moves.
	if (n < 0)
	    return null;
	need(n);
	inPos += n;
	try {
	    return new String(inData, inPos - n, n, "UTF8");
	} catch (UnsupportedEncodingException e) {
	    throw new InternalError("UTF8");
	}
    }

    public void getBytes(byte[] b, int off, int len) {
	need(len);
	System.arraycopy(inData, inPos, b, off, len);
	inPos += len;
    }

    /** The local object served on the channel whose ID comes next. */
    public DistObject getObject() {
	int id = getInt();
	if (id < 0)
	    return null;
	ConChannel c = con.conn.findChannel(id);
	// An unknown ID gives null instead of throwing.
	return (c == null) ? null : c.dist.root;
    }

    /** The channel opened by the call being received. */
    public Channel getChannel() {
	return inChannel;
    }

    public void messageReceived() {
    }

    // ---- delivery

    /** Called by the connection's reader with one whole message. */
    void received(byte type, byte[] data, ConChannel opened) {
	// The peer hash is stored at once, in the reader, so start(Proxy) can check it even before the
	// HELLO is dispatched.
	if ((type & TYPE_BITS) == (HELLO & TYPE_BITS) && data.length == 8) {
	    long h = 0;
	    for (int i = 0; i < 8; i++)
		h = (h << 8) | (data[i] & 0xFF);
	    synchronized (this) {
		peerHash = h;
		gotPeerHash = true;
	    }
	}
	synchronized (inbox) {
	    // Every message, HELLO included, is queued so delivery keeps the order received.
	    inbox.addElement(new Object[] {new Byte(type), data, opened});
	}
	schedule();
    }

    /** Dispatches on the queue, or here when the channel has none. */
    void schedule() {
	TCBMsgQueue q = runner;
	// Nothing is dispatched until a root is bound; messages wait in the inbox.
	if (root == null)
	    return;
	if (q == null) {
	    dispatch();
	    return;
	}
	synchronized (inbox) {
	    // One Msg per channel is reused for every wake-up.
	    if (dispatchMsg == null) {
		dispatchMsg = new Msg(q) {
		    public void deliver() {
			dispatch();
		    }
		};
	    }
	}
	dispatchMsg.enqueue();
    }

    /** Starts the root, then hands each received message on in order. */
    void dispatch() {
	synchronized (inbox) {
	    // Only one dispatcher runs at a time; a concurrent or nested call returns and the running
	    // loop picks up its message.
	    if (dispatching)
		return;		// the dispatcher takes this message too
	    dispatching = true;
	}
	boolean mine = true;	// until this call gives the dispatching up
	try {
	    // rpcStart runs once, before any message; if it fails the channel closes and the loop
	    // still delivers END.
	    if (!started && root != null) {
		started = true;
		try {
		    root.rpcImplementation().rpcStart(this);
		} catch (IOException e) {
		    close(e.toString());
		}
	    }
	    for (;;) {
		Object next;
		synchronized (inbox) {
		    if (inbox.isEmpty() || root == null) {
			dispatching = mine = false;
			return;
		    }
		    next = inbox.firstElement();
		    // With no proxy and before the end, an ordinary call at the head holds back everything
		    // behind it, which keeps the order; CONNECT and HELLO pass. After the end, all go
		    // through and calls are dropped.
		    if (next != END && proxy == null && !ended
			&& (((Byte)((Object[])next)[0]).byteValue() & TYPE_BITS)
			   != (CONNECT & TYPE_BITS)
			&& (((Byte)((Object[])next)[0]).byteValue() & TYPE_BITS)
			   != (HELLO & TYPE_BITS)) {
			dispatching = mine = false;	// held until a proxy exists
			return;
		    }
		    inbox.removeElementAt(0);
		}
		try {
		    if (next == END) {
			end();
		    } else {
			Object[] m = (Object[])next;
			deliverMsg(((Byte)m[0]).byteValue(), (byte[])m[1],
				   (ConChannel)m[2]);
		    }
		} catch (RuntimeException e) {
		    // The failing message is already removed, so it is not retried; the rest is
		    // rescheduled before rethrowing.
		    synchronized (inbox) {
			dispatching = mine = false;
		    }
		    schedule();	// what is left goes on, once the queue logged e
		    throw e;
		}
	    }
	} finally {
	    // When mine is false the flag was already released and may belong to another dispatcher,
	    // so it is left alone.
	    synchronized (inbox) {
		if (mine)
		    dispatching = false;
	    }
	}
    }

    private void deliverMsg(byte type, byte[] data, ConChannel opened) {
	switch (type & TYPE_BITS) {
	case HELLO & TYPE_BITS:
	    checkPeerHash();
	    return;
	case CONNECT & TYPE_BITS:
	    {
		String name;
		try {
		    name = new String(data, "UTF8");
		} catch (UnsupportedEncodingException e) {
		    throw new InternalError("UTF8");
		}
		Channel child = opened.dist;
		child.runner = runner;
		child.family = family;
		DistObject o = root.rpcImplementation().rpcConnect(name, proxy);
		// An unknown name closes the new channel with the name as reason.
		if (o == null) {
		    child.close("Unknown object " + name);
		    return;
		}
		synchronized (child) {
		    child.bindRoot(o);
		}
		child.schedule();
	    }
	    return;
	default:
	    // Calls after a local close, or with no proxy, are dropped.
	    if (closedHere || proxy == null)
		return;
	    inData = data;
	    inPos = 0;
	    inChannel = (opened == null) ? null : opened.dist;
	    try {
		proxy.rpcReceive();
	    } finally {
		// Cleared even when rpcReceive throws, so reads outside a receive find no input.
		inData = null;
		inChannel = null;
	    }
	}
    }

    private void end() {
	Proxy p = proxy;
	if (p == null) {
	    // rpcEnd always gets a proxy; a bare one stands in when none was set.
	    p = new Proxy();
	    p.bind(this);
	}
	DOImplementation impl = root.rpcImplementation();
	try {
	    impl.rpcEnd(p);
	} finally {
	    // Unbound only if the implementation still points at this channel.
	    if (impl.channel == this)
		impl.channel = null;
	    // The queue is told only about channels that have a peer.
	    if (peer != null && runner != null)
		runner.channelClosed(this);
	}
    }

    static byte[] utf8(String s) {
	try {
	    return s.getBytes("UTF8");
	} catch (UnsupportedEncodingException e) {
	    throw new InternalError("UTF8");
	}
    }
}
