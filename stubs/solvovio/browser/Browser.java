/*
 * Stand-in for the web browser that hosts the applet pages (not part of
 * the client): a plain page host, no HTML renderer.  A Browser is one
 * window: its top frame shows a page (a frameset laid out as panels, or
 * the applets of an applet page), and a status line.  Frames are found by
 * name in every open window; an unknown name opens a new window, as a
 * browser does.  Each URL on the command line opens in a window of its
 * own, all in one process (so /debuglog shows the other pages' log).
 *
 *   java -cp target/classes solvovio.browser.Browser http://127.0.0.1:8057/presenter [URL...]
 */
package solvovio.browser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Vector;

public class Browser extends Frame {

    private static Vector windows = new Vector();
    private static boolean exitOnClose = false;

    Slot top;
    private Label status = new Label();

    private Browser(String name) {
	top = new Slot(this, name);
	setLayout(new BorderLayout());
	add("Center", top);
	add("South", status);
	setSize(1064, 740);
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		close();
	    }
	});
    }

    /** Opens 'url' in a new window whose top frame is called 'name' (or null). */
    public static Browser open(URL url, String name) {
	Browser b = new Browser(name);
	b.setTitle(url.toExternalForm());
	windows.addElement(b);
	b.show();
	b.top.load(url);
	return b;
    }

    /** Stops and destroys the applets of the window, and closes it. */
    public void close() {
	windows.removeElement(this);
	top.leave();
	dispose();
	if (exitOnClose && windows.isEmpty())
	    System.exit(0);
    }

    void showStatus(String s) {
	status.setText(s);
    }

    // ---- frames by name

    /** The frame called 'name' in the window 'from' or else, as a
     * browser looks, in any window; or null. */
    static Slot find(Browser from, String name) {
	Slot s = find(from.top, name);
	for (int i = 0; s == null && i < windows.size(); i++)
	    s = find(((Browser)windows.elementAt(i)).top, name);
	return s;
    }

    private static Slot find(Component c, String name) {
	if (c instanceof Slot && name.equals(((Slot)c).name))
	    return (Slot)c;
	if (c instanceof Container && !(c instanceof java.applet.Applet)) {
	    Component[] kids = ((Container)c).getComponents();
	    for (int i = 0; i < kids.length; i++) {
		Slot s = find(kids[i], name);
		if (s != null)
		    return s;
	    }
	}
	return null;
    }

    /** Starts (or stops and destroys) the applets of every page under 'c'. */
    static void walk(Component c, boolean start) {
	if (c instanceof Page)
	    ((Page)c).run(start);
	if (c instanceof Container && !(c instanceof java.applet.Applet)) {
	    Component[] kids = ((Container)c).getComponents();
	    for (int i = 0; i < kids.length; i++)
		walk(kids[i], start);
	}
    }

    public static void main(String[] args) throws Exception {
	exitOnClose = true;
	for (int i = 0; i < args.length; i++)
	    open(new URL(args[i]), null).setLocation(i * 40, i * 40);
    }
}
