/*
 * Stand-in for the SolvoVio server (not part of the client): the server's
 * side of a ButtonC, one label and enabled state shared by every client;
 * pressed() runs when a client pushes it.
 */
package solvovio.server;

import solvovio.rpc.Channel;

class ButtonS extends Part {

    String label;
    boolean enabled = true;

    ButtonS(String label) {
	this.label = label;
    }

    /** Runs when member m pushes the button. */
    void pressed(Member m) {
    }

    End newEnd(Member m) {
	return new End(this, m, 7105798765873976662L, 40213561795814737L) {
	    void started() {
		call(1, new Object[] {label});			// doSetLabel
		call(0, new Object[] {new Boolean(enabled)});	// doEnable
	    }

	    public void received(ServerProxy from, int index, Channel ch) {
		if (index != 0)
		    throw new IllegalArgumentException("Unknown RPC message index");
		ch.messageReceived();				// doAction
		pressed(member);
	    }
	};
    }
}
