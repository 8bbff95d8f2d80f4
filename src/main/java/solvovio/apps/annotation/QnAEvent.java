/*
 * Event describing one Q&A occurrence, either a message with its prefix, text and whether it came
 * from this user, or a clear; listeners tell them apart by getId.
 */
package solvovio.apps.annotation;

import solvovio.util.EventObject;

public
class QnAEvent extends EventObject {

  public static final int C_QNA_MSG = 1;
  public static final int C_QNA_CLEAR = 2;

  private boolean self;

  private int id;
  private String prefix;
  private String msg;
  
  public QnAEvent(Object src, int id, boolean self, String pre, String msg) {
    super(src);
    this.id = id;
    this.self = self;
    prefix = pre;
    this.msg = msg;
  }

  public QnAEvent(Object src, int id) {
    // This form leaves self false and prefix and msg null.
    super(src);
    this.id = id;
  }

  public void deliver(Object listener) {
    ((QnAEventListener)listener).qnaEvent(this);
  }

  public int getId() {
    return id;
  }
  public String getPrefix() {
    return prefix;
  }
  public String getMsg() {
    return msg;
  }
  public boolean getIsSelf() {
    return self;
  }
  public String toString() {
    return "QnAEvent[id=" + id + ",pre=" + prefix + ",msg=" + msg +
    ",is=" + self + "]";
  }
}
