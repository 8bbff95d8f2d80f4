/*
 * Builds AWT widgets from a description name, resource lookups and a child list: labels, image
 * labels, tab panels, and panels run by border, card, grid, grid-bag or box layouts. newWidget
 * handles the two label kinds itself and sends every other name to createContainer.
 * createContainer picks a layout through createLayout and its helpers, which read gaps, sizes and
 * insets from the ResourceManager with defaults. addChildren then pairs each child Component with
 * a queued format string, except in grids. Unrecognised names return null instead of throwing.
 */
package solvovio.awt;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.util.Vector;

import solvovio.util.ResourceManager;

// default widget factory: labels and layout containers

public class LMDefaultFactory implements LMWidgetFactory {

    public Component newWidget(String desc, ResourceManager rm,
			       Object[] children)
	throws LayoutException {

	// A Label takes no children or exactly one String for its text. A single non-String child is
	// rejected, and two or more children fail checkNoChildren.
	if ("Label".equals(desc)) {
	    if (children == null || children.length != 1) {
		checkNoChildren(children);
		return new ColorLabel(rm);
	    }
	    else if (children[0] instanceof String) {
		return new ColorLabel(rm, (String)children[0]);
	    }
	    else throw new LayoutException("Label expects a String");
	}

	if ("ILabel".equals(desc)) {
	    checkNoChildren(children);
	    return new ILabel(rm);
	}

	Container c = createContainer(desc, rm);
	// For an unknown name, c is null, so the children are ignored and null is returned.
	if (c != null && children != null) addChildren(desc, c, children);
	return c;
    }

    private void checkNoChildren(Object[] children)
	throws LayoutException {

	if (children != null && children.length > 0)
	    throw new LayoutException("No kids for a label");
    }

    private void addChildren(String desc, Container c,
			     Object[] children)
	throws LayoutException {

	boolean grid = "Grid".equals(desc);
	Vector constraints = new Vector();
	for (int i = 0; i < children.length; i++) {
	    // Format strings queue in order, and each later non-grid child takes the oldest one. For
	    // example, children "a", "b", c1, c2 add c1 with "a" and c2 with "b".
	    if (children[i] instanceof String) {
		constraints.addElement(children[i]);
		continue;
	    }

	    // A null child is accepted. Outside grids it still consumes a format, but nothing is
	    // added.
	    if (children[i] != null && !(children[i] instanceof Component))
		throw new LayoutException(desc + " expects Components");
	    Component comp = (Component)children[i];
	    // Grid children are added in order with no format, so any String given to a Grid stays
	    // queued and triggers the too-many-formats error.
	    if (grid) {
		if (comp != null) c.add(comp);
		continue;
	    }

	    if (constraints.size() < 1)
		throw new LayoutException(desc + ": not enough formats");

	    if (comp != null)
		c.add((String)constraints.elementAt(0), comp);
	    constraints.removeElementAt(0);
	}
	// Any formats left after the last child have no component to apply to.
	if (constraints.size() > 0)
	    throw new LayoutException(desc + ": too many formats");
    }

    private Container createContainer(String desc, ResourceManager rm)
	throws LayoutException {

	if (desc == null)
	    return null;

	Panel c = null;
	LayoutManager lm = createLayout(desc, rm);

	// Layout-driven containers are ColorPanels. The tab panels are considered only when
	// createLayout returns null.
	if (lm != null) {
	    c = new ColorPanel(rm);
	    c.setLayout(lm);
	}
	else if (desc.equals("TabPanel")) {
	    // TabPanel geometry comes from resources, and these defaults apply when a key is absent.
	    int tabHeight = rm.getInt("tabHeight", 16);
	    int baseline = rm.getInt("baseline", 11);
	    int hPad = rm.getInt("hPad", 4);
	    int inset = rm.getInt("inset", 5);
	    c = new TabPanel(tabHeight, baseline, hPad, inset);
	}
	else if (desc.equals("ITabPanel"))
	    c = new ITabPanel(rm);

	// The font resource applies to every container kind built here.
	Font f = rm.getFont("font");
	if (c != null && f != null)
	    c.setFont(f);

	return c;
    }

    private LayoutManager createLayout(String desc, ResourceManager rm) {

	if (desc.equals("Border"))
	    return createBorderLayout(rm);

	if (desc.equals("Card"))
	    return createCardLayout(rm);

	if (desc.equals("Grid"))
	    return createGridLayout(rm);

	if (desc.equals("GridBag"))
	    return new LBDGridBagLayout();

	if (desc.equals("HBox"))
	    return createBoxLayout(rm, "h");

	if (desc.equals("VBox"))
	    return createBoxLayout(rm, "v");

	return null;
    }

    private LayoutManager createCardLayout(ResourceManager rm) {

	int hgap = rm.getInt("hgap", -1);
	int vgap = rm.getInt("vgap", -1);
	// The -1 defaults mark an absent key. If either gap is missing or negative, the no-argument
	// constructor is used.
	if (hgap < 0 || vgap < 0) return new CardLayout();
	return new CardLayout(hgap, vgap);
    }

    private LayoutManager createGridLayout(ResourceManager rm) {

	// Rows and cols both default to 0, which GridLayout rejects with IllegalArgumentException, so
	// the resources must supply at least one of them.
	int rows = rm.getInt("rows", 0);
	int cols = rm.getInt("cols", 0);
	int hgap = rm.getInt("hgap", 0);
	int vgap = rm.getInt("vgap", 0);

	return new GridLayout(rows, cols, hgap, vgap);
    }

    private LayoutManager createBorderLayout(ResourceManager rm) {

	int hgap = rm.getInt("hgap", -1);
	int vgap = rm.getInt("vgap", -1);
	// Same rule as the card layout: both gaps must be present and non-negative to be used.
	if (hgap < 0 || vgap < 0) return new BorderLayout();
	return new BorderLayout(hgap, vgap);
    }

    private LayoutManager createBoxLayout(ResourceManager rm,
					  String orient) {

	int inset = rm.getInt("inset", 0);
	int vInset = rm.getInt("vInset", inset);
	int hInset = rm.getInt("hInset", inset);
	// Each side resolves from the most specific key down: the compass key, then the named side,
	// then vInset or hInset, then inset, then 0. For example, inset 4 and vInset 2 give top and
	// bottom 2, left and right 4.
	int tInset = rm.getInt("nInset", rm.getInt("topInset", vInset));
	int lInset = rm.getInt("wInset", rm.getInt("leftInset", hInset));
	int bInset = rm.getInt("sInset", rm.getInt("bottomInset", vInset));
	int rInset = rm.getInt("eInset", rm.getInt("rightInset", hInset));

	String align = rm.getString("align", "");

	// The orientation letter is prefixed to the align resource, so an empty align passes just h or
	// v.
	return new BoxLayout(orient + align,
			     tInset, lInset, bInset, rInset);
    }
}
