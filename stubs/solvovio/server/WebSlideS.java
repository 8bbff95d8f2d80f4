/*
 * Stand-in for the SolvoVio server (not part of the client): a web slide,
 * the peer of WebSlideServerProxy: it only tells the client its URL.
 */
package solvovio.server;

class WebSlideS extends SlideS {

    String url;

    WebSlideS(String url, String name) {
	super("web", name);
	this.url = url;
    }

    SlideS copy() {
	return new WebSlideS(url, name);
    }

    End newEnd(Member m) {
	return new End(this, m, 6069294186468036003L, 67587857920592699L) {
	    void started() {
		call(0, new Object[] {url});			// cSetURL
	    }
	};
    }
}
