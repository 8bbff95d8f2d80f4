package solvovio.apps.chatparts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class ChatInfoProxy extends Proxy {

    /*package*/ ChatInfoProxy(ChatInfoListener object, Channel channel)
      throws IOException
    {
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

    public void setAudio(boolean changeMask, boolean audioOn)
    {
        Channel ch = rpcChannel();
        synchronized (ch) {
            ch.startMsg(this);
            ch.putByte((byte)0);
            ch.putBoolean(changeMask);
            ch.putBoolean(audioOn);
            if (logStream!=null) {
              StringBuffer sb = new StringBuffer();
              sb.append("setAudio(");
              sb.append(changeMask);
              sb.append(", ");
              sb.append(audioOn);
              sb.append(')');
              rpcLogCall(true, sb.toString());
            }
            ch.send();
        }
    }

    protected void rpcReceive() {
        String groupInfo;
        boolean allowPrivate;
        String userId;
        boolean attached;
        int clients;
        String language;
        boolean isChairman;
        Channel ch = rpcChannel();
        switch (ch.getByte()) {
          case 0:
            groupInfo = ch.getString();
            allowPrivate = ch.getBoolean();
            ch.messageReceived();
            if (logStream!=null) logInitInfo(groupInfo, allowPrivate);
            listener.initInfo(groupInfo, allowPrivate);
            break;
          case 1:
            userId = ch.getString();
            attached = ch.getBoolean();
            clients = ch.getInt();
            language = ch.getString();
            isChairman = ch.getBoolean();
            allowPrivate = ch.getBoolean();
            ch.messageReceived();
            if (logStream!=null) logUpdateInfo(userId, attached, clients, language, isChairman, allowPrivate);
            listener.updateInfo(userId, attached, clients, language, isChairman, allowPrivate);
            break;
          default:
            throw new IllegalArgumentException("Unknown RPC message index");
        }
    }

    private void logInitInfo(String groupInfo, boolean allowPrivate) {
      StringBuffer sb = new StringBuffer();
      sb.append("initInfo(");
      rpcAppendString(sb, groupInfo);
      sb.append(", ");
      sb.append(allowPrivate);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

    private void logUpdateInfo(String userId, boolean attached, int clients, String language, boolean isChairman, boolean allowPrivate) {
      StringBuffer sb = new StringBuffer();
      sb.append("updateInfo(");
      rpcAppendString(sb, userId);
      sb.append(", ");
      sb.append(attached);
      sb.append(", ");
      sb.append(clients);
      sb.append(", ");
      rpcAppendString(sb, language);
      sb.append(", ");
      sb.append(isChairman);
      sb.append(", ");
      sb.append(allowPrivate);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

}
