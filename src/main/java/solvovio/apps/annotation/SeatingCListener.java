package solvovio.apps.annotation;

import solvovio.parts.ArrayCListener;

/**
 * An interface for listeners to SeatingCEvents
 */

public
interface SeatingCListener extends ArrayCListener {

    /**
     * Extends ArrayCListener because SeatingC forwards seat array events to these listeners too.
     */
    public void seatingChanged(SeatingCEvent ev);
}
