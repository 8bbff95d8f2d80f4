package solvovio.util;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Hashtable;
import java.util.Vector;

// Reads nested lists from a StreamTokenizer.  Each list becomes an
// Object[] whose first element is the Character that opened it.

public
class SExpr {

    public static Object EOF = new Object();   // marker for termination
    public static Character TOP;               // Character object for the top level
    
    // Parallel arrays holding the open and matching close characters.
    private static char[] openChars = {'\0','(','{','[', '<'};
    /**
     * Index 0 is the top level; its close value never matches a byte from the stream, so the
     * top-level list ends only at end of input.
     */
    private static char[] closeChars = {(char) 0xffff,')','}',']', '>'};
    private static Character[] openCharObjects;
    private Hashtable lineInfo;
    private Object root;

    static {
        int i = openChars.length;
        openCharObjects = new Character[i];
        while(--i >= 0) openCharObjects[i] = new Character(openChars[i]);
        TOP = openCharObjects[0];
        }

    /** canonical constructor.  Yields a file structure from the
    **   specified tokenizer.
    */
	public SExpr(StreamTokenizer st) throws IOException {
		this(st, false);
	}


	/**
	 * With redundantBrackets the whole stream becomes one list headed by TOP.
	 */
	public SExpr(StreamTokenizer st, boolean redundantBrackets) throws IOException {

	    Hashtable canonical = new Hashtable(); 
	    if (redundantBrackets) {
	        // Read the whole file as one top-level list
	        root = readList(st, 0, canonical, true);
	    }
	    else {
		// Read a single value
		root = nextValue(st, (char) 0, canonical, true);
	    }
	}

    /**
     * Shares line information so getLine works on subtrees of the original.
     */
    public SExpr(SExpr sEx, Object root) {
        this.root = root;
        this.lineInfo = sEx.lineInfo;
        }

    public Object getRoot() { return root; }

    /**
     * Equal objects share one Vector of (object, line) pairs, so repeated words on different lines
     * each keep their own line.
     */
    private void recordLine(Object obj, int line) {
        Vector occs = (Vector) lineInfo.get(obj);
        if (occs == null){
            occs = new Vector();
            lineInfo.put(obj, occs);
            }
        occs.addElement(obj);
        occs.addElement(new Integer(line));
        }

    // Equal objects share an entry; the exact object is found by identity.
    public int getLine(Object obj) {
        if (obj == null || lineInfo == null) return -1;
        Vector occs = (Vector) lineInfo.get(obj);
        if (occs == null) return -1;
        for (int i = 0; i < occs.size(); i+=2) {
            if (occs.elementAt(i) == obj)
                return ((Integer) occs.elementAt(i+1)).intValue();
            }
        return -1;
        }

    /**
     * Used only without line recording: equal strings then share one instance, which
     * identity-based line lookup could not tell apart.
     */
    private Object intern(Object value, Hashtable hash) {
        Object result;
        if (value != null) {
            if ((result = hash.get(value)) != null) return result;
            else { hash.put(value, value); }
            }
        return value;
        }
	    
    	// return a value or EOF. calls recursively within parens
    private Object nextValue(StreamTokenizer st, char closeChar,
                             Hashtable hash, boolean enableDebug)
                throws IOException {
        Object result;
        for(;;){
            switch (st.nextToken()) {
                case StreamTokenizer.TT_EOF:
                    if (lineInfo != null)
                        recordLine(EOF, st.lineno());
                    return EOF;
                case StreamTokenizer.TT_NUMBER:
                    result = new Double(st.nval);
                    if (lineInfo != null) recordLine(result, st.lineno());
                    return result;

                case StreamTokenizer.TT_WORD:
                case '"':
                case '\'':
                    // turn on debug only if at top level
                    if (enableDebug && "-*-debug-*-".equalsIgnoreCase(st.sval)){
                        if (lineInfo == null)
                            lineInfo = new Hashtable();
                        continue;          // Ignore and read more
                        }
                    result = st.sval;

                    if (lineInfo != null)
                        recordLine(result, st.lineno());
                    else
                        // intern it
                        result = intern(result, hash);
                    return result;
                }

            // Test for matching closing character
            if (st.ttype == closeChar) {
                if (lineInfo != null)
                    recordLine(EOF, st.lineno());
                return EOF;
                }
            // Test for any open character
            for (int i = 1; i < openChars.length; i++) {
                if (st.ttype == openChars[i]) {
                    return readList(st, i, hash, false);
                    }
                }
            // not one of the pre-established symbols

            result = new Character((char) st.ttype);
            if (lineInfo != null) 
                recordLine(result, st.lineno());
            return result;
            }
        }
        
    private Object[] readList(StreamTokenizer st,
                              int openIndex,
                              Hashtable hash, boolean enableDebug)
        throws IOException {
        Object result = null;
	int lineNo = st.lineno();
        if (lineInfo != null) {
            result = new Character(openChars[openIndex]);
            recordLine(result, lineNo);
	    }
	else  {
	    // Shared Character objects are used when lines are not recorded; with recording, each list
	    // gets its own so identity finds its line.
	    result = openCharObjects[openIndex];
	    }

        Vector vector = new Vector();
        vector.addElement(result);
        char closeChar = closeChars[openIndex];
        for (;;) {
            result = nextValue(st, closeChar, hash, enableDebug);
            if (result == EOF) break;
            vector.addElement(result);
            enableDebug = false;
            }
        Object[] objs = new Object[vector.size()];
        vector.copyInto(objs);
        // A list is recorded with the line of its opening character.
        if (lineInfo != null) recordLine(objs, lineNo);
        return objs;
        }
}
