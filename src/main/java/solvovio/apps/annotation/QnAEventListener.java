/*
 * Callback through which QnADOC delivers each new or replayed Q&A event.
 */
package solvovio.apps.annotation;

import solvovio.util.EventListener;

public
interface QnAEventListener extends EventListener {

  public void qnaEvent(QnAEvent e);

}
