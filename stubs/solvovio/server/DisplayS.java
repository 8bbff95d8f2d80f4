/*
 * Stand-in for the SolvoVio server (not part of the client): the server's
 * side of a SlideDisplayC: the slide it shows (a SlideS, connected for
 * each client through its set), "slide i of n", the next image slide for
 * the clients to prefetch, the telepointer, and the display's texts.
 * The auditorium's main display is one DisplayS that every client
 * shares; each member's preview display is one of its own.
 */
package solvovio.server;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;

class DisplayS extends Part {

    SlideS slide;
    SlideS next;			// the following slide, if an image
    int index = -1;
    int count;
    boolean pointing;
    int pointX, pointY;

    TextValue setName = new TextValue("");
    TextValue loadSetName = new TextValue("");
    TextValue presenterName;
    TextValue presenterImage = new TextValue("");
    TextValue notes = new TextValue("");
    IntValue annotateColor = new IntValue(0xFF0000);

    DisplayS(TextValue presenterName) {
	this.presenterName = presenterName;
    }

    /** Shows slide s, the index-th of the count slides in set 'set'. */
    void show(SlideS s, SetS set) {
	slide = s;
	index = (set == null || s == null) ? -1 : set.slides.indexOf(s);
	count = (set == null) ? 0 : set.slides.size();
	next = (index >= 0 && index + 1 < count) ? (SlideS)set.slides.elementAt(index + 1) : null;
	if (!(next instanceof ImageSlideS) || ((ImageSlideS)next).url == null)
	    next = null;
	setName.set((set == null) ? "" : set.title);
	syncAll();
    }

    End newEnd(Member m) {
	return new DisplayEnd(m);
    }

    // SlideControlProxy's peer
    class DisplayEnd extends End {
	SlideS shown;
	SlideS prefetched;
	boolean showSent;
	int shownIndex = -2, shownCount;

	DisplayEnd(Member m) {
	    super(DisplayS.this, m, 3553666949704914011L, 35628247776697360L);
	}

	void started() {
	    call(3, new Object[] {"Helvetica-italic-24"});		// cSetParams
	    sub("curShowSetName", setName.view(false));
	    sub("curLoadSetName", loadSetName.view(false));
	    sub("presenterName", presenterName.view(false));
	    sub("presenterImage", presenterImage.view(false));
	    sub("recordingNotes", notes.view(member.presenter));
	    sub("annotateColor", annotateColor.view(member.presenter));
	    if (pointing)
		call(5, new Object[] {new Integer(pointX), new Integer(pointY)});
	    sync();
	}

	void sync() {
	    if (proxy == null)
		return;
	    if (!showSent || shown != slide) {
		DistObject d = null;
		if (slide != null) {
		    d = ref(slide);
		    if (d == null)
			return;			// shown once it is there
		}
		call(4, new Object[] {d});				// cShowSlide
		shown = slide;
		showSent = true;
	    }
	    if (shownIndex != index || shownCount != count) {
		call(2, new Object[] {new Integer(index), new Integer(count),	// cSetInfo
				      new Integer(index), new Integer(count)});
		shownIndex = index;
		shownCount = count;
	    }
	    if (prefetched != next) {
		if (prefetched != null && ref(prefetched) != null)
		    call(0, new Object[] {ref(prefetched)});		// cCancelPrefetch
		prefetched = null;
		if (next != null && ref(next) != null) {
		    call(1, new Object[] {ref(next)});			// cPrefetch
		    prefetched = next;
		}
	    }
	}

	// sTelepoint(x, y) (shorts sent as ints), sTelepointerOff()
	public void received(ServerProxy from, int index, Channel ch) {
	    switch (index) {
	    case 0:
		pointX = ch.getInt();
		pointY = ch.getInt();
		ch.messageReceived();
		pointing = true;
		callAll(5, new Object[] {new Integer(pointX), new Integer(pointY)});	// the pointer's own view too
		return;
	    case 1:
		ch.messageReceived();
		pointing = false;
		callAll(6, new Object[0]);
		return;
	    }
	    throw new IllegalArgumentException("Unknown RPC message index");
	}
    }
}
