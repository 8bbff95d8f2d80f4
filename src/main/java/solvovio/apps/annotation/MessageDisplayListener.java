/*
 * Callbacks to display one message from a source, or to clear.
 */
package solvovio.apps.annotation;

interface MessageDisplayListener {

    void cDisplayMessage(String source, String msg, 
        boolean isMe);

    void cClear();

}	// interface
