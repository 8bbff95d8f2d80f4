/*
 * List widget of slide sets that creates one SlideSetListItem per SlideSetC and reads the pixel
 * column positions and the load icon from resources for the items to paint with.
 */
package solvovio.apps.annotation;

import solvovio.awt.MListItem;
import solvovio.awt.PWImage;
import solvovio.parts.PWMList;
import solvovio.rpc.DistObject;
import solvovio.util.ResourceManager;

public class SlideSetList extends PWMList {

  int ascentPos;
  int titlePos;
  int savedPos;
  int countPos;
  int loadedIconPos;
  SlideManagerC slideManager;
  PWImage loadIcon;

  public SlideSetList(SlideManagerC slideManager, ResourceManager rm) {
    super(rm);
    this.slideManager = slideManager;
    // Defaults put the baseline 6 pixels down, the icon at x 1 and the title at x 12, 11 pixels
    // after the icon; savedPos and countPos have no default here.
    ascentPos = rm.getInt("ascent", 6);
    loadedIconPos = rm.getInt("loadedIconPos", 1);
    titlePos = rm.getInt("titlePos", loadedIconPos + 11);
    savedPos = rm.getInt("savedPos");
    countPos = rm.getInt("countPos");
    loadIcon = rm.getImage("loadIcon");
    if (loadIcon != null) {
      // The icon is prepared once here so painting can draw it directly.
      loadIcon.ensure();
    }
  }

  public SlideSetC getSelectedSlideSet() {
    return (SlideSetC) listC.getSelectedData();
  }

  public void select(SlideSetC slideSet) {
    if (listC != null) {
      select(listC.indexOfData(slideSet));
    }
  }

  public synchronized void select(int n) {
    super.select(n);
    // A negative index skips makeVisible.
    if (n >= 0) {
      makeVisible(n);
    }
  }

  protected MListItem makeItem(String key, DistObject distObject) {
    return new SlideSetListItem(this, (SlideSetC) distObject);
  }
}
