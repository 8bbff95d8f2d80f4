package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;
import java.awt.Panel;

import solvovio.awt.ColorLabel;
import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.parts.IntC;
import solvovio.parts.IntCEvent;
import solvovio.parts.IntCListener;
import solvovio.pod.MsgQueue;
import solvovio.pod.Wakeable;
import solvovio.pod.WakeupMsg;
import solvovio.util.ResourceManager;

/**
 * Controls for starting and stopping the slide cycle and for changing its interval. It tracks the
 * cycle time, the manager, and whichever slide set is current.
 */
public
class SlideCyclePanel extends Panel
implements IntCListener, SlideManagerCListener, SlideSetCListener,
	   Wakeable, DialogStateSource {
    private static final String ON_LABEL = "on";
    private static final String OFF_LABEL = "off";
    private static final String[] STATE_LABELS = { OFF_LABEL, ON_LABEL };

    private SlideManagerC slideManager;
    private SlideClientContext context;
    private MsgQueue msgQueue;
    private IntC cycleSecs;
    private SlideSetC slideSet;

    private IButton startButton;
    private IButton stopButton;
    private ColorLabel cycleSetLabel;
    private Component fasterButton;
    private Component slowerButton;

    private ConfirmationDialog confirmDialog;
    private ResourceManager confirmResources;
    private WakeupMsg cancelMsg;
    private WakeupMsg confirmMsg;

    /**
     * Constructor. This method builds the panel and registers listeners.
     */
    public SlideCyclePanel(SlideClientContext context,
			   ResourceManager rm,
			   String layoutName,
			   SlideManagerC mgrC,
			   MsgQueue msgQueue) {
	this.context = context;
	slideManager = mgrC;
	cycleSecs = mgrC.getCycleSecs();
	this.msgQueue = msgQueue;
	confirmResources = rm.getRM("confirmation");
	// Create components.
	try {
	    LayoutMap layout = new LayoutMap(rm, layoutName);
	    // The Start button shows an "on" or "off" image.
	    startButton = LayoutFactory.createChoiceButton(
						     layout, "startCycle",
						     STATE_LABELS);
	    // The Stop button is only enabled while a set is cycling.
	    stopButton = LayoutFactory.createButton(layout, "stopCycle");
	    // Only the full layout displays the name of the set.
	    if (layoutName.equals("full-layout"))
		cycleSetLabel = LayoutFactory.createColorLabel(layout,
							       "cycleSet");
	    fasterButton = LayoutFactory.createButton(layout, "cycleFaster");
	    LayoutFactory.createIntColorLabel(layout, "cycleTime", cycleSecs);
	    slowerButton = LayoutFactory.createButton(layout, "cycleSlower");
	    // Place the layout within this panel.
	    setLayout(new BorderLayout());
	    add("Center", layout.getRoot());
	} catch (LayoutException e) {
	    System.err.println("SlideCyclePanel: " + e.getMessage());
	    // A broken layout fails construction instead of leaving a half-built panel.
	    throw new IllegalArgumentException(e.getMessage());
	}
	// Create wakeup messages.
	cancelMsg = new WakeupMsg(msgQueue, this);
	confirmMsg = new WakeupMsg(msgQueue, this);
	// Listen for changes in cycling time and slide set.
	cycleSecs.addIntCListener(this);
	// This must run before refreshControls, which reads slideSet for the label.
	updateSlideSetListening();
	mgrC.addSlideManagerCListener(this);
	// Update control states.
	refreshControls();
    }

    /**
     * Update the state of all the controls to reflect the up-to-date
     * state of the slide show server.
     */
    void refreshControls() {
	// While the confirmation dialog is open, Start and Stop are both disabled, but the speed
	// buttons are not.
	boolean controlsActive = !dialogShowing();
	startButton.setImages(slideManager.nowCycling() ? ON_LABEL : OFF_LABEL);
	setEnabledIfChanged(startButton,
	    controlsActive	// Only active if no dialog is up
	    && hasConsoleSet()	// Has a slide set loaded on the console
	    && !slideManager.nowCycling());// and not already cycling
	setEnabledIfChanged(stopButton,
	    controlsActive	// Only active if no dialog is up
	    && slideManager.nowCycling());// but only when cycling
	setLabelText(cycleSetLabel,
	    (slideSet == null) ? "" : slideSet.getName());
	int secs = cycleSecs.intValue();
	// Faster lowers the interval, so it is enabled only above the minimum; Slower is enabled only
	// below the maximum.
	setEnabledIfChanged(fasterButton, secs > SlideShowListener.MIN_CYCLE_SECS);
	setEnabledIfChanged(slowerButton, secs < SlideShowListener.MAX_CYCLE_SECS);
    }

    /**
     * Return true if a console set is loaded.
     */
    private boolean hasConsoleSet() {
	if (slideManager.getConsoleSet() == null)
	    return false;
	return true;
    }

    /**
     * Listen to the cycling set, or to the console set if no set
     * is cycling.
     */
    private void updateSlideSetListening() {
	SlideSetC cycleSet = slideManager.getCyclingSet();
	SlideSetC conSet = slideManager.getConsoleSet();
	SlideSetC curSet = slideSet;
	// The cycling set takes priority, and the console set is used only when nothing is cycling.
	SlideSetC listenTo = (cycleSet != null) ? cycleSet : conSet;
	// Returning early here avoids registering twice on the same set.
	if (curSet == listenTo)
	    return;
	if (curSet != null)
	    curSet.removeSlideSetCListener(this);
	if (listenTo != null)
	    listenTo.addSlideSetCListener(this);
	slideSet = listenTo;
    }

    /**
     * Enable or disable a control if necessary to make it reflect a new
     * state according to whether the new state is different from its current
     * state.
     */
    private void setEnabledIfChanged(Component button, boolean state) {
	if (button == null) {	// Not all layouts contain this control.
	    return;
	}
	// If the enabled state of the component is changing...
	if (button.isEnabled() != state) {
	    if (state)
		button.enable();
	    else
		button.disable();
	}
    }

    /**
     * Set the color label text. If the new text is null, set the color
     * label to the empty string.
     */
    private void setLabelText(ColorLabel label, String text) {
	if (label == null) {	// Not all layouts contain this control.
	    return;
	}
	if (text == null) {
	    text = "";
	}
	label.setText(text);
    }

    /**
     * Request that a slide set be cycled. If a recording is under way
     * warn the user before proceeding; allow him to cancel.
     */
    private boolean startCycling() {
	// Holding the queue lock keeps the state checks and the request together with respect to other
	// code locking the same queue.
	synchronized (msgQueue) {
	    // The state is rechecked because it may have changed since the button was last enabled.
	    if (!hasConsoleSet()
	    || slideManager.nowCycling()) {
		/* Do nothing; state changed. */
	    } else if (!slideManager.nowRecording()) {
		slideManager.requestCycling(slideManager.getConsoleSet());
	    } else {
		// Warn users that the recording may become very large.
		confirmDialog = new ConfirmationDialog(
		    this,
		    confirmResources,
		    "Start Cycling",
		    "You are about to start an automatic slide show\n" +
		    "while recording, which can generate a very\n" +
		    "large recording.  Proceed?",
		    confirmMsg,
		    cancelMsg);
		// With confirmDialog set, this refresh disables Start and Stop until a wakeup message
		// arrives.
		refreshControls();
		context.requestUIUpdate();
	    }
	}
	// Always true, so the button event counts as handled.
	return true;
    }

    /**
     * Request that slide cycling stop.
     */
    private boolean stopCycling() {
	synchronized (msgQueue) {
	    slideManager.requestCycling(null);
	}
	return true;
    }

    /**
     * Add a value in seconds to the slide cycling time.
     */
    private boolean adjustCycleSecs(int delta) {
	synchronized (msgQueue) {
	    int minVal = SlideShowListener.MIN_CYCLE_SECS;
	    int maxVal = SlideShowListener.MAX_CYCLE_SECS;
	    int newVal = cycleSecs.intValue() + delta;
	    // Clamp the interval to the allowed range instead of rejecting the change.
	    if (newVal < minVal)
		newVal = minVal;
	    else if (newVal > maxVal)
		newVal = maxVal;
	    // The panel listens to cycleSecs, so the controls refresh through intChanged rather than
	    // here.
	    cycleSecs.setValue(newVal);
	}
	return true;
    }

    /**
     * Handle button presses
     */
    public boolean action(Event e, Object obj) {
	if (e.target == startButton) {
	    return startCycling();
	} else if (e.target == stopButton) {
	    return stopCycling();
	} else if (e.target == fasterButton) {
	    // Subtract and add five seconds, respectively.
	    return adjustCycleSecs(-5);
	} else if (e.target == slowerButton) {
	    return adjustCycleSecs(+5);
	}
	return super.action(e, obj);
    }

    /**
     * Implement Wakeable.
     * Handle incoming wakeup messages.
     */
    public void wakeup(WakeupMsg msg) {
	// The state is checked again because the console set or cycling may have changed while the
	// dialog was open.
	if (msg == confirmMsg) {
	    // Start cycling iff the console set is still loaded and
	    // nothing started cycling in the meantime.
	    if (hasConsoleSet() && !slideManager.nowCycling()) {
		slideManager.requestCycling(slideManager.getConsoleSet());
	    }
	    // Clearing the dialog re-enables the controls on the refresh that follows.
	    confirmDialog = null;
	    refreshControls();
	    context.requestUIUpdate();
	} else if (msg == cancelMsg) {
	    confirmDialog = null;
	    refreshControls();
	    context.requestUIUpdate();
	}
    }

    /** Implement IntCListener. */
    public void intChanged(IntCEvent e) {
	refreshControls();
    }

    /** Implement SlideManagerCListener. */
    public void slideManagerChanged(SlideManagerCEvent evt) {
	updateSlideSetListening();
	refreshControls();
    }

    /** Implement SlideSetCListener. */
    public void slideSetChanged(SlideSetCEvent event) {
	// Only a name change affects this panel, through the set-name label.
	if (event.getId() == SlideSetCEvent.NAME) {
	    refreshControls();
	}
    }

    /**
     * Implement DialogStateSource.
     */
    public boolean dialogShowing() {
	if (confirmDialog == null)
	    return false;
	return true;
    }
}
