package solvovio.parts;

/**
 * Receives updates of a long value and its editability.
 */
interface LongValueSink {

    /**
     * Called by LongValueProxy after the incoming message has been fully read.
     */
    public void doSet(long val);
    public void doSetEditable(boolean isEditable);

}
