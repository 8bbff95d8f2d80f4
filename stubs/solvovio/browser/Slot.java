/*
 * Stand-in for the web browser that hosts the applet pages (not part of
 * the client): a frame, named or not, that shows one page at a time.
 * Loading a page replaces the one before: its applets are stopped and
 * destroyed, and those of the new page are inited and started.
 */
package solvovio.browser;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.net.URL;

class Slot extends Panel {

    Browser window;
    String name;
    private Page page;

    Slot(Browser window, String name) {
	this.window = window;
	this.name = name;
	setLayout(new BorderLayout());
    }

    /** Loads the page at 'url' into this frame. */
    synchronized void load(URL url) {
	Page old = page;
	Page p = new Page(this, url);
	if (old != null) {
	    Browser.walk(old, false);
	    remove(old);
	}
	put(p);
	validate();
	Browser.walk(p, true);
    }

    /** Shows 'p' without starting its applets (a frame of a frameset being built). */
    void put(Page p) {
	page = p;
	add("Center", p);
    }

    /** Stops and destroys the applets shown in this frame. */
    synchronized void leave() {
	if (page != null)
	    Browser.walk(page, false);
    }
}
