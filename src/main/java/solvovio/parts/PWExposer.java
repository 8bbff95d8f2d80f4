/*
 * Shows one of two components depending on an IntC: the enabled component while the exposer is
 * enabled and the value is nonzero, and the disabled component otherwise. Each change in
 * visibility revalidates the component's parent, using the root set through setRoot.
 */
package solvovio.parts;

import java.awt.Component;
import java.awt.Container;

import solvovio.awt.Fixes;

public class PWExposer implements IntCListener {
    Component disabledComponent;
    Component enabledComponent;
    IntC boundInt;
    Container root;

    boolean enabled = true;

    public PWExposer(Component enabledComponent, IntC c) {
	// No component is given for the hidden case.
	this(null, enabledComponent, c);
    }

    public PWExposer(Component disabledComponent,
	    Component enabledComponent, IntC c) {
	this.disabledComponent = disabledComponent;
	this.enabledComponent = enabledComponent;
        boundInt = c;
	if( boundInt != null ) {
            boundInt.addIntCListener( this );
        }
	updateVisibility();
    }

    public void setRoot(Container root) {
	this.root = root;
    }

    public void setEnabled(boolean enabled) {
	if (this.enabled == enabled) {
	    return;
	}
	this.enabled = enabled;
	updateVisibility();
    }

    public void intChanged(IntCEvent event) {
	updateVisibility();
    }

    private void updateVisibility() {
	// A missing IntC counts as zero, so the disabled component is shown.
	boolean visEn = (enabled && boundInt != null && boundInt.getValue() != 0);
	setVisibleIfChanged(enabledComponent, visEn);
	setVisibleIfChanged(disabledComponent, !visEn);
    }

    private void setVisibleIfChanged(Component component, boolean vis) {
	// Null components are skipped, and an unchanged visibility causes no revalidation.
	if (component == null || component.isVisible() == vis) {
	    return;
	}
	component.show(vis);
	Fixes.revalidate(component.getParent(), root);
    }
}
