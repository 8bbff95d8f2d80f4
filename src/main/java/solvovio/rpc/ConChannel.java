package solvovio.rpc;

/**
 * The connection's end of a channel: its entry in the channel table.
 * It joins the pieces of each received message and hands the whole
 * message to its Channel.
 */
final class ConChannel implements Runnable {

    int id = -1;
    Connection conn;
    ConChannel nextInBucket;
    boolean closed;
    Channel dist;

    private boolean active;
    private byte[] part;
    private int partLen;

    ConChannel(DistObject root, Channel ch) {
	dist = ch;
	ch.con = this;
	if (root != null)
	    ch.root = root;
    }

    /** Runs on a thread of its own for the connection. */
    public void run() {
	conn.connectChannel(this);
    }

    void setActive(boolean on) {
	active = on;
    }

    /** false: the channel's root is started here, then the connection
     * is activated on this channel. */
    void setRunning(boolean reading) {
	if (!reading) {
	    dist.bindRoot(dist.root);
	    dist.dispatch();
	    conn.activate(this);
	}
    }

    /** true: get a thread for the connection; false: whether this
     * channel can lend one. */
    boolean needThread(boolean request) {
	if (request) {
	    conn.activate(this);
	    return true;
	}
	return !closed && dist.runner != null && dist.runner.willRunConnection();
    }

    void deliver(byte flags, byte[] data, int off, int lenOrArg) {
	deliverWithLen(flags, data, off, lenOrArg, -1);
    }

    void deliverWithLen(byte flags, byte[] data, int off, int lenOrArg,
			int newChannelId) {
	byte[] msg;
	if (data == null) {
	    msg = new byte[4];
	    for (int i = 0; i < 4; i++)
		msg[i] = (byte)(lenOrArg >>> (24 - 8 * i));
	} else {
	    msg = new byte[partLen + lenOrArg];
	    if (partLen > 0)
		System.arraycopy(part, 0, msg, 0, partLen);
	    System.arraycopy(data, off, msg, partLen, lenOrArg);
	}
	part = null;
	partLen = 0;
	ConChannel nc = null;
	if (newChannelId >= 0) {
	    Channel ch = new Channel();
	    ch.runner = dist.runner;
	    nc = new ConChannel(null, ch);
	    conn.register(nc, newChannelId);
	}
	dist.received(flags, msg, nc);
    }

    boolean deliverPart(byte flags, byte[] data, int off, int len,
			int remaining) {
	if (part == null || part.length < partLen + len + remaining) {
	    byte[] b = new byte[partLen + len + remaining];
	    if (partLen > 0)
		System.arraycopy(part, 0, b, 0, partLen);
	    part = b;
	}
	System.arraycopy(data, off, part, partLen, len);
	partLen += len;
	return true;
    }

    /** The channel ended: acknowledge the peer's break if not yet closed
     * here, and tell the Channel. */
    void close(String reason) {
	if (!closed && conn != null)
	    conn.send(this, Connection.MSG_BREAK, null, null, 0, 0);
	closed = true;
	dist.ended(reason);
    }

    public String toString() {
	return "ConChannel#" + id;
    }
}
