/*
 * Stand-in for the SolvoVio server (not part of the client): an audience
 * member's question, the peer of QuestionServerProxy.  The asker sees it as its
 * "question" root part and edits its text; raising it queues it to the
 * presenters, who see it as a "question" of their questionManager.
 * Presenters mark it (sSetSelected), post it with its answer to the Q&A
 * area (publicly, or to the asker only), give the asker the floor (the
 * asker may then post to the Q&A area), or chat with the asker.
 */
package solvovio.server;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;

class QuestionS extends Part {

    Member asker;
    Auditorium aud;
    TextValue text = new TextValue("") {
	void changed() {
	    aud.questions.relabel(QuestionS.this);
	}
    };
    TextValue answer = new TextValue("");
    IntValue raised = new IntValue(0);
    IntValue nSelected = new IntValue(0);
    IntValue filtered = new IntValue(0);
    IntValue hasFloor = new IntValue(0);
    IntValue dismissed = new IntValue(0);
    IntValue queueCount = new IntValue(0);
    IntValue markedCount = new IntValue(0);
    IntValue queuePlace = new IntValue(0);
    IntValue enabled = new IntValue(1);
    GroupS chat;

    QuestionS(Member asker) {
	this.asker = asker;
	this.aud = asker.aud;
	queueCount.set(aud.questions.queue.size());	// the queue as it is on joining
	markedCount.set(aud.questions.marked.size());
    }

    void dismiss() {
	raised.set(0);
	dismissed.set(1);
	answer.set("");
	aud.questions.dequeue(this);
    }

    End newEnd(Member m) {
	return new End(this, m, -3997506603095635576L, 37332823771090869L) {
	    boolean infoSent;
	    GroupS opened;			// the chat last opened to the asker

	    void started() {
		boolean own = (member == asker);
		sub("question", text.view(own));
		sub("answer", answer.view(member.presenter));
		sub("raised", raised.view(false));
		sub("nSelected", nSelected.view(false));
		sub("filtered", filtered.view(false));
		sub("hasFloor", hasFloor.view(false));
		sub("dismissed", dismissed.view(false));
		sub("queueCount", queueCount.view(false));
		sub("markedCount", markedCount.view(false));
		sub("queuePlace", queuePlace.view(false));
		sub("qEnabled", enabled.view(false));
		if (!has(asker.occupant))
		    sub("occupant", asker.occupant);
		sync();
	    }

	    // cSetInfo(asker, floor group, qna) once they are there; cOpenChat
	    // to the asker once a presenter's chat group is
	    void sync() {
		if (proxy == null)
		    return;
		if (!infoSent) {
		    DistObject user = ref(asker.occupant);
		    DistObject floor = ref(aud.chat);
		    DistObject qna = ref(aud.qna);
		    if (user != null && floor != null && qna != null) {
			call(1, new Object[] {user, floor, qna});	// cSetInfo
			infoSent = true;
		    }
		}
		if (member == asker && chat != null && chat != opened) {
		    if (!has(chat))
			sub("group", chat);
		    DistObject g = ref(chat);
		    if (g != null) {
			call(0, new Object[] {g});			// cOpenChat
			opened = chat;
		    }
		}
	    }

	    public void received(ServerProxy from, int index, Channel ch) {
		switch (index) {
		case 0:					// sChatWith(occupant)
		    ch.getObject();
		    ch.messageReceived();
		    if (chat == null)
			chat = new GroupS("question-" + asker.id, asker.name, true);
		    chat.join(member);
		    chat.join(asker);
		    if (!has(chat))
			sub("group", chat);
		    End a = endFor(asker);
		    if (a != null)
			a.sync();
		    return;
		case 1:					// sGiveFloor
		    ch.messageReceived();
		    hasFloor.set(1);
		    return;
		case 2:					// sPost
		    ch.messageReceived();
		    post(null);
		    return;
		case 3:					// sPostFromFloor(text)
		    String t = ch.getString();
		    ch.messageReceived();
		    if (hasFloor.get() != 0)
			aud.qna.post(asker.name + ": ", t, asker, null);
		    return;
		case 4:					// sPostPrivately
		    ch.messageReceived();
		    post(asker);
		    return;
		case 5:					// sSetRaised(raised)
		    boolean up = ch.getBoolean();
		    ch.messageReceived();
		    if (member != asker)
			return;
		    raised.set(up ? 1 : 0);
		    if (up) {
			dismissed.set(0);
			aud.questions.enqueue(QuestionS.this);
		    } else {
			answer.set("");			// withdrawn: its answer goes, as when dismissed
			aud.questions.dequeue(QuestionS.this);
		    }
		    return;
		case 6:					// sSetSelected(selected)
		    boolean sel = ch.getBoolean();
		    ch.messageReceived();
		    aud.questions.mark(QuestionS.this, member, sel);
		    return;
		case 7:					// sStopChatWith(occupant)
		    ch.getObject();
		    ch.messageReceived();
		    if (chat != null) {
			GroupS c = chat;
			chat = null;
			for (int i = c.members.size(); --i >= 0; )
			    c.leave((Member)c.members.elementAt(i));
		    }
		    return;
		case 8:					// sTakeFloor(giveBack)
		    ch.getBoolean();
		    ch.messageReceived();
		    hasFloor.set(0);
		    return;
		}
		throw new IllegalArgumentException("Unknown RPC message index");
	    }

	    // the question and its answer go to the Q&A area
	    private void post(Member to) {
		aud.qna.post(asker.name + " asks: ", text.get(), asker, to);
		if (answer.get().length() > 0)
		    aud.qna.post(member.name + " answers: ", answer.get(), member, to);
		dismiss();
	    }
	};
    }
}
