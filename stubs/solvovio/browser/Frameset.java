/*
 * Stand-in for the web browser that hosts the applet pages (not part of
 * the client): a frameset, laid out as panels.  Its frames (and nested
 * framesets) go in rows or in columns; each size is pixels, a percentage
 * of the whole, or "*" for a share of the rest.
 */
package solvovio.browser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Panel;
import java.util.StringTokenizer;

class Frameset extends Panel {

    private boolean rows;
    private String[] sizes;

    /** 'rows' or 'cols' is the attribute of the frameset tag. */
    Frameset(String rows, String cols) {
	this.rows = (rows != null);
	StringTokenizer t = new StringTokenizer(this.rows ? rows : (cols == null ? "*" : cols), ",");
	sizes = new String[t.countTokens()];
	for (int i = 0; i < sizes.length; i++)
	    sizes[i] = t.nextToken().trim();
	setLayout(null);
    }

    public void doLayout() {
	Dimension d = getSize();
	int total = rows ? d.height : d.width;
	Component[] kids = getComponents();
	int[] size = new int[kids.length];
	int rest = total, stars = 0;
	for (int i = 0; i < kids.length; i++) {
	    String s = (i < sizes.length) ? sizes[i] : "*";
	    if (s.endsWith("*")) {
		size[i] = -1;
		stars++;
		continue;
	    }
	    if (s.endsWith("%"))
		size[i] = total * Integer.parseInt(s.substring(0, s.length() - 1)) / 100;
	    else
		size[i] = Integer.parseInt(s);
	    rest -= size[i];
	}
	int at = 0;
	for (int i = 0; i < kids.length; i++) {
	    if (size[i] < 0)
		size[i] = Math.max(rest, 0) / stars;
	    if (rows)
		kids[i].setBounds(0, at, d.width, size[i]);
	    else
		kids[i].setBounds(at, 0, size[i], d.height);
	    at += size[i];
	}
    }
}
