/*
 * Forwards slide-server requests over an RPC Channel and hands received callbacks to a
 * SlideShowListener. Each s-method writes a one-byte method index, then its arguments in order,
 * optionally logs the call, and sends. All of this happens inside a block synchronized on the
 * channel. rpcReceive reads an index byte for the other direction, decodes the arguments, and
 * calls the matching c-method on the listener. The two directions number their methods separately:
 * sent calls use 0–20 and received callbacks use 0–3.
 */
package solvovio.apps.annotation;

import java.io.IOException;
import java.io.OutputStream;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

/**
 * RPC proxy for the slide server. Server requests are sent over the channel;
 * client callbacks received from the server are passed to a SlideShowListener.
 */
class SlideServerProxy extends Proxy {
  /**
   * Receives every callback decoded in rpcReceive.
   */
  private SlideShowListener slideServer;

  SlideServerProxy(SlideShowListener slideServer, Channel rpcC)
  throws IOException
  {
    this.slideServer = slideServer;
    // The listener is stored before the channel is started with this proxy. With a null channel
    // nothing is started.
    if (rpcC != null) rpcC.start(this);
  }

  // RPC support methods
  public long rpcProtocolHash() { return 4122648381182735L; }
  /**
   * Only this single peer hash value is accepted; any other peer hash is refused.
   */
  public boolean rpcPeerHashIsOK(long peerHash) {
    return peerHash == 2796359539848563377L;
  }

/**
 * Index 0. The slide set is written before the boolean, and the receiving side must read them in
 * that order.
 */
public void sClearAnnotations(DistObject slideSet, boolean all) {
	Channel rpcC = rpcChannel();
	// Holding the channel's monitor from startMsg to send keeps concurrent calls from mixing their
	// bytes in one message.
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 0); // Method index
		rpcC.putObject(slideSet);
		rpcC.putBoolean(all);
		// The log text is built only when a log stream is set, after the arguments are written and
		// before the message is sent.
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sClearAnnotations(");
			sb.append(slideSet);
			sb.append(", ");
			sb.append(all);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 1; the slide set is the only argument.
 */
public void sClearVotes(DistObject slideSet) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 1); // Method index
		rpcC.putObject(slideSet);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sClearVotes(");
			sb.append(slideSet);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 2. The title string is logged through rpcAppendString rather than appended directly.
 */
public void sCopySet(DistObject original, String newTitle) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 2); // Method index
		rpcC.putObject(original);
		rpcC.putString(newTitle);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sCopySet(");
			sb.append(original);
			sb.append(", ");
			rpcAppendString(sb, newTitle);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 3; carries just the slide.
 */
public void sDeleteSlide(DistObject slide) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 3); // Method index
		rpcC.putObject(slide);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sDeleteSlide(");
			sb.append(slide);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 4; carries just the slide set.
 */
public void sDestroySet(DistObject slideSet) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 4); // Method index
		rpcC.putObject(slideSet);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sDestroySet(");
			sb.append(slideSet);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 5; same layout as sDisplayInPreview apart from the index.
 */
public void sDisplayInConsole(DistObject slide) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 5); // Method index
		rpcC.putObject(slide);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sDisplayInConsole(");
			sb.append(slide);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 6; carries just the slide.
 */
public void sDisplayInPreview(DistObject slide) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 6); // Method index
		rpcC.putObject(slide);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sDisplayInPreview(");
			sb.append(slide);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 7; no arguments follow the index byte.
 */
public void sNewBlankSlide() {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 7); // Method index
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sNewBlankSlide(");
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 8; no arguments.
 */
public void sNewDemoSlide() {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 8); // Method index
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sNewDemoSlide(");
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 9. Unlike the other calls, it finishes with sendCreatingOutput and returns that stream for
 * the caller to write to.
 */
public OutputStream sNewImageSlide() {
	OutputStream streamObj;
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 9); // Method index
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sNewImageSlide(");
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		// The stream is obtained while the channel is still locked, but it is returned after the
		// lock is released.
		streamObj = rpcC.sendCreatingOutput();
	}
	return streamObj;
}

/**
 * Index 10; no arguments.
 */
public void sNewPollSlide() {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 10); // Method index
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sNewPollSlide(");
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 11; writes the title as a string.
 */
public void sNewSet(String title) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 11); // Method index
		rpcC.putString(title);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sNewSet(");
			rpcAppendString(sb, title);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 12; no arguments.
 */
public void sNewTextSlide() {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 12); // Method index
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sNewTextSlide(");
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 13; the URL goes over the wire as a plain string.
 */
public void sNewWebSlide(String urlString) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 13); // Method index
		rpcC.putString(urlString);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sNewWebSlide(");
			rpcAppendString(sb, urlString);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 14. The slide set is written before the new title, in the same order as sCopySet.
 */
public void sRenameSet(DistObject slideSet, String newTitle) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 14); // Method index
		rpcC.putObject(slideSet);
		rpcC.putString(newTitle);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sRenameSet(");
			sb.append(slideSet);
			sb.append(", ");
			rpcAppendString(sb, newTitle);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 15; carries just the slide set.
 */
public void sRequestConsole(DistObject slideSet) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 15); // Method index
		rpcC.putObject(slideSet);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sRequestConsole(");
			sb.append(slideSet);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 16; carries just the slide set.
 */
public void sRequestCycling(DistObject slideSet) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 16); // Method index
		rpcC.putObject(slideSet);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sRequestCycling(");
			sb.append(slideSet);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 17; carries just the slide set.
 */
public void sRequestPreview(DistObject slideSet) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 17); // Method index
		rpcC.putObject(slideSet);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sRequestPreview(");
			sb.append(slideSet);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 18; carries just the slide set.
 */
public void sRevertSet(DistObject slideSet) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 18); // Method index
		rpcC.putObject(slideSet);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sRevertSet(");
			sb.append(slideSet);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 19; no arguments.
 */
public void sReviewSlides() {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 19); // Method index
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sReviewSlides(");
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}

/**
 * Index 20, the highest index sent.
 */
public void sSaveSet(DistObject slideSet) {
	Channel rpcC = rpcChannel();
	synchronized (rpcC) {
		rpcC.startMsg(this);
		rpcC.putByte((byte) 20); // Method index
		rpcC.putObject(slideSet);
		if (logStream != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("sSaveSet(");
			sb.append(slideSet);
			sb.append(')');
			rpcLogCall(true, sb.toString());
		}
		rpcC.send();
	}
}
/**
 * Dispatches on the leading byte: 0 goes to cConsole, 1 to cCycling, 2 to cID with an int, and 3
 * to cPreview. Any other byte throws IllegalArgumentException.
 */
protected void rpcReceive() {
  Channel rpcC = rpcChannel();
  switch(rpcC.getByte()) {
    case 0:
      DistObject slideSet = rpcC.getObject();
      // In every case messageReceived is called after all arguments are read and before logging
      // and dispatch.
      rpcC.messageReceived();
      if (logStream != null) logConsole(slideSet);
      slideServer.cConsole(slideSet);
      return;
    case 1:
      slideSet = rpcC.getObject();
      rpcC.messageReceived();
      if (logStream != null) logCycling(slideSet);
      slideServer.cCycling(slideSet);
      return;
    case 2:
      // Case 2 is the only callback that carries an int instead of an object.
      int theID = rpcC.getInt();
      rpcC.messageReceived();
      if (logStream != null) logID(theID);
      slideServer.cID(theID);
      return;
    case 3:
      slideSet = rpcC.getObject();
      rpcC.messageReceived();
      if (logStream != null) logPreview(slideSet);
      slideServer.cPreview(slideSet);
      return;
    default: throw new IllegalArgumentException("Unknown RPC message index");
  }
}
/**
 * The receive-side log helpers pass false to rpcLogCall, where the sending methods pass true.
 */
private void logConsole(DistObject slideSet) {
  StringBuffer sb = new StringBuffer();
  sb.append("cConsole(");
  sb.append(slideSet);
  sb.append(')');
  rpcLogCall(false, sb.toString());
}
private void logCycling(DistObject slideSet) {
  StringBuffer sb = new StringBuffer();
  sb.append("cCycling(");
  sb.append(slideSet);
  sb.append(')');
  rpcLogCall(false, sb.toString());
}
private void logID(int theID) {
  StringBuffer sb = new StringBuffer();
  sb.append("cID(");
  sb.append(theID);
  sb.append(')');
  rpcLogCall(false, sb.toString());
}
private void logPreview(DistObject slideSet) {
  StringBuffer sb = new StringBuffer();
  sb.append("cPreview(");
  sb.append(slideSet);
  sb.append(')');
  rpcLogCall(false, sb.toString());
}

}
