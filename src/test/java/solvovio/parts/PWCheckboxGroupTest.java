package solvovio.parts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.awt.Checkbox;

import org.junit.Test;

/** The radio group bound to a shared value (PWCheckboxGroup.bind). */
public class PWCheckboxGroupTest {

    @Test
    public void aReadOnlyValueIsShownButNotOfferedForEdits() {
	IntC value = new IntC();
	value.setEditable(true);
	value.setValue(1);
	value.setEditable(false);
	PWCheckboxGroup group = new PWCheckboxGroup();
	Checkbox off = group.newChoice("off", 0), on = group.newChoice("on", 1);
	group.bind(value);
	assertSame(on, group.getCurrent());
	value.doSet(0);				// as the server changes it
	assertSame(off, group.getCurrent());
	// The new value shows, but neither choice can be clicked while the value is read-only.
	assertFalse(off.isEnabled() || on.isEnabled());
    }
}
