package solvovio.rpc;

import java.io.IOException;

import solvovio.pod.MsgQueue;

/**
 * The rpc side of a DistObject: the channel it is served on and the
 * callbacks run when that channel starts, ends or is asked for a
 * sub-object.  Subclasses override the callbacks; by default they
 * are handed to the delegate, if any.
 */
public class DOImplementation implements DistObject {

    private DistObject outer;
    private DOImplDelegate delegate;

    /** The channel this object is served on, or null. */
    Channel channel;

    public DOImplementation() {
	outer = this;
    }

    public DOImplementation(DistObject outer) {
	this.outer = outer;
    }

    public DOImplementation(DistObject outer, DOImplDelegate d) {
	this.outer = outer;
	delegate = d;
    }

    public DOImplementation rpcImplementation() {
	return this;
    }

    /** Closes the channel this object is served on. */
    public void rpcDisconnect() {
	Channel c = channel;
	if (c != null)
	    c.close(null);
    }

    public DistObject rpcDistObject() {
	return outer;
    }

    /** The queue that delivers this object's calls, or null while not
     * connected. */
    public MsgQueue msgQueue() {
	Channel c = channel;
	return (c == null) ? null : c.msgQueue();
    }

    // ---- callbacks

    /** A channel was opened to this object: create the proxy. */
    protected void rpcStart(Channel channel) throws IOException {
	if (delegate != null)
	    delegate.rpcStart(channel);
    }

    /** The channel closed; proxy.rpcChannel().closedReason() tells why. */
    protected void rpcEnd(Proxy proxy) {
	if (delegate != null)
	    delegate.rpcEnd(proxy);
    }

    /** The peer asks for the sub-object 'name'; null refuses it. */
    protected DistObject rpcConnect(String name, Proxy requester) {
	return (delegate == null) ? null : delegate.rpcConnect(name, requester);
    }
}
