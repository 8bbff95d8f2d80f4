package solvovio.apps.annotation;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;

import org.junit.Test;

import solvovio.apps.chatparts.ChatFrame;
import solvovio.apps.chatparts.ChatGroupC;
import solvovio.apps.chatparts.OccupantC;
import solvovio.apps.chatparts.PrivateChatManagerC;

/** The audience's jobs, run against the server stand-in's auditorium. */
public class AudienceJobsTest extends AuditoriumCase {

    // a private chat window is showing
    static boolean chatFrameShowing() {
	Window[] w = Window.getWindows();
	for (int i = 0; i < w.length; i++)
	    if (w[i] instanceof ChatFrame && w[i].isShowing())
		return true;
	return false;
    }

    @Test
    public void theWindowsStillRunWhenTheServerGoesWithAPrivateChatOpen() throws Exception {
	SlideViewerApplet asker = open("audience");
	SlideViewerApplet other = open("audience");
	String otherId = ((OccupantC)other.distObjects.get("self")).getOccupantId();
	synchronized (asker.eventQueue) {
	    ((PrivateChatManagerC)asker.distObjects.get("pcm")).createPrivateChat(otherId);
	}
	await("a private chat window", new Condition() {
	    public boolean holds() { return chatFrameShowing(); }
	});
	server.stop();
	Thread.sleep(3000);	// the pages close their windows
	final boolean[] ran = new boolean[1];
	EventQueue.invokeLater(new Runnable() {
	    public void run() { ran[0] = true; }
	});
	Thread.sleep(2000);
	assertTrue("the window system still runs", ran[0]);
    }

    @Test
    public void theAskerSeesThePresentersSecondChat() throws Exception {
	SlideViewerApplet presenter = open("presenter");
	SlideViewerApplet audience = open("audience");
	QuestionC question = (QuestionC)audience.distObjects.get("question");
	final int[] chats = new int[1];
	question.addQuestionListener(new QuestionListener() {
	    public void questionEvent(QuestionEvent e) {
		if (e.getId() == QuestionEvent.C_NEW_CHAT)
		    chats[0]++;
	    }
	});
	synchronized (audience.eventQueue) {
	    question.getQuestion().setValue("Why?");
	    question.setRaised(true);
	}
	final QuestionManagerC manager = (QuestionManagerC)presenter.distObjects.get("questionManager");
	await("the question is queued", new Condition() {
	    public boolean holds() { return manager.getList().getItemCount() == 1; }
	});
	final QuestionC asked = (QuestionC)manager.getList().getData(0);
	final ChatGroupC group;
	synchronized (presenter.eventQueue) {
	    group = asked.chatWith(asked.getUser());
	}
	await("the first chat", new Condition() {
	    public boolean holds() { return chats[0] == 1; }
	});
	synchronized (presenter.eventQueue) {
	    asked.stopChatWith(asked.getUser());
	}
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
}
