/*
 * Callback through which a ListC reports its changes to listChanged.
 */
package solvovio.parts;

import solvovio.util.EventListener;

public interface ListCListener extends EventListener {
    public void listChanged(ListCEvent event);
}
