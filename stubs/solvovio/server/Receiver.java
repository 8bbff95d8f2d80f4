/*
 * Stand-in for the SolvoVio server (not part of the client): what a
 * server-side object implements to take the calls its ServerProxy receives.
 */
package solvovio.server;

import solvovio.rpc.Channel;

public interface Receiver {

    /** Call 'index' arrived from 'from'; its arguments are read from ch,
     * then ch.messageReceived() is called. */
    void received(ServerProxy from, int index, Channel ch);
}
