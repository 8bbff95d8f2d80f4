/*
 * Stand-in for the SolvoVio server (not part of the client): one
 * auditorium entity, registered under its name (the pages' pw.eName).
 * Every SlideViewerApplet that looks it up with the protocol
 * "solvovio.apps.aud.slides?cCode=<cCode>&pwuid=<pwuid>" becomes a Member;
 * all members see the one shared state kept here: the slides, the chats,
 * the seating, the questions, the shared screen and the switches.
 */
package solvovio.server;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import solvovio.pod.Msg;
import solvovio.rpc.DistObject;

public class Auditorium implements Service {

    static final String PROTOCOL = "solvovio.apps.aud.slides";

    Server server;
    String name;
    Vector members = new Vector();
    private int joined;
    private Vector showing = new Vector();	// pwuids whose main view is up
    private int presenters;
    private Vector accounts;		// who may log in (allowLogin); null: no log-in

    // ---- the shared state

    TextValue audName = new TextValue("SolvoVio Auditorium");
    TextValue tagA = new TextValue("");
    TextValue tagP = new TextValue("");
    TextValue newTagA = new TextValue("");
    TextValue newTagP = new TextValue("");
    TextValue presenterName = new TextValue("");
    IntValue canSetName = new IntValue(0);
    IntValue showPollResults = new IntValue(1);
    IntValue userCount = new IntValue(0);
    IntValue audioVisible = new IntValue(1);
    IntValue audioEnabled = new IntValue(1);
    IntValue audioCount = new IntValue(0);
    IntValue audienceChatState = new IntValue(1);
    IntValue reviewSlidesState = new IntValue(1);
    IntValue seatingChartState = new IntValue(1);
    IntValue questionsState = new IntValue(1);
    IntValue presNotesState = new IntValue(1) {
	void changed() {
	    needPresNotes.set(get());	// the presenter's notes row follows the switch
	}
    };
    IntValue needPresNotes = new IntValue(1);
    ButtonS setTagA = new ButtonS("Set") {
	void pressed(Member m) {
	    tagA.set(newTagA.get());
	}
    };
    ButtonS setTagP = new ButtonS("Set") {
	void pressed(Member m) {
	    tagP.set(newTagP.get());
	}
    };
    DisplayS display = new DisplayS(presenterName);
    SlideManagerS slides = new SlideManagerS(this);
    CaptureS capture = new CaptureS();
    SensorS sensor = new SensorS();
    SeatingS seats = new SeatingS("Mood",
	new int[] {0x00C000, 0xFFFF00, 0xFF8000, 0x0080FF, 0x808080},
	new String[] {"Fine", "Confused", "Slow down", "Speed up", "Away"}, 0);
    // the client sets 3, 2 or 0 as the audio it hears is good, fair or
    // poor (AVStats), and 1 from 4 once it has audio in a row
    SeatingS qoseats = new SeatingS("Audio",
	new int[] {0xFF0000, 0x00FFFF, 0xFFFF00, 0x00C000, 0xC0C0C0},
	new String[] {"Poor", "Unknown", "Fair", "Good", "No audio"}, 4);
    QnAS qna = new QnAS();
    GroupS chat = new GroupS("auditorium", "Auditorium", false);
    QuestionManagerS questions = new QuestionManagerS(this);
    RecorderS recorder = new RecorderS();
    private Hashtable rows = new Hashtable();	// Integer group -> its row chat

    public Auditorium(Server server, String name) {
	this.server = server;
	this.name = name;
    }

    /** A member for the applet protocol; null (Unknown service) otherwise. */
    public DistObject open(String protocol) {
	if (protocol == null || !protocol.startsWith(PROTOCOL + "?"))
	    return null;
	String cCode = param(protocol, "cCode");
	String pwuid = param(protocol, "pwuid");
	boolean presenter = cCode.indexOf('P') >= 0;
	boolean participant = !presenter && cCode.indexOf('R') >= 0;
	int n = ++joined;
	String who;
	if (presenter)
	    who = (++presenters == 1) ? "Presenter" : "Presenter " + presenters;
	else
	    who = (participant ? "Participant " : "Guest ") + n;
	return new Member(this, pwuid, pwuid + "#" + n, who, presenter, participant);
    }

    private static String param(String protocol, String key) {
	int i = protocol.indexOf(key + "=");
	if (i < 0)
	    return "";
	int end = protocol.indexOf('&', i);
	return protocol.substring(i + key.length() + 1, (end < 0) ? protocol.length() : end);
    }

    /** Runs r on the server's queue, after what is queued now. */
    void later(final Runnable r) {
	new Msg(server.queue) {
	    public void deliver() {
		r.run();
	    }
	}.enqueue();
    }

    Member member(String id) {
	for (int i = 0; i < members.size(); i++) {
	    Member m = (Member)members.elementAt(i);
	    if (m.id.equals(id))
		return m;
	}
	return null;
    }

    Vector allQuestions() {
	Vector v = new Vector();
	for (int i = 0; i < members.size(); i++) {
	    Member m = (Member)members.elementAt(i);
	    if (m.question != null)
		v.addElement(m.question);
	}
	return v;
    }

    // ---- members coming and going

    void join(Member m) {
	members.addElement(m);
	userCount.set(members.size());
	if (m.presenter && presenterName.get().length() == 0)
	    presenterName.set(m.name);
	seats.place(m, seats.firstFreeSeat(m.presenter));
	chat.join(m);
    }

    void leave(Member m) {
	members.removeElement(m);
	userCount.set(members.size());
	seats.leave(m);
	qoseats.leave(m);
	chat.leave(m);
	if (m.row != null)
	    m.row.leave(m);
	countAudio();
	if (m.question != null)
	    questions.dequeue(m.question);
	if (m.presenter && presenterName.get().equals(m.name))
	    presenterName.set("");
	refreshMemberLists();
	System.out.println("left " + name + ": " + m.pwuid);
    }

    /** Seats m in the group (a row, on stage, or standing) and moves its
     * row chat there; a full row leaves it where it is. */
    void move(Member m, int group) {
	int seat = seats.seat(m);
	if (SeatingS.groupOf(seat) != group || m.row == null) {
	    if (group != SeatingS.STANDING && SeatingS.groupOf(seat) != group) {
		seat = seats.freeSeat(group);
		if (seat < 0)
		    return;
	    } else if (group == SeatingS.STANDING) {
		seat = -1;
	    }
	    seats.place(m, seat);
	    Integer g = new Integer(SeatingS.groupOf(seat));
	    GroupS r = (GroupS)rows.get(g);
	    if (r == null) {
		r = new GroupS("row-" + g, rowName(g.intValue()), false);
		rows.put(g, r);
	    }
	    m.setRow(r);
	}
	refreshMemberLists();
    }

    private static String rowName(int group) {
	if (group == SeatingS.STANDING)
	    return "Standing";
	if (group == SeatingS.ON_STAGE)
	    return "On stage";
	return "Row " + (group + 1);
    }

    /** Each member's lists of who sits in the group it picked. */
    void refreshMemberLists() {
	for (int i = 0; i < members.size(); i++) {
	    Member m = (Member)members.elementAt(i);
	    fill(m.memberList, m.memberGroup, seats);
	    fill(m.qosMemberList, m.qosGroup, qoseats);
	}
    }

    private void fill(ListS list, int group, SeatingS s) {
	for (int i = list.size(); --i >= 0; ) {
	    Member o = (Member)list.keyAt(i);
	    if (!members.contains(o) || SeatingS.groupOf(s.seat(o)) != group)
		list.remove(o);
	}
	for (int i = 0; i < members.size(); i++) {
	    Member o = (Member)members.elementAt(i);
	    if (SeatingS.groupOf(s.seat(o)) == group)
		list.add(o, o.occupant.label(), null);
	}
    }

    /** m's name or audio changed: relabel it everywhere. */
    void occupantChanged(Member m) {
	countAudio();
	chat.relabel(m);
	if (m.row != null)
	    m.row.relabel(m);
	for (int i = 0; i < members.size(); i++) {
	    Member o = (Member)members.elementAt(i);
	    o.memberList.relabel(m, m.occupant.label());
	    o.qosMemberList.relabel(m, m.occupant.label());
	}
    }

    /** audioCount: the members with audio. */
    private void countAudio() {
	int n = 0;
	for (int i = 0; i < members.size(); i++)
	    if (((Member)members.elementAt(i)).occupant.audio)
		n++;
	audioCount.set(n);
    }

    /** m's client has shown its main view (its cShowMain is done). */
    void showsMain(Member m) {
	if (!showing.contains(m.pwuid))
	    showing.addElement(m.pwuid);
	System.out.println("main view up for " + m.pwuid + " (" + m.name + ")");
	m.sync();			// its row's group may wait for this
    }

    /** Whether the client of that pwuid has shown its main view. */
    public boolean showsMain(String pwuid) {
	return showing.contains(pwuid);
    }

    /** Lets the members log in (the login and setName buttons show), as
     * the user their page was opened for, if one of 'accounts'
     * (comma-separated); any other is refused. */
    public void allowLogin(String accounts) {
	this.accounts = new Vector();
	for (StringTokenizer t = new StringTokenizer(accounts, ","); t.hasMoreTokens(); )
	    this.accounts.addElement(t.nextToken().trim());
	canSetName.set(1);
    }

    /** sRequestAuthentication and the group's setName: the sign-in.  A
     * member opened for one of the accounts logs in and takes its name;
     * any other is not authorized.  Without log-in the name stays. */
    void requestName(Member m) {
	String user = server.user(m.pwuid);
	if (accounts == null) {
	    System.out.println(m.pwuid + " asks to set its name; it stays " + m.name);
	} else if (user == null || !accounts.contains(user)) {
	    System.out.println(m.pwuid + " (" + user + ") may not log in");
	    m.authorized.set(-1);
	} else {
	    System.out.println(m.pwuid + " logs in as " + user);
	    if (presenterName.get().equals(m.name))
		presenterName.set(user);
	    m.name = user;
	    m.occupant.update();
	    occupantChanged(m);
	    m.authorized.set(1);
	}
    }
}
