/*
 * Stand-in for the SolvoVio server (not part of the client): a text slide,
 * the peer of TextSlideServerProxy: one shared text that presenters edit;
 * sRevert (and reverting its set) brings back the text last saved with
 * its set.
 */
package solvovio.server;

import solvovio.rpc.Channel;

class TextSlideS extends SlideS {

    TextValue text = new TextValue("");
    String saved = "";

    TextSlideS(String name) {
	super("text", name);
    }

    void save() {
	saved = text.get();
    }

    void revert() {
	text.set(saved);
    }

    SlideS copy() {
	TextSlideS s = new TextSlideS(name);
	s.text.set(text.get());
	s.saved = saved;
	return s;
    }

    End newEnd(Member m) {
	return new End(this, m, 7161519575061247621L, 52739587993991465L) {
	    void started() {
		sub("text", text.view(member.presenter));
	    }

	    public void received(ServerProxy from, int index, Channel ch) {
		if (index != 0)
		    throw new IllegalArgumentException("Unknown RPC message index");
		ch.messageReceived();				// sRevert
		revert();
	    }
	};
    }
}
