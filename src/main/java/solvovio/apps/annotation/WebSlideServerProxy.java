/*
 * Proxy that receives set-URL calls over an RPC channel. The constructor stores the receiver and
 * starts the channel with this proxy. Each incoming message's first byte then selects the call to
 * dispatch.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class WebSlideServerProxy extends Proxy {
	private UrlReceiver receiver;

	WebSlideServerProxy(UrlReceiver receiver, Channel channel)
			throws IOException {
		this.receiver = receiver;
		if (channel != null) {
			channel.start(this);
		}
	}

	// RPC stuff
	public long rpcProtocolHash() {
		return 67587857920592699L;
	}

	public boolean rpcPeerHashIsOK(long rpcHash) {
		// The connection is accepted only when the peer reports exactly this hash.
		if (rpcHash != 6069294186468036003L) {
			return false;
		}
		return true;
	}

	protected void rpcReceive() {
		int m;

		Channel chan = rpcChannel();
		// The mask turns the byte into an unsigned 0–255 index. Index 0 carries one URL string,
		// which is read before messageReceived, logging and dispatch.
		m = chan.getByte() & 0x000000ff;
		switch (m) {
		// -- Messages incoming from the client --

		case 0: {
			String url = chan.getString();
			chan.messageReceived();

			if (logStream != null) {
				logCSetURL(url);
			}

			receiver.cSetURL(url);
			return;
		}

		default:
			// Any other index throws, so an unrecognised message aborts the receive.
			throw new IllegalArgumentException("Unknown RPC message index");
		}
	}

	private void logCSetURL(String url) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("cSetURL(");
		rpcAppendString(buffer, url);
		buffer.append(')');
		rpcLogCall(false, buffer.toString());
	}

}
