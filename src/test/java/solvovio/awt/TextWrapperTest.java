package solvovio.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** The wrapper lays text out in rows of its width (as the question list's items do). */
public class TextWrapperTest {

    /**
     * This Graphics serves only for font metrics; nothing is drawn on it.
     */
    Graphics g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
    Font small = new Font("Dialog", Font.PLAIN, 12);
    Font large = new Font("Dialog", Font.PLAIN, 72);

    int rowHeight(Font f) {
	return Fixes.getHeight(g.getFontMetrics(f));
    }

    @Test(timeout = 10000)
    public void lettersWiderThanTheRowEachTakeARow() {
	// 20 pixels is narrower than one 72-point W, so each letter is forced onto a row of its own: 3
	// rows.
	TextWrapper w = new TextWrapper(g, large, "WWW", 20, 0, TextWrapper.HALIGN_L, TextWrapper.VALIGN_T);
	assertEquals(3 * rowHeight(large), w.minimumSize().height);
    }

    @Test
    public void textSetAfterALineCountIsWrapped() {
	// The wrapper is built with a line count and no text, and text set afterwards must still be
	// wrapped into one row.
	TextWrapper w = new TextWrapper(g, small, 200, 0, TextWrapper.HALIGN_L, TextWrapper.VALIGN_T, 1);
	w.setText("Why?");
	assertEquals(rowHeight(small), w.minimumSize().height);
    }

    @Test
    public void aNewFontGivesItsRowHeight() {
	TextWrapper w = new TextWrapper(g, small, "Why?", 200, 0, TextWrapper.HALIGN_L, TextWrapper.VALIGN_T);
	w.setFont(large);
	// This guards the check below: with equal heights, a wrapper still on the old font would pass.
	assertTrue(rowHeight(large) > rowHeight(small));
	assertEquals(rowHeight(large), w.minimumSize().height);
    }
}
