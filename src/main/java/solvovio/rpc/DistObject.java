package solvovio.rpc;

/**
 * An object that can be served on a channel.  Its rpc side is the
 * DOImplementation returned by rpcImplementation().
 */
public interface DistObject {

    DOImplementation rpcImplementation();

    void rpcDisconnect();
}
