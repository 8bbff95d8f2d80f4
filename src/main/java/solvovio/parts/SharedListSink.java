/*
 * Calls a SharedListClient receives from its peer: turning on shared selection, selecting, mode,
 * visibility, and inserting, deleting or replacing items by index.
 */
package solvovio.parts;

import solvovio.rpc.DistObject;

/**
 * Interface representing a sink to a SharedList client...
 */
interface SharedListSink {

    void doSetSharedSel();
    void doSelect(int idx);
    void doDeSelect(int idx);
    void doAllowMultiple(boolean multiple);
    void doMakeVisible(int idx);
    void doAddItem(String label, DistObject val, int idx);
    void doDelItems(int start, int end);
    void doReplaceItem(String label, DistObject val, int idx);

}
