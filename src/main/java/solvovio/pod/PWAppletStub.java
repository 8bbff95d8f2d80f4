package solvovio.pod;

import java.util.Observable;
import java.util.Observer;

import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;

/*
 * The root object of the client service "solvovio.openApplet", created by
 * name for each such channel the server opens (see Applet.rootForService).
 *
 * Applet calls update(null, applet) to attach it to the applet, and
 * update(null, this stub) to shut it down.
 */
public class PWAppletStub implements Observer, DistObject {

    private Applet applet;
    private DOImplementation rpcImpl;

    public PWAppletStub() {
    }

    // ---- attach to the applet, or shut down
    public void update(Observable o, Object arg) {
	if (arg == this) {
	    applet = null;
	    rpcDisconnect();
	} else {
	    applet = (Applet) arg;
	}
    }

    // ---- rpc: is a DistObject
    public DOImplementation rpcImplementation() {
	if (rpcImpl == null)
	    rpcImpl = new DOImplementation(this);
	return rpcImpl;
    }

    public void rpcDisconnect() {
	if (rpcImpl != null)
	    rpcImpl.rpcDisconnect();
    }
}	// PWAppletStub
