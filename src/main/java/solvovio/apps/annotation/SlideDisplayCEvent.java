/*
 * Event fired by SlideDisplayC; its id says whether the slide (SLIDE) or the position info (INFO)
 * changed, and deliver passes it to slideDisplayChanged.
 */
package solvovio.apps.annotation;

import solvovio.util.EventObject;

/**
 * Event class for SlideDisplayC.
 */

public
class SlideDisplayCEvent extends EventObject {
    public static final int SLIDE = 1;
    public static final int INFO = 2;

    private int id;

    SlideDisplayCEvent(SlideDisplayC c, int id) {
	super(c);
	this.id = id;
    }

/**
 * Access
 */

    public SlideDisplayC getSlideDisplayC() {
	return (SlideDisplayC) getSource();
    }
    public int getId() {
	return id;
    }

    public void deliver(Object sink) {
	((SlideDisplayCListener) sink).slideDisplayChanged(this);
    }
}
