/*
 * Stand-in for the SolvoVio server (not part of the client): a chat group,
 * the peer of GroupProxy, with its chat (ChatMsgProxy's peer), its names
 * list and its name.  The auditorium's chat, each row's chat and each
 * private chat are one GroupS.  A member's end sends addOccupant for each
 * occupant once that occupant is there, then setGroupInfo.  Its audio is
 * a MediaS.
 */
package solvovio.server;

import java.util.Vector;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;

class GroupS extends Part {

    String id;
    boolean privateChat;
    Vector members = new Vector();
    ListS names = new ListS();
    TextValue name;
    Chat chat = new Chat();
    MediaS media = new MediaS(this);

    GroupS(String id, String title, boolean privateChat) {
	this.id = id;
	this.privateChat = privateChat;
	name = new TextValue(title);
    }

    void join(Member m) {
	if (members.contains(m))
	    return;
	members.addElement(m);
	names.add(m, m.occupant.label(), null);
	syncAll();
	media.syncAll();
    }

    void leave(Member m) {
	members.removeElement(m);
	names.remove(m);
	syncAll();
	media.syncAll();
	End e = endFor(m);
	if (e != null)
	    e.close();
    }

    /** A member's name or audio changed. */
    void relabel(Member m) {
	names.relabel(m, m.occupant.label());
    }

    /** A member asked to leave (leaveGroup); a private chat's group
     * ends it for both sides (PcmS). */
    void left(Member m) {
	leave(m);
    }

    End newEnd(Member m) {
	return new GroupEnd(m);
    }

    class GroupEnd extends End {
	Vector added = new Vector();		// members sent by addOccupant
	boolean infoSent;

	GroupEnd(Member m) {
	    super(GroupS.this, m, 5889313792418935018L, 54222400243131309L);
	}

	void started() {
	    sub("groupName", name.view(false));
	    sub("nameList", names);
	    sub("chat", chat);
	    sub("mediaChannel", media);
	    sync();
	}

	void sync() {
	    if (proxy == null)
		return;
	    for (int i = added.size(); --i >= 0; ) {
		Member o = (Member)added.elementAt(i);
		if (!members.contains(o)) {
		    DistObject d = member.ref(o.occupant, this);
		    if (d != null)
			call(2, new Object[] {d});			// removeOccupant
		    added.removeElementAt(i);
		}
	    }
	    boolean all = true;
	    for (int i = 0; i < members.size(); i++) {
		Member o = (Member)members.elementAt(i);
		if (added.contains(o))
		    continue;
		if (!has(o.occupant))
		    sub("occupant", o.occupant);
		DistObject d = ref(o.occupant);
		if (d == null) {
		    all = false;
		    continue;
		}
		call(0, new Object[] {d});				// addOccupant
		added.addElement(o);
	    }
	    if (all && !infoSent) {
		call(3, new Object[] {id, new Boolean(privateChat)});	// setGroupInfo
		infoSent = true;
		member.wake(GroupS.this);
	    }
	}

	// others refer to the group once it is filled
	boolean usable() {
	    return infoSent;
	}

	// leaveGroup(), setName()
	public void received(ServerProxy from, int index, Channel ch) {
	    switch (index) {
	    case 0:
		ch.messageReceived();
		left(member);
		return;
	    case 1:
		ch.messageReceived();
		member.aud.requestName(member);
		return;
	    }
	    throw new IllegalArgumentException("Unknown RPC message index");
	}
    }

    // ---- the group's chat: ChatMsgProxy's peer

    class Chat extends Part {
	Vector history = new Vector();		// the last lines, as call arguments

	End newEnd(Member m) {
	    return new End(this, m, 4339695982158384932L, 6907979611911842L) {
		void started() {
		    for (int i = 0; i < history.size(); i++) {
			Object[] h = (Object[])history.elementAt(i);
			call(((Integer)h[0]).intValue(), (Object[])h[1]);
		    }
		}

		// infoMsg(prefix, msg), userMsg(msg)
		public void received(ServerProxy from, int index, Channel ch) {
		    switch (index) {
		    case 0:
			String prefix = ch.getString();
			String msg = ch.getString();
			ch.messageReceived();
			for (int i = ends.size(); --i >= 0; ) {
			    End e = (End)ends.elementAt(i);
			    if (e != this)
				e.call(1, new Object[] {prefix, msg});	// notifyMsg
			}
			return;
		    case 1:
			msg = ch.getString();
			ch.messageReceived();
			say(2, new Object[] {member.id, member.name, msg});	// userMsg
			return;
		    }
		    throw new IllegalArgumentException("Unknown RPC message index");
		}
	    };
	}

	void say(int index, Object[] args) {
	    history.addElement(new Object[] {new Integer(index), args});
	    if (history.size() > 50)
		history.removeElementAt(0);
	    callAll(index, args);
	}
    }
}
