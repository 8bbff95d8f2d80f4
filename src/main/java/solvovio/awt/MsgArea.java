/*
 * Draws a block of text as several lines inside a panel, wrapping it to the panel width between a
 * left and right margin. Text comes either from setText() or from a bound StringC, whose change
 * events push the new value in through stringChanged(). Wrapped lines are cached in wrappedLines
 * and rebuilt lazily in update(); a text change, a font change or layout() drops the cache. Line
 * height and ascent come from resources when given, otherwise from the current font, and they are
 * refreshed before painting and before sizing.
 */
package solvovio.awt;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

import solvovio.parts.StringC;
import solvovio.parts.StringCEvent;
import solvovio.parts.StringCListener;
import solvovio.util.ResourceManager;

public
class MsgArea extends ColorPanel
    implements StringCListener, LightweightColorPanel
{
    // Basically a multi-line label.  Useful for (e.g.) status info.

    final static int HALIGN_L = 0, HALIGN_C = 1, HALIGN_R = 2;
    /**
     * Vertical codes from the "valign" resource letters T, C and B, matched in either case.
     */
    final static int VALIGN_T = 0, VALIGN_C = 1, VALIGN_B = 2;

    private String text = "";
    /**
     * height and ascent are the values used for drawing; they are replaced from the font metrics
     * whenever the matching fixed value is negative.
     */
    private int height, ascent, hAlign, vAlign;
    /**
     * A value of -1, the resource default, means derive from the current font.
     */
    private int fixedHeight, fixedAscent;
    private Font lastFont;
    private FontMetrics fontMetrics;
    private int nLines, margin;
    /**
     * A null value means the cached wrap is stale and update() rebuilds it.
     */
    private Vector wrappedLines;
    private String debugName;
    private StringC boundString;
    
    public MsgArea(ResourceManager rm)
    {
	super(rm);

	Font font = rm.getFont("font");
	if(font != null)
	    setFont(font);

	// A missing "height" or "ascent" leaves -1, so updateFontMetrics() takes the value from the
	// font.
	height = fixedHeight = rm.getInt("height", -1);
	ascent = fixedAscent = rm.getInt("ascent", -1);
	nLines = rm.getInt("nLines", 1);
	margin = rm.getInt("margin", 0);
	// An unrecognised alignment letter throws here, so bad resources fail at construction.
	hAlign = parseHAlign(rm.getString("align", "L"));
	vAlign = parseVAlign(rm.getString("valign", "C"));
	// for debugging nLines
	debugName = rm.getString("debugName");
    }
    
    public MsgArea(ResourceManager rm, StringC value) {
	this(rm);
	bind(value);
    }

    /**
     * Moves the listener from the old StringC to the new one and then pulls the current value;
     * binding the same object again does nothing, and binding null unbinds and clears the text.
     */
    public void bind(StringC value) {
	StringC current = boundString;
	if (value == current)
	    return;
	
	boundString = value;
	if (current != null)
	    current.removeStringCListener(this);
	if (value != null)
	    value.addStringCListener(this);
	stringChanged(null);
    }
    

    private int parseHAlign(String s)
    {
	if("L".equalsIgnoreCase(s))
	    return HALIGN_L;
	if("C".equalsIgnoreCase(s))
	    return HALIGN_C;
	if("R".equalsIgnoreCase(s))
	    return HALIGN_R;

	throw new IllegalArgumentException("Invalid halign: " + s);
    }

    private int parseVAlign(String s)
    {
	if("T".equalsIgnoreCase(s))
	    return VALIGN_T;
	if("C".equalsIgnoreCase(s))
	    return VALIGN_C;
	if("B".equalsIgnoreCase(s))
	    return VALIGN_B;

	throw new IllegalArgumentException("Invalid valign: " + s);
    }

    public void stringChanged(StringCEvent e) {
	StringC current = boundString;
	setTextInternal(current == null ? "" : current.getValue());
    }
    
    private void setTextInternal(String s) {
	// Null is shown as empty text; equal text returns without dropping the wrap cache or
	// repainting.
	if(s == null) s = "";
	if(s.equals(text))
	    return;
	text = s;
	wrappedLines = null;
	repaint();
    }
    
    public void setText(String s) {
	// While bound, the text belongs to the StringC, so setting it directly throws.
	if(boundString == null) {
	    setTextInternal(s);
	} else {
	    throw new IllegalArgumentException("Cannot set text of a bound" +
					       " MsgArea");
	}
    }


    public String getText() {
	return text;
    }

    
    /**
     * Splits at newlines, or at the last space that lets a line fit. For example, with room for 10
     * equal-width characters, "hello world foo" is cut first to the space at 11, then to the space
     * at 5, giving "hello"; the rest, "world foo", fits and ends the list.
     */
    private Vector wrapText(int atWidth, String s)
    {
	Vector lines = new Vector();
	if(s == null || s.length() == 0)
	    return lines;

	String rest = s;

	// Keeps splitting while the remainder is too wide or still holds a newline.
	while(fontMetrics.stringWidth(rest) > atWidth
	      || rest.indexOf('\n') != -1) {
	    int len = rest.length();
	    // Break at a newline if the text before it fits, else at the
	    // last space that makes the line fit.
	    for(int pos = rest.indexOf('\n');
		pos >= 0
		    || (len > 0
			&& fontMetrics.stringWidth(rest.substring(0,len)) > atWidth);
		pos = -1) {
		if(pos>=0
		   && fontMetrics.stringWidth(rest.substring(0,pos)) <= atWidth)
		    len = pos;
		else if(pos != 0 && len > 0)
		    len = rest.substring(0,len).lastIndexOf(' ');
	    }
	    
	    // The break character at len is dropped; a len of -1 means no space gave a fitting line.
	    if(len >= 0) {
		lines.addElement(rest.substring(0, len));
		rest = rest.substring(len+1);
		continue;
	    }
	    
	    // Failed to find a suitable word break.  Just break at the
	    // rightmost character we can, after one character at least.
	    if(fontMetrics.stringWidth(rest) <= atWidth)
		break;			// PARANOIA: shouldn't happen
	    // Shrinks one character at a time but keeps at least one, so the loop always advances even
	    // when a single character is wider than atWidth; the split character stays in rest.
	    len = rest.length();
	    while(len > 1 && fontMetrics.stringWidth(rest.substring(0,len)) > atWidth)
		len--;
	    lines.addElement(rest.substring(0, len));
	    rest = rest.substring(len);
	}

	// The last piece fits and has no newline; after a trailing newline it is an empty string.
	lines.addElement(rest);
	return lines;
    }
    
    private int verticalLinePosition(int top, int bottom, int nLines) {
	int textHeight = bottom - top;
	int linesHeight = height*nLines;
	switch(vAlign) {
	  case VALIGN_T:
	    return top;
	  case VALIGN_C:
	    // For example, with an area 50 high and two lines of 12, the block starts at top + (50 -
	    // 24) / 2 = top + 13.
	    return top + (textHeight - linesHeight)/2;
	  case VALIGN_B:
	    return bottom - linesHeight;
	  default:
	    throw new IllegalArgumentException("Invalid valign: " + vAlign);
	}
    }

    private int horizontalTextPosition(int left, int right, String str) {
	// Left alignment needs no string width, so it returns before measuring.
	if(hAlign == HALIGN_L)
	    return left;
	
	int textWidth  = right - left;
	int stringWidth = fontMetrics.stringWidth(str);

	switch(hAlign) {
	  case HALIGN_L:
	    return left;
	  case HALIGN_C:
	    return left + (textWidth - stringWidth)/2;
	  case HALIGN_R:
	    // A line wider than the area gets an x left of the left margin.
	    return right - stringWidth;
	  default:
	    throw new IllegalArgumentException("Invalid halign: " + hAlign);
	}
    }

    /** A parameterized shortcut function for drawing from wrappedLines */
    private void drawLines(Graphics g, Vector lines, int left, int top,
			   int right, int bottom) {
	int nLines = lines.size();
	int y = verticalLinePosition(top, bottom, nLines);
	// Text taller than the area starts at the top, so its beginning stays visible.
	if(y<top)
	    y = top;
	
	// Stops once y reaches bottom; the last drawn line may be cut off by the panel edge.
	for(int n = 0; n < nLines && y < bottom; y += height, n++) {
	    String line = (String)lines.elementAt(n);
	    g.drawString(line, horizontalTextPosition(left, right, line),
			 y + ascent);
	}
    }

    private void updateFontMetrics() {
	Font font = getFont();
	// Compares by identity, so metrics are recomputed only when a different Font object is set;
	// that also drops the wrap, because line widths change.
	if(lastFont != font) {
	    lastFont = font;
	    fontMetrics = getFontMetrics(font);
	    height = fixedHeight < 0 ? Fixes.getHeight(fontMetrics) : fixedHeight;
	    ascent = fixedAscent < 0 ? Fixes.getAscent(fontMetrics) : fixedAscent;
	    wrappedLines = null;
	}
    }

    public void update(Graphics g)
    {
	if(!isShowing())
	    return;
	super.update(g);

	// The wrap width excludes the margin on both sides; top and bottom have no margin.
	Dimension sz = size();
	int left = margin, right = sz.width - margin;
	int top = 0, bottom = sz.height;
	
	// Returns when the margins leave no width, which also keeps the wrap width positive for
	// wrapText().
	if(left >= right || top >= bottom)
	    return;

	updateFontMetrics();

	if(wrappedLines == null)
	    wrappedLines = wrapText(right - left, text);

	drawLines(g, wrappedLines, left, top, right, bottom);
    }

    /**
     * Clearing the cache here makes the next update() wrap again at the current width.
     */
    public void layout() {
	wrappedLines = null;
    }

    public Dimension minimumSize() {
	updateFontMetrics();
	if(debugName != null)
	    System.err.println("MsgArea " + debugName + " height " +
			       nLines + " * " + height);
	// The height reserves the configured nLines, not the number of wrapped lines; the width is a
	// fixed 20 pixels.
	return new Dimension(20, nLines*height);
    }

    public Dimension preferredSize() {
	return minimumSize();
    }
}
