/*
 * Distributed button. push forwards to the ButtonCImpl's doAction, and package code sets the label
 * and enabled state, with each setter firing a ButtonCEvent to registered listeners.
 */
package solvovio.parts;

import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.util.EventRegistry;

/**
 * A distributed button.
 *
 * Pushes call doAction.
 */
public class ButtonC implements DistObject {
  boolean enabled = false;
  String label;
  ButtonCImpl impl = new ButtonCImpl(this);
  EventRegistry listeners = new EventRegistry();
  
  public String toString() {
    // The shift pair clears the sign bit so the hex id is never negative.
    return "ButtonC@" + Integer.toString(hashCode() << 1 >>> 1, 16);
  }

  public void addButtonCListener(ButtonCListener l) {
    listeners.addListener(l);
  }

  public void removeButtonCListener(ButtonCListener l) {
    listeners.removeListener(l);
  }
  
  /**
   * No event object is built when nobody is listening.
   */
  void firePropertyChanged(int id) {
    if (!listeners.haveListeners()) {
      return;
    }
    listeners.fire(new ButtonCEvent(this, id));
  }

  // -----  Implementation Methods -----

  
  public DOImplementation rpcImplementation() {return impl;}

  public void rpcDisconnect() {
    impl.rpcDisconnect();
  }


  /** Is this button currently connected to a callback object? */
  public boolean isConnected() {
    // A button counts as connected only while the impl holds a non-null actionProxy.
    if (impl.actionProxy == null) {
      return false;
    } else {
      return true;
    }
  }
  
  public boolean isEnabled() {return enabled;}

  public String getLabel() {return label;}

  public void push() {impl.doAction();}

  /**
   * The field is stored before firing so listeners read the new value; the event fires even when
   * the value is unchanged.
   */
  void setEnabled(boolean enable) {
    enabled = enable;
    firePropertyChanged(ButtonCEvent.ENABLED);
  }

  void setLabel(String label) {
    this.label = label;
    firePropertyChanged(ButtonCEvent.LABEL);
  }
}
