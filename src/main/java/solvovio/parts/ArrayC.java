/*
 * Distributed integer array whose reads go to the values held by the ArrayCImpl made in the
 * constructor. Package code calls the fire methods to tell registered ArrayCListeners of a change
 * to the whole array or to some indices.
 */
package solvovio.parts;

import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.util.EventRegistry;

/**
 * An array of integer values.
 */
public class ArrayC implements DistObject {
  ArrayCImpl impl;
  EventRegistry listeners = new EventRegistry();
    
  public ArrayC() {
    impl = new ArrayCImpl(this);
  }
    
  /**
   * The shift pair clears the sign bit so the hex text never has a minus sign; for example, -1
   * becomes 7fffffff.
   */
  public String toString() {
    return "ArrayC@" + Integer.toString(hashCode() << 1 >>> 1, 16);
  }
    
  public DOImplementation rpcImplementation() {
    return impl;
  }
    
  public void rpcDisconnect() {
    impl.rpcDisconnect();
  }

  public int getLength() {return impl.values.length;}

  public int getValue(int i) {return impl.values[i];}
    
  public void addArrayCListener(ArrayCListener l) {
    listeners.addListener(l);
  }

  public void removeArrayCListener(ArrayCListener l) {
    listeners.removeListener(l);
  }
    
  void fireArrayChanged() {
    if (listeners.haveListeners()) {
      listeners.fire(new ArrayCEvent(this));
    }
  }

  void fireValuesChanged(int[] indices) {
    if (listeners.haveListeners()) {
      listeners.fire(new ArrayCEvent(this, indices));
    }
  }
}
