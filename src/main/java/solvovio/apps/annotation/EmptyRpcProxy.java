package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

// Proxy of an object that has no messages of its own, only parts
// (QuestionManagerC, DemoSlideC).
// Protocol hashes: own 44194817622331183, accepted peer 254538453052586994.
// The server's stub uses the mirror pair (own 254538453052586994,
// accepted peer 44194817622331183).

class EmptyRpcProxy extends Proxy {

    private Object             target;

    EmptyRpcProxy(Object t, Channel c) throws IOException
    {
        target = t;
        if (c != null) {
            c.start(this);
        }
    }

    public long rpcProtocolHash() {
        return 44194817622331183L;
    }

    public boolean rpcPeerHashIsOK(long sHash) {
        if (sHash != 254538453052586994L) {
            return false;
        }
        return true;
    }

    protected void rpcReceive()
    {
        final EmptyRpcProxy    s = this;
        final Channel          m = s.rpcChannel();

        switch (m.getByte()) {
            default: {
                throw new IllegalArgumentException("Unknown RPC message " + 
                                                   "index");
            }
        }
    }
}
