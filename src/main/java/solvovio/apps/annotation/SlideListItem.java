/*
 * List entry that draws its text from the left edge, centred in the item height by two thirds of
 * the font ascent.
 */
package solvovio.apps.annotation;

import java.awt.Graphics;

import solvovio.awt.Fixes;
import solvovio.awt.MList;
import solvovio.awt.MListItem;

public
class SlideListItem implements MListItem {
    public static boolean debug = false;

    String text;

    SlideListItem(String text, SlideC slide) {
	this.text = text;
    }

    public void paint(Graphics g, int y, int width, boolean isSelected, MList list) {
	int h = list.getItemHeight();

	list.setColorAndFont(g, isSelected);

	// Center the text vertically within the item.
	int am = Fixes.getAscent(g.getFontMetrics()) * 2 / 3;
	// With an item height of 20 and am of 8, the baseline is y + (20 + 8 + 1) / 2 = y + 14.
	int txtY = y + (h + am + 1) / 2;

	g.drawString(text, 0, txtY);
    }

    public int getHeight() {
	return 0;
    }
}
