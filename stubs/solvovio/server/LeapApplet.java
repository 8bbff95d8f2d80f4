/*
 * Stand-in for the SolvoVio server (not part of the client): the script
 * of its url-leap page.  The applets show the slide area through
 * url-leap?pwuid=..&url=.. in their slide-leap frame; the page then
 * shows 'url' in the slide-area frame ('target').
 */
package solvovio.server;

import java.net.MalformedURLException;
import java.net.URL;

public class LeapApplet extends java.applet.Applet {

    public void start() {
	try {
	    getAppletContext().showDocument(new URL(getParameter("url")), getParameter("target"));
	} catch (MalformedURLException e) {
	    showStatus("url-leap: " + e);
	}
    }
}
