package solvovio.apps.annotation;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;

import org.junit.Test;

/** The jobs of the review sweep, run through the applet's own objects. */
public class ReviewJobsTest extends AuditoriumCase {

    // ---- audience: review slides

    @Test
    public void theReviewWindowOpensAtASizeThatShowsTheSlideAndTheList() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	synchronized (presenter.eventQueue) {
	    // Blank, then text: the text slide is index 1.
	    presenter.slideManager.newBlankSlide();
	    presenter.slideManager.newTextSlide();
	}
	await("the audience sees the text slide", new Condition() {
	    public boolean holds() { return audience.slideDisplay.getSlide() instanceof TextSlideC; }
	});
	final SlideDisplayC review = audience.slideManager.getPreviewDisplay();
	// Twice, so reopening after a close is checked too.
	for (int open = 0; open < 2; open++) {
	    ControlsJobsTest.press(ControlsJobsTest.field(audience, "reviewSlidesButton"));
	    await("the review window on the current slide", new Condition() {
		public boolean holds() {
		    return ControlsJobsTest.showing(audience, "accessoriesFrame")
			&& review.getSlide() instanceof TextSlideC && review.getIndex(false) == 1;
		}
	    });
	    final SlideListViewer viewer = (SlideListViewer)ControlsJobsTest.field(audience, "slideListPanel");
	    final Component list = (Component)ControlsJobsTest.field(viewer, "slideList");
	    await("the slide list shows both slides", new Condition() {
		// At least two rows of 16 pixels.
		public boolean holds() { return list.size().height >= 2 * 16; }
	    });
	    ControlsJobsTest.press(viewer.prevButton);
	    await("the previous slide", new Condition() {
		// Index 0 is the blank slide, an ImageSlideC.
		public boolean holds() { return review.getIndex(false) == 0 && review.getSlide() instanceof ImageSlideC; }
	    });
	    final Component slide = (Component)ControlsJobsTest.field(viewer, "slidePanel");
	    await("the slide area shows the whiteboard", new Condition() {
		// At least 240x180 for the whiteboard.
		public boolean holds() { return slide.size().width >= 240 && slide.size().height >= 180; }
	    });
	    ControlsJobsTest.press(viewer.nextButton);
	    await("the next slide", new Condition() {
		public boolean holds() { return review.getIndex(false) == 1; }
	    });
	    Frame frame = (Frame)ControlsJobsTest.field(audience, "accessoriesFrame");
	    frame.postEvent(new Event(frame, Event.WINDOW_DESTROY, null));
	    // postEvent is handled before it returns, so the frame is gone at once.
	    assertTrue(!frame.isShowing());
	}
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newPollSlide();
	}
	await("the review counts the slide added", new Condition() {
	    // A slide added while the window is closed still reaches the review: 2 + 1 = 3.
	    public boolean holds() { return review.getCount(false) == 3; }
	});
    }

    // ---- seating: change row

    // the first component of a class in a window
    static Component first(Component c, Class type) {
	// Depth first; the first match in component order wins.
	if (type.isInstance(c))
	    return c;
	if (c instanceof java.awt.Container) {
	    Component[] kids = ((java.awt.Container)c).getComponents();
	    for (int i = 0; i < kids.length; i++) {
		Component k = first(kids[i], type);
		if (k != null)
		    return k;
	    }
	}
	return null;
    }

    @Test
    public void theChangeRowDialogShowsTheMembersAndTheRow() throws Exception {
	final SlideViewerApplet audience = open("audience");
	await("a row (joining one closes the dialog)", new Condition() {
	    public boolean holds() { return ControlsJobsTest.field(audience, "currentChatGroup") != null; }
	});
	ControlsJobsTest.press(ControlsJobsTest.field(audience, "changeRowButton"));
	await("the change row dialog", new Condition() {
	    public boolean holds() { return ControlsJobsTest.showing(audience, "seatingDialog"); }
	});
	final Component dialog = (Component)ControlsJobsTest.field(audience, "seatingDialog");
	final Component members = first(dialog, solvovio.apps.chatparts.UserPWMList.class);
	await("the member list shows several members", new Condition() {
	    // At least three rows of 18 pixels.
	    public boolean holds() { return members.size().height >= 3 * 18; }
	});
	final SeatMap seats = (SeatMap)first(dialog, SeatMap.class);
	await("the row label's text", new Condition() {
	    public boolean holds() { return seats.rowLabel.getText() != null && seats.rowLabel.getText().length() > 0; }
	});
	String row = seats.rowLabel.getText();
	int width = seats.rowLabel.getFontMetrics(seats.rowLabel.getFont()).stringWidth(row);
	// The row label is at least as wide as its text, so the text is not cut off.
	assertTrue("\"" + row + "\" (" + width + " wide) fits in " + seats.rowLabel.size(),
		   seats.rowLabel.size().width >= width);
    }
}
