/*
 * Carries both directions of a list protocol over one Channel. doAck, doDeSelect and doSelect each
 * write a message byte (0, 1 or 2), plus an int index for the last two, and then send. rpcReceive
 * reads a byte from 0 to 7, decodes that message's arguments and calls the matching SharedListSink
 * method. The two directions number their messages separately, so an outgoing 1 means deselect
 * while an incoming 1 means allow multiple.
 */
package solvovio.parts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

// RPC proxy: sends selection messages and dispatches received list messages.
class ListCProxy extends Proxy {
  /**
   * Receives every decoded incoming call.
   */
  private SharedListSink listener;
  
  ListCProxy (SharedListSink clientImpl, Channel channel)
      throws IOException {
    listener = clientImpl;
    if (channel != null) { channel.start(this); }
  }
  public long rpcProtocolHash() {
    return 12316411672683070L;
  }
  public boolean rpcPeerHashIsOK(long theHash) {
    // Any peer hash other than this one constant is refused.
    if (theHash != 521347180718268032L) return false;
    return true;
  }
  public void doAck() {
    Channel ch = rpcChannel();
    // Holding the channel lock from startMsg through send stops other senders from interleaving
    // bytes into this message.
    synchronized (ch) {
      ch.startMsg(this);
      // Outgoing codes: 0 ack, 1 deselect, 2 select.
      ch.putByte((byte) 0);
      if (logStream != null) {
        StringBuffer sb = new StringBuffer();
        sb.append("doAck(");
        sb.append(')');
        // True marks an outgoing call in the log; the rpcReceive path passes false.
        rpcLogCall(true, sb.toString());
      }
      ch.send();
    }
  }
  public void doDeSelect(int idx) {
    Channel ch = rpcChannel();
    synchronized (ch) {
      ch.startMsg(this);
      ch.putByte((byte) 1);
      ch.putInt(idx);
      if (logStream != null) {
        StringBuffer sb = new StringBuffer();
        sb.append("doDeSelect(");
        sb.append(idx);
        sb.append(')');
        rpcLogCall(true, sb.toString());
      }
      ch.send();
    }
  }
  public void doSelect(int idx) {
    Channel ch = rpcChannel();
    synchronized (ch) {
      ch.startMsg(this);
      ch.putByte((byte) 2);
      ch.putInt(idx);
      if (logStream != null) {
        StringBuffer sb = new StringBuffer();
        sb.append("doSelect(");
        sb.append(idx);
        sb.append(')');
        rpcLogCall(true, sb.toString());
      }
      ch.send();
    }
  }
  protected void rpcReceive() {
    Channel ch = rpcChannel();
    // Incoming codes: 0 add, 1 allow multiple, 2 deselect, 3 delete, 4 make visible, 5 replace, 6
    // select, 7 shared selection.
    switch (ch.getByte()) {
    case 0: 
      {
	String item = ch.getString();
	// The item's attached object is decoded between the string and the index, in that wire order.
	DistObject data = ch.getObject();
	int index = ch.getInt();
	// Each case calls this after its last read and before logging and dispatch.
	ch.messageReceived();
	if (logStream != null) {
	  // as doAddItem(String,DistObject,int)
          logAddItem(item, data, index);
	}
	listener.doAddItem(item, data, index);
      }
      break;
    case 1: 
      {
	boolean allowed = ch.getBoolean();
	ch.messageReceived();
	if (logStream != null) {
	  // as doAllowMultiple(boolean)
          logAllowMultiple(allowed);
	}
	listener.doAllowMultiple(allowed);
      }
      break;
    case 2: 
      {
	int i = ch.getInt();
	ch.messageReceived();
	if (logStream != null) {
	  // as doDeSelect(int)
          logDeSelect(i);
	}
	listener.doDeSelect(i);
      }
      break;
    case 3: 
      {
	int i = ch.getInt();
	// The two ints are read in order, so i is the first one on the wire.
	int j = ch.getInt();
	ch.messageReceived();
	if (logStream != null) {
	  // as doDelItems(int,int)
          logDelItems(i, j);
	}
	listener.doDelItems(i, j);
      }
      break;
    case 4: 
      {
	int i = ch.getInt();
	ch.messageReceived();
	if (logStream != null) {
	  // as doMakeVisible(int)
          logMakeVisible(i);
	}
	listener.doMakeVisible(i);
      }
      break;
    case 5: 
      {
	String item = ch.getString();
	DistObject data = ch.getObject();
	int index = ch.getInt();
	ch.messageReceived();
	if (logStream != null) {
	  // as doReplaceItem(String,DistObject,int)
          logReplaceItem(item, data, index);
	}
	listener.doReplaceItem(item, data, index);
      }
      break;
    case 6: 
      {
	int i = ch.getInt();
	ch.messageReceived();
	if (logStream != null) {
	  // as doSelect(int)
          logSelect(i);
	}
	listener.doSelect(i);
      }
      break;
    case 7: 
      {
	// Message 7 has no arguments, so it is acknowledged at once.
	ch.messageReceived();
	if (logStream != null) {
	  // as doSetSharedSel()
          rpcLogCall(false, "doSetSharedSel()");
	}
	listener.doSetSharedSel();
      }
      break;
    default: 
      // Any byte above 7 ends up here.
      throw new IllegalArgumentException(
        "Unknown RPC message index");
    }
  }
  private void logAddItem(String item, DistObject data, int index) {
    StringBuffer sb = new StringBuffer();
    sb.append("doAddItem(");
    // The item text goes through rpcAppendString rather than being appended raw.
    rpcAppendString(sb, item);
    sb.append(", ");
    // The data object appears in the log as its toString form.
    sb.append(data);
    sb.append(", ");
    sb.append(index);
    sb.append(')');
    rpcLogCall(false, sb.toString());
  }
  private void logAllowMultiple(boolean allowed) {
    StringBuffer sb = new StringBuffer();
    sb.append("doAllowMultiple(");
    sb.append(allowed);
    sb.append(')');
    rpcLogCall(false, sb.toString());
  }
  private void logDeSelect(int i) {
    StringBuffer sb = new StringBuffer();
    sb.append("doDeSelect(");
    sb.append(i);
    sb.append(')');
    rpcLogCall(false, sb.toString());
  }
  private void logDelItems(int i, int j) {
    StringBuffer sb = new StringBuffer();
    sb.append("doDelItems(");
    sb.append(i);
    sb.append(", ");
    sb.append(j);
    sb.append(')');
    rpcLogCall(false, sb.toString());
  }
  private void logMakeVisible(int i) {
    StringBuffer sb = new StringBuffer();
    sb.append("doMakeVisible(");
    sb.append(i);
    sb.append(')');
    rpcLogCall(false, sb.toString());
  }
  private void logReplaceItem(String item, DistObject data, int index) {
    StringBuffer sb = new StringBuffer();
    sb.append("doReplaceItem(");
    rpcAppendString(sb, item);
    sb.append(", ");
    sb.append(data);
    sb.append(", ");
    sb.append(index);
    sb.append(')');
    rpcLogCall(false, sb.toString());
  }
  /**
   * Logs a received select with its index.
   */
  private void logSelect(int i) {
    StringBuffer sb = new StringBuffer();
    sb.append("doSelect(");
    sb.append(i);
    sb.append(')');
    rpcLogCall(false, sb.toString());
  }
}
