package solvovio.rpc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.util.Observer;

import solvovio.debuglog.DebugLog;

/**
 * Multiplexes channels between DistObjects over one pair of streams.
 *
 * Every message starts with a type byte.  If FLAG_1 is set, a 4-byte
 * channel number follows.  The bits FLAG_2 and FLAG_4 select the argument:
 * none, a 2-byte unsigned value, a 4-byte value, or (both set) a 4-byte
 * length followed by that many data bytes.  Type bytes with only the low
 * 3 bits used are control messages (MSG_BREAK, MSG_CHANNEL, MSG_BREAK_ARG).
 * Integers are big endian.
 */

public abstract class Connection {

    static final int HASH_SIZE = 256;		// MUST be power of 2
    static final int MAX_LENGTH = 0x3F000000;
    private static final int BUF_SIZE = 4096;
    static final int INITIAL_BUF_SIZE = 4096;   // currently same
    static final int IDLE_TIMEOUT_MS = 300000;	// 5 minutes

    static final int HEADER_A_INT = 0x70773200;
    static final byte[] HEADER_A = {'p', 'w', '2', 0};
    static final int HEADER_B_INT = 0x50573200;
    static final byte[] HEADER_B = {'P', 'W', '2', 0};

    static final int MODE_NONE = 'a';	     // no special processing
    static final int FLAG_1 = 1;		// ID# present
    static final int FLAG_2 = 2;		// 2-byte arg present
    static final int FLAG_4 = 4;		// 4-byte arg present
    static final int FLAG_8 = 8;
    static final int FLAG_13 = 13;              // FLAG_1 | FLAG_4 | FLAG_8

    static final int VERSION_CODE = 0x70773261; // 'pw2a'
    static final byte[] tcpSignature = {'P', 'W', '2', (byte) MODE_NONE};

    static final int OPT_1 = FLAG_1;
    static final int OPT_2 = FLAG_2;
    static final int OPT_4 = FLAG_4;
    static final int OPT_6 = FLAG_2 | FLAG_4;
    static final int OPT_3 = FLAG_1 | FLAG_2;
    static final byte MSG_BREAK = 0;
    static final byte MSG_CHANNEL = 4;   // followed by 4-byte channel ID
    static final byte MSG_BREAK_ARG = 6; // followed by 4-byte length and reason
    private static final byte TYPE_MASK = (byte) 0xF8; // low 3 bits not included
                                                       // in actual message type
    private static final byte ID_PRESENT_BIT = 0x01;

    public static final byte argField = MSG_BREAK_ARG;
    public static final byte u16Arg = 0x02;
    public static final byte s32Arg = 0x04;
    public static final byte varArg = 0x06;

    static final byte MSG_CALL = 22;
    static final byte MSG_CALL_U16 = 18;
    static final byte MSG_CALL_S32 = 20;
    static final byte MSG_CALL_OPEN = 23;
    static final byte MSG_CONNECT = 39;
    static final byte MSG_CALL_STREAM = 55;

    private static Object ID_LOCK = new Object();
    private static int nextConnectionId;

    int connectionId;
    DebugLog debug;

    //--------------------------------
    //    Channel Management State
    //--------------------------------

    boolean started = false;
    /* channelTable:
       Must synchronize on 'this' to modify
       Can read without synchronizing
       Set to null on shutdown
    */
    ConChannel[] channelTable = new ConChannel[HASH_SIZE];
    int openChannels;  	// how many channels are in channelTable;
			// only valid if channelTable != null
    private int nextId;

    /** Channel whose thread serves the session runner, OR null if none.
     */
    ConChannel runnerChannel;

    /** Set when the runner channel has been closed for output.
     */
    boolean runnerClosing;

    String shutdownReason; // only valid if channelTable == null

    // table taken over by requestShutdown; its channels are closed by finishShutdown
    private ConChannel[] shutdownTable;

    long lastActiveTime;

    /* OUTPUT STATE:
     */
    OutputStream out;
    boolean waiting;
    long bytesQueued;
    int msgsQueued;
    long bytesSent;
    int numWrites;
    int numFlushes;
    
    /** Output queue: buffers [0..outBufIndex] and the number of bytes
     * used in each.
     */
    byte[][] outBufs = {new byte[INITIAL_BUF_SIZE], null, null, null};
    int[] outBufLens = new int[4];
    int outBufIndex;
    int outPending;

    ConChannel lastWriteChannel;

    int bytesFlushed;
    int outUnacked;
    int flushMark;

    Observer observer;
    boolean observerChanged = false;

    /* INPUT STATE:
     */
    Object readLock = new Object();
    ConChannel currentReadChannel;
    int numReads;
    long bytesReceived;
    int msgsReceived;

    int channelsOpened;
    int protoBytesRead; // message bytes consumed
    InputStream in;
    byte[] inBuf;	// allocated by reader()

    int inPos;
    int inLimit;
    int msgDataLen;	// -1, or limit of the input to read

    private int pendingLen;
    private byte pendingType;
    private int pendingChannel;
    int readMark;
    static byte[] skipBuf = new byte[0x400];

    /** The default channel, whose object is started by start(). */
    ConChannel mainLoop;
    boolean connectionClosed;	// HTTP: the session is over
    boolean reconnectOnError;
    int sessionId;		// HTTP: carried in every request

    Connection(boolean server, DistObject defaultDO, Channel defaultChan) {
	int id;
	synchronized (ID_LOCK) {
	    connectionId = nextConnectionId++;
	    id = (server ? 1 : 2);
	}
	// Server-side IDs start at 1 and client-side IDs at 2, and register() steps by 2. Each side's
	// locally created channels therefore keep one parity, and the peer's channels have the other.
	nextId = id;

	currentReadChannel = lastWriteChannel = new ConChannel(defaultDO,
							       defaultChan);
	// The default channel always takes ID 0. Every other channel gets a nonzero ID from
	// register().
	register(currentReadChannel, 0);
	mainLoop = currentReadChannel;
        lastActiveTime = System.currentTimeMillis();
    }

    public final boolean isClosed() {
        return (channelTable == null);
    }

    void onChannelOpen(ConChannel newChannel) { }

    void onChannelClose(ConChannel closedChannel) { }

    void onStop() { }

    // hooks for ConChannel; a connection that makes its own threads
    // overrides them
    void activate(ConChannel runner) { }

    void connectChannel(ConChannel runner) { }

    // TCP: reads the stream on this thread until the connection ends
    void runTcp(ConChannel runner) {
	synchronized (readLock) {
	    if (inBuf == null) {
		inBuf = new byte[INITIAL_BUF_SIZE];
		inPos = inLimit = 0;
	    }
	}
	reader(null);
    }

    // TCP: writes the output queue while runner is the runner channel
    void serveTcp(ConChannel runner) {
	writer(runner);
    }

    // HTTP: delivers the messages of one response, then drops the buffer
    void finishRead(ConChannel cn) throws IOException {
	try {
	    readMessages(cn);
	} finally {
	    // For HTTP, each response gets a fresh buffer. Dropping it here also lifts the message
	    // limit.
	    synchronized (this) {
		inBuf = null;
		msgDataLen = -1;
		notifyAll();
	    }
	}
    }

    // wakes the writer
    synchronized void wake() {
	if (waiting) {
	    waiting = false;
	    notifyAll();
	}
    }

    private boolean handleError(String tag, ConChannel ci, Throwable ex) {
	// ThreadDeath on a non-default channel only ends this thread
	if (ex instanceof ThreadDeath && ci.id != 0) {
	    threadsNeeded(ci);
	    writeSystem("(" + connectionId + ") " + tag + " killed", null);
	    return true;
	}

	String errorMessage = ex.getMessage();
	if (errorMessage == null) {
	    errorMessage = ex.toString();
	}

	if (!(ex instanceof IOException)) {
	    writeSystem("(" + connectionId + ") " + tag + " exiting: ", ex);
	} else {
	    logMsg(tag.concat(" exiting: "), errorMessage);
	}
	shutdown(errorMessage);
	return false;
    }

    // a null channel means the runner reads on the current read channel
    void reader(ConChannel cn) {
	boolean isRunner = (cn == null);
	if (isRunner) {
	    cn = currentReadChannel;
	}
	synchronized (readLock) {
	    cn.setActive(true);
	    try {
		if (channelTable == null) {
		    return;
		}
		setThreadName(" reader");

		msgDataLen = -1;
		if (isRunner) {
		    currentReadChannel.setRunning(true);
		} else if (inBuf == null) {
		    inBuf = new byte[INITIAL_BUF_SIZE];
		    inPos = inLimit = 0;
		}
		readMessages(cn);
	    } catch (Throwable ex) {
		handleError("reader", cn, ex);
	    } finally {
		// Once the table is gone, the buffer is dropped and any waiters on this are woken.
		if (channelTable == null) { // shutdown or broken
		    synchronized (this) {
			inBuf = null;
			notifyAll();
                    }
		    finishShutdown();
		}
		cn.setActive(false);
		if (debug != null) {
		    debug.log("reader exiting");
		}
	    }
	}
    }

    void waitForWork() {
	waiting = true;
	try {
	    wait();	// wait until the status may have changed
	} catch (InterruptedException ignore) {
	}
    }

    void writer(ConChannel cn) {
	synchronized (out) {
	    boolean needRead = false;
	    cn.setActive(true);
	    try {
		setThreadName(" writer");
		boolean needFlush = false;
		boolean needShift = false;
		for (;;) {
		    Observer updateTo = null;
		    synchronized (this) {
			for (;;) {
			    if (needShift) {
				dropOutBuf();
				needShift = false;
			    }
			    // Another channel became the runner, so this writer stops without closing the
			    // streams.
			    if (runnerChannel != cn && channelTable != null) {
				needRead = true;
				return;
			    } else if (observerChanged) {
				updateTo = observer;
				observerChanged = false;
				break;
			    } else if (outBufIndex != 0) {
				break;
			    } else if (outPending != 0) {
				// This seals buffer 0. send then appends to a later buffer while buffer 0 is
				// written below without the lock.
				allocOutBuf(1);
				break;
			    } else if (needFlush) {
				break;
			    } else if (channelTable == null) {
				return;		// finished
			    } else {
				waitForWork();
			    }
			}
		    }

		    // no locks held:
		    if (updateTo != null) {
			// Called with no locks held. The observer may take as long as it likes.
			updateTo.update(null, cn.dist.runner);
		    } else if (outBufIndex == 0) {
			out.flush();
			numFlushes++;
			logIo('f', 0);
			needFlush = false;
		    } else {
			int len = outBufLens[0];
			safeWrite(out, outBufs[0], 0, len);
			numWrites++;
			bytesSent += len;
			logIo('w', len);
			needFlush = true;
			needShift = true;
		    }
		}
	    } catch (Throwable ex) {
		if (handleError("writer", cn, ex)) {
		    needRead = true;
		}
	    } finally {
		// The streams are closed only when the writer ends for good, not when it hands over to
		// another runner.
		if (!needRead) {
		    onWriterClose();	// called before the streams are closed
		    try {
			out.close();
			in.close();
			logMsg("closed", null);
		    } catch (Exception ex) {
	              writeSystem("(" + connectionId + ") close failed: ", ex);
		    }
		    outBufs = null;
		    outBufLens = null;
		    finishShutdown();
		}
		cn.setActive(false);
		if (debug != null) {
		    debug.log("writer exiting ", (needRead ? "T" : "F"));
		}
	    }
	}
    }

    protected void safeWrite(OutputStream theOut, byte[] src,
				 int off, int len) throws IOException {
	theOut.write(src, off, len);
    }

    void onWriterClose() { }

    void setThreadName(String who) {
	try {
	    Thread.currentThread().setName("Connection#" + connectionId + who);
	} catch (SecurityException ex) {
			// the thread keeps its old name
	}
    }

    public boolean isRunner(Object ob) {
	ConChannel runner = runnerChannel;
	if (runner == null || runner.dist.runner != ob) {
	    return false;
	} else {
	    return true;
        }
    }

    public synchronized void setObserver(Observer obs) {
	observer = obs;
	observerChanged = true;
	if (waiting) {
	    waiting = false;
	    notifyAll();
        }
    }


    // Only called with readLock held.

    void ensureBuf(int dataLen) throws IOException {
	// Unread bytes are moved to the start of inBuf. msgDataLen is measured from the buffer start,
	// so it shrinks by the same inPos.
	if (inPos + dataLen <= inLimit) {
	    return;
	} else if (inPos != 0) {
	    if (inPos >= inLimit) {
		inLimit = 0;
	    } else {
		inLimit -= inPos;
		System.arraycopy(inBuf, inPos, inBuf, 0, inLimit);
	    }
	    if (msgDataLen >= 0) {
		msgDataLen -= inPos;
		if (msgDataLen < 0) {
		    throw new IllegalArgumentException("Shouldn't happen");
                }
            }
	    inPos = 0;
	}
	int buflen = inBuf.length;
	// A request larger than inBuf, or past the end of the current message, can never be satisfied.
	if (dataLen > buflen || (msgDataLen >= 0 && dataLen > msgDataLen)) {
	    throw new ProtocolException("incomplete msg");
	}
	// At least dataLen bytes are read, and possibly more up to the buffer end.
	int inLen = readFully(in, inBuf, inLimit, buflen, dataLen);
	if (msgDataLen >= 0  &&  inLen > msgDataLen) {
	    inLen = msgDataLen;
	}
	bytesReceived += (inLen - inLimit);
	inLimit = inLen;
    }

    protected void skipAllData() throws IOException {
	if (msgDataLen < 0) {
	    throw new IllegalArgumentException("missing dataLen");
	}
	// msgDataLen counts from the buffer start, so everything past inLimit is still unread in the
	// stream.
	int remaining = msgDataLen - inLimit;
	skipBytes(in, remaining);
	msgDataLen = 0;
	inLimit = inPos = 0;
    }

    int readRaw(InputStream in, byte[] dst, int offset,
			     int buflen) throws IOException {
	return in.read(dst, offset, buflen);
    }

    int readFully(InputStream in, byte[] dst, int start,
			       int bufEnd, int fullEnd) throws IOException {
	int curr = start;
	while (curr < fullEnd) {
	    numReads++;
	    int got = readRaw(in, dst, curr, bufEnd - curr);
	    if (got < 0) {
		throw new EOFException();
	    }
	    logIo('r', got);
	    curr += got;
	    bytesReceived += got;
	}
	return curr;
    }

    void setFlushMark(int offset) {
	// The mark only moves forward and never past the queued bytes.
	if (offset > flushMark  &&  offset <= outPending) {
	    flushMark = offset;
	}
    }

    protected void recycleOutBufs() {
	if (flushMark == 0) {
	    return;
	} else if (flushMark == outPending) {
	    // Buffers 0 and 1 are kept for reuse. Later ones are released.
	    for (int bi = 2; bi <= outBufIndex; bi++) {
		outBufs[bi] = null;
	    }
	    outPending = outBufLens[0] = outBufIndex = 0;
	    bytesFlushed += flushMark;
	    flushMark = 0;
	    outUnacked = 0;
	    return;
	}
	int shift, len0 = outBufLens[0];
	// Whole leading buffers covered by flushMark are dropped. For example, lengths [100, 50] with
	// mark 120 drop the first buffer and leave a mark of 20.
	while (len0 <= flushMark) {
	    shift = dropOutBuf();
	    outUnacked -= shift;
	    flushMark -= shift;
	    bytesFlushed += shift;
	    len0 = outBufLens[0];
	}
	// The remaining marked bytes are shifted out of buffer 0. In the example above, 30 bytes are
	// left.
	if (outBufIndex == 0) {
	    shift = flushMark;
	    flushMark = 0;
	    len0 = outPending = outBufLens[0] = outPending - shift;
	    byte[] temp = outBufs[0];
	    System.arraycopy(temp, shift, temp, 0, len0);
	    outUnacked -= shift;
	    bytesFlushed += shift;
        }
    }

    private int dropOutBuf() {
	int firstLen = outBufLens[0];
	// With exactly two buffers, they are swapped so the drained array stays at index 1 as a spare.
	// Returns the number of bytes removed.
	if (outBufIndex == 1) {
	    byte[] temp = outBufs[0];
	    outBufs[0] = outBufs[1];
	    outBufs[1] = temp;
	    outBufLens[0] = outBufLens[1];
	} else {
	    System.arraycopy(outBufs, 1, outBufs, 0, outBufIndex);
	    outBufs[outBufIndex] = null;
	    System.arraycopy(outBufLens, 1, outBufLens, 0, outBufIndex);
	}
	outBufIndex--;
	outPending -= firstLen;
	return firstLen;
    }

    // stops early at end of stream
    void skipBytes(InputStream ins, int skip) throws IOException {
	// ins.skip may skip fewer bytes than asked, so the remainder is read and discarded. End of
	// stream stops the loop quietly.
	skip -= ins.skip(skip);
	while (skip > 0) {
	    numReads++;
	    int wantSkip = Math.min(skip, skipBuf.length);
	    int skipped = ins.read(skipBuf, 0, wantSkip);
	    if (skipped < 0) {
		break;
	    }
	    bytesReceived += skipped;
	    skip -= skipped;
	}
    }

    // Called with readLock held; returns when the given channel is closed,
    // the connection shuts down or the data limit is reached.
    void readMessages(ConChannel cn) throws IOException {
	if (msgDataLen >= 0  &&  inPos >= msgDataLen) {
	    return;
	} else if (inPos > inLimit) {
	    int tooFar = inPos - inLimit;
	    skipBytes(in, tooFar);
	    if (msgDataLen >= 0) {
		msgDataLen -= inPos;
	    }
	    inLimit = inPos = 0;
	}
	// Resumes a message that readData delivered only in part on an earlier call.
	if (pendingLen != 0) {
	    readData(0, pendingLen, pendingType, pendingChannel);
	}
	ConChannel cni = currentReadChannel;
	while (inPos != msgDataLen  &&  channelTable != null) {
	    int typeAndLen, len;
	    // we need at least the flags byte, but read up to 32 bytes
	    len = (msgDataLen < 0) ? 1 : msgDataLen - inPos;
	    if (len >= 32) {
		len = 32;
	    }
	    ensureBuf(len);

	    typeAndLen = inBuf[inPos++];
	    // After a break, no channel is current, and only MSG_CHANNEL may follow.
	    if (cni == null  &&  typeAndLen != MSG_CHANNEL) {
		throw new ProtocolException("msg on closed channel");
	    }

	    // Any bit above the low 3 marks a channel message. The remaining values are control
	    // messages.
	    if ((typeAndLen & TYPE_MASK) != 0) {
		// a channel message; see if channel ID is present
		int dch = -1;
		len = 1;	// length of flags byte
		if ((typeAndLen & ID_PRESENT_BIT) != 0) {
		    // 4-byte channel number present
		    ensureBuf(4);
		    dch = readInt();
		    len += 4;
		    // A channel number announced by the peer must have the opposite parity from our own
		    // IDs. Otherwise it could clash with an ID this side hands out.
		    if ((dch & 1) == (nextId & 1)) {
			throw new ProtocolException("bad channel number");
		    }
		}
		int arg = 0;
		switch (typeAndLen & (FLAG_2 | FLAG_4)) {
		case 0:
		    // no data
		    break;

		case FLAG_2:
		    // 2-byte arg present
		    ensureBuf(2);
		    arg = readUnsignedShort();
		    len += 2;
		    break;

		default:
		    // 4-byte arg present
		    ensureBuf(4);
		    arg = readInt();
		    len += 4;
		    // With only FLAG_4 set, the 4 bytes are a plain value. With both arg bits set, they
		    // are a data length.
		    if ((typeAndLen & varArg) != varArg) {
			break;
		    } if (arg < 0  ||  arg > MAX_LENGTH) {
			throw new ProtocolException("bad length");
		    }
		    readData(len, arg, (byte)typeAndLen, dch);
		    // readData already counts the message and its bytes, so the counting below is skipped.
		    continue;
		}
		// primary header processed; trace
		trace(cni.id, 'r', (byte)typeAndLen, dch, null, 0, arg);
		if (dch < 0) {
		    cni.deliver((byte)typeAndLen, null, 0, arg);
		} else {
		    cni.deliverWithLen((byte)typeAndLen, null, 0, arg, dch);
		}
		protoBytesRead += len;
	    } else {
		switch (typeAndLen) {
		case MSG_BREAK:
		case MSG_BREAK_ARG:
		    {
			String reason = null;
			int bflen = 0;
			if (typeAndLen == MSG_BREAK_ARG) {
				ensureBuf(4);
				bflen = readInt();
				if (bflen == 0) {
				    reason = "";
				} else if (bflen < 0  ||  bflen > MAX_LENGTH) {
				    throw new ProtocolException("bad length (breakMsg)");
				} else {
				    ensureBuf(bflen);
				    reason = new String(inBuf, 0, inPos, bflen);
				}
				// 5 is the type byte plus the 4-byte length.
				protoBytesRead += 5 + bflen;
			} else {
		            protoBytesRead++;
			}
			trace(cni.id, 'r', (byte)typeAndLen, -1, inBuf, inPos, bflen);
			// A break on the default channel ends the whole connection. An empty or missing reason
			// is reported as "Channel closed".
			if (cni.id == 0) {
			  throw new UnknownServiceException((reason == null || reason.length() == 0)
						? "Channel closed"
						: reason);
			}
			inPos += bflen;
			unregister(cni);
			cni.close(reason);
			currentReadChannel = null;
			if (cni == runnerChannel) {
			    threadsNeeded(cni);
			}
			// Returning here is how a caller waiting on its own channel learns that the channel is
			// closed.
			if (cni == cn) {
			    msgsReceived++;
			    return;
			}
			cni = null;
		    }
		    break;

		case MSG_CHANNEL:
		    ensureBuf(4);
		    len = readInt();
		    protoBytesRead += 5;
		    cni = findChannel(len);
		    currentReadChannel = cni;
		    if (cni == null) {
			if (channelTable == null) {	// don't complain
			    return;
			}
			throw new ProtocolException("unknown channel ID received");
		    }
		    break;

		default:
		    throw new ProtocolException("unassigned message type");
		}
	    }
	    msgsReceived++;
	}
    }

    // Delivers a length-prefixed message, in parts when it does not fit in
    // inBuf; after an accepted part the rest is remembered as pending.
    private void readData(int len, int dataLen, byte flags, int id) throws IOException {
	// With no current channel, the data is left in the buffer.
	final ConChannel cni = currentReadChannel;
	if (cni == null) {
	    return;
	}
	int bufbytes = inLimit - inPos;
	while (bufbytes < dataLen) {
	    trace(cni.id, 'r', flags, -99, inBuf, inPos, bufbytes);
	    // A true result means the part was taken. The rest is then recorded as pending so a later
	    // readMessages call can finish it. len is counted only with the first part.
	    if (cni.deliverPart(flags, inBuf, inPos, bufbytes,
				dataLen - bufbytes)) {
		inPos += bufbytes;
		dataLen -= bufbytes;
		protoBytesRead += len + bufbytes;
		bufbytes = 0;
		len = 0;

		pendingLen = dataLen;
		pendingType = flags;
		pendingChannel = id;
	    }
	    // Waits for at least one more byte of the message.
	    ensureBuf(bufbytes + 1);
	    bufbytes = inLimit - inPos;
	}
	trace(cni.id, 'r', flags, id, inBuf, inPos, dataLen);
	if (id < 0) {
	    cni.deliver(flags, inBuf, inPos, dataLen);
	} else {
	    cni.deliverWithLen(flags, inBuf, inPos, dataLen, id);
	}
	inPos += dataLen;
	protoBytesRead += len + dataLen;
	pendingLen = 0;
	msgsReceived++;
    }

    private void closeChannel(ConChannel ci, String shutdownReason) {
	try {
	    ci.close(shutdownReason);
	} catch (Exception ex) {
	    writeSystem("Error closing channel " + ci.id + ": ", ex);
	}
    }

    void onShutdownDone() {}


    // closes the channels taken over by requestShutdown
    void finishShutdown() {
	ConChannel[] table;
	synchronized (this) {
	    // Clearing shutdownTable under the lock means only the first of several callers closes the
	    // channels.
	    table = shutdownTable;
	    shutdownTable = null;
        }
	if (table != null) {
	    if (debug != null) {
		debug.log("completing shutdown");
	    }
	    int bucket;
	    ConChannel ci;
	    ConChannel nextInBucket;
	    for (bucket = 0; bucket < HASH_SIZE; bucket++) {
		ci = table[bucket];
		while (ci != null) {
		    closeChannel(ci, shutdownReason);
		    nextInBucket = ci.nextInBucket;
		    ci.nextInBucket = null;
		    ci = nextInBucket;
		}
	    }
	    runnerChannel = null;
	    onShutdownDone();
	}
    }

	
    // caller holds the lock on this
    void requestShutdown(String optMsg) {
        if (debug != null) {
            debug.log("rShutdown", channelTable != null ? ": " : " (skipped): ", optMsg);
        }
	if (channelTable != null) {
	    // Shutdown has two phases. The table is taken under the lock here, and its channels are
	    // closed later by finishShutdown outside the lock.
	    shutdownTable = channelTable;
	    channelTable = null;
	    shutdownReason = optMsg;
	    lastWriteChannel = null;
	    currentReadChannel = null;
	    openChannels = 0;
	}
    }

    public void shutdown(String optMsg) {
	synchronized (this) {
	    requestShutdown(optMsg);
	    notifyAll();
	}
	finishShutdown();
    }

    //-----------------------------------------
    //	    Protocol Input Primitives
    //-----------------------------------------
    int readInt() {
	int off = inPos;
	inPos += 4;
	return readIntAt(inBuf, off);
    }

    // big-endian
    static int readIntAt(byte[] src, int off) {
	// Only the first byte is left unmasked, so its sign carries into the result. For example,
	// bytes FF 00 00 01 give -16777215.
	return (((((src[off] << 8)
		+ (src[off + 1] & 0xFF)) << 8)
		+ (src[off + 2] & 0xFF)) << 8)
		+ (src[off + 3] & 0xFF);
    }

    private int readUnsignedShort() {
	int off = inPos;
	inPos += 2;
	// Both bytes are masked, so the result is 0..65535. For example, bytes 01 02 give 258.
	return ((inBuf[off] & 0xFF) << 8) + (inBuf[off + 1] & 0xFF);
    }


    //-----------------------------------------
    //	    Protocol Output Primitives
    //-----------------------------------------

    // Queues one message on channel cn.  opened, if given, is registered and
    // its ID sent with the message.  Returns false if cn or the connection
    // is already closed.
    boolean send(ConChannel cn, byte op, ConChannel opened, byte[] arg,
		     int off, int aLen) {
	boolean doShutdown = false;
	synchronized (this) {
	    if (cn.closed  ||  channelTable == null) {
		if (op == MSG_BREAK  ||  op == MSG_BREAK_ARG) {
                    cn.closed = true;
		}	// otherwise, leave it open
		return false;
	    }
	    // true while the output queue may be left half written
	    boolean incomplete = false;
	    try {
		int id = cn.id;
		int msgLen = 1;	    // op byte
		int dch = -1;

		if (opened != null) {
		    register(opened, -1);
		    dch = opened.id;
		    if (dch < 0) {
			throw new IllegalArgumentException();
		    }
		    msgLen += 4;
		}

		int dataLen = 0;
		// A channel ID is sent exactly when the ID bit is set in op and an opened channel is
		// given.
		if ((opened == null) != ((op & ID_PRESENT_BIT) == 0)) {
		    throw new IllegalArgumentException();
		}

		switch (op & (FLAG_2 | FLAG_4)) {
		case u16Arg:
		    msgLen += 2;
		    break;
		case s32Arg:
		    msgLen += 4;
		    break;
		case varArg:
		    msgLen += 4;
		    if (aLen < 0  ||  aLen > MAX_LENGTH) {
			throw new IllegalArgumentException();
		    }
		    dataLen = aLen;
		    break;
		default:
		    break;
		}
		// Switching channels prefixes MSG_CHANNEL and the 4-byte ID, 5 bytes in all.
		if (cn != lastWriteChannel) {
		    msgLen += 5;    // MSG_CHANNEL, 4-byte channelID
		}

		incomplete = true;
		byte[] outBuf = outBufs[outBufIndex];
		int outPos = outBufLens[outBufIndex];
		// The header always goes into a single buffer. The new buffer is sized for header and
		// data, but the data loop below may still spill into further buffers.
		if (outPos + msgLen > outBuf.length) {
		    outBuf = allocOutBuf(msgLen + dataLen);
		    outPos = 0;
		}
		trace(id, 'w', op, dch, arg, off, aLen);
		int prevPending = outPending;

		if (cn != lastWriteChannel) {
		    outBuf[outPos++] = MSG_CHANNEL;
		    outBuf[outPos++] = (byte)(id >>> 24);
		    outBuf[outPos++] = (byte)(id >>> 16);
		    outBuf[outPos++] = (byte)(id >>> 8);
		    outBuf[outPos++] = (byte)(id);
		    lastWriteChannel = cn;
		}

		/**
		 * opcode byte
		 */
		outBuf[outPos++] = op;

		/**
		 * channel ID
		 */
		if (opened != null) {
		    outBuf[outPos++] = (byte)(dch >>> 24);
		    outBuf[outPos++] = (byte)(dch >>> 16);
		    outBuf[outPos++] = (byte)(dch >>> 8);
		    outBuf[outPos++] = (byte)dch;
		}

		/**
		 * length or other argument
		 */
		int argType = op & (FLAG_2 | FLAG_4);
		if (argType != 0) {
		    if (argType != u16Arg) {
			outBuf[outPos++] = (byte)(aLen >>> 24);
			outBuf[outPos++] = (byte)(aLen >>> 16);
		    }
		    outBuf[outPos++] = (byte)(aLen >>> 8);
		    outBuf[outPos++] = (byte)aLen;
		}

		/**
		 * data, spread over further buffers if needed
		 */
		if (argType == varArg  &&  aLen != 0) {
		    int remaining = aLen;
		    for (;;) {
			int move = Math.min(remaining, outBuf.length - outPos);
			System.arraycopy(arg, off, outBuf, outPos, move);
			outPos += move;
			if (move == remaining) {
			    break;
			}
			// outPending is the total of queued bytes across all buffers.
			outPending += outPos - outBufLens[outBufIndex];
			outBufLens[outBufIndex] = outPos;
			off += move;
			remaining -= move;
			outBuf = allocOutBuf(remaining);
			outPos = 0;
		    }
		}
		outPending += outPos - outBufLens[outBufIndex];
		outBufLens[outBufIndex] = outPos;
		bytesQueued += (outPending - prevPending);
		msgsQueued++;

		if (op == MSG_BREAK  ||  op == MSG_BREAK_ARG) {
		    if (debug != null) {
			debug.log("closed ", String.valueOf(id));
		    }
		    cn.closed = true;
		    if (runnerChannel == cn) {
			runnerClosing = true;
		    }
		    // Once the runner is gone or closing and no open channel needs a thread, nothing would
		    // serve the connection, so it is shut down.
		    if ((runnerChannel == null  ||  runnerClosing)
			&& collectNeeded(null) == 0) {
			requestShutdown("No threads");
			doShutdown = true;
		    }
		}
		incomplete = false;
		if (runnerChannel == null  &&  opened != null) {
		    opened.needThread(true);
		}
		if (waiting) {
		    waiting = false;
		    notifyAll();
		}
	    } finally {
		if (incomplete) {
		    writeSystem("(" + connectionId + ") writer interrupted; exiting", null);
		    requestShutdown("send interrupted");
		    doShutdown = true;
		}
	    }
	}
	// here we are out of the connection lock
	if (doShutdown) {
	    finishShutdown();
	}
	return true;
    }


    private byte[] allocOutBuf(int newLen) {
	int next = outBufIndex + 1;
	if (next >= outBufs.length) {
	    // The arrays double when full. The new length slots start at 0.
	    int[] ints = new int[next * 2];
	    System.arraycopy(outBufLens, 0, ints, 0, next);
	    outBufLens = ints;
	    byte[][] buffers = new byte[next * 2][];
	    System.arraycopy(outBufs, 0, buffers, 0, next);
	    outBufs = buffers;
	} else {
	    outBufLens[next] = 0;
	    byte[] spare = outBufs[next];
	    // A buffer kept by dropOutBuf is reused instead of allocating a new one.
	    if (spare != null) {
		outBufIndex = next;
		return spare;
	    }
	}
	// Requests under INITIAL_BUF_SIZE get that size. Larger ones get slack on top, so 10000
	// becomes 14096.
	if (newLen < INITIAL_BUF_SIZE) {
	    newLen = INITIAL_BUF_SIZE;
	} else {
	    newLen += INITIAL_BUF_SIZE;
        }
	byte[] newBuf = new byte[newLen];
	outBufs[next] = newBuf;
	outBufIndex = next;
	return newBuf;
    }

    // a negative dest takes the next local ID
    synchronized int register(ConChannel cn, int dest) {
	// A negative ID means unregistered. Channels are expected to start that way.
	if (cn.id >= 0) {
	    throw new IllegalArgumentException("Channel already registered!");
	}
	if (dest < 0) {
	    dest = nextId;
	    nextId += 2;
	}
	cn.id = dest;
	cn.conn = this;
	channelsOpened++;
	// After shutdown, a new channel still gets its ID but is closed at once.
	if (channelTable == null) {
	    closeChannel(cn, "connection shutting down");
	    return dest;
	}
	// This only works because HASH_SIZE is a power of 2. For example, ID 257 lands in bucket 1.
	int hash = dest & (HASH_SIZE - 1);
	{ 
	    ConChannel other = channelTable[hash];
	    for (; other != null; other = other.nextInBucket) {
		// Duplicate IDs are rejected rather than shadowing the older channel.
		if (other.id == dest) {
		    throw new IllegalArgumentException("Channel ID "
						       + dest + " already in use?!");
		}
	    }
	}

	cn.nextInBucket = channelTable[hash];
	channelTable[hash] = cn;
	openChannels++;

	return dest;
    }

    synchronized void unregister(ConChannel cn) {
	if ( channelTable == null) {
	    return;
	}
	int hash = cn.id & (HASH_SIZE - 1);
	ConChannel first = channelTable[hash];
	if (first != cn) {
	    // MUST EXIST
	    ConChannel prev = first;
	    for (; prev.nextInBucket != cn; 
		 prev = prev.nextInBucket) {
            }
	    prev.nextInBucket = cn.nextInBucket;
	} else {
	    channelTable[hash] = cn.nextInBucket;
	}
	openChannels--;
	// When only the default channel is left, the idle period restarts from now.
	if (openChannels == 1) {    // only the default channel left
            lastActiveTime = System.currentTimeMillis();
        }
    }

    ConChannel findChannel(int dest) {
        int hash = dest & (HASH_SIZE - 1);
        synchronized (this) {
            if (channelTable == null) {
                return null;
            } else {
                for (ConChannel cn = channelTable[hash]; cn != null; cn = cn.nextInBucket) {
                    if (cn.id == dest) {
                        return cn;
                    }
                }
                return null;
            }
        }
    }


    private static ConChannel[] spareChannels;

    // The runner channel is gone: ask every other open channel that
    // needs a thread to get one.
    void threadsNeeded(ConChannel runnerCi) {
	ConChannel[] needing = spareChannels;
	int n;

	synchronized (this) {
	    // A channel that is no longer the runner must not clear the runner or wake threads.
	    if (runnerCi != runnerChannel) {
		if (debug != null) {
		    debug.log("threadsNeeded skipped");
		}
		return;
            }
	    runnerChannel = null;
	    runnerClosing = false;
	    n = openChannels - 1;

	    if (n > 0) {
		needing = new ConChannel[n];
		n = collectNeeded(needing);
	    }
	    if (debug != null) {
		debug.log("threadsNeeded ", String.valueOf(n));
	    }
	    if (waiting) {
		waiting = false;
		notifyAll();
	    }
	}
	// needThread(true) is called outside the lock.
	while (--n >= 0) {
	    needing[n].needThread(true);
	}
    }

    // Caller holds the lock on this.  With a null array, returns 1 as soon
    // as one open channel needs a thread.
    private int collectNeeded(ConChannel[] needing) {
	int i = 0, bucket;
	for (bucket = 0; bucket < HASH_SIZE; bucket++) {
	    ConChannel cn = channelTable[bucket];
	    while (cn != null) {
		if (!cn.closed  &&  cn.needThread(false)) {
		    if (needing == null) {
			return 1;
		    }
		    needing[i++] = cn;
		}
		cn = cn.nextInBucket;
	    }
	}
	return i;
    }


    void writeSystem(String a, Throwable e) {
	System.err.print(a);
	if (e != null) {
	    e.printStackTrace();
	} else {
	    System.err.println();
	}
	if (debug != null) {
	    debug.logError(a, e);
	}
    }

    void logMsg(String a, Object b) {
	if (debug != null) {
	    debug.log(a, b == null ? "" : b);
	}
    }

    void logIo(char c, int len) {
	if (debug != null) {
	    debug.log("io: ", String.valueOf(c), String.valueOf(len));
	}
    }

    void trace(int cn, char dir, byte op, int caller, byte[] data, int off, int len) {
    }

}
