/*
 * Slide list whose item data are SlideC objects, with lookups between indices and slides and
 * helpers that move the selection. shiftSelection and shiftIsEnabled both use shiftTarget, which
 * adds an offset to the selected index and returns -1 when the result falls outside 0 to
 * countItems()-1; with three items and item 2 selected, +1 gives -1. Each selection also scrolls
 * the item into view.
 */
package solvovio.apps.annotation;

import solvovio.awt.MListItem;
import solvovio.parts.ListC;
import solvovio.parts.PWMList;
import solvovio.rpc.DistObject;
import solvovio.util.ResourceManager;

public
class SlideList extends PWMList {

    public SlideList(ResourceManager rsrcman) {
	super(rsrcman, false);
    }

    public ListC getListC() {
	return listC;
    }

    public String getName(int index) {
	return listC.getItem(index);
    }

    public SlideC getSlide(int index) {
	return (SlideC) listC.getData(index);
    }

    public SlideC getSelectedSlide() {
	int index = getSelectedIndex();

	if (index < 0)
	    return null;
	return getSlide(index);
    }

    public void select(SlideC slide) {
	if (listC != null)
	    select(listC.indexOfData(slide));
    }

/**
 * Helpers for NextSlide and PrevSlide.
 */

    public boolean shiftSelection(int increment) {
	int index = shiftTarget(increment);

	if (index < 0)
	    return false;
	// An increment of 0 changes nothing and only reports whether the selected index is in range.
	if (increment != 0)
	    select(index);

	return true;
    }
    public boolean shiftIsEnabled(int increment) {
	if (shiftTarget(increment) < 0)
	    return false;
	return true;
    }
    private int shiftTarget(int increment) {
	int index = getSelectedIndex() + increment;

	if (index < 0 || index >= countItems())
	    return -1;
	return index;
    }

/**
 * Override super to make selections visible.
 */

    public synchronized void select(int index) {
	super.select(index);

	if (index >= 0)
	    makeVisible(index);
    }

/**
 * Override super to make a SlideListItem.
 */

    protected MListItem makeItem(String name, DistObject dobj) {
	return new SlideListItem(name, (SlideC) dobj);
    }
}
