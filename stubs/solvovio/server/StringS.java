/*
 * Stand-in for the SolvoVio server (not part of the client): the server's
 * side of a StringC, one text shared by every client, with one editor at
 * a time (no transform of concurrent edits).  A client's edit is applied,
 * acknowledged and sent to the others.
 */
package solvovio.server;

import java.io.IOException;
import java.util.Vector;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

public class StringS implements Service {

    private String text;
    private boolean editable;
    private Vector clients = new Vector();

    public StringS(String text, boolean editable) {
	this.text = text;
	this.editable = editable;
    }

    public String getText() {
	return text;
    }

    /** Replaces begin..end (end < 0: all) and sends the edit to every
     * client but 'except'. */
    public void replace(int begin, int end, String chars, ServerProxy except) {
	text = (end < 0) ? chars
	    : text.substring(0, begin) + chars + text.substring(end);
	for (int i = clients.size(); --i >= 0; ) {
	    ServerProxy p = (ServerProxy)clients.elementAt(i);
	    if (p != except)
		p.call(1, new Object[] {new Integer(begin), new Integer(end), chars});
	}
    }

    public DistObject open(String protocol) {
	return new Client();
    }

    // TextEditProxy's peer
    class Client extends DOImplementation implements Receiver {
	ServerProxy proxy;

	protected void rpcStart(Channel channel) throws IOException {
	    proxy = new ServerProxy(this, channel,
				    -2384238245358357815L, 26181816923034577L);
	    proxy.call(1, new Object[] {new Integer(0), new Integer(-1), text});
	    proxy.call(3, new Object[] {new Boolean(editable)});
	    clients.addElement(proxy);
	}

	protected void rpcEnd(Proxy p) {
	    clients.removeElement(proxy);
	}

	public void received(ServerProxy from, int index, Channel ch) {
	    switch (index) {
	    case 0:				// doAck
		ch.messageReceived();
		return;
	    case 1:				// doReceiveLog
		System.out.print(ch.getString());
		ch.messageReceived();
		return;
	    case 2:				// doReplace
		int begin = ch.getInt();
		int end = ch.getInt();
		String chars = ch.getString();
		ch.messageReceived();
		replace(begin, end, chars, from);
		from.call(0, new Object[0]);	// doAck
		return;
	    }
	    throw new IllegalArgumentException("Unknown RPC message index");
	}
    }
}
