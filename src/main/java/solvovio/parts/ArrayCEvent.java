package solvovio.parts;

import solvovio.util.EventObject;

public class ArrayCEvent extends EventObject {
  public static final int ARRAY = 1;
  public static final int VALUES = 2;
  
  private int id;
  private int[] values;
 
  ArrayCEvent(ArrayC array) {
    super(array);
    this.id = ARRAY;
  }
    
  ArrayCEvent(ArrayC array, int[] values) {
    super(array);
    this.id = VALUES;
    this.values = values;
  }

  public ArrayC getArrayC() {return (ArrayC) getSource();}

  public int getId() {return this.id;}

  public int getCount() {return values.length;}

  public int getIndex(int i) {return values[i];}

  public void deliver(Object l) {
    ((ArrayCListener) l).arrayChanged(this);
  }
}
