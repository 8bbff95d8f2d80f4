/*
 * Connects an image button to a ButtonC: the button is enabled only when the caller allows it and
 * the ButtonC reports enabled. A click pushes the ButtonC while holding its RPC message queue
 * lock, and that queue is fetched again each time the button is enabled or the ButtonC sends an
 * event.
 */
package solvovio.parts;

import java.awt.Event;

import solvovio.awt.IButton;
import solvovio.pod.MsgQueue;
import solvovio.util.ResourceManager;

public class PWIButton extends IButton implements ButtonCListener {
    ButtonC boundButton;
    MsgQueue msgQueue;

    public PWIButton(ResourceManager rm) {
        super(rm);
    }

    public String toString() {
        return "PWIButton@" + Integer.toString(hashCode()<<1>>>1, 16);
    }

    public void bind(ButtonC c) {
	if (c == boundButton) {
	    return;
	}
	if (boundButton != null) {
	    boundButton.removeButtonCListener(this);
	}
        boundButton = c;
	if( boundButton != null ) {
            boundButton.addButtonCListener( this );
        }
	updateEnabled(true);
    }

    public void enable() {
	updateEnabled(true);
    }

    public void disable() {
	updateEnabled(false);
    }

    void updateEnabled(boolean enabled) {
	// Also records the message queue, without which action does nothing.
	if (enabled && boundButton != null && boundButton.isEnabled()) {
	    msgQueue = boundButton.rpcImplementation().msgQueue();
	    super.enable();
	} else {
	    super.disable();
	}
    }

    /**
     * Always returns false; with no recorded queue the click is ignored.
     */
    public boolean action( Event event, Object arg ) {
        if (msgQueue != null) {
            synchronized( msgQueue ) {
                if( boundButton != null ) {
                    boundButton.push();
                }
            }
        }
	return false;
    }

    public void buttonChanged(ButtonCEvent event) {
	// Assumes a bound button; only ENABLED events change state, and they recheck whether the
	// button should be enabled.
	msgQueue = boundButton.rpcImplementation().msgQueue();
	switch (event.getId()) {
	    case ButtonCEvent.ENABLED:
		updateEnabled(true);
		break;
	}
    }
}
