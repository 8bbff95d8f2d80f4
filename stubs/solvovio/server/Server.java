/*
 * Stand-in for the SolvoVio server (not part of the client).  On one
 * loopback port (setting solvovio.port or the first argument, default
 * 8057) it answers the rpc connections of the client's ClientConnection
 * and the HTTP requests of the same port ("/ping").  Entities are
 * registered by name; every client that looks one up is served from
 * the same objects, on one queue.
 */
package solvovio.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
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

    private void http(String start, InputStream in, OutputStream out)
	throws IOException {
	StringBuffer line = new StringBuffer(start);
	int c;
	while ((c = in.read()) >= 0 && c != '\n')
	    line.append((char)c);
	String request = line.toString().trim();
	int sp = request.indexOf(' ');
	String path = request.substring(sp + 1);
	if (path.indexOf(' ') >= 0)
	    path = path.substring(0, path.indexOf(' '));
	byte[] body;
	String status = "200 OK";
	if (path.startsWith("/ping")) {
	    body = "#SolvoVio Server\n".getBytes();
	} else {
	    status = "404 Not Found";
	    body = ("No such file: " + path + "\n").getBytes();
	}
	out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain"
		   + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
	out.write(body);
	out.flush();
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
	server.start();
	System.out.println("SolvoVio server stand-in on 127.0.0.1:" + server.getPort());
    }
}
