package solvovio.apps.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Vector;

import org.junit.Test;

import solvovio.browser.Browser;
import solvovio.server.Server;

/** The auditorium pages, opened in the browser stand-in, come up against the server stand-in's auditorium. */
public class AuditoriumServerTest extends AuditoriumCase {

    @Test
    public void presenterAndAudienceReachTheirMainViewWithEveryPartConnected() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	assertTrue(presenter.distObjects.get("questionManager") != null);
	SlideViewerApplet audience = open("audience");
	assertTrue(audience.distObjects.get("question") != null);
    }

    @Test
    public void aPageOfAnEntityTheServerDoesNotKnowShowsUnknownService() throws Exception {
	// A server with no auditorium registered, on its own port. It is stopped in the finally block,
	// and its window is closed with the others.
	Server bare = new Server(0);
	bare.start();
	try {
	    final Browser window = Browser.open(new URL("http://127.0.0.1:" + bare.getPort() + "/audience"), null);
	    windows.addElement(window);
	    await("applet", new Condition() {
		public boolean holds() { return find(window) != null; }
	    });
	    final SlideViewerApplet applet = find(window);
	    await("Unknown service shown", new Condition() {
		public boolean holds() {
		    try {
			return "Unknown service".equals(message(applet));
		    } catch (Exception e) {
			throw new RuntimeException(e.toString());
		    }
		}
	    });
	} finally {
	    bare.stop();
	}
    }

    @Test
    public void aSlideThePresenterMakesIsShownToTheAudience() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newTextSlide();
	}
	await("the audience sees the text slide", new Condition() {
	    public boolean holds() { return audience.slideDisplay.getSlide() instanceof TextSlideC; }
	});
	await("the presenter's console set lists it", new Condition() {
	    public boolean holds() {
		SlideSetC set = presenter.slideManager.getConsoleSet();
		return set != null && set.getSlideCount() == 1;
	    }
	});
    }

    @Test
    public void aSnapshotReachesTheAudienceWhole() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	// The byte value cycles through all 256 values. For example, i = 37 gives 259, which is stored
	// as 3, so lost or reordered data changes the array.
	byte[] image = new byte[40000];
	for (int i = 0; i < image.length; i++)
	    image[i] = (byte)(i * 7);
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newImageSlide(image);
	}
	await("the audience sees the image slide", new Condition() {
	    public boolean holds() { return audience.slideDisplay.getSlide() instanceof ImageSlideC; }
	});
	java.io.InputStream in = new URL(((ImageSlideC)audience.slideDisplay.getSlide()).getImageURL()).openStream();
	java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
	// Reads to the end of the stream, so a short or long download fails the comparison.
	for (int c; (c = in.read()) >= 0; )
	    got.write(c);
	in.close();
	org.junit.Assert.assertArrayEquals(image, got.toByteArray());
    }

    @Test
    public void aLineDrawnOnAWhiteboardIsSeenByTheAudience() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	final SlideViewerApplet audience = open("audience");
	SlideAnnotationArea a = whiteboard(presenter, audience);
	// Tool 22 dragged from (20,20) to (100,90) must reach the audience as exactly one annotation.
	drag(a, 22, 20, 20, 100, 90);
	await("the audience sees the line", new Condition() {
	    public boolean holds() {
		Vector v = ((ImageSlideC)audience.slideDisplay.getSlide()).getAnnotations();
		return v != null && v.size() == 1;
	    }
	});
    }

    @Test
    public void aRaisedQuestionIsQueuedToThePresenter() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	SlideViewerApplet audience = open("audience");
	QuestionManagerC manager = AudienceJobsTest.askWhy(presenter, audience);
	assertEquals("Why?", ((QuestionC)manager.getList().getData(0)).getQuestion().getValue());
    }

    // the presenter shows a poll and the audience votes for its second choice;
    // gives the poll as the audience and as the presenter see it, once the presenter sees the vote
    static PollSlideC[] vote(SlideViewerApplet presenter, final SlideViewerApplet audience) throws Exception {
	synchronized (presenter.eventQueue) {
	    presenter.slideManager.newPollSlide();
	}
	// More than one choice is needed, so that choice index 1 exists.
	await("the audience sees the poll with its choices", new Condition() {
	    public boolean holds() {
		SlideC s = audience.slideDisplay.getSlide();
		return s instanceof PollSlideC && ((PollSlideC)s).getNumChoices() > 1;
	    }
	});
	synchronized (audience.eventQueue) {
	    ((PollSlideC)audience.slideDisplay.getSlide()).setVote(1);
	}
	final PollSlideC poll = (PollSlideC)presenter.slideDisplay.getSlide();
	await("the presenter sees the vote", new Condition() {
	    // The counts stay null until the first counts arrive.
	    public boolean holds() { return poll.choiceCounts != null && poll.choiceCounts[1] == 1; }
	});
	return new PollSlideC[] {(PollSlideC)audience.slideDisplay.getSlide(), poll};
    }

    @Test
    public void aVoteIsCountedForEveryone() throws Exception {
	vote(open("presenter"), open("audience"));
    }

    // the presenter edits the poll and ends the edit (saving the definition or not),
    // then begins and cancels another; each step is awaited as a voter sees it
    static void edit(SlideViewerApplet presenter, String definition, boolean save, final PollSlideC seen) throws Exception {
	PollSlideC poll = (PollSlideC)presenter.slideDisplay.getSlide();
	// Steps 0 and 2 start an edit. Step 1 ends the edit, with the definition and save flag given.
	// Step 3 ends it without saving. Each step waits until the voter's editing flag matches.
	for (int step = 0; step < 4; step++) {
	    final boolean editing = step % 2 == 0;
	    synchronized (presenter.eventQueue) {
		if (editing) {
		    poll.startEdit();
		} else {
		    if (step == 1 && definition != null)
			poll.definition.replace(0, poll.definition.getValue().length(), definition);
		    poll.endEdit(step == 1 && save);
		}
	    }
	    await("editing " + editing, new Condition() {
		public boolean holds() { return seen.editing.getBoolean() == editing; }
	    });
	}
    }

    @Test
    public void aCancelledOrEmptyPollEditKeepsTheVotesAndAChangedOneStartsAfresh() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	PollSlideC[] poll = vote(presenter, open("audience"));
	final PollSlideC mine = poll[0], shown = poll[1];
	// A cancelled edit and an empty saved definition must both keep choice 1 and its count of 1.
	edit(presenter, null, false, mine);
	edit(presenter, "", true, mine);
	assertEquals(1, mine.pollChoice.getValue());
	assertEquals(1, mine.choiceCounts[1]);
	assertEquals(1, shown.choiceCounts[1]);
	// The first line is the question and the next three are the choices. A changed definition
	// clears the vote to -1 and the counts to 0.
	edit(presenter, "Which?\nA\nB\nC", true, mine);
	assertEquals(3, mine.getNumChoices());
	assertEquals(-1, mine.pollChoice.getValue());
	await("the presenter sees the votes cleared", new Condition() {
	    public boolean holds() { return shown.getNumChoices() == 3 && shown.choiceCounts[1] == 0; }
	});
    }

    @Test
    public void aMemberChangesRow() throws Exception {
	open("presenter");
	final SlideViewerApplet audience = open("audience");
	synchronized (audience.eventQueue) {
	    audience.moveToGroup(3);
	}
	await("the audience member sits in row 3", new Condition() {
	    public boolean holds() { return ((SeatingC)audience.distObjects.get("seats")).getGroup() == 3; }
	});
    }

    @Test
    public void aMemberChangesRowAfterItsAudioSeatingEnded() throws Exception {
	final SlideViewerApplet audience = open("audience");
	final SeatingC qoseats = (SeatingC)audience.distObjects.get("qoseats");
	final int[] moved = new int[1];
	((SeatingC)audience.distObjects.get("seats")).addSeatingCListener(new SeatingCListener() {
	    public void seatingChanged(SeatingCEvent e) { if (e.getId() == SeatingCEvent.SEAT) moved[0]++; }
	    public void arrayChanged(solvovio.parts.ArrayCEvent e) {}
	});
	// The audio seating's channel is closed from the member's side; once its proxy is null, a row
	// change must still give exactly one SEAT event.
	qoseats.proxy.rpcChannel().close("ended");
	await("the audio seating ended", new Condition() {
	    public boolean holds() { return qoseats.proxy == null; }
	});
	synchronized (audience.eventQueue) {
	    audience.moveToGroup(3);
	}
	await("the seat event", new Condition() {
	    public boolean holds() { return moved[0] == 1; }
	});
    }
}
