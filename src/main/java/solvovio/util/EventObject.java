package solvovio.util;

/** Describes an event with a source object. */
public abstract class EventObject
{
  private Object source;

  public EventObject (Object source)
  {
    this.source = source;
  }

  /**
   * Returns the object given to the constructor, which may be null.
   */
  public Object getSource ()
  {
    return source;
  }

  /* Takes a single EventListener l and calls the appropriate methods on it
     for this event. */
  public abstract void deliver (Object l);
}
