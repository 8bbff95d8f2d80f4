/*
 * Stand-in for the SolvoVio server (not part of the client): a named
 * entity or part that a client can open.
 */
package solvovio.server;

import solvovio.rpc.DistObject;

public interface Service {

    /** The object serving one client that asks for the given protocol,
     * or null when this service does not speak it. */
    DistObject open(String protocol);
}
