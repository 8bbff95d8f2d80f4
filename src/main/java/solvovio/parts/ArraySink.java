package solvovio.parts;

/**
 * Receives updates of an int array.
 */
interface ArraySink {

    /**
     * New array value set...
     */
    void doSetArray(int[] newArray);

    /**
     * Partial array update.
     */
    void doSetValues(int[] indices, int[] values);

}
