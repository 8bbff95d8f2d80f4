/*
 * Stand-in for the SolvoVio server (not part of the client): a part of
 * the shared auditorium state.  Every member that has it connected sees
 * it through an End of its own; the Part keeps the one state they share.
 */
package solvovio.server;

import java.util.Vector;

import solvovio.rpc.Proxy;

abstract class Part {

    /** The connected ends, one per member. */
    Vector ends = new Vector();

    /** A new end of this part for member m. */
    abstract End newEnd(Member m);

    /** Connects this part for m as the sub-object 'name' of the client
     * object that 'parent' talks to. */
    End connect(Member m, Proxy parent, String name) {
	End e = newEnd(m);
	ends.addElement(e);
	m.added(this, e);
	parent.rpcConnect(name, e);
	return e;
    }

    End endFor(Member m) {
	for (int i = 0; i < ends.size(); i++) {
	    End e = (End)ends.elementAt(i);
	    if (e.member == m)
		return e;
	}
	return null;
    }

    /** Sends call 'index' to every end. */
    void callAll(int index, Object[] args) {
	for (int i = ends.size(); --i >= 0; )
	    ((End)ends.elementAt(i)).call(index, args);
    }

    /** Syncs every end. */
    void syncAll() {
	for (int i = ends.size(); --i >= 0; )
	    ((End)ends.elementAt(i)).sync();
    }
}
