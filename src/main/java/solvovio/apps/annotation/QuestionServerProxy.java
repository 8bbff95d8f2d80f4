/*
 * Proxy for a remote peer. Each send method writes a one-byte method index and its arguments to
 * the Channel, logs the call if logging is on, and sends it. rpcReceive does the reverse: it reads
 * an index and its arguments, then calls the matching method on the QuestionClient given at
 * construction. rpcProtocolHash reports a fixed value for this side, and rpcPeerHashIsOK checks
 * the value the peer reports.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

class QuestionServerProxy extends Proxy {

  private QuestionClient listener;

  /**
   * listener is set before channel.start so that rpcReceive has a target once the channel is
   * running; with a null channel the proxy is not started here.
   */
  QuestionServerProxy(QuestionClient client, Channel channel) throws IOException
  {
    listener = client;
    if (channel != null) {
        channel.start(this);
    }
  }

  public long rpcProtocolHash() { return 37332823771090869L; }
  public boolean rpcPeerHashIsOK(long peerHash) {
    // Only one exact peer hash passes, and every other value returns false.
    if (peerHash != -3997506603095635576L) return false;
    return true;
  }

  public void sChatWith(DistObject u)
  {
    Channel channel = rpcChannel();
    // Each send method here holds the channel lock from startMsg to send, so two calls on the same
    // channel cannot interleave their bytes.
    synchronized(channel) {
        channel.startMsg(this);
        // Outgoing indexes 0 to 8 follow the alphabetical order of the send methods and must match
        // the peer's dispatcher.
        channel.putByte((byte) 0);
        channel.putObject(u);
        // The log text is built only when logStream is set, and true marks the entry as an
        // outgoing call.
        if (logStream != null) {
	    StringBuffer buf = new StringBuffer();
	    buf.append("sChatWith(");
	    buf.append(u);
	    buf.append(')');
            rpcLogCall(true, buf.toString());
        }
        channel.send();
    }
  }

  public void sGiveFloor()  
  {
    Channel channel = rpcChannel();
    synchronized(channel) {
        channel.startMsg(this);
        channel.putByte((byte) 1);
        if (logStream != null) {
	    StringBuffer buf = new StringBuffer();
	    buf.append("sGiveFloor(");
	    buf.append(')');
            rpcLogCall(true, buf.toString());
        }
        channel.send();
    }
  }

  public void sPost() 
  {
    Channel channel = rpcChannel();
    synchronized(channel) {
        channel.startMsg(this);
        channel.putByte((byte) 2);
        if (logStream != null) {
	    StringBuffer buf = new StringBuffer();
	    buf.append("sPost(");
	    buf.append(')');
            rpcLogCall(true, buf.toString());
        }
        channel.send();
    }
  }

  public void sPostFromFloor(String question)
  {
    Channel channel = rpcChannel();
    synchronized(channel) {
        channel.startMsg(this);
        channel.putByte((byte) 3);
        // Strings are written with putString and logged through rpcAppendString, unlike the
        // objects and booleans.
        channel.putString(question);
        if (logStream != null) {
	    StringBuffer buf = new StringBuffer();
	    buf.append("sPostFromFloor(");
            rpcAppendString(buf, question);
	    buf.append(')');
            rpcLogCall(true, buf.toString());
        }
        channel.send();
    }
  }

  public void sPostPrivately()
  {
    Channel channel = rpcChannel();
    synchronized(channel) {
        channel.startMsg(this);
        channel.putByte((byte) 4);
        if (logStream != null) {
	    StringBuffer buf = new StringBuffer();
	    buf.append("sPostPrivately(");
	    buf.append(')');
            rpcLogCall(true, buf.toString());
        }
        channel.send();
    }
  }

  public void sSetRaised(boolean b)
  {
    Channel channel = rpcChannel();
    synchronized(channel) {
        channel.startMsg(this);
        channel.putByte((byte) 5);
        channel.putBoolean(b);
        if (logStream != null) {
	    StringBuffer buf = new StringBuffer();
	    buf.append("sSetRaised(");
	    buf.append(b);
	    buf.append(')');
            rpcLogCall(true, buf.toString());
        }
        channel.send();
    }
  }

  public void sSetSelected(boolean b)
  {
    Channel channel = rpcChannel();
    synchronized(channel) {
        channel.startMsg(this);
        channel.putByte((byte) 6);
        channel.putBoolean(b);
        if (logStream != null) {
	    StringBuffer buf = new StringBuffer();
	    buf.append("sSetSelected(");
	    buf.append(b);
	    buf.append(')');
            rpcLogCall(true, buf.toString());
        }
        channel.send();
    }
  }

  public void sStopChatWith(DistObject u)
  {
    Channel channel = rpcChannel();
    synchronized(channel) {
        channel.startMsg(this);
        channel.putByte((byte) 7);
        channel.putObject(u);
        if (logStream != null) {
	    StringBuffer buf = new StringBuffer();
	    buf.append("sStopChatWith(");
	    buf.append(u);
	    buf.append(')');
            rpcLogCall(true, buf.toString());
        }
        channel.send();
    }
  }

  public void sTakeFloor(boolean b)
  {
    Channel channel = rpcChannel();
    synchronized(channel) {
        channel.startMsg(this);
        channel.putByte((byte) 8);
        channel.putBoolean(b);
        if (logStream != null) {
	    StringBuffer buf = new StringBuffer();
	    buf.append("sTakeFloor(");
	    buf.append(b);
	    buf.append(')');
            rpcLogCall(true, buf.toString());
        }
        channel.send();
    }
  }

  // logs a received cOpenChat message
  private void logOpenChat(DistObject u)
  {
    // Passing false marks this entry as a received call.
    StringBuffer buf = new StringBuffer();
    buf.append("cOpenChat(");
    buf.append(u);
    buf.append(')');
    rpcLogCall(false, buf.toString());
  }


  // logs a received cSetInfo message
  private void logSetInfo(DistObject owner, DistObject floorGroup, DistObject qna)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("cSetInfo(");
    buf.append(owner);
    buf.append(", ");
    buf.append(floorGroup);
    buf.append(", ");
    buf.append(qna);
    buf.append(')');
    rpcLogCall(false, buf.toString());
  }


  protected void rpcReceive()
  {
    Channel channel = rpcChannel();
    // Arguments are read in the order the sender wrote them. messageReceived runs after the last
    // read and before the listener is called.
    switch (channel.getByte()) {

      case 0: {
        DistObject u = channel.getObject();
        channel.messageReceived();
        if (logStream != null) {
            logOpenChat(u);
        }
        listener.cOpenChat(u);
        return;
      }

      case 1: {
        DistObject owner = channel.getObject();
        DistObject floorGroup = channel.getObject();
        DistObject qna = channel.getObject();
        channel.messageReceived();
        if (logStream != null) {
            logSetInfo(owner, floorGroup, qna);
        }
        listener.cSetInfo(owner, floorGroup, qna);
        return;
      }

    }
    // Reached only when the index byte matches no case, after that byte has already been consumed.
    throw new IllegalArgumentException("Unknown RPC message index");
  }
}
