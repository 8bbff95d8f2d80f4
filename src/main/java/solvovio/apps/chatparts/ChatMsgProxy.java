package solvovio.apps.chatparts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class ChatMsgProxy extends Proxy {

    /*package*/ ChatMsgProxy(ChatMsgListener object, Channel channel)
      throws IOException
    {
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

    public void infoMsg(String msg, String clr)
    {
        Channel ch = rpcChannel();
        synchronized (ch) {
            ch.startMsg(this);
            ch.putByte((byte)0);
            ch.putString(msg);
            ch.putString(clr);
            if (logStream!=null) {
              StringBuffer sb = new StringBuffer();
              sb.append("infoMsg(");
              rpcAppendString(sb, msg);
              sb.append(", ");
              rpcAppendString(sb, clr);
              sb.append(')');
              rpcLogCall(true, sb.toString());
            }
            ch.send();
        }
    }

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
        String msg;
        String clr;
        String userColor;
        String userHTML;
        Channel ch = rpcChannel();
        switch (ch.getByte()) {
          case 0:
            ch.messageReceived();
            if (logStream!=null) rpcLogCall(false, "clear()");
            listener.clear();
            break;
          case 1:
            msg = ch.getString();
            clr = ch.getString();
            ch.messageReceived();
            if (logStream!=null) logNotifyMsg(msg, clr);
            listener.notifyMsg(msg, clr);
            break;
          case 2:
            msg = ch.getString();
            userColor = ch.getString();
            userHTML = ch.getString();
            ch.messageReceived();
            if (logStream!=null) logUserMsg(msg, userColor, userHTML);
            listener.userMsg(msg, userColor, userHTML);
            break;
          default:
            throw new IllegalArgumentException("Unknown RPC message index");
        }
    }

    private void logNotifyMsg(String msg, String clr) {
      StringBuffer sb = new StringBuffer();
      sb.append("notifyMsg(");
      rpcAppendString(sb, msg);
      sb.append(", ");
      rpcAppendString(sb, clr);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

    private void logUserMsg(String msg, String userColor, String userHTML) {
      StringBuffer sb = new StringBuffer();
      sb.append("userMsg(");
      rpcAppendString(sb, msg);
      sb.append(", ");
      rpcAppendString(sb, userColor);
      sb.append(", ");
      rpcAppendString(sb, userHTML);
      sb.append(')');
      rpcLogCall(false, sb.toString());
    }

}
