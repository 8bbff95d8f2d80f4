package solvovio.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays components out in a single row (hbox) or column (vbox). Extra space
 * is shared out around the cells according to each cell's spec.
 */

public class BoxLayout implements LayoutManager {
	// Cross-axis alignment values
	static final int DEFAULT = 0;
	static final int START = 1;
	static final int CENTER = 2;
	static final int END = 3;

	CellSpec[] cells;
	int cellCount;
	boolean horizontal;
	int remainder; // of available space left to share out
	int totalStretch; // weight the remainder is shared among

	int alignment; // default cross-axis alignment of components

	int top, bottom, left, right; // space offsets

	boolean debug = false;

	// Alignment letters for hbox and vbox, indexed by alignment value
	static final String allowedHoriz = "ftcb";
	static final String allowedVert  = "flcr";

	/** Prepare a BoxLayout with the given config */
	public BoxLayout( String config ){
		this( config, 0, 0, 0, 0 );
	}

	public BoxLayout( String config, int gapMajor, int gapMinor ){
		// gapMajor goes to left and right, and gapMinor goes to top and bottom.
		this( config, gapMinor, gapMajor, gapMinor, gapMajor);
	}

	/**
	 * @param config is h or v, optionally followed by one alignment letter
	 * (ftcb for h, flcr for v); a '?' anywhere turns on debug output.
	 */
	public BoxLayout( String config, int top, int left, int bottom, int right ){
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		char c;
		// phase 0 expects h or v. phase 1 means the direction was read and an alignment letter is
		// optional. phase 2 means the alignment was read and nothing more is allowed. A bad or
		// extra letter resets phase to 0, which throws below. So "" and "x" throw, while "h" and
		// "vc?" are accepted.
		int phase = 0;
		config = config.toLowerCase();
		for ( int i = 0; i < config.length(); i++ ) {
			c = config.charAt(i);

			if ( c == '?' ) {
				debug = true;
	
			} else if ( phase == 0 && (c == 'h' || c == 'v') ) {
				horizontal = (c == 'h');
				phase = 1;

			} else if ( phase == 1 ) {
				// The letter's index becomes the alignment value. Index 0 ('f') is DEFAULT, which
				// fills the cross axis, so "hc" gives CENTER.
				int pos = ( horizontal? allowedHoriz : allowedVert ).indexOf( c );
				if ( pos < 0 ) {
					phase = 0;
					break;
				}
				alignment = pos;
				phase = 2;

			} else {
				phase = 0;
				break;
			}
		}

		if ( phase == 0 ) {
			throw new IllegalArgumentException(
				"Invalid config: \"" + config + '"' );
		}
	}

// Scratch util

	private int takeShare( int n ) {
		// Each call takes n parts of whatever is left. With remainder 30 and totalStretch 3, a
		// share of 1 gets 10, and the following share of 2 gets 20*2/2 = 20. The last taker always
		// receives the full rest, so rounding never loses pixels.
		if ( n == 0 || totalStretch == 0 ) return n;
		int result = remainder*n / totalStretch;
		remainder -= result;
		totalStretch -= n;
		return result;
	}

// Basic functionality

	CellSpec findCell( Component c ) {
		for ( int i = 0; i < cellCount; i++ ) {
			if ( cells[i].component == c ) return cells[i];
		}
		return null;
	}

	public void addLayoutComponent( String name, Component c ){
		if ( cells == null ) {
			cells = new CellSpec[4];
		} else if ( cellCount == cells.length ) {
			CellSpec[] t = new CellSpec[cellCount+4];
			System.arraycopy( cells, 0, t, 0, cellCount );
			cells = t;
		}
		// The component name is the cell spec. It is parsed with the alignment letters of this
		// box's axis, with the config alignment as its default.
		CellSpec cspec = new CellSpec( c, name.toLowerCase(),
			 horizontal? allowedHoriz : allowedVert, alignment );
		cells[cellCount++] = cspec;
	}

	public void removeLayoutComponent( Component c ) {
		for ( int i = 0; i < cellCount; i++ ) {
			if ( cells[i].component == c ) {
				// Later cells shift down one slot to keep their order, and the freed last slot is
				// cleared.
				for ( int j = i+1; j < cellCount; j++ ) cells[j-1] = cells[j];
				cells[--cellCount] = null;
				return;
			}
		}
	}

	public Dimension preferredLayoutSize( Container target ){
		return computeSize(target, false, true);
	}

	public Dimension minimumLayoutSize( Container target ){
		return computeSize(target, true, true);
	}

	private Dimension computeSize( Container target, boolean minimum, boolean addInsets ) {
		int count = target.countComponents();
		int major = 0, minor = 0;
		for ( int i = 0; i < count; i++ ) {
			Component c = target.getComponent(i);
			if ( ! c.isVisible() ) continue;
			CellSpec cspec = findCell(c);
			Dimension d = minimum? c.minimumSize() : c.preferredSize();
			if ( horizontal ) {
				minor = Math.max(minor, d.height);
				if ( cspec == null ) {
					major += d.width;
				} else {
					// A negative middleSize means the component's own size is used.
					major += (cspec.middleSize < 0? d.width : cspec.middleSize)
						+ cspec.leadingSize + cspec.trailingSize;
				}
			} else {
				major = Math.max(major, d.width);
				if ( cspec == null ) {
					minor += d.height;
				} else {
					minor += (cspec.middleSize < 0? d.height : cspec.middleSize)
						+ cspec.leadingSize + cspec.trailingSize;
				}
			}
		}
		int w = major, h = minor;
		if ( addInsets ) {
			Insets in = target.insets();
			w += in.left + in.right + left+right;
			h += in.top + in.bottom + top+bottom;
		}
		return new Dimension(w, h);
	}

	/**
	 * Layout components left->right or top->bottom in a hbox or vbox, resp.
	 */
	public void layoutContainer( Container target ){
		Dimension ts = target.size();
		Insets in = target.insets();
		int minor1 = in.top + top, minor2 = ts.height-in.bottom - bottom;
		int major1 = in.left + left, major2 = ts.width-in.right - right;

		// When insets and gaps leave no room, the method returns early and components keep their
		// previous bounds.
		if ( major1 >= major2 || minor1 >= minor2 ) {
			// Container not big enough
			return;
		}

		int count = target.countComponents();

		int major = horizontal? major1 : minor1;
		int available = horizontal? major2-major1 : minor2-minor1;
		// Sizes are computed without insets here, because available already excludes them.
		Dimension pd = computeSize(target, false, false);
		int preferred = horizontal? pd.width : pd.height;
		boolean shrinking = available < preferred;

		if (! shrinking ) {
			// Some components might expand to fill available space
			remainder = available - preferred;
			totalStretch = 0;
			for ( int i = 0; i < cellCount; i++ ) {
				if ( ! cells[i].component.isVisible() ) continue;
				totalStretch += cells[i].totalStars();
			}
		} else {
			// Some components may shrink to fit available space
			Dimension md = computeSize(target, true, false);
			int minimum = horizontal? md.width : md.height;
			if ( available > minimum ) {
				remainder = available - minimum;
				// When shrinking, each flexible component gets back its share of (preferred -
				// minimum). For example, with preferred 200, minimum 100 and available 150, the
				// ratio is 50/100. A component with preferred 80 and minimum 40 then gets 40 + 20
				// = 60.
				totalStretch = preferred - minimum;
			} else {
				// Box too small even for minimum sizes: nothing to share out
				remainder = 0;
				// totalStretch is 1 rather than 0 because takeShare returns n unchanged when the
				// total is 0. With 0, components would regain their full preferred size.
				totalStretch = 1;
			}
		}

		if ( debug ) {
			System.err.println( (horizontal? "hbox" : "vbox") + ": avail=" + available
				+ " rat=" + remainder + "/" + totalStretch
				+ (shrinking? ", min (" : ", pref(") + preferred + ")" );
		}

		for ( int i = 0; i < count; i++ ) {
			Component c = target.getComponent(i);
			if ( ! c.isVisible() ) continue;
			Dimension cd = shrinking? c.minimumSize() : c.preferredSize();
			int cMajorSize, cMinorSize;
			int minor0, minor3;
			if ( horizontal ) {
				cMajorSize = cd.width;
				cMinorSize = cd.height;
				minor0 = minor1;
				minor3 = minor2;
			} else {
				cMajorSize = cd.height;
				cMinorSize = cd.width;
				minor0 = major1;
				minor3 = major2;
			}
			CellSpec cspec = findCell(c);
			int cjust = this.alignment;
			int major1comp, major2comp;
			// Components without a cell spec take their natural size and the box's default
			// alignment, and take no share.
			if ( cspec == null ) {
				major1comp = major;
				major2comp = major += cMajorSize;
			} else {
				// Space is shared out cell by cell in order, each cell taking
				// its share as it is placed.
				if ( cspec.middleSize >= 0 ) cMajorSize = cspec.middleSize;
				if ( shrinking ) {
					major += cspec.leadingSize;
					major1comp = major;
					major2comp = major += cMajorSize;
					// Only cells without a fixed middleSize grow back toward their preferred size.
					if ( remainder > 0 && cspec.middleSize < 0 ) {
						Dimension pc = c.preferredSize();
						int pcm = horizontal? pc.width : pc.height;
						major2comp += takeShare( pcm-cMajorSize );
					}
					major = major2comp + cspec.trailingSize;
					cjust = cspec.alignment;
				} else {
					// Star shares widen the space before, at and after the component, but only the
					// middle share enlarges the component itself.
					major += cspec.leadingSize + takeShare(cspec.leadingStars);
					major1comp = major;
					major += cMajorSize + takeShare(cspec.middleStars);
					major2comp = major;
					major += cspec.trailingSize + takeShare(cspec.trailingStars);
					cjust = cspec.alignment;
				}
			}
			int minor1comp, minor2comp;
			switch ( cjust ) {
			default:
			case DEFAULT:
				// Fill the whole cross axis
				minor1comp = minor0;
				minor2comp = minor3;
				break;
			case START:
				minor1comp = minor0;
				minor2comp = minor0 + cMinorSize;
				break;
			case CENTER:
				// For example, minor0 10, minor3 110 and size 40 place the component at 40..80.
				int displace = (minor0 + minor3 - cMinorSize)/2;
				minor1comp = displace;
				minor2comp = displace + cMinorSize;
				break;
			case END:
				minor1comp = minor3-cMinorSize;
				minor2comp = minor3;
				break;
			}
			if ( horizontal ) {
				c.reshape(major1comp, minor1comp,
					major2comp-major1comp, minor2comp-minor1comp);
			} else {
				c.reshape(minor1comp, major1comp,
					minor2comp-minor1comp, major2comp-major1comp);
			}
			if ( debug ) {
				System.err.println( "reshape (" + major1comp + "-" + major2comp
					+ ", " + minor1comp + "-" + minor2comp + ") ("
					+ cMajorSize + "x" + cMinorSize + ") " + c );
			}

		}
	}
}
