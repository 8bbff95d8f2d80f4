package solvovio.capture;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class CaptureProxy extends Proxy {

  private CaptureHandler handler;

  CaptureProxy(CaptureHandler handler, Channel channel)
      throws IOException {
    this.handler = handler;
    if (channel != null) channel.start(this);
  }

  public long rpcProtocolHash() {
    return 51253356915238136L;
  }

  public boolean rpcPeerHashIsOK(long hash) {
    return hash == -5962133257386064791L;
  }

  public void sAckBlock(int count) {
    Channel chan = rpcChannel();
    synchronized (chan) {
      chan.startMsg(this);
      chan.putByte((byte) 0);
      chan.putInt(count);
      if (logStream != null) {
	StringBuffer buf = new StringBuffer();
	buf.append("sAckBlock(");
	buf.append(count);
	buf.append(')');
	rpcLogCall(true, buf.toString());
      }
      chan.send();
    }
  }

  public void sAckMouse(int count) {
    Channel chan = rpcChannel();
    synchronized (chan) {
      chan.startMsg(this);
      chan.putByte((byte) 1);
      chan.putInt(count);
      if (logStream != null) {
	StringBuffer buf = new StringBuffer();
	buf.append("sAckMouse(");
	buf.append(count);
	buf.append(')');
	rpcLogCall(true, buf.toString());
      }
      chan.send();
    }
  }

  public void sFrameTime(long millis) {
    Channel chan = rpcChannel();
    synchronized (chan) {
      chan.startMsg(this);
      chan.putByte((byte) 2);
      chan.putLong(millis);
      if (logStream != null) {
	StringBuffer buf = new StringBuffer();
	buf.append("sFrameTime(");
	buf.append(millis);
	buf.append(')');
	rpcLogCall(true, buf.toString());
      }
      chan.send();
    }
  }

  protected void rpcReceive() {
    Channel chan = rpcChannel();
    switch (chan.getByte()) {
      case 0: {		// cBeginFrame
        int width = chan.getInt();
        int height = chan.getInt();
        int blockWidth = chan.getInt();
        int blockHeight = chan.getInt();
        chan.messageReceived();
        if (logStream != null) {
          logBeginFrame(width, height, blockWidth, blockHeight);
        }
        handler.cBeginFrame(width, height, blockWidth, blockHeight);
        break;
      }
      case 1: {		// cBlock
        int blockIndex = chan.getInt();
        int x = chan.getInt();
        int y = chan.getInt();
        int width = chan.getInt();
        int height = chan.getInt();
        byte[] data = null;
        {
          int length = chan.getInt();
          if (length >= 0) {
            data = new byte[rpcCheckArrayLength(length)];
            chan.getBytes(data, 0, length);
          }
        }
        chan.messageReceived();
        if (logStream != null) {
          logBlock(blockIndex, x, y, width, height, data);
        }
        handler.cBlock(blockIndex, x, y, width, height, data);
        break;
      }
      case 2: {		// cClearImage
        chan.messageReceived();
        if (logStream != null) {
          rpcLogCall(false, "cClearImage()");
        }
        handler.cClearImage();
        break;
      }
      case 3: {		// cColorMap
        int colorCount = chan.getInt();
        byte[] data = null;
        {
          int length = chan.getInt();
          if (length >= 0) {
            data = new byte[rpcCheckArrayLength(length)];
            chan.getBytes(data, 0, length);
          }
        }
        chan.messageReceived();
        if (logStream != null) {
          logColorMap(colorCount, data);
        }
        handler.cColorMap(colorCount, data);
        break;
      }
      case 4: {		// cEndFrame
        chan.messageReceived();
        if (logStream != null) {
          rpcLogCall(false, "cEndFrame()");
        }
        handler.cEndFrame();
        break;
      }
      case 5: {		// cMousePos
        int sequence = chan.getInt();
        int x = chan.getInt();
        int y = chan.getInt();
        chan.messageReceived();
        if (logStream != null) {
          logMousePos(sequence, x, y);
        }
        handler.cMousePos(sequence, x, y);
        break;
      }
      case 6: {		// cSetSendStats
        boolean enabled = chan.getBoolean();
        chan.messageReceived();
        if (logStream != null) {
          logSendStats(enabled);
        }
        handler.cSetSendStats(enabled);
        break;
      }
      default: throw new IllegalArgumentException("Unknown RPC message index");
    }
  }

  private void logBeginFrame(int width, int height,
      int blockWidth, int blockHeight) {
    StringBuffer buf = new StringBuffer();
    buf.append("cBeginFrame(");
    buf.append(width);
    buf.append(", ");
    buf.append(height);
    buf.append(", ");
    buf.append(blockWidth);
    buf.append(", ");
    buf.append(blockHeight);
    buf.append(')');
    rpcLogCall(false, buf.toString());
  }

  private void logBlock(int blockIndex, int x, int y, int width,
      int height, byte[] data) {
    StringBuffer buf = new StringBuffer();
    buf.append("cBlock(");
    buf.append(blockIndex);
    buf.append(", ");
    buf.append(x);
    buf.append(", ");
    buf.append(y);
    buf.append(", ");
    buf.append(width);
    buf.append(", ");
    buf.append(height);
    buf.append(", ");
    if (data == null) {
      buf.append("null");
    } else if (logArrayDepth < 1) {
      buf.append("[...]");
    } else {
      rpcAppendByteArray(buf, data, 0, data.length);
    }
    buf.append(')');
    rpcLogCall(false, buf.toString());
  }

  private void logColorMap(int colorCount, byte[] data) {
    StringBuffer buf = new StringBuffer();
    buf.append("cColorMap(");
    buf.append(colorCount);
    buf.append(", ");
    if (data == null) {
      buf.append("null");
    } else if (logArrayDepth < 1) {
      buf.append("[...]");
    } else {
      rpcAppendByteArray(buf, data, 0, data.length);
    }
    buf.append(')');
    rpcLogCall(false, buf.toString());
  }

  private void logMousePos(int sequence, int x, int y) {
    StringBuffer buf = new StringBuffer();
    buf.append("cMousePos(");
    buf.append(sequence);
    buf.append(", ");
    buf.append(x);
    buf.append(", ");
    buf.append(y);
    buf.append(')');
    rpcLogCall(false, buf.toString());
  }

  private void logSendStats(boolean enabled) {
    StringBuffer buf = new StringBuffer();
    buf.append("cSetSendStats(");
    buf.append(enabled);
    buf.append(')');
    rpcLogCall(false, buf.toString());
  }
}
