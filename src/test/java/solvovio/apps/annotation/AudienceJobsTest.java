package solvovio.apps.annotation;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;

import org.junit.Test;

import solvovio.apps.chatparts.ChatFrame;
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
}
