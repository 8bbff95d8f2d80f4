/*
 * Receives each SlideDisplayCEvent that SlideDisplayC fires through its registry.
 */
package solvovio.apps.annotation;

import solvovio.util.EventListener;

/**
 * Typical event listener interface.
 */

public
interface SlideDisplayCListener extends EventListener {

    public void slideDisplayChanged(SlideDisplayCEvent ev);
}
