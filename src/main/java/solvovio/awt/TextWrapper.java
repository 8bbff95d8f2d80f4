/*
 * Breaks a string into lines that fit a width for a given font and draws them inside a box,
 * aligned left, center or right and top, center or bottom. Font metrics come from a Graphics
 * object and are refreshed only when the font object changes. reflow turns the text into the lines
 * vector and line count, which paint, drawLines and minimumSize read. Callers set the text or
 * font, then call paint, which may reflow before drawing.
 */
package solvovio.awt;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

import solvovio.parts.StringC;

public class TextWrapper {
	public static final int HALIGN_L = 0;
	public static final int HALIGN_C = 1;
	public static final int HALIGN_R = 2;
	public static final int VALIGN_T = 0;
	public static final int VALIGN_C = 1;
	public static final int VALIGN_B = 2;

	/**
	 * Smallest wrap width, used when the width minus both margins would be narrower.
	 */
	private static final int MIN_WIDTH = 20;
	private String text = "";
	private Font font;
	private int height; // of line
	private int ascent;
	private int halign, valign;
	private Font metricsFont;
	private FontMetrics fontMetrics;
	private int lineCount = 1;
	private int width = MIN_WIDTH;
	private int margin;
	private Vector lines;
	private String debugName;
	private Graphics graphics;
	private StringC stringHelper;

////////

	public TextWrapper(Graphics g, Font f, int w, int mg, int ha, int va, int numLines)
	{
		// With no text nothing is wrapped here, so the given line count stands until a later
		// reflow replaces it.
		this(g, f, null, w, mg, ha, va);
		lineCount = numLines;
	}

	public TextWrapper(Graphics g, Font f, String txt, int w, int mg, int ha, int va)
	{
		if (g == null)
			throw new IllegalArgumentException(
				"cannot get font metrics from a null Graphics object");

		graphics = g;
		font = f;
		width = w;
		ascent = -1;
		height = -1;
		halign = ha;
		valign = va;
		margin = mg;
		text = txt;
		if (txt != null && w > 0) {
			updateMetrics(g);
			reflow(w);
			// Lines are dropped after measuring, so the first paint wraps again at its own width,
			// while lineCount keeps the count found here.
			lines = null;
		}
	}

////////

	public void setText(String txt)
	{
		// Two nulls, or two equal strings, count as unchanged, so setting the same text does not
		// rewrap.
		boolean eq = (txt == null)? text == null: txt.equals(text);
		if (!eq) {
			text = txt;
			updateMetrics(graphics);
			reflow(width);
		}
	}

	public String getText()
	{
		return text;
	}

////////

	public void setFont(Font f)
	{
		if (font == f)
			return;
		font = f;
		// Negative height and ascent make updateMetrics take them from the new font's metrics.
		height = -1;
		ascent = -1;
		updateMetrics(graphics);
		reflow(width);
	}

////////

	public void reflow(int wrapWidth)
	{
		// Both margins come off the width first; with width 100 and margin 45, the 10 pixels left
		// are raised to MIN_WIDTH, 20.
		lines = wrap((wrapWidth - 2 * margin < MIN_WIDTH) ? MIN_WIDTH : (wrapWidth - 2 * margin),
			text);
		lineCount = lines.size();
	}

////////

	public void paint(Graphics g, int x, int y, int wid, int ht)
	{
		int x1 = x + margin;
		int x2 = x + wid - margin;
		int y1 = y;
		int y2 = y + ht;

		if (x1 >= x2 || y1 >= y2)
			return;

		Font oldFont = g.getFont();
		if (oldFont != font)
			g.setFont(font);
		updateMetrics(g);
		if (lines == null || width != x + wid) {
			width = wid;
			reflow(width);
		}
		drawLines(g, lines, x1, y1, x2, y2);
		if (oldFont != font)
			g.setFont(oldFont);
	}

////////

	public Dimension minimumSize() {
		updateMetrics(graphics);
		if (debugName != null) {
			System.err.println("TextWrapper " + debugName + " height " + lineCount + " * " + height);
		}
		return new Dimension(width > MIN_WIDTH ? width : MIN_WIDTH, height * lineCount);
	}

////////

	public Dimension preferredSize() {
		return minimumSize();
	}

////////
////////

	private Vector wrap(int wrapWidth, String str) {
		Vector subLines = new Vector();
		int brk, start;

		if (str == null || str.length() == 0) {
			return subLines;
		}

		String rest = str;
		// if a single word doesn't fit width, don't screw up
		while (fontMetrics.stringWidth(rest) > wrapWidth || rest.indexOf('\n') != -1) {

			// Each pass cuts one line off rest; start begins at the full length and moves back to
			// a newline or a space.
			start = rest.length();
			// break at the newline if the text before it fits, else at
			// the last space before the part that doesn't fit
			for (brk = rest.indexOf('\n');
					brk >= 0 ||
					(start > 0 &&
						fontMetrics.stringWidth(rest.substring(0, start)) > wrapWidth);
						 brk = -1) {
				// A newline wins when the text before it fits. Otherwise the cut moves to the last
				// space before the current cut, repeating until the prefix fits or no space is
				// left (start -1). A leading newline gives start 0 and so an empty line.
				if (brk >= 0 &&
						fontMetrics.stringWidth(rest.substring(0, brk)) <= wrapWidth) {
					start = brk;
				} else if (brk != 0 && start > 0) {
					start = rest.substring(0, start).lastIndexOf(' ');
				}
			}
			if (start >= 0) {
				// the break character itself is dropped
				subLines.addElement(rest.substring(0, start));
				rest = rest.substring(start + 1);
				continue;
			}
			if (fontMetrics.stringWidth(rest) <= wrapWidth || rest.length() == 1) {
				break;
			}
			// no whitespace to break at, make sure it sticks out as
			// much to the right as possible to maintain one row; a
			// character wider than the row still goes on a row of its own
			for (start = rest.length() - 1;
					start > 1 && fontMetrics.stringWidth(rest.substring(0, start)) > wrapWidth;
					 start -= 1)
				;

			subLines.addElement(rest.substring(0, start));
			rest = rest.substring(start);
		}
		subLines.addElement(rest);

		return subLines;
	}

////////

	private int computeY(int y1, int y2, int nLines) {
		int blockHeight, y = y1;

		blockHeight = height * nLines;
		switch (valign) {
		case VALIGN_T: // top
			y = y1;
			break;
		case VALIGN_C: // center
			// For y1 0, y2 100, line height 12 and 3 lines, the 36-pixel block starts at 32.
			y = y1 + (y2 - y1 - blockHeight) / 2;
			break;
		case VALIGN_B: // bottom
			y = y2 - blockHeight;
			break;
		default:
			throw new IllegalArgumentException("Invalid valign: " + valign);
		}
		return y;
	}

////////

	private int computeX(int x1, int x2, String str) {
		int lineWidth, x = x1;

		// Left alignment needs no width measurement, so it returns early.
		if (halign == HALIGN_L)
			return x1;

		lineWidth = fontMetrics.stringWidth(str);
		switch (halign) {
		case HALIGN_L: // left
			x = x1;
			break;
		case HALIGN_C: // center
			x = x1 + ((x2 - x1) - lineWidth) / 2;
			break;
		case HALIGN_R: // right
			x = x2 - lineWidth;
			break;
		default:
			throw new IllegalArgumentException("Invalid halign: " + halign);
		}
		return x;
	}

////////

	private void drawLines(Graphics g, Vector lines, int x1, int y1, int x2, int y2) {
		int curLine, x, y;
		String str;

		y = computeY(y1, y2, lineCount);
		// A block taller than the box would start above it under center or bottom alignment;
		// clamping keeps the first line visible, and the loop stops at y2.
		if (y < y1)
			y = y1;
		for (curLine = 0; curLine < lineCount && y < y2; curLine += 1, y += height) {
			str = (String)lines.elementAt(curLine);
			x = computeX(x1, x2, str);

			// y is the top of the line, so the ascent is added to get the baseline drawString
			// expects.
			g.drawString(str, x, y + ascent);
		}
	}

////////

	private void updateMetrics(Graphics g)
	{
		if (g == null)
			throw new IllegalArgumentException("cannot get font metrics from a null Graphics object");

		// The check is by font identity; height and ascent are filled in only while they are still
		// negative.
		if (metricsFont != font) {
			metricsFont = font;
			fontMetrics = g.getFontMetrics(font);
			if (height < 0)
				height = Fixes.getHeight(fontMetrics);
			if (ascent < 0)
				ascent = Fixes.getAscent(fontMetrics);
		}
	}

///////

	private int parseHAlign(String ha)
	{
		if ("L".equalsIgnoreCase(ha))
			return HALIGN_L;
		else if ("C".equalsIgnoreCase(ha))
			return HALIGN_C;
		else if ("R".equalsIgnoreCase(ha))
			return HALIGN_R;
		throw new IllegalArgumentException("Invalid halign: " + ha);
	}

////////

	private int parseVAlign(String va)
	{
		if ("T".equalsIgnoreCase(va))
			return VALIGN_T;
		else if ("C".equalsIgnoreCase(va))
			return VALIGN_C;
		else if ("B".equalsIgnoreCase(va))
			return VALIGN_B;
		throw new IllegalArgumentException("Invalid valign: " + va);
	}

////////

}
