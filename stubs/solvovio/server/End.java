/*
 * Stand-in for the SolvoVio server (not part of the client): one client's
 * end of a shared Part, served on one channel of that client's connection.
 * It is "ready" once the client's stub has announced itself (its HELLO has
 * arrived): the client has then bound and started its object, so later
 * calls that refer to it (putObject) or rely on its state find it there.
 */
package solvovio.server;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

abstract class End extends DOImplementation implements Receiver {

    Part part;
    Member member;
    ServerProxy proxy;
    boolean ready;
    private long own;
    private long peer;

    /** own: the hash the client stub accepts; peer: the client stub's own. */
    End(Part part, Member member, long own, long peer) {
	this.part = part;
	this.member = member;
	this.own = own;
	this.peer = peer;
    }

    protected void rpcStart(Channel channel) throws IOException {
	proxy = new ServerProxy(this, channel, own, peer) {
	    public boolean rpcPeerHashIsOK(long h) {
		boolean ok = super.rpcPeerHashIsOK(h);
		if (ok) {
		    member.aud.later(new Runnable() {
			public void run() {
			    ready = true;
			    member.readyNow(End.this);
			}
		    });
		}
		return ok;
	    }
	};
	started();
    }

    protected void rpcEnd(Proxy p) {
	ready = false;
	if (part != null)
	    part.ends.removeElement(this);
	member.removed(this);
	ended();
    }

    // ---- what a part's end does

    /** The channel is up: send the initial state, connect the sub-parts. */
    void started() {
    }

    /** Brings the client up to date; called when this end or a part it
     * waits for becomes ready on the client. */
    void sync() {
    }

    /** Whether other calls may refer to this end yet (once ready). */
    boolean usable() {
	return true;
    }

    /** The channel has ended. */
    void ended() {
    }

    public void received(ServerProxy from, int index, Channel ch) {
	throw new IllegalArgumentException("Unknown RPC message index");
    }

    // ---- helpers

    /** Sends call 'index' once the channel is up (see ServerProxy.call). */
    void call(int index, Object[] args) {
	if (proxy != null && !proxy.rpcChannel().isClosed())
	    proxy.call(index, args);
    }

    /** Connects a plain service (IntS, StringS, ...) as sub-object 'name'. */
    void sub(String name, Service s) {
	proxy.rpcConnect(name, s.open(null));
    }

    /** Connects p for this end's member as sub-object 'name'; nothing
     * before this end has started (its started() connects what is there). */
    End sub(String name, Part p) {
	if (proxy == null)
	    return null;
	return p.connect(member, proxy, name);
    }

    /** What p is on this end's client, once ready there; else null, and
     * this end is synced again when it is. */
    DistObject ref(Part p) {
	return member.ref(p, this);
    }

    /** Whether this end's member has p connected already. */
    boolean has(Part p) {
	return member.endOf(p) != null;
    }

    /** Closes this end's channel. */
    void close() {
	if (proxy != null)
	    proxy.rpcChannel().close(null);
    }
}
