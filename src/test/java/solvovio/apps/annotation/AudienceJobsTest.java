package solvovio.apps.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import org.junit.Test;

import solvovio.apps.chatparts.ChatFrame;
import solvovio.apps.chatparts.ChatGroupC;
import solvovio.apps.chatparts.OccupantC;
import solvovio.apps.chatparts.PrivateChatManagerC;
import solvovio.apps.chatparts.RichChatArea;
import solvovio.apps.chatparts.UserPWMList;
import solvovio.awt.ITabPanel;
import solvovio.awt.RichTextArea;

/** The audience's jobs, run against the server stand-in's auditorium. */
public class AudienceJobsTest extends AuditoriumCase {

    // the asker opens a private chat with the member otherId; gives its window once it shows
    static ChatFrame privateChat(SlideViewerApplet asker, final String otherId) throws Exception {
	// Open private chat windows are kept by the other member's id, and the field is reached by
	// reflection.
	final Hashtable frames = (Hashtable)ControlsJobsTest.field(ControlsJobsTest.field(asker, "rowNamesPanel"), "privateChatFrames");
	// As everywhere in these tests, a part is called only while holding the applet's eventQueue
	// monitor.
	synchronized (asker.eventQueue) {
	    ((PrivateChatManagerC)asker.distObjects.get("pcm")).createPrivateChat(otherId);
	}
	// A frame can be in the table before it shows, so both are awaited.
	await("a private chat window", new Condition() {
	    public boolean holds() { return frames.get(otherId) != null && ((Window)frames.get(otherId)).isShowing(); }
	});
	return (ChatFrame)frames.get(otherId);
    }

    @Test
    public void theWindowsStillRunWhenTheServerGoesWithAPrivateChatOpen() throws Exception {
	SlideViewerApplet asker = open("audience");
	SlideViewerApplet other = open("audience");
	privateChat(asker, ((OccupantC)other.distObjects.get("self")).getOccupantId());
	server.stop();
	// Give the pages three seconds to close their windows after the server goes away.
	Thread.sleep(3000);	// the pages close their windows
	final boolean[] ran = new boolean[1];
	// If closing the windows had blocked the AWT event thread, this never runs, and ran stays
	// false after two more seconds.
	EventQueue.invokeLater(new Runnable() {
	    public void run() { ran[0] = true; }
	});
	Thread.sleep(2000);
	assertTrue("the window system still runs", ran[0]);
    }

    @Test
    public void aClosedPrivateChatWindowLeavesItsGroupAndTheNextChatOpensAfresh() throws Exception {
	SlideViewerApplet asker = open("audience");
	final String otherId = ((OccupantC)open("audience").distObjects.get("self")).getOccupantId();
	final ChatFrame frame = privateChat(asker, otherId);
	Object names = ControlsJobsTest.field(asker, "rowNamesPanel");
	final Hashtable frames = (Hashtable)ControlsJobsTest.field(names, "privateChatFrames");
	PrivateChatManagerC pcm = (PrivateChatManagerC)asker.distObjects.get("pcm");
	// The chat group is looked up by frame before the close, so that it can be checked as left
	// afterwards.
	final ChatGroupC group = (ChatGroupC)((Hashtable)ControlsJobsTest.field(names, "frameGroups")).get(frame);
	// the close box, as the window system sends it (the window has the focus, and with it an input method)
	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
	await("the window closed and its group left", new Condition() {
	    public boolean holds() { return !frame.isShowing() && !group.isConnected(); }
	});
	synchronized (asker.eventQueue) {
	    pcm.createPrivateChat(otherId);
	}
	// The new window must be a different object from the closed one; reusing the closed frame
	// fails this check.
	await("a fresh private chat window", new Condition() {
	    public boolean holds() {
		Window w = (Window)frames.get(otherId);
		return w != null && w != frame && w.isShowing();
	    }
	});
    }

    @Test
    public void aNarrowedPrivateChatWindowWrapsItsTextAgain() throws Exception {
	final ChatFrame frame = privateChat(open("audience"), ((OccupantC)open("audience").distObjects.get("self")).getOccupantId());
	((RichChatArea)showing(frame, RichChatArea.class)).appendMsg(true, "Guest 1: ",
	    "a line of chat long enough to take more than one row, in a window of any width, and more rows in half of it");
	final RichTextArea text = (RichTextArea)showing(frame, RichTextArea.class);
	// Rows are counted before the window is narrowed; halving the width must raise the count.
	final int rows = ((Integer)ControlsJobsTest.field(text, "lineCount")).intValue();
	assertTrue("the chat takes rows", rows > 0);
	// invokeAndWait runs the resize and the validate on the event thread and returns only when
	// both are done.
	EventQueue.invokeAndWait(new Runnable() {
	    public void run() {
		frame.setSize(frame.getWidth() / 2, frame.getHeight());
		frame.validate();
	    }
	});
	await("the text takes more rows", new Condition() {
	    public boolean holds() { return ((Integer)ControlsJobsTest.field(text, "lineCount")).intValue() > rows; }
	});
    }

    @Test
    public void aClickOnTheTopRowOfTheSecondMemberSelectsThatMember() throws Exception {
	SlideViewerApplet audience = open("audience");
	open("audience");
	final UserPWMList names = (UserPWMList)ControlsJobsTest.field(ControlsJobsTest.field(audience, "rowNamesPanel"), "userList");
	await("both members in the row's list", new Condition() {
	    // Wait until the list holds both members and is enabled, before clicking.
	    public boolean holds() { return names.countItems() == 2 && names.isEnabled(); }
	});
	// x = 5, and y is the top edge of row 1 as calcHeightOffset gives it. That boundary pixel must
	// select index 1, not 0.
	names.handleEvent(new Event(names, 0, Event.MOUSE_DOWN, 5, names.calcHeightOffset(1), 0, 0));
	assertEquals(1, names.getSelectedIndex());
    }

    // an audience member asks "Why?"; gives the presenter's queue once it holds the question
    static QuestionManagerC askWhy(SlideViewerApplet presenter, SlideViewerApplet audience) throws Exception {
	QuestionC question = (QuestionC)audience.distObjects.get("question");
	synchronized (audience.eventQueue) {
	    // The text is set before raising, so the queued question carries it.
	    question.getQuestion().setValue("Why?");
	    question.setRaised(true);
	}
	final QuestionManagerC manager = (QuestionManagerC)presenter.distObjects.get("questionManager");
	await("the question is queued", new Condition() {
	    public boolean holds() { return manager.getList().getItemCount() == 1; }
	});
	return manager;
    }

    @Test
    public void theAskerSeesThePresentersSecondChat() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	SlideViewerApplet audience = open("audience");
	QuestionC question = (QuestionC)audience.distObjects.get("question");
	// Counts the new-chat events seen on the asker's side; an array so the listener can change it.
	final int[] chats = new int[1];
	question.addQuestionListener(new QuestionListener() {
	    public void questionEvent(QuestionEvent e) {
		if (e.getId() == QuestionEvent.C_NEW_CHAT)
		    chats[0]++;
	    }
	});
	final QuestionManagerC manager = askWhy(presenter, audience);
	final QuestionC asked = (QuestionC)manager.getList().getData(0);
	final ChatGroupC group;
	synchronized (presenter.eventQueue) {
	    // The group is kept so the test can wait for the first chat to end before starting the
	    // second.
	    group = asked.chatWith(asked.getUser());
	}
	await("the first chat", new Condition() {
	    public boolean holds() { return chats[0] == 1; }
	});
	synchronized (presenter.eventQueue) {
	    asked.stopChatWith(asked.getUser());
	}
	// A second chatWith must give a second C_NEW_CHAT event, not be merged into the first chat.
	await("the first chat ended", new Condition() {
	    public boolean holds() { return !group.isConnected(); }
	});
	synchronized (presenter.eventQueue) {
	    asked.chatWith(asked.getUser());
	}
	await("the second chat", new Condition() {
	    public boolean holds() { return chats[0] == 2; }
	});
    }

    @Test
    public void aLateMemberSeesTheQueueAndTheAskersNextQuestionHasNoOldAnswer() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	SlideViewerApplet audience = open("audience");
	final QuestionC question = (QuestionC)audience.distObjects.get("question");
	final QuestionManagerC manager = askWhy(presenter, audience);
	// This member joins after the question is queued, so its count must come from the state sent
	// when it joins.
	final QuestionC late = (QuestionC)open("audience").distObjects.get("question");
	await("the late member reads one question waiting", new Condition() {
	    public boolean holds() { return late.getQueueCount() == 1; }
	});
	final QuestionC asked = (QuestionC)manager.getList().getData(0);
	synchronized (presenter.eventQueue) {
	    asked.getAnswer().setValue("Because.");
	    // Posting the answer dismisses the question on the asker's side.
	    asked.post();
	}
	await("the question is answered", new Condition() {
	    public boolean holds() { return question.wasDismissed(); }
	});
	// Used twice: one queued question, with an empty answer.
	Condition noOldAnswer = new Condition() {
	    public boolean holds() { return manager.getList().getItemCount() == 1 && asked.getAnswer().getValue().length() == 0; }
	};
	synchronized (audience.eventQueue) {
	    question.setRaised(true);
	}
	await("the next question comes without the last answer", noOldAnswer);
	synchronized (presenter.eventQueue) {
	    // An answer is begun but not posted before the question is withdrawn; the next raise must
	    // not carry it.
	    asked.getAnswer().setValue("Perhaps.");
	}
	synchronized (audience.eventQueue) {
	    question.setRaised(false);		// withdrawn, with an answer begun
	}
	await("the question is withdrawn", new Condition() {
	    public boolean holds() { return manager.getList().getItemCount() == 0; }
	});
	synchronized (audience.eventQueue) {
	    question.setRaised(true);
	}
	await("the next question comes without the begun answer", noOldAnswer);
    }

    /**
     * Depth-first; the first ITabPanel found wins.
     */
    static ITabPanel tabs(Component c) {
	if (c instanceof ITabPanel)
	    return (ITabPanel)c;
	if (c instanceof Container) {
	    Component[] kids = ((Container)c).getComponents();
	    for (int i = 0; i < kids.length; i++) {
		ITabPanel t = tabs(kids[i]);
		if (t != null)
		    return t;
	    }
	}
	return null;
    }

    // whether the named tab flashes within two flash periods
    static boolean flashes(ITabPanel tabs, String name) throws Exception {
	// findTab and isFlashing are not public, so they are reached by reflection.
	java.lang.reflect.Method find = ITabPanel.class.getDeclaredMethod("findTab", new Class[] {String.class});
	find.setAccessible(true);
	Object tab = find.invoke(tabs, new Object[] {name});
	java.lang.reflect.Method flashing = tab.getClass().getDeclaredMethod("isFlashing", new Class[0]);
	flashing.setAccessible(true);
	// Polls 30 times, 50 ms apart, so for up to 1.5 s.
	for (int i = 0; i < 30; i++) {
	    if (((Boolean)flashing.invoke(tab, new Object[0])).booleanValue())
		return true;
	    Thread.sleep(50);
	}
	return false;
    }

    @Test
    public void thePresTabFlashesUntilItIsSelected() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	open("audience");
	// The second window opened is the audience page.
	ITabPanel tabs = tabs((Component)windows.elementAt(1));
	// Chat is selected first, so the Pres tab is not selected when the presenter's message
	// arrives.
	tabs.select("Chat");
	synchronized (presenter.eventQueue) {
	    ((QnADOC)presenter.distObjects.get("qna")).showMsg("Presenter: ", "Welcome");
	}
	Thread.sleep(1000);
	assertTrue("Pres flashes", flashes(tabs, "Pres"));
	// Selecting Seating and then Chat again never selects Pres, so Pres must go on flashing.
	tabs.select("Seating");
	tabs.select("Chat");
	assertTrue("Pres still flashes", flashes(tabs, "Pres"));
    }

    @Test
    public void theMoodsShowWhenTheServerHasMoreMoodsThanImages() throws Exception {
	// The server's moods are set before the page opens, so the member gets all six when it joins.
	Object seats = ControlsJobsTest.field(auditorium, "seats");
	// six moods, one unlabelled, for five images
	java.lang.reflect.Field colors = seats.getClass().getDeclaredField("moodColors");
	java.lang.reflect.Field labels = seats.getClass().getDeclaredField("moodLabels");
	colors.setAccessible(true);
	labels.setAccessible(true);
	colors.set(seats, new int[6]);
	labels.set(seats, new String[] {"Fine", "Confused", "", "Slow down", "Speed up", "Away"});
	open("audience");
	final Component window = (Component)windows.elementAt(0);
	tabs(window).select("Seating");
	await("the moods show", new Condition() {
	    public boolean holds() { return showing(window, MoodCanvas.class) != null; }
	});
	// Painting into an off-screen image must not throw when there are more moods than images.
	showing(window, MoodCanvas.class).paint(new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics());
    }
}
