/*
 * Stand-in for the SolvoVio server (not part of the client): a member's
 * private chat manager, the peer of PrivateChatProxy.  createPrivateChat
 * makes a private group of the two members, connects it ("privateChat")
 * on both sides and announces it with newPrivateChat; when either side
 * leaves, both get endPrivateChat.
 */
package solvovio.server;

import java.util.Vector;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;

class PcmS extends Part {

    Member who;
    private Vector chats = new Vector();	// {GroupS, other Member, Boolean announced}
    private static int count;

    PcmS(Member who) {
	this.who = who;
    }

    void open(final Member other) {
	if (other == who || other.pcm.endFor(other) == null)
	    return;
	GroupS g = new GroupS("private-" + (++count), who.name + " and " + other.name, true) {
	    void left(Member m) {
		for (int i = members.size(); --i >= 0; ) {
		    Member o = (Member)members.elementAt(i);
		    o.pcm.ended(this, (o == who) ? other : who);
		    leave(o);
		}
	    }
	};
	g.join(who);
	g.join(other);
	add(g, other);
	other.pcm.add(g, who);
    }

    private void add(GroupS g, Member other) {
	End e = endFor(who);
	if (e == null)
	    return;
	chats.addElement(new Object[] {g, other, Boolean.FALSE});
	e.sub("privateChat", g);
	e.sync();
    }

    void ended(GroupS g, Member other) {
	for (int i = chats.size(); --i >= 0; ) {
	    Object[] c = (Object[])chats.elementAt(i);
	    if (c[0] == g) {
		chats.removeElementAt(i);
		if (c[2] == Boolean.TRUE)
		    callAll(0, new Object[] {other.id});		// endPrivateChat
	    }
	}
    }

    End newEnd(Member m) {
	return new End(this, m, 1701819304987893331L, 4282056872203191L) {
	    // newPrivateChat once the group is there
	    void sync() {
		for (int i = 0; i < chats.size(); i++) {
		    Object[] c = (Object[])chats.elementAt(i);
		    if (c[2] == Boolean.TRUE)
			continue;
		    DistObject d = ref((GroupS)c[0]);
		    if (d != null) {
			call(1, new Object[] {d, ((Member)c[1]).id});	// newPrivateChat
			c[2] = Boolean.TRUE;
		    }
		}
	    }

	    // createPrivateChat(otherOccupantId)
	    public void received(ServerProxy from, int index, Channel ch) {
		if (index != 0)
		    throw new IllegalArgumentException("Unknown RPC message index");
		String otherId = ch.getString();
		ch.messageReceived();
		Member other = member.aud.member(otherId);
		if (other != null)
		    open(other);
	    }
	};
    }
}
