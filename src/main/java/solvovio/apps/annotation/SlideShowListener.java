/*
 * Names the string keys for slide show state and the callbacks that deliver console, preview and
 * cycling objects and an id.
 */
package solvovio.apps.annotation;

import solvovio.rpc.DistObject;

interface SlideShowListener {

    public static final String _preview = "preview";
    public static final String _slideSet = "slideSet";
    public static final String _slideSetList = "slideSetList";
    public static final String _previewNotes = "previewNotes";
    public static final String _cycleSecs = "cycleSecs";

    /**
     * Limits of 10 and 600 paired with the cycleSecs key.
     */
    public static int MIN_CYCLE_SECS = 10;
    public static int MAX_CYCLE_SECS = 600;

    void cConsole(DistObject console);

    void cPreview(DistObject preview);

    void cCycling(DistObject cycling);

    void cID(int id);

}	// interface
