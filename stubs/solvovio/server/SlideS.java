/*
 * Stand-in for the SolvoVio server (not part of the client): a slide, the
 * server's side of a SlideC of one type.  It is connected for each client
 * as "slide.<type>" under the SlideSetC of the first set holding it, and
 * referred to by sets' slide lists and by displays.
 */
package solvovio.server;

abstract class SlideS extends Part {

    String type;
    String name;

    SlideS(String type, String name) {
	this.type = type;
	this.name = name;
    }

    void clearAnnotations() {
    }

    void clearVotes() {
    }

    /** Saving and reverting its set: keep or bring back its content. */
    void save() {
    }

    void revert() {
    }

    /** A new slide with the same content, for a copy of its set. */
    abstract SlideS copy();
}
