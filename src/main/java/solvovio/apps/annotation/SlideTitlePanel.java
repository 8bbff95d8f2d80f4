/*
 * Paints a one-line bar with the slide position at the right, and a title, when one is configured,
 * in the space left of it. It listens to the slide display for position changes and to the title
 * string for value changes, and repaints on either; the text fields are read under the message
 * queue lock.
 */
package solvovio.apps.annotation;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import solvovio.awt.ColorPanel;
import solvovio.awt.LightweightColorPanel;
import solvovio.parts.StringC;
import solvovio.parts.StringCEvent;
import solvovio.parts.StringCListener;
import solvovio.pod.MsgQueue;
import solvovio.util.ResourceManager;

class SlideTitlePanel extends ColorPanel implements StringCListener, 
		SlideDisplayCListener, LightweightColorPanel {

	private boolean     presenter;
	private SlideDisplayC slideDisplay;
	private MsgQueue    msgQueue;
	private StringC     titleString;

	private String      infoText;

	private Font        titleFont;

	private int         height,
	                    ascent,
	                    gap;

	/**
	 * Height, ascent and gap default to 15, 12 and 5. The title string is subscribed only when
	 * titleFont is configured, so without it only the info text is drawn.
	 */
	SlideTitlePanel(ResourceManager r, SlideDisplayC sd, boolean p, MsgQueue mq ) {
		super(r);
		Font f = r.getFont("font");
		if(f != null) setFont(f);
		titleFont = r.getFont("titleFont");
		height = r.getInt("height", 15);
		ascent = r.getInt("ascent", 12);
		gap = r.getInt("gap", 5);
		presenter = p;
		slideDisplay = sd;
		msgQueue = mq;
		sd.addSlideDisplayCListener(this);
		if(titleFont != null) {
			titleString = sd.getTitle(p);
			titleString.addStringCListener(this);
		}
		updateInfo();
	}

	public Dimension minimumSize() {
		return new Dimension(20, height);
	}

	public Dimension preferredSize() {
		return minimumSize();
	}

	/**
	 * The title and info are copied under the msgQueue lock and drawn after it. The info is
	 * right-aligned, and the title is clipped to end gap pixels before the info starts.
	 */
	public void update(Graphics g) {
		if(!isShowing()) return;
		super.update(g);
		int w = size().width;
		if(0 >= w) return;
		String title = null;
		String info = null;
		synchronized(msgQueue) {
			if(titleString != null) title = titleString.getValue();
			info = infoText;
		}
		if(title == null) {
			drawClipped(g, info, 0, w, ascent);
			return;
		}
		int infoWidth = g.getFontMetrics().stringWidth(info);
		int infoLeft = w - infoWidth;
		g.drawString(info, infoLeft, ascent);
		g.setFont(titleFont);
		drawClipped(g, title, 0, infoLeft - gap, ascent);
	}

	/**
	 * For example, with a width of 50 and an ellipsis width of 9, characters are dropped from the
	 * end until the text fits in 41, and the ellipsis is drawn right after it.
	 */
	private void drawClipped(Graphics g, String s, int left, int right, int y) {
		if(right <= left) return;
		int w = right - left;
		FontMetrics fm = g.getFontMetrics();
		int sw = fm.stringWidth(s);
		if(sw <= w) {
			g.drawString(s, left, y);
		} else {
			String ellipsis = "...";
			w -= fm.stringWidth(ellipsis);
			int char_i = s.length();
			while(sw > w && char_i > 0) {
				sw -= fm.charWidth(s.charAt(-- char_i));
			}
			g.drawString(s.substring(0, char_i), left, y);
			g.drawString(ellipsis, left + sw, y);
		}
	}

	private void updateInfo() {
		infoText = getInfo(slideDisplay.getIndex(presenter),
				slideDisplay.getCount(presenter), presenter);
	}

	/**
	 * With a presenter display, i=-1 and n=3 give "3 slides", and i=2 and n=5 give "3 of 5"; a
	 * viewer gets "Slide 3 of 5", or "No slide" when i is negative.
	 */
	public static String getInfo(int i, int n, boolean presenterSlideDisplayP) {
		if(i < 0) {
			if(!presenterSlideDisplayP) return "No slide";
			if(n <= 0) return "No slides";
			if(n == 1) return "1 slide";
			return "" + n + " slides";
		} else {
			return (presenterSlideDisplayP ? "" : "Slide ") + (i + 1) +
					" of " + n;
		}
	}

	public void slideDisplayChanged(SlideDisplayCEvent e) {
		// Only INFO events recompute the position text; other display events are ignored.
		if(e.getId() == SlideDisplayCEvent.INFO) {
			updateInfo();
			repaint();
		}
	}

	public void stringChanged(StringCEvent e) {
		if(e.getId() == StringCEvent.VALUE) repaint();
	}
}
