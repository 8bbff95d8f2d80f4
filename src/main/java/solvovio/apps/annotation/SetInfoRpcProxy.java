package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

// Protocol hashes: own 6987306945020816, accepted peer -5546933904999989881.
// The server's stub uses the mirror pair (own -5546933904999989881,
// accepted peer 6987306945020816).

class SetInfoRpcProxy extends Proxy {

    private SlideInfoReceiver  target;

    SetInfoRpcProxy(SlideInfoReceiver t, Channel c) throws IOException
    {
        target = t;
        // With no channel the proxy is never bound, so rpcReceive cannot run.
        if (c != null) {
            c.start(this);
        }
    }

    /**
     * Sent to the peer in the channel's HELLO message; the peer checks it against its own accepted
     * value.
     */
    public long rpcProtocolHash() {
        return 6987306945020816L;
    }

    /**
     * Any other peer hash makes Channel.checkPeerHash close the channel with "Protocol mismatch".
     */
    public boolean rpcPeerHashIsOK(long sHash) {
        if (sHash != -5546933904999989881L) {
            return false;
        }
        return true;
    }

    protected void rpcReceive()
    {
        final SetInfoRpcProxy  s = this;
        final Channel          m = s.rpcChannel();

        // The first byte picks the method; only 0 is known, and any other value throws, which
        // Channel.dispatch rethrows after scheduling the remaining messages.
        switch (m.getByte()) {
            case 0: {
                //  SlideInfoReceiver.cSetInfo.
                final String           uploadHost = m.getString();
                final String           uploadName = m.getString();
                final String           uploadTime = m.getString();
                
                m.messageReceived();
                // Set only when the channel's logging has a LogSpec.
                if (s.logStream != null) {
                    logCSetInfo(uploadHost, uploadName, uploadTime);
                }
                target.cSetInfo(uploadHost, uploadName, uploadTime);
                break;
            }
            
            default: {
                throw new IllegalArgumentException("Unknown RPC message " + 
                                                   "index");
            }
        }
    }

    private void logCSetInfo(String uploadHost, String uploadName, String uploadTime)
    {
        final StringBuffer     lS = new StringBuffer();
        final SetInfoRpcProxy  s = this;
        
        lS.append("cSetInfo(");
        s.rpcAppendString(lS, uploadHost);
        lS.append(", ");
        s.rpcAppendString(lS, uploadName);
        lS.append(", ");
        s.rpcAppendString(lS, uploadTime);
        lS.append(')');
        s.rpcLogCall(false, lS.toString());
    }
}
