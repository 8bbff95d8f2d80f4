/*
 * Ties an AWT checkbox group to an IntC, so the checked box follows the integer and checking a box
 * writes its value back. choices holds flat pairs, a value followed by its component; refresh
 * looks up the IntC value and selects the component that comes after it. Components that are not
 * AWT Checkboxes are shown as checked through IPWCheckbox.setStateInternal, while the group itself
 * selects a hidden dummy Checkbox. Once the bound IntC is editable and has a message queue,
 * setCurrent synchronizes on that queue while it writes the value.
 */
package solvovio.parts;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.util.Vector;

import solvovio.awt.IPWCheckbox;
import solvovio.pod.MsgQueue;

public class PWCheckboxGroup extends CheckboxGroup implements IntCListener {
    IntC boundInt;
    /**
     * Starts as the group itself and is replaced by the IntC's message queue once an editable
     * binding provides one; rebinding does not reset it.
     */
    Object lock = this;
    Vector choices = new Vector();
    Component current;
    Checkbox dummy;
    private boolean enabled = true;

    public PWCheckboxGroup() {
    }

    public void bind(IntC c) {
	// Rebinding to the same IntC does nothing, and binding null disables every choice.
	if (c == boundInt) {
	    return;
	}
	if (boundInt != null) {
	    boundInt.removeIntCListener(this);
	    boundInt = null;
	}
	if (c == null) {
	    enableAll(false);
	    return;
	}
	c.addIntCListener(this);
	boundInt = c;
	enabled = true;
	refresh();
    }

    public void intChanged( IntCEvent event ) {
        if (event.getIntC() == boundInt) {
            refresh();
        }
    }

    private void refresh() {
	if (boundInt == null) {
	    enabled = false;
	    enableAll(false);
	    return;
	}
	if (boundInt.isEditable()) {
	    MsgQueue mq = boundInt.rpcImplementation().msgQueue();
	    if (mq != null) {
		// setCurrent synchronizes on the rpc message queue from now on
		lock = mq;
	    }
	}
	// A value that matches no key clears the current choice; index+1 is the component paired with
	// the matching key.
	int index = choices.indexOf( new Integer( boundInt.intValue() ) );
	setCurrentComponent(index<0? null : (Component) choices.elementAt(index+1));
	// a read-only value is shown, but not offered for edits
	boolean wanted = enabled;
	enableAll(wanted && boundInt.isEditable());
	enabled = wanted;
    }

    public void enableAll( boolean enabled ) {
	this.enabled = enabled;
	// Starts at the last element, which is a component, and steps back by two, so only components
	// are touched and the Integer keys are skipped.
	int i = choices.size() - 1;
	while (i >= 0) {
	    ((Component) choices.elementAt(i)).enable(enabled);
	    i -= 2;
	}
    }

    public void addChoice(Checkbox checkbox, int value) {
	registerChoice(checkbox, value);
        checkbox.enable(boundInt!=null && boundInt.isEditable());
	if (boundInt!=null && boundInt.intValue()==value) {
	    setCurrentComponent(checkbox);
	} else {
	    checkbox.setState(false);
	}
    }

    public void addChoice(IPWCheckbox checkbox, int value) {
	registerChoice(checkbox, value);
        checkbox.enable(boundInt!=null && boundInt.isEditable());
	if (boundInt!=null && boundInt.intValue()==value) {
	    setCurrentComponent(checkbox);
	} else {
	    checkbox.setStateInternal(false);
	}
    }

    /**
     * A value already paired with another component throws, and the same pair again is ignored. A
     * component already present under another value gets its key replaced in place: with choices
     * [1, a, 2, b], registering a with 3 gives [3, a, 2, b].
     */
    private void registerChoice(Component component, int value) {
	// Assume no nulls
	Integer key = new Integer(value);
	int i = choices.indexOf(key);

	if (i >= 0) {
	    if (component == choices.elementAt(i+1)) {
		return;
	    }
	    throw new IllegalArgumentException("duplicate index: " + value);
	}

	i = choices.indexOf(component);
	if (i >= 0) {
	    choices.setElementAt(new Integer(value), i-1);
	    return;
	}

	choices.addElement(new Integer(value));
	choices.addElement(component);
    }

    public Checkbox newChoice(String label, int value) {
	Checkbox checkbox = new Checkbox(label, this, false);
	addChoice(checkbox, value);
	return checkbox;
    }

    public void removeChoice(Checkbox checkbox) {
	int index = choices.indexOf(checkbox);

	// A component always follows its key, so index is at least 1; the component is removed first
	// so that index-1 still points at its key.
	if (index > 0) {
	    choices.removeElementAt(index);
	    choices.removeElementAt(index-1);
	}
    }

    public void removeChoice(IPWCheckbox checkbox) {
	int index = choices.indexOf(checkbox);

	if (index > 0) {
	    choices.removeElementAt(index);
	    choices.removeElementAt(index-1);
	}
    }

    public void removeAllChoices() {
	choices.removeAllElements();
    }

    public Checkbox getCurrent() {
	return super.getCurrent();
    }

    /**
     * PW add interface method.
     */
    public Component getCurrentPW() {
	return current;
    }

    public void setCurrent(Checkbox current) {
	synchronized( lock ) {
	    setCurrentComponent(current);
	    pushValue();
	}
    }

    public void setCurrent(IPWCheckbox current) {
	synchronized( lock ) {
	    setCurrentComponent(current);
	    pushValue();
	}
    }

    /**
     * First clears the checked look of a previous non-Checkbox choice. A real Checkbox or null
     * then goes to the AWT group; otherwise the hidden dummy is selected so any real box is
     * unchecked, and the custom component is marked checked.
     */
    private void setCurrentComponent(Component component) {
	if (current != null && !(current instanceof Checkbox)) {
	    setCheckboxState(false);
	}
	current = component;
	if (component == null || component instanceof Checkbox) {
	    super.setCurrent((Checkbox) component);
	} else {
	    if (dummy == null) {
		dummy = new Checkbox("", this, false);
	    }
	    super.setCurrent(dummy);
	    setCheckboxState(true);
	}
    }

    // to use the over-ride method in IPWCheckbox
    void setCheckboxState(boolean state) {
	((IPWCheckbox) current).setStateInternal(state);
    }

    /**
     * Writes the key stored just before the current component; with no current component, or one
     * not found in choices, -1 is written through the one-argument setValue.
     */
    private void pushValue() {
        if (boundInt == null) {
            return;
        }

	int index = choices.indexOf(current);
	if (index > 0) {
	    boundInt.setValue(((Integer) choices.elementAt(index-1)).intValue(), this);
	    return;
	}
	boundInt.setValue(-1L);
    }
}
