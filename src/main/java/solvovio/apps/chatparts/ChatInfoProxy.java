/*
 * Bridges one RPC channel to a ChatInfoListener: setAudio encodes an outgoing call as an index
 * byte plus arguments, while rpcReceive decodes incoming messages and forwards them to the
 * listener. Both directions share the channel and, when logStream is set, record each call as text
 * through rpcLogCall, passing true for sent calls and false for received ones. The peer is
 * accepted only if it reports one fixed hash.
 */
package solvovio.apps.chatparts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class ChatInfoProxy extends Proxy {

    /*package*/ ChatInfoProxy(ChatInfoListener object, Channel channel)
      throws IOException
    {
      // Set before starting the channel because rpcReceive dispatches every incoming message to
      // this field; a null channel leaves the proxy unstarted.
      listener = object;
      if (channel != null) channel.start(this);
    }

    private ChatInfoListener listener;

    public long rpcProtocolHash() {
      return 7487569360396649L;
    }

    public boolean rpcPeerHashIsOK(long hash) {
      if (hash != 3268592660588448905L) {
        return false;
      }
      return true;
    }

    public void setAudio(boolean mediaAvailable, boolean audioAvailable)
    {
        Channel ch = rpcChannel();
        // Holding the channel's lock from startMsg to send keeps the index and both booleans
        // together, so other senders locking the same channel cannot interleave bytes into this
        // message.
        synchronized (ch) {
            ch.startMsg(this);
            ch.putByte((byte)0);
            ch.putBoolean(mediaAvailable);
            ch.putBoolean(audioAvailable);
            if (logStream!=null) {
              StringBuffer sb = new StringBuffer();
              sb.append("setAudio(");
              sb.append(mediaAvailable);
              sb.append(", ");
              sb.append(audioAvailable);
              sb.append(')');
              rpcLogCall(true, sb.toString());
            }
            ch.send();
        }
    }

    protected void rpcReceive() {
        String occupantId;
        boolean self;
        String userName;
        boolean globalMuted;
        int statusCode;
        String appData;
        boolean attached;
        boolean audioAvailable;
        Channel ch = rpcChannel();
        // Incoming indices are independent of outgoing ones: here 0 is initInfo and 1 is
        // updateInfo, and any other byte throws.
        switch (ch.getByte()) {
          case 0:
            occupantId = ch.getString();
            self = ch.getBoolean();
            ch.messageReceived();
            if (logStream!=null) logInitInfo(occupantId, self);
            listener.initInfo(occupantId, self);
            break;
          case 1:
            // Fields must be read in exactly the order the peer wrote them: name, muted flag,
            // status, app data, attached flag, audio flag.
            userName = ch.getString();
            globalMuted = ch.getBoolean();
            statusCode = ch.getInt();
            appData = ch.getString();
            attached = ch.getBoolean();
            audioAvailable = ch.getBoolean();
            ch.messageReceived();
            if (logStream!=null) logUpdateInfo(userName, globalMuted, statusCode, appData, attached, audioAvailable);
            listener.updateInfo(userName, globalMuted, statusCode, appData, attached, audioAvailable);
            break;
          default:
            throw new IllegalArgumentException("Unknown RPC message index");
        }
    }

    private void logInitInfo(String occupantId, boolean self) {
      StringBuffer sb = new StringBuffer();
      sb.append("initInfo(");
      rpcAppendString(sb, occupantId);
      sb.append(", ");
      sb.append(self);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

    private void logUpdateInfo(String userName, boolean globalMuted, int statusCode, String appData, boolean attached, boolean audioAvailable) {
      StringBuffer sb = new StringBuffer();
      sb.append("updateInfo(");
      rpcAppendString(sb, userName);
      sb.append(", ");
      sb.append(globalMuted);
      sb.append(", ");
      sb.append(statusCode);
      sb.append(", ");
      rpcAppendString(sb, appData);
      sb.append(", ");
      sb.append(attached);
      sb.append(", ");
      sb.append(audioAvailable);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

}
