/*
 * Connects a ChatMsgListener to an RPC channel: infoMsg and userMsg write an index byte and their
 * strings and send them, while rpcReceive reads an index, decodes the matching arguments and calls
 * the listener. Sending and receiving use separate index tables, so outgoing userMsg is 1 but
 * incoming userMsg is 2. With logStream set, each call is also logged as readable text.
 */
package solvovio.apps.chatparts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class ChatMsgProxy extends Proxy {

    /*package*/ ChatMsgProxy(ChatMsgListener object, Channel channel)
      throws IOException
    {
      // Assigned before channel.start because rpcReceive forwards to it; with a null channel the
      // proxy is never started.
      listener = object;
      if (channel != null) channel.start(this);
    }

    private ChatMsgListener listener;

    public long rpcProtocolHash() {
      return 6907979611911842L;
    }

    public boolean rpcPeerHashIsOK(long hash) {
      if (hash != 4339695982158384932L) {
        return false;
      }
      return true;
    }

    public void infoMsg(String prefix, String msg)
    {
        Channel ch = rpcChannel();
        // The channel lock spans startMsg through send so the index byte and both strings form one
        // message even with several senders locking this channel.
        synchronized (ch) {
            ch.startMsg(this);
            ch.putByte((byte)0);
            ch.putString(prefix);
            ch.putString(msg);
            if (logStream!=null) {
              StringBuffer sb = new StringBuffer();
              sb.append("infoMsg(");
              rpcAppendString(sb, prefix);
              sb.append(", ");
              rpcAppendString(sb, msg);
              sb.append(')');
              rpcLogCall(true, sb.toString());
            }
            ch.send();
        }
    }

    /**
     * Sends only the text; unlike the incoming userMsg, no occupant id or user name travels with
     * it.
     */
    public void userMsg(String msg)
    {
        Channel ch = rpcChannel();
        synchronized (ch) {
            ch.startMsg(this);
            ch.putByte((byte)1);
            ch.putString(msg);
            if (logStream!=null) {
              StringBuffer sb = new StringBuffer();
              sb.append("userMsg(");
              rpcAppendString(sb, msg);
              sb.append(')');
              rpcLogCall(true, sb.toString());
            }
            ch.send();
        }
    }

    protected void rpcReceive() {
        String prefix;
        String msg;
        String occupantId;
        String userName;
        Channel ch = rpcChannel();
        // Index 0 carries no arguments, so clear is dispatched right after messageReceived;
        // unknown indices throw IllegalArgumentException.
        switch (ch.getByte()) {
          case 0:
            ch.messageReceived();
            if (logStream!=null) rpcLogCall(false, "clear()");
            listener.clear();
            break;
          case 1:
            prefix = ch.getString();
            msg = ch.getString();
            ch.messageReceived();
            if (logStream!=null) logNotifyMsg(prefix, msg);
            listener.notifyMsg(prefix, msg);
            break;
          case 2:
            // Three strings are read in the peer's write order: occupant id, user name, then text.
            occupantId = ch.getString();
            userName = ch.getString();
            msg = ch.getString();
            ch.messageReceived();
            if (logStream!=null) logUserMsg(occupantId, userName, msg);
            listener.userMsg(occupantId, userName, msg);
            break;
          default:
            throw new IllegalArgumentException("Unknown RPC message index");
        }
    }

    private void logNotifyMsg(String prefix, String msg) {
      StringBuffer sb = new StringBuffer();
      sb.append("notifyMsg(");
      rpcAppendString(sb, prefix);
      sb.append(", ");
      rpcAppendString(sb, msg);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

    private void logUserMsg(String occupantId, String userName, String msg) {
      StringBuffer sb = new StringBuffer();
      sb.append("userMsg(");
      rpcAppendString(sb, occupantId);
      sb.append(", ");
      rpcAppendString(sb, userName);
      sb.append(", ");
      rpcAppendString(sb, msg);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

}
