package solvovio.apps.annotation;

import java.awt.Event;

/**
 * The applet behind a web-slide preview: TestURLApplet reports to it when
 * the previewer page goes away or its URL is malformed, and hands it the
 * action events of the confirmation panel it hosts.
 */
interface WebPreviewHost {

    void scheduleWebConfirmCheck();

    void reportMalformedWebUrl();

    /**
     * Action events of the hosted confirmation panel; true means handled, as in AWT's action.
     */
    boolean action(Event e, Object arg);

}	// interface
