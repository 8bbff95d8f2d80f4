/*
 * Checked exception for malformed compressed data from either inflater.
 */
package solvovio.util.zip;

public class InflateException extends Exception {
    public InflateException() {
        super();
    }

    public InflateException(String s) {
        super(s);
    }
}
