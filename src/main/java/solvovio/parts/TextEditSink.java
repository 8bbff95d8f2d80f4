package solvovio.parts;

/**
 * Calls received by the client side of a StringC.
 */
interface TextEditSink {

    /**
     * end < 0 means the whole text is replaced with chars, as in TextEdit.
     */
    public void doReplace(int begin, int end, String chars);
    public void doAck();
    public void doSetEditable(boolean isEditable);
    public void doSendLog();

}
