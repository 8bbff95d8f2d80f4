/*
 * Stand-in for the SolvoVio server (not part of the client): the server's
 * end of one rpc connection over TCP, built on the client's own
 * Connection.  It lives in solvovio.rpc because Connection's constructor
 * is package-private.
 */
package solvovio.rpc;

import java.io.InputStream;
import java.io.OutputStream;

import solvovio.debuglog.DebugLog;

public class ServerConnection extends Connection {

    /** connMgr is served on channel 0; in and out are the socket's
     * streams, after the signatures were exchanged. */
    public ServerConnection(DistObject connMgr, InputStream in, OutputStream out) {
	super(true, connMgr, new Channel());
	debug = new DebugLog(this);
	this.in = in;
	this.out = out;
	runnerChannel = mainLoop;
    }

    /** Starts the connection manager, then reads and writes on two
     * threads of their own. */
    public void start() {
	mainLoop.setRunning(false);
	new Thread("ServerConnection#" + connectionId + " reader") {
	    public void run() {
		runTcp(mainLoop);
	    }
	}.start();
	new Thread("ServerConnection#" + connectionId + " writer") {
	    public void run() {
		serveTcp(mainLoop);
	    }
	}.start();
    }
}
