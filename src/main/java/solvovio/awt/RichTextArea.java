package solvovio.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.PrintStream;

// Internal invariants:

//     text[0] ... text[textLength-1] are characters set by append()
//     text.length >= textLength

//     characters below formattingBoundary are frozen: addFormat() no longer
//     changes them and they may be laid out into lines

//     runEnds[0] == 0
//     runEnds[1] > 0
//     runEnds[runCount] == textLength
//     runEnds[*] are strictly monotonically increasing
//     runFonts[runCount] == null
//     runBackgrounds[runCount] == null
//     runForegrounds[runCount] == null
//     runEnds.length > runCount + 1

//     lineTops[0] == 0
//     lineTops[1] > 0
//     lineStarts[0] == 0
//     lineStarts[1] >= lineStarts[0]
//     lineStarts[lineCount] == lineStart
//     lineStarts[lineCount-1] < formattingBoundary
//     lineStarts[*] are monotonically increasing
//     lineTops[*] are strictly monotonically increasing
//     lineTops.length > lineCount + 1

public class RichTextArea extends ScrollCanvas {

    private static AWT awtHelper = AWT.getAWT();

    /**
     * Guards the text, run and line arrays. Methods that also reach ScrollCanvas take this lock
     * first and ScrollCanvas's own lock second.
     */
    private Object textLock = new Object();
    
    private char text[];
    private int textLength;
    private int formattingBoundary;

    /**
     * Index where the next line to lay out begins; kept equal to lineStarts[lineCount] once reflow
     * finishes.
     */
    private int lineStart;

    /**
     * runEnds[i] is where run i begins and runEnds[i+1] where it ends; the entry at runCount is a
     * sentinel holding textLength with null attributes.
     */
    private int runEnds[];
    private Font runFonts[];
    private Color runBackgrounds[];
    private Color runForegrounds[];
    private int runCount;

    private int lineTops[];
    private int lineBaselines[];
    private int lineStarts[];
    private int lineCount;

    private int rightMargin;
    private int leftMargin = 2;

    private boolean lineIncrementSet = false;

    private Color lastBackground;
    private Image backgroundImage;
    
    public boolean debug = false;
    
    public RichTextArea() {
	// The right margin keeps text clear of the strip the scrollbar occupies.
	rightMargin = scrollerWidth;
	// Starting sizes only; every array doubles when it fills.
	text = new char[100];
	runEnds = new int[50];
	runFonts = new Font[50];
	runBackgrounds = new Color[50];
	runForegrounds = new Color[50];
	lineTops = new int[30];
	lineBaselines = new int[30];
	lineStarts = new int[30];
	clear();
    }
    

    /////////////////////////////////////////////////////////////////////
    //
    // CORE API
    //

    
    //
    // These methods may be called from any thread (except 'paint',
    // see ScrollCanvas).
    //


    // Reset to empty, but maintain the size of the internal data structures.
    public void clear() {
	synchronized (textLock) { 
	    lineStart = 0;
	    formattingBoundary = 0;
	    textLength = 0;
	    runEnds[0] = 0;
	    runFonts[0] = null;
	    runBackgrounds[0] = null;
	    runForegrounds[0] = null;
	    runCount = 0;
	    lineTops[0] = 0;
	    lineStarts[0] = 0;
	    lineCount = 0;
	    setDisplayBounds(0, 0);
	    displayChanged();
	}
    }


    // Truncates the text.
    public void truncate(int length) {
	synchronized (textLock) { 
	    if (length < 0 || length > textLength) 
		throw new IllegalArgumentException("bad length");
	    textLength = length;
	    if (textLength < formattingBoundary) 
		formattingBoundary = textLength;
	    // Drops every run that would begin at or past the new end. Example: runEnds {0,5,9},
	    // truncate(3) drops run 1, leaving runEnds {0,3} and runCount 1.
	    while (runCount > 0 && runEnds[runCount-1] >= textLength) {
		runCount--;
		runFonts[runCount] = null;
		runBackgrounds[runCount] = null;
		runForegrounds[runCount] = null;
	    }	
	    runEnds[runCount] = textLength;
		
	    // Find last line whose characters are within truncation area,
	    // restart layout from there and try formatting again.
	    int oldDisplayBottom = lineTops[lineCount];
	    // Backs up to the last line that starts inside the kept text; reflow then lays it out
	    // again from there.
	    while(lineCount > 0 && lineStarts[lineCount] > textLength) 
		lineCount--;
	    lineStart = lineStarts[lineCount];
	    reflow();
	    setDisplayBounds(0, lineTops[lineCount]);
	    // Repaints the band between the new bottom and the old one.
	    displayChanged(lineTops[lineCount], oldDisplayBottom); 
	}
    }

    
    public void append(String s) {
	synchronized (textLock) { 
	    int length = s.length();
	    // Grows the buffer before getChars so the copy never runs past the array.
	    if (textLength + length > text.length) 
		ensureTextCapacity(length);
	    s.getChars(0, length, text, textLength);
	    // Add the empty format if there isn't one for the last run in place.
	    if (runCount == 0                          || 
	    	runFonts[runCount-1] != null           || 
		runBackgrounds[runCount-1] != null     ||
	    	runForegrounds[runCount-1] != null) 
		insertRun(runCount, textLength, null, null, null);
	    // The new or reused run already begins at the old textLength, so only the sentinel end
	    // moves. Appended text is not laid out until freeze() moves the boundary past it.
	    textLength += length;
	    runEnds[runCount] = textLength;
	}
    }
    
    
    // Set the formatting for the characters from start to start+length.  Out
    // of range and zero length operations are ignored.

    public void addFormat(int start, int length, RichTextFormat f) {
	addFormat(start, length, f.getFont(), f.getBGColor(), f.getFGColor());
    }


    public void addFormat(int start, int length, Font font, Color background, Color foreground) {
	synchronized (textLock) { 
	    // start is relative to the boundary. With the boundary at 40, addFormat(3, 5, ...) formats
	    // characters 43 to 47.
	    start += formattingBoundary;
	    
	    // finds end of legal region, w/o throwing ArrayIndexOutOfBounds
	    int beyond = Math.min(textLength,start+length);  
	    // A negative start, or a range lying wholly past the end of the text, is dropped here.
	    if (start < formattingBoundary || beyond <= start) return;
	    
	    // Walks back to the run that contains start, the last run beginning at or before it.
	    int runNumber = runCount;
	    while (runEnds[runNumber] > start) runNumber--;
	    
	    // Splits the run so one begins exactly at start; the new piece copies the old attributes.
	    if (runEnds[runNumber] < start) {
		insertRun(runNumber+1, start, runFonts[runNumber], runBackgrounds[runNumber], runForegrounds[runNumber]);
		runNumber++;
	    }
	    while (start < beyond) {
		int runLength = Math.min(beyond-start, runEnds[runNumber+1]-start);
		// Splits at beyond so the tail past the range keeps its old attributes.
		if (beyond < runEnds[runNumber+1]) 
		    insertRun(runNumber+1, beyond, runFonts[runNumber], runBackgrounds[runNumber], runForegrounds[runNumber]);
		// A null attribute leaves the current one, so successive formats layer on each other.
		if (font != null) runFonts[runNumber] = font;
		if (background != null) runBackgrounds[runNumber] = background;
		if (foreground != null) runForegrounds[runNumber] = foreground;
		start = runEnds[runNumber + 1];
		runNumber++;
	    }
	    dumpRuns("done");
	}
    }

    
    // Show the last line.
    public void showLast() {
	synchronized (textLock) { 
	    // Puts the bottom of the last line at the bottom of the view, or at the top when all text
	    // fits.
	    scrollTo(Math.max(0,lineTops[lineCount] - size().height));
	}
    }


    // Return the lower bound for formatting.
    public int getFormattingBoundary() {
	return formattingBoundary;
    }


    // Freezes the next 'count' characters and lays them out.
    public void freeze(int count) {
	synchronized (textLock) { 
	    // Clamped so freezing more than has been appended never runs past the text.
	    formattingBoundary = Math.min(formattingBoundary+count, textLength);
	    reflow();
	}
    }


    /////////////////////////////////////////////////////////////////////
    //
    // Utilities
    //


    private void dumpRuns(String msg) {
	if (!debug) return;
	PrintStream out = System.err;
	out.println("**** " + msg);
	for (int i = 0; i < runCount; i++) 
	    out.println(i + " " + runEnds[i] + " " + runFonts[i] + " " + 
			runBackgrounds[i] + " " + runForegrounds[i]);
	out.println(runCount + " " + runEnds[runCount]);
    }
	
    private void debugMsg(String msg) {
	if (!debug) return;
	System.err.println(msg);
    }
    

    /////////////////////////////////////////////////////////////////////
    //
    // ScrollCanvas methods
    //
    
    
    // These may be called from any thread (except paint, see ScrollCanvas)


    public void reshape(int x, int y, int width, int height) { 
	Dimension s = size(); 
	super.reshape(x,y,width,height); 
	// Line breaks depend only on width, so a height change needs no new layout.
	if (width != s.width) {
	    // lay the frozen text out again at the new width
	    synchronized (textLock) {
		lineStart = 0;
		lineCount = 0;
		reflow();
	    }
	    displayChanged();
	}
    }
    
    
    protected void paint(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight) {

	synchronized (textLock) { 

	    Dimension s = size();
	    Color background = getBackground();
	    if (background == null) return; // never been fully initialized, skip
	    if (backgroundImage == null || !background.equals(lastBackground)) {
		lastBackground = background;
		backgroundImage = awtHelper.imageFromColor(background);
	    }
	    Color foreground = getForeground();
	    Font defaultFont = getFont();


	    // Catches up on layout skipped while the component had no usable width.
	    if (lineStart < formattingBoundary)
		reflow();

	    awtHelper.fillWithImage(g, backgroundImage, clipX, clipY, clipWidth, clipHeight);
    
	    if (s.width <= 0) return; // too narrow to draw

	    int clipTop = clipY;
	    int clipBottom = clipTop + clipHeight;
	    int clipLeft = clipX;
	    int clipRight = clipLeft + clipWidth;

	    // First line whose top is at or above clipTop.
	    int line = binarySearchFloor(lineTops, lineCount+1, clipTop);
	    // Run that contains the first character of that line.
	    int run = binarySearchFloor(runEnds, runCount+1, lineStarts[line]);
	    int runStart = lineStarts[line];

	    // For every line that overlaps the clip area...
	    for(; line < lineCount && lineTops[line] < clipBottom; line++) {
		int paintStart = leftMargin;
		int lineHeight = lineTops[line+1] - lineTops[line];
		// For every run that overlaps the line...
		while (runStart < lineStarts[line+1]) {
		    // A fragment stops at the end of its run or its line, whichever comes first, so it
		    // uses a single font and color.
		    int fragmentLength = Math.min(runEnds[run+1] - runStart, lineStarts[line+1]-runStart);
		    // Does this run overlap with the clip area?
		    if (paintStart < clipRight) {
			int paintWidth = measureWidth(runStart, runStart+fragmentLength, run);
			if (paintStart + paintWidth >= clipLeft) {
			    if (runBackgrounds[run] != null) {
				g.setColor(runBackgrounds[run]);
				g.fillRect(paintStart, lineTops[line], paintWidth, lineHeight);
			    }
			    g.setColor((runForegrounds[run] != null) ? runForegrounds[run] : foreground);
			    g.setFont((runFonts[run] != null) ? runFonts[run] : defaultFont);
			    if (debug) {
				String fragment = new String(text,runStart,fragmentLength);
				debugMsg("paint/drawChars '"+fragment+"' @" + 
					   paintStart + "," + lineBaselines[line] + 
					   " for " + paintWidth + ", f=" + run);
			    }
			    // A newline that ends the line is not drawn.
			    if (text[runStart + fragmentLength - 1] == '\n')
				g.drawChars(text, runStart, fragmentLength - 1, paintStart, lineBaselines[line]);
			    else
				g.drawChars(text, runStart, fragmentLength, paintStart, lineBaselines[line]);
			}  
			paintStart += paintWidth;
		    }
		    
		    runStart += fragmentLength;
		    // Moves to the next run only once this one is used up; a run can span several lines.
		    if (runEnds[run+1] <= runStart) run++;
		}
	    }
	    return;
	}
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Internal methods; user must hold textLock and be sure that new updates
    // don't overwrite previous live data.


    private void insertRun(int i, int end, Font font, Color bg, Color fg) {
	// Room for one more run plus the sentinel.
	ensureRunCapacity(1);
	for (int j = runCount+1; j > i; j--) {
	    runEnds[j] = runEnds[j-1];
	    runFonts[j] = runFonts[j-1];
	    runBackgrounds[j] = runBackgrounds[j-1];
	    runForegrounds[j] = runForegrounds[j-1];
	}
	runEnds[i] = end;
	runFonts[i] = font;
	runBackgrounds[i] = bg;
	runForegrounds[i] = fg;
	runCount++;
    }


    // Lays out the text from lineStart up to formattingBoundary.  If the
    // view was at the bottom, it stays at the bottom.

    private void reflow() {
	
	Dimension s = size();
	// With no room for text, layout is left for a later reflow, which paint() triggers.
	if (s.width - rightMargin - leftMargin <= 0) return;
	if (lineStart == formattingBoundary) return; // done
	
	// Makes lineStart a line start: reuses the line that already begins there, or appends it after
	// the line below it.
	int lineNo = binarySearchFloor(lineStarts, lineCount+1, lineStart);
	if (lineStarts[lineNo] == lineStart) lineCount = lineNo;
	else {
	    lineStarts[lineNo+1] = lineStart;
	    lineCount = lineNo+1;
	}
	if (lineStart>0 && text[lineStart-1] != '\n') { 
	    // If last line ends without newline, backup one line
	    lineStart = lineStarts[lineCount-1];
	    lineCount--;
	}

	int oldDisplayBottom = lineTops[lineCount];

	while (lineStart < formattingBoundary)
	    layoutLine(s.width);
	
	// Bottom before this pass. If the view was showing it, the view keeps following the end.
	int oldHeight = getDisplayBottom();
	
	setDisplayBounds(0, lineTops[lineCount]);
	if (oldHeight - scrollPoint <= s.height)
	    showLast();
	displayChanged(oldDisplayBottom, lineTops[lineCount]);
    }


    /**
     * Lays out one line from lineStart with greedy word wrap, then advances lineStart and
     * lineCount.
     */
    private void layoutLine(int rightEdge) {

	// Needs slots for this line and the next line's start.
	if (lineTops.length < lineCount + 2) 
	    ensureLineCapacity();

	int runNumber = binarySearchFloor(runEnds, runCount+1, lineStart);
	int firstRunNumber = runNumber;

	int accumulatedWidth = leftMargin;
	int lineEnd = lineStart;
	while (accumulatedWidth < rightEdge - rightMargin)	{
	    int wordEnd = findWordEnd(lineEnd);
	    // No further word before a newline or the boundary ends the line.
	    if (wordEnd <= lineEnd) break;
	    int wordWidth = measureWidth(lineEnd, wordEnd, runNumber);
	    boolean fits = (accumulatedWidth + wordWidth <= rightEdge - rightMargin);
	    // The first word is kept even when it is wider than the line, so every line makes
	    // progress. A word that does not fit still adds its width, which ends the loop.
	    if (fits || accumulatedWidth == leftMargin) lineEnd = wordEnd;
	    accumulatedWidth += wordWidth;
	    while (runNumber < runCount && runEnds[runNumber+1] <= lineEnd) runNumber++;
	}
	
	// The default font sets the minimum height, so a line with no text still has height.
	FontMetrics defaultMetrics = metricsFor(null);
	int maxAscent = Fixes.getAscent(defaultMetrics);
	int maxDescent = Fixes.getDescent(defaultMetrics);
	
	int run = firstRunNumber, position = lineStart;
	// Takes the tallest ascent and descent over every run the line touches.
	while (position < lineEnd) {
	    FontMetrics fm = metricsFor(runFonts[run]);
	    maxAscent = Math.max(maxAscent, Fixes.getAscent(fm));
	    maxDescent = Math.max(maxDescent, Fixes.getDescent(fm));
	    position = runEnds[++run];
	}
	
	while (lineEnd < formattingBoundary && text[lineEnd] == ' ')  lineEnd++;
	if (lineEnd < formattingBoundary && text[lineEnd] == '\n') lineEnd++;
	
	lineBaselines[lineCount] = lineTops[lineCount] + maxAscent;
	lineTops[lineCount+1] 	 = lineBaselines[lineCount] + maxDescent;
	lineStarts[lineCount+1]  = lineEnd;
	
	lineStart = lineEnd;
	lineCount++;


	// The first line with a nonzero height fixes the scroll line increment.
	if (!lineIncrementSet && maxAscent + maxDescent > 0) {
	    setLineIncrement(maxAscent+maxDescent);
	    lineIncrementSet = true;
	}
    }
    
    
    // Returns the end of the word starting at or after index, or -1 if
    // there is none before a newline or formattingBoundary.
    private int findWordEnd(int index) {
	while (index<formattingBoundary && text[index] == ' ') index++;
	if (index == formattingBoundary || text[index] == '\n') return -1;
	index++;
	while (index<formattingBoundary && text[index]!=' ' && text[index]!='\t' && text[index]!='\n') index++;
	return index;
    }
    
    
    // Returns the number of pixels that the text between index1 and index2
    // (exclusive) will consume, starting with the run runNumber.

    private int measureWidth(int index1, int index2, int runNumber) {
	int result = 0;
	while (index1 < index2) {
	    FontMetrics fm=metricsFor(runFonts[runNumber]);
	    int amount = Math.min(index2, runEnds[runNumber+1]) - index1;
	    
	    result += fm.charsWidth(text, index1, amount);
	    index1 += amount;
	    runNumber++;
	}
	return result;
    }
    

    private FontMetrics metricsFor(Font font) {
	return getFontMetrics((font == null) ? getFont() : font);
    }

    
    //////////////////////////////////////////////////////////////////////
    //
    // Array sizing.  These methods assume the lock is held.
    //


    private void ensureTextCapacity(int amount) {
	if (text.length < textLength + amount) {
	    // Doubles or takes exactly what is needed. At length 90 with room for 100, appending 30
	    // grows the buffer to 200.
	    char tmp[] = new char[Math.max(text.length*2, textLength+amount)];
	    System.arraycopy(text, 0, tmp, 0, textLength);
	    text = tmp;
	}
    }

	
    private void ensureRunCapacity(int amount) {
	// One extra slot is kept for the sentinel run.
	if (runEnds.length < runCount + amount + 1) {
	    int n = Math.max(runEnds.length*2, runCount+amount+1);
	    int[] newEnds = new int[n];
	    Font[] newFonts = new Font[n];
	    Color[] newBackgrounds = new Color[n];
	    Color[] newForegrounds = new Color[n];
	    System.arraycopy(runEnds,        0, newEnds, 0, runCount+1);
	    System.arraycopy(runFonts,       0, newFonts, 0, runCount+1);
	    System.arraycopy(runBackgrounds, 0, newBackgrounds, 0, runCount+1);
	    System.arraycopy(runForegrounds, 0, newForegrounds, 0, runCount+1);
	    runEnds = newEnds;
	    runFonts = newFonts;
	    runBackgrounds = newBackgrounds;
	    runForegrounds = newForegrounds;
	}
    }


    private void ensureLineCapacity() {
	if (lineTops.length < lineCount + 2) {
	    // Doubling is enough because callers need only one more line.
	    int n = lineTops.length * 2;
	    int tmp[] = new int[n];
	    System.arraycopy(lineTops, 0, tmp, 0, lineCount+1);
	    lineTops = tmp;
	    tmp = new int[n];
	    System.arraycopy(lineBaselines, 0, tmp, 0, lineCount+1);
	    lineBaselines = tmp;
	    tmp = new int[n];
	    System.arraycopy(lineStarts, 0, tmp, 0, lineCount+1);
	    lineStarts = tmp;
	}
    }


    //////////////////////////////////////////////////////////////////////
    //
    // Some other utilities
    //
    
    
    private boolean isWordChar(byte b) {
	char ch = (char)(b&0377);
	return Character.isDigit(ch) || Character.isUpperCase(ch) || Character.isLowerCase(ch);
    }


    // Returns the index of an element equal to key among the first 'size'
    //   elements, or else the index of the last element below key (-1 if
    //   there is none).  Assumes that these elements are sorted ascending.

    private int binarySearchFloor(int[] array, int size, int key)  {
	int l = 0;
	int u = size - 1;
	
	while(l<=u) {
	    int i = (l+u)/2;
	    if(array[i]==key) return i;
	    if(array[i]<key) l = i+1; 
	    else u = i-1;
	}
	return l-1;
    }
}
