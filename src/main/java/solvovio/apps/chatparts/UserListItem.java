/*
 * Represents one row of the occupant list, built from a comma-separated item code and painted by
 * UserPWMList. The constructor parses the code into an id, flags and a display name. When a group
 * is present, paint refreshes that state from the group's OccupantC. It then draws an audio icon,
 * an avatar and the name in columns whose widths the list computes.
 */
package solvovio.apps.chatparts;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import solvovio.awt.Fixes;
import solvovio.awt.MList;
import solvovio.awt.MListItem;
import solvovio.awt.PWImage;

// an occupant list item. this class stays thin: its only state is really the
// userid. everything else comes from calling the OccupantC.

public class UserListItem implements MListItem {

    public static boolean debug = false;

  UserPWMList list;
  ChatGroupC group;
  String remaining;
  String userId = "";
  String displayName = "";
  String selfId;
  boolean muted = false;
  boolean emphasized = false;
  boolean attached = true;
  boolean audioOn = false;
  int index = -1;
  boolean isSelf;

    // group can be null
  /*package*/ UserListItem(UserPWMList list, ChatGroupC group, String remaining,
                           String selfId) {
    this.list = list;
    this.group = group;
    this.remaining = remaining;
    this.selfId = selfId;

    // The code is id, muted Y, audio Y, emphasis E, then the rest as the name, so "u1,Y,N,E,Ann,
    // Smith" gives id u1, muted, no audio, emphasized and name "Ann, Smith". Audio also needs the
    // list's audioCounter, and missing fields become empty and read as false.
    userId = nextToken();
    muted = nextToken().equals("Y");
    audioOn = (nextToken().equals("Y")) && (list.audioCounter != null);
    emphasized = nextToken().equals("E");
    displayName = this.remaining;
    if (debug) System.err.println("***new ULI("+group+", "+remaining+", "+selfId+")");
  }

  /**
   * Cuts the text before the first comma off remaining; without a comma it returns everything and
   * leaves remaining empty, so further calls return an empty string.
   */
  String nextToken() {
      String result;
      int comma = remaining.indexOf(',');
      if (comma == -1) {
        result = remaining;
        remaining = "";
      } else {
        result = remaining.substring(0, comma);
        remaining = remaining.substring(comma + 1);
      }
      return result;
  }

  public void paint(Graphics g, int top, int contentLeft, boolean selected,
			  MList theList)
  {
      UserPWMList list = (UserPWMList)theList;

    if (debug) System.err.println("***ULI.paint for "+userId);

      if (group!=null) {
        // The id is only a fallback name; an occupant found below replaces it.
        if (displayName.length() < 1) {
          displayName = userId;
        }

        OccupantC o = group.getOccupant(userId);
        if (debug) System.err.println("   ULI o = "+o);
        if (o != null) {
          displayName = o.getUserName();
          muted = o.isGlobalMuted() || o.isLocalMuted();
          emphasized = "E".equals(o.getAppData());
          attached = o.isAttached();
        }
        audioOn = group.audioAvailable(userId);
        if (selfId == null && group!=null) selfId = group.getSelfId();
      }
      isSelf = userId.equals(selfId);

    g.setColor(list.getForeground());
    Font f = list.getFont();
    if (!attached) {
      f = new Font(f.getName(), f.getStyle() | Font.ITALIC, f.getSize());
    }
    g.setFont(f);
    FontMetrics fm = g.getFontMetrics();
    // Column widths are valid only after the list's one-time layout.
    list.ensureLayout();
    int itmHt = list.getItemHeight();
    int vCenter = top + (itmHt / 2);

    int audioColumnWidth = list.audioColumnWidth;
    int avatarColumnWidth = list.avatarColumnWidth;

    if (audioColumnWidth > 0) {
      PWImage audioIcon = (audioOn ? list.audioYesImage : list.audioNoImage);
      if (audioIcon != null) audioIcon.drawVCentered(g, 0, vCenter);
    }
    PWImage avatar = null;
    // Avatar priority is muted, then self, then emphasized, then default; a missing image falls
    // through to the next.
    if ( muted )           avatar = list.mutedImage;
    if ( avatar == null && isSelf)        avatar = list.youImage;
    if ( avatar == null && emphasized )   avatar = list.empImage;
    if ( avatar == null )            avatar = list.defaultImage;

    if (avatar != null) {
      avatar.drawVCentered(g, audioColumnWidth, vCenter);
    }

    // Baseline offset within the row: with height 18 and ascent 12, (18 + 8 + 1) / 2 = 13.
    int textVCenter = (itmHt + Fixes.getAscent(fm) * 2 / 3 + 1) / 2;
    g.drawString(displayName, audioColumnWidth + avatarColumnWidth, top + textVCenter  );
  }

  /** [MListItem] Get the string used by MList to uniquely identify this item. */
  public String getId() {
    return userId;
  }

  /** [MListItem] Get the height of the item with the given font. */
  public int getHeight() {
    return 0;
  }

}
