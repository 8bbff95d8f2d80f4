/*
 * Stand-in for the web browser that hosts the applet pages (not part of
 * the client): one page, and the AppletContext of its applets.  The page
 * is read for its tags only: a frameset (frameset rows/cols, frame name
 * src) becomes panels with a frame each; applet tags (code, codebase,
 * width, height, name, and their param tags) become applets side by side;
 * a page with neither shows its URL and its text.
 */
package solvovio.browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

class Page extends Panel implements AppletContext {

    Slot slot;
    URL url;
    private Vector hosts = new Vector();	// AppletHost, in page order
    private Vector names = new Vector();	// tag names in lower case, "/applet" for an end tag
    private StringBuffer text = new StringBuffer();	// the text between the tags
    private Vector attrs = new Vector();	// the attributes of each tag, names in lower case
    private Hashtable streams = new Hashtable();

    /** Reads the page at 'url' and builds it, without starting its applets. */
    Page(Slot slot, URL url) {
	this.slot = slot;
	this.url = url;
	setLayout(null);
	try {
	    URLConnection c = url.openConnection();
	    c.connect();		// getContentType would hide its error
	    String type = c.getContentType();
	    if (type != null && type.startsWith("text/html"))
		parse(read(c.getInputStream()));
	    build();
	} catch (IOException e) {
	    add(new Label(url + "  (" + e + ")"));
	    return;
	}
	if (getComponentCount() == 0)
	    add(new Label(url.toExternalForm() + "  " + text.toString().trim()));
    }

    /** Starts the applets of the page, or stops and destroys them. */
    void run(boolean start) {
	for (int i = 0; i < hosts.size(); i++) {
	    if (start)
		((AppletHost)hosts.elementAt(i)).start();
	    else
		((AppletHost)hosts.elementAt(i)).leave();
	}
    }

    // ---- applets side by side at their width and height; anything else fills the page

    public void doLayout() {
	Dimension d = getSize();
	if (hosts.isEmpty()) {
	    if (getComponentCount() > 0)
		getComponent(0).setBounds(0, 0, d.width, d.height);
	    return;
	}
	int x = 0;
	for (int i = 0; i < hosts.size(); i++) {
	    AppletHost h = (AppletHost)hosts.elementAt(i);
	    int w = h.size("width", d.width);
	    h.applet.setBounds(x, 0, w, h.size("height", d.height));
	    x += w;
	}
    }

    // ---- building

    private void build() throws MalformedURLException {
	AppletHost host = null;
	for (int i = 0; i < names.size(); i++) {
	    String name = (String)names.elementAt(i);
	    Hashtable a = (Hashtable)attrs.elementAt(i);
	    if (name.equals("frameset")) {
		frameset(this, i);
		return;
	    } else if (name.equals("applet")) {
		host = new AppletHost(this, a);
	    } else if (name.equals("param") && host != null) {
		host.param((String)a.get("name"), (String)a.get("value"));
	    } else if (name.equals("/applet") && host != null) {
		try {
		    add(host.create());
		    hosts.addElement(host);
		} catch (Exception e) {
		    System.err.println("applet " + a.get("code") + " not loaded:");
		    e.printStackTrace();
		}
		host = null;
	    }
	}
    }

    /** Builds the frameset starting at tag 'i' into 'into'; returns the index of its end tag. */
    private int frameset(Container into, int i) throws MalformedURLException {
	Hashtable a = (Hashtable)attrs.elementAt(i);
	Frameset f = new Frameset((String)a.get("rows"), (String)a.get("cols"));
	into.add(f);
	for (i++; i < names.size() && !names.elementAt(i).equals("/frameset"); i++) {
	    if (names.elementAt(i).equals("frameset")) {
		i = frameset(f, i);
	    } else if (names.elementAt(i).equals("frame")) {
		a = (Hashtable)attrs.elementAt(i);
		Slot s = new Slot(slot.window, (String)a.get("name"));
		f.add(s);
		if (a.get("src") != null)
		    s.put(new Page(s, new URL(url, (String)a.get("src"))));
	    }
	}
	return i;
    }

    private static String read(InputStream in) throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] b = new byte[4096];
	int n;
	while ((n = in.read(b)) > 0)
	    out.write(b, 0, n);
	in.close();
	return new String(out.toByteArray(), "ISO-8859-1");
    }

    // ---- the tags: <name key=value key="value" ...>

    private void parse(String html) {
	int i = 0, last = 0;
	while ((i = html.indexOf('<', i)) >= 0) {
	    text.append(html.substring(last, i));
	    int end = html.indexOf('>', i);
	    if (end < 0)
		break;
	    String tag = html.substring(i + 1, end);
	    i = last = end + 1;
	    int n = tag.length();
	    int k = 0;
	    while (k < n && !Character.isWhitespace(tag.charAt(k)))
		k++;
	    names.addElement(tag.substring(0, k).toLowerCase());
	    Hashtable a = new Hashtable();
	    attrs.addElement(a);
	    while (k < n) {
		while (k < n && Character.isWhitespace(tag.charAt(k)))
		    k++;
		int s = k;
		while (k < n && tag.charAt(k) != '=' && !Character.isWhitespace(tag.charAt(k)))
		    k++;
		String key = tag.substring(s, k).toLowerCase();
		String value = "";
		if (k < n && tag.charAt(k) == '=') {
		    char q = (++k < n) ? tag.charAt(k) : ' ';
		    if (q == '"' || q == '\'') {
			s = ++k;
			while (k < n && tag.charAt(k) != q)
			    k++;
			value = tag.substring(s, Math.min(k++, n));
		    } else {
			s = k;
			while (k < n && !Character.isWhitespace(tag.charAt(k)))
			    k++;
			value = tag.substring(s, k);
		    }
		}
		if (key.length() > 0)
		    a.put(key, value);
	    }
	}
    }

    // ---- AppletContext

    public AudioClip getAudioClip(URL url) {
	return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
	return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
	for (int i = 0; i < hosts.size(); i++) {
	    AppletHost h = (AppletHost)hosts.elementAt(i);
	    if (name.equals(h.getParameter("name")))
		return h.applet;
	}
	return null;
    }

    public Enumeration getApplets() {
	Vector v = new Vector();
	for (int i = 0; i < hosts.size(); i++)
	    v.addElement(((AppletHost)hosts.elementAt(i)).applet);
	return v.elements();
    }

    public void showDocument(URL url) {
	showDocument(url, "_self");
    }

    /** Loads 'url' into the frame called 'target' (_self, _top, _blank or a name); an unknown name opens a window. */
    public void showDocument(URL url, String target) {
	Slot s = null;
	if (target == null || target.equals("") || target.equals("_self"))
	    s = slot;
	else if (target.equals("_top"))
	    s = slot.window.top;
	else if (!target.equals("_blank"))
	    s = Browser.find(slot.window, target);
	if (s != null)
	    s.load(url);
	else
	    Browser.open(url, target.equals("_blank") ? null : target);
    }

    public void showStatus(String status) {
	slot.window.showStatus(status);
    }

    public void setStream(String key, InputStream stream) {
	if (stream == null)
	    streams.remove(key);
	else
	    streams.put(key, stream);
    }

    public InputStream getStream(String key) {
	return (InputStream)streams.get(key);
    }

    public Iterator getStreamKeys() {
	return streams.keySet().iterator();
    }
}
