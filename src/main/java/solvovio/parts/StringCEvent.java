package solvovio.parts;

import solvovio.util.EventObject;

/** 
  * An event sent from a {@link solvovio.parts.StringC} when its
  * value (VALUE) or its editable state (EDITABLE) changes.
  */
public class StringCEvent extends EventObject {

  public static final int VALUE = 1;
  public static final int EDITABLE = 2;
  private int type;
  private int begin, end;
  private String chars;
  private String priorValue;

  /**
   * begin, end, chars and prior are meaningful only for VALUE events; EDITABLE events leave them 0
   * and null.
   */
  StringCEvent(StringC from, int type,
	       int begin, int end, String chars,
	       String priorValue) {
    this(from, type);
    this.begin = begin;
    this.end = end;
    this.chars = chars;
    this.priorValue = priorValue;
  }
  StringCEvent(StringC from, int type) {
    super(from);
    this.type = type;
  }
  public StringC getStringC() {
    return (StringC) getSource();
  }
  public int getId() {
    return type;
  }
  /** 
    * When this is a VALUE event,
    * the begin index of the text that changed.
    */
  public int getBegin() {
    return begin;
  }
  /** 
    * When this is a VALUE event,
    * the end index of the text that changed.
    */
  public int getEnd() {
    return end;
  }
  /** 
    * Returns the replacement characters, when this is a VALUE event.
    */
  public String getChars() {
    return chars;
  }
  /** 
    * Returns the prior value, when this is a VALUE event.
    */
  public String getPrior() {
    return priorValue;
  }
  /**
   * Every registered listener is cast to StringCListener, so one of another type would throw
   * ClassCastException.
   */
  public void deliver(Object l) {
    ((StringCListener) l).stringChanged(this);
  }
}
