package solvovio.apps.annotation;

import java.awt.BorderLayout;

import solvovio.awt.ColorPanel;
import solvovio.awt.Fixes;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.parts.StringC;
import solvovio.parts.StringCEvent;
import solvovio.parts.StringCListener;
import solvovio.util.ResourceManager;

// A panel that displays info from a StringC, optionally hiding
// itself while the string is empty.

public 
class InfoPanel extends ColorPanel
implements StringCListener {

  public InfoPanel(ResourceManager resources,
                   StringC info)
  throws LayoutException {
    super();
    stringSource = info;
    LayoutMap layout = new LayoutMap(resources, "layout");
    LayoutFactory.createBoundMsgArea(layout, "info", info);
    setLayout(new BorderLayout());
    add("Center", layout.getRoot());

    // Visibility follows the string only when hideIfEmpty is set (default true); otherwise the
    // panel always shows.
    if (resources.getBoolean("hideIfEmpty", true)) {
      info.addStringCListener(this);
      // The event is ignored, so a null call syncs visibility with the current value before any
      // change arrives.
      stringChanged(null);
    }
  }

  public void stringChanged(StringCEvent e) {
    boolean wantShow = (stringSource.getValue().length() != 0);
    boolean doingShow = isVisible();
    // Toggles only on an actual change, avoiding needless parent layouts.
    if (doingShow != wantShow) {
      show(wantShow);
      // The parent's layout must be recomputed after a visibility change.
      Fixes.revalidate(getParent());
    }
  }

  StringC stringSource;
}
