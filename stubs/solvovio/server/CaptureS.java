/*
 * Stand-in for the SolvoVio server (not part of the client): the shared
 * screen.  Each member's lcRecv is a peer of CaptureProxy (with its parts
 * "active" and "sender"); a presenter's or participant's lcXmit is a peer
 * of CaptureRpcProxy (with its own part "sending").  Setting "sending"
 * makes that member the sender; its frames go to every other member's
 * receiver, and the sender is given credit as it sends.  The screen's
 * latest blocks are kept for a receiver that connects while it is shared.
 */
package solvovio.server;

import java.util.Enumeration;
import java.util.Hashtable;

import solvovio.rpc.Channel;

class CaptureS extends Part {

    static final int BLOCK_CREDIT = 20;
    static final int MOUSE_CREDIT = 2;

    IntValue active = new IntValue(0);
    TextValue sender = new TextValue("");
    Member sending;
    IntS sendingFlag;			// the sender's "sending"
    Object[] colorMap;			// the last cColorMap arguments
    Object[] frame;			// the last cBeginFrame arguments
    Hashtable blocks = new Hashtable();	// "x y" -> {cColorMap, cBlock arguments}

    /** m starts (on) or stops sending, through its "sending" flag. */
    void sending(Member m, IntS flag, boolean on) {
	if (on && sending != m) {
	    if (sendingFlag != null)
		sendingFlag.set(0, null);
	    sending = m;
	    sendingFlag = flag;
	    colorMap = null;
	    active.set(1);
	    sender.set(m.name);
	} else if (!on && sending == m) {
	    sending = null;
	    sendingFlag = null;
	    frame = null;
	    blocks.clear();
	    active.set(0);
	    sender.set("");
	    relay(5, new Object[] {new Integer(0), new Integer(-1), new Integer(-1)});	// no pointer
	    relay(2, new Object[0]);				// cClearImage
	    for (int i = ends.size(); --i >= 0; )
		((RecvEnd)ends.elementAt(i)).inFrame = false;
	}
    }

    /** Sends a call to every receiver but the sender's own. */
    void relay(int index, Object[] args) {
	for (int i = ends.size(); --i >= 0; ) {
	    RecvEnd e = (RecvEnd)ends.elementAt(i);
	    if (e.member == sending)
		continue;
	    if (index == 0)				// cBeginFrame
		e.inFrame = true;
	    if (index == 1 && !e.inFrame)		// cBlock needs a frame
		continue;
	    e.call(index, args);
	}
    }

    End newEnd(Member m) {
	return new RecvEnd(m);
    }

    // CaptureProxy's peer (lcRecv)
    class RecvEnd extends End {
	boolean inFrame;

	RecvEnd(Member m) {
	    super(CaptureS.this, m, -5962133257386064791L, 51253356915238136L);
	}

	void started() {
	    sub("active", active.view(false));
	    sub("sender", sender.view(false));
	    if (frame != null) {				// the screen so far
		call(0, frame);
		for (Enumeration e = blocks.elements(); e.hasMoreElements(); ) {
		    Object[] b = (Object[])e.nextElement();
		    if (b[0] != null)
			call(3, (Object[])b[0]);
		    call(1, (Object[])b[1]);
		}
		call(4, new Object[0]);
		inFrame = true;
	    }
	    if (colorMap != null)
		call(3, colorMap);
	}

	// sAckBlock(credit), sAckMouse(credit), sFrameTime(millis)
	public void received(ServerProxy from, int index, Channel ch) {
	    switch (index) {
	    case 0:
	    case 1:
		ch.getInt();
		ch.messageReceived();
		return;
	    case 2:
		ch.getLong();
		ch.messageReceived();
		return;
	    }
	    throw new IllegalArgumentException("Unknown RPC message index");
	}
    }

    /** A member's transmitter, the peer of CaptureRpcProxy. */
    Part transmitter() {
	return new Part() {
	    End newEnd(Member m) {
		return new XmitEnd(this, m);
	    }
	};
    }

    class XmitEnd extends End {
	IntS flag;

	XmitEnd(Part p, Member m) {
	    super(p, m, 3623850426901963634L, 9021029178964976L);
	}

	void started() {
	    flag = new IntS(0, true) {
		public void set(long v, ServerProxy except) {
		    super.set(v, except);
		    sending(member, this, v != 0);
		}
	    };
	    sub("sending", flag);
	    call(0, new Object[] {new Integer(BLOCK_CREDIT)});	// cAckBlock
	    call(1, new Object[] {new Integer(MOUSE_CREDIT)});	// cAckMouse
	}

	void ended() {
	    sending(member, flag, false);
	}

	public void received(ServerProxy from, int index, Channel ch) {
	    switch (index) {
	    case 0:					// sBeginFrame(w, h, blockW, blockH)
		Object[] a = ints(ch, 4);
		ch.messageReceived();
		if (sending == member) {
		    if (frame != null && !(frame[2].equals(a[2]) && frame[3].equals(a[3])))
			blocks.clear();				// another tiling
		    frame = a;
		    relay(0, a);
		}
		return;
	    case 1:					// sBlock(seq, x, y, w, h, bytes)
		a = ints(ch, 5);
		int n = ch.getInt();
		byte[] b = new byte[Math.max(n, 0)];
		ch.getBytes(b, 0, b.length);
		ch.messageReceived();
		int seq = ((Integer)a[0]).intValue();
		call(0, new Object[] {new Integer(seq + 1 + BLOCK_CREDIT)});	// cAckBlock
		if (sending == member) {
		    Object[] block = new Object[] {a[0], a[1], a[2], a[3], a[4], b};
		    blocks.put(a[1] + " " + a[2], new Object[] {colorMap, block});
		    relay(1, block);
		}
		return;
	    case 2:					// sColorMap(count, bytes)
		int count = ch.getInt();
		n = ch.getInt();
		b = new byte[Math.max(n, 0)];
		ch.getBytes(b, 0, b.length);
		ch.messageReceived();
		if (sending == member) {
		    colorMap = new Object[] {new Integer(count), b};
		    relay(3, colorMap);
		}
		return;
	    case 3:					// sEndFrame()
		ch.messageReceived();
		if (sending == member)
		    relay(4, new Object[0]);
		return;
	    case 4:					// sMousePos(seq, x, y)
		a = ints(ch, 3);
		ch.messageReceived();
		seq = ((Integer)a[0]).intValue();
		call(1, new Object[] {new Integer(seq + 1 + MOUSE_CREDIT)});	// cAckMouse
		if (sending == member)
		    relay(5, a);
		return;
	    }
	    throw new IllegalArgumentException("Unknown RPC message index");
	}

	private Object[] ints(Channel ch, int n) {
	    Object[] a = new Object[n];
	    for (int i = 0; i < n; i++)
		a[i] = new Integer(ch.getInt());
	    return a;
	}
    }
}
