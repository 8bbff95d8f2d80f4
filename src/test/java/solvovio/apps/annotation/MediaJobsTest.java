package solvovio.apps.annotation;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Event;
import java.awt.Label;

import org.junit.Test;

import solvovio.apps.chatparts.ChatGroupC;
import solvovio.apps.chatparts.OccupantC;
import solvovio.client.Module;
import solvovio.media.ClientImpl;
import solvovio.pod.MsgQueue;
import solvovio.pod.TCBMsgQueue;

/** Audio in the rows, with the media plug-in's stand-in (the tests run from the boot class path). */
public class MediaJobsTest extends AuditoriumCase {

    // the microphone or the speaker of the row's names panel
    static Component row(SlideViewerApplet a, String name) {
	// Reads the field named "microphone" or "speaker".
	return (Component)ControlsJobsTest.field(ControlsJobsTest.field(a, "rowNamesPanel"), name);
    }

    // the level the row's speaker shows
    static float heard(SlideViewerApplet a) {
	return ((Float)ControlsJobsTest.field(ControlsJobsTest.field(row(a, "speaker"), "meter"), "level")).floatValue();
    }

    // the row has the talker's stream
    static void awaitStream(final SlideViewerApplet a, final String talker) throws Exception {
	await("the talker's stream", new Condition() {
	    public boolean holds() {
		// The row is null until the member is seated.
		ChatGroupC row = (ChatGroupC)ControlsJobsTest.field(a, "currentChatGroup");	// the row comes after the main view
		OccupantC o = (row == null) ? null : row.getOccupant(talker);
		return o != null && row.getMediaChannel().getStreams(o).hasMoreElements();
	    }
	});
    }

    @Test
    public void aTalkersFramesReachTheRowButNotWhoMutedThem() throws Exception {
	SlideViewerApplet talker = open("audience");
	final SlideViewerApplet hearer = open("audience");
	SlideViewerApplet muter = open("audience");
	String id = ((OccupantC)talker.distObjects.get("self")).getOccupantId();
	awaitStream(hearer, id);
	awaitStream(muter, id);
	// Mood 1 means audio quality unknown, per the message.
	assertEquals("a member with audio in a row: its audio quality unknown", 1,
		     ((SeatingC)ControlsJobsTest.field(hearer, "qosSeating")).getMood());
	synchronized (muter.eventQueue) {
	    ((ChatGroupC)ControlsJobsTest.field(muter, "currentChatGroup")).getOccupant(id).setLocalMute(true);
	}
	Component mic = row(talker, "microphone");
	// Mouse down starts talking; the mouse up at the end stops it.
	mic.handleEvent(new Event(mic, 0, Event.MOUSE_DOWN, 5, 5, 1, 0));
	await("the row hears the talker", new Condition() {
	    public boolean holds() { return heard(hearer) > 0; }
	});
	// Half a second for frames to reach the muter; silence is only checked up to then.
	Thread.sleep(500);
	assertEquals("heard by the member who muted the talker", 0f, heard(muter), 0f);
	mic.handleEvent(new Event(mic, 0, Event.MOUSE_UP, 5, 5, 1, 0));
    }

    @Test
    public void theAudioQualityFollowsTheLossTheSpeakerMeasures() throws Throwable {
	MsgQueue q = new TCBMsgQueue(null).msgQueue();
	Module device = Module.getModule("media");
	ClientImpl client = new ClientImpl();
	client.update(null, new Object[] {client, q, device});
	// -1 until the first callback.
	final int[] score = {-1};
	new AVStats(q, client, new AudioQoSListener() {
	    public void audioQoSChanged(int errType, int s) { score[0] = s; }
	});
	Object speaker = client.newSpeaker(new Label("Row"), 0);
	Object stream = new Object();
	int seq = 0;
	int[] lost = {0, 1, 5, 0};	// frames lost of 50: 2% is yellow, 10% red
	for (int k = 0; k < lost.length; k++) {
	    // Skipping lost[k] sequence numbers leaves a gap counted as loss; each round sends 50 -
	    // lost[k] frames, e.g. 45 in the third.
	    seq += lost[k];
	    for (int i = lost[k]; i < 50; i++)
		device.call("play", new Object[] {speaker, stream, new Integer(seq++), new byte[160], new Float(1)});
	    // Round by round: green, yellow, red, then green again once nothing is lost.
	    final int expected = new int[] {0, 1, 2, 0}[k];
	    await("score " + expected, new Condition() {
		public boolean holds() { return score[0] == expected; }
	    });
	}
    }
}
