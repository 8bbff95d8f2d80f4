package solvovio.util;

/**
 * Registry for EventListeners.  Each kind of event is its own subclass of EventObject, e.g.:
 * <PRE>
 * class MyEvent extends EventObject
 * {
 *	 private int data;
 *
 *   MyEvent(Object source, int data)
 *   {
 *		super(source);
 *		this.data = data;
 *	 }
 *
 *	 public void deliver(Object listener)
 *	 {
 *	     ((MyEventListener) listener).myEventHandler(data);
 *	 }
 * }
 *
 * interface MyEventListener extends EventListener
 * {
 *   void myEventHandler(int data);
 * }
 * </PRE>
 */

public class EventRegistry
{
  /**
   * Entries below listenerCount are live and the rest are null; a fire on another thread may still
   * be reading this array.
   */
  private EventListener[] listeners;
  private int listenerCount;
  private int firedCount;

  /**
   * Copies into a new array so a running fire keeps its old snapshot; no fire has seen the new
   * array yet, hence firedCount 0.
   */
  private void resize (int n)
  {
    EventListener[] t = new EventListener[n];

    System.arraycopy(listeners, 0, t, 0, listenerCount);

    listeners = t;
    firedCount = 0;
  }

  /* -1 if not there */
  private int indexOfListener(EventListener l)
  {
    int n = listenerCount;

    for(int i = 0; i < n; i++)
	  if(listeners[i] == l)
	    return i;

    return -1;
  }

  /**
   * Reads the count without the lock, so the answer may already be stale.
   */
  public boolean haveListeners ()
  {
    return listenerCount > 0;
  }

  public synchronized void addListener(EventListener l)
  {
    if(l == null)
      return;

    if(listeners == null)
      listeners = new EventListener[4];

    if(indexOfListener(l) >= 0)
      return;

    // The array starts with four slots and doubles when full: 4, 8, 16.
    if(listeners.length == listenerCount)
      resize( 2 * listenerCount );

    listeners[listenerCount++] = l;
  }

  public synchronized void removeListener(EventListener l)
  {
    // Works before any add: with listenerCount 0 the null array is never read.
    int i = indexOfListener(l);

    if(i < 0)
      return;

    // A fire in progress may still be reading this array, so work on a copy
    // before changing an entry it covers.

    if(i < firedCount)
      resize(listenerCount + 3);

    // move the last listener into the gap

    listenerCount--;
    // Removal does not keep order.
    if(i != listenerCount)
      listeners[i] = listeners[listenerCount];

    listeners[listenerCount] = null;
  }

  public void fire(EventObject e, EventListener skip)
  {
    int i, n;
    EventListener[] t;

    synchronized(this)
    {
      t = listeners;
      // firedCount marks how many entries this fire reads; removals below it copy first, and adds
      // only write past it.
      n = firedCount = listenerCount;
    }

    // Delivery runs outside the lock, so listeners may add or remove during it; listeners added
    // now are not called by this fire.
    for(i = 0; i < n; i++)
    {
      EventListener l = t[i];

      // skip is compared by identity.
      if(l != skip)
        e.deliver(l);
    }
  }

  public void fire(EventObject e)
  {
    fire(e, null);
  }
}
