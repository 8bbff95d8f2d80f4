/*
 * Stand-in for the SolvoVio server (not part of the client): the Q&A
 * message area, the peer of MessageServerProxy.  Posted messages are
 * kept and shown to every member (or to one, for private answers); the
 * flag tells a member that the message is its own.
 */
package solvovio.server;

import java.util.Vector;

import solvovio.rpc.Channel;

class QnAS extends Part {

    Vector history = new Vector();	// {prefix, msg, author, only-to (or null)}

    void post(String prefix, String msg, Member author, Member to) {
	history.addElement(new Object[] {prefix, msg, author, to});
	for (int i = ends.size(); --i >= 0; )
	    show((End)ends.elementAt(i), prefix, msg, author, to);
    }

    void clear() {
	history.removeAllElements();
	callAll(0, new Object[0]);				// cClear
    }

    private void show(End e, String prefix, String msg, Member author, Member to) {
	if (to == null || to == e.member)
	    e.call(1, new Object[] {prefix, msg, new Boolean(author == e.member)});	// cDisplayMessage
    }

    End newEnd(Member m) {
	return new End(this, m, 7368750372101468841L, 10370183646901317L) {
	    void started() {
		for (int i = 0; i < history.size(); i++) {
		    Object[] h = (Object[])history.elementAt(i);
		    show(this, (String)h[0], (String)h[1], (Member)h[2], (Member)h[3]);
		}
	    }

	    // sPostMessage(prefix, msg)
	    public void received(ServerProxy from, int index, Channel ch) {
		if (index != 0)
		    throw new IllegalArgumentException("Unknown RPC message index");
		String prefix = ch.getString();
		String msg = ch.getString();
		ch.messageReceived();
		post(prefix, msg, member, null);
	    }
	};
    }
}
