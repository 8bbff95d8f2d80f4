/*
 * Declares the calls an implementer must accept: an initialize step, a service lookup carrying a
 * protocol, handler key and Channel, and URL requests.
 */
package solvovio.pod;

import solvovio.rpc.Channel;

public interface ConnMgrClient {
    void initialize();
    void lookup(String service, String protocol, long handlerKey, Channel channel);

    void urlGet(int requestId, String url, int maxBytes, boolean readFirstLine);
    void urlShow(String path, String target, boolean withSessionInfo);
}
