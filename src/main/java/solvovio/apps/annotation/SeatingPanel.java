package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Window;

import solvovio.apps.chatparts.UserPWMList;
import solvovio.awt.ColorPanel;
import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.parts.ArrayCEvent;
import solvovio.parts.IntC;
import solvovio.parts.ListC;
import solvovio.pod.MsgQueue;
import solvovio.util.ResourceManager;

/**
 * The "change row" panel: the seat chart, where a row is selected, the
 * members of the selected row, and a button that moves the user to that
 * row.  It may also hold the mood widgets.  After a move the dialog the
 * panel sits in, if any, is hidden.
 */

public
class SeatingPanel extends ColorPanel implements SeatingCListener {

    private MsgQueue msgQueue;
    private SeatingC seating;
    private GroupMovable mover;
    private Window dialog;		// may be null

    private UserPWMList memberList;	// members of the selected row
    private IButton moveButton;
    private IButton closeButton;	// may be null

/**
 * Build the panel from the "layout" entry of the resources.
 */

    SeatingPanel(ResourceManager rm, MsgQueue q, SeatingC seating,
		 ListC members, String selfOccupantId, boolean presenter,
		 IntC audioEnabled, GroupMovable mover, Window dialog) {
	super(rm);
	msgQueue = q;
	this.seating = seating;
	this.mover = mover;
	this.dialog = dialog;

	try {
	    LayoutMap map = new LayoutMap(rm, "layout");

	    ComponentFactory.createSeatMap(map, "seats", "seatLabel",
						"rowLabel", q, seating);
	    // Mood widgets are built only when the layout has a "moodWidget" entry.
	    if (map.has("moodWidget"))
		ComponentFactory.createMsgArea(map, "moodPrompt", "moodWidget",
					       q, seating);
	    memberList = new UserPWMList(map.getRM("members"), audioEnabled);
	    memberList.setSelfId(selfOccupantId);
	    memberList.bind(members);
	    map.put("members", memberList);
	    moveButton = LayoutFactory.createButton(map, "moveHere");
	    if (map.has("close"))
		closeButton = LayoutFactory.createButton(map, "close");

	    setLayout(new BorderLayout());
	    add("Center", map.getRoot());
	} catch (LayoutException e) {
	    System.err.println("SeatingPanel: " + e.getMessage());
	    // Turned into an unchecked exception so callers need not declare LayoutException; the
	    // message also goes to stderr.
	    throw new IllegalArgumentException("layout error: " + e.getMessage());
	}

	// Registered only after the layout is built, so no seatingChanged call can reach
	// updateMoveButton before moveButton exists; a layout error throws before registering.
	seating.addSeatingCListener(this);
	updateMoveButton();
    }

/**
 * Moving is possible to any row other than the user's own.
 */

    private void updateMoveButton() {
	moveButton.enable(seating.getSelectedGroup() != seating.getGroup());
    }

    private void hideDialog() {
	if (dialog != null)
	    dialog.hide();
    }

/**
 * Event handling.
 */

    public boolean action(Event e, Object arg) {
	// The null test matters for closeButton: with no "close" entry it is null, and an event with
	// no target would otherwise match it.
	if (e.target != null && e.target == moveButton) {
	    // The move runs holding the message queue's lock; the dialog is hidden only after it
	    // returns.
	    synchronized (msgQueue) {
		mover.moveToGroup(seating.getSelectedGroup());
	    }
	    hideDialog();
	    return true;
	} else if (e.target != null && e.target == closeButton) {
	    hideDialog();
	    return true;
	}
	return super.action(e, arg);
    }

/**
 * SeatingCListener interface.
 */

    public void seatingChanged(SeatingCEvent e) {
	updateMoveButton();
    }
    /**
     * Array changes do not touch the button; only seatingChanged updates it.
     */
    public void arrayChanged(ArrayCEvent e) {
    }
}
