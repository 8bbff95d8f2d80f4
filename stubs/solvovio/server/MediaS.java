/*
 * Stand-in for the SolvoVio server (not part of the client): the audio of
 * a chat group.  Each member's "mediaChannel" (the peer of the media
 * plug-in's MediaChannelProxy) gets a transmitter stream, and a receiver
 * stream for each other member with a channel, whose object is that
 * member's OccupantC on this member's connection; streams come and go
 * with the members.  A talker's frames are relayed to the others'
 * receivers of its stream, and the talker is marked while it talks.
 */
package solvovio.server;

import java.util.Enumeration;
import java.util.Hashtable;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;

class MediaS extends Part {

    GroupS group;

    MediaS(GroupS group) {
	this.group = group;
    }

    /** m's channel, once it is there and m is in the group; else null. */
    ChannelEnd channelOf(Member m) {
	ChannelEnd e = (ChannelEnd)endFor(m);
	return (e != null && e.ready && group.members.contains(m)) ? e : null;
    }

    End newEnd(Member m) {
	return new ChannelEnd(m);
    }

    // MediaChannelProxy's peer
    class ChannelEnd extends End {
	StreamEnd transmitter;
	Hashtable receivers = new Hashtable();	// talker -> its stream here

	ChannelEnd(Member m) {
	    super(MediaS.this, m, 1732050807568877293L, 1414213562373095L);
	}

	void sync() {
	    if (!ready || proxy == null)
		return;
	    if (!group.members.contains(member)) {
		close();
		return;
	    }
	    if (transmitter == null) {
		transmitter = (StreamEnd)sub("transmitter", new Stream(member));
		syncAll();			// the others get a receiver of it
	    }
	    for (Enumeration e = ((Hashtable)receivers.clone()).keys(); e.hasMoreElements(); ) {
		Member talker = (Member)e.nextElement();
		if (channelOf(talker) == null)
		    ((StreamEnd)receivers.remove(talker)).close();
	    }
	    for (int i = 0; i < group.members.size(); i++) {
		Member o = (Member)group.members.elementAt(i);
		if (o != member && channelOf(o) != null && receivers.get(o) == null)
		    receivers.put(o, sub("receiver", new Stream(o)));
	    }
	}

	void ended() {
	    if (transmitter != null) {
		transmitter.talking(false);
		transmitter.close();
	    }
	    for (Enumeration e = receivers.elements(); e.hasMoreElements(); )
		((StreamEnd)e.nextElement()).close();
	    syncAll();
	}
    }

    /** One stream of a talker's audio; it has one end, on one member. */
    class Stream extends Part {
	Member talker;

	Stream(Member talker) {
	    this.talker = talker;
	}

	End newEnd(Member m) {
	    return new StreamEnd(this, m);
	}
    }

    // AudioStreamProxy's peer
    class StreamEnd extends End {
	Member talker;
	boolean objectSent;
	boolean talking;

	StreamEnd(Stream s, Member m) {
	    super(s, m, 1618033988749894848L, 2718281828459045L);
	    talker = s.talker;
	}

	void started() {
	    sync();
	}

	// setObject: none for the transmitter, else the talker's occupant
	void sync() {
	    if (objectSent || proxy == null)
		return;
	    DistObject d = null;
	    if (talker != member) {
		d = ref(talker.occupant);
		if (d == null)
		    return;
	    }
	    call(1, new Object[] {d});
	    objectSent = true;
	}

	void talking(boolean on) {
	    if (on != talking) {
		talking = on;
		talker.occupant.talking(on);
	    }
	}

	// sendFrame(seq, samples), setTalking(on): from the talker's transmitter
	public void received(ServerProxy from, int index, Channel ch) {
	    switch (index) {
	    case 0:
		Integer seq = new Integer(ch.getInt());
		int n = ch.getInt();
		byte[] b = new byte[Math.max(n, 0)];
		ch.getBytes(b, 0, b.length);
		ch.messageReceived();
		for (int i = ends.size(); --i >= 0; ) {
		    StreamEnd r = (StreamEnd)((ChannelEnd)ends.elementAt(i)).receivers.get(talker);
		    if (r != null && r.objectSent)
			r.call(0, new Object[] {seq, b});	// receiveFrame
		}
		return;
	    case 1:
		boolean on = ch.getBoolean();
		ch.messageReceived();
		talking(on);
		return;
	    }
	    throw new IllegalArgumentException("Unknown RPC message index");
	}
    }
}
