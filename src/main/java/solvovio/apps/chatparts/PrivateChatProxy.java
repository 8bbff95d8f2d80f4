/*
 * Ties a PrivateChatListener to an RPC channel: createPrivateChat sends a request naming a user,
 * and rpcReceive decodes newPrivateChat and endPrivateChat messages and passes them to the
 * listener. The new chat arrives as a DistObject together with the user id. Calls are logged as
 * text when logStream is set.
 */
package solvovio.apps.chatparts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

class PrivateChatProxy extends Proxy {

    /*package*/ PrivateChatProxy(PrivateChatListener object, Channel channel)
      throws IOException
    {
      // Set ahead of channel.start because received messages go straight to it; a null channel
      // leaves the proxy unstarted.
      listener = object;
      if (channel != null) channel.start(this);
    }

    private PrivateChatListener listener;

    public long rpcProtocolHash() {
      return 4282056872203191L;
    }

    public boolean rpcPeerHashIsOK(long hash) {
      if (hash != 1701819304987893331L) {
        return false;
      }
      return true;
    }

    public void createPrivateChat(String userId)
    {
        Channel ch = rpcChannel();
        // Locking the channel keeps the index and the user id together as one message.
        synchronized (ch) {
            ch.startMsg(this);
            ch.putByte((byte)0);
            ch.putString(userId);
            if (logStream!=null) {
              StringBuffer sb = new StringBuffer();
              sb.append("createPrivateChat(");
              rpcAppendString(sb, userId);
              sb.append(')');
              rpcLogCall(true, sb.toString());
            }
            ch.send();
        }
    }

    protected void rpcReceive() {
        DistObject chat;
        String userId;
        Channel ch = rpcChannel();
        // Index 0 is endPrivateChat and 1 is newPrivateChat; for 1 the chat object is read before
        // the user id, and any other byte throws.
        switch (ch.getByte()) {
          case 0:
            userId = ch.getString();
            ch.messageReceived();
            if (logStream!=null) logEndPrivateChat(userId);
            listener.endPrivateChat(userId);
            break;
          case 1:
            chat = ch.getObject();
            userId = ch.getString();
            ch.messageReceived();
            if (logStream!=null) logNewPrivateChat(chat, userId);
            listener.newPrivateChat(chat, userId);
            break;
          default:
            throw new IllegalArgumentException("Unknown RPC message index");
        }
    }

    private void logEndPrivateChat(String userId) {
      StringBuffer sb = new StringBuffer();
      sb.append("endPrivateChat(");
      rpcAppendString(sb, userId);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

    private void logNewPrivateChat(DistObject chat, String userId) {
      StringBuffer sb = new StringBuffer();
      sb.append("newPrivateChat(");
      sb.append(chat);
      sb.append(", ");
      rpcAppendString(sb, userId);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

}
