package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;

/**
* Client-side proxy for the demo (application sharing) slide.  It has no
* messages of its own: the shared screen travels over the lcRecv/lcXmit parts.
*/
public class DemoSlideC extends SlideC {
    public static final String type = "demo";

    public String getType() { return type; }

    protected void rpcStart(Channel channel) throws IOException { 
	new EmptyRpcProxy(this, channel);
    }
}
