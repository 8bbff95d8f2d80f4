/*
 * Outgoing Q&A text is sent to the server through showMsg, while server-driven messages and clears
 * arrive as cDisplayMessage and cClear. Those two calls, and the local-only calls, all pass
 * through recordEvent, which appends the event to the shared history and then fires it to the
 * registered listeners. A listener that attaches late calls postHistory to catch up on the
 * retained events.
 */
package solvovio.apps.annotation;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

// Client side of the Q&A message channel. It keeps a bounded list of
// recent events that is replayed to listeners through postHistory, and
// notifies local QnAEventListeners of every event.
//
// localMsg and clear are handled locally only and are not forwarded to
// the server.

public 
class QnADOC extends DOImplementation
implements MessageDisplayListener {
 
  private MessageServerProxy stub;

  private EventRegistry listeners;

  private Vector history;  

  /**
   * Once 50 events are held, each new event evicts the oldest.
   */
  private int historyLimit = 50;

  public QnADOC() {
    history = new Vector();
  }

  public void rpcStart(Channel bc) throws IOException {
    stub = new MessageServerProxy(this, bc);
  }

  public void rpcEnd(Proxy p) {
    stub = null;
  }

  public void cDisplayMessage(String pre, String msg, boolean isMe) {
    recordEvent(QnAEvent.C_QNA_MSG, isMe, pre, msg);
  }

  public void cClear() {
    recordEvent(QnAEvent.C_QNA_CLEAR, false, null, null);
  }

  public void showMsg(String pre, String msg) {
    // Empty messages and calls made while disconnected are dropped without notice.
    if (msg == null || msg.length() <= 0 || stub == null) {
      return;
    }
    stub.sPostMessage(pre, msg);
  }

  public void localMsg(String pre, String msg) {
    recordEvent(QnAEvent.C_QNA_MSG, true, pre, msg);
  }

  public void clear() {
    recordEvent(QnAEvent.C_QNA_CLEAR, false, null, null);
  }

  public
  void addQnAEventListener(QnAEventListener l) {
    if (listeners == null) {
      listeners = new EventRegistry();
    }
    listeners.addListener(l);
  }

  public
  void removeQnAEventListener(QnAEventListener l) {
    if (listeners != null) {
      listeners.removeListener(l);
    }
  }

  private
  void recordEvent(int id, boolean isMe, String pre, String msg) {
    QnAEvent e = new QnAEvent(this, id, isMe, pre, msg);

    // History changes happen under the history lock so that postHistory never walks the Vector
    // while it is being modified; listeners are fired after the lock is released.
    synchronized(history) {
      if (history.size() >= historyLimit) {
        history.removeElementAt(0);
      }
      history.addElement(e);
    }

    if (listeners != null && listeners.haveListeners()) {
      listeners.fire(e);
    }
  }

  public void postHistory(QnAEventListener l) {
    // The replay holds the history lock, so recordEvent on another thread waits until every
    // retained event has been delivered, oldest first.
    synchronized(history) {
      Enumeration events = history.elements();
      while(events.hasMoreElements()) {
        QnAEvent e = (QnAEvent)events.nextElement();
        l.qnaEvent(e);
      }
    }
  }
}
