package solvovio.awt;

import java.awt.Dimension;
import java.awt.Event;

import solvovio.parts.IntC;
import solvovio.parts.IntCEvent;
import solvovio.parts.IntCListener;
import solvovio.parts.PWCheckboxGroup;
import solvovio.util.ResourceManager;

/**
 * Checkbox that switches between the "on" and "off" image sets. The value lives in a bound IntC,
 * in a group, or in the local field.
 */
public class IPWCheckbox extends IButton implements IntCListener {
    private final static String ON_KEY = "on";
    private final static String OFF_KEY = "off";
    private static String[] STATE_IMAGE_KEYS = { OFF_KEY, ON_KEY };

    IntC bound;			// nonnull if bound;
    private boolean armed = false;	// mouse button is currently down
    private boolean checked = false;	// checked by the user
    PWCheckboxGroup checkboxGroup;	// nonnull if grouped

    public IPWCheckbox(ResourceManager rm) {
	super(rm, STATE_IMAGE_KEYS);
    }

    public IPWCheckbox(ResourceManager rm, PWCheckboxGroup checkboxGroup) {
	super(rm, STATE_IMAGE_KEYS);
	this.checkboxGroup = checkboxGroup;
    }

    public void bind(IntC intc) {
	// A bound IntC and a group cannot be used together.
	if (checkboxGroup != null)
	    throw new IllegalArgumentException("can't bind to both an IntC and a PWCheckboxGroup");

	if (intc == bound)
	    return;
	    
	// Detach before attaching so this listener is never registered twice.
	if (bound != null) {
	    bound.removeIntCListener(this);
	    bound = null;
	}

	if (intc == null) {
	    // The empty value, set off and extremely disabled
	    setState(false);
	    this.disable();
	    return;
	}

	intc.addIntCListener(this);	// always removed above
	bound = intc;

	this.enable();
	syncState();
    }

    public boolean getState() {
	if (bound != null) {
	    // Only values above zero count as checked.
	    return (bound.getValue() <= 0 ? false : true);
	} else {
	    return checked;
	}
    }

    public void setState(boolean checked) {
	// if this checkbox is in a group, set it as the current choice
	// or revert it if the user tries to turn the current choice off.

	if (checkboxGroup != null) {
	    // In a group, unchecking the current choice is turned back into checked.
	    if (checked)
		checkboxGroup.setCurrent(this);
	    else if (checkboxGroup.getCurrentPW() == this)
		checked = true;		//  reclick on the currently selected item does nothing
	} else if (bound != null) {
	    bound.setValue(checked ? 1 : 0);
	}
	setStateInternal(checked);
    }

    public void setStateInternal(boolean checked) {
	// Image sets are reloaded only on a real change.
	if (this.checked == checked)
	    return;
	this.checked = checked;
	setImages(checked ? IPWCheckbox.ON_KEY : IPWCheckbox.OFF_KEY);
    }

    private void syncState() {
	setStateInternal(bound.getValue() > 0);
	// The IntC's editability decides whether the checkbox is enabled.
	enable(bound.isEditable());
    }

    public void intChanged(IntCEvent e) {
	if (e.getIntC() == bound) 
	    syncState();
    }

    public boolean handleEvent(Event event) {
	// Toggle on a click that is released inside the checkbox.
	switch (event.id) {
	    case Event.MOUSE_DOWN:
		armed = true;
		break;
	    case Event.MOUSE_UP:
		// Uses the component's size, not the image's size as IButton does.
		Dimension size = size();
		if (armed && isEnabled() && 
		    event.x >= 0 && event.x < size.width && event.y >= 0 && event.y < size.height)
		    setState(!checked);
		armed = false;
		break;
	}
	// State is toggled before IButton posts the action event, so handlers see the new value.
	return super.handleEvent(event);
    }
}
