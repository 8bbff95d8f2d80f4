/*
 * Stand-in for the SolvoVio server (not part of the client): the seating
 * chart, the peer of SeatControlProxy.  The auditorium has GROUPS groups
 * of ROWS_PER_GROUP rows of SEATS_PER_ROW seats, then STAGE_SEATS seats
 * on stage; each member sits in one seat (presenters on stage) or
 * stands.  The seat array ("newArray") holds each seat's mood, -1 when
 * empty.  The auditorium has two of these: "seats" (the members' moods)
 * and "qoseats" (their audio quality), whose seats the client keeps in
 * step with its seat in "seats".
 */
package solvovio.server;

import java.util.Hashtable;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;

class SeatingS extends Part {

    static final int GROUPS = 2;
    static final int ROWS_PER_GROUP = 2;
    static final int SEATS_PER_ROW = 6;
    static final int ROWS = GROUPS * ROWS_PER_GROUP;
    static final int IN_HOUSE = ROWS * SEATS_PER_ROW;
    static final int STAGE_SEATS = 4;
    static final int STANDING = ROWS;			// group numbers
    static final int ON_STAGE = ROWS + 1;

    String moodsTitle;
    int[] moodColors;
    String[] moodLabels;
    int initialMood;
    ArrayS seats = new ArrayS(IN_HOUSE + STAGE_SEATS, -1);
    Hashtable seatOf = new Hashtable();		// Member -> Integer seat
    Hashtable moodOf = new Hashtable();		// Member -> Integer mood

    SeatingS(String moodsTitle, int[] moodColors, String[] moodLabels, int initialMood) {
	this.moodsTitle = moodsTitle;
	this.moodColors = moodColors;
	this.moodLabels = moodLabels;
	this.initialMood = initialMood;
    }

    int seat(Member m) {
	Integer s = (Integer)seatOf.get(m);
	return (s == null) ? -1 : s.intValue();
    }

    int mood(Member m) {
	Integer s = (Integer)moodOf.get(m);
	return (s == null) ? initialMood : s.intValue();
    }

    static int groupOf(int seat) {
	if (seat < 0)
	    return STANDING;
	if (seat >= IN_HOUSE)
	    return ON_STAGE;
	return seat / SEATS_PER_ROW;
    }

    /** A free seat in the group, -1 (standing) if none. */
    int freeSeat(int group) {
	int first, n;
	if (group == ON_STAGE) {
	    first = IN_HOUSE;
	    n = STAGE_SEATS;
	} else if (group >= 0 && group < ROWS) {
	    first = group * SEATS_PER_ROW;
	    n = SEATS_PER_ROW;
	} else {
	    return -1;
	}
	for (int i = first; i < first + n; i++)
	    if (seats.values[i] < 0)
		return i;
	return -1;
    }

    /** A free seat in the house, rows first, or on stage for presenters. */
    int firstFreeSeat(boolean presenter) {
	int s = presenter ? freeSeat(ON_STAGE) : -1;
	for (int g = 0; s < 0 && g < ROWS; g++)
	    s = freeSeat(g);
	return s;
    }

    /** Seats m (-1: standing) and tells m's client. */
    void place(Member m, int seat) {
	int old = seat(m);
	if (old >= 0)
	    seats.set(old, -1);
	seatOf.put(m, new Integer(seat));
	if (seat >= 0)
	    seats.set(seat, mood(m));
	End e = endFor(m);
	if (e != null && ((SeatEnd)e).configured)
	    e.call(1, new Object[] {new Integer(seat)});		// doSetSeat
    }

    void leave(Member m) {
	int old = seat(m);
	if (old >= 0)
	    seats.set(old, -1);
	seatOf.remove(m);
	moodOf.remove(m);
    }

    End newEnd(Member m) {
	return new SeatEnd(m);
    }

    class SeatEnd extends End {
	boolean configured;

	SeatEnd(Member m) {
	    super(SeatingS.this, m, -8167700869253836370L, 14698997267726432L);
	}

	void started() {
	    sub("newArray", seats);
	}

	// doConfigure once the client has the seat array
	void sync() {
	    if (configured)
		return;
	    DistObject arr = ref(seats);
	    if (arr == null)
		return;
	    Object[] a = new Object[10 + moodLabels.length];
	    a[0] = arr;
	    a[1] = new Integer(GROUPS);
	    a[2] = new Integer(ROWS_PER_GROUP);
	    a[3] = new Integer(SEATS_PER_ROW);
	    a[4] = new Integer(seat(member));
	    a[5] = new Integer(mood(member));
	    a[6] = moodsTitle;
	    a[7] = new Integer(0);				// moodStart
	    a[8] = moodColors;					// int[]
	    a[9] = new Integer(moodLabels.length);		// String[]: length, elements
	    for (int i = 0; i < moodLabels.length; i++)
		a[10 + i] = moodLabels[i];
	    call(0, a);						// doConfigure
	    configured = true;
	    call(1, new Object[] {new Integer(seat(member))});	// doSetSeat
	}

	// doSetMood(mood), doSetqoSeat(seat)
	public void received(ServerProxy from, int index, Channel ch) {
	    switch (index) {
	    case 0:
		int mood = ch.getInt();
		ch.messageReceived();
		moodOf.put(member, new Integer(mood));
		if (mood >= 0 && mood < moodLabels.length)
		    System.out.println(moodsTitle + " of " + member.name + ": " + moodLabels[mood]);
		int s = seat(member);
		if (s >= 0)
		    seats.set(s, mood);
		return;
	    case 1:
		int seat = ch.getInt();
		ch.messageReceived();
		if (seat != seat(member))
		    place(member, seat);
		return;
	    }
	    throw new IllegalArgumentException("Unknown RPC message index");
	}
    }
}
