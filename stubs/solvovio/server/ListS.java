/*
 * Stand-in for the SolvoVio server (not part of the client): the server's
 * side of a ListC, one list shared by every client.  Each item has a key,
 * a label and an optional Part as its data.  Each client's end mirrors
 * what that client holds, and shows an item with data only once the data
 * is ready on that client, keeping the master order.
 */
package solvovio.server;

import java.util.Vector;

import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;

class ListS extends Part {

    static class Item {
	Object key;
	String label;
	Part data;
    }

    Vector items = new Vector();

    int size() {
	return items.size();
    }

    int indexOf(Object key) {
	for (int i = 0; i < items.size(); i++)
	    if (((Item)items.elementAt(i)).key == key)
		return i;
	return -1;
    }

    Object keyAt(int i) {
	return ((Item)items.elementAt(i)).key;
    }

    /** Appends an item (nothing if the key is there already). */
    void add(Object key, String label, Part data) {
	if (indexOf(key) >= 0)
	    return;
	Item it = new Item();
	it.key = key;
	it.label = label;
	it.data = data;
	items.addElement(it);
	syncAll();
    }

    void remove(Object key) {
	int i = indexOf(key);
	if (i >= 0) {
	    items.removeElementAt(i);
	    syncAll();
	}
    }

    void relabel(Object key, String label) {
	int i = indexOf(key);
	if (i >= 0) {
	    ((Item)items.elementAt(i)).label = label;
	    syncAll();
	}
    }

    void clear() {
	items.removeAllElements();
	syncAll();
    }

    End newEnd(Member m) {
	return new ListEnd(m);
    }

    // ListCProxy's peer
    class ListEnd extends End {
	Vector shown = new Vector();		// the items, as the client has them
	Vector labels = new Vector();		// and their labels there

	ListEnd(Member m) {
	    super(ListS.this, m, 521347180718268032L, 12316411672683070L);
	}

	void started() {
	    sync();
	}

	void sync() {
	    if (proxy == null)
		return;
	    for (int i = shown.size(); --i >= 0; ) {
		if (!items.contains(shown.elementAt(i))) {
		    call(3, new Object[] {new Integer(i), new Integer(i)});	// doDelItems
		    shown.removeElementAt(i);
		    labels.removeElementAt(i);
		}
	    }
	    int pos = 0;
	    for (int k = 0; k < items.size(); k++) {
		Item it = (Item)items.elementAt(k);
		int at = shown.indexOf(it);
		if (at >= 0) {
		    if (!it.label.equals(labels.elementAt(at))) {
			DistObject d = (it.data == null) ? null : ref(it.data);
			call(5, new Object[] {it.label, d, new Integer(at)});	// doReplaceItem
			labels.setElementAt(it.label, at);
		    }
		    pos = at + 1;
		    continue;
		}
		DistObject d = null;
		if (it.data != null) {
		    d = ref(it.data);
		    if (d == null)
			continue;		// shown once it is there
		}
		call(0, new Object[] {it.label, d, new Integer(pos)});	// doAddItem
		shown.insertElementAt(it, pos);
		labels.insertElementAt(it.label, pos);
		pos++;
	    }
	}

	// doAck, doDeSelect, doSelect: no shared selection here
	public void received(ServerProxy from, int index, Channel ch) {
	    switch (index) {
	    case 0:
		ch.messageReceived();
		return;
	    case 1:
	    case 2:
		ch.getInt();
		ch.messageReceived();
		return;
	    }
	    throw new IllegalArgumentException("Unknown RPC message index");
	}
    }
}
