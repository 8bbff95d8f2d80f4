package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class SlideSyncProxy extends Proxy {

	private HealthSensorClient o;

	SlideSyncProxy(HealthSensorClient o, Channel c) throws IOException {
		this.o = o;
		if(c != null) c.start(this);
	}

	public long rpcProtocolHash() {
		return 11068010339384099L;
	}

	public boolean rpcPeerHashIsOK(long peerHash) {
		if(peerHash != -586336935270289278L) return false;
		return true;
	}

	public void sFetching(int pri, int num, int seq) {
		Channel chan = rpcChannel();
		synchronized(chan) {
			chan.startMsg(this);
			chan.putByte((byte)0);
			chan.putInt(pri);
			chan.putInt(num);
			chan.putInt(seq);
			if(logStream != null) {
				StringBuffer logStr = new StringBuffer();
				logStr.append("sFetching(");
				logStr.append(pri);
				logStr.append(", ");
				logStr.append(num);
				logStr.append(", ");
				logStr.append(seq);
				logStr.append(')');
				rpcLogCall(true, logStr.toString());
			}
			chan.send();
		}
	}

	public void sNowShowingMain(long[] newKeys, int first, int n, long whiff) {
		Channel chan = rpcChannel();
		synchronized(chan) {
			chan.startMsg(this);
			chan.putByte((byte)1);
			if(newKeys != null) {
				chan.putInt(n);
				for(int i = first; i < first + n; i ++) chan.putLong(newKeys[i]);
			} else chan.putInt(- 1);
			chan.putLong(whiff);
			if(logStream != null) {
				StringBuffer logStr = new StringBuffer();
				logStr.append("sNowShowingMain(");
				if(newKeys == null) {
					logStr.append("null");
				} else {
					if(logArrayDepth >= 1) {
						int showN = Math.min(logArrayLength, n);
						logStr.append('{');
						for(int i = first; i < first + showN; i ++) {
							if(i > first) logStr.append(", ");
							logStr.append(newKeys[i]);
						}
						if(showN != n) {
							logStr.append("...");
							logStr.append(n - showN);
						}
						logStr.append('}');
					} else logStr.append("{...}");
				}
				logStr.append(", ");
				logStr.append(whiff);
				logStr.append(')');
				rpcLogCall(true, logStr.toString());
			}
			chan.send();
		}
	}

	protected void rpcReceive() {
		Channel chan = rpcChannel();
		switch(chan.getByte()) {
		default:
			throw new IllegalArgumentException("Unknown RPC message index");
		}
	}
}
