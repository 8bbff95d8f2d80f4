/*
 * Checked exception for widget descriptions with wrong children or formats.
 */
package solvovio.awt;

public class LayoutException extends Exception {
    public LayoutException() { super(); }

    public LayoutException(String str) { super(str); }
}
