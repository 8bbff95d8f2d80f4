/*
 * Decompresses raw deflate or zlib-wrapped data in steps, with a factory that prefers the
 * java.util.zip-backed subclass and falls back to this decoder. Callers append compressed bytes
 * with setInput and pull output with inflate. inflate runs a resumable state machine over block
 * headers, dynamic table headers, Huffman symbols and stored bytes, writing into a ring window
 * that also serves back-references, then drains it into the caller's array. Bits are read least
 * significant first from a 64-bit buffer fed by the input array; running out raises
 * NeedInputException up to inflate, and each state keeps fields so the next call resumes.
 */
package solvovio.util.zip;

// Abstraction that includes methods with signatures identical to the
// java.util.zip.Inflater methods.
public class Inflater {
    /**
     * Set at class load when java.version compares at least "1.1" as a string; getInflater clears
     * it after the first failed load of Inflater11, so later calls go straight to this class.
     */
    static boolean useInflater11 = false;
    static {
	// getProperty can throw a SecurityException; any failure leaves the flag false.
	try {
	    String version = System.getProperty("java.version");
	    if ((version != null) && (version.compareTo("1.1") >= 0)) {
		// A 1.1 VM is present; getInflater will try Inflater11 and
		// fall back to the homegrown Inflater if that fails.
		useInflater11 = true;
	    }
	} catch (Throwable ignore) {
        }
    }

    private static final boolean debug = false;

    /**
     * True when a zlib header and trailer surround the deflate data; Inflater11 reads it only on
     * first use, because getInflater sets it after construction.
     */
    protected boolean zlibWrapper; // wrapper or raw?

    public static Inflater getInflater() {
	return getInflater(false);
    }

    /**
     * nowrap true means raw deflate. newInstance can only call the no-argument constructor, so the
     * wrapper flag is set on the result afterwards.
     */
    public static Inflater getInflater(boolean nowrap) {
	if (useInflater11) {
	    try {
		Inflater result = (Inflater)Class.forName(
		    "solvovio.util.zip.Inflater11").newInstance();
		result.zlibWrapper = !nowrap;
		return result;
	    } catch (Exception  fallThrough) {
		// no support for java.util.zip classes
		useInflater11 = false;
		return new Inflater(nowrap);
	    }
	} else {
	    return new Inflater(nowrap);
	}
    }

    static private final int DEFLATE_METHOD = 8;

    private static final int FDICT_FLAG = 0x0020;

    static private final int MAX_WINDOW_BITS = 15;
    static private final int DEFAULT_DIST_BITS = 5;
    static private final int MAX_DIST_EXTRA_BITS = 13;

    /**
     * Most extra bits after a code-length symbol (symbol 18 takes 7), added to the lookahead so a
     * whole symbol is buffered before it is consumed.
     */
    private static final int CODE_LENGTH_LOOKAHEAD = 7;

    private static final int WINDOW_SIZE = 1 << MAX_WINDOW_BITS;
    static private final int END_OF_BLOCK = 256;
    private static final int FIRST_LENGTH_CODE = 257;

    /**
     * Size of the fixed literal/length alphabet; dynamic literal tables use the same size, so
     * symbols not sent keep length 0.
     */
    private static final int FIXED_LITERAL_CODES = 288;
    private static final int FIXED_DIST_CODES = 32;

    /**
     * Base match length and distance per code, filled by initialize from the extra-bit tables.
     */
    private int[] lengthBase, distBase;
    private int[] lengthExtraBits = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0
    };
    private int[] distExtraBits = {
	0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
	7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };

    private final static int STATE_RESERVED_0 = 0;
    private final static int STATE_RESERVED_1 = 1;
    private final static int STATE_RESERVED_2 = 2;

    /**
     * Match length decoded in STATE_LITERAL and kept for STATE_DISTANCE, since input can run out
     * between the two.
     */
    private int copyLength;

    private int state = STATE_BLOCK_HEADER;

    private static final int STATE_ZLIB_HEADER       = 2;
    private static final int STATE_BLOCK_HEADER      = 3;
    private static final int STATE_DYNAMIC_HEADER    = 4;
    private static final int STATE_CODE_LENGTHS      = 5;
    private static final int STATE_CODE_SYMBOLS      = 6;
    private static final int STATE_LITERAL           = 0;
    private static final int STATE_DISTANCE          = 1;
    private static final int STATE_STORED_HEADER     = 7;
    private static final int STATE_STORED_BYTES      = 8;
    private static final int STATE_CHECKSUM 	      = 9;
    private static final int STATE_DONE              = 10;

    private boolean lastBlock;
    /**
     * Bytes of the current stored block still to copy.
     */
    private int storedRemaining;

    private static final boolean traceEnabled = debug;

    private int pendingBits;

    private int lastDistance;
    private int lastLength;
    private int savedBitBuffer;

    /**
     * Active decode tables of 1 << litLenBits (or distBits) entries, indexed by the next bits in
     * stream order, giving the symbol and its true code length; they point at the cached fixed
     * tables or freshly built dynamic ones.
     */
    private int[] litLenCodes;
    private int[] litLenLengths;
    private int litLenBits;
    private int[] distCodes;
    private int[] distLengths;
    private int distBits;

    /**
     * Built on the first fixed-code block and reused by every later one.
     */
    private int[] fixedLitCodes;
    private int[] fixedLitLengths;
    private int fixedLitBits;
    private int[] fixedDistCodes;
    private int[] fixedDistLengths;
    private int fixedDistBits;

    /**
     * Dynamic header counts and partial results live in fields so readDynamicHeader can resume
     * after running out of input.
     */
    private int numLitCodes;
    private int numDistCodes;
    private int numCodeLengthCodes;
    private static final int NUM_CODE_LENGTH_CODES = 19;
    /**
     * Order in which the 3-bit lengths of the code-length code appear in a dynamic header.
     */
    private int codeLengthOrder[] = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
    };
    private int[] codeLengthLengths;
    private int codeLengthIndex;
    private int[] clSymbols;
    private int[] clLengths;
    private int clBits;

    private int[] codeLengths;
    private int codeIndex;

    /**
     * 256-entry byte reversal table, built on first use from nibbleReverse.
     */
    private int[] byteReverse;
    private int[] nibbleReverse = {
        0x00, 0x08, 0x04, 0x0C, 0x02, 0x0A, 0x06, 0x0E,
        0x01, 0x09, 0x05, 0x0D, 0x03, 0x0B, 0x07, 0x0F
    };

    private static final int DEFAULT_BUFFER_SIZE = 1024;
    /**
     * Ring holding both undelivered output and history for back-references, DEFAULT_BUFFER_SIZE
     * bytes larger than the 32 KB window. windowPos is the next write slot; the windowAvail
     * undelivered bytes sit just behind it.
     */
    private byte[] window = new byte[WINDOW_SIZE + DEFAULT_BUFFER_SIZE];
    private int windowPos;
    private int windowAvail;
    private int totalOut;

    /**
     * fillBits can leave up to minimum + 7 valid bits, more than 32 for a 15-bit distance code
     * with 13 extra bits, hence a long.
     */
    private long bitBuffer;
    private int bitCount;
    /**
     * Unread compressed bytes are input[inputPos..inputLimit-1]; totalIn counts bytes already
     * consumed and dropped by compaction.
     */
    private byte[] input = new byte[DEFAULT_BUFFER_SIZE];
    private int inputLimit;
    private int inputPos;
    private int totalIn;

    public Inflater() {
	initialize(false);
    }

    public Inflater(boolean nowrap) {
	initialize(nowrap);
    }

    /**
     * Each pass decodes until the window holds min(len, WINDOW_SIZE) bytes or input runs out, then
     * copies what is there. A NeedInputException ends the loop, but bytes already produced are
     * still delivered. Returns the count written, 0 when nothing could be produced.
     */
    public int inflate(byte[] b, int off, int len) throws InflateException {
	boolean needInput = false;
	int origLen = len;
	while (!needInput && (len > 0) && ((windowAvail > 0) || !finished())) {
	    try {
		runStateMachine(Math.min(len, WINDOW_SIZE));
	    } catch (NeedInputException error) {
		needInput = true;
	    }
	    int size = Math.min(len, windowAvail);
	    drainWindow(b, off, size);
	    off += size;
	    len -= size;
	}
	return origLen - len;
    }

    /**
     * Counts only bytes left in the input array, not bits already moved into bitBuffer.
     */
    public boolean needsInput() {
	return inputExhausted() && !finished();
    }

    public boolean finished() {
	return (state == STATE_DONE);
    }

    /**
     * Appends after any unread input instead of replacing it, so leftover bytes are decoded first.
     */
    public void setInput(byte[] buf, int off, int len) {
	appendInput(buf, off, len);
    }

    /**
     * Restarts at the zlib header or first block header and discards the window, the buffered
     * input and the pending bits.
     */
    public void reset() {
	state = zlibWrapper ? STATE_ZLIB_HEADER : STATE_BLOCK_HEADER;
	lastBlock = false;

	resetWindow();
	resetInput();
    }

    private void initialize(boolean noHeader) {
	zlibWrapper = !noHeader;

	// Each base is the previous base plus 2^extra of the previous code: lengthBase[8] = 10 + 1 =
	// 11, lengthBase[9] = 11 + 2 = 13.
	lengthBase = new int[lengthExtraBits.length];
	lengthBase[0] = 3;
	for (int i = 0; i < lengthExtraBits.length - 1; i++) {
	    lengthBase[i + 1] = lengthBase[i] + (1 << lengthExtraBits[i]);
	}
	// The sum would give 259 for the last length code, so it is set to 258.
	lengthBase[28] = 258;
	distBase = new int[distExtraBits.length];
	// Distance bases follow the same rule: 1, 2, 3, 4, 5, 7, 9, 13 and so on.
	distBase[0] = 1;
	for (int i = 0; i < distExtraBits.length - 1; i++) {
	    distBase[i + 1] = distBase[i] + (1 << distExtraBits[i]);
	}

	reset();
    }

    /**
     * Decodes literals and matches until the window holds minLength bytes, the block ends or input
     * runs out. Each symbol is buffered with its extra bits before any bit is taken, so running
     * out never leaves one half consumed.
     */
    private void decodeHuffman(int minLength) throws NeedInputException,
						     InflateException {
	// Longest literal/length code plus at most 5 extra length bits.
	int literalBits = litLenBits + 5;
	int literalMask = (1 << litLenBits) - 1;
	// Longest distance code plus at most 13 extra bits.
	int distBits = this.distBits + MAX_DIST_EXTRA_BITS;
	int distMask = (1 << this.distBits) - 1;

	while (windowAvail < minLength) {
	    switch (state) {
	    case STATE_LITERAL:
		{
		if (bitCount < literalBits)
		    fillBits(literalBits);
		// The low litLenBits bits index the table directly; shorter codes fill several slots, and
		// the stored length says how many bits to drop.
		int value = (int)bitBuffer & literalMask;
		int literalInfo = litLenCodes[value];
		int literalInfoLen = litLenLengths[value];
		// A zero length marks a bit pattern that no code maps to.
		if (literalInfoLen <= 0)
		    throw new InflateException("bad huffman tree");
		bitBuffer >>>= literalInfoLen;
		bitCount -= literalInfoLen;
		if (literalInfo < END_OF_BLOCK) {
		    putByte(literalInfo);
		} else if (literalInfo == END_OF_BLOCK) {
		    // end of block
		    if (lastBlock) {
			// After the final block the data continues at a byte boundary, where the zlib trailer
			// starts.
			state = (zlibWrapper) ? STATE_CHECKSUM : STATE_DONE;
			alignToByte();
			return;
		    }
		    state = STATE_BLOCK_HEADER;
		    return;
		} else {
		    // Length
		    literalInfo -= FIRST_LENGTH_CODE;
		    // Length symbol 257 is index 0; symbol 266 gives index 9, base 13 plus one extra bit,
		    // so 13 or 14.
		    copyLength = lengthBase[literalInfo]
			+ readBits(lengthExtraBits[literalInfo]);
		    state = STATE_DISTANCE;
		}
		break;
		}
	    case STATE_DISTANCE:
		{
		if (bitCount < distBits)
		    fillBits(distBits);
		int value = (int)bitBuffer & distMask;
		int distInfo = distCodes[value];
		int distInfoLen = distLengths[value];
		if (distInfoLen <= 0)
		    throw new InflateException("bad huffman tree");
		bitBuffer >>>= distInfoLen;
		bitCount -= distInfoLen;
		int distance = distBase[distInfo]
		    + readBits(distExtraBits[distInfo]);
		copyMatch(distance, copyLength);
		state = STATE_LITERAL;
		return;
		}
	    default:
		return;
	    }
	}
    }

    /**
     * Steps through states until the window holds minLength bytes, the stream is done, or
     * NeedInputException escapes to inflate. States with fixed-size fields buffer them all with
     * one fillBits before consuming any, so a retry starts the state cleanly.
     */
    private void runStateMachine(int minLength) throws NeedInputException,
						       InflateException {
	while (windowAvail < minLength) {
	    switch (state) {
	    case STATE_ZLIB_HEADER:
		{
		// CMF and FLG: low nibble the method, high nibble the window size minus 8, and FDICT marks
		// a preset dictionary, which is rejected.
		fillBits(16);
		int method = readBits(4);
		int info = readBits(4);
		int flags = readBits(8);
		if ((method != DEFLATE_METHOD)
		    || (info > (MAX_WINDOW_BITS - 8)
                        || ((flags & FDICT_FLAG) != 0)))
		    {
		    throw new InflateException("bad zlib header");
		}
		state = STATE_BLOCK_HEADER;
		}
		break;

	    case STATE_STORED_HEADER:
		{
		// LEN then NLEN, each little-endian 16-bit; LEN gives the count of raw bytes that follow.
		fillBits(32);
		int len = readBits(8);
		len |= (readBits(8) << 8);
		int nlen = readBits(8);
		nlen |= (readBits(8) << 8);
		storedRemaining = len;
		state = STATE_STORED_BYTES;
		}
		break;

	    // One byte per pass lets the outer loop stop once the window is full enough;
	    // storedRemaining keeps the place across calls.
	    case STATE_STORED_BYTES:
		if (storedRemaining > 0) {
		    putByte(readBufferedByte());
		    storedRemaining -= 1;
		}
		// A zero-length stored block ends here without copying.
		if (storedRemaining == 0) {
		    if (lastBlock) {
			state = (zlibWrapper) ? STATE_CHECKSUM : STATE_DONE;
		    } else {
			state = STATE_BLOCK_HEADER;
		    }
		}
		break;

	    case STATE_BLOCK_HEADER:
		// Once the final block's header has been read, no further header is parsed.
		if (lastBlock)
		    return;
		// BFINAL is the first bit, then the two-bit BTYPE.
		fillBits(3);
		lastBlock = (readBits(1) == 1);
		int type = readBits(2);
		if (type == 0) {
		    // stored block
		    alignToByte();
		    // Stored blocks start at a byte boundary, so alignToByte has just dropped the rest of
		    // the current byte.
		    state = STATE_STORED_HEADER;
		} else if (type == 1) {
		    // static huffman
		    setupFixedTables();
		    state = STATE_LITERAL;
		} else if (type == 2) {
		    // dynamic huffman
		    state = STATE_DYNAMIC_HEADER;
		} else {
		    throw new InflateException("Bad block type " + type);
		}
		break;

	    // All three dynamic-header phases share one resumable reader.
	    case STATE_DYNAMIC_HEADER:
	    case STATE_CODE_LENGTHS:
	    case STATE_CODE_SYMBOLS:
		readDynamicHeader();
		break;

	    case STATE_LITERAL:
            case STATE_DISTANCE:
		decodeHuffman(minLength);
                break;

            case STATE_CHECKSUM:
		// Skips the four-byte zlib trailer after the final block.
		skipBits(32);
		state = STATE_DONE;
		break;

            case STATE_DONE:
                return;
	    }
	}
    }

    /**
     * Reads a dynamic block header in three resumable phases: the HLIT, HDIST and HCLEN counts;
     * the 3-bit lengths of the code-length code; then the code lengths of both alphabets, from
     * which the decode tables are built.
     */
    private void readDynamicHeader() throws NeedInputException,
					    InflateException {
	while (true) {
	    switch (state) {
	    case STATE_DYNAMIC_HEADER:
		// 5 + 5 + 4 bits; HLIT 29 gives 286 literal/length codes, HDIST 29 gives 30 distance
		// codes.
		fillBits(14);
		numLitCodes = readBits(5) + 257;
		numDistCodes = readBits(5) + 1;
		numCodeLengthCodes = readBits(4) + 4;
		codeLengthLengths = new int[NUM_CODE_LENGTH_CODES];
		codeLengthIndex = 0;
		state = STATE_CODE_LENGTHS;
		break;

	    case STATE_CODE_LENGTHS:
		// codeLengthIndex advances only after a read succeeds, so running out resumes at the same
		// entry; entries not sent keep length 0.
		while (codeLengthIndex < numCodeLengthCodes) {
		    int codeLength = readBits(3);
		    codeLengthLengths[codeLengthOrder[codeLengthIndex++]] =
                        codeLength;
		}
		{
		int[] lengthLengthCodes = new int[NUM_CODE_LENGTH_CODES];
		// Decode table for the code-length alphabet, indexed by clBits stream bits.
		clBits = buildCodes(codeLengthLengths, lengthLengthCodes);
		clSymbols = new int[1 << clBits];
		clLengths = new int[1 << clBits];
		fillTable(codeLengthLengths, lengthLengthCodes,
                          clBits, clSymbols, clLengths);
		codeLengths = new int[numLitCodes + numDistCodes];
		codeIndex = 0;
		state = STATE_CODE_SYMBOLS;
		}
		break;

	    case STATE_CODE_SYMBOLS:
		while (codeIndex < (numLitCodes + numDistCodes)) {
		    // Buffers the longest code-length code plus up to 7 extra bits before consuming
		    // anything, so codeIndex stays valid if input runs out.
		    fillBits(clBits + CODE_LENGTH_LOOKAHEAD);
		    int value = peekBits(clBits);
		    int symbol = clSymbols[value];
		    int symbolLength = clLengths[value];
		    if (symbolLength <= 0)
			throw new InflateException("bad huffman tree");
		    skipBits(symbolLength);
		    switch (symbol) {
		    case 16:
			{
			// copy previous
			int repeatLength = readBits(2) + 3;
			// Repeats the last written length 3 to 6 times.
			int previous = codeLengths[codeIndex - 1];
			while (repeatLength-- > 0) {
			    codeLengths[codeIndex++] = previous;
			}
			}
			break;

		    case 17:
			{
			// repeat zero
			int repeatLength = readBits(3) + 3;
			// Writes 3 to 10 zeros.
			while (repeatLength-- > 0) {
			    codeLengths[codeIndex++] = 0;
			}
			}
			break;

		    case 18:
			{
			// repeat zero 11+
			int repeatLength = readBits(7) + 11;
			// Writes 11 to 138 zeros.
			while (repeatLength-- > 0) {
			    codeLengths[codeIndex++] = 0;
			}
			}
			break;

		    // Symbols 0 to 15 are code lengths themselves.
		    default:
			// literal bit length
			codeLengths[codeIndex++] = symbol;
			break;
		    }
		}
		// Literal and distance lengths share one array, so a repeat run may span both.
		buildDynamicTables();
		state = STATE_LITERAL;
		return;

	    default:
		return;
	    }
	}
    }

    /**
     * Fixed code lengths: literals 0-143 use 8 bits, 144-255 use 9, 256-279 use 7 and 280-287 use
     * 8; all 32 distance codes use 5.
     */
    private void setupFixedTables() {
	if (fixedLitCodes == null) {
            // Setup literal/length table
            int[] lengthLengths = new int[FIXED_LITERAL_CODES];
            int lengthLengthsLen = lengthLengths.length;
            int[] lengthCodes = new int[lengthLengthsLen];
            int numLiterals = 144;
            int i;
            for (i = 0; i < numLiterals; i++) {
                lengthLengths[i] = 8;
            }
            numLiterals = END_OF_BLOCK;
            while (i < numLiterals) {
                lengthLengths[i++] = 9;
            }
            numLiterals += 24;
            while (i < numLiterals) {
                lengthLengths[i++] = 7;
            }
            while (i < lengthLengths.length) {
                lengthLengths[i++] = 8;
            }
            fixedLitBits = buildCodes(lengthLengths, lengthCodes);
            fixedLitCodes = new int[1 << fixedLitBits];
            fixedLitLengths = new int[1 << fixedLitBits];
            fillTable(lengthLengths, lengthCodes, fixedLitBits,
                      fixedLitCodes, fixedLitLengths);

            // Setup distance table
            lengthLengths = new int[FIXED_DIST_CODES];
            lengthLengthsLen = lengthLengths.length;
            lengthCodes = new int[lengthLengthsLen];
            for (i = 0; i < lengthLengthsLen; i++) {
                lengthLengths[i] = 5;
            }
            fixedDistBits = buildCodes(lengthLengths, lengthCodes);
            fixedDistCodes = new int[1 << fixedDistBits];
            fixedDistLengths = new int[1 << fixedDistBits];
            fillTable(lengthLengths, lengthCodes, fixedDistBits,
                      fixedDistCodes, fixedDistLengths);
        }
	litLenCodes = fixedLitCodes;
	litLenLengths = fixedLitLengths;
	litLenBits = fixedLitBits;
	distCodes = fixedDistCodes;
	distLengths = fixedDistLengths;
	distBits = fixedDistBits;
    }

    /**
     * Splits codeLengths into the literal/length part, zero-padded to 288 entries, and the
     * distance part, padded to 32, then builds a canonical code and decode table for each.
     */
    private void buildDynamicTables() {
        int[] lengthLengths = new int[FIXED_LITERAL_CODES];
        int[] lengthCodes = new int[lengthLengths.length];
        int numLiterals = numLitCodes;
        System.arraycopy(codeLengths, 0, lengthLengths, 0, numLiterals);
        litLenBits = buildCodes(lengthLengths, lengthCodes);
        litLenCodes = new int[1 << litLenBits];
        litLenLengths = new int[1 << litLenBits];
        fillTable(lengthLengths, lengthCodes, litLenBits,
                  litLenCodes, litLenLengths);
        // Setup distance table
        lengthLengths = new int[FIXED_DIST_CODES];
        lengthCodes = new int[lengthLengths.length];
        System.arraycopy(codeLengths, numLiterals,
                         lengthLengths, 0, numDistCodes);
        distBits = buildCodes(lengthLengths, lengthCodes);
        distCodes = new int[1 << distBits];
        distLengths = new int[1 << distBits];
        fillTable(lengthLengths, lengthCodes, distBits,
                  distCodes, distLengths);
    }

    // Assigns canonical Huffman codes for the given lengths into codes;
    // returns the longest code length.
    private int buildCodes(int[] lengths, int[] codes) {
	int maxBits = 0;
	// Lengths must lie in 0..15 to index these arrays.
	int[] lengthHist = new int[MAX_WINDOW_BITS + 1];
	int[] nextCode = new int[MAX_WINDOW_BITS + 1];
	for (int i = 0; i < lengths.length; i++) {
	    lengthHist[lengths[i]]++;
	    maxBits = Math.max(maxBits, lengths[i]);
	}
	// Within each length, codes go in symbol order after all shorter codes: lengths {2, 1, 3, 3}
	// give first codes 0, 2, 6 for lengths 1-3 and codes 10, 0, 110, 111 in binary.
	int code = 0;
	// Symbols of length 0 get no code and must not push the others along.
	lengthHist[0] = 0;
	for (int i = 1; i <= MAX_WINDOW_BITS; i++) {
	    code = (code + lengthHist[i - 1]) << 1;
	    nextCode[i] = code;
	}
	for (int i = 0; i < lengths.length; i++) {
	    if (lengths[i] != 0) {
		codes[i] = nextCode[lengths[i]]++;
            }
	}

        return maxBits;
    }

    /**
     * Deflate sends codes most significant bit first while bits leave bitBuffer from the low end,
     * so each code is padded with every trailing bit pattern and reversed. With bits 3, code 10 of
     * length 2 becomes 100 and 101, stored at slots 001 and 101.
     */
    private void fillTable(int[] lengths, int[] codes, int bits,
                           int[] table, int[] tableLengths) {
        for (int i = 0; i < codes.length; i++) {
            if (lengths[i] != 0) {
		int dupBits = bits - lengths[i];
		int dupCount = 1 << dupBits;
		int codeBase = codes[i] << dupBits;
		for (int c = codeBase; c < codeBase + dupCount; c++) {
		    int mirrorIndex = reverseBits(c, bits);
		    table[mirrorIndex] = i;
		    tableLengths[mirrorIndex] = lengths[i];
		}
	    }
	}
    }

    /**
     * Works for bits up to 16: moves the low bits to the top of a 16-bit word, then swaps and
     * reverses its two bytes. Value 4 with bits 3 becomes 0x8000, which reverses to 1.
     */
    private int reverseBits(int value, int bits) {
	if (byteReverse == null) {
	    byteReverse = new int[256];
	    for (int i = 0; i < 256; i++) {
		byteReverse[i] = ((nibbleReverse[i & 0x0f]) << 4)
                    | nibbleReverse[i >> 4];
	    }
	}
	value <<= (16 - bits);
	return (byteReverse[value & 0x00ff] << 8)
            | byteReverse[value >> 8];
    }

    private void resetWindow() {
	windowPos = 0;
	windowAvail = 0;
	totalOut = 0;
    }

    /**
     * Copies length bytes from distance back in the ring, in chunks that stop at the array end for
     * both source and destination, so each chunk is contiguous.
     */
    private void copyMatch(int distance, int length) {
	while (length > 0) {
	    int copyStart = (windowPos - distance + window.length)
                % window.length;
            int chunkEnd = Math.min(Math.min(length,
                                             window.length - windowPos),
                                    window.length - copyStart);
            // When the source runs into the bytes being written, copying one by one repeats the
            // pattern; distance 1, length 5 writes the last byte five times, which arraycopy would
            // not.
            if (((copyStart + chunkEnd) > windowPos) && (windowPos >= copyStart)) {
		for (int i = 0; i < chunkEnd; i++) {
		    window[windowPos + i] = window[copyStart + i];
                }
	    } else {
		System.arraycopy(window, copyStart, window, windowPos, chunkEnd);
            }

	    windowPos = (windowPos + chunkEnd) % window.length;
	    windowAvail += chunkEnd;
	    length -= chunkEnd;
	}
    }

    private void putByte(int b) {
	window[windowPos] = (byte)b;
	windowPos = (windowPos + 1) % window.length;
	windowAvail += 1;
    }

    /**
     * The oldest undelivered bytes start windowAvail behind windowPos; the copy splits where the
     * ring wraps.
     */
    private void drainWindow(byte[] buf, int off, int len) {
	if (len > windowAvail) {
	    throw new IllegalArgumentException();
        }
	while (len > 0) {
	    int copyStart = (windowPos - windowAvail + window.length)
                % window.length;
	    int chunkEnd = Math.min(len, window.length - copyStart);
	    System.arraycopy(window, copyStart, buf, off, chunkEnd);
	    off += chunkEnd;
	    len -= chunkEnd;
	    windowAvail -= chunkEnd;
	    totalOut += chunkEnd;
	}
    }

    private void resetInput() {
	bitBuffer = 0;
	bitCount = 0;

	inputLimit = 0;
	inputPos = 0;
	totalIn = 0;
    }

    /**
     * Moves unread bytes to the front and adds the new ones after them, swapping in a buffer of
     * exactly the needed size when they don't fit. A 1024-byte buffer with 24 unread and 100 new
     * bytes is kept and ends with inputLimit 124.
     */
    private void appendInput(byte[] buf, int off, int len) {
	if ((inputLimit - inputPos) + len > input.length) {
	    // need to compress the buffer and/or resize it
	    byte[] newInput
                = new byte[(inputLimit - inputPos) + len];
	    System.arraycopy(input, inputPos, newInput, 0,
			     inputLimit - inputPos);
	    System.arraycopy(buf, off, newInput, inputLimit - inputPos, len);
	    input = newInput;
	    inputLimit = (inputLimit - inputPos) + len;
	} else {
	    System.arraycopy(input, inputPos, input, 0, inputLimit - inputPos);
	    System.arraycopy(buf, off, input, inputLimit - inputPos, len);
	    inputLimit = (inputLimit - inputPos) + len;
	}
	// Bytes before inputPos were consumed; they are counted before the position resets.
	totalIn += inputPos;
	inputPos = 0;
    }

    private boolean inputExhausted() {
	return inputPos >= inputLimit;
    }

    /**
     * Adds whole input bytes above the current bits until at least minimum are held; bytes added
     * before input runs out stay buffered, so a retry loses nothing.
     */
    private void fillBits(int minimum) throws NeedInputException {
	while (bitCount < minimum) {
	    bitBuffer |= ((long)nextInputByte() << bitCount);
	    bitCount += 8;
	}
    }

    private int peekBits(int bits) throws NeedInputException {
	if (bitCount < bits)
            fillBits(bits);
	return (int)bitBuffer & ((1 << bits) - 1);
    }

    private int readBits(int bits) throws NeedInputException {
	if (bitCount < bits)
            fillBits(bits);
	int result = (int)bitBuffer & ((1 << bits) - 1);
	bitBuffer >>>= bits;
	bitCount -= bits;
	return result;
    }

    private void skipBits(int bits) throws NeedInputException {
	if (bitCount < bits)
            fillBits(bits);
	bitBuffer >>>= bits;
	bitCount -= bits;
    }

    /**
     * Bytes are added whole, so bitCount % 8 is what remains of the byte being read.
     */
    private void alignToByte() throws NeedInputException {
	skipBits(bitCount % 8);
    }

    /**
     * Reads the input array directly when bitBuffer is zero, otherwise takes the low 8 buffered
     * bits.
     */
    private int readBufferedByte() throws NeedInputException {
	if (bitBuffer == 0) {
	    return nextInputByte();
	}
	return readBits(8);
    }

    /**
     * Throws instead of blocking; the mask returns the byte as 0..255.
     */
    private int nextInputByte() throws NeedInputException {
	if (inputPos >= inputLimit)
            throw new NeedInputException();
	return input[inputPos++] & 0xff;
    }
}
