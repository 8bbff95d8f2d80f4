package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;
import java.awt.Panel;

// This class simply forwards all its events to the parent
// given at construction time.


class ForwardingPanel extends Panel {
  Panel target;

  ForwardingPanel(Panel panel, Component content)
  {
    super();
    target = panel;
    setLayout(new BorderLayout());
    add("Center", content);
  }

  /**
   * Every event goes to the target panel, and its result is returned; this panel's own handling
   * never runs.
   */
  public boolean handleEvent(Event e)
  {
    return target.handleEvent(e);
  }
}
