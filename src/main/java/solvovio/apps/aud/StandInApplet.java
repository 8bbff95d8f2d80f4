package solvovio.apps.aud;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Observable;
import java.util.Observer;

/**
 * The loading placeholder of an auditorium applet.  It is named directly
 * on the same page as the main applet, with the same "pwuid" parameter.
 * It shows the main applet's loading progress, then hosts its user
 * interface.
 *
 * The main applet calls update(null, Object[] {command, args...}), from
 * the browser's init thread and from its own queue:
 *   {"showStatus", Integer percent, String step}  loading progress;
 *   {"installContents", Component contents}       replace the progress with the UI;
 *   {"remoteDebug", DebugLogApplet gateway}       a log-reader gateway: with the
 *                                                 parameter remoteDebug "true", a log
 *                                                 console (loaded by name) reads it.
 */
public class StandInApplet extends Applet implements Observer {

    private int percent;
    private String step = "";
    private boolean installed = false;
    private Observer console;

    public void update(Observable o, Object arg) {
	Object[] call = (Object[]) arg;
	String command = (String) call[0];
	if (command.equals("showStatus")) {
	    showProgress(((Integer) call[1]).intValue(), (String) call[2]);
	} else if (command.equals("installContents")) {
	    installContents((Component) call[1]);
	} else if (command.equals("remoteDebug")) {
	    openConsole((Observer) call[1]);
	}
    }

    public void destroy() {
	if (console != null)
	    console.update(null, null);
    }

    // ---- the log console on the gateway, when the page asks for it
    private void openConsole(Observer gateway) {
	if (!"true".equalsIgnoreCase(getParameter("remoteDebug")))
	    return;
	try {
	    console = (Observer) Class.forName("solvovio.debuglog.LogConsole").newInstance();
	    console.update(null, gateway);
	} catch (Exception e) {
	    System.err.println("No log console: " + e);
	}
    }

    // ---- progress, shown until the contents come
    private void showProgress(int percent, String step) {
	synchronized (this) {
	    this.percent = percent;
	    this.step = step;
	}
	repaint();
    }

    private void installContents(Component contents) {
	synchronized (this) {
	    installed = true;
	}
	removeAll();
	setLayout(new BorderLayout());
	add("Center", contents);
	validate();
	repaint();
    }

    public void paint(Graphics g) {
	int p;
	String s;
	synchronized (this) {
	    if (installed) {
		super.paint(g);
		return;
	    }
	    p = percent;
	    s = step;
	}
	Dimension d = size();
	int w = Math.max(d.width - 20, 0);
	int y = d.height / 2;
	g.setColor(Color.black);
	g.drawRect(10, y, w, 10);
	g.fillRect(10, y, w * p / 100, 10);
	FontMetrics fm = g.getFontMetrics();
	g.drawString("Loading... " + p + "% (" + s + ")", 10, y - fm.getDescent() - 4);
    }
}
