/*
 * Event for an ArrayC change: ARRAY for the whole array, or VALUES with a list of changed indices.
 */
package solvovio.parts;

import solvovio.util.EventObject;

public class ArrayCEvent extends EventObject {
  public static final int ARRAY = 1;
  public static final int VALUES = 2;
  
  private int id;
  private int[] indices;
 
  ArrayCEvent(ArrayC array) {
    super(array);
    this.id = ARRAY;
  }
    
  ArrayCEvent(ArrayC array, int[] indices) {
    super(array);
    this.id = VALUES;
    this.indices = indices;
  }

  public ArrayC getArrayC() {return (ArrayC) getSource();}

  public int getId() {return this.id;}

  /**
   * Valid only for VALUES events: an ARRAY event leaves indices null, so this throws
   * NullPointerException.
   */
  public int getCount() {return indices.length;}

  public int getIndex(int i) {return indices[i];}

  public void deliver(Object l) {
    ((ArrayCListener) l).arrayChanged(this);
  }
}
