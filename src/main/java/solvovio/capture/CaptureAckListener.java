package solvovio.capture;

/**
 * Receives the client's acknowledgements, which CaptureRpcProxy decodes and forwards here.
 */
interface CaptureAckListener {

    /* Capture -> Client messages */

    /**
     * Acknowledges a block sent by the client.
     **/
    void cAckBlock(int count);

    /**
     * Acknowledges a mouse-position update sent by the client.
     **/
    void cAckMouse(int count);

    static final String _sending = "sending";
}
