package solvovio.apps.annotation;

import java.net.URL;

import solvovio.rpc.DOImplementation;
import solvovio.util.List;

/**
 * The abstract base class for the client instantiation of a distributed
 * slide.
 */

public abstract
class SlideC extends DOImplementation {
    /**
     * The list is reassigned with the result of each add or remove and is never modified in place.
     */
    List views = List.empty;

/**
 * Return the type of this slide.
 */

    public abstract String getType();

/**
 * Return the URL of the slide, if known.
 */

    public URL getURL() {
	return null;
    }

/**
 * Keep track of views.
 */

    public void addView(SlideView view) {
	views = views.addNewElement(view);
    }
    public void removeView(SlideView view) {
	views = views.removeElement(view);
    }

/**
 * Notify all the views of changes to the slide.
 */

    protected void notifyViews(int changeType) {
	// The size is read once, before the views are notified in index order.
	int size = views.size();

	for (int i = 0; i < size; i++)
	    ((SlideView) views.elementAt(i)).slideChanged(changeType);
    }
}
