/*
 * Stand-in for the SolvoVio server (not part of the client): the question
 * queue, seen by presenters as their questionManager (the peer of
 * EmptyRpcProxy: no messages, only parts).  Its "list" holds the raised
 * questions in order, its "markedList" those a presenter marked; each
 * queued question is connected for the presenters as a "question".
 */
package solvovio.server;

import java.util.Vector;

class QuestionManagerS extends Part {

    private Auditorium aud;
    ListS list = new ListS();
    ListS marked = new ListS();
    Vector queue = new Vector();
    Vector markedBy = new Vector();		// {QuestionS, Member}

    QuestionManagerS(Auditorium aud) {
	this.aud = aud;
    }

    static String label(QuestionS q) {
	return q.asker.name + ": " + q.text.get();
    }

    void enqueue(QuestionS q) {
	if (queue.contains(q))
	    return;
	queue.addElement(q);
	for (int i = ends.size(); --i >= 0; ) {
	    End e = (End)ends.elementAt(i);
	    if (!e.has(q))
		e.sub("question", q);
	}
	list.add(q, label(q), q);
	counts();
    }

    void dequeue(QuestionS q) {
	queue.removeElement(q);
	list.remove(q);
	marked.remove(q);
	for (int i = markedBy.size(); --i >= 0; )
	    if (((Object[])markedBy.elementAt(i))[0] == q)
		markedBy.removeElementAt(i);
	q.nSelected.set(0);
	q.queuePlace.set(0);
	counts();
    }

    /** Presenter m marks (or unmarks) q. */
    void mark(QuestionS q, Member m, boolean on) {
	int n = 0;
	for (int i = markedBy.size(); --i >= 0; ) {
	    Object[] e = (Object[])markedBy.elementAt(i);
	    if (e[0] == q && e[1] == m)
		markedBy.removeElementAt(i);
	}
	if (on && queue.contains(q))
	    markedBy.addElement(new Object[] {q, m});
	for (int i = 0; i < markedBy.size(); i++)
	    if (((Object[])markedBy.elementAt(i))[0] == q)
		n++;
	q.nSelected.set(n);
	if (n > 0)
	    marked.add(q, label(q), q);
	else
	    marked.remove(q);
	counts();
    }

    void relabel(QuestionS q) {
	list.relabel(q, label(q));
	marked.relabel(q, label(q));
    }

    /** Every question's place and the queue's counts. */
    private void counts() {
	for (int i = 0; i < queue.size(); i++) {
	    QuestionS q = (QuestionS)queue.elementAt(i);
	    q.queuePlace.set(i + 1);
	}
	Vector all = aud.allQuestions();
	for (int i = 0; i < all.size(); i++) {
	    QuestionS q = (QuestionS)all.elementAt(i);
	    q.queueCount.set(queue.size());
	    q.markedCount.set(marked.size());
	}
    }

    End newEnd(Member m) {
	return new End(this, m, 254538453052586994L, 44194817622331183L) {
	    void started() {
		sub("list", list);
		sub("markedList", marked);
		for (int i = 0; i < queue.size(); i++) {
		    QuestionS q = (QuestionS)queue.elementAt(i);
		    if (!has(q))
			sub("question", q);
		}
	    }
	};
    }
}
