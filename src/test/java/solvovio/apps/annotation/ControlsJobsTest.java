package solvovio.apps.annotation;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;

import org.junit.Test;

import solvovio.awt.ColorLabel;
import solvovio.parts.ButtonC;
import solvovio.parts.StringC;

/** The presenter's controls and the every-role jobs, run through the applet's own objects. */
public class ControlsJobsTest extends AuditoriumCase {

    // a private field of the applet's objects
    static Object field(Object o, String name) {
	// getDeclaredField sees only one class's own fields, so the superclasses are walked; the first
	// class declaring the name wins.
	for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
	    try {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		// Lets private fields be read.
		f.setAccessible(true);
		return f.get(o);
	    } catch (NoSuchFieldException e) {
	    } catch (IllegalAccessException e) {
		// Unchecked, so callers inside Condition.holds need not catch.
		throw new RuntimeException(e.toString());
	    }
	}
	// Reached only when no class in the chain declares the name, so a misspelt name fails loudly
	// instead of reading as null.
	throw new RuntimeException("no field " + name);
    }

    static boolean showing(Object o, String name) {
	Object c = field(o, name);
	// A null field counts as not showing.
	return c != null && ((Component)c).isShowing();
    }

    // a click on a button, as AWT delivers it
    static void press(final Object button) throws Exception {
	// Delivered on the AWT event thread, returning once handled; must not be called from that
	// thread, where invokeAndWait throws an Error.
	EventQueue.invokeAndWait(new Runnable() {
	    public void run() {
		((Component)button).postEvent(new Event(button, Event.ACTION_EVENT, null));
	    }
	});
    }

    // opens the controls window and returns its recording panel
    static SlideRecordPanel recordPanel(final SlideViewerApplet presenter) throws Exception {
	press(field(presenter, "controlsButton"));
	await("the controls window", new Condition() {
	    // Both are needed: the frame can show before recordPanel is set.
	    public boolean holds() { return showing(presenter, "accessoriesFrame") && field(presenter, "recordPanel") != null; }
	});
	return (SlideRecordPanel)field(presenter, "recordPanel");
    }

    // ---- recording

    @Test
    public void aPublishedRecordingSaysSo() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final RecorderC recorder = (RecorderC)presenter.distObjects.get("recorder");
	recordPanel(presenter);
	synchronized (presenter.eventQueue) {
	    // Recording is started directly, not through the panel's button.
	    recorder.startRecording();
	}
	await("recording", new Condition() {
	    public boolean holds() { return recorder.isRecording(); }
	});
	synchronized (presenter.eventQueue) {
	    recorder.stopRecording();
	}
	await("a recording to publish", new Condition() {
	    // Publishing needs a stopped recording with a non-empty log.
	    public boolean holds() { return !recorder.isRecording() && !recorder.isLogEmpty(); }
	});
	synchronized (presenter.eventQueue) {
	    recorder.publish(false, false, true, false);
	}
	await("publishing complete, in the Recording window too", new Condition() {
	    public boolean holds() { return label((Component)field(presenter, "recordingDialog"), "Publishing complete.") != null; }
	});
	ColorLabel status = label((Component)field(presenter, "recordingDialog"), "Publishing complete.");
	// The label is at least as wide as its text in its own font, so the text is not cut off.
	assertTrue("the status fits", status.size().width >= status.getFontMetrics(status.getFont()).stringWidth(status.getText()));
    }

    // the label showing a text in a window
    static ColorLabel label(Component c, String text) {
	// Depth first; the first match in component order wins.
	if (c instanceof ColorLabel && text.equals(((ColorLabel)c).getText()))
	    return (ColorLabel)c;
	if (c instanceof Container) {
	    Component[] kids = ((Container)c).getComponents();
	    for (int i = 0; i < kids.length; i++) {
		ColorLabel l = label(kids[i], text);
		if (l != null)
		    return l;
	    }
	}
	return null;
    }

    @Test
    public void recordingDuringASlideShowAsksFirst() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	synchronized (presenter.eventQueue) {
	    // The text slide gives the console set that the slide show cycles.
	    presenter.slideManager.newTextSlide();
	}
	await("a console set", new Condition() {
	    public boolean holds() { return presenter.slideManager.getConsoleSet() != null; }
	});
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.requestCycling(presenter.slideManager.getConsoleSet());
	}
	await("the slide show", new Condition() {
	    public boolean holds() { return presenter.slideManager.nowCycling(); }
	});
	final SlideRecordPanel panel = recordPanel(presenter);
	// Starting a recording while slides cycle must ask rather than record.
	press(field(panel, "startButton"));
	await("the question", new Condition() {
	    public boolean holds() { return showing(panel, "confirmationDialog"); }
	});
    }

    @Test
    public void closingThePageClosesTheControlsWindow() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	recordPanel(presenter);
	final Component controls = (Component)field(presenter, "accessoriesFrame");
	solvovio.browser.Browser window = (solvovio.browser.Browser)windows.elementAt(0);
	windows.removeElement(window);
	window.close();		// stops and at once destroys the page's applets
	await("the controls window closed", new Condition() {
	    public boolean holds() { return !controls.isShowing(); }
	});
    }

    @Test
    public void closingThePageWhileItsSlideRepaintsClosesItsPrivateChat() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	final Component chat = AudienceJobsTest.privateChat(audience,
	    ((solvovio.apps.chatparts.OccupantC)open("audience").distObjects.get("self")).getOccupantId());
	synchronized (presenter.eventQueue) {
	    // Any slide will do, as long as the audience has an area to repaint.
	    presenter.slideManager.newBlankSlide();
	}
	final Component window = (Component)windows.elementAt(1);
	await("the audience's slide", new Condition() {
	    public boolean holds() { return area(window) != null; }
	});
	final ImageCanvas slide = area(window);
	// the page goes as its slide repaints: the paint waits for the queue that destroy holds
	Thread page = new Thread() {
	    public void run() {
		// The paint is queued while this thread holds the lock, so it cannot run until destroy,
		// still holding the lock, lets go.
		synchronized (audience.eventQueue) {
		    EventQueue.invokeLater(new Runnable() {
			public void run() { slide.paint(slide.getGraphics()); }
		    });
		    audience.destroy();
		}
	    }
	};
	page.start();
	// Waits 10 seconds at most.
	page.join(10000);
	// Read before the interrupt, which may end the thread.
	boolean hung = page.isAlive();
	page.interrupt();	// a hung dispose gives up, so that the other tests run
	assertTrue("destroy returned", !hung);
	// Destroy must also close the audience's private chat.
	assertTrue("the private chat closed", !chat.isShowing());
    }

    // ---- the secondary panel

    @Test
    public void thePresentersSecondaryPanelShowsWhole() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	await("the chat tab whole in the secondary frame, with room for the chat", new Condition() {
	    public boolean holds() {
		return wholeIn((Component)field(presenter, "chatButton"), "secondaryFrame")
		    && ((Component)field(presenter, "chatTextPanel")).getHeight() > 40;
	    }
	});
    }

    @Test
    public void thePresenterNotesSwitchShowsOrHidesTheirRow() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final Container card = (Container)field(presenter, "presNotesCard");
	// Off, then on: 0 hides the notes row, 1 shows it.
	for (int on = 0; on < 2; on++) {
	    synchronized (presenter.eventQueue) {
		((solvovio.parts.IntC)field(presenter, "presNotesState")).setValue(on);
	    }
	    final boolean shown = (on == 1);
	    await("the notes row " + (shown ? "shown" : "hidden"), new Condition() {
		// Component 1 is the notes row; component 0 shows exactly when the row does not.
		public boolean holds() { return card.getComponent(1).isVisible() == shown && card.getComponent(0).isVisible() != shown; }
	    });
	}
    }

    @Test
    public void afterEraseAndRecordTheMainButtonsWorkAgain() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final RecorderC recorder = (RecorderC)presenter.distObjects.get("recorder");
	final SlideRecordPanel panel = recordPanel(presenter);
	press(field(panel, "startButton"));
	await("recording", new Condition() {
	    public boolean holds() { return recorder.isRecording(); }
	});
	press(field(panel, "stopButton"));
	await("a recording to erase", new Condition() {
	    public boolean holds() { return !recorder.isRecording() && !recorder.isLogEmpty(); }
	});
	// A second start with a non-empty recording asks before erasing it.
	press(field(panel, "startButton"));
	await("the erase question", new Condition() {
	    public boolean holds() { return showing(panel, "eraseRecordDialog"); }
	});
	press(field(field(panel, "eraseRecordDialog"), "eraseButton"));
	await("the main buttons back", new Condition() {
	    // The erase both starts recording again and enables setInfoButton again.
	    public boolean holds() { return recorder.isRecording() && ((Component)field(presenter, "setInfoButton")).isEnabled(); }
	});
    }

    // ---- questions

    @Test
    public void thePresenterTypesAnAnswerIntoTheQnAField() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	recordPanel(presenter);
	assertTrue(((java.awt.TextField)field(field(presenter, "questionManagerPanel"), "qnaField")).isEditable());
    }

    // an audience member asks; gives the presenter's question panel with that question selected
    QuestionManagerPanel selectTheQuestion(SlideViewerApplet presenter) throws Exception {
	AudienceJobsTest.askWhy(presenter, open("audience"));
	recordPanel(presenter);
	QuestionManagerPanel panel = (QuestionManagerPanel)field(presenter, "questionManagerPanel");
	final QuestionPWMList list = (QuestionPWMList)field(panel, "questionList");
	await("the question listed", new Condition() {
	    // Exactly one item: the question just asked.
	    public boolean holds() { return list.countItems() == 1; }
	});
	synchronized (presenter.eventQueue) {
	    panel.doActivate();
	    // List.select posts no event, so LIST_SELECT is delivered by hand to make the panel act on
	    // the selection.
	    list.select(0);
	    panel.handleEvent(new Event(list, Event.LIST_SELECT, null));
	}
	return panel;
    }

    @Test
    public void theQuestionPanelsUnbindWithAQuestionSelected() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	QuestionManagerPanel panel = selectTheQuestion(presenter);
	QuestionManagerMiniPanel mini = (QuestionManagerMiniPanel)ReviewJobsTest.first((Component)field(presenter, "secondaryPanel"), QuestionManagerMiniPanel.class);
	synchronized (presenter.eventQueue) {
	    // Unbinding with a question selected must leave the mini panel on its empty text.
	    panel.bind(null);
	    mini.bind(null, null);
	}
	org.junit.Assert.assertEquals("No questions.", mini.getText());
    }

    @Test
    public void theMainButtonsFollowTheChatWithTheAsker() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final QuestionManagerPanel panel = selectTheQuestion(presenter);
	press(field(panel, "chatButton"));
	await("the main buttons off while the chat shows", new Condition() {
	    // The main buttons are disabled while the chat with the asker shows.
	    public boolean holds() { return showing(panel, "chatFrame") && !((Component)field(presenter, "setInfoButton")).isEnabled(); }
	});
	Component frame = (Component)field(panel, "chatFrame");
	// As the window's close box delivers it.
	frame.postEvent(new Event(frame, Event.WINDOW_DESTROY, null));
	await("the main buttons back", new Condition() {
	    // Closing the chat clears chatFrame and enables the main buttons again.
	    public boolean holds() { return field(panel, "chatFrame") == null && ((Component)field(presenter, "setInfoButton")).isEnabled(); }
	});
    }

    // ---- conference information

    @Test
    public void theAudienceSeesTheTagThePresenterSets() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	synchronized (presenter.eventQueue) {
	    ((StringC)field(presenter, "audTagAText")).replace(0, 0, "Welcome");
	}
	Thread.sleep(500);
	synchronized (presenter.eventQueue) {
	    ((ButtonC)field(presenter, "setAudTagAButton")).push();
	}
	await("the tag shown, its empty card gone", new Condition() {
	    public boolean holds() {
		Container card = (Container)field(audience, "showInfoCard");
		// Card 0 is the empty card, card 1 the tag.
		return "Welcome".equals(((StringC)field(audience, "auditoriumTagC")).getValue())
		    && !card.getComponent(0).isVisible() && card.getComponent(1).isVisible();
	    }
	});
    }

    // ---- branding

    @Test
    public void aHostedAuditoriumShowsTheHostedBrand() throws Exception {
	SlideViewerApplet audience = open("audience");
	final BrandPanel brand = audience.brandPanel;
	final Object hosted = ((solvovio.util.ResourceManager)field(brand, "resources")).getFileImage("pwBrandHosted-up");
	await("the hosted brand images", new Condition() {
	    // Compared by identity: the brand must hold the very image the resource manager gives for
	    // that key.
	    public boolean holds() { return ((Object[])field(brand, "images"))[0] == hosted; }
	});
	// The brand's link opens in a new browser window, per the message.
	org.junit.Assert.assertEquals("opens beside the auditorium", "_blank", brand.getTarget());
    }

    // ---- links

    // whether a page under c shows the page at 'path' (a page without applets shows its URL and text)
    static boolean shows(Component c, String path) {
	if (c instanceof java.awt.Label)
	    return ((java.awt.Label)c).getText().indexOf(path + "  ") >= 0;
	// A leaf has no children to search.
	Component[] kids = (c instanceof Container) ? ((Container)c).getComponents() : new Component[0];
	for (int i = 0; i < kids.length; i++)
	    if (shows(kids[i], path))
		return true;
	return false;
    }

    @Test
    public void uploadSlidesShowsTheUploadPage() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	press(field(presenter, "uploadButton"));
	final Component window = (Component)windows.elementAt(0);
	await("the upload page", new Condition() {
	    public boolean holds() { return shows(window, "/upload"); }
	});
    }
}
