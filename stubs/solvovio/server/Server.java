/*
 * Stand-in for the SolvoVio server (not part of the client).  On one
 * loopback port (setting solvovio.port or the first argument, default
 * 8057) it answers the rpc connections of the client's ClientConnection
 * and the HTTP requests of the same port ("/ping", the rpc tunnel of
 * ClientConnection's HTTP modes, the auditorium pages and the code base
 * files, see http).  Entities are
 * registered by name; every client that looks one up is served from
 * the same objects, on one queue.  Setting solvovio.login (accounts,
 * comma-separated) lets the auditorium's members log in (allowLogin).
 */
package solvovio.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import solvovio.pod.TCBMsgQueue;
import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.ServerConnection;

public class Server implements Runnable {

    public static final int DEFAULT_PORT = 8057;

    private ServerSocket listener;
    private Hashtable services = new Hashtable();
    private Vector sockets = new Vector();

    /** Delivers the calls of every entity. */
    TCBMsgQueue queue = new TCBMsgQueue(null);

    /** Listens on the loopback port; 0 takes a free one. */
    public Server(int port) throws IOException {
	listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
	return listener.getLocalPort();
    }

    public void register(String name, Service service) {
	services.put(name, service);
    }

    public void start() {
	queue.start(null, null);
	new Thread(this, "Server accept").start();
    }

    /** Closes the port and every connection. */
    public void stop() {
	try {
	    listener.close();
	} catch (IOException e) {
	}
	synchronized (sockets) {
	    for (int i = sockets.size(); --i >= 0; ) {
		try {
		    ((Socket)sockets.elementAt(i)).close();
		} catch (IOException e) {
		}
	    }
	    sockets.removeAllElements();
	}
	queue.destroy();
    }

    public void run() {
	for (;;) {
	    final Socket s;
	    try {
		s = listener.accept();
	    } catch (IOException e) {
		return;		// closed
	    }
	    sockets.addElement(s);
	    new Thread("Server connection") {
		public void run() {
		    try {
			accept(s);
		    } catch (IOException e) {
			System.err.println("connection failed: " + e);
		    }
		}
	    }.start();
	}
    }

    // an rpc connection starts with "PW2"; anything else is HTTP
    private void accept(Socket s) throws IOException {
	InputStream in = s.getInputStream();
	OutputStream out = s.getOutputStream();
	byte[] sig = new byte[4];
	new DataInputStream(in).readFully(sig);
	if (sig[0] == 'P' && sig[1] == 'W' && sig[2] == '2') {
	    out.write(new byte[] {'p', 'w', '2', 'a'});
	    out.flush();
	    new ServerConnection(new ConnMgr(this), in, out).start();
	} else {
	    http(new String(sig, 0, 0, 4), in, out);
	    s.close();
	    sockets.removeElement(s);
	}
    }

    // ---- HTTP: /ping, the pages, and the code base files from the class path

    /** The resource file of the applets, relative to the code base. */
    static final String RESOURCES = "solvovio/apps/annotation/resources.txt";

    private int pageLoads;		// numbers the pwuid of each auditorium page
    private Hashtable users = new Hashtable();	// pwuid -> the user its page was opened for

    /** The applet parameters that name the plain pages the applets link to, and their paths. */
    static final String[] LINKS = {
	"uploadLeapPage", "upload", "helpURL", "help", "exitURL", "exit",
	"currentRecordingURL", "recording", "publishedRecordingsURL", "recordings",
	"playFirstSecsURL", "recording-start", "playLastSecsURL", "recording-end",
	"audioDownloadURL", "audio-download", "snapshotPluginURL", "snapshot-plugin",
	"demoPluginURL", "demo-plugin"};

    private void http(String start, InputStream in, OutputStream out)
	throws IOException {
	String request = line(start, in);
	int length = 0;		// of a POST's body
	for (String h; (h = line("", in)).length() > 0; ) {
	    if (h.toLowerCase().startsWith("content-length:"))
		length = Integer.parseInt(h.substring(15).trim());
	}
	int sp = request.indexOf(' ');
	String path = request.substring(sp + 1);
	if (path.indexOf(' ') >= 0)
	    path = path.substring(0, path.indexOf(' '));
	Hashtable query = new Hashtable();
	if (path.indexOf('?') >= 0) {
	    StringTokenizer t = new StringTokenizer(path.substring(path.indexOf('?') + 1), "&");
	    while (t.hasMoreTokens()) {
		String p = t.nextToken();
		int eq = p.indexOf('=');
		if (eq > 0)
		    query.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1)));
	    }
	    path = path.substring(0, path.indexOf('?'));
	}
	if (path.startsWith("/" + FORWARDER + "/"))
	    path = path.substring(FORWARDER.length() + 1);	// the forwarder passes on the rest
	byte[] body;
	String status = "200 OK";
	String type = "text/html";
	String page = page(path, query);
	if (path.startsWith("/ping")) {
	    body = "#SolvoVio Server\n".getBytes();
	    type = "text/plain";
	} else if (path.startsWith("/$")) {
	    body = tunnel(path, in, length);
	    type = "application/octet-stream";
	} else if (path.endsWith("/solvovio.rpc.config")) {
	    body = ("forwarder=" + FORWARDER + "\n").getBytes();
	    type = "text/plain";
	} else if (page != null) {
	    body = page.getBytes();
	} else if ((body = file(path)) != null) {
	    type = type(path);
	} else {
	    status = "404 Not Found";
	    body = ("No such file: " + path + "\n").getBytes();
	    type = "text/plain";
	}
	out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type
		   + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
	out.write(body);
	out.flush();
    }

    // ---- HTTP tunnelling: the sessions of ClientConnection's HTTP modes

    /** The forwarder that solvovio.rpc.config names, relative to the code
     * base: the same tunnel under this path. */
    static final String FORWARDER = "fwd";

    private Hashtable sessions = new Hashtable();

    // "/$", a flag, the session id and the sequence number (5 base-85
    // digits each), then the fields, or in a POST they are the body
    private byte[] tunnel(String path, InputStream in, int length) throws IOException {
	char flag = path.charAt(2);
	String id = path.substring(3, 8);
	String fields = path.substring(13);
	if (length > 0) {
	    byte[] b = new byte[length];
	    new DataInputStream(in).readFully(b);
	    fields = new String(b, 0, 0, length);
	}
	ServerConnection c;
	synchronized (sessions) {
	    c = (ServerConnection)sessions.get(id);
	    if (c == null) {
		if (!ServerConnection.starts(flag, fields))
		    return "pw2g".getBytes();	// closed and reset: the client starts again or gives up
		sessions.put(id, c = new ServerConnection(new ConnMgr(this), null, null));
		c.start();
	    }
	}
	byte[] response = c.exchange(flag, fields, 20000);
	if (c.isClosed())
	    sessions.remove(id);
	return response;
    }

    // one line of the request, after 'start'
    private static String line(String start, InputStream in) throws IOException {
	StringBuffer line = new StringBuffer(start);
	int c;
	while ((c = in.read()) >= 0 && c != '\n')
	    line.append((char)c);
	return line.toString().trim();
    }

    /** The file at 'path' on the class path, or null. */
    private static byte[] file(String path) throws IOException {
	InputStream in = Server.class.getResourceAsStream(path);
	if (in == null)
	    return null;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] b = new byte[4096];
	int n;
	while ((n = in.read(b)) > 0)
	    out.write(b, 0, n);
	in.close();
	return out.toByteArray();
    }

    private static String type(String path) {
	String[] types = {".html", "text/html", ".txt", "text/plain",
			  ".gif", "image/gif", ".png", "image/png",
			  ".jpg", "image/jpeg", ".class", "application/java-vm"};
	for (int i = 0; i < types.length; i += 2) {
	    if (path.endsWith(types[i]))
		return types[i + 1];
	}
	return "application/octet-stream";
    }

    /**
     * The page at 'path', or null.  /presenter and /audience are the
     * auditorium pages, each load with a fresh pwuid (and, with ?user=,
     * opened for that user); the others are their frames, and /debuglog.
     */
    private String page(String path, Hashtable q) {
	String pwuid = (String)q.get("pwuid");
	String mode = (String)q.get("connectMode");	// the letter of pw.connectMode
	if (mode == null)
	    mode = "s";
	if (path.equals("/presenter") || path.equals("/audience")) {
	    synchronized (this) {
		pwuid = "pwuid_" + (++pageLoads);
	    }
	    if (q.get("user") != null)
		users.put(pwuid, q.get("user"));
	    if ("true".equals(q.get("remoteDebug")))
		mode += "&remoteDebug=true";	// passed on to the main frame
	    return auditorium(path.equals("/presenter") ? "P" : "A", pwuid, mode);
	} else if (path.equals("/main")) {
	    return main((String)q.get("cCode"), pwuid, mode, "true".equals(q.get("remoteDebug")));
	} else if (path.equals("/donor")) {
	    return html(applet("solvovio.awt.DonorPanel", "100%", "100%",
			       new String[] {"panelname", (String)q.get("panel")}));
	} else if (path.equals("/url-leap")) {
	    return html(applet("solvovio.server.LeapApplet", "1", "1",
			       new String[] {"url", (String)q.get("url"), "target", "slideFrame"}));
	} else if (path.equals("/previewer")) {
	    return "<html><frameset rows=\"60,*\">\n"
		+ "<frame src=\"preview?pwuid=" + pwuid + "\">\n"
		+ "<frame name=docFrame>\n"
		+ "</frameset></html>\n";
	} else if (path.equals("/preview")) {
	    return html(applet("solvovio.apps.annotation.TestURLApplet", "100%", "100%",
			       new String[] {"pwuid", pwuid, "docFrame", "docFrame", "exitURL", "blank"}));
	} else if (path.equals("/debuglog")) {
	    return html(applet("solvovio.debuglog.DebugLogApplet", "16", "100%", new String[0])
			+ applet("solvovio.debuglog.LogConsole", "98%", "100%", new String[0]));
	} else if (path.equals("/blank")) {
	    return html("");
	}
	for (int i = 1; i < LINKS.length; i += 2) {
	    if (path.equals("/" + LINKS[i]))
		return html("<p>SolvoVio " + LINKS[i] + "</p>\n");
	}
	return null;
    }

    // the frameset: the applets over the presenter's secondary panel (its row holds all
    // its parts: questions, seats, 5 moods, notes, chat), beside the slide area (a
    // 480x360 slide over its tool palette) over the other leap frame; the slide leap frame
    private String auditorium(String cCode, String pwuid, String mode) {
	boolean p = cCode.equals("P");
	return "<html><frameset rows=\"*,0\">\n"
	    + "<frameset cols=\"540,*\">\n"
	    + "<frameset rows=\"*," + (p ? 400 : 0) + "\">\n"
	    + "<frame name=main src=\"main?cCode=" + cCode + "&pwuid=" + pwuid
	    + "&connectMode=" + mode + "\">\n"
	    + "<frame name=secondaryFrame>\n"
	    + "</frameset>\n"
	    + "<frameset rows=\"" + (p ? "460,*" : "*,0") + "\">\n"
	    + "<frame name=slideFrame>\n"
	    + "<frame name=otherLeapFrame>\n"
	    + "</frameset>\n"
	    + "</frameset>\n"
	    + "<frame name=slideLeapFrame>\n"
	    + "</frameset></html>\n";
    }

    // the main frame: the stand-in applet, and the slide viewer through the loader
    private String main(String cCode, String pwuid, String mode, boolean remoteDebug) {
	String slide = "slidearea_" + pwuid;
	String secondary = "secondary_" + pwuid;
	return html(applet("solvovio.apps.aud.StandInApplet", "100%", "100%",
			   new String[] {"pwuid", pwuid, "remoteDebug", String.valueOf(remoteDebug)})
		    + applet("solvovio.pod.AppletWrapper", "1", "1", join(new String[] {
			"pw.code", "solvovio.apps.annotation.SlideViewerApplet",
			"cCode", cCode,
			"pwuid", pwuid,
			"resources", RESOURCES,
			"pw.eName", "auditorium",
			"pw.port", String.valueOf(getPort()),
			"pw.connectMode", mode,
			"slideareaPanel", slide,
			"slideareaDonor", "donor?panel=" + slide,
			"slideareaFrame", "slideFrame",
			"slideLeapFrame", "slideLeapFrame",
			"secondaryPanel", secondary,
			"secondaryDonor", "donor?panel=" + secondary,
			"secondaryFrame", "secondaryFrame",
			"otherLeapFrame", "otherLeapFrame",
			"previewerURL", "previewer?pwuid=" + pwuid,
			"exitFrame", "_top",
			"ccversion", "1.0",
			"cType", cCode.equals("P") ? "presenter" : "audience",
			"time0", String.valueOf(System.currentTimeMillis())}, LINKS)));
    }

    private static String[] join(String[] a, String[] b) {
	String[] ab = new String[a.length + b.length];
	System.arraycopy(a, 0, ab, 0, a.length);
	System.arraycopy(b, 0, ab, a.length, b.length);
	return ab;
    }

    private static String applet(String code, String width, String height, String[] params) {
	StringBuffer s = new StringBuffer("<applet code=" + code
					  + " width=\"" + width + "\" height=\"" + height + "\">\n");
	for (int i = 0; i < params.length; i += 2)
	    s.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
	return s.append("</applet>\n").toString();
    }

    private static String html(String body) {
	return "<html><body>\n" + body + "</body></html>\n";
    }

    /** The user (the page's "user") that the page of 'pwuid' was opened for, or null. */
    String user(String pwuid) {
	return (String)users.get(pwuid);
    }

    /** Opens the entity 'name' on the channel the client opened. */
    void lookup(String name, String protocol, Channel channel) {
	Service service = (Service)services.get(name);
	DistObject o = (service == null) ? null : service.open(protocol);
	if (o == null) {
	    System.out.println("lookup " + name + " (" + protocol + "): unknown");
	    channel.close("Unknown service");
	    return;
	}
	System.out.println("opened " + name + " (" + protocol + ")");
	channel.start(queue, o, true, 0L, true);
    }

    public static void main(String[] args) throws IOException {
	int port = Integer.getInteger("solvovio.port", DEFAULT_PORT).intValue();
	if (args.length > 0)
	    port = Integer.parseInt(args[0]);
	Server server = new Server(port);
	Auditorium auditorium = new Auditorium(server, "auditorium");
	if (System.getProperty("solvovio.login") != null)
	    auditorium.allowLogin(System.getProperty("solvovio.login"));
	server.register("auditorium", auditorium);
	server.start();
	System.out.println("SolvoVio server stand-in on 127.0.0.1:" + server.getPort());
    }
}
