package solvovio.apps.annotation;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import solvovio.awt.ColorLabel;

/** Logging in to an auditorium that lets its members log in, through the setName button. */
public class LoginTest extends AuditoriumCase {

    @Test
    public void anAccountLogsInAndAnyOtherIsRefused() throws Exception {
	// Only the accounts Alice and Bob may log in; Mallory is neither.
	auditorium.allowLogin("Alice,Bob");
	final SlideViewerApplet alice = open("audience?user=Alice");
	final SlideViewerApplet mallory = open("audience?user=Mallory");
	assertTrue("the setName button shows", ControlsJobsTest.showing(alice, "setNameButton"));
	ControlsJobsTest.press(ControlsJobsTest.field(alice, "setNameButton"));
	ControlsJobsTest.press(ControlsJobsTest.field(mallory, "setNameButton"));
	await("Alice logged in, under her name", new Condition() {
	    public boolean holds() {
		// After login the name label shows the account's name.
		return "Alice".equals(((ColorLabel)ControlsJobsTest.field(alice, "userNameLabel")).getText());
	    }
	});
	await("Mallory refused", new Condition() {
	    public boolean holds() {
		try {
		    return "You are not currently authorized.".equals(message(mallory));
		} catch (Exception e) {
		    // Until the message can be read, the refusal counts as not yet shown.
		    return false;
		}
	    }
	});
    }
}
