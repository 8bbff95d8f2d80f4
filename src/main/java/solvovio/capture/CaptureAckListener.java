package solvovio.capture;

interface CaptureAckListener {

    /* Capture -> Client messages */

    /**
     * Acknowledges a block sent by the client.
     **/
    void cAckBlock(int frameID);

    /**
     * Acknowledges a mouse-position update sent by the client.
     **/
    void cAckMouse(int ackNum);

    static final String _sending = "sending";
}
