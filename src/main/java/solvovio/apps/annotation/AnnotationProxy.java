/*
 * Connects an RPC channel to an ImageSlideClient. Each incoming message is decoded by a one-byte
 * index into one of five calls on the target: cAddAnnotation, cClearAnnotations,
 * cRemoveAnnotation, cReplaceAnnotation or cSetURL. sClearAnnotations encodes the one outgoing
 * call. When logStream is set, each call is also formatted and recorded through rpcLogCall.
 * Outgoing messages are built and sent while holding the channel's lock.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

class AnnotationProxy extends Proxy {

  // Creates a new proxy, optionally starting a shared channel.

  AnnotationProxy(ImageSlideClient target, Channel channel)
       throws IOException {
    this.target = target;
    // target is assigned before this line, so it is already set when the channel is given this
    // proxy. A null channel skips start altogether.
    if (channel != null) channel.start(this);
  }

  // Called to determine object protocol match.

  public boolean rpcPeerHashIsOK(long hash) {
    // The peer is accepted only when its hash equals this one fixed constant; any other value
    // rejects the match.
    if (hash == 143328028601420453L) return true;
    return false;
  }

  // Returns the protocol hash for this object.

  public long rpcProtocolHash() {
    // A fixed value reported as this side's protocol hash; it differs from the peer hash accepted
    // above.
    return 41867437500586176L;
  }

  // Called to invoke interface methods by messages.

  protected void rpcReceive() {
    Channel c = rpcChannel();
    // The first byte selects the operation, 0 through 4. The arguments follow in the order they
    // are read here, so this read order must match the sender's write order.
    switch (c.getByte()) {
	case 0:
	    {
		int index = c.getInt();
		int uid = c.getInt();
		int gen = c.getInt();
		byte [] data; {
		    // An array arrives as an int length followed by the bytes. A negative length decodes
		    // as null and zero gives an empty array; rpcCheckArrayLength vets the length before
		    // anything is allocated.
		    int n = c.getInt();
		    if (n < 0) data = null;
		    else {
			data = new byte[rpcCheckArrayLength(n)];
			c.getBytes( data, 0, n);
		    }
		};
		// In every case, messageReceived is called after all arguments are read and before logging
		// or dispatching to the target.
		c.messageReceived();
            if (logStream != null) logAddAnnotation(index, uid, gen, data);
		target.cAddAnnotation(index, uid, gen, data);
		break;
            }
	case 1:
	    {
		c.messageReceived();
            if (logStream != null) rpcLogCall(false, "cClearAnnotations()");
		target.cClearAnnotations();
		break;
            }
	case 2:
	    {
		int index = c.getInt();
		c.messageReceived();
            if (logStream != null) logRemoveAnnotation(index);
		target.cRemoveAnnotation(index);
		break;
            }
	case 3:
	    {
		int index = c.getInt();
		int uid = c.getInt();
		int gen = c.getInt();
		byte [] data; {
		    int n = c.getInt();
		    if (n < 0) data = null;
		    else {
			data = new byte[rpcCheckArrayLength(n)];
			c.getBytes( data, 0, n);
		    }
		};
		c.messageReceived();
            if (logStream != null) logReplaceAnnotation(index, uid, gen, data);
		target.cReplaceAnnotation(index, uid, gen, data);
		break;
            }
	case 4:
	    {
		String url = c.getString();
		c.messageReceived();
            if (logStream != null) logSetURL(url);
		target.cSetURL(url);
		break;
            }
	default:
	    // Any index outside 0..4 ends the receive with an exception instead of being skipped.
	    throw new IllegalArgumentException( "Unknown RPC message index");
    }
  }

  // Interface operation message.

  public void sClearAnnotations() {
    Channel c = rpcChannel();
    // Holding the channel lock keeps startMsg, the index byte and send together, so concurrent
    // senders cannot interleave their messages.
    synchronized(c) {
	c.startMsg( this);
	// Outgoing index 0 means sClearAnnotations; it is independent of incoming index 0, which is
	// cAddAnnotation.
	c.putByte( ( byte) 0);
if (logStream != null) {
StringBuffer out = new StringBuffer();
out.append("sClearAnnotations(");
out.append(')');
rpcLogCall(true, out.toString());
}
	c.send();
    }
  }

  // Logging of received interface calls.

  private void logAddAnnotation(int index, int uid, int gen, byte [] data) {
    StringBuffer out = new StringBuffer();
    out.append("cAddAnnotation(");
    out.append( index);
    out.append(", ");
    out.append( uid);
    out.append(", ");
    out.append( gen);
    out.append(", ");
    if (data == null)
	out.append("null");
    else {
	// When logArrayDepth is below 1, the byte contents are shown only as [...]; a null array is
	// still logged as null.
	if (logArrayDepth < 1)
	    { out.append("[...]"); }
	else {
	    rpcAppendByteArray( out, data, 0, data.length);
	}
    }
    out.append(')');
    rpcLogCall(false, out.toString());
  }

  private void logRemoveAnnotation(int index) {
    StringBuffer out = new StringBuffer();
    out.append("cRemoveAnnotation(");
    out.append( index);
    out.append(')');
    rpcLogCall(false, out.toString());
  }

  private void logReplaceAnnotation(int index, int uid, int gen, byte [] data) {
    StringBuffer out = new StringBuffer();
    out.append("cReplaceAnnotation(");
    out.append( index);
    out.append(", ");
    out.append( uid);
    out.append(", ");
    out.append( gen);
    out.append(", ");
    if (data == null)
	out.append("null");
    else {
	if (logArrayDepth < 1)
	    { out.append("[...]"); }
	else {
	    rpcAppendByteArray( out, data, 0, data.length);
	}
    }
    out.append(')');
    rpcLogCall(false, out.toString());
  }

  private void logSetURL(String url) {
    StringBuffer out = new StringBuffer();
    out.append("cSetURL(");
    rpcAppendString( out, url);
    out.append(')');
    rpcLogCall(false, out.toString());
  }


  /**
   * Receives every decoded call; it is set only in the constructor.
   */
  private ImageSlideClient target;	/* Delivery target object */
}
