package solvovio.awt;

import static org.junit.Assert.assertEquals;

import java.awt.Event;
import java.awt.Graphics;

import org.junit.Test;

/** The list widget's selection and scrolling, on plain items of the default height (20). */
public class MListTest {

    MList list = new MList();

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

    @Test
    public void aShiftClickAfterClearAndFewerItemsSelectsFromTheTop() {
	list.setMultipleSelections(true);
	add(5);
	list.select(4);
	list.clear();
	add(2);
	list.handleEvent(new Event(list, 0, Event.MOUSE_DOWN, 5, 25, 0, Event.SHIFT_MASK));
	assertEquals(2, list.getSelectedIndexes().length);
    }

    @Test
    public void aNewItemHeightSetsTheScrollRange() {
	add(5);
	list.setItemHeight(10);
	assertEquals(50, list.getDisplayBottom());
    }
}
