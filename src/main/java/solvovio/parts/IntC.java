package solvovio.parts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

/**
 * An int value.
 */
public class IntC extends DOImplementation implements LongValueSink {
  /**
   * Stored as a long. intValue truncates, so 1L << 32 reads as 0.
   */
  long value;
  boolean editable = false;

  // Number of unsent edits.
  int pendingCount;
  LongValueProxy updater;
  
  EventRegistry listeners = new EventRegistry();

  /** Create a new integer component. */
  public IntC() {
  }
  
  /** Create a new integer component with an associated listener. */
  public IntC(IntCListener l) {
    addIntCListener(l);
  }
  
  public String toString() {
    return "IntC@" + Integer.toString(hashCode() << 1 >>> 1, 16);
  }
    
  // -----  Local Interface Methods -----
  
  public void addIntCListener(IntCListener l) {
    listeners.addListener(l);
  }

  public void removeIntCListener(IntCListener l) {
    listeners.removeListener(l);
  }
  
  private void fireChanged(int id) {
    fireChangedTo(id, null);
  }

  private void fireChangedTo(int id, IntCListener l) {
    if (listeners.haveListeners()) {
      listeners.fire(new IntCEvent(this, id), l);
    }
  }
  

  /** Return the integer value. */
  public int intValue() {return (int) value;}

  /** Return the long value. */
  public long getValue() {return value;}

  /**
   * Set the value.  A changed value is rejected unless the editable
   * flag is on; otherwise the other side is notified if connected.
   */
  public void setValue(long val) {
    setValue(val, null);
  }
  
  /**
   * Set the value.  A changed value is rejected unless the editable
   * flag is on; otherwise the other side is notified if connected.
   * The specified 'except' listener is passed along when firing the event.
   */
  public void setValue(long val, IntCListener except) {
    // An equal value is a no-op even when not editable: no exception, no event, and pendingCount
    // is kept.
    if (val != value) {
      if (!editable) {
	throw new IllegalArgumentException("write disabled");
      }
      this.value = val;
      if (updater != null) {
	// The accumulated count is sent with the value and then cleared.
	updater.doSet(val, pendingCount);
      }
      pendingCount = 0;
      
      fireChangedTo(IntCEvent.VALUE, except);
    }
  }

  /** Return the boolean value. */
  public boolean getBoolean() {
    return (getValue() != 0);
  }

  /** Set the value. */
  public void setBoolean(boolean on) {
    setValue(on ? 1 : 0);
  }

  /** Is the value editable? */
  public boolean isEditable() {return editable;}

  /**
   * Allow or disallow edits.  Not allowed once connected.
   */
  public void setEditable(boolean edit) {
    // Once rpcStart has set updater, editability changes only through doSetEditable.
    if (updater != null) {
      throw new IllegalArgumentException();
    }
    doSetEditable(edit);
  }

  // -----  Message Part Marshalling Methods -----

  /** Called when marshalled to another server. */
  public void rpcStart(Channel transport) throws IOException {
    // Resets the value to 0 and editable to false without firing events.
    updater = new LongValueProxy(this, transport);
    pendingCount = 0;
    value = 0;
    editable = false;
  }

  /** Called when unmarshalled from another server. */
  public void rpcEnd(Proxy proxy) {
    updater = null;
    editable = false;
  }

  private void countWrite(long newValue) {
    pendingCount++;
    // Go ahead and tell the other server sometimes.
    if (pendingCount > (1 << 28) - 1) {
      if (updater != null) {
	updater.doSet(newValue, pendingCount);
      }
      pendingCount = 0;
    }
  }
  
  /** Called via RPC when the remote side sets the value. */
  public void doSet(long newValue) {
    // The value is taken even when not editable; only the counting depends on editable.
    if (editable) {
      countWrite(newValue);
    }
    
    // Fires VALUE even when newValue equals the old value.
    value = newValue;
    fireChanged(IntCEvent.VALUE);
  }
  
  /** Called via RPC when the remote side changes the editable flag. */
  public void doSetEditable(boolean newEditable) {
    // Turning editing off counts one write, even if it was already off.
    if (!newEditable) {
      countWrite(value);
    }
    // EDITABLE fires only on an actual change.
    if (newEditable != editable) {
      editable = newEditable;
      fireChanged(IntCEvent.EDITABLE);
    }
  }
}
