/*
 * Stand-in for the SolvoVio server (not part of the client): one shared
 * IntC value that some clients may write and the others only read.  It
 * is served through two IntS, a writable one and a read-only one, kept
 * equal; changed() runs after every change, from a client or the server.
 */
package solvovio.server;

class IntValue {

    private IntS rw;
    private IntS ro;

    IntValue(long value) {
	rw = new IntS(value, true) {
	    public void set(long v, ServerProxy except) {
		super.set(v, except);
		if (ro.getValue() != v)
		    ro.set(v, null);
		changed();
	    }
	};
	ro = new IntS(value, false) {
	    public void set(long v, ServerProxy except) {
		super.set(v, except);
		if (rw.getValue() != v)
		    rw.set(v, null);
	    }
	};
    }

    /** The service for a client that may write it, or may only read it. */
    Service view(boolean writer) {
	return writer ? (Service)rw : (Service)ro;
    }

    long get() {
	return rw.getValue();
    }

    void set(long v) {
	if (v != get())
	    rw.set(v, null);
    }

    /** Runs after each change. */
    void changed() {
    }
}
