package solvovio.parts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.Proxy;

/** 
  * The RPC implementation behind an ArrayC; holds the array
  * values and notifies the owner of changes.
  */
class ArrayCImpl extends DOImplementation
    implements ArraySink {
  ArrayC owner;
  int[] values;
  ArrayCProxy proxy;
  
  ArrayCImpl (ArrayC array) {
    super(array);
    owner = array;
  }
  protected void rpcStart(Channel ch) throws IOException {
    proxy = new ArrayCProxy(this, ch);
  }
  protected void rpcEnd(Proxy p) {
    proxy = null;
  }
  public void doSetArray(int[] a) {
    values = a;
    // Note: no sync:
    owner.fireArrayChanged();
  }
  /**
   * Each indices[i] receives newValues[i], so values must already be long enough for every index,
   * and newValues at least as long as indices.
   */
  public void doSetValues(int[] indices, int[] newValues) {
    int count = indices.length;
    int i;
    for (i=0; i < count; i++) {
      values[indices[i]] = newValues[i];
    }
    // Note: no sync:
    owner.fireValuesChanged(indices);
  }
}
