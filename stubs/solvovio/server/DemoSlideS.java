/*
 * Stand-in for the SolvoVio server (not part of the client): a demo
 * (application sharing) slide, the peer of EmptyRpcProxy: no messages,
 * the shared screen travels over lcXmit and lcRecv.
 */
package solvovio.server;

class DemoSlideS extends SlideS {

    DemoSlideS(String name) {
	super("demo", name);
    }

    SlideS copy() {
	return new DemoSlideS(name);
    }

    End newEnd(Member m) {
	return new End(this, m, 254538453052586994L, 44194817622331183L) {
	};
    }
}
