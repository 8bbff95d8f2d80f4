package solvovio.capture;

import solvovio.util.EventListener;

public interface LCXmitCListener extends EventListener {
  public void lcXmitCEvent(LCXmitCEvent e);
}
