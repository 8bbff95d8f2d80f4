/*
 * Stand-in for the SolvoVio server (not part of the client): the server's
 * side of an IntC, one value shared by every client.  Each client gets
 * the value and the editable flag; a client's write is stored and sent
 * to the others.
 */
package solvovio.server;

import java.io.IOException;
import java.util.Vector;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

public class IntS implements Service {

    private long value;
    private boolean editable;
    private Vector clients = new Vector();

    public IntS(long value, boolean editable) {
	this.value = value;
	this.editable = editable;
    }

    public long getValue() {
	return value;
    }

    /** Sets the value and sends it to every client but 'except'. */
    public void set(long v, ServerProxy except) {
	value = v;
	for (int i = clients.size(); --i >= 0; ) {
	    ServerProxy p = (ServerProxy)clients.elementAt(i);
	    if (p != except)
		p.call(0, new Object[] {new Long(v)});		// doSet
	}
    }

    public DistObject open(String protocol) {
	return new Client();
    }

    // LongValueProxy's peer
    class Client extends DOImplementation implements Receiver {
	ServerProxy proxy;

	protected void rpcStart(Channel channel) throws IOException {
	    proxy = new ServerProxy(this, channel,
				    9167786730107077225L, 50980967483264850L);
	    proxy.call(0, new Object[] {new Long(value)});	// doSet
	    proxy.call(1, new Object[] {new Boolean(editable)});	// doSetEditable
	    clients.addElement(proxy);
	}

	protected void rpcEnd(Proxy p) {
	    clients.removeElement(proxy);
	}

	public void received(ServerProxy from, int index, Channel ch) {
	    if (index != 0)
		throw new IllegalArgumentException("Unknown RPC message index");
	    long v = ch.getLong();
	    ch.getInt();			// writes seen since the last one
	    ch.messageReceived();
	    set(v, from);
	}
    }
}
