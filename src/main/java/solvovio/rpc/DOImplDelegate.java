package solvovio.rpc;

import java.io.IOException;

/**
 * Callbacks of a DOImplementation made for another object, as in
 * new DOImplementation(outer, delegate).
 */
public interface DOImplDelegate {

    void rpcStart(Channel channel) throws IOException;

    void rpcEnd(Proxy proxy);

    DistObject rpcConnect(String name, Proxy proxy);
}
