package solvovio.pod;

/**
 * Runtime exception for a failure with a URL under Netscape.
 */
public class NetscapeURLException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public NetscapeURLException () {
	super();
    }

    public NetscapeURLException (String explanation) {
	super(explanation);
    }
}
