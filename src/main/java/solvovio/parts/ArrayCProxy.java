/*
 * Decodes array messages arriving on a Channel and passes them to an ArraySink. The first byte
 * selects the message: 0 carries one whole int array, and 1 carries an index array followed by a
 * value array. Each array is read as a length and then that many ints, and a negative length
 * decodes to null. Once all fields are read, the channel is told the message was received, the
 * call is logged if logging is on, and only then is the sink invoked.
 */
package solvovio.parts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

// RPC proxy: dispatches received array messages to its target.
class ArrayCProxy extends Proxy {
  /**
   * Receives every decoded call; set once in the constructor.
   */
  private ArraySink target;
  
  ArrayCProxy (ArraySink clientImpl, Channel channel)
      throws IOException {
    target = clientImpl;
    // With a null channel the proxy is built but never registered to receive.
    if (channel != null) { channel.start(this); }
  }
  public long rpcProtocolHash() {
    return 68496576717801443L;
  }
  public boolean rpcPeerHashIsOK(long theHash) {
    // Any peer hash other than this one constant is refused.
    if (theHash != 4323568321996320140L) return false;
    return true;
  }
  protected void rpcReceive() {
    Channel ch = rpcChannel();
    switch (ch.getByte()) {
    case 0: 
      {
	int[] a;
        int n = ch.getInt();
	// A negative length is how a null array travels.
	if (n < 0) {
	  a = null;
	} else {
	  // The length goes through rpcCheckArrayLength before any allocation.
	  a = new int[ rpcCheckArrayLength(n) ];
	  for (int i = 0; i < n; i++) {
	      a[i] = ch.getInt();
	    }
	}
	// Called after every field is read and before the target runs.
	ch.messageReceived();
	if (logStream != null) {
	  // as doSetArray(int[])
          logSetArray(a);
	}
	target.doSetArray(a);
      }
      break;
    case 1: 
      {
	int[] indices;
        int n = ch.getInt();
	if (n < 0) {
	  indices = null;
	} else {
	  indices = new int[ rpcCheckArrayLength(n) ];
	  for (int i = 0; i < n; i++) {
	      indices[i] = ch.getInt();
	    }
	}
	int[] values;
        // The value array reuses n for its own length, read after all the indices.
        n = ch.getInt();
	if (n < 0) {
	  values = null;
	} else {
	  values = new int[ rpcCheckArrayLength(n) ];
	  for (int i = 0; i < n; i++) {
	      values[i] = ch.getInt();
	    }
	}
	ch.messageReceived();
	if (logStream != null) {
	  // as doSetValues(int[],int[])
          logSetValues(indices, values);
	}
	target.doSetValues(indices, values);
      }
      break;
    // Any first byte other than 0 or 1 ends up here.
    default: 
      throw new IllegalArgumentException(
        "Unknown RPC message index");
    }
  }
  private void logSetArray(int[] a) {
    StringBuffer buf = new StringBuffer();
    buf.append("doSetArray(");

    if (a == null) {
      buf.append("null");

    } else if (logArrayDepth >= 1) {
      // Shows at most logArrayLength elements; with a limit of 3, {1, 2, 3, 4, 5} logs as {1, 2,
      // 3...2}.
      final int dumpLen = Math.min(logArrayLength, a.length);
      buf.append('{');
      for (int i=0; i < dumpLen; i++) {
        if (i > 0) {
          buf.append(", ");
        }
        buf.append(a[i]);
      }
      if (dumpLen != a.length) {
        buf.append("...");
        buf.append(a.length - dumpLen);
      }
      buf.append('}');

    } else {
      // Below depth 1 only a placeholder is logged, never the elements.
      buf.append("{...}");

    }
    buf.append(')');
    // False is the flag used for received calls; the send methods in ListCProxy pass true.
    rpcLogCall(false, buf.toString());
  }
  private void logSetValues(int[] a, int[] b) {
    StringBuffer buf = new StringBuffer();
    buf.append("doSetValues(");

    if (a == null) {
      buf.append("null");

    } else if (logArrayDepth >= 1) {
      final int dumpLen = Math.min(logArrayLength, a.length);
      buf.append('{');
      for (int i=0; i < dumpLen; i++) {
        if (i > 0) {
          buf.append(", ");
        }
        buf.append(a[i]);
      }
      if (dumpLen != a.length) {
        buf.append("...");
        buf.append(a.length - dumpLen);
      }
      buf.append('}');

    } else {
      buf.append("{...}");

    }
    buf.append(", ");

    if (b == null) {
      buf.append("null");

    } else if (logArrayDepth >= 1) {
      final int dumpLen = Math.min(logArrayLength, b.length);
      buf.append('{');
      for (int i=0; i < dumpLen; i++) {
        if (i > 0) {
          buf.append(", ");
        }
        buf.append(b[i]);
      }
      if (dumpLen != b.length) {
        buf.append("...");
        buf.append(b.length - dumpLen);
      }
      buf.append('}');

    } else {
      buf.append("{...}");

    }
    buf.append(')');
    rpcLogCall(false, buf.toString());
  }
}
