/*
 * Occupant list that configures itself from a ResourceManager and creates UserListItems from item
 * codes, passing each its group and self id. Column widths are computed lazily in ensureLayout,
 * which items call while painting. When an audio counter is given, the audio column stays
 * collapsed to zero while the counter reads 0 and otherwise equals the widest audio icon.
 */
package solvovio.apps.chatparts;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import solvovio.awt.MListItem;
import solvovio.awt.PWImage;
import solvovio.parts.IntC;
import solvovio.parts.IntCEvent;
import solvovio.parts.IntCListener;
import solvovio.parts.ListC;
import solvovio.parts.PWMList;
import solvovio.rpc.DistObject;
import solvovio.util.ResourceManager;

// ------------------------------------------------------------------
//
// PWMList that knows how to paint UserListItems.

public class UserPWMList extends PWMList implements IntCListener {
    
    public UserPWMList(ResourceManager resources, IntC audioCounter) {
      this.resources = resources;
      this.audioCounter = audioCounter;
      this.scrollerWidth = resources.getInt("sbWidth", scrollerWidth);
      setBackground(resources.getColor("bg", getBackground()));
      selectionColor = resources.getColor("selection", "#ffff80");
      debug = resources.getBoolean("debug", false);
      // Audio icons are loaded only when there is a counter; without one the audio column is never
      // laid out and stays 0 wide.
      if (audioCounter != null) {
        audioYesImage = resources.getImage("audioYes");
        audioNoImage = resources.getImage("audioNo");
      }
      defaultImage = resources.getImage("userDefault");
      empImage = resources.getImage("userEmp");
      youImage = resources.getImage("userYou");
      mutedImage = resources.getImage("userMuted");
	  Font f = resources.getFont("font");
	  if (f != null) {
	      setFont(f);
	  }
	  setItemHeight(resources.getInt("itemHeight", 18));
    }

    ResourceManager resources;
    private ChatGroupC group;
    String selfId;

    Color selectionColor;

    PWImage audioYesImage;
    PWImage audioNoImage;
    PWImage defaultImage;
    PWImage empImage;
    PWImage youImage;
    PWImage mutedImage;

    IntC audioCounter;

    int audioIconWidth;
    int audioColumnWidth;
    int avatarColumnWidth;

    boolean debug = false;

    /** Have we been laidout yet? */
    private boolean laidOut;

    public void bind(ListC aList, ChatGroupC g) {
        // Group and self id are stored before super.bind so that items made afterwards through
        // makeItem receive them; each item keeps the values it was built with.
        group = g;
        if (group!=null) selfId = group.getSelfId();
        super.bind(aList);
    }

    public void bind(ListC aList) {
        super.bind(aList);
    }

    public void setSelfId(String id) {
        selfId = id;
    }

    private int maxWidth(PWImage[] images) {
      int max = 0;
      for (int i = 0; i < images.length; i++) {
	// Missing images count as width 0, so an all-null or empty array yields 0.
	int newMax = (images[i] == null) ? 0 : images[i].getWidth();
	max = (newMax > max) ? newMax : max;
      }
      return max;
    }

    synchronized void ensureLayout() {
      // Runs once; the flag also keeps the counter listener from being registered twice.
      if (laidOut) return;
        if (audioCounter!=null) {
            audioIconWidth = maxWidth(new PWImage[] {audioNoImage, audioYesImage});
            audioCounter.addIntCListener(this);
            // Sets the initial width, since no change event has arrived yet.
            intChanged(null);
        }
      avatarColumnWidth = maxWidth(new PWImage[] {defaultImage, youImage, mutedImage, empImage});
      laidOut = true;
    }

    public void intChanged(IntCEvent evt) {
      // The event is ignored, so null works: a counter of 0 gives width 0, and a counter of 3 with
      // 16 and 14 pixel icons gives 16.
      audioColumnWidth = audioCounter.getValue() == 0L ? 0 : audioIconWidth;
    }

  protected MListItem makeItem(String itemCode, DistObject item) {
      return new UserListItem(this, group, itemCode, selfId);
  }

  protected void fillSelection(Graphics g, int top, int contentLeft, int contentWidth, int itemHeight) {
    fillSelection(g, top, contentLeft, contentWidth, itemHeight, selectionColor);
  }

}
