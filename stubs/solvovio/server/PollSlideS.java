/*
 * Stand-in for the SolvoVio server (not part of the client): a poll slide,
 * the peer of VotingProxy.  Each client votes through its own pollChoice;
 * the votes are counted while the poll is open and the counts sent to
 * every client.  Presenters open and close it (pollsOpen), show the
 * results (showResults) and edit it: sStartEdit sets editing, and
 * sEndEdit(true) reads the definition text (the question on the first
 * line, one choice per further line) and starts the poll anew.
 */
package solvovio.server;

import java.util.Hashtable;
import java.util.Vector;

import solvovio.rpc.Channel;

class PollSlideS extends SlideS {

    static final int MAX_CHOICES = 5;

    String question = "Do you agree?";
    String[] choices = {"Yes", "No"};
    Hashtable votes = new Hashtable();		// Member -> Integer choice
    IntValue open = new IntValue(1);
    IntValue showResults = new IntValue(1);
    IntValue editing = new IntValue(0);
    TextValue definition = new TextValue("");

    PollSlideS(String name) {
	super("poll", name);
	definition.set(definitionText());
    }

    String definitionText() {
	StringBuffer b = new StringBuffer(question);
	for (int i = 0; i < choices.length; i++)
	    b.append('\n').append(choices[i]);
	return b.toString();
    }

    SlideS copy() {
	PollSlideS s = new PollSlideS(name);
	s.question = question;
	s.choices = choices;
	s.votes = (Hashtable)votes.clone();
	s.definition.set(definitionText());
	return s;
    }

    int[] counts() {
	int[] c = new int[choices.length];
	for (java.util.Enumeration e = votes.elements(); e.hasMoreElements(); ) {
	    int v = ((Integer)e.nextElement()).intValue();
	    if (v >= 0 && v < c.length)
		c[v]++;
	}
	return c;
    }

    void vote(Member m, int choice) {
	if (choice < 0)
	    votes.remove(m);
	else if (open.get() != 0)
	    votes.put(m, new Integer(choice));
	else
	    return;
	for (int i = ends.size(); --i >= 0; )
	    ((PollEnd)ends.elementAt(i)).sendResults();
    }

    void clearVotes() {
	votes.clear();
	for (int i = ends.size(); --i >= 0; )
	    ((PollEnd)ends.elementAt(i)).sendChoices();
    }

    // a cancelled or empty edit keeps the poll and its votes; only a
    // new definition sends the choices again (cSetChoices clears votes)
    void endEdit(boolean save) {
	boolean changed = false;
	if (save) {
	    Vector lines = new Vector();
	    String t = definition.get();
	    int from = 0;
	    while (from <= t.length()) {
		int nl = t.indexOf('\n', from);
		if (nl < 0)
		    nl = t.length();
		String line = t.substring(from, nl).trim();
		if (line.length() > 0)
		    lines.addElement(line);
		from = nl + 1;
	    }
	    if (lines.size() >= 2) {
		question = (String)lines.elementAt(0);
		choices = new String[Math.min(lines.size() - 1, MAX_CHOICES)];
		for (int i = 0; i < choices.length; i++)
		    choices[i] = (String)lines.elementAt(i + 1);
		votes.clear();
		changed = true;
	    }
	}
	definition.set(definitionText());
	editing.set(0);
	if (changed)
	    for (int i = ends.size(); --i >= 0; )
		((PollEnd)ends.elementAt(i)).sendChoices();
    }

    End newEnd(Member m) {
	return new PollEnd(m);
    }

    class PollEnd extends End {
	boolean choicesSent;

	PollEnd(Member m) {
	    super(PollSlideS.this, m, 4230490287279549586L, 47828259486525185L);
	}

	IntPart choice;			// this member's vote

	void started() {
	    Integer mine = (Integer)votes.get(member);
	    choice = new IntPart((mine == null) ? -1 : mine.intValue()) {
		void changed(Member by) {
		    vote(by, (int)value);
		}
	    };
	    sub("pollChoice", choice);
	    sub("pollsOpen", open.view(member.presenter));
	    sub("showResults", showResults.view(member.presenter));
	    sub("editing", editing.view(false));
	    sub("definition", definition.view(member.presenter));
	}

	// the choices go once the client has its pollChoice, writable
	// (cSetChoices resets it to -1 through a write)
	void sync() {
	    if (!choicesSent)
		sendChoices();
	}

	void sendChoices() {
	    if (!ready || choice == null || ref(choice) == null)
		return;
	    Object[] args = new Object[2 + choices.length];
	    args[0] = question;
	    args[1] = new Integer(choices.length);		// String[]: length, elements
	    for (int i = 0; i < choices.length; i++)
		args[2 + i] = choices[i];
	    call(0, args);					// cSetChoices
	    sendResults();
	    if (!choicesSent) {
		choicesSent = true;
		member.wake(PollSlideS.this);
	    }
	}

	// displays and lists show the poll once it has its choices
	boolean usable() {
	    return choicesSent;
	}

	void sendResults() {
	    if (ready && choice != null && ref(choice) != null)
		call(1, new Object[] {counts()});		// cSetResults
	}

	// sClearVotes, sEndEdit(save), sStartEdit
	public void received(ServerProxy from, int index, Channel ch) {
	    switch (index) {
	    case 0:
		ch.messageReceived();
		clearVotes();
		return;
	    case 1:
		boolean save = ch.getBoolean();
		ch.messageReceived();
		endEdit(save);
		return;
	    case 2:
		ch.messageReceived();
		editing.set(1);
		return;
	    }
	    throw new IllegalArgumentException("Unknown RPC message index");
	}
    }
}
