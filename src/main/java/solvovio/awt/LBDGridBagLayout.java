/*
 * Extends GridBagLayout so components can be added with a compact slash-separated descriptor
 * string instead of a GridBagConstraints object. addLayoutComponent uses before and after to split
 * the string into up to five segments: size and position, fill and anchor, weights, padding and
 * insets. Each parse method fills matching fields of one fresh GridBagConstraints and reports
 * whether its segment was non-empty. The constraints are stored for the component only when some
 * segment was present. Bad numbers and unknown fill or anchor names surface as
 * NumberFormatException.
 */
package solvovio.awt;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class LBDGridBagLayout extends GridBagLayout {
    // fill names and vals
    protected static String[] fillNames = { "n","h","v","b" };
    /**
     * Parallel to fillNames: lookup returns the value at the same index, so both arrays must keep
     * the same order and length.
     */
    protected static int[] fillVals = { GridBagConstraints.NONE,GridBagConstraints.HORIZONTAL,GridBagConstraints.VERTICAL,GridBagConstraints.BOTH };

    // anchors
    protected static String[] anchorNames = { "c","n","ne","e","se","s","sw","w","nw" };
    /**
     * Matched case-insensitively against anchorNames by index, e.g. "NE" maps to NORTHEAST.
     */
    protected static int[] anchorVals = { GridBagConstraints.CENTER,GridBagConstraints.NORTH,GridBagConstraints.NORTHEAST,GridBagConstraints.EAST,GridBagConstraints.SOUTHEAST,GridBagConstraints.SOUTH,GridBagConstraints.SOUTHWEST,GridBagConstraints.WEST,GridBagConstraints.NORTHWEST };

    // overridden:  first arg to LBDGridBagLayout.addLayoutComponent() is
    // a GBC descriptor string
    public void addLayoutComponent(String cDesc, Component comp) {

	// A fresh object on each call, so any field the descriptor leaves out keeps its
	// GridBagConstraints default.
	GridBagConstraints gbc = new GridBagConstraints();

	// Each parser is called before being or-ed with dirty, so every segment is still parsed after
	// dirty turns true.
	boolean dirty = false;

	// extract dimensions and position
	dirty = parseDims(before(cDesc,'/'),gbc) || dirty;
	// Example: "2x1@0,3/h@w/1,0" gives gridwidth 2, gridheight 1, gridx 0, gridy 3, fill
	// HORIZONTAL, anchor WEST and weightx 1.0, while the padding and inset segments come out empty
	// and are skipped.
	cDesc = after(cDesc,'/');

	// extract fill and anchor
	dirty = parseFill(before(cDesc,'/'),gbc) || dirty;
	cDesc = after(cDesc,'/');

	// extract weights
	dirty = parseWeight(before(cDesc,'/'),gbc) || dirty;
	cDesc = after(cDesc,'/');

	// extract padding
	dirty = parsePad(before(cDesc,'/'),gbc) || dirty;

	// extract insets
	cDesc = after(cDesc,'/');
	// Everything after the fourth slash forms the insets segment, including any further slashes.
	dirty = parseInset(cDesc,gbc) || dirty;

	// When every segment is empty, nothing is stored for comp.
	if (dirty) this.setConstraints(comp,gbc);

	super.addLayoutComponent("",comp);
    }

    // non-null constraints are taken to be a descriptor string;
    // null constraints are ignored
    public void addLayoutComponent(Component comp, Object constraints) {
	// Container.add(name, comp) arrives here because GridBagLayout is a LayoutManager2, so the
	// name comes in as constraints. A non-String object fails the cast with ClassCastException.
	if (constraints == null)
	    return;
	addLayoutComponent((String)constraints,comp);
	}

    /**
     * Prints fill and anchor as integer codes and REMAINDER or RELATIVE as plain numbers, not as
     * the short names the parsers accept. Insets are appended only when non-null.
     */
    String constraintsToString(GridBagConstraints gbc) {
	String s = gbc.gridwidth+"x"+gbc.gridheight+"@"+gbc.gridx+","+gbc.gridy+"/"+gbc.fill+"@"+gbc.anchor+"/"+gbc.weightx+","+gbc.weighty+"/"+gbc.ipadx+","+gbc.ipady;
	if (gbc.insets != null) {
	    s += "/"+gbc.insets.top+","+gbc.insets.left+","+gbc.insets.bottom+","+gbc.insets.right;
	    }
	return s;
	}

    protected String before(String s,char stop) {

	int i = s.indexOf(stop);
	// With no stop character, the whole string is the leading part. This pairs with after
	// returning empty.
	if (i == -1) return s;
	return s.substring(0,i);
    }

    protected String after(String s,char stop) {

	int i = s.indexOf(stop);
	// With no stop character nothing follows, so every later segment parses as empty.
	if (i == -1) return "";
	return s.substring(i + 1);
    }

    protected boolean parseDims(String s,GridBagConstraints gbc)
	throws NumberFormatException {

	// An empty segment leaves grid size and position at their defaults.
	if (s.equals("")) return false;

	String sizes = before(s,'@'),
	       points = after(s,'@');

	String gw = before(sizes,'x'),
	       gh = after(sizes,'x');

	// Example: "3" gives sizes "3" and points "", so the width is 3, the height defaults to 1, and
	// x and y become RELATIVE.
	gbc.gridwidth = parseSize(gw);
	gbc.gridheight = parseSize(gh);

	String gx = before(points,','), gy = after(points,',');
	gbc.gridx = parseLoc(gx);
	gbc.gridy = parseLoc(gy);

	return true;
    }

    protected int parseSize(String s) throws NumberFormatException {

	// rem and rel match in any case, and an empty size means 1. Any other text must be an integer,
	// or Integer.parseInt throws.
	if (s.equalsIgnoreCase("rem")) return GridBagConstraints.REMAINDER;
	else if (s.equalsIgnoreCase("rel")) return GridBagConstraints.RELATIVE;
	else if (!s.equals("")) return Integer.parseInt(s);
	else return 1;
	}

    protected int parseLoc(String s) throws NumberFormatException {

	// Both rel and an empty location give RELATIVE.
	if (s.equalsIgnoreCase("rel")) return GridBagConstraints.RELATIVE;
	else if (!s.equals("")) return Integer.parseInt(s);
	else return GridBagConstraints.RELATIVE;
	}

    protected boolean parseFill(String s,GridBagConstraints gbc)
	throws NumberFormatException {

	if (s.equals("")) return false;

	String fill = before(s,'@'),
	       align = after(s,'@');

	// Either half may be empty, e.g. "@ne" sets only the anchor and "h" only the fill.
	if (!fill.equals("")) gbc.fill = lookup(fill,fillNames,fillVals);
	if (!align.equals("")) gbc.anchor = lookup(align,anchorNames,anchorVals);

	return true;
    }

    protected int lookup(String name,String[] names,int[] vals)
	throws NumberFormatException {

	for (int i = 0; i < names.length; i++) {
	    if (names[i].equalsIgnoreCase(name))
		return vals[i];
	    }

	// Unknown names reuse NumberFormatException, so callers handle a single exception type for
	// every malformed segment.
	throw (new NumberFormatException());
    }

    protected boolean parseWeight(String s,GridBagConstraints gbc)
	throws NumberFormatException {

	if (s.equals("")) return false;

	String wx = before(s,','),
	       wy = after(s,',');

	// Parsed as doubles through Double. An omitted half keeps the default weight of 0.
	if (!wx.equals("")) gbc.weightx = new Double(wx).doubleValue();
	if (!wy.equals("")) gbc.weighty = new Double(wy).doubleValue();

	return true;
    }

    protected boolean parsePad(String s,GridBagConstraints gbc)
	throws NumberFormatException {

	if (s.equals("")) return false;

	String x = before(s,','),
	       y = after(s,',');

	if (!x.equals("")) gbc.ipadx = Integer.parseInt(x);
	if (!y.equals("")) gbc.ipady = Integer.parseInt(y);

	return true;
    }

    protected boolean parseInset(String s,GridBagConstraints gbc)
	throws NumberFormatException {

	if (s.equals("")) return false;

	// The sides are read in the order top, left, bottom, right, each peeled off before the next
	// comma.
	String n = before(s,','), wes = after(s,','),
	       w = before(wes,','), ses = after(wes,','),
	       sp = before(ses,','), e = after(ses,',');

	// A new zero Insets replaces the default, so any side left out is 0. For example, "5,,5" gives
	// top 5, left 0, bottom 5 and right 0.
	gbc.insets = new Insets(0,0,0,0);

	if (!n.equals("")) gbc.insets.top = Integer.parseInt(n);
	if (!w.equals("")) gbc.insets.left = Integer.parseInt(w);
	if (!sp.equals("")) gbc.insets.bottom = Integer.parseInt(sp);
	if (!e.equals("")) gbc.insets.right = Integer.parseInt(e);

	return true;
    }
}
