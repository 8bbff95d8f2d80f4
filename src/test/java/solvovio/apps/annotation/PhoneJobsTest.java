package solvovio.apps.annotation;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import solvovio.awt.IPWCheckbox;
import solvovio.parts.PWTextField;

/** The presenter's teleconference job in the recording panel, run through the applet's own objects. */
public class PhoneJobsTest extends AuditoriumCase {

    // ---- teleconference

    @Test
    public void aPresenterDialsTheRecordedPhoneLine() throws Exception {
	final SlideViewerApplet presenter = open("presenter");
	final RecorderC recorder = (RecorderC)presenter.distObjects.get("recorder");
	final SlideRecordPanel panel = ControlsJobsTest.recordPanel(presenter);
	assertNotNull("the phone controls", ControlsJobsTest.field(panel, "phoneButton"));
	final PWTextField number = (PWTextField)ControlsJobsTest.field(panel, "phoneCCNumField");
	// The field turns editable once bound to the recorder.
	await("the number field bound", new Condition() {
	    public boolean holds() { return number.isEditable(); }
	});
	synchronized (presenter.eventQueue) {
	    ((IPWCheckbox)ControlsJobsTest.field(panel, "doPhoneRadio")).setState(true);
	    number.setText("5550100");
	}
	await("the line recorded, its number set", new Condition() {
	    // The recorder must see both the line choice and the number.
	    public boolean holds() { return recorder.canRecordTeleConf() && "5550100".equals(recorder.getPhoneCCNum()); }
	});
	ControlsJobsTest.press(ControlsJobsTest.field(panel, "phoneButton"));
	await("the line dialled", new Condition() {
	    // A dialled line has a non-empty status.
	    public boolean holds() { return recorder.isPhoning() && !"".equals(recorder.getPhoneStatus()); }
	});
    }
}
