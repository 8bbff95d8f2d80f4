/*
 * One row of the slide set list: it repaints itself through the list whenever its slide set
 * changes and paints icon, title, upload time and slide count in fixed columns.
 */
package solvovio.apps.annotation;

import java.awt.FontMetrics;
import java.awt.Graphics;

import solvovio.awt.MList;
import solvovio.awt.MListItem;

public class SlideSetListItem implements MListItem, SlideSetCListener {
  SlideSetList setList;
  SlideSetC slideSet;

  SlideSetListItem(SlideSetList setList, SlideSetC slideSet) {
    this.setList = setList;
    this.slideSet = slideSet;
    slideSet.addSlideSetCListener(this);
  }

  public int getHeight() {
    return 0;
  }

  public void slideSetChanged(SlideSetCEvent e) {
    setList.itemChanged(this);
  }

  public void paint(Graphics g, int y, int rightEdge,
		    boolean selected, MList list) {
    setList.setColorAndFont(g, selected);
    FontMetrics fmet = g.getFontMetrics();
        
    int itemHeight = setList.getItemHeight();
    // Baseline of the text inside this row.
    int ypos = y + setList.ascentPos;
    int savedPos;
    int dpos;
    int tpos;
    int apos;
    int cpos;
    int titlePos = setList.titlePos;
    int loadedIconPos = setList.loadedIconPos;
    String titleString = slideSet.getUploadName();
    String dateTime = slideSet.getUploadTime();
    String countString = String.valueOf(slideSet.getSlideCount());

    cpos = setList.countPos;
    savedPos = setList.savedPos;
    // Columns are laid out right to left from savedPos by measuring sample strings: apos starts
    // the " pm" space, tpos the time and dpos the date.
    apos = savedPos - fmet.stringWidth(" pm");
    tpos = apos - fmet.stringWidth(" 12:00");
    dpos = tpos - fmet.stringWidth(" 12/31/1999");

    // The load icon is drawn only for the set that is the manager's console set; otherwise the
    // icon area is filled blank.
    if (setList.loadIcon == null || 
        setList.slideManager.getConsoleSet() != slideSet) {
      setList.fill(g, loadedIconPos, y, titlePos - loadedIconPos, itemHeight, selected);
    }
    else {
      setList.loadIcon.draw(g, loadedIconPos, y + 1);
    }

    g.drawString(titleString, titlePos, ypos);
    // Blanks from the date column to the right edge before drawing date and time.
    setList.fill(g, dpos, y, rightEdge - dpos, itemHeight, selected);

    // For "3/4/2001 10:15 am", spos is 11, dpos2 is 3 and s2pos is 8; "3/4/2001" ends at tpos and
    // " 10:15" ends at apos, so " am" falls past apos. Other forms are drawn whole, right-aligned
    // at savedPos.
    int spos = dateTime.lastIndexOf(":");
    int dpos2 = dateTime.lastIndexOf("/", spos);
    if (dpos2 > 0 && dpos2 < spos && dateTime.endsWith("m")){
      int s2pos = dateTime.indexOf(" ", dpos2);
      String timeString = dateTime.substring(s2pos, spos+3);
      String datePart = dateTime.substring(0,s2pos);
      String timePart = dateTime.substring(s2pos);

      int newdpos = tpos - fmet.stringWidth(datePart);
      int newtpos = apos - fmet.stringWidth(timeString);

      g.drawString(datePart, newdpos, ypos);
      g.drawString(timePart, newtpos, ypos);
    }
    else {
      g.drawString(dateTime, savedPos-fmet.stringWidth(dateTime), ypos);
    }
    // The slide count is right-aligned at countPos.
    g.drawString(countString, cpos-fmet.stringWidth(countString), ypos);

  }
}
