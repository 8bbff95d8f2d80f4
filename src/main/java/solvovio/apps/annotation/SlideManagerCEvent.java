/*
 * Carries a slide manager change notice: an id telling which set changed (console, preview or
 * cycling) and its old and new set; deliver passes the event to a SlideManagerCListener.
 */
package solvovio.apps.annotation;

public class SlideManagerCEvent extends solvovio.util.EventObject {

  public static final int CONSOLE_SET = 1;
  public static final int PREVIEW_SET = 2;
  public static final int CYCLING_SET = 3;

  private int id;
  private SlideSetC oldSet, newSet;

  /**
   * This form leaves oldSet and newSet null.
   */
  SlideManagerCEvent(SlideManagerC source, int id) {
    super(source);
    this.id = id;
  }

  SlideManagerCEvent(SlideManagerC source, int id,
                     SlideSetC oldSet, SlideSetC newSet)
  {
    super(source);
    this.id = id;
    this.oldSet = oldSet;
    this.newSet = newSet;
  }

  /**
   * The cast holds because both constructors take a SlideManagerC source.
   */
  public SlideManagerC getSlideManagerC() { return (SlideManagerC)getSource(); }
  public int getId() { return id; }
  public SlideSetC getOldSet() { return oldSet; }
  public SlideSetC getNewSet() { return newSet; }

  public void deliver(Object obj) {
    ((SlideManagerCListener)obj).slideManagerChanged(this);
  }
}
