/*
 * Event sent by SlideSetC, with id NAME for new upload details or LIST for a slide list change;
 * deliver casts its target to SlideSetCListener.
 */
package solvovio.apps.annotation;

import solvovio.util.EventObject;

public class SlideSetCEvent extends EventObject {
  public static final int NAME = 1;
  public static final int LIST = 2;

  private int id;

  SlideSetCEvent(SlideSetC target, int id) {
    super(target);
    this.id = id;
  }

  public SlideSetC getSlideSetC() {
    return (SlideSetC) getSource();
  }

   public int getId() {
     return id;
   }

  public void deliver(Object target) {
    ((SlideSetCListener) target).slideSetChanged(this);
  }
}
