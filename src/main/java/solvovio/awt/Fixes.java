package solvovio.awt;

import java.awt.Container;
import java.awt.FontMetrics;

/**
 * Workarounds for two problems:
 * 
 * <p> 1 Font metrics that report a bogus descent.  When detected,
 * ascent and descent are approximated from the font size.
 *
 * <p> 2 Validation that does not cascade; revalidate invalidates
 * up the containment hierarchy and validates from there.
 */
public class Fixes {

    /**
     * The first FontMetrics checked decides for every later font; a direct call to
     * checkForBuggyFontMetrics decides again.
     */
    private static boolean metricsChecked = false;
    private static boolean buggyMetrics = false;

    /**
     * Treats a descent of 10 or more as a sign of buggy metrics.
     */
    public static void checkForBuggyFontMetrics(FontMetrics fm) {
	int de = fm.getDescent();
	metricsChecked = true;
	buggyMetrics = de >= 10;
    }

    /**
     * Returns the true or approximate ascent, as the case may be
     */
    public static int getAscent(FontMetrics fm) {
	if (!metricsChecked) {
	    checkForBuggyFontMetrics(fm);
	}
	if (buggyMetrics) {
	    int size = fm.getFont().getSize();
	    // For example, size 12 gives ascent 9 and descent 3, so under buggy metrics getHeight is
	    // leading plus the font size.
	    return (size - (size / 4));
	} else {
	    return fm.getAscent();
	}
    }

    /**
     * Returns the true or approximate descent, as the case may be
     */
    public static int getDescent(FontMetrics fm) {
	if (!metricsChecked) {
	    checkForBuggyFontMetrics(fm);
	}
	if (buggyMetrics) {
	    int size = fm.getFont().getSize();
	    return (size / 4);
	} else {
	    return fm.getDescent();
	}
    }

    /**
     * Returns the height given the algorithms above
     */
    public static int getHeight(FontMetrics fm) {
	return (fm.getLeading() +
		getAscent(fm) + getDescent(fm));
    }

    /**
     * Invalidates from a container upward and validates the
     * outermost container reached.
     *
     * @param from The component to start invalidating from
     * @param to The containing component at which to quit, or null to
     * 	cascade to the top-level container
     */
    public static void revalidate(Container from, Container to) {
	if (from != null) {
	    invalidateUpTo(from, to).validate();
	}
    }

    public static void revalidate(Container from) {
	revalidate(from, null);
    }

    private static Container invalidateUpTo(Container from, Container to) {
	// to is invalidated too, and the walk stops there; if it is not an ancestor, the walk reaches
	// the root. The container returned is the one that gets validated.
	from.invalidate();
	Container containingFrom = from.getParent();
	if (from != to && containingFrom != null) {
	    return invalidateUpTo(containingFrom, to);
	} else {
	    return from;
	}
    }

}
