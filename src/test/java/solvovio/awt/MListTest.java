package solvovio.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** The list widget's selection and scrolling, on plain items of the default height (20). */
public class MListTest {

    /**
     * JUnit makes a new instance per test, so each test gets a fresh frame, list and image.
     */
    Frame frame = new Frame();
    MList list = new MList();
    BufferedImage shown = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);

    @After
    public void tearDown() {
	frame.dispose();
    }

    // an item that paints nothing, of the list's item height unless given one
    static class Item implements MListItem {
	int height;
	public void paint(Graphics g, int top, int width, boolean selected, MList list) { }
	public int getHeight() { return height; }
    }

    void add(int n) {
	for (int i = 0; i < n; i++)
	    list.addItem(new Item(), -1);
    }

    // paints the list into 'shown' on the window system's thread
    void paint() throws Exception {
	EventQueue.invokeAndWait(new Runnable() {
	    public void run() { list.update(shown.getGraphics()); }
	});
    }

    @Test
    public void aShiftClickAfterClearAndFewerItemsSelectsFromTheTop() {
	list.setMultipleSelections(true);
	add(5);
	list.select(4);
	list.clear();
	add(2);
	// With 20-pixel items, y=25 is the second of the two rows left. The shift-click must anchor at
	// the top, not at the cleared index 4, and select rows 0 and 1.
	list.handleEvent(new Event(list, 0, Event.MOUSE_DOWN, 5, 25, 0, Event.SHIFT_MASK));
	assertEquals(2, list.getSelectedIndexes().length);
    }

    @Test
    public void aNewItemHeightSetsTheScrollRange() {
	add(5);
	list.setItemHeight(10);
	// 5 items of 10 pixels give 50.
	assertEquals(50, list.getDisplayBottom());
    }

    @Test
    public void theStripUnderAHiddenScrollbarIsRepainted() throws Exception {
	frame.setLayout(null);
	frame.add(list);
	frame.setSize(200, 100);
	frame.show();
	list.reshape(0, 0, 100, 60);
	add(3);
	Item last = (Item)list.getItem(2);
	// A 60-pixel item overflows the 60-pixel list and brings up its scrollbar; shrinking it back
	// to 10 hides the scrollbar again.
	last.height = 60;
	list.itemHeightChanged(2);
	list.select(0);
	paint();
	last.height = 10;
	list.itemHeightChanged(2);
	paint();
	// x=95 lies in the strip the scrollbar took, and the selected row 0 must be painted there
	// again.
	assertTrue("the selection reaches the right edge",
		   new Color(shown.getRGB(95, 5)).equals(Color.yellow));
    }
}
