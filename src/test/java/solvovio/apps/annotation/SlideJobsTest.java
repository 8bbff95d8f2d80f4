package solvovio.apps.annotation;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

import solvovio.browser.Browser;

/** Jobs of the slides sweep, each run the way its user runs it. */
public class SlideJobsTest extends AuditoriumCase {

    // the "slide i of n" line shown in a window
    static SlideTitlePanel titlePanel(Component c) {
	// Only a showing panel counts, so one built but not yet on screen leaves the search empty and
	// the caller keeps waiting.
	if (c instanceof SlideTitlePanel && c.isShowing())
	    return (SlideTitlePanel)c;
	// Depth first over the component tree: the first showing panel found wins, and null comes back
	// when there is none.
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

    // a text slide the presenter makes, once the audience sees it
    void textSlide(SlideViewerApplet presenter, final SlideViewerApplet audience) throws Exception {
	// The change is made holding the presenter's event queue, so it does not interleave with calls
	// delivered on that queue.
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newTextSlide();
	}
	await("the audience sees the text slide", new Condition() {
	    public boolean holds() { return audience.slideDisplay.getSlide() instanceof TextSlideC; }
	});
    }

    @Test
    public void theAudienceReadsWhichSlideOfHowManyIsShowing() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	textSlide(presenter, audience);
	// The audience was opened second, so its window is taken at index 1.
	final Browser window = (Browser)windows.elementAt(1);
	await("the audience's slide number", new Condition() {
	    public boolean holds() { return titlePanel(window) != null; }
	});
	SlideTitlePanel p = titlePanel(window);
	// "Slide 1 of 1" is the text for the single text slide, and it has to fit in the panel's width
	// or it is cut off.
	String info = SlideTitlePanel.getInfo(0, 1, false);
	int width = p.getFontMetrics(p.getFont()).stringWidth(info);
	assertTrue("\"" + info + "\" (" + width + " wide) fits in " + p.size().width,
		   p.size().width >= width);
    }

    // a private field's value
    static Object field(Object o, String name) throws Exception {
	// getDeclaredField looks only at the object's own class, so a field declared in a superclass
	// is not found.
	java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
	f.setAccessible(true);
	return f.get(o);
    }

    // opens the controls window on the slide sets tab, and gives its viewer
    static SlideListViewer openSetsTab(final SlideViewerApplet presenter) throws Exception {
	// The click on the slides tab is an action event whose target is the tab component itself.
	presenter.action(new java.awt.Event(field(presenter, "slidesTab"), java.awt.Event.ACTION_EVENT, null), null);
	await("the slide sets tab", new Condition() {
	    public boolean holds() {
		try {
		    return field(presenter, "slideListPanel") != null;
		} catch (Exception e) {
		    // holds() cannot throw a checked exception, so a missing field fails the wait as an
		    // unchecked one.
		    throw new RuntimeException(e.toString());
		}
	    }
	});
	return (SlideListViewer)field(presenter, "slideListPanel");
    }

    @Test
    public void thePresenterReadsTheNamesOfTheSlideSets() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newTextSlide();
	}
	await("the presenter's console set", new Condition() {
	    public boolean holds() { return presenter.slideManager.getConsoleSet() != null; }
	});
	final SlideSetList list = (SlideSetList)field(openSetsTab(presenter), "slideSetList");
	await("the slide set list shown", new Condition() {
	    public boolean holds() { return list.isShowing(); }
	});
	SlideSetC set = presenter.slideManager.getConsoleSet();
	// Two rows of one item's height: one painted by the list item, the other with the upload name
	// drawn directly in the list's colour, font and position.
	BufferedImage row = new BufferedImage(300, list.getItemHeight(), BufferedImage.TYPE_INT_RGB);
	BufferedImage title = new BufferedImage(300, list.getItemHeight(), BufferedImage.TYPE_INT_RGB);
	Graphics g = row.getGraphics();
	new SlideSetListItem(list, set).paint(g, 0, 300, false, list);
	Graphics t = title.getGraphics();
	list.fill(t, 0, 0, 300, list.getItemHeight(), false);
	list.setColorAndFont(t, false);
	t.drawString(set.getUploadName(), list.titlePos, list.ascentPos);
	// The background is read at the top-left corner, which the text does not reach. Every inked
	// pixel of the bare title must appear unchanged in the item's row, so the name is neither
	// clipped nor painted over.
	int ink = 0, kept = 0, background = title.getRGB(0, 0);
	for (int x = 0; x < 300; x++)
	    for (int y = 0; y < title.getHeight(); y++)
		if (title.getRGB(x, y) != background) {
		    ink++;
		    if (row.getRGB(x, y) == title.getRGB(x, y))
			kept++;
		}
	// ink > 0 keeps a name that draws nothing from passing.
	assertTrue(set.getUploadName() + ": " + kept + " of " + ink + " pixels shown", ink > 0 && kept == ink);
    }

    // a snapshot: a small PNG image
    static byte[] png() throws Exception {
	java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
	javax.imageio.ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
	return out.toByteArray();
    }

    @Test
    public void theAudienceFetchesTheNextSnapshotBeforeItIsShown() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	synchronized (presenter.eventQueue) {
	    // There are two snapshots, so that the second is the one not yet shown.
	    presenter.slideManager.newImageSlide(png());
	    presenter.slideManager.newImageSlide(png());
	}
	await("two snapshots in the console set", new Condition() {
	    public boolean holds() {
		SlideSetC set = presenter.slideManager.getConsoleSet();
		return set != null && set.getSlideCount() == 2;
	    }
	});
	synchronized (presenter.eventQueue) {
	    SlideSetC set = presenter.slideManager.getConsoleSet();
	    // The first is shown, which makes the second the audience's next slide.
	    presenter.slideManager.displayInConsole((SlideC)set.getSlideList().getData(0));
	}
	await("the first snapshot is shown", new Condition() {
	    public boolean holds() { return presenter.slideDisplay.getIndex(false) == 0; }
	});
	final SlideViewerApplet audience = open("audience");
	await("the audience's console set", new Condition() {
	    public boolean holds() {
		SlideSetC set = audience.slideManager.getConsoleSet();
		return set != null && set.getSlideCount() == 2
		    && ((ImageSlideC)set.getSlideList().getData(1)).getImage() != null;
	    }
	});
	final java.awt.Image next = ((ImageSlideC)audience.slideManager.getConsoleSet().getSlideList().getData(1)).getImage();
	// ALLBITS is set only once the whole image is in. The assert below then checks that the
	// audience loaded it while still showing the first slide.
	await("the second snapshot is loaded", new Condition() {
	    public boolean holds() {
		return (audience.checkImage(next, null) & java.awt.image.ImageObserver.ALLBITS) != 0;
	    }
	});
	assertTrue(audience.slideDisplay.getIndex(false) == 0);
    }

    @Test
    public void theAudienceCountsTheSlidesLeftWhenOneIsDeleted() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newTextSlide();
	    presenter.slideManager.newPollSlide();
	}
	await("the audience sees slide 2 of 2, and the presenter 2 of 2", new Condition() {
	    public boolean holds() {
		return audience.slideDisplay.getIndex(false) == 1 && audience.slideDisplay.getCount(false) == 2
		    && presenter.slideDisplay.getIndex(true) == 1;
	    }
	});
	synchronized (presenter.eventQueue) {
	    SlideSetC set = presenter.slideManager.getConsoleSet();
	    // The first of two slides is deleted while the second is shown. The audience has to move
	    // to index 0 of 1 rather than stay at index 1.
	    presenter.slideManager.deleteSlide((SlideC)set.getSlideList().getData(0));
	}
	await("the audience sees slide 1 of 1", new Condition() {
	    public boolean holds() {
		return audience.slideDisplay.getIndex(false) == 0 && audience.slideDisplay.getCount(false) == 1;
	    }
	});
    }

    @Test
    public void revertingASetKeepsItsSavedSlidesAndShowsTheFirst() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	final SlideManagerC m = presenter.slideManager;
	synchronized (presenter.eventQueue) {
	    m.newTextSlide();
	}
	await("the console set", new Condition() {
	    public boolean holds() { return m.getConsoleSet() != null; }
	});
	synchronized (presenter.eventQueue) {
	    m.revertSet(m.getConsoleSet());		// never saved: the slide stays
	    // The set is saved with the text slide only. The poll slide added next is unsaved, so the
	    // later revert drops it and leaves 1 of 1.
	    m.saveSet(m.getConsoleSet());
	    m.newPollSlide();
	}
	await("the audience sees slide 2 of 2", new Condition() {
	    public boolean holds() { return audience.slideDisplay.getIndex(false) == 1 && audience.slideDisplay.getCount(false) == 2; }
	});
	synchronized (presenter.eventQueue) {
	    m.revertSet(m.getConsoleSet());
	}
	await("the audience sees the saved slide, 1 of 1", new Condition() {
	    public boolean holds() {
		return audience.slideDisplay.getSlide() instanceof TextSlideC && audience.slideDisplay.getCount(false) == 1;
	    }
	});
    }

    @Test
    public void renamingTheShownSetRenamesItForTheAudience() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	textSlide(presenter, audience);
	await("the presenter knows the shown set", new Condition() {
	    public boolean holds() { return presenter.slideManager.getConsoleSet() != null; }
	});
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.renameSet(presenter.slideManager.getConsoleSet(), "Intro");
	}
	await("the audience reads the set's new name", new Condition() {
	    public boolean holds() { return "Intro".equals(audience.slideDisplay.getTitle(false).getValue()); }
	});
    }

    @Test
    public void clearingASetsAnnotationsSparesTheWhiteboards() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	SlideAnnotationArea a = whiteboard(presenter, audience);
	// A line is drawn on the whiteboard, and the audience's copy must still hold it after the
	// set's annotations are cleared.
	drag(a, 22, 20, 20, 100, 90);
	final ImageSlideC board = (ImageSlideC)audience.slideDisplay.getSlide();
	await("the audience sees the line", new Condition() {
	    public boolean holds() { return board.getAnnotations() != null; }
	});
	synchronized (presenter.eventQueue) {
	    // The next slide is shown in the same step, so once the audience sees it, the clear has
	    // reached the audience too.
	    presenter.slideManager.clearAnnotations(presenter.slideManager.getConsoleSet(), false);
	    presenter.slideManager.newTextSlide();
	}
	await("the audience sees the next slide", new Condition() {
	    public boolean holds() { return audience.slideDisplay.getSlide() instanceof TextSlideC; }
	});
	assertTrue(board.getAnnotations() != null);
    }

    @Test
    public void thePresenterSeesTheWholeSlide() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideAnnotationArea a = whiteboard(presenter, open("audience"));
	// The annotation area has to be at least as wide as a slide.
	assertTrue(a.size() + " holds the slide's width", a.size().width >= SlideAnnotationArea.SLIDE_WIDTH);
	await("the slide and the button under its palette whole in the slide frame", new Condition() {
	    public boolean holds() {
		return wholeIn(a, "slideFrame") && wholeIn((Component)ControlsJobsTest.field(presenter, "expandButton"), "slideFrame");
	    }
	});
    }

    @Test
    public void aStampReachesTheAudience() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	SlideAnnotationArea a = whiteboard(presenter, audience);
	int x = a.size().width - 5, y = a.size().height - 5;	// a corner of the area the presenter sees
	drag(a, 32, x, y, x, y);
	final ImageSlideC board = (ImageSlideC)audience.slideDisplay.getSlide();
	await("the audience gets the stamp", new Condition() {
	    public boolean holds() { return board.getAnnotations() != null; }
	});
	// The stamp was put at the far corner of the area the presenter sees, which may be larger than
	// a slide, yet it has to land inside the slide's bounds.
	StampShape stamp = (StampShape)board.getAnnotations().elementAt(0);
	assertTrue("the stamp at " + stamp.getDescription() + " is on the slide the audience sees",
		   stamp.posX < SlideAnnotationArea.SLIDE_WIDTH && stamp.posY < SlideAnnotationArea.SLIDE_HEIGHT);
    }

    @Test
    public void whileASetIsBeingRenamedTheOtherSetButtonsWait() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newTextSlide();
	}
	await("the presenter's console set", new Condition() {
	    public boolean holds() { return presenter.slideManager.getConsoleSet() != null; }
	});
	final SlideListViewer viewer = openSetsTab(presenter);
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.requestPreview(presenter.slideManager.getConsoleSet());
	}
	final Component rename = (Component)field(viewer, "renameButton");
	await("a set is selected", new Condition() {
	    public boolean holds() { return rename.isEnabled(); }
	});
	// Rename opens a dialog, and while it shows, the other set buttons such as new set must stay
	// disabled.
	viewer.action(new java.awt.Event(rename, java.awt.Event.ACTION_EVENT, null), null);
	assertTrue(viewer.dialogShowing());
	assertTrue(!((Component)field(viewer, "newSetButton")).isEnabled());
    }

    @Test
    public void aSlideDeletedFromACopiedSetStaysInTheOriginal() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideManagerC m = presenter.slideManager;
	synchronized (presenter.eventQueue) {
	    m.newTextSlide();
	    m.newPollSlide();
	}
	await("two slides in the console set", new Condition() {
	    public boolean holds() { return m.getConsoleSet() != null && m.getConsoleSet().getSlideCount() == 2; }
	});
	final SlideSetC original = m.getConsoleSet();
	synchronized (presenter.eventQueue) {
	    // The copy must hold slides of its own: deleting from the copy leaves the original with 2.
	    m.copySet(original, "Copy");
	}
	await("the copy with its two slides", new Condition() {
	    public boolean holds() {
		return m.getSlideSetList().getItemCount() == 2
		    && ((SlideSetC)m.getSlideSetList().getData(1)).getSlideCount() == 2;
	    }
	});
	final SlideSetC copy = (SlideSetC)m.getSlideSetList().getData(1);
	synchronized (presenter.eventQueue) {
	    m.deleteSlide((SlideC)copy.getSlideList().getData(0));
	}
	await("the copy has one slide left", new Condition() {
	    public boolean holds() { return copy.getSlideCount() == 1; }
	});
	assertTrue(original.getSlideCount() == 2);
    }

    @Test
    public void aSetPickedInTheListCanBeLoadedForTheAudience() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideManagerC m = presenter.slideManager;
	synchronized (presenter.eventQueue) {
	    m.newTextSlide();
	    m.newSet("Second");
	}
	await("two sets", new Condition() {
	    public boolean holds() { return m.getConsoleSet() != null && m.getSlideSetList().getItemCount() == 2; }
	});
	synchronized (presenter.eventQueue) {
	    m.requestPreview(m.getConsoleSet());
	}
	final SlideListViewer viewer = openSetsTab(presenter);
	final SlideSetList list = (SlideSetList)field(viewer, "slideSetList");
	await("the console set previewed", new Condition() {
	    public boolean holds() { return list.isShowing() && list.getSelectedSlideSet() == m.getConsoleSet(); }
	});
	long now = System.currentTimeMillis();
	// y is one item height plus 4, which falls in the second row, the "Second" set. Down and up at
	// one spot and time make a single click.
	list.handleEvent(new java.awt.Event(list, now, java.awt.Event.MOUSE_DOWN, 20, list.getItemHeight() + 4, 1, 0));
	list.handleEvent(new java.awt.Event(list, now, java.awt.Event.MOUSE_UP, 20, list.getItemHeight() + 4, 1, 0));
	assertTrue(list.getSelectedSlideSet() != m.getConsoleSet());
	assertTrue(((Component)field(viewer, "loadButton")).isEnabled());
    }
}
