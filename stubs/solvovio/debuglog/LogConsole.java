/*
 * Stand-in for the log console that the maker supplied (not part of the
 * client): a reader of DebugLog through a DebugLogApplet, showing the log
 * lines as they come.  It attaches with DebugLogApplet.addCL, then asks
 * the DebugLogApplet for the log (update with itself: the ring buffer
 * and its counts come back in update with an Object[]), and waits in
 * update with an int[] until there are new lines.
 *
 * On a page (/debuglog) it is an applet that reads the DebugLogApplet of
 * its page.  Given a gateway (the DebugLogApplet that the main applet
 * hands its StandInApplet as "remoteDebug"), with update(null, gateway),
 * it reads that one in a window of its own; update(null, null) closes it.
 */
package solvovio.debuglog;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class LogConsole extends Applet implements Observer, Runnable {

    private TextArea text = new TextArea();
    private Observer source;		// the DebugLogApplet read
    private Frame window;		// when reading a gateway
    private Object lock;		// DebugLog's lock, from the first snapshot
    private boolean closing;
    private int[] counts = {-1, 0};	// for update(int[]): the log count seen, evicted
    private int shown;			// entries shown, counted from the first ever logged
    private Vector lines = new Vector();	// from the last snapshot, to show
    private SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.SSS");

    public LogConsole() {
	setLayout(new BorderLayout());
	text.setEditable(false);
	add("Center", text);
    }

    // ---- on a page: the page's DebugLogApplet

    public void start() {
	for (Enumeration e = getAppletContext().getApplets(); e.hasMoreElements(); ) {
	    Object a = e.nextElement();
	    if (a instanceof DebugLogApplet) {
		read((Observer)a);
		return;
	    }
	}
	text.append("No DebugLogApplet on this page.\n");
    }

    public void stop() {
	close();
    }

    /** Attaches to 'source' and shows its lines, from a thread of its own. */
    void read(Observer source) {
	this.source = source;
	DebugLogApplet.addCL(this);
	new Thread(this, "log console").start();
    }

    /** Stops reading. */
    void close() {
	Observer s = source;
	if (s == null)
	    return;
	synchronized (lock != null ? lock : this) {
	    closing = true;
	    counts[0] = -1;
	}
	s.update(null, null);		// wakes the reader
	if (window != null)
	    window.dispose();
    }

    public void run() {
	for (;;) {
	    source.update(null, counts);	// until there are new lines
	    if (closing)
		return;
	    source.update(null, this);		// the snapshot
	    for (int i = 0; i < lines.size(); i++)
		text.append((String)lines.elementAt(i) + "\n");
	    lines.removeAllElements();
	}
    }

    // ---- Observer

    public void update(Observable o, Object arg) {
	if (arg == null) {
	    close();
	} else if (arg instanceof Vector[]) {
	    ((Vector[])arg)[0] = new Vector();	// not the DebugLogApplet's own observers: add this one
	} else if (arg instanceof Object[]) {
	    snapshot((Object[])arg);
	} else if (arg instanceof Observer) {
	    window = new Frame("Debug log: " + ((Applet)arg).getParameter("name")
			       + " " + ((Applet)arg).getCodeBase());
	    window.add("Center", this);
	    window.setSize(700, 400);
	    window.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    close();
		}
	    });
	    window.show();
	    read((Observer)arg);
	}
    }

    /** The entries of the ring buffer not shown yet: {logNames, ring,
     * {head, end, used, count, evicted, dropping}, version}, called with
     * DebugLog's lock held. */
    private void snapshot(Object[] s) {
	Vector names = (Vector)s[0];
	byte[] ring = (byte[])s[1];
	int[] n = (int[])s[2];
	lock = names;
	int k = n[4];			// the entry at head
	if (k > shown)
	    lines.addElement("(" + (k - shown) + " lines evicted)");
	for (int pos = 0; pos < n[2]; k++) {
	    long t = 0;
	    for (int i = 0; i < 8; i++)
		t = (t << 8) | at(ring, n[0] + pos + i);
	    int name = at(ring, n[0] + pos + 8);
	    int len = 256 * at(ring, n[0] + pos + 9) + at(ring, n[0] + pos + 10);
	    if (k >= shown) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
		    b[i] = (byte)at(ring, n[0] + pos + 11 + i);
		lines.addElement(time.format(new Date(t)) + " "
				 + ((name > 0) ? names.elementAt(name - 1) : "") + ": "
				 + new String(b, 0, 0, len));
	    }
	    pos += 11 + len;
	}
	shown = Math.max(shown, k);
    }

    private static int at(byte[] ring, int i) {
	return ring[i % ring.length] & 255;
    }
}
