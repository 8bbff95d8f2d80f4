/*
 * Stand-in for the media plug-in (not part of the client): the stub of a
 * media channel, in the style of the generated ones.  No calls go either
 * way: the server connects the channel's streams to it as its sub-objects
 * "transmitter" and "receiver", and ends them by closing them.
 */
package solvovio.media;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class MediaChannelProxy extends Proxy {

    /*package*/ MediaChannelProxy(Channel channel)
      throws IOException
    {
      if (channel != null) channel.start(this);
    }

    public long rpcProtocolHash() {
      return 1414213562373095L;
    }

    public boolean rpcPeerHashIsOK(long hash) {
      if (hash != 1732050807568877293L) {
        return false;
      }
      return true;
    }

    protected void rpcReceive() {
        Channel ch = rpcChannel();
        ch.getByte();
        throw new IllegalArgumentException("Unknown RPC message index");
    }

}
