package solvovio.pod;

import solvovio.rpc.DistObject;

/*
 * Supplies the root object for a client-side service.
 */

public interface ClientServiceHandler {
    /**
     * Applet returns null for any service other than solvovio.openApplet.
     */
    DistObject rootForService(String service, String objName);	// last arg may be name used in service
}
