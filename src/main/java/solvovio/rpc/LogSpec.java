package solvovio.rpc;

/**
 * A parsed rpc logging option: "", "true" or "all", or "depth" or
 * "depth,length", where depth is how deep arrays are printed and
 * length how many of their elements.
 */
public final class LogSpec {

    int arrayDepth;
    int arrayLength;

    private LogSpec(int depth, int length) {
	arrayDepth = depth;
	arrayLength = length;
    }

    public static LogSpec createFromString(String spec) {
	if (spec == null)
	    throw new IllegalArgumentException("no spec");
	spec = spec.trim();
	if (spec.length() == 0 || spec.equalsIgnoreCase("true"))
	    return new LogSpec(1, 16);
	if (spec.equalsIgnoreCase("all"))
	    return new LogSpec(Integer.MAX_VALUE, Integer.MAX_VALUE);
	int comma = spec.indexOf(',');
	try {
	    if (comma < 0)
		return new LogSpec(Integer.parseInt(spec), 16);
	    return new LogSpec(Integer.parseInt(spec.substring(0, comma).trim()),
			       Integer.parseInt(spec.substring(comma + 1).trim()));
	} catch (NumberFormatException e) {
	    throw new IllegalArgumentException("bad log spec: " + spec);
	}
    }
}
