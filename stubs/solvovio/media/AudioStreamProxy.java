/*
 * Stand-in for the media plug-in (not part of the client): the stub of an
 * audio stream of a media channel, in the style of the generated ones.
 * client->server: 0 sendFrame(int seq, byte[] samples), 1 setTalking(boolean).
 * server->client: 0 receiveFrame(int seq, byte[] samples), 1 setObject(DistObject).
 */
package solvovio.media;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

class AudioStreamProxy extends Proxy {

    /*package*/ AudioStreamProxy(AudioStreamCImpl object, Channel channel)
      throws IOException
    {
      listener = object;
      if (channel != null) channel.start(this);
    }

    private AudioStreamCImpl listener;

    public long rpcProtocolHash() {
      return 2718281828459045L;
    }

    public boolean rpcPeerHashIsOK(long hash) {
      if (hash != 1618033988749894848L) {
        return false;
      }
      return true;
    }

    public void sendFrame(int seq, byte[] samples)
    {
        Channel ch = rpcChannel();
        synchronized (ch) {
            ch.startMsg(this);
            ch.putByte((byte)0);
            ch.putInt(seq);
            ch.putInt(samples.length);
            ch.putBytes(samples, 0, samples.length);
            if (logStream!=null) {
              StringBuffer sb = new StringBuffer();
              sb.append("sendFrame(");
              sb.append(seq);
              sb.append(", ");
              rpcAppendByteArray(sb, samples, 0, samples.length);
              sb.append(')');
              rpcLogCall(true, sb.toString());
            }
            ch.send();
        }
        ch.flush();
    }

    public void setTalking(boolean talking)
    {
        Channel ch = rpcChannel();
        synchronized (ch) {
            ch.startMsg(this);
            ch.putByte((byte)1);
            ch.putBoolean(talking);
            if (logStream!=null) {
              rpcLogCall(true, "setTalking(" + talking + ")");
            }
            ch.send();
        }
        ch.flush();
    }

    protected void rpcReceive() {
        int seq;
        byte[] samples;
        DistObject object;
        Channel ch = rpcChannel();
        switch (ch.getByte()) {
          case 0:
            seq = ch.getInt();
            samples = new byte[rpcCheckArrayLength(ch.getInt())];
            ch.getBytes(samples, 0, samples.length);
            ch.messageReceived();
            if (logStream!=null) {
              StringBuffer sb = new StringBuffer();
              sb.append("receiveFrame(");
              sb.append(seq);
              sb.append(", ");
              rpcAppendByteArray(sb, samples, 0, samples.length);
              sb.append(')');
              rpcLogCall(false, sb.toString());
            }
            listener.receiveFrame(seq, samples);
            break;
          case 1:
            object = ch.getObject();
            ch.messageReceived();
            if (logStream!=null) rpcLogCall(false, "setObject(" + object + ")");
            listener.setObject(object);
            break;
          default:
            throw new IllegalArgumentException("Unknown RPC message index");
        }
    }

}
