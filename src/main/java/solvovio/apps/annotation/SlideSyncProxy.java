/*
 * Sends two outgoing RPC calls on a Channel, sFetching and sNowShowingMain, each framed as a
 * message index byte followed by its arguments. Each call holds the channel's lock from startMsg
 * to send, so calls from other threads can't interleave. If logging is on, the call is also
 * written as readable text. The proxy defines no incoming messages.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class SlideSyncProxy extends Proxy {

	private HealthSensorClient sensor;

	/**
	 * A null channel leaves the proxy unstarted; otherwise the channel starts with this proxy.
	 */
	SlideSyncProxy(HealthSensorClient sensor, Channel c) throws IOException {
		this.sensor = sensor;
		if(c != null) c.start(this);
	}

	public long rpcProtocolHash() {
		return 11068010339384099L;
	}

	/**
	 * Only one exact peer hash is accepted; any other value fails the handshake check.
	 */
	public boolean rpcPeerHashIsOK(long peerHash) {
		if(peerHash != -586336935270289278L) return false;
		return true;
	}

	/**
	 * Message index 0, followed by three ints in the order start, count, limit.
	 */
	public void sFetching(int start, int count, int limit) {
		Channel chan = rpcChannel();
		synchronized(chan) {
			chan.startMsg(this);
			chan.putByte((byte)0);
			chan.putInt(start);
			chan.putInt(count);
			chan.putInt(limit);
			if(logStream != null) {
				StringBuffer logStr = new StringBuffer();
				logStr.append("sFetching(");
				logStr.append(start);
				logStr.append(", ");
				logStr.append(count);
				logStr.append(", ");
				logStr.append(limit);
				logStr.append(')');
				rpcLogCall(true, logStr.toString());
			}
			chan.send();
		}
	}

	/**
	 * Message index 1. When times is non-null, n is sent followed by times[first] up to
	 * times[first+n-1]; when null, -1 is sent as the count. now comes last in both cases.
	 */
	public void sNowShowingMain(long[] times, int first, int n, long now) {
		Channel chan = rpcChannel();
		synchronized(chan) {
			chan.startMsg(this);
			chan.putByte((byte)1);
			if(times != null) {
				chan.putInt(n);
				for(int i = first; i < first + n; i ++) chan.putLong(times[i]);
			} else chan.putInt(- 1);
			chan.putLong(now);
			if(logStream != null) {
				StringBuffer logStr = new StringBuffer();
				logStr.append("sNowShowingMain(");
				if(times == null) {
					logStr.append("null");
				} else {
					// At most logArrayLength entries are logged, with the rest counted; for
					// example n=5 and logArrayLength=3 give "{a, b, c...2}".
					if(logArrayDepth >= 1) {
						int showN = Math.min(logArrayLength, n);
						logStr.append('{');
						for(int i = first; i < first + showN; i ++) {
							if(i > first) logStr.append(", ");
							logStr.append(times[i]);
						}
						if(showN != n) {
							logStr.append("...");
							logStr.append(n - showN);
						}
						logStr.append('}');
					} else logStr.append("{...}");
				}
				logStr.append(", ");
				logStr.append(now);
				logStr.append(')');
				rpcLogCall(true, logStr.toString());
			}
			chan.send();
		}
	}

	protected void rpcReceive() {
		Channel chan = rpcChannel();
		// No incoming message indexes exist, so every received byte throws.
		switch(chan.getByte()) {
		default:
			throw new IllegalArgumentException("Unknown RPC message index");
		}
	}
}
