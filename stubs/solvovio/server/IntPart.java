/*
 * Stand-in for the SolvoVio server (not part of the client): the server's
 * side of an IntC as a Part, for a value that others must know to be on
 * the client (End readiness) before they rely on it, as a poll needs its
 * client's pollChoice writable before cSetChoices writes it.  The value is
 * shared by the part's ends; writable() says who may write it.
 */
package solvovio.server;

import solvovio.rpc.Channel;

class IntPart extends Part {

    long value;

    IntPart(long value) {
	this.value = value;
    }

    boolean writable(Member m) {
	return true;
    }

    /** Runs after a client wrote a new value. */
    void changed(Member by) {
    }

    End newEnd(Member m) {
	// LongValueProxy's peer
	return new End(this, m, 9167786730107077225L, 50980967483264850L) {
	    void started() {
		call(0, new Object[] {new Long(value)});			// doSet
		call(1, new Object[] {new Boolean(writable(member))});	// doSetEditable
	    }

	    // doSet(value, writes seen since the last one)
	    public void received(ServerProxy from, int index, Channel ch) {
		if (index != 0)
		    throw new IllegalArgumentException("Unknown RPC message index");
		long v = ch.getLong();
		ch.getInt();
		ch.messageReceived();
		if (!writable(member))
		    return;
		value = v;
		for (int i = ends.size(); --i >= 0; ) {
		    End e = (End)ends.elementAt(i);
		    if (e != this)
			e.call(0, new Object[] {new Long(v)});
		}
		changed(member);
	    }
	};
    }
}
