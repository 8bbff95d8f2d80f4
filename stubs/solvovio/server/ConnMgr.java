/*
 * Stand-in for the SolvoVio server (not part of the client): the
 * connection manager served on channel 0 of each connection, the peer
 * of the client's ConnMgrServerProxy.  It opens the entities that the
 * client looks up.
 */
package solvovio.server;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;

class ConnMgr extends DOImplementation implements Receiver {

    private Server server;
    ServerProxy client;

    ConnMgr(Server server) {
	this.server = server;
    }

    // the client's ConnMgrClient: initialize, lookup, urlGet, urlShow
    protected void rpcStart(Channel channel) throws IOException {
	client = new ServerProxy(this, channel,
				 7121889993775574870L, 8275963796537089L);
	client.call(0, new Object[0]);		// initialize()
    }

    // the server's side: log, lookup, urlContents
    public void received(ServerProxy from, int index, Channel ch) {
	switch (index) {
	case 0:
	    String text = ch.getString();
	    ch.messageReceived();
	    System.out.println("client log: " + text);
	    return;
	case 1:
	    String name = ch.getString();
	    String protocol = ch.getString();
	    ch.getLong();
	    Channel opened = ch.getChannel();
	    ch.messageReceived();
	    server.lookup(name, protocol, opened);
	    return;
	case 2:
	    ch.getInt();
	    int count = ch.getInt();
	    if (count > 0)
		ch.getBytes(new byte[count], 0, count);
	    ch.getString();
	    ch.messageReceived();
	    return;
	}
	throw new IllegalArgumentException("Unknown RPC message index");
    }
}
