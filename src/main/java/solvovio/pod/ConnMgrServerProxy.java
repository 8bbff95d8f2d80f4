/*
 * Client-side RPC stub for a connection-manager peer over a solvovio.rpc Channel. The outgoing
 * calls log, lookup and urlContents each write a one-byte message index and their arguments, then
 * send. rpcReceive reads an incoming index byte and dispatches initialize, lookup, urlGet or
 * urlShow to the ConnMgrClient given at construction. When logStream is non-null, every call in
 * either direction is also formatted and passed to rpcLogCall.
 */
package solvovio.pod;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

/**
 * Client-side proxy stub for ConnMgrServer.
 */
public class ConnMgrServerProxy extends solvovio.rpc.Proxy {

    /**
     * Receiver of decoded incoming calls in rpcReceive; it is assigned before the channel is
     * started with this proxy.
     */
    private ConnMgrClient connMgr;


    public ConnMgrServerProxy(ConnMgrClient connMgr, Channel channel)
      throws IOException {
        this.connMgr = connMgr;
        // A null channel leaves the proxy unstarted.
        if (channel != null)
            channel.start(this);
    }

    public long rpcProtocolHash() {
        return  8275963796537089L;
    }

    /**
     * Only this one peer hash is accepted; any other value fails the check.
     */
    public boolean rpcPeerHashIsOK(long peerHash) {
        if (peerHash != 7121889993775574870L)
            return false;
        return  true;
    }


	/**
	 * Call log on the peer.
	 *
	 * @param text Text to add to the log.
	 */
	public void log(String text) {
		Channel channel = rpcChannel();
		// Holding the channel's lock from startMsg to send keeps each message's bytes together
		// when several threads call through the same channel.
		synchronized (channel) {
			channel.startMsg(this);
			// Outgoing indices 0 to 2 are numbered separately from the incoming indices 0 to 3
			// handled in rpcReceive.
			channel.putByte((byte) 0);
			channel.putString(text);
			if (logStream != null) {
				StringBuffer buf = new StringBuffer();
				buf.append("log(");
				rpcAppendString(buf, text);
				buf.append(')');
				rpcLogCall(true, buf.toString());
			}
			channel.send();
		}
	}

	/**
	 * Call lookup on the peer.
	 *
	 * @param name Service name.
	 * @param protocol Subprotocol requested.
	 * @param appKey Opaque argument passed to ClientServiceHandler.
	 * @param opened Channel to connect to the service.
	 * @return Result of sending the opening channel.
	 */
	public boolean lookup(String name, String protocol, long appKey,
	    Channel opened) {
		Channel channel = rpcChannel();
		synchronized (channel) {
			channel.startMsg(this);
			channel.putByte((byte) 1);
			channel.putString(name);
			channel.putString(protocol);
			channel.putLong(appKey);
			if (logStream != null) {
				StringBuffer buf = new StringBuffer();
				buf.append("lookup(");
				rpcAppendString(buf, name);
				buf.append(", ");
				rpcAppendString(buf, protocol);
				buf.append(", ");
				buf.append(appKey);
				buf.append(", ");
				buf.append(opened);
				buf.append(')');
				rpcLogCall(true, buf.toString());
			}
			// This sends the message along with the opened channel, so no separate send follows.
			// Its result is returned to the caller, and ConnectorImpl.connectAndLookup repeats the
			// lookup while it is false.
			return channel.sendOpeningChannel(opened);
		}
	}

	/**
	 * Call urlContents on the peer.
	 *
	 * @param requestId Request #; matches value passed to urlGet.
	 * @param data Results of URL retrieval, null on error.
	 * @param offset Offset to beginning of data.
	 * @param count Size of data.
	 * @param errorText Error description (if any).
	 */
	public void urlContents(int requestId, byte[] data, int offset, int count,
	    String errorText) {
		Channel channel = rpcChannel();
		synchronized (channel) {
			channel.startMsg(this);
			channel.putByte((byte) 2);
			channel.putInt(requestId);
			// A null array is encoded as length -1 with no bytes following. For example, count 5
			// writes 5 and then the 5 bytes starting at offset.
			if (data == null) {
				channel.putInt(-1);
			} else {
				channel.putInt(count);
				channel.putBytes(data, offset, count);
			}
			channel.putString(errorText);
			if (logStream != null) {
				StringBuffer buf = new StringBuffer();
				buf.append("urlContents(");
				buf.append(requestId);
				buf.append(", ");
				// When logArrayDepth is below 1, a non-null array is logged as "[...]" instead of
				// its contents.
				if (data == null)
					buf.append("null");
				else if (logArrayDepth < 1)
					buf.append("[...]");
				else
					rpcAppendByteArray(buf, data, offset, count);
				buf.append(", ");
				rpcAppendString(buf, errorText);
				buf.append(')');
				rpcLogCall(true, buf.toString());
			}
			channel.send();
		}
	}

	protected void rpcReceive() {
		Channel channel = rpcChannel();
		switch (channel.getByte()) {
		    case 0:
			    // In every case, messageReceived is called only after all of that message's
			    // arguments have been read, and before logging and dispatch.
			    channel.messageReceived();
			    if (logStream != null)
				    rpcLogCall(false, "initialize()");
			    connMgr.initialize();
			    return;

		    case 1:
			    String name = channel.getString();
			    String protocol = channel.getString();
			    long appKey = channel.getLong();
			    // The channel to connect to the service arrives inside the message, after the
			    // scalar arguments.
			    Channel opened = channel.getChannel();
			    channel.messageReceived();
			    if (logStream != null)
				    logLookupCall(name, protocol, appKey, opened);
			    connMgr.lookup(name, protocol, appKey, opened);
			    return;

		    case 2:
			    int requestId = channel.getInt();
			    String url = channel.getString();
			    int maxBytes = channel.getInt();
			    boolean readFirstLine = channel.getBoolean();
			    channel.messageReceived();
			    if (logStream != null)
				    logUrlGetCall(requestId, url, maxBytes, readFirstLine);
			    connMgr.urlGet(requestId, url, maxBytes, readFirstLine);
			    return;

		    case 3:
			    String path = channel.getString();
			    String target = channel.getString();
			    boolean withSesInfo = channel.getBoolean();
			    channel.messageReceived();
			    if (logStream != null)
				    logUrlShowCall(path, target, withSesInfo);
			    connMgr.urlShow(path, target, withSesInfo);
			    return;
		}
		// Any index outside 0 to 3 reaches this line, because each case returns.
		throw new IllegalArgumentException("Unknown RPC message index");
	}

	/**
	 * The helpers below format incoming calls the same way the outgoing methods do. They pass
	 * false as the first rpcLogCall argument, where the outgoing methods pass true.
	 */
	private void logLookupCall(String name, String protocol, long appKey,
	    Channel channel) {
		StringBuffer buf = new StringBuffer();
		buf.append("lookup(");
		rpcAppendString(buf, name);
		buf.append(", ");
		rpcAppendString(buf, protocol);
		buf.append(", ");
		buf.append(appKey);
		buf.append(", ");
		buf.append(channel);
		buf.append(')');
		rpcLogCall(false, buf.toString());
	}

	private void logUrlGetCall(int requestId, String url, int maxBytes,
	    boolean readFirstLine) {
		StringBuffer buf = new StringBuffer();
		buf.append("urlGet(");
		buf.append(requestId);
		buf.append(", ");
		rpcAppendString(buf, url);
		buf.append(", ");
		buf.append(maxBytes);
		buf.append(", ");
		buf.append(readFirstLine);
		buf.append(')');
		rpcLogCall(false, buf.toString());
	}

	/**
	 * The url parameter receives the path argument from the case 3 dispatch.
	 */
	private void logUrlShowCall(String url, String target,
	    boolean withSesInfo) {
		StringBuffer buf = new StringBuffer();
		buf.append("urlShow(");
		rpcAppendString(buf, url);
		buf.append(", ");
		rpcAppendString(buf, target);
		buf.append(", ");
		buf.append(withSesInfo);
		buf.append(')');
		rpcLogCall(false, buf.toString());
	}
}
