package solvovio.parts;

/**
 * This class represents a change to a string object.
 * It supports various conversions and transformations.
 */
final class TextEdit {

    //
    // representation of an object
    //
    public int start;   
    public int end;    // start == end: insert; end < 0: replace the whole text with chars
    public String chars;

    TextEdit next; // For batching/queueing


    /**
     * Apply the edit to a piece of text; return new copy
     */
    public String apply(String text) {
	return apply(text, start, end, chars);
    }
    /**
     * Apply a text edit to a contiguous region of a piece of text.
     * If the edit's end < 0, then it's a complete text replace.
     * If start == end, then it's an insert, otherwise is replace.
     */
    public static String apply(String text, int start, int end, String newChars) {
	int lim = text.length();
	// end < start is allowed only with start 0, which is how an end of -1 passes for a whole-text
	// replace.
	if (start < 0 || end > lim || end < start && start != 0) {
	    throw new IllegalArgumentException("("+start+","+end+") out of "+lim);
	}

	// An edit that spans the whole text is also treated as a total replace.
	if (end < 0 || start == 0 && end == lim) {
	    // total replace
	    if (text.equals(newChars)) return text;
	    return newChars;
	}

	int addCount = newChars.length();
	int removeCount = end-start;

	// A no-op returns the same instance, so callers' reference checks see no change.
	if (addCount == removeCount && (removeCount == 0 || 
					text.regionMatches(start, newChars, 0, removeCount))) {
	    return text;
	}
	if (start == lim) {
	    // insert at end
	    return text.concat(newChars);
	} else if (end == 0) {
	    // insert at beginning
	    return newChars.concat(text);
	} else {
	    char[] result = new char[lim + addCount - removeCount];
	    text.getChars(0, start, result, 0);
	    newChars.getChars(0, addCount, result, start);
	    text.getChars(end, lim, result, start+addCount);
	    return new String(result);
	}
    }


    /**
     * Create a new text edit...
     */
    public TextEdit(int start, int end, String chars) {
	this.start = start;
	this.end = end;
	this.chars = chars;
    }

    /**
     * Synthesize a text edit by matching a string's endpoints against a newer string
     */
    public TextEdit(String oldText, String newText) {
	start = 0;
	end = oldText.length();
	int newEnd = newText.length();
	while (start < end && start < newEnd && oldText.charAt(start) == newText.charAt(start)) {
	    ++ start;
	}
	// The suffix match stops at start, so shared chars are not counted twice: "aa" to "aaa" gives
	// (2, 2, "a").
	while (end > start && newEnd > start && oldText.charAt(end-1) == newText.charAt(newEnd-1)) {
	    -- end;
	    -- newEnd;
	}
	this.chars = (start == newEnd) ? "" : newText.substring(start, newEnd);
    }


    /**
     * If we just did this edit before 'peer', then update 'peer' to reflect new position:
     */
    void transformAgainst(TextEdit peer) {
	if (peer.start < 0 || start < 0) return;
	if (peer.end < 0) {
	    // peer replaces the whole text: this edit becomes empty
	    start = end = 0;
	    chars = "";
	} else if (end < 0) {
	    // this edit replaces the whole text: peer becomes empty
	    peer.start = peer.end = 0;
	    peer.chars = "";
	} else if (peer.start < start || peer.start == start && peer.end < end) {
	    // next guy's before myself... Punt back to them...
	    (peer).transformAgainst(this);
	} else if (peer.start >= end) {
	    // Our edit doesn't modify anything in the peer's span...
	    int dl = chars.length() - (end - start);
	    peer.start += dl;
	    peer.end += dl;
	} else if (peer.end < end) {
	    // Our edit overlaps the peer's range
	    end += (peer.chars.length() - (peer.end - peer.start));
	    peer.start = peer.end = start + chars.length();
	    peer.chars = "";
	} else {
	    // The two ranges are truly overlapping...
	    // Compute in terms of original bases...
	    int dl = chars.length() - (end - start);
	    // The peer starts inside this edit and ends at or after its end. This edit is cut back to
	    // the peer's start, and the peer starts after this edit's new chars.
	    end = peer.start;
	    peer.start = start + chars.length();
	    peer.end += dl;
	}
    }

}
