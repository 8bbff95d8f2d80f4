/*
 * Stand-in for the SolvoVio server (not part of the client): the slide
 * manager, the peer of SlideServerProxy.  It keeps the slide sets (each
 * connected for every client, with their slides), the console set and
 * the auditorium's main display, and the cycling slide show; each member
 * has a preview display and preview set of its own.  New slides go into
 * the console set (a new one if there is none) and are shown to everyone.
 */
package solvovio.server;

import java.io.IOException;
import java.util.Vector;

import solvovio.pod.Msg;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.Proxy;

class SlideManagerS extends Part {

    Auditorium aud;
    Vector sets = new Vector();
    ListS setList = new ListS();
    IntValue cycleSecs = new IntValue(30);
    SetS console;
    SetS cycling;
    private Msg cycleMsg;
    private int slideCount;
    private static int uploads;

    SlideManagerS(Auditorium aud) {
	this.aud = aud;
    }

    // ---- sets

    SetS newSet(String title) {
	SetS s = new SetS(title);
	sets.addElement(s);
	for (int i = ends.size(); --i >= 0; )
	    ((End)ends.elementAt(i)).sub("slideSet", s);
	setList.add(s, title, s);
	return s;
    }

    void destroySet(SetS s) {
	sets.removeElement(s);
	setList.remove(s);
	if (cycling == s)
	    cycle(null);
	if (console == s) {
	    console = null;
	    aud.display.show(null, null);
	}
	for (int i = ends.size(); --i >= 0; ) {
	    ManagerEnd e = (ManagerEnd)ends.elementAt(i);
	    if (e.previewSet == s)
		e.preview(null, null);
	}
	syncAll();
    }

    SetS setOf(SlideS slide) {
	if (console != null && console.slides.contains(slide))
	    return console;
	for (int i = 0; i < sets.size(); i++) {
	    SetS s = (SetS)sets.elementAt(i);
	    if (s.slides.contains(slide))
		return s;
	}
	return null;
    }

    void showConsole(SetS set, SlideS slide) {
	if (set != console) {
	    console = set;
	    syncAll();
	}
	if (set != null && slide != null && !set.slides.contains(slide))
	    slide = null;
	if (slide == null && set != null && set.slides.size() > 0)
	    slide = (SlideS)set.slides.elementAt(0);
	aud.display.show(slide, set);
    }

    // ---- slides

    /** Adds a new slide to the console set and shows it to everyone. */
    void addSlide(SlideS s) {
	if (console == null)
	    showConsole(newSet("Slides " + (sets.size() + 1)), null);
	console.add(s);
	showConsole(console, s);
	previewAgain();
    }

    String slideName(String kind) {
	return kind + " " + (++slideCount);
    }

    void deleteSlide(SlideS s) {
	for (int i = 0; i < sets.size(); i++)
	    ((SetS)sets.elementAt(i)).remove(s);
	// shown again, as the slide's place or the count changed
	showConsole(console, (aud.display.slide == s) ? null : aud.display.slide);
	previewAgain();
    }

    /** Shows each preview again, as its set's slides changed. */
    void previewAgain() {
	for (int i = ends.size(); --i >= 0; ) {
	    ManagerEnd e = (ManagerEnd)ends.elementAt(i);
	    if (e.previewSet != null)
		e.preview(e.previewSet, e.display.slide);
	}
    }

    // ---- the slide show: the console steps through the cycling set

    void cycle(SetS set) {
	cycling = set;
	aud.recorder.cycling.set((set != null) ? 1 : 0);
	if (cycleMsg != null)
	    cycleMsg.cancel();
	cycleMsg = null;
	if (set != null) {
	    showConsole(set, aud.display.slide);
	    cycleMsg = new Msg(aud.server.queue) {
		public void deliver() {
		    if (cycleMsg != this || cycling == null)
			return;
		    Vector v = cycling.slides;
		    if (v.size() > 0) {
			int i = (v.indexOf(aud.display.slide) + 1) % v.size();
			showConsole(cycling, (SlideS)v.elementAt(i));
		    }
		    enqueueAfter(1000L * Math.max(cycleSecs.get(), 1));
		}
	    };
	    cycleMsg.enqueueAfter(1000L * Math.max(cycleSecs.get(), 1));
	}
	syncAll();
    }

    End newEnd(Member m) {
	return new ManagerEnd(m);
    }

    class ManagerEnd extends End {
	DisplayS display;
	SetS previewSet;
	private SetS shownConsole, shownPreview, shownCycling;

	ManagerEnd(Member m) {
	    super(SlideManagerS.this, m, 2796359539848563377L, 4122648381182735L);
	    display = new DisplayS(aud.presenterName);
	}

	void started() {
	    sub("preview", display);
	    for (int i = 0; i < sets.size(); i++)
		sub("slideSet", (SetS)sets.elementAt(i));
	    sub("slideSetList", setList);
	    sub("cycleSecs", cycleSecs.view(member.presenter));
	}

	void preview(SetS set, SlideS slide) {
	    previewSet = set;
	    if (set != null && !set.slides.contains(slide))
		slide = null;
	    if (slide == null && set != null && set.slides.size() > 0)
		slide = (SlideS)set.slides.elementAt(0);
	    display.show(slide, set);
	    display.loadSetName.set((set == null) ? "" : set.title);
	    sync();
	}

	// cConsole, cPreview, cCycling, each once its set is there
	void sync() {
	    if (proxy == null)
		return;
	    if (shownConsole != console && (console == null || ref(console) != null)) {
		call(0, new Object[] {(console == null) ? null : ref(console)});	// cConsole
		shownConsole = console;
	    }
	    if (shownPreview != previewSet && (previewSet == null || ref(previewSet) != null)) {
		call(3, new Object[] {(previewSet == null) ? null : ref(previewSet)});	// cPreview
		shownPreview = previewSet;
	    }
	    if (shownCycling != cycling && (cycling == null || ref(cycling) != null)) {
		call(1, new Object[] {(cycling == null) ? null : ref(cycling)});	// cCycling
		shownCycling = cycling;
	    }
	}

	public void received(ServerProxy from, int index, Channel ch) {
	    switch (index) {
	    case 0:					// sClearAnnotations(set, all)
		SetS set = set(ch);
		boolean all = ch.getBoolean();
		ch.messageReceived();
		if (set != null)
		    set.clearAnnotations(all);
		return;
	    case 1:					// sClearVotes(set)
		set = set(ch);
		ch.messageReceived();
		if (set != null)
		    set.clearVotes();
		return;
	    case 2:					// sCopySet(set, title)
		set = set(ch);
		String title = ch.getString();
		ch.messageReceived();
		if (set != null) {
		    SetS copy = newSet(title);
		    for (int i = 0; i < set.slides.size(); i++)
			copy.add(((SlideS)set.slides.elementAt(i)).copy());
		}
		return;
	    case 3:					// sDeleteSlide(slide)
		SlideS slide = slide(ch);
		ch.messageReceived();
		if (slide != null)
		    deleteSlide(slide);
		return;
	    case 4:					// sDestroySet(set)
		set = set(ch);
		ch.messageReceived();
		if (set != null)
		    destroySet(set);
		return;
	    case 5:					// sDisplayInConsole(slide)
		slide = slide(ch);
		ch.messageReceived();
		if (slide != null)
		    showConsole(setOf(slide), slide);
		return;
	    case 6:					// sDisplayInPreview(slide)
		slide = slide(ch);
		ch.messageReceived();
		if (slide != null)
		    preview((previewSet != null && previewSet.slides.contains(slide))
			    ? previewSet : setOf(slide), slide);
		return;
	    case 7:					// sNewBlankSlide
		ch.messageReceived();
		addSlide(new ImageSlideS(null, slideName("Whiteboard")));
		return;
	    case 8:					// sNewDemoSlide
		ch.messageReceived();
		addSlide(new DemoSlideS(slideName("Demo")));
		return;
	    case 9:					// sNewImageSlide: a stream of the image
		Channel stream = ch.getChannel();
		ch.messageReceived();
		stream.start(aud.server.queue, new Upload(), true, 0L, true);
		return;
	    case 10:					// sNewPollSlide
		ch.messageReceived();
		addSlide(new PollSlideS(slideName("Poll")));
		return;
	    case 11:					// sNewSet(title)
		title = ch.getString();
		ch.messageReceived();
		set = newSet(title);
		if (console == null)
		    showConsole(set, null);
		preview(set, null);
		return;
	    case 12:					// sNewTextSlide
		ch.messageReceived();
		addSlide(new TextSlideS(slideName("Text")));
		return;
	    case 13:					// sNewWebSlide(url)
		String url = ch.getString();
		ch.messageReceived();
		addSlide(new WebSlideS(url, slideName("Web")));
		return;
	    case 14:					// sRenameSet(set, title)
		set = set(ch);
		title = ch.getString();
		ch.messageReceived();
		if (set != null) {
		    set.rename(title);
		    setList.relabel(set, title);
		    showConsole(console, aud.display.slide);	// the displays' set names
		    previewAgain();
		}
		return;
	    case 15:					// sRequestConsole(set)
		set = set(ch);
		ch.messageReceived();
		if (set != null)
		    showConsole(set, null);
		return;
	    case 16:					// sRequestCycling(set or null)
		set = set(ch);
		ch.messageReceived();
		cycle(set);
		return;
	    case 17:					// sRequestPreview(set)
		set = set(ch);
		ch.messageReceived();
		if (set != null)
		    preview(set, null);
		return;
	    case 18:					// sRevertSet(set)
		set = set(ch);
		ch.messageReceived();
		if (set != null) {
		    set.revert();
		    showConsole(console, aud.display.slide);
		    previewAgain();
		}
		return;
	    case 19:					// sReviewSlides: preview what the audience sees
		ch.messageReceived();
		preview(console, aud.display.slide);
		return;
	    case 20:					// sSaveSet(set)
		set = set(ch);
		ch.messageReceived();
		if (set != null)
		    set.save();
		return;
	    }
	    throw new IllegalArgumentException("Unknown RPC message index");
	}

	private SetS set(Channel ch) {
	    Object o = ch.getObject();
	    return (o instanceof End && ((End)o).part instanceof SetS)
		? (SetS)((End)o).part : null;
	}

	private SlideS slide(Channel ch) {
	    Object o = ch.getObject();
	    return (o instanceof End && ((End)o).part instanceof SlideS)
		? (SlideS)((End)o).part : null;
	}

	// the image bytes of sNewImageSlide, written to a file whose URL the
	// slide gets (client and server share this machine)
	class Upload extends DOImplementation {
	    java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();

	    protected void rpcStart(Channel channel) throws IOException {
		channel.start(new Proxy() {
		    protected void rpcReceive() {
			Channel c = rpcChannel();
			try {
			    for (;;)
				data.write(c.getByte());
			} catch (IllegalArgumentException end) {
			}			// the whole message is read
		    }
		});
	    }

	    protected void rpcEnd(Proxy p) {
		byte[] b = data.toByteArray();
		if (b.length == 0)
		    return;
		String ext = (b[0] == (byte)0x89 && b.length > 3 && b[1] == 'P') ? ".png"
		    : (b[0] == 'G' && b.length > 2 && b[1] == 'I') ? ".gif" : ".jpg";
		try {
		    java.io.File f = new java.io.File(System.getProperty("java.io.tmpdir"),
						      "solvovio-slide-" + System.currentTimeMillis()
						      + "-" + (++uploads) + ext);
		    java.io.FileOutputStream out = new java.io.FileOutputStream(f);
		    out.write(b);
		    out.close();
		    addSlide(new ImageSlideS("file:" + f.getAbsolutePath(), slideName("Snapshot")));
		} catch (IOException e) {
		    System.out.println("snapshot not kept: " + e);
		}
	    }
	}
    }
}
