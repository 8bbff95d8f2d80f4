package solvovio.apps.annotation;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import org.junit.Test;

import solvovio.browser.Browser;

/** Jobs of the slides sweep, each run the way its user runs it. */
public class SlideJobsTest extends AuditoriumCase {

    // the "slide i of n" line shown in a window
    static SlideTitlePanel titlePanel(Component c) {
	if (c instanceof SlideTitlePanel && c.isShowing())
	    return (SlideTitlePanel)c;
	if (c instanceof Container) {
	    Component[] kids = ((Container)c).getComponents();
	    for (int i = 0; i < kids.length; i++) {
		SlideTitlePanel p = titlePanel(kids[i]);
		if (p != null)
		    return p;
	    }
	}
	return null;
    }

    @Test
    public void theAudienceReadsWhichSlideOfHowManyIsShowing() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newTextSlide();
	}
	await("the audience sees the text slide", new Condition() {
	    public boolean holds() { return audience.slideDisplay.getSlide() instanceof TextSlideC; }
	});
	final Browser window = (Browser)windows.elementAt(1);
	await("the audience's slide number", new Condition() {
	    public boolean holds() { return titlePanel(window) != null; }
	});
	SlideTitlePanel p = titlePanel(window);
	String info = SlideTitlePanel.getInfo(0, 1, false);
	int width = p.getFontMetrics(p.getFont()).stringWidth(info);
	assertTrue("\"" + info + "\" (" + width + " wide) fits in " + p.size().width,
		   p.size().width >= width);
    }
}
