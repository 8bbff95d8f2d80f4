/*
 * Stand-in for the SolvoVio server (not part of the client): one client
 * (applet) in the auditorium, the peer of SlideViewerServerProxy.  On
 * start it opens the root parts that the applet registers for its role
 * (presenter "P", participant "R" in cCode, else audience), and once they
 * are all there it sends cSetupBranding and cShowMain.  It knows which
 * end each Part has on its connection, and which ends wait for others.
 */
package solvovio.server;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;

class Member extends DOImplementation implements Receiver {

    Auditorium aud;
    String pwuid;
    String id;
    String name;
    boolean presenter;
    boolean participant;
    ServerProxy proxy;
    IntValue authorized = new IntValue(1);	// -1 once the sign-in refuses it

    OccupantS occupant;
    PcmS pcm;
    ListS memberList = new ListS();
    ListS qosMemberList = new ListS();
    int memberGroup = -1;
    int qosGroup = -1;
    QuestionS question;
    GroupS row;				// the row's chat
    private GroupS rowShown;
    private boolean mainShown;
    private Vector rootEnds = new Vector();
    private Hashtable ends = new Hashtable();	// Part -> End
    private Hashtable waiters = new Hashtable();	// Part -> Vector of End or Member

    Member(Auditorium aud, String pwuid, String id, String name,
	   boolean presenter, boolean participant) {
	this.aud = aud;
	this.pwuid = pwuid;
	this.id = id;
	this.name = name;
	this.presenter = presenter;
	this.participant = participant;
	occupant = new OccupantS(this);
	pcm = new PcmS(this);
	if (!presenter)
	    question = new QuestionS(this);
    }

    protected void rpcStart(Channel channel) throws IOException {
	proxy = new ServerProxy(this, channel,
				-9042005982151888309L, 57427469382884327L);
	aud.join(this);
	root("auditoriumName", aud.audName.view(false));
	root("auditoriumTagA", aud.tagA.view(false));
	root("authorized", authorized.view(false));
	root("canSetName", aud.canSetName.view(false));
	root("slideDisplay", aud.display);
	root("lcRecv", aud.capture);
	if (presenter || participant)
	    root("lcXmit", aud.capture.transmitter());
	root("sensor", aud.sensor);
	root("auditoriumTagP", aud.tagP.view(false));
	root("showPollResults", aud.showPollResults.view(presenter));
	root("userCount", aud.userCount.view(false));
	root("slideManager", aud.slides);
	root("self", occupant);
	root("memberList", memberList);
	root("qosmemberList", qosMemberList);
	root("seats", aud.seats);
	root("qoseats", aud.qoseats);
	root("qna", aud.qna);
	root("audioVisible", aud.audioVisible.view(presenter));
	root("audioEnabled", aud.audioEnabled.view(presenter));
	root("audioCount", aud.audioCount.view(false));
	root("audienceChatState", aud.audienceChatState.view(presenter));
	root("reviewSlidesState", aud.reviewSlidesState.view(presenter));
	root("seatingChartState", aud.seatingChartState.view(presenter));
	root("questionsState", aud.questionsState.view(presenter));
	root("presNotesState", aud.presNotesState.view(presenter));
	root("needPresNotes", aud.needPresNotes.view(presenter));
	root("pcm", pcm);
	root("auditorium", aud.chat);
	if (presenter) {
	    root("questionManager", aud.questions);
	    root("recorder", aud.recorder);
	    root("newAudTagA", aud.newTagA.view(true));
	    root("newAudTagP", aud.newTagP.view(true));
	    root("setAudTagA", aud.setTagA);
	    root("setAudTagP", aud.setTagP);
	} else {
	    root("question", question);
	    root("autoSlideShow", new IntS(1, true));
	}
	aud.move(this, SeatingS.groupOf(aud.seats.seat(this)));
    }

    private void root(String part, Service s) {
	proxy.rpcConnect(part, s.open(null));
	opened(part);
    }

    private void root(String part, Part p) {
	rootEnds.addElement(p.connect(this, proxy, part));
	opened(part);
    }

    private void opened(String part) {
	System.out.println("opened " + aud.name + "/" + part + " for " + pwuid);
    }

    protected void rpcEnd(Proxy p) {
	aud.leave(this);
    }

    // ---- the ends of Parts on this member's connection

    void added(Part p, End e) {
	ends.put(p, e);
    }

    void removed(End e) {
	if (ends.get(e.part) == e)
	    ends.remove(e.part);
    }

    End endOf(Part p) {
	return (End)ends.get(p);
    }

    /** p's end here, once usable; else null, and waiter (an End or this
     * Member) is synced when it is. */
    DistObject ref(Part p, Object waiter) {
	End e = (End)ends.get(p);
	if (e != null && e.ready && e.usable())
	    return e;
	Vector w = (Vector)waiters.get(p);
	if (w == null)
	    waiters.put(p, w = new Vector());
	if (!w.contains(waiter))
	    w.addElement(waiter);
	return null;
    }

    /** End e is ready on the client. */
    void readyNow(End e) {
	e.sync();
	wake(e.part);
	if (rootEnds.contains(e))
	    sync();
    }

    /** Syncs what waits for p. */
    void wake(Part p) {
	End e = (End)ends.get(p);
	if (e == null || !e.ready || !e.usable())
	    return;
	Vector w = (Vector)waiters.remove(p);
	for (int i = 0; w != null && i < w.size(); i++) {
	    Object o = w.elementAt(i);
	    if (o instanceof End)
		((End)o).sync();
	    else
		((Member)o).sync();
	}
    }

    // ---- the row, and the main view

    /** Moves this member's row chat to g. */
    void setRow(GroupS g) {
	if (g == row)
	    return;
	GroupS old = row;
	row = g;
	if (old != null)
	    old.leave(this);
	g.join(this);
	g.connect(this, proxy, "newGroup");
	sync();
    }

    /** cShowMain once every root part is there and qoseats is configured;
     * cNewChatGroup once the row's group is there and the main view is up
     * (the client then marks its audio quality unknown instead of none). */
    void sync() {
	if (proxy == null)
	    return;
	if (!mainShown) {
	    for (int i = 0; i < rootEnds.size(); i++)
		if (!((End)rootEnds.elementAt(i)).ready)
		    return;
	    if (ref(aud.qoseats.seats, this) == null)
		return;
	    mainShown = true;
	    proxy.call(2, new Object[] {null, "hosted", "SolvoVio",	// cSetupBranding
					aud.audName.get()});
	    proxy.call(4, new Object[0]);				// cShowMain
	}
	if (row != rowShown && row != null) {
	    DistObject g = ref(row, this);
	    if (g != null && aud.showsMain(pwuid)) {
		proxy.call(1, new Object[] {g});			// cNewChatGroup
		rowShown = row;
	    }
	}
    }

    // ---- SlideViewerServerProxy's calls

    public void received(ServerProxy from, int index, Channel ch) {
	switch (index) {
	case 0:					// sClearPresenterText
	    ch.messageReceived();
	    if (presenter)
		aud.qna.clear();
	    return;
	case 1:					// sRequestAuthentication
	    ch.messageReceived();
	    aud.requestName(this);
	    return;
	case 2:					// sResetAuditorium
	    ch.messageReceived();
	    return;
	case 3:					// sSendLoadMeasurements(period)
	    ch.getInt();
	    ch.messageReceived();
	    proxy.call(0, new Object[] {new Integer(0), new Integer(0),	// cLoadMeasurements
					new Integer(aud.members.size())});
	    return;
	case 4:					// sSetMemberList(group)
	    memberGroup = ch.getInt();
	    ch.messageReceived();
	    aud.refreshMemberLists();
	    return;
	case 5:					// sSetqosMemberList(group)
	    qosGroup = ch.getInt();
	    ch.messageReceived();
	    aud.refreshMemberLists();
	    return;
	case 6:					// sTryToJoin(group)
	    int group = ch.getInt();
	    ch.messageReceived();
	    aud.move(this, group);
	    return;
	}
	throw new IllegalArgumentException("Unknown RPC message index");
    }
}
